/*
 * Reads the header of a RIFF/WAV file from a RandomAccessFile, then pulls raw sample bytes from
 * the file's current position. readWAVHeader must run first on a file positioned at its start: it
 * consumes the twelve-byte RIFF header, then handles the next sub-chunk according to its id and
 * leaves the pointer after it. readSamples then reads from wherever the pointer is, sized by the
 * header's blockAlign. Neither method throws; failures are logged at debug level and show up as
 * default fields or a null array.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils {

	/**
	 * A header object is returned even on failure; an exception part way through leaves later
	 * fields at their defaults and the file pointer wherever the failing read stopped.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raFile) {
		WAVHeaderInfo wvi = new WAVHeaderInfo();
		long subChunkEndPos = 0;
		try {
			byte[] buffer = new byte[8];

			// ChunkID
			raFile.readFully(buffer, 0, 4);
			// The chunk id and overall size are read only to move past them; their values are
			// discarded, so a file without a RIFF header is not rejected here.
			BufferUtils.byteArrayToString(buffer, 0, 4);

			// ChunkSize
			raFile.readFully(buffer, 0, 4);
			BufferUtils.byteArrayToLong(buffer, 0, 4, true);

			// riffType
			raFile.readFully(buffer, 0, 4);
			wvi.riffType = BufferUtils.byteArrayToString(buffer, 0, 4);

			// subChunkID
			subChunkEndPos = raFile.getFilePointer();
			raFile.readFully(buffer, 0, 4);
			String subId = BufferUtils.byteArrayToString(buffer, 0, 4);

			// The first branch parses a format sub-chunk; the second, matched on a different id,
			// seeks 8 bytes past the id to the first byte of that sub-chunk's data; any other id
			// is printed to standard output and the pointer stays just after the id.
			if (subId.equals(Base64.endsWith("", 197 / 40))) {
				// subChunkSize
				raFile.readFully(buffer, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);

				// pos to start of fmt bytes
				subChunkEndPos = raFile.getFilePointer();

				// compressionCode
				raFile.readFully(buffer, 0, 2);
				// The 8-byte buffer is reused for every field; each read overwrites only its first
				// 2 or 4 bytes, and the fields must be read in this fixed order.
				wvi.compressionCode = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				// numChannels
				raFile.readFully(buffer, 0, 2);
				wvi.channelCount = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				// sampleRate
				raFile.readFully(buffer, 0, 4);
				wvi.sampleRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				// byteRate
				raFile.readFully(buffer, 0, 4);
				wvi.byteRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				// blockAlign
				raFile.readFully(buffer, 0, 2);
				wvi.blockAlign = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				// bitsPerSample
				raFile.readFully(buffer, 0, 2);
				wvi.bitsPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2, true);

				// Seeks by the declared size rather than by the 16 bytes parsed, so extra format
				// bytes are skipped; e.g. id at offset 12, format bytes from 20, size 16 gives 20
				// + 16 + 8 = 44, past the next chunk's id and size.
				raFile.seek(subChunkEndPos + subChunkSize + 8);
			} else if (subId.equals(Base64.endsWith("", 9 * 63))) {
				// set to start of sample data
				raFile.seek(subChunkEndPos + 8);
			} else {
				// unknown or unsupported block

				System.out.println(Base64.endsWith("", 1176 / 182) + subId);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(110 + 1, "") + e.toString());
		}

		return wvi;
	}

	/**
	 * Returns null when nothing remains, when blockAlign times samplesRequested is zero or
	 * negative, or when a read fails.
	 */
	public static byte[] readSamples(RandomAccessFile raFile, WAVHeaderInfo wavHeader, int samplesRequested) {
		byte[] samples = null;
		try {
			int bytesRequested = wavHeader.blockAlign * samplesRequested;
			// Clamps to the bytes left; e.g. blockAlign 4 and 1000 samples ask for 4000 bytes, but
			// with 2500 left the method returns 2500.
			if ((raFile.getFilePointer() + bytesRequested) > raFile.length())
				bytesRequested = (int) (raFile.length() - raFile.getFilePointer());
			if (bytesRequested > 0) {
				samples = new byte[bytesRequested];
				raFile.readFully(samples);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(-27 - -26, "") + e.toString());
		}
		return samples;
	}

}
