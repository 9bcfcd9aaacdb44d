/*
 * Reads, writes and inspects FLV data: the 13-byte file header, 11-byte tag headers with their
 * trailing 4-byte size, and the first payload bytes that carry codec and frame type. Readers turn
 * tags from an InputStream, DataInput or RandomAccessFile into AMFPacket objects or into an int[5]
 * header indexed by the FLV_CHUNKHEADER_* constants, which the key-frame tests and getLastTC then
 * use. On the write side, writeHeader and writeShortHeader emit the file header and writeChunk
 * emits one tag. interleavePackets and writePackets merge separate audio, video and data queues
 * into timecode order, carrying running base timecodes in a caller-owned long[3]. writeDuration
 * and getLastTC patch or recover timing in a finished file, and the codec helpers map between
 * numeric ids and strings; every method is static and no mutable state is shared.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Every member is static, so the class is used without an instance.
 */
public final class FLVUtils {
	// flv chunks header definitions
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	/**
	 * Indices into the int[FLV_CHUNKHEADER_VALUESIZE] array filled by readChunkHeader and
	 * readPrevChunkHeader: type, 24-bit size, 32-bit timecode, then the first two payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;// the chunk header itself is 11 bytes long
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;// the allocated buffer to read the chunk header (11 header bytes + the first 2 data bytes)
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;// number of decoded chunk header values

	// video frametypes
	public static final int FLV_UFRAME = 0;// unknown
	/**
	 * getFrameType keeps only two bits, so its result is always one of these four values 0 to 3;
	 * isVideoKeyFrame compares it with FLV_KFRAME.
	 */
	public static final int FLV_KFRAME = 1;// keyframe
	public static final int FLV_DFRAME = 3;// disposable frame
	public static final int FLV_PFRAME = 2;// inter frame

	// timecode index types
	public static final int FLV_TCINDEXAUDIO = 0;
	/**
	 * Slot order 0 audio, 1 video, 2 data is the same order used in the baseTimecodes arrays of
	 * interleavePackets and writePackets.
	 */
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	/**
	 * Only id 0 gets its own label; 1 and every other value keep the default assigned first.
	 */
	public static String streamCodecToString(int streamCodec) {
		String codecStr = Base64.endsWith("", 17 * 41);
		switch (streamCodec) {
			case 0:
				codecStr = Base64.endsWith("", 25 - -23);
				break;
			case 1:
				break;
		}

		return codecStr;
	}
	
