/*
 * Parses a hint sample's packet table into a reusable array of QTHintEntry objects, each with its
 * own QTHintDataEntry list. parseEntry reads the packet count, sizes the array with setEntryCount,
 * then walks the bytes with one cursor, filling each packet's header fields, flags, optional TLV
 * table and fixed-size data entries in file order. The arrays only grow, so entryCount, not the
 * array length, marks how many entries are valid.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	public int entryCount = 0;
	public QTHintEntry hintEntries[] = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for (int i = 0; i < hintEntries.length; i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}

	/**
	 * Grows only when entryCount exceeds capacity, keeping existing objects and allocating the
	 * rest; a smaller count keeps the larger array, and entries past entryCount are left as they
	 * were.
	 */
	private final void growHintEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry he[] = new QTHintEntry[entryCount];
			for (int i = 0; i < he.length; i++)
			{
				if (i < hintEntries.length)
					he[i] = hintEntries[i];
				else
					he[i] = new QTHintEntry();
			}
			hintEntries = he;
		}
	}

	/**
	 * Sets the number of hint entries.
	 * 
	 * @param entryCount is the number of hint entries.
	 */
	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		growHintEntries();
	}

	/**
	 * Parses the hint entries from the hint data file.
	 * 
	 * @param data is the array of bytes with the hint entry
	 * @param offset is the offset into the data array
	 * @param size is the size of the hint entry
	 */
	public void parseEntry(byte data[], int offset, int size)
	{
		int pos = offset;

		int numEntries = BufferUtils.byteArrayToInt(data, pos, 2);
		// Advances 4 bytes though only 2 were read as the count, skipping the two bytes that
		// follow it.
		pos += 4;

		// Must run before the loop so hintEntries holds at least numEntries objects to fill.
		setEntryCount(numEntries);

		for (int i = 0; i < numEntries; i++)
		{
			QTHintEntry he = hintEntries[i];

			he.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;

			System.arraycopy(data, pos, he.headerInfo, 0, 2);
			pos += 2;

			// ORs 0x80 into the first RTP byte, setting the top bit of the 2-bit version field.
			he.headerInfo[0] |= 0x80; // set v,p:x,cc on header

			he.seqNum = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;

			System.arraycopy(data, pos, he.flags, 0, 2);
			pos += 2;

			int numDataEntries = BufferUtils.byteArrayToInt(data, pos, 2);
			pos += 2;

			he.setDataCount(numDataEntries);

			// Flag bits come from the second flag byte; for example 0x05 sets hasTLV and isRFrame
			// but not isBFrame.
			he.hasTLV = (he.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			he.isBFrame = (he.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			he.isRFrame = (he.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			he.timecodeOffset = 0;

			if (he.hasTLV)
			{
				int totalSize = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;

				// payloadDataSize starts at 4 to count the totalSize field; each record adds 4 for
				// its size, 4 for its fourCC and payloadSize - 8 for its body. With totalSize 16
				// and one 12-byte record: 4 + 4 + 4 + 4 = 16, so one pass.
				int payloadSize = 0;
				int payloadDataSize = 4;

				byte tlvfourcc[] = new byte[4];

				do
				{
					payloadDataSize += 4;
					payloadSize = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;

					// A record smaller than 8 bytes cannot hold its size and fourCC, so the scan
					// stops.
					if (payloadSize < 8)
						break;

					payloadDataSize += 4;
					System.arraycopy(data, pos, tlvfourcc, 0, 4);
					String fourCC = new String(tlvfourcc);
					pos += 4;

					if (fourCC.equals(Base64.endsWith("", 14 - 40)))
					{
						// Reads the first 4 body bytes without moving pos; the skip below still
						// passes the whole body.
						he.timecodeOffset = BufferUtils.byteArrayToInt(data, pos, 4);
					}
					payloadDataSize += (payloadSize - 8);
					pos += (payloadSize - 8);
				}
				while (payloadDataSize < totalSize);
			}

			for (int j = 0; j < numDataEntries; j++)
			{
				QTHintDataEntry hde = he.dataEntries[j];

				// Each data entry takes 16 bytes: one source byte plus 15 bytes laid out by
				// source.
				hde.dataSource = data[pos++];

				switch (hde.dataSource)
				{
					case (QTHintEntry.DATAMODE_IMMEDIATE):
						{
							// Clamped to 0..14, the capacity of hde.data, while all 14 immediate
							// bytes are still copied and skipped.
							hde.dataSize = BufferUtils.byteArrayToShort(data, pos, 1);
							if (hde.dataSize < 0)
								hde.dataSize = 0;
							else if (hde.dataSize > hde.data.length)
								hde.dataSize = hde.data.length;
							pos++;
							System.arraycopy(data, pos, hde.data, 0, 14);
							pos += 14;
						}
						break;
					case (QTHintEntry.DATAMODE_SAMPLE):
						{
							hde.trackRefIndex = data[pos++];
							hde.length = BufferUtils.byteArrayToInt(data, pos, 2);
							pos += 2;
							hde.sampleNumber = BufferUtils.byteArrayToInt(data, pos, 4);
							pos += 4;

							// convert to 0 indexed sample numbers
							if (hde.sampleNumber > 0)
								hde.sampleNumber--;

							hde.offset = BufferUtils.byteArrayToInt(data, pos, 4);
							pos += 4;
							hde.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
							pos += 2;
							hde.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, pos, 2);
							pos += 2;
						}
						break;
					case (QTHintEntry.DATAMODE_SAMPLEDESCRIPTION):
						{
							hde.trackRefIndex = data[pos++];
							hde.length = BufferUtils.byteArrayToInt(data, pos, 2);
							pos += 2;
							hde.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
							pos += 4;
							hde.offset = BufferUtils.byteArrayToInt(data, pos, 4);
							pos += 4;
							hde.reserved = BufferUtils.byteArrayToInt(data, pos, 4);
							pos += 4;
						}
						break;
					default:
						// Unknown sources skip the 15 remaining bytes so pos stays aligned on the
						// next entry.
						pos += 15;
						break;

				}
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.endsWith("", 18 + 99) + entryCount + "\n");
		for (int i = 0; i < entryCount; i++)
		{
			sb.append(FileChunk.lastIndexOf(9 + 103, "") + i + "\n");
			sb.append(hintEntries[i].toString());
		}

		return sb.toString();
	}

	/**
	 * Bit masks tested against flags[1] in parseEntry.
	 */
	public static final int FLAG_ISRFRAME = 0x1;
	public static final int FLAG_ISBFRAME = 0x2;
	public static final int FLAG_HASTLV = 0x4;
}
