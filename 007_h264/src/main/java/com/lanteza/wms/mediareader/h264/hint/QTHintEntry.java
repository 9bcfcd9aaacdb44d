/*
 * Holds one RTP packet described by a hint track and writes it out: parsing code fills the header
 * fields and dataEntries, getPacketSize gives the buffer size needed, and fillPacket writes a
 * 12-byte RTP header followed by each data entry's bytes. The dataEntries array is reused and only
 * grows, with dataCount marking how many leading entries are valid, so setDataCount must be called
 * before entries are filled.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	public QTHintDataEntry dataEntries[] = null;
	public int dataCount = 0;

	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte headerInfo[] = new byte[2];
	public int seqNum = 0;
	public byte flags[] = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for (int i = 0; i < dataEntries.length; i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}

	/**
	 * Only grows; existing objects are kept and new ones are allocated for the extra slots.
	 */
	private final void growDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry de[] = new QTHintDataEntry[dataCount];
			for (int i = 0; i < de.length; i++)
			{
				if (i < dataEntries.length)
					de[i] = dataEntries[i];
				else
					de[i] = new QTHintDataEntry();
			}
			dataEntries = de;
		}
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		growDataEntries();
	}

	/**
	 * Returns the total size of the packet data.
	 * 
	 * @return the total size of the packet from the RTP header to the end of the hint data
	 */
	public int getPacketSize()
	{
		// Starts at 12, the header fillPacket writes: 2 header bytes, 2 sequence, 4 timestamp, 4
		// SSRC. An immediate entry of 10 bytes plus a 1000-byte sample entry gives 1022.
		int packetSize = 12;
		for (int i = 0; i < dataCount; i++)
		{
			packetSize += dataEntries[i].getPacketSize();
		}
		return packetSize;
	}

	/**
	 * Returns the first positive data offset of the data entries.
	 * 
	 * @return the first positive data offset, or 0 if there is none
	 */
	public int getPacketOffset()
	{
		int offset = 0;
		for (int i = 0; i < dataCount; i++)
		{
			int diff = dataEntries[i].getPacketOffset();
			// Entries with offset 0, including all immediate ones, are passed over.
			if (diff > 0)
			{
				offset = diff;
				break;
			}
		}
		return offset;
	}

	public void fillPacket(byte packet[], byte mdatData[], int offset, long timestamp, int ssrc, RandomAccessFile raFile, QTMediaCursor mediaCursor)
	{
		int packetOffset = offset;

		System.arraycopy(headerInfo, 0, packet, packetOffset, headerInfo.length);
		packetOffset += headerInfo.length;

		// Written big-endian; only the low 16 bits of seqNum and the low 32 bits of timestamp and
		// ssrc reach the packet.
		packet[packetOffset + 0] = (byte) (0xFF & seqNum >> 8);
		packet[packetOffset + 1] = (byte) (0xFF & seqNum);
		packetOffset += 2;

		packet[packetOffset + 0] = (byte) (0xFF & timestamp >> 24);
		packet[packetOffset + 1] = (byte) (0xFF & timestamp >> 16);
		packet[packetOffset + 2] = (byte) (0xFF & timestamp >> 8);
		packet[packetOffset + 3] = (byte) (0xFF & timestamp);
		packetOffset += 4;

		packet[packetOffset + 0] = (byte) (0xFF & ssrc >> 24);
		packet[packetOffset + 1] = (byte) (0xFF & ssrc >> 16);
		packet[packetOffset + 2] = (byte) (0xFF & ssrc >> 8);
		packet[packetOffset + 3] = (byte) (0xFF & ssrc);
		packetOffset += 4;

		for (int i = 0; i < dataCount; i++)
		{
			try
			{
				// When an entry throws, the exception is printed and packetOffset is not advanced,
				// so the next entry writes at the same position.
				packetOffset += dataEntries[i].fillPacket(packet, mdatData, packetOffset, raFile, mediaCursor);
			}
			catch (Exception e)
			{
				System.out.println(Base64.endsWith("", 27 * 51) + e.toString());
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.lastIndexOf(90 - 7, "") + relativeTransmissionTime + "\n");
		sb.append(FileChunk.lastIndexOf(841 / 165, "") + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(FileChunk.lastIndexOf(44 + 14, "") + seqNum + "\n");
		sb.append(FileChunk.lastIndexOf(41 * 11, "") + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(FileChunk.lastIndexOf(28 + 91, "") + hasTLV + "\n");
		sb.append(FileChunk.lastIndexOf(11 + 17, "") + isBFrame + "\n");
		sb.append(FileChunk.lastIndexOf(396 / 71, "") + isRFrame + "\n");
		sb.append(Base64.endsWith("", 69 + 82) + timecodeOffset + "\n");
		sb.append(FileChunk.lastIndexOf(35 * 23, "") + dataCount + "\n");

		for (int i = 0; i < dataCount; i++)
		{
			sb.append(FileChunk.lastIndexOf(94 - 73, "") + i + "\n");
			sb.append(dataEntries[i].toString());
		}

		return sb.toString();
	}

	/**
	 * Source codes stored in the first byte of each 16-byte data entry.
	 */
	public static final byte DATAMODE_NOOP = 0x0;
	public static final byte DATAMODE_IMMEDIATE = 0x1;
	public static final byte DATAMODE_SAMPLE = 0x2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 0x3;
}
