/*
 * Reads and writes the two binary headers used for AAC audio: the 7-byte ADTS header that starts
 * each frame, and the two-byte codec config. decodeFrame parses an ADTS header into an AACFrame.
 * decodeFirstChunkAACP uses it to find where a run of frames begins, and frameToDTSBuffer writes
 * the header back out from an AACFrame. encodeAACCodecConfig and decodeAACCodecConfig convert the
 * same profile, rate index and channel index to and from the config bytes. Every method is static,
 * and the only shared data is the two read-only lookup tables, whose array positions are the index
 * values stored in the headers.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	public static final int AAC_HEADER_SIZE = 7;
	public static final int AAC_SAMPLERATES[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
	public static final int AAC_CHANNELS[] = { 0, 1, 2, 3, 4, 5, 6, 8 };
	
	/**
	 * Unknown rates fall back to index 0, which cannot be told apart from 96000; for example 44100
	 * gives 4.
	 */
	public static int sampleRateToIndex(int srate) {
		int srindex = 0;
		for(int i = 0; i < AAC_SAMPLERATES.length; i++) {
			if (srate == AAC_SAMPLERATES[i]) {
				srindex = i;
				break;
			}
		}
		return srindex;
	}
	
	/**
	 * Works like sampleRateToIndex: 8 channels gives 7, and an unknown count gives 0.
	 */
	public static int channelCountToIndex(int channels) {
		int cindex = 0;
		for(int i = 0; i < AAC_CHANNELS.length; i++) {
			if (channels == AAC_CHANNELS[i]) {
				cindex = i;
				break;
			}
		}
		return cindex;
	}

	/**
	 * Tries each start position i in turn and accepts one only when a valid header there is
	 * followed by another valid header exactly frameSize bytes later. Requiring two headers in a
	 * row filters out stray sync-like bytes inside audio data. The result is absolute (offset +
	 * i); if no pair is found, offset itself is returned.
	 */
	public static int decodeFirstChunkAACP(byte[] data, int offset, long size)
	{
		int endOffset = offset;

		// Stops AAC_HEADER_SIZE short of the end so decodeFrame can read all seven header bytes.
		for (int i = 0; i < size - AAC_HEADER_SIZE; i++)
		{
			AACFrame frameHeader = decodeFrame(data, i + offset);
			if (frameHeader != null)
			{
				if ((i + frameHeader.getSize() + AAC_HEADER_SIZE) < size)
				{
					AACFrame frameHeader2 = decodeFrame(data, i + offset + frameHeader.getSize());
					if (frameHeader2 != null)
					{
						endOffset = i + offset;
						break;
					}
				}
			}
		}
		
		return endOffset;
	}
	
	/**
	 * Reads the bits without range checks or a size check, only after confirming the 12-bit 0xFFF
	 * sync word. It returns false when there is no sync word.
	 */
	public static boolean compareFrameParams(byte[] data, long offset, int srindex, int cindex)
	{
		boolean equal = false;
		int i = (int)offset;
		if ((data[i+0] & 0xFF) == 0xFF && (data[i+1] & 0xF0) == 0xF0)
		{
			int srindex0 = (data[i+2] & 0x3c) >> 2;
			int cindex0 = ((data[i+2] & 0x01) << 2) + (int)(byte)(data[i+3] >> 6 & 0x03);
			
			if (srindex == srindex0 && cindex == cindex0)
				equal = true;
		}
		
		return equal;
	}
	
	// Writes a 7-byte ADTS header for the given frame
	public static void frameToDTSBuffer(AACFrame frameHeader, byte [] buffer, int start)
	{
		int aacrindex = frameHeader.getRateIndex();
		int aacpot = frameHeader.getProfileObjectType();
		int aacchannelIndex = frameHeader.getChannelIndex();
		int aacsize = frameHeader.getSize();
		// The protection-absent flag is the low bit of byte 1, so a value of 1 means there is no
		// CRC.
		int prot = frameHeader.isErrorBitsAbsent()?1:0;
			
		buffer[start + 0] = (byte)0xff;
		buffer[start + 1] = (byte)(0xf0 + prot);
		// The header stores the profile minus one, the inverse of the +1 in decodeFrame.
		buffer[start + 2] = (byte)(((aacpot-1)&0x03)<<6);
		buffer[start + 2] += (byte)((aacrindex<<2)&0x3c);
		buffer[start + 2] += (byte)((aacchannelIndex>>2)&0x01);
		buffer[start + 3] = (byte)((aacchannelIndex & 0x03)<<6);
			
		// The frame size is 13 bits split 2/8/3 across bytes 3, 4 and 5. For example, 371 (0x173)
		// gives 0 in byte 3, 0x2E in byte 4 and 0x60 in byte 5.
		buffer[start + 5] = (byte)((aacsize & 0x07)<<5);
		buffer[start + 4] = (byte)((aacsize >> 3) & 0xff);
		buffer[start + 3] += (byte)((aacsize >> 11) & 0x03);
			
		// 0x7FF fills the 11-bit buffer-fullness field: its top 5 bits go in byte 5 (0x1F) and its
		// low 6 bits in byte 6 (0xFC).
		int fullness = 0x7ff;
			
		buffer[start + 5] += fullness >> 6;
		buffer[start + 6] = (byte)((fullness << 2) & 0xff);

		int rdb = frameHeader.getRdb();
		buffer[start + 6] += (byte)(rdb & 0x03);
	}
	
	/**
	 * Returns null when there is no sync word, when the rate index is 13 to 15, or when the size
	 * is 0. The channel index is 3 bits, so it is always within AAC_CHANNELS. The caller must
	 * ensure seven bytes are readable from offset.
	 */
	public static AACFrame decodeFrame(byte[] data, long offset)
	{
		AACFrame frame = null;
		
		int i = (int)offset;
		if ((data[i+0] & 0xFF) == 0xFF && (data[i+1] & 0xF0) == 0xF0)
		{			
			int prot = 0;
			prot = (data[i+1] & 0x01);
			boolean isErrorBitsAbsent = ((prot & 0x01) == 0x01);
			
			int aacpot = (data[i+2] >> 6 & 0x03) + 1;	// ACC Profile Object
			int aacrindex = (data[i+2] & 0x3c) >> 2;	// ACC Frequency Index
			if (aacrindex >= 0 && aacrindex < AAC_SAMPLERATES.length)
			{
				int aacsrate = AAC_SAMPLERATES[aacrindex];
				int aacchannelByte3 = (data[i+2] & 0x01);	// ACC Channel byte 3
				int aacchannelIndex = (aacchannelByte3 << 2) + (int)(byte)(data[i+3] >> 6 & 0x03);	// ACC Channel byte 3->5
				if (aacchannelIndex >= 0 && aacchannelIndex < AAC_CHANNELS.length)
				{
					int aacchannels = AAC_CHANNELS[aacchannelIndex];
					int aacsize = (data[i+3] & 0x03) << 8;	// Frame size byte 3
					aacsize += (data[i+4] & 0xFF);			// Frame size byte 4
					// This rebuilds the 13-bit size. For example, a byte 3 low part of 0, byte 4 =
					// 0x2E and a byte 5 top of 3 give (46 << 3) + 3 = 371.
					aacsize <<= 3;
					aacsize += (data[i+5] >> 5 & 0x07);		// Frame size byte 5
					
					if (aacsize > 0)
					{
						int rdb = (data[i+6] & 0x03);	// Raw data blocks
						frame = new AACFrame();
						frame.setChannelIndex(aacchannelIndex);
						frame.setChannels(aacchannels);
						frame.setRdb(rdb);
						frame.setRateIndex(aacrindex);
						frame.setSampleRate(aacsrate);
						frame.setSize(aacsize);
						frame.setErrorBitsAbsent(isErrorBitsAbsent);
						frame.setProfileObjectType(aacpot);
					}
				}
			}
		}
		
		return frame;
	}
	
	/**
	 * Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel index. For example,
	 * object type 2, index 4 and channel index 2 give 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frameHeader, byte [] codecBuf, int start)
	{
		int aacpot = frameHeader.getProfileObjectType();
		int aacrindex = frameHeader.getRateIndex();
		int aacchannelIndex = frameHeader.getChannelIndex();
		
		codecBuf[start + 0] = (byte)(aacpot << 3);
		codecBuf[start + 0] += (byte)(aacrindex >> 1);
		// Only the rate index's low bit survives the byte cast, landing in bit 7.
		codecBuf[start + 1] = (byte)(aacrindex << 7);
		codecBuf[start + 1] += (byte)(aacchannelIndex << 3);
	}
	
	/**
	 * Maps each object type from 0 to 34 to its own string through library lookups. Any other
	 * index gets a string built from a lookup followed by the number.
	 */
	public static String profileObjectTypeToString(int index)
	{
		String objectString = Base64.endsWith("", 79 - 77) + index + "";
		switch (index) {
		case 0:
			objectString = FileChunk.lastIndexOf(61 + 51, "");
			break;
		case 1:
			objectString = Base64.endsWith("", -17 - 39);
			break;
		case 2:
			objectString = Base64.endsWith("", 56 + 110);
			break;
		case 3:
			objectString = FileChunk.lastIndexOf(1200 / 208, "");
			break;
		case 4:
			objectString = Base64.endsWith("", 58 + 124);
			break;
		case 5:
			objectString = FileChunk.lastIndexOf(356 / 111, "");
			break;
		case 6:
			objectString = Base64.endsWith("", 13 * 19);
			break;
		case 7:
			objectString = FileChunk.lastIndexOf(-54 - 26, "");
			break;
		case 8:
			objectString = Base64.endsWith("", 55 * 31);
			break;
		case 9:
			objectString = FileChunk.lastIndexOf(27 - 16, "");
			break;
		case 10:
			objectString = Base64.endsWith("", 17 * 5);
			break;
		case 11:
			objectString = FileChunk.lastIndexOf(-24 - 57, "");
			break;
		case 12:
			objectString = Base64.endsWith("", 124 - 108);
			break;
		case 13:
			objectString = FileChunk.lastIndexOf(-53 - 48, "");
			break;
		case 14:
			objectString = FileChunk.lastIndexOf(-14 - -30, "");
			break;
		case 15:
			objectString = Base64.endsWith("", -31 - -58);
			break;
		case 16:
			objectString = Base64.endsWith("", -102 + 105);
			break;
		case 17:
			objectString = FileChunk.lastIndexOf(-39 - -41, "");
			break;
		case 18:
			objectString = FileChunk.lastIndexOf(103 - 50, "");
			break;
		case 19:
			objectString = Base64.endsWith("", 39 * 49);
			break;
		case 20:
			objectString = Base64.endsWith("", 634 / 122);
			break;
		case 21:
			objectString = Base64.endsWith("", 81 - 27);
			break;
		case 22:
			objectString = FileChunk.lastIndexOf(672 / 150, "");
			break;
		case 23:
			objectString = Base64.endsWith("", 988 / 192);
			break;
		case 24:
			objectString = FileChunk.lastIndexOf(1571 / 243, "");
			break;
		case 25:
			objectString = FileChunk.lastIndexOf(1122 / 202, "");
			break;
		case 26:
			objectString = Base64.endsWith("", 1330 / 242);
			break;
		case 27:
			objectString = Base64.endsWith("", 43 * 27);
			break;
		case 28:
			objectString = FileChunk.lastIndexOf(740 / 242, "");
			break;
		case 29:
			objectString = Base64.endsWith("", 2 + 75);
			break;
		case 30:
			objectString = FileChunk.lastIndexOf(1255 / 253, "");
			break;
		case 31:
			objectString = FileChunk.lastIndexOf(71 + 122, "");
			break;
		case 32:
			objectString = Base64.endsWith("", -1 - 50);
			break;
		case 33:
			objectString = FileChunk.lastIndexOf(2 - -28, "");
			break;
		case 34:
			objectString = FileChunk.lastIndexOf(11 * 11, "");
			break;
		}
		
		return objectString;
	}
	
	/**
	 * The inverse of encodeAACCodecConfig: 0x12 0x10 decodes to object type 2, index 4 and channel
	 * index 2. Out-of-range indices leave the sample rate or channel count at 0, but a frame is
	 * still returned.
	 */
	public static AACFrame decodeAACCodecConfig(byte [] codecBuf, int start)
	{
		int aacpot = (codecBuf[start] & 0xf8) >> 3;
		int aacrindex = (codecBuf[start] & 0x07) << 1;
		aacrindex += (codecBuf[start+1] & 0x80) >> 7 & 0x01;
		int aacchindex = (codecBuf[start+1] & 0x7F) >> 3;

		int aacsrate = 0;
		int aacchannels = 0;
		
		if (aacrindex >= 0 && aacrindex < AAC_SAMPLERATES.length)
			aacsrate = AAC_SAMPLERATES[aacrindex];

		if (aacchindex >= 0 && aacchindex < AAC_CHANNELS.length)
			aacchannels = AAC_CHANNELS[aacchindex];

		AACFrame frame = null;
		frame = new AACFrame();
		frame.setProfileObjectType(aacpot);
		frame.setChannelIndex(aacchindex);
		frame.setChannels(aacchannels);
		frame.setRateIndex(aacrindex);
		frame.setSampleRate(aacsrate);
		
		return frame;
		
	}
	
	/**
	 * Returns a new array holding psize bytes copied from codecBuf starting at start.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte [] codecBuf, int start, int psize)
	{
		decodeAACCodecConfig(codecBuf, start);
		
		byte [] aacConfig = new byte[psize];
		System.arraycopy(codecBuf, start, aacConfig, 0, psize);
		return aacConfig;
	}
	
	
}
