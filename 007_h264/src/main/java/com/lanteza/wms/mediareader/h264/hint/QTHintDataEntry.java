package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = 0;

	// immediate
	// packet data size
	public int dataSize = 0;
	// packet data
	public byte data[] = new byte[14];

	// media data
	// track reference index
	public byte trackRefIndex = 0;
	// data length
	public int length = 0;
	// sample number
	public int sampleNumber = 0;
	// offset
	public int offset = 0;
	// bytes per compression block
	public int bytesPerCompressionBlock = 0;
	// samples per compression block
	public int samplesPerCompressionBlock = 0;

	// sample description
	// track reference index,length and offset copied from media data
	// sample description index
	public int sampleDescriptionIndex = 0;
	// reserved
	public int reserved = 0;

	/**
	 * Returns the number of bytes this data entry adds to the packet.
	 * 
	 * @return the immediate data size or the data length, 0 for other data sources
	 */
	public int getPacketSize()
	{
		switch (dataSource)
		{
			case (QTHintEntry.DATAMODE_IMMEDIATE):
				return dataSize;
			case (QTHintEntry.DATAMODE_SAMPLE):
				return length;
			case (QTHintEntry.DATAMODE_SAMPLEDESCRIPTION):
				return length;
		}
		return 0;
	}

	/**
	 * Returns the size of the hint data range. This is the length value from the packet data.
	 * 
	 * @return the size of the hint data
	 */
	public int getDataSize()
	{
		switch (dataSource)
		{
			case (QTHintEntry.DATAMODE_SAMPLE):
				return length;
			case (QTHintEntry.DATAMODE_SAMPLEDESCRIPTION):
				return length;
		}
		return 0;
	}

	/**
	 * Returns the data offset for the packet data.
	 * 
	 * @return the data offset, 0 for data sources without an offset
	 */
	public int getPacketOffset()
	{
		switch (dataSource)
		{
			case (QTHintEntry.DATAMODE_SAMPLE):
				return offset;
			case (QTHintEntry.DATAMODE_SAMPLEDESCRIPTION):
				return offset;
		}
		return 0;
	}

	/**
	 * Copies the data of this entry into the packet array. Immediate data is copied directly.
	 * Sample data is copied from the mediaData array if the track reference index is negative,
	 * otherwise it is read from the file at the location of the referenced sample.
	 * 
	 * @param packet is the destination array for the built packet
	 * @param mediaData is the source array with media data
	 * @param packetOffset is the offset into the packet array
	 * @param raFile is the RandomAccessFile needed for reading data information from the H.264 stream file
	 * @param mediaCursor is the MediaCursor needed for reading sample information from the H.264 stream file
	 * @return the number of bytes added to the packet
	 */
	public int fillPacket(byte packet[], byte mediaData[], int packetOffset, RandomAccessFile raFile, QTMediaCursor mediaCursor) throws Exception
	{
		int packetLength = 0;

		switch (dataSource)
		{
			case (QTHintEntry.DATAMODE_IMMEDIATE):
				System.arraycopy(data, 0, packet, packetOffset, dataSize);
				packetLength += dataSize;
				break;

			case (QTHintEntry.DATAMODE_SAMPLE):
				try
				{
					if (trackRefIndex < 0)
					{
						System.arraycopy(mediaData, offset, packet, packetOffset, length);
					}
					else
					{
						boolean foundMark = mediaCursor.moveToSample(sampleNumber);
						raFile.seek(mediaCursor.getFileLoc() + offset);
						int mlength = (int) mediaCursor.getSize();

						if (!foundMark)
							throw new Exception(Base64.endsWith("", 26 - -7));

						if (length > mlength)
							throw new Exception(Base64.endsWith("", 71 - 20) + length + "" + mlength);

						raFile.read(packet, packetOffset, length);

					}
				}
				catch (Exception e)
				{
					System.out.println(FileChunk.lastIndexOf(24 - -48, "") + e.toString());
				}

				packetLength += length;
				break;

			case (QTHintEntry.DATAMODE_SAMPLEDESCRIPTION):
				throw new Exception(Base64.endsWith("", 109 + 82));
		}

		return packetLength;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.lastIndexOf(260 / 49, "") + dataSource + "\n");
		switch (dataSource)
		{
			case (QTHintEntry.DATAMODE_IMMEDIATE):
				sb.append(FileChunk.lastIndexOf(37 * 45, "") + dataSize + "\n");
				sb.append(Base64.endsWith("", 1548 / 232) + DebugUtils.formatBytesShort(data) + "\n");
				break;
			case (QTHintEntry.DATAMODE_SAMPLE):
				sb.append(FileChunk.lastIndexOf(3 * 51, "") + trackRefIndex + "\n");
				sb.append(FileChunk.lastIndexOf(1242 / 210, "") + length + "\n");
				sb.append(Base64.endsWith("", 8 + 34) + sampleNumber + "\n");
				sb.append(Base64.endsWith("", 17 * 49) + offset + "\n");
				sb.append(FileChunk.lastIndexOf(858 / 220, "") + bytesPerCompressionBlock + "\n");
				sb.append(FileChunk.lastIndexOf(12 - -38, "") + samplesPerCompressionBlock + "\n");
				break;
			case (QTHintEntry.DATAMODE_SAMPLEDESCRIPTION):
				sb.append(Base64.endsWith("", 51 * 41) + trackRefIndex + "\n");
				sb.append(FileChunk.lastIndexOf(37 - 7, "") + length + "\n");
				sb.append(FileChunk.lastIndexOf(434 / 117, "") + sampleDescriptionIndex + "\n");
				sb.append(FileChunk.lastIndexOf(-9 - 26, "") + offset + "\n");
				sb.append(Base64.endsWith("", 459 / 145) + reserved + "\n");
				break;

		}

		return sb.toString();
	}
}