	/**
	 * Case-insensitive match of a name to its numeric audio id, or -1 when nothing matches; three
	 * spellings share id 10. The argument must not be null, because equalsIgnoreCase is called on
	 * it.
	 */
	public static int audioCodecStringToId(String audioCodec) {
		int audioCodecCode = -1;
		if (audioCodec.equalsIgnoreCase(FileChunk.lastIndexOf(15 - 34, "")) || audioCodec.equalsIgnoreCase(Base64.endsWith("", 15 - -25)) || audioCodec.equalsIgnoreCase(FileChunk.lastIndexOf(61 * 9, ""))) {
			audioCodecCode = 10;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.lastIndexOf(41 - 44, ""))) {
			audioCodecCode = 2;
		} else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", 1459 / 221))) {
			audioCodecCode = 9;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.lastIndexOf(1059 / 172, ""))) {
			audioCodecCode = 11;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.lastIndexOf(7 - -32, ""))) {
			audioCodecCode = 0;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.lastIndexOf(21 - 36, ""))) {
			audioCodecCode = 1;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.lastIndexOf(115 - 8, ""))) {
			audioCodecCode = 3;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.lastIndexOf(3 - -5, ""))) {
			audioCodecCode = 4;
		} else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", 23 * 59))) {
			audioCodecCode = 5;
		} else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", 15 * 19))) {
			audioCodecCode = 6;
		} else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", -44 - -10))) {
			audioCodecCode = 7;
		} else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", 122 + 113))) {
			audioCodecCode = 8;
		} else if (audioCodec.equalsIgnoreCase(Base64.endsWith("", 51 * 59))) {
			audioCodecCode = 15;
		}
		
		return audioCodecCode;
	}

	/**
	 * Ids 2 to 11 have their own strings; 1 and any unlisted id, such as 12, return the default
	 * assigned first.
	 */
	public static String videoCodecToMetaDataString(int videoCodec) {
		String codecStr = FileChunk.lastIndexOf(1003 / 225, "");

		switch (videoCodec) {
			case 2:
				codecStr = Base64.endsWith("", -53 - -50);
				break;
			case 3:
				codecStr = Base64.endsWith("", 27 * 63);
				break;
			case 4:
				codecStr = FileChunk.lastIndexOf(-2 - -61, "");
				break;
			case 5:
				codecStr = FileChunk.lastIndexOf(29 * 31, "");
				break;
			case 6:
				codecStr = Base64.endsWith("", 61 + 124);
				break;
			case 7:
				codecStr = Base64.endsWith("", -16 - 44);
				break;
			case 8:
				codecStr = Base64.endsWith("", 33 * 57);
				break;
			case 9:
				codecStr = Base64.endsWith("", 38 - -59);
				break;
			case 10:
				codecStr = FileChunk.lastIndexOf(10 - -13, "");
				break;
			case 11:
				codecStr = Base64.endsWith("", 178 / 56);
				break;
			case 1:
				break;
		}

		return codecStr;
	}

	/**
	 * Covers ids 0 to 11 and 15; any other id, for example 12, returns the default assigned first.
	 */
	public static String audioCodecToMetaDataString(int audioCodec) {
		String codecStr = FileChunk.lastIndexOf(-12 - -54, "");

		switch (audioCodec) {
			case 0:
				codecStr = Base64.endsWith("", 59 - 43);
				break;
			case 1:
				codecStr = Base64.endsWith("", 33 * 23);
				break;
			case 2:
				codecStr = Base64.endsWith("", -50 - -29);
				break;
			case 3:
				codecStr = Base64.endsWith("", 227 / 44);
				break;
			case 4:
				codecStr = FileChunk.lastIndexOf(1197 / 189, "");
				break;
			case 5:
				codecStr = FileChunk.lastIndexOf(15 - -40, "");
				break;
			case 6:
				codecStr = FileChunk.lastIndexOf(15 + 78, "");
				break;
			case 7:
				codecStr = FileChunk.lastIndexOf(74 + 71, "");
				break;
			case 8:
				codecStr = Base64.endsWith("", 46 - -38);
				break;
			case 9:
				codecStr = Base64.endsWith("", 15 + 89);
				break;
			case 10:
				codecStr = FileChunk.lastIndexOf(-3 - -54, "");
				break;
			case 11:
				codecStr = FileChunk.lastIndexOf(-64 - 34, "");
				break;
			case 15:
				codecStr = Base64.endsWith("", 2 - -38);
				break;
		}

		return codecStr;
	}

	public static String audioCodecToString(int audioCodec) {
		// The default joins a fixed prefix with the decimal id, so an unmapped id such as 13 still
		// yields a label that differs from every other id's.
		String codecStr = FileChunk.lastIndexOf(264 / 54, "") + audioCodec + "";

		switch (audioCodec) {
			case 0:
				codecStr = Base64.endsWith("", 179 / 37);
				break;
			case 1:
				codecStr = FileChunk.lastIndexOf(118 + 1, "");
				break;
			case 2:
				codecStr = FileChunk.lastIndexOf(993 / 148, "");
				break;
			case 3:
				codecStr = FileChunk.lastIndexOf(41 - 30, "");
				break;
			case 4:
				codecStr = FileChunk.lastIndexOf(-5 - 46, "");
				break;
			case 5:
				codecStr = Base64.endsWith("", 550 / 150);
				break;
			case 6:
				codecStr = Base64.endsWith("", 16 + 44);
				break;
			case 7:
				codecStr = FileChunk.lastIndexOf(53 * 13, "");
				break;
			case 8:
				codecStr = FileChunk.lastIndexOf(22 - -52, "");
				break;
			case 9:
				codecStr = Base64.endsWith("", 41 * 49);
				break;
			case 10:
				codecStr = FileChunk.lastIndexOf(112 - 49, "");
				break;
			case 11:
				codecStr = Base64.endsWith("", 127 + 11);
				break;
			case 15:
				codecStr = FileChunk.lastIndexOf(108 - 22, "");
				break;
		}

		return codecStr;
	}

	/**
	 * Case-insensitive match of a name to its numeric video id, or -1 when unknown. Ids 7, 10 and
	 * 11 each accept several spellings and 9 accepts two; the argument must not be null.
	 */
	public static int videoCodecStringToId(String videoCodec)
	{
		int videoCodecCode = -1;
		if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 17 * 37)) || videoCodec.equalsIgnoreCase(Base64.endsWith("", -19 - 41)) || videoCodec.equalsIgnoreCase(FileChunk.lastIndexOf(353 / 106, "")))
		{
			videoCodecCode = 7;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.lastIndexOf(51 * 19, "")))
		{
			videoCodecCode = 2;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.lastIndexOf(45 + 84, "")))
		{
			videoCodecCode = 3;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.lastIndexOf(10 + 87, "")))
		{
			videoCodecCode = 4;
		}
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 45 * 57)))
		{
			videoCodecCode = 5;
		}
		else if (videoCodec.equalsIgnoreCase(FileChunk.lastIndexOf(37 - 13, "")))
		{
			videoCodecCode = 6;
		}
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 41 - -56)))
		{
			videoCodecCode = 8;
		}
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 123 + 42)) || videoCodec.equalsIgnoreCase(FileChunk.lastIndexOf(569 / 144, "")) || videoCodec.equalsIgnoreCase(FileChunk.lastIndexOf(57 * 21, ""))
				|| videoCodec.equalsIgnoreCase(FileChunk.lastIndexOf(19 * 5, "")))
		{
			videoCodecCode = 10;
		}
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 243 / 49)) || videoCodec.equalsIgnoreCase(FileChunk.lastIndexOf(-50 - -24, "")) || videoCodec.equalsIgnoreCase(Base64.endsWith("", 4 + 115))
				|| videoCodec.equalsIgnoreCase(Base64.endsWith("", 582 / 137)))
		{
			videoCodecCode = 11;
		}
		else if (videoCodec.equalsIgnoreCase(Base64.endsWith("", 19 - 46)) || videoCodec.equalsIgnoreCase(Base64.endsWith("", 21 * 37)))
		{
			videoCodecCode = 9;
		}
		return videoCodecCode;
	}

	public static String videoCodecToString(int videoCodec) {
		// As in audioCodecToString, unmapped ids fall back to the prefix plus the number; id 1 is
		// listed but keeps that fallback.
		String codecStr = FileChunk.lastIndexOf(19 * 19, "") + videoCodec + "";

		switch (videoCodec) {
			case 2:
				codecStr = FileChunk.lastIndexOf(57 - 44, "");
				break;
			case 3:
				codecStr = FileChunk.lastIndexOf(596 / 89, "");
				break;
			case 4:
				codecStr = FileChunk.lastIndexOf(923 / 190, "");
				break;
			case 5:
				codecStr = Base64.endsWith("", 39 * 25);
				break;
			case 6:
				codecStr = FileChunk.lastIndexOf(30 - 50, "");
				break;
			case 7:
				codecStr = FileChunk.lastIndexOf(23 * 57, "");
				break;
			case 8:
				codecStr = Base64.endsWith("", 17 * 31);
				break;
			case 9:
				codecStr = Base64.endsWith("", 61 + 79);
				break;
			case 10:
				codecStr = FileChunk.lastIndexOf(6 + 39, "");
				break;
			case 11:
				codecStr = FileChunk.lastIndexOf(49 - 29, "");
				break;
			case 1:
				break;
		}

		return codecStr;
	}

	public static String frameTypeToString(int frameType) {
		String frameTypeStr = "";
		switch (frameType) {
			case FLV_KFRAME:
				frameTypeStr = "";
				break;
			case FLV_PFRAME:
				frameTypeStr = "";
				break;
			case FLV_DFRAME:
				frameTypeStr = "";
				break;
		}
		return frameTypeStr;
	}

	/**
	 * Extracts the frame type field from the flv chunk
	 * 
	 * @param chunkHeader
	 *            the chunk header to check
	 * @return the frame type
	 */
	public static int getFrameType(int[] chunkHeader) {
		// Works on the payload byte copied by readChunkHeader; for 0x17 it yields (0x17 >> 4) & 3
		// = 1, a key frame.
		return ((chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03);
	}

	/**
	 * Extracts the frame type field from the flv chunk
	 * 
	 * @param videoFirstByte
	 *            the first byte from the chunk header
	 * @return the frame type
	 */
	public static int getFrameType(int videoFirstByte) {
		// Same decoding for a byte already widened to int; 0x27 yields 2, FLV_PFRAME.
		return ((videoFirstByte >> 4) & 0x03);
	}

	/**
	 * The audio codec id is the high nibble of the first audio payload byte: 0xAF gives 10. The
	 * 0x0F mask keeps a sign-extended negative input in 0 to 15.
	 */
	public static int getAudioCodec(int audioFirstByte) {
		return ((audioFirstByte >> 4) & 0x0F);
	}

	/**
	 * The video codec id is the low nibble of the first video payload byte: 0x17 gives 7.
	 */
	public static int getVideoCodec(int videoFirstByte) {
		return (videoFirstByte & 0x0F);
	}

	/**
	 * Extracts the frame type field from the flv chunk
	 * 
	 * @param videoFirstByte
	 *            the first byte from the chunk header
	 * @return the frame type
	 */
	public static int getFrameType(byte videoFirstByte) {
		// Shifting a negative byte fills with ones, but the 0x03 mask drops them, so (byte) 0x97
		// still yields 1.
		return ((videoFirstByte >> 4) & 0x03);
	}

	/**
	 * Read a chunk from an InputStream source, including its header
	 * and the trailing previous tag size.
	 * 
	 * @param in			the flv input stream
	 * @return the flv chunk read, or null at end of stream.
	 */
	public static AMFPacket readChunk(InputStream in) {
		// Four bytes cover the widest fixed field read below.
		byte descrambleBuff[] = new byte[FLV_CHUNKHEADER_VALUESIZE - 1];// buffer for temp applications

		if (in == null)
			return null;

		AMFPacket amfPacket = null;
		try {
			int bytesRead = 0;

			// Layout read here: 1 type byte, a 3-byte size, a 3-byte timecode, 4 further header
			// bytes that this method reads and discards, the payload, then a 4-byte trailing size.
			bytesRead = in.read(descrambleBuff, 0, 1);
			if (bytesRead != -1) {
				int chunkType = 0x000000ff & descrambleBuff[0];
				bytesRead = in.read(descrambleBuff, 0, 3);
				if (bytesRead != -1) {
					int chunkSize = BufferUtils.byteArrayToInt(descrambleBuff, 0, 3, false);
					bytesRead = in.read(descrambleBuff, 0, 3);

					if (bytesRead != -1) {
						long timeCode = BufferUtils.byteArrayToInt(descrambleBuff, 0, 3, false);
						bytesRead = in.read(descrambleBuff, 0, 4);

						if (bytesRead != -1) {
							amfPacket = new AMFPacket(chunkType, 0, chunkSize);
							amfPacket.setTimecode(timeCode);
							byte chunkData[] = new byte[chunkSize];
							int chunkRead = 0;
							// The payload loop repeats because read may return fewer bytes than
							// asked; it stops at chunkSize bytes or at end of stream.
							while (chunkRead < chunkSize && (bytesRead = in.read(chunkData, chunkRead, chunkSize - chunkRead)) != -1)
								chunkRead += bytesRead;

							if (bytesRead != -1) {
								amfPacket.addData(chunkData, 0, chunkSize);
								// Consuming the trailing size leaves the stream on the next tag's
								// type byte, so repeated calls walk the file tag by tag.
								bytesRead = in.read(descrambleBuff, 0, 4);
							}

						}
					}
				}
			}
			// A -1 at any step, including a payload cut short, discards the partly built packet
			// and yields null.
			if (bytesRead == -1)
				amfPacket = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 35 * 49) + e.toString());
		}

		return amfPacket;
	}

	/**
	 * Read a chunk from a DataInput source, including its header
	 * and the trailing previous tag size.
	 * 
	 * @param din			the flv data input
	 * @return the flv chunk read, or null on failure.
	 */
	public static AMFPacket readChunk(DataInput din) {
		// readFully either fills the buffer or throws, so short input ends in the catch and
		// returns null without logging.
		byte descrambleBuff[] = new byte[FLV_CHUNKHEADER_VALUESIZE - 1];// buffer for temp applications

		if (din == null)
			return null;

		AMFPacket amfPacket = null;
		try {
			din.readFully(descrambleBuff, 0, 1);
			int chunkType = 0x000000ff & descrambleBuff[0];
			din.readFully(descrambleBuff, 0, 3);
			int chunkSize = BufferUtils.byteArrayToInt(descrambleBuff, 0, 3, false);
			din.readFully(descrambleBuff, 0, 3);
			long timeCode = BufferUtils.byteArrayToInt(descrambleBuff, 0, 3, false);
			// Skips the 4 header bytes after the timecode, as the InputStream overload does.
			din.readFully(descrambleBuff, 0, 4);
			amfPacket = new AMFPacket(chunkType, 0, chunkSize);
			amfPacket.setTimecode(timeCode);
			byte chunkData[] = new byte[chunkSize];
			din.readFully(chunkData);
			amfPacket.addData(chunkData, 0, chunkSize);
			// Reads past the trailing size so the next call starts on a tag boundary.
			din.readFully(descrambleBuff, 0, 4);
		} catch (Exception e) {
			amfPacket = null;
		}

		return amfPacket;
	}

	/**
	 * Steps back to the previous chunk in the file and decodes its header.
	 * On return the file pointer is just past that chunk's 11-byte header.
	 * 
	 * @param raf					the flv file
	 * @param chunkHeader			scratch buffer of at least 13 bytes
	 * @param chunkHeaderResult		on return, contains the decoded chunk header
	 */
	public static void readPrevChunkHeader(RandomAccessFile raf, byte[] chunkHeader, int[] chunkHeaderResult) {
		// 0x7F in the type slot means no result; it stays when raf is null, when the trailing size
		// is 0 or negative, or when an exception hits before the type is decoded.
		chunkHeaderResult[FLV_CHUNKHEADER_ITYPE] = 0x7F;

		if (raf == null)
			return;

		try {
			// Precondition: the pointer sits just after a tag's trailing size, that is at the
			// start of the following tag; stepping back 4 and reading returns it to that spot.
			raf.seek(raf.getFilePointer() - 4);

			raf.readFully(chunkHeader, 0, 4);
			int prevChunkSize = BufferUtils.byteArrayToInt(chunkHeader, 0, 4, false);

			if (prevChunkSize > 0) {
				// The trailing size counts header plus payload, so moving back size + 4 lands on
				// the previous tag's type byte: pointer 1000 and size 111 give 885.
				raf.seek(raf.getFilePointer() - (prevChunkSize + 4));
				// Reads the 11 header bytes and the first two payload bytes in one call.
				raf.readFully(chunkHeader, 0, FLV_CHUNKHEADER_HEADERSIZE + 2);

				chunkHeaderResult[FLV_CHUNKHEADER_ITYPE] = 0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITYPE];
				chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] = 0x000000FF & chunkHeader[FLV_CHUNKHEADER_ISIZE]; // 3-byte size field
				chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] = (chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ISIZE + 1]);
				chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] = (chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ISIZE + 2]);
				// The timecode is rebuilt with buffer byte 7 on top of bytes 4 to 6: bytes 4 to 7
				// of 00 01 02 03 yield 0x03000102.
				chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] = 0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITIMECODE + 5]; // extended high byte, then 3-byte timecode field
				chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] = (chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITIMECODE + 2]);
				chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] = (chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITIMECODE + 3]);
				chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] = (chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITIMECODE + 4]);

				chunkHeaderResult[FLV_CHUNKHEADER_FIRSTBYTE] = 0x000000FF & chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE + 8]; // first byte after header
				chunkHeaderResult[FLV_CHUNKHEADER_SECONDBYTE] = 0x000000FF & chunkHeader[FLV_CHUNKHEADER_SECONDBYTE + 8]; // second byte after header

				// Backing up over the two payload bytes leaves the pointer just past the header,
				// the same end position as readChunkHeader.
				raf.seek(raf.getFilePointer() - 2);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(59 * 63, "") + e.toString());
		}

		return;
	}

	/**
	 * Decodes the chunk header at the current file position.
	 * On return the file pointer is just past the 11-byte header.
	 * 
	 * @param raf					the flv file
	 * @param chunkHeader			scratch buffer of at least 13 bytes
	 * @param chunkHeaderResult		on return, contains the decoded chunk header
	 */
	public static void readChunkHeader(RandomAccessFile raf, byte[] chunkHeader, int[] chunkHeaderResult) {
		// Same 0x7F sentinel; the catch sets it again, so a short read near end of file reports
		// 0x7F rather than a half-decoded header.
		chunkHeaderResult[FLV_CHUNKHEADER_ITYPE] = 0x7F;

		if (raf == null)
			return;

		try {
			// The start offset is kept so the final seek is absolute, whatever readFully advanced.
			long offset = raf.getFilePointer();
			// Reading 13 bytes within 13 bytes of end of file throws EOFException and yields the
			// sentinel.
			raf.readFully(chunkHeader, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			chunkHeaderResult[FLV_CHUNKHEADER_ITYPE] = 0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITYPE];
			// 3-byte size field
			chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] = 0x000000FF & chunkHeader[FLV_CHUNKHEADER_ISIZE];
			chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] = (chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ISIZE + 1]);
			chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] = (chunkHeaderResult[FLV_CHUNKHEADER_ISIZE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ISIZE + 2]);
			// extended high byte, then 3-byte timecode field
			chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] = 0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITIMECODE + 5];
			chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] = (chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITIMECODE + 2]);
			chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] = (chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITIMECODE + 3]);
			chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] = (chunkHeaderResult[FLV_CHUNKHEADER_ITIMECODE] << 8) | (0x000000FF & chunkHeader[FLV_CHUNKHEADER_ITIMECODE + 4]);

			// Unlike readPrevChunkHeader, these bytes are stored unmasked, so a value of 0x80 or
			// more becomes negative; getFrameType and getVideoCodec mask their input and
			// isVideoKeyFrame masks the second byte, so their results are not affected.
			chunkHeaderResult[FLV_CHUNKHEADER_FIRSTBYTE] = chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE + 8]; /* first byte after header          */
			chunkHeaderResult[FLV_CHUNKHEADER_SECONDBYTE] = chunkHeader[FLV_CHUNKHEADER_SECONDBYTE + 8]; /* second byte after header         */

			// Leaves the pointer at the first payload byte, 11 past the start, although 13 bytes
			// were read.
			raf.seek(offset + FLV_CHUNKHEADER_HEADERSIZE);
		} catch (Exception e) {
			chunkHeaderResult[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}

		return;
	}

	/**
	 * Reads an FLV header (13 bytes)
	 * 
	 * @param in   		the flv input stream
	 */
	public static boolean readHeader(InputStream in) {
		// Consumes 4, 1, 4 and 4 bytes, 13 in all: signature and version, flags, header length and
		// the first trailing size; the bytes are discarded.
		byte descrambleBuff[] = new byte[4];// buffer for temp applications

		if (in == null)
			return false;

		boolean success = true;
		try {
			int bytesRead = 0;

			bytesRead = in.read(descrambleBuff, 0, 4);
			if (bytesRead != -1) {
				bytesRead = in.read(descrambleBuff, 0, 1);

				if (bytesRead != -1) {
					bytesRead = in.read(descrambleBuff, 0, 4);

					if (bytesRead != -1) {
						bytesRead = in.read(descrambleBuff, 0, 4);
					}
				}
			}
			// Only an end-of-stream result makes this false; an exception is logged and leaves
			// success true.
			if (bytesRead == -1)
				success = false;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(387 / 97, "") + e.toString());
		}

		return success;
	}

	/**
	 * Reads an FLV header (13 bytes)
	 * 
	 * @param din   		the flv data input
	 */
	public static boolean readHeader(DataInput din) {
		// Same 13-byte skip, but readFully throws on short input, which is logged and returns
		// false.
		byte descrambleBuff[] = new byte[4];// buffer for temp applications

		if (din == null)
			return false;

		boolean success = true;
		try {
			din.readFully(descrambleBuff, 0, 4);
			din.readFully(descrambleBuff, 0, 1);
			din.readFully(descrambleBuff, 0, 4);
			din.readFully(descrambleBuff, 0, 4);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 25 - 48) + e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Writes an FLV file header without a metadata chunk
	 * 
	 * @param out   		the flv output stream
	 */
	public static void writeShortHeader(OutputStream out) {
		// Emits exactly the 13 bytes that readHeader consumes, with no tag after them.
		byte scrambleBuff[] = new byte[4];// buffer for temp applications

		if (out == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(830 / 131, ""));
			return;
		}

		try {
			// header "FLV" + version 1 (9 bytes long)
			scrambleBuff[0] = (byte) 'F';
			scrambleBuff[1] = (byte) 'L';
			scrambleBuff[2] = (byte) 'V';
			scrambleBuff[3] = (byte) 0x01;
			out.write(scrambleBuff);

			// Flags byte 0x05 sets the FLV bits for audio present and video present.
			scrambleBuff[0] = (byte) 0x05;
			out.write(scrambleBuff, 0, 1);

			scrambleBuff[0] = (byte) 0x00;
			scrambleBuff[1] = (byte) 0x00;
			scrambleBuff[2] = (byte) 0x00;
			// Data offset 9 equals the bytes written so far: 4 + 1 + 4.
			scrambleBuff[3] = (byte) 9;
			out.write(scrambleBuff);

			// The first previous-tag-size field is 0 because no tag precedes it.
			scrambleBuff[0] = (byte) 0x00;
			scrambleBuff[1] = (byte) 0x00;
			scrambleBuff[2] = (byte) 0x00;
			scrambleBuff[3] = (byte) 0x00;
			out.write(scrambleBuff);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(1179 / 169, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes an FLV file header without a metadata chunk
	 * 
	 * @param dout   		the flv data output
	 */
	public static void writeShortHeader(DataOutput dout) {
		// Writes the same 13 bytes as the OutputStream overload through DataOutput.
		byte scrambleBuff[] = new byte[4];// buffer for temp applications

		if (dout == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(76 - 54, ""));
			return;
		}

		try {
			// header "FLV" + version 1 (9 bytes long)
			scrambleBuff[0] = (byte) 'F';
			scrambleBuff[1] = (byte) 'L';
			scrambleBuff[2] = (byte) 'V';
			scrambleBuff[3] = (byte) 0x01;
			dout.write(scrambleBuff);

			scrambleBuff[0] = (byte) 0x05;
			dout.write(scrambleBuff, 0, 1);

			scrambleBuff[0] = (byte) 0x00;
			scrambleBuff[1] = (byte) 0x00;
			scrambleBuff[2] = (byte) 0x00;
			scrambleBuff[3] = (byte) 9;
			dout.write(scrambleBuff);

			scrambleBuff[0] = (byte) 0x00;
			scrambleBuff[1] = (byte) 0x00;
			scrambleBuff[2] = (byte) 0x00;
			scrambleBuff[3] = (byte) 0x00;
			dout.write(scrambleBuff);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 1147 / 196) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes an FLV file header
	 * 
	 * @param out   		the flv output stream
	 */
	public static void writeHeader(OutputStream out, double duration, Map metaData) {
		// Passing -1, -1 and null leaves the height, width and codec entries out of the metadata.
		writeHeader(out, duration, -1, -1, null, metaData);
	}

	/**
	 * Writes an FLV file header
	 * 
	 * @param out   		the flv output stream
	 */
	public static void writeHeader(OutputStream out, double duration, int videoWidth, int videoHeight, String videoCodec, Map metaData) {
		byte scrambleBuff[] = new byte[4];// buffer for temp applications

		if (out == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 57 * 19));
			return;
		}

		try {
			// header "FLV" + version 1 (9 bytes long)
			scrambleBuff[0] = (byte) 'F';
			scrambleBuff[1] = (byte) 'L';
			scrambleBuff[2] = (byte) 'V';
			scrambleBuff[3] = (byte) 0x01;
			out.write(scrambleBuff);

			scrambleBuff[0] = (byte) 0x05;
			out.write(scrambleBuff, 0, 1);

			scrambleBuff[0] = (byte) 0x00;
			scrambleBuff[1] = (byte) 0x00;
			scrambleBuff[2] = (byte) 0x00;
			scrambleBuff[3] = (byte) 9;
			out.write(scrambleBuff);

			scrambleBuff[0] = (byte) 0x00;
			scrambleBuff[1] = (byte) 0x00;
			scrambleBuff[2] = (byte) 0x00;
			scrambleBuff[3] = (byte) 0x00;
			out.write(scrambleBuff);

			// 18 is the FLV script-data tag type, the same default interleavePackets and
			// writePackets give data packets.
			int metaDataType = 18;// DATA TYPE
			byte escBuff[] = null;

			Date now = new Date();
			// Formatted at each call, so every header records the time it was written.
			String dateStrGMT = FastDateFormat.getInstance(Base64.endsWith("", 63 * 5), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);

			AMFDataList amfPacket = new AMFDataList();
			AMFDataMixedArray amfStartMixedArray = new AMFDataMixedArray();

			// Entries go in as duration, date, then height and width only when non-negative, then
			// the codec string when non-null, then the caller's entries.
			amfStartMixedArray.put(Base64.endsWith("", 519 / 112), new AMFDataItem(duration));
			amfStartMixedArray.put(Base64.endsWith("", 35 * 47), new AMFDataItem(dateStrGMT));
			if (videoHeight >= 0)
				amfStartMixedArray.put(FileChunk.lastIndexOf(9 * 27, ""), new AMFDataItem(videoHeight));
			if (videoWidth >= 0)
				amfStartMixedArray.put(Base64.endsWith("", 747 / 169), new AMFDataItem(videoWidth));
			if (videoCodec != null)
				amfStartMixedArray.put(Base64.endsWith("", 31 * 39), new AMFDataItem(videoCodec));

			// Each metaData value is converted alone through a one-element array, and a null
			// result skips that key. Keys are iterated as Strings, so a map with other key types
			// throws ClassCastException, which the catch below logs after the 13-byte header is
			// already out.
			if (metaData != null) {
				Object[] fieldObjs = new Object[1];
				Set<String> fieldNames = metaData.keySet();
				Iterator<String> iterator1 = fieldNames.iterator();
				while (iterator1.hasNext()) {
					String fieldName = iterator1.next();
					fieldObjs[0] = metaData.get(fieldName);
					AMFData[] amfItems = AMFUtils.convertParams(fieldObjs);
					if (amfItems != null)
						amfStartMixedArray.put(fieldName, amfItems[0]);
				}
			}

			// The list is a leading string item followed by the mixed array; getLastTC later reads
			// the array back as item 1 and checks for AMF type 8.
			amfPacket.add(new AMFDataItem(Base64.endsWith("", 542 / 137)));
			amfPacket.add(amfStartMixedArray);

			escBuff = amfPacket.serialize();
			int escSize = escBuff.length;

			// Written as one data tag at timecode 0, so its trailing size is the serialized length
			// plus 11.
			writeChunk(out, ByteBuffer.wrap(escBuff), escSize, 0, (byte) metaDataType);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(3 * 47, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes an FLV chunk
	 * 
	 * @param out   		the flv output stream
	 */
	public static void writeChunk(OutputStream out, ByteBuffer chunkData, int chunkDataLength, long timeCode, byte packetType) {
		byte scrambleBuff[] = new byte[4];// buffer for temp applications

		if (out == null)
			return;

		try {
			// Output layout: type, 3-byte big-endian size, timecode low 24 bits then its top 8
			// bits, 3 zero bytes, payload, 4-byte trailing size.
			scrambleBuff[0] = packetType;
			out.write(scrambleBuff, 0, 1);

			// Only the low 24 bits of the length fit: 300 is written as 00 01 2C.
			scrambleBuff[0] = (byte) (0x000000FF & (chunkDataLength >> 16));// msb
			scrambleBuff[1] = (byte) (0x000000FF & (chunkDataLength >> 8));
			scrambleBuff[2] = (byte) (0x000000FF & (chunkDataLength));// lsb
			out.write(scrambleBuff, 0, 3);

			// Timecode 0x01020304 goes out as 02 03 04 01; the fourth byte carries bits 24 to 31,
			// which readChunkHeader puts back on top.
			scrambleBuff[0] = (byte) (0x000000FF & (timeCode >> 16));// msb
			scrambleBuff[1] = (byte) (0x000000FF & (timeCode >> 8));
			scrambleBuff[2] = (byte) (0x000000FF & (timeCode));// lsb
			scrambleBuff[3] = (byte) (0x000000FF & (timeCode >> 24));

			out.write(scrambleBuff, 0, 4);

			// Three zero bytes fill the stream id field.
			scrambleBuff[0] = (byte) 0x00;
			scrambleBuff[1] = (byte) 0x00;
			scrambleBuff[2] = (byte) 0x00;
			out.write(scrambleBuff, 0, 3);

			if (chunkData != null) {
				// The payload is taken from the backing array at arrayOffset, ignoring the
				// buffer's position; chunkDataLength bytes must exist from there. A buffer with no
				// accessible array makes array() throw, which lands in the catch.
				byte tmpBufArray[] = chunkData.array();
				int tmpBufOffset = chunkData.arrayOffset();
				if (tmpBufArray != null)
					out.write(tmpBufArray, tmpBufOffset, chunkDataLength);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 15 - 61) + chunkDataLength);
			}

			// Header plus payload: 100 payload bytes give 111, the value readPrevChunkHeader and
			// getLastTC use to step back to this tag's start.
			int chunkLength = chunkDataLength + FLV_CHUNKHEADER_HEADERSIZE;

			scrambleBuff[0] = (byte) (0x000000FF & (chunkLength >> 24));
			scrambleBuff[1] = (byte) (0x000000FF & (chunkLength >> 16));
			scrambleBuff[2] = (byte) (0x000000FF & (chunkLength >> 8));
			scrambleBuff[3] = (byte) (0x000000FF & (chunkLength));
			out.write(scrambleBuff);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(90 + 125, "") + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(31 * 63, "") + packetType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(51 * 35, "") + chunkData);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(42 - 25, "") + timeCode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(87 + 73, "") + chunkDataLength);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(120 + 83, "") + scrambleBuff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 377 / 103) + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(928 / 187, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes an FLV chunk
	 * 
	 * @param dout   		the flv data output
	 */
	public static void writeChunk(DataOutput dout, ByteBuffer chunkData, int chunkDataLength, long timeCode, byte packetType) {
		// Same byte layout as the OutputStream overload; the two must be changed together to stay
		// identical.
		byte scrambleBuff[] = new byte[4];// buffer for temp applications

		if (dout == null)
			return;

		try {
			scrambleBuff[0] = packetType;
			dout.write(scrambleBuff, 0, 1);

			scrambleBuff[0] = (byte) (0x000000FF & (chunkDataLength >> 16));// msb
			scrambleBuff[1] = (byte) (0x000000FF & (chunkDataLength >> 8));
			scrambleBuff[2] = (byte) (0x000000FF & (chunkDataLength));// lsb
			dout.write(scrambleBuff, 0, 3);

			scrambleBuff[0] = (byte) (0x000000FF & (timeCode >> 16));// msb
			scrambleBuff[1] = (byte) (0x000000FF & (timeCode >> 8));
			scrambleBuff[2] = (byte) (0x000000FF & (timeCode));// lsb
			scrambleBuff[3] = (byte) (0x000000FF & (timeCode >> 24));

			dout.write(scrambleBuff, 0, 4);

			scrambleBuff[0] = (byte) 0x00;
			scrambleBuff[1] = (byte) 0x00;
			scrambleBuff[2] = (byte) 0x00;
			dout.write(scrambleBuff, 0, 3);

			if (chunkData != null) {
				byte tmpBufArray[] = chunkData.array();
				int tmpBufOffset = chunkData.arrayOffset();
				if (tmpBufArray != null)
					dout.write(tmpBufArray, tmpBufOffset, chunkDataLength);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(652 / 123, "") + chunkDataLength);
			}

			int chunkLength = chunkDataLength + FLV_CHUNKHEADER_HEADERSIZE;

			scrambleBuff[0] = (byte) (0x000000FF & (chunkLength >> 24));
			scrambleBuff[1] = (byte) (0x000000FF & (chunkLength >> 16));
			scrambleBuff[2] = (byte) (0x000000FF & (chunkLength >> 8));
			scrambleBuff[3] = (byte) (0x000000FF & (chunkLength));
			dout.write(scrambleBuff);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 1326 / 223) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(37 * 33, "") + packetType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", -11 - 5) + chunkData);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(81 + 89, "") + timeCode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(23 * 45, "") + chunkDataLength);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(13 - -51, "") + scrambleBuff);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 89 + 106) + dout);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(35 - 39, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Takes lists of timecodes (audio, video and data) and interleaves the matching packets in timecode order.
	 * 
	 * @param audioBuffers			the list of audio buffers
	 * @param videoBuffers			the list of video buffers
	 * @param dataBuffers			the list of data buffers
	 * @param audioTimecodes		the list of audio timecodes
	 * @param videoTimecodes		the list of video timecodes
	 * @param dataTimecodes			the list of data timecodes
	 * @param baseTimecodes			the audio, video and data base timecodes; updated on return
	 * @return the interleaved packets
	 */
	public static List interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, long[] baseTimecodes) {
		// Delegates with null dataTypes, so every data packet becomes type 18.
		return(interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, baseTimecodes));
	}

	/**
	 * Takes lists of timecodes (audio, video and data) and interleaves the matching packets in timecode order.
	 * 
	 * @param audioBuffers			the list of audio buffers
	 * @param videoBuffers			the list of video buffers
	 * @param dataBuffers			the list of data buffers
	 * @param audioTimecodes		the list of audio timecodes
	 * @param videoTimecodes		the list of video timecodes
	 * @param dataTimecodes			the list of data timecodes
	 * @param dataTypes				the list of data packet types, or null for type 18
	 * @param baseTimecodes			the audio, video and data base timecodes; updated on return
	 * @return the interleaved packets
	 */
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] baseTimecodes) {
		ByteBuffer audio = null, video = null, data = null;
		List<AMFPacket> outputPackets = new ArrayList<AMFPacket>();
		try {
			long audioBaseTimecode = baseTimecodes[0];
			long videoBaseTimecode = baseTimecodes[1];
			long dataBaseTimecode = baseTimecodes[2];
			int audioPacketIndex = 0, videoPacketIndex = 0, dataPacketIndex = 0;
			// Lists are walked by index and left unchanged; the loop ends when every index has
			// reached its list's size.
			while (audioTimecodes.size() != audioPacketIndex || videoTimecodes.size() != videoPacketIndex || dataTimecodes.size() != dataPacketIndex) {
				long audioTimecode = 0, videoTimecode = 0, dataTimecode = 0;
				long audioTimecodeDelta = 0, videoTimecodeDelta = 0, dataTimecodeDelta = 0;
				// An exhausted stream keeps Long.MAX_VALUE so it loses every comparison below.
				audioTimecodeDelta = Long.MAX_VALUE;
				videoTimecodeDelta = Long.MAX_VALUE;
				dataTimecodeDelta = Long.MAX_VALUE;

				if (audioTimecodes.size() > audioPacketIndex) {
					audioTimecode = ((Long) audioTimecodes.get(audioPacketIndex)).longValue();
					// Stored timecodes are deltas from the previous packet of the same stream;
					// adding the running base gives absolute time, so audio deltas 0, 23, 23 from
					// base 0 become 0, 23, 46.
					audioTimecodeDelta = audioBaseTimecode + audioTimecode;
				}

				if (videoTimecodes.size() > videoPacketIndex) {
					videoTimecode = ((Long) videoTimecodes.get(videoPacketIndex)).longValue();
					videoTimecodeDelta = videoBaseTimecode + videoTimecode;
				}

				if (dataTimecodes.size() > dataPacketIndex) {
					dataTimecode = ((Long) dataTimecodes.get(dataPacketIndex)).longValue();
					dataTimecodeDelta = dataBaseTimecode + dataTimecode;
				}

				AMFPacket packet = null;
				// Ties go to data, then video, then audio. With video deltas 0, 33 and the audio
				// above, output is video 0, audio 0, audio 23, video 33, audio 46.
				if (dataTimecodeDelta <= videoTimecodeDelta && dataTimecodeDelta <= audioTimecodeDelta) {
					data = (ByteBuffer) dataBuffers.get(dataPacketIndex);
					long packetTimecode = dataTimecode;
					long packetAbsTimecode = dataTimecodeDelta;
					
					byte chunkType = 18;
					// When given, dataTypes must hold Integers aligned index by index with
					// dataBuffers and dataTimecodes.
					if (dataTypes != null)
						chunkType = ((Integer)dataTypes.get(dataPacketIndex)).byteValue();
					
					packet = new AMFPacket();
					packet.setType(chunkType);
					// The packet keeps the delta as its timecode and the sum as its absolute
					// timecode; writePackets(out, packets, base) writes the absolute one.
					packet.setTimecode(packetTimecode);
					packet.setAbsTimecode(packetAbsTimecode);
					packet.setDataBuffer(data);
					// Moving the base to this packet's absolute time makes the stream's next delta
					// count from it.
					dataBaseTimecode = dataTimecodeDelta;
					dataPacketIndex++;
				} else if (videoTimecodeDelta <= audioTimecodeDelta && videoTimecodeDelta <= dataTimecodeDelta) {
					video = (ByteBuffer) videoBuffers.get(videoPacketIndex);
					packet = new AMFPacket();
					packet.setType(9);
					packet.setTimecode(videoTimecode);
					packet.setAbsTimecode(videoTimecodeDelta);
					packet.setDataBuffer(video);
					videoBaseTimecode = videoTimecodeDelta;
					videoPacketIndex++;
				} else {
					audio = (ByteBuffer) audioBuffers.get(audioPacketIndex);
					packet = new AMFPacket();
					packet.setType(8);
					packet.setTimecode(audioTimecode);
					packet.setAbsTimecode(audioTimecodeDelta);
					packet.setDataBuffer(audio);
					audioBaseTimecode = audioTimecodeDelta;
					audioPacketIndex++;
				}
				if (packet != null)
					outputPackets.add(packet);
			}

			// Bases are written back only after the loop finishes, so the caller can pass the next
			// batch of deltas and continue; after an exception they stay as passed in.
			baseTimecodes[0] = audioBaseTimecode;
			baseTimecodes[1] = videoBaseTimecode;
			baseTimecodes[2] = dataBaseTimecode;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(25 * 39, "") + audioTimecodes.size() + Base64.endsWith("", 89 - 32) + videoTimecodes.size() + FileChunk.lastIndexOf(-49 - -8, "") + dataTimecodes.size() + FileChunk.lastIndexOf(5 * 31, "") + e.toString());
			e.printStackTrace();
		}

		return (outputPackets);
	}

	/**
	 * Each packet is written at its absolute timecode minus baseTimecode, so 5040 with base 5000
	 * gives 40; a negative result is logged as a warning and written as 0.
	 */
	public static void writePackets(OutputStream out, List packets, long baseTimecode) {
		try {
			Iterator<AMFPacket> iterator = packets.iterator();
			while (iterator.hasNext()) {
				AMFPacket packet = iterator.next();
				ByteBuffer buffer = packet.getDataBuffer();

				long timecode = packet.getAbsTimecode() - baseTimecode;
				if (timecode < 0) {
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(FileChunk.lastIndexOf(27 * 11, "") + packet.getAbsTimecode() + "" + baseTimecode);
					timecode = 0;
				}

				// The buffer's content up to limit() is written as the payload, starting at its
				// backing array's offset.
				writeChunk(out, buffer, buffer.limit(), timecode, (byte) packet.getType());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(116 - 28, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public static void writePackets(OutputStream out, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, long[] baseTimecodes) {
		writePackets(out, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, baseTimecodes);
	}

	public static void writePackets(OutputStream out, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] baseTimecodes) {
		writePackets(out, audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, baseTimecodes, null);
	}
	
	public static void writePackets(OutputStream out, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] baseTimecodes, IFLVWriterAdjustTimecode adjustTimecode) {
		ByteBuffer audio = null, video = null, data = null;
		final long MAXLONG_TIMECODE = Long.MAX_VALUE;
		try {
			long audioBaseTimecode = baseTimecodes[0];
			long videoBaseTimecode = baseTimecodes[1];
			long dataBaseTimecode = baseTimecodes[2];
			// Unlike interleavePackets, this consumes the lists: each step removes index 0 from
			// the chosen buffer, timecode and type lists, so they must be modifiable and end
			// empty.
			while (audioTimecodes.size() != 0 || videoTimecodes.size() != 0 || dataTimecodes.size() != 0) {
				long audioTimecode = MAXLONG_TIMECODE;
				long videoTimecode = MAXLONG_TIMECODE;
				long dataTimecode = MAXLONG_TIMECODE;
				// The head delta plus the stream's base gives the absolute timecode written;
				// exhausted streams stay at Long.MAX_VALUE.
				if (audioTimecodes.size() > 0)
					audioTimecode = ((Long) audioTimecodes.get(0)).longValue() + audioBaseTimecode;

				if (videoTimecodes.size() > 0)
					videoTimecode = ((Long) videoTimecodes.get(0)).longValue() + videoBaseTimecode;
				
				if (dataTimecodes.size() > 0)
					dataTimecode = ((Long) dataTimecodes.get(0)).longValue() + dataBaseTimecode;

				// Same tie order as interleavePackets: data, then video, then audio.
				if (dataTimecode <= videoTimecode && dataTimecode <= audioTimecode) {
					data = (ByteBuffer) dataBuffers.get(0);
					
					byte chunkType = 18;
					if (dataTypes != null)
						chunkType = ((Integer)dataTypes.get(0)).byteValue();
					
					// The adjuster gets the absolute timecode and may return a replacement buffer;
					// null keeps the original.
					if (adjustTimecode != null)
					{
						ByteBuffer newData = adjustTimecode.adjustDataTimecode(data, chunkType, dataTimecode);
						if (newData != null)
							data = newData;
					}
					
					// The written timecode is absolute; adjustFirstPacketTCs can rebase the head
					// entries beforehand so the output starts at 0.
					writeChunk(out, data, data.limit(), dataTimecode, chunkType);
					dataBaseTimecode = dataTimecode;
					
					if (dataTypes != null)
						dataTypes.remove(0);
					
					dataBuffers.remove(0);
					dataTimecodes.remove(0);
				}
				else if (videoTimecode <= audioTimecode && videoTimecode <= dataTimecode) {
					video = (ByteBuffer) videoBuffers.get(0);
					writeChunk(out, video, video.limit(), videoTimecode, (byte) 9);
					videoBaseTimecode = videoTimecode;
					videoBuffers.remove(0);
					videoTimecodes.remove(0);
				} else {
					audio = (ByteBuffer) audioBuffers.get(0);
					writeChunk(out, audio, audio.limit(), audioTimecode, (byte) 8);
					audioBaseTimecode = audioTimecode;
					audioBuffers.remove(0);
					audioTimecodes.remove(0);
				}
			}

			// After an exception the loop stops with unwritten packets still in the lists and the
			// bases left as passed in.
			baseTimecodes[0] = audioBaseTimecode;
			baseTimecodes[1] = videoBaseTimecode;
			baseTimecodes[2] = dataBaseTimecode;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(-26 + 27, "") + audioTimecodes.size() + FileChunk.lastIndexOf(891 / 129, "") + videoTimecodes.size() + FileChunk.lastIndexOf(21 * 59, "") + dataTimecodes.size() + Base64.endsWith("", 7 * 41) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the smallest head timecode of the three lists, subtracts it from each head and returns
	 * it: heads audio 1000, video 1040, no data give 1000 and leave audio 0, video 40. Only index
	 * 0 changes, since later entries are deltas in writePackets and interleavePackets, so shifting
	 * a head shifts its whole stream. With all lists empty nothing changes and Long.MAX_VALUE is
	 * returned.
	 */
	public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes) {
		long audioTimecode = Long.MAX_VALUE;
		long videoTimecode = Long.MAX_VALUE;
		long dataTimecode = Long.MAX_VALUE;
		
		if (audioTimecodes.size() > 0)
			audioTimecode = ((Long) audioTimecodes.get(0)).longValue();
		if (videoTimecodes.size() > 0)
			videoTimecode = ((Long) videoTimecodes.get(0)).longValue();
		if (dataTimecodes.size() > 0)
			dataTimecode = ((Long) dataTimecodes.get(0)).longValue();
		
		long firstTimecode = Math.min(audioTimecode, Math.min(videoTimecode, dataTimecode));
		if (audioTimecodes.size() > 0) {
			long tc = (Long) audioTimecodes.get(0);
			audioTimecodes.set(0, new Long(tc-firstTimecode));
		}
		
		if (videoTimecodes.size() > 0) {
			long tc = (Long) videoTimecodes.get(0);
			videoTimecodes.set(0, new Long(tc-firstTimecode));
		}
		
		if (dataTimecodes.size() > 0) {
			long tc = (Long) dataTimecodes.get(0);
			dataTimecodes.set(0, new Long(tc-firstTimecode));
		}
		
		return(firstTimecode);
	}
	
	/**
	 * Patches the duration double inside a written file in place. It first tries fixed offsets,
	 * then scans the first tag; when neither matches the file is left as it was. Closing happens
	 * in a separate try, so a failed patch still releases the file.
	 */
	@SuppressWarnings("deprecation")
	public static void writeDuration(File flvFile, double duration) {

		RandomAccessFile raf = null;
		try {
			raf = new WowzaRandomAccessFile(flvFile.toString(), Base64.endsWith("", 1098 / 235));
			// Bytes 44 to 51 form an 8-byte window compared with a fixed string; on a match the
			// double goes at 53, one byte past the window.
			raf.seek(44);
			byte buff[] = new byte[8];
			raf.read(buff);

			String buffStr = "";
			try {
				// Decoded with the platform default charset.
				buffStr = new String(buff);
			} catch (Exception e) {

			}

			boolean durationUpdated = false;
			if (!durationUpdated) {
				if (buffStr != null && buffStr.equals(FileChunk.lastIndexOf(1184 / 173, ""))) {
					raf.seek(53);
					// writeDouble writes 8 bytes big-endian, the byte order AMF0 numbers use.
					raf.writeDouble(duration);
					durationUpdated = true;
				}
			}

			if (!durationUpdated) {
				// Fallback: offset 13 is the first tag, right after the file header, and only a
				// type 18 or 15 tag is searched.
				raf.seek(13);
				int[] chunkHeader = new int[FLV_CHUNKHEADER_VALUESIZE];
				int bytesToRead = FLV_CHUNKHEADER_BUFFERSIZE;
				byte chunkHeaderData[] = new byte[bytesToRead]; // header byte buffer
				FLVUtils.readChunkHeader(raf, chunkHeaderData, chunkHeader);

				if (chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15) {
					buff = new byte[chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					// Reads the whole payload; the file pointer ends just after it, which the seek
					// below relies on.
					raf.read(buff, 0, buff.length);
					// look for the AMF0 key "duration" (length-prefixed) followed by a number marker
					for (int i = 0; i < buff.length - 10; i++) {
						// The bound length - 10 keeps i + 9 inside the buffer.
						if (buff[i + 0] == 8 && buff[i + 1] == 100 && buff[i + 2] == 117 && buff[i + 3] == 114 && buff[i + 4] == 97
								&& buff[i + 5] == 116 && buff[i + 6] == 105 && buff[i + 7] == 111 && buff[i + 8] == 110 && buff[i + 9] == 0) {
							// Pointer minus payload size is the payload start, and i + 10 skips
							// the matched bytes, so a match at i = 20 writes at payload start +
							// 30.
							raf.seek(raf.getFilePointer() - chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE] + i + 10);
							raf.writeDouble(duration);
							durationUpdated = true;
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 1272 / 238) + e.toString());
			e.printStackTrace();
		}

		try {
			if (raf != null)
				raf.close();
			raf = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", -52 + 95) + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns a last timecode in milliseconds, taken from a value in the first tag's metadata when
	 * present, otherwise from the header of the file's final tag; 0 when both fail.
	 */
	public static long getLastTC(File flvFile) {
		long lastTC = 0;
		boolean headerFound = false;
		if (!headerFound) {
			BufferedInputStream fdin = null;
			try {
				fdin = new BufferedInputStream(new FileInputStream(flvFile));
				// If the file is too short, readChunk returns null and getType throws; the catch
				// logs it and the tail fallback below runs.
				FLVUtils.readHeader(fdin);
	
				AMFPacket startPacket = FLVUtils.readChunk(fdin);
				if (startPacket.getType() == 18) {
					AMFDataList dataList = new AMFDataList(startPacket.getData());
					if (dataList.size() > 1) {
						if (dataList.get(1).getType() == 8) {
							AMFDataMixedArray mixedArray = (AMFDataMixedArray) dataList.get(1);
							if (mixedArray.containsKey(Base64.endsWith("", 39 * 49))) {
								// The stored value is in seconds: 12.3456 rounds to 12346 ms.
								lastTC = Math.round(mixedArray.getDouble(Base64.endsWith("", 31 * 43)) * 1000.0);
								headerFound = true;
							}
						}
					}
				}
	
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(-59 - 8, "") + e.toString());
			}
			try {
				if (fdin != null)
					fdin.close();
				fdin = null;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 697 / 122) + e.toString());
			}
		}

		if (!headerFound) {
			RandomAccessFile raf = null;
			try {
				raf = new WowzaRandomAccessFile(flvFile.toString(), "");
				long len = raf.length();
				// The file must be longer than 17 bytes, the 13-byte header plus one 4-byte size,
				// before any tag can be read.
				if (len > FLV_CHUNKHEADER_BUFFERSIZE + 4) {
					raf.seek(len - 4);
					// readInt reads the last four bytes big-endian: the final tag's trailing size.
					int prevChunkSize = raf.readInt();
					if (prevChunkSize > 0) {
						// Size + 4 back from the end is that tag's first byte: length 10000 and
						// size 111 seek to 9885.
						raf.seek(len - (prevChunkSize + 4));
						int chunkHeader[] = new int[FLV_CHUNKHEADER_VALUESIZE];
						int bytesToRead = FLV_CHUNKHEADER_BUFFERSIZE;
						byte chunkHeaderData[] = new byte[bytesToRead]; // header byte buffer
						FLVUtils.readChunkHeader(raf, chunkHeaderData, chunkHeader);
						// The mask reads the 32-bit timecode as unsigned, so 0x80000000 gives
						// 2147483648 rather than a negative number.
						lastTC = (long) chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL;
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 58 + 63) + e.toString());
			}
			try {
				if (raf != null)
					raf.close();
				raf = null;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.lastIndexOf(689 / 107, "") + e.toString());
			}
		}

		return (lastTC);
	}

	/**
	 * A video tag (type 9) of at least 2 bytes counts as a key frame when its frame type is 1; for
	 * codec 7 the second byte must also be 1, so 17 01 qualifies and 17 00 does not.
	 */
	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
		boolean isKeyFrame = false;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int videoFirstByte = amfPacket.getFirstByte();
			isKeyFrame = (FLVUtils.getFrameType(videoFirstByte) == FLVUtils.FLV_KFRAME);
			if (isKeyFrame)
			{
				int videoSecondByte = amfPacket.getSecondByte();
				if (getVideoCodec(videoFirstByte) == 7 && videoSecondByte != 1)
					isKeyFrame = false;
			}
		}
		return(isKeyFrame);
	}
	
	public static boolean isVideoKeyFrame(ByteBuffer dataBuffer)
	{
		boolean isKeyFrame = false;
		// Reads absolute indices 0 and 1, so the buffer's position is ignored and left unmoved.
		if (dataBuffer.limit() >= 2)
		{
			int videoFirstByte = 0x000000FF & dataBuffer.get(0);
			isKeyFrame = (FLVUtils.getFrameType(videoFirstByte) == FLVUtils.FLV_KFRAME);
			if (isKeyFrame)
			{
				int videoSecondByte = 0xFF & dataBuffer.get(1);
				if (getVideoCodec(videoFirstByte) == 7 && videoSecondByte != 1)
					isKeyFrame = false;
			}
		}
		return(isKeyFrame);
	}
 	
	/**
	 * Same test on a raw payload array.
	 */
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean isKeyFrame = false;
		if (data.length >= 2)
		{
			int videoFirstByte = 0xFF & data[0];
			isKeyFrame = (FLVUtils.getFrameType(videoFirstByte) == FLVUtils.FLV_KFRAME);
			if (isKeyFrame)
			{
				int videoSecondByte = 0xFF & data[1];
				if (getVideoCodec(videoFirstByte) == 7 && videoSecondByte != 1)
					isKeyFrame = false;
			}
		}
		return(isKeyFrame);
	}
	
	/**
	 * Takes readChunkHeader output and needs no size check, since a successful read always fills
	 * both byte slots and a failed one leaves type 0x7F.
	 */
	public static boolean isVideoKeyFrame(int[] chunkHeader)
	{
		boolean isKeyFrame = false;
		if (chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 9)
		{
			isKeyFrame = (FLVUtils.getFrameType(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME);
			if (isKeyFrame)
			{
				// The mask matters here because readChunkHeader stores these bytes sign-extended.
				int videoSecondByte = 0xFF & chunkHeader[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE];
				if (getVideoCodec(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && videoSecondByte != 1)
					isKeyFrame = false;
			}
		}
		return(isKeyFrame);
	}
	
	/**
	 * Accepts data tags of type 18 or 15 whose AMF list has a string item matching a fixed name,
	 * ignoring case, either first or right after one specific leading string.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean isOnMetadataPacket = false;

		int packetType = packet.getType();
		if (packetType == 18 || packetType == 15)
		{
			byte[] data = packet.getData();
			if (data != null && data.length > 0)
			{
				int startOffset = 0;
				// A leading 0 byte is skipped before parsing, so payloads with that one extra
				// prefix byte parse the same.
				if (data[0] == 0)
					startOffset++;
				
				AMFDataList dataList = new AMFDataList(data, startOffset, data.length - startOffset);
				if (dataList.size() > 1 && dataList.get(0).getType() == 2)
				{
					String value = dataList.getString(0);
					int startIndex = 0;
					// When the first string equals this value exactly, the name is looked for at
					// index 1 instead of 0; this comparison is case-sensitive, the next one is
					// not.
					if (value.equals(Base64.endsWith("", 24 + 31)))
						startIndex++;

					// At least one item must follow the name, so a list holding only the name is
					// rejected.
					if (dataList.size() > startIndex+1 && dataList.get(startIndex).getType() == 2)
					{
						value = dataList.getString(startIndex);
						if (value.equalsIgnoreCase(FileChunk.lastIndexOf(368 / 68, "")))
							isOnMetadataPacket = true;
					}
				}
			}
		}

		return(isOnMetadataPacket);
	}

	/**
	 * True for video codecs 7, 10 or 11 when the second payload byte is 0: 17 00 qualifies, 17 01
	 * does not; that is the same codec-7 second byte isVideoKeyFrame rejects.
	 */
	public static boolean isVideoCodecConfig(AMFPacket amfPacket)
	{
		boolean isVideoCodecConfig = false;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int videoFirstByte = amfPacket.getFirstByte();
			int videoSecondByte = amfPacket.getSecondByte();
			int videoCodecCode = getVideoCodec(videoFirstByte);
			if ((videoCodecCode == 7 || videoCodecCode == 10 || videoCodecCode == 11) && videoSecondByte == 0)
				isVideoCodecConfig = true;	
		}
		
		return(isVideoCodecConfig);
	}
	
	/**
	 * Audio codec 10 with second byte 0: AF 00 qualifies, AF 01 does not.
	 */
	public static boolean isAudioCodecConfig(AMFPacket amfPacket)
	{
		boolean isAudioCodecConfig = false;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
		{
			int audioFirstByte = amfPacket.getFirstByte();
			int audioSecondByte = amfPacket.getSecondByte();
			int audioCodecCode = getAudioCodec(audioFirstByte);
			if (audioCodecCode == 10 && audioSecondByte == 0)
				isAudioCodecConfig = true;	
		}
		
		return(isAudioCodecConfig);
	}

	/**
	 * For audio codec 2 with at least 5 payload bytes, the layer is parsed from index 1, past the
	 * byte that holds the codec; anything else returns -1.
	 */
	public static int getAudioMP3Layer(AMFPacket amfPacket)
	{
		int mp3Layer = -1;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
		{
			int audioFirstByte = amfPacket.getFirstByte();
			int audioCodecCode = getAudioCodec(audioFirstByte);
			if (audioCodecCode == 2)
			{
			    if (amfPacket.getSize() >= 5)
			    	mp3Layer = MP3Utils.getLayer(amfPacket.getData(), 1, amfPacket.getSize()-1);
			}
		}
		return(mp3Layer);
	}

	/**
	 * Needs only one byte; non-audio or empty packets give -1.
	 */
	public static int getAudioCodec(AMFPacket amfPacket)
	{
		int audioCodecCode = -1;
		if (amfPacket.getType() == 8 && amfPacket.getSize() >= 1)
		{
			int audioFirstByte = amfPacket.getFirstByte();
			audioCodecCode = getAudioCodec(audioFirstByte);
		}
		return(audioCodecCode);
	}

	/**
	 * Needs only one byte; non-video or empty packets give -1.
	 */
	public static int getVideoCodec(AMFPacket amfPacket)
	{
		int videoCodecCode = -1;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
		{
			int videoFirstByte = amfPacket.getFirstByte();
			videoCodecCode = getVideoCodec(videoFirstByte);
		}
		return(videoCodecCode);
	}
	
	/**
	 * Needs 5 bytes: codec byte, second byte and a 3-byte offset at indices 2 to 4; other codecs
	 * and shorter packets give 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket amfPacket)
	{
		int videoTimecodeOffset = 0;
		if (amfPacket.getType() == 9 && amfPacket.getSize() >= 5)
		{
			byte[] data = amfPacket.getData();
			int videoCodec = getVideoCodec(data[0]);
			if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10)
			{
				videoTimecodeOffset = getVideoTimecodeOffset(data);
			}
		}
		return(videoTimecodeOffset);
	}

	public static int getVideoTimecodeOffset(byte[] data)
	{
		int videoTimecodeOffset = 0;
		if (data.length >= 5)
		{
			int videoCodec = getVideoCodec(data[0]);
			if (videoCodec == 7 || videoCodec == 11 || videoCodec == 10)
			{
				// Worked case for the sign extension below: 0xFFFFF6 has bit 23 set and becomes
				// 0xFFFFFFF6, that is -10.
				videoTimecodeOffset = BufferUtils.byteArrayToInt(data, 2, 3);
				// sign-extend the 24-bit offset
				if ((videoTimecodeOffset & 0x800000) == 0x800000)
					videoTimecodeOffset = videoTimecodeOffset | 0xFF000000;
			}
		}
		return(videoTimecodeOffset);
	}
	
	/**
	 * Returns a new packet with the rewritten payload, copying type, source, timecode and absolute
	 * timecode, or null when the payload is empty, has no buffer, needs no change or an exception
	 * occurs.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long timecode)
	{
		AMFPacket newPacket = null;
		try
		{
			if (amfPacket.getSize() > 0)
			{
				ByteBuffer dataBuffer = amfPacket.getDataBuffer();
				if (dataBuffer != null)
				{
					ByteBuffer newBuffer = updateOnCuePointTimecode(dataBuffer, amfPacket.getType(), timecode);
					if (newBuffer != null)
					{
						byte[] newData = new byte[newBuffer.limit()];
						// The buffer from ByteBuffer.wrap starts at position 0, so the bulk get
						// copies all limit() bytes; restoring the position leaves the buffer
						// readable from the same place afterwards.
						int pos = newBuffer.position();
						newBuffer.get(newData);
						newBuffer.position(pos);
						
						newPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), newData.length);
						newPacket.setTimecode(amfPacket.getTimecode());
						newPacket.setAbsTimecode(amfPacket.getAbsTimecode());
						newPacket.addData(newData, 0, newData.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", -43 - 31) + e.toString());
		}
		
		return(newPacket);
	}

	/**
	 * Parses the payload as an AMF list; when the first item is a string matching a fixed name,
	 * ignoring case, and the second is an object (AMF type 3) or mixed array (type 8) holding a
	 * certain key, it stores the timecode in seconds and reserializes. Every other case returns
	 * null.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int dataType, long timecode)
	{
		ByteBuffer newDataBuffer = null;
		try
		{
			if (dataBuffer != null && dataBuffer.limit() > 0)
			{
				AMFDataList dataList = new AMFDataList(dataBuffer);
				if (dataList != null && dataList.size() >= 2)
				{
					if (dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.endsWith("", 47 * 19)))
					{
						int amfDataType = dataList.get(1).getType();
						if (amfDataType == 3 || amfDataType == 8)
						{
							boolean timecodeUpdated = false;
							switch(amfDataType)
							{
								case 3:
									AMFDataObj obj = (AMFDataObj)dataList.get(1);
									if (obj.containsKey(FileChunk.lastIndexOf(-42 - 5, "")))
									{
										// Milliseconds to seconds: 2500 becomes 2.5.
										double parameterTimecode = ((double)timecode / 1000.0);
										obj.put(FileChunk.lastIndexOf(17 - 35, ""), new AMFDataItem(parameterTimecode));
										timecodeUpdated = true;
									}
									break;
								case 8:
									AMFDataMixedArray array = (AMFDataMixedArray)dataList.get(1);
									if (array.containsKey(FileChunk.lastIndexOf(29 * 3, "")))
									{
										double parameterTimecode = ((double)timecode / 1000.0);
										array.put(FileChunk.lastIndexOf(-15 - -31, ""), new AMFDataItem(parameterTimecode));
										timecodeUpdated = true;
									}
									break;
							}
							
							if (timecodeUpdated)
							{
								// A type 15 payload is reserialized with encoding 3, any other
								// type with 0.
								int dataEncoding = 0;
								if (dataType == 15)
									dataEncoding = 3;
								
								byte[] newData = dataList.serialize(dataEncoding);
								if (newData != null)
									newDataBuffer = ByteBuffer.wrap(newData);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.endsWith("", 53 * 41) + e.toString());
		}
		
		return(newDataBuffer);
	}

}
