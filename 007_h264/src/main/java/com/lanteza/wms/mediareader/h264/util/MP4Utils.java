/*
 * Decodes the body of an esds atom into an ESDSData by walking its nested descriptors in order:
 * the ES_Descriptor, then the DecoderConfigDescriptor, then an optional DecoderSpecificInfo. Every
 * step reads straight from the reader. A tag that does not match ends the walk, and the fields
 * found so far are returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

/**
 * MPEG-4 systems descriptors (ISO 14496-1) as found in an esds atom
 */
public class MP4Utils
{
	public static final int TAG_ES_DESCRIPTOR = 0x03;
	public static final int TAG_DECODERCONFIG_DESCRIPTOR = 0x04;
	public static final int TAG_DECODERSPECIFICINFO = 0x05;

	private static int readByte(IRandomAccessReader ioReader, byte[] buf) throws Exception
	{
		if (ioReader.read(buf, 0, 1) != 1)
			throw new Exception("esds: end of data");
		return buf[0] & 0xff;
	}

	/**
	 * Big-endian: each byte shifts the total left by eight, so the bytes 0x01 0x02 give 258.
	 */
	private static long readInt(IRandomAccessReader ioReader, byte[] buf, int len) throws Exception
	{
		long ret = 0;
		for (int i=0;i<len;i++)
			ret = (ret << 8) | readByte(ioReader, buf);
		return ret;
	}

	/**
	 * Descriptor length: up to four bytes of seven bits, the top bit flags another byte
	 */
	private static int readDescriptorLength(IRandomAccessReader ioReader, byte[] buf) throws Exception
	{
		int len = 0;
		// Example: the bytes 0x81 0x05 give (1<<7)|5 = 133. At most four bytes are read, even if
		// the fourth still has its top bit set.
		for (int i=0;i<4;i++)
		{
			int b = readByte(ioReader, buf);
			len = (len << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				break;
		}
		return len;
	}

	/**
	 * Reads the body of an esds atom (the reader stands just behind its header):
	 * version/flags, ES_Descriptor, DecoderConfigDescriptor and DecoderSpecificInfo
	 * @return the decoded descriptor, or null if it holds no ES_Descriptor
	 */
	public static ESDSData readESDS(IRandomAccessReader ioReader) throws Exception
	{
		byte[] buf = new byte[1];

		readInt(ioReader, buf, 4); // version and flags

		int tag = readByte(ioReader, buf);
		if (tag != TAG_ES_DESCRIPTOR)
			return null;
		readDescriptorLength(ioReader, buf);

		ESDSData esdsData = new ESDSData();
		esdsData.esId = (int)readInt(ioReader, buf, 2);
		int esFlags = readByte(ioReader, buf);
		// The low five bits hold the priority. The top three bits flag optional fields that must
		// be skipped before the next tag can be read.
		esdsData.streamPriority = esFlags & 0x1f;
		if ((esFlags & 0x80) != 0) // streamDependenceFlag
			readInt(ioReader, buf, 2);
		if ((esFlags & 0x40) != 0) // URL_Flag
		{
			int urlLen = readByte(ioReader, buf);
			for (int i=0;i<urlLen;i++)
				readByte(ioReader, buf);
		}
		if ((esFlags & 0x20) != 0) // OCRstreamFlag
			readInt(ioReader, buf, 2);

		tag = readByte(ioReader, buf);
		if (tag != TAG_DECODERCONFIG_DESCRIPTOR)
			return esdsData;
		int decoderConfigLen = readDescriptorLength(ioReader, buf);
		// Bounds the DecoderSpecificInfo below: it is read only if it fits before this position.
		long decoderConfigEnd = ioReader.getFilePointer() + decoderConfigLen;

		esdsData.objectTypeIndication = readByte(ioReader, buf);
		esdsData.streamType = (readByte(ioReader, buf) >> 2) & 0x3f;
		esdsData.bufferSizeDB = (int)readInt(ioReader, buf, 3);
		esdsData.maxBitrate = readInt(ioReader, buf, 4);
		esdsData.avgBitrate = readInt(ioReader, buf, 4);

		if (ioReader.getFilePointer() < decoderConfigEnd)
		{
			tag = readByte(ioReader, buf);
			if (tag == TAG_DECODERSPECIFICINFO)
			{
				int specLen = readDescriptorLength(ioReader, buf);
				if (specLen > 0 && ioReader.getFilePointer() + specLen <= decoderConfigEnd)
				{
					byte[] specData = new byte[specLen];
					int read = 0;
					// One read may return fewer bytes than asked. specData stays null unless all
					// specLen bytes arrive.
					while (read < specLen)
					{
						int n = ioReader.read(specData, read, specLen - read);
						if (n <= 0)
							break;
						read += n;
					}
					if (read == specLen)
						esdsData.specData = specData;
				}
			}
		}

		// The reader is left where the last read stopped, not necessarily at the end of the atom.
		return esdsData;
	}
}
