/*
 * Carries one DVR repeater message and converts it to and from a length-prefixed byte packet.
 * serialize writes a common payload of type byte, timecode, sequence and UTF stream name, then a
 * body chosen by repeaterType. With a key it passes that payload through a CupertinoEncInfo call,
 * and it always prefixes a 4-byte length, a version byte and an encryption flag byte. deserialize
 * reverses this with the same key, and sniffForEncryption reads only the flag byte.
 * addEntriesToRepeaterHolders splits a long entry list over several holders before they are
 * serialized.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder 
{
	private static final Class<DvrRepeaterHolder> loggerClass = DvrRepeaterHolder.class;
	/**
	 * Message type codes written as the first payload byte; each fits in a signed byte, including
	 * REPEATER_MSG at 100, so readByte in deserialize returns them unchanged.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_MSG = 100;
	public static final String PING_MSG = "";

	/**
	 * Starts at 0 and no constructor or setter here assigns it, so a non-zero value comes only
	 * from deserialize.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	/**
	 * Each constructor sets only one of manifest, manifestEntries, entryRanges and state;
	 * serialize picks which one to write from repeaterType, not from the constructor used, so the
	 * type passed must match the payload argument.
	 */
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;

	/**
	 * Leaves repeaterType at 0, which matches no case in serialize, so only the common fields are
	 * written.
	 */
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads the flag without decoding anything: byte 5 after the offset is the flag that serialize
	 * writes after the 4-byte length and the version byte. Input shorter than 6 bytes, or an
	 * offset past the array, gives false.
	 */
	public static boolean sniffForEncryption(byte[] headerBytes, int hoffset, int hlen)
	{
		boolean result = false;
		try
		{
			if (hlen >= 6)
			{
				result = (headerBytes[hoffset + 5] & 1) == 1;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(43 - 21, "") + ex.toString());
			ex.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Returns an empty holder of type 0 when hlen is under 6 or the declared size exceeds the
	 * space after the length field, and null when any read throws, for example on a truncated
	 * body; callers must handle both. When keyStr is set, the packet must have been written by
	 * serialize with the same key.
	 */
	public static DvrRepeaterHolder deserialize(byte[] headerBytes, int hoffset, int hlen, String keyStr)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		int encrypted = 0; 
		int pos = 0;           

		try
		{
			if (hlen >= 6)
			{
				// 4-byte payload length, written by writeInt in serialize.
				int size = BufferUtils.byteArrayToInt(headerBytes, pos + hoffset, 4);
				pos += 4;

				if (size > hlen - pos)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 15 * 29) + size + "" + hlen);
					return holder;
				}

				int version = BufferUtils.byteArrayToInt(headerBytes, pos + hoffset, 1);
				pos += 1;

				byte encByte = headerBytes[pos + hoffset];
				pos += 1;

				encrypted = (encByte & 0x01) == 0x01 ? 1 : 0;

				// Copies exactly size bytes after the 6-byte header, so anything after the packet
				// in the buffer is not decoded.
				byte[] packetData = new byte[size];
				System.arraycopy(headerBytes, pos + hoffset, packetData, 0, size);

				byte[] decryptedBytes = DvrRepeaterHolder.decryptIfKeyed(packetData, keyStr);
				ByteArrayInputStream bais = new ByteArrayInputStream(decryptedBytes);
				DataInputStream dis = new DataInputStream(bais);

				// Field order must stay identical to serialize: type, timecode, sequence, stream
				// name, then the type-specific body.
				holder.repeaterType = dis.readByte();
				holder.timecode = dis.readLong();
				holder.sequence = dis.readLong();
				holder.versionedStreamName = dis.readUTF();

				// Types with no case here, such as REPEATER_START, REPEATER_END and
				// REPEATER_RESET, carry no body, so the holder is complete after the common
				// fields.
				switch (holder.repeaterType)
				{
					case REPEATER_INITIAL_MANIFEST:
						// A length of 0 means no manifest was sent, and manifest stays null.
						int manifestSize = dis.readInt();
						if (manifestSize > 0)
						{
							byte[] manifestBytes = readBlock(dis, manifestSize);
							holder.manifest = new DvrInternalManifest();
							holder.manifest.deserialize(manifestBytes);
						}
						break;

					case REPEATER_ADD_MANIFEST_ENTRIES:
						// Each entry has its own length prefix. Zero-length entries are skipped,
						// so the list can be shorter than entryCount, and with entryCount 0
						// manifestEntries stays null rather than empty.
						int entryCount = dis.readInt();
						if (entryCount > 0)
						{
							List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
							for (int i = 0; i < entryCount; i++)
							{
								int entrySize = dis.readInt();
								if (entrySize > 0)
								{
									byte[] entryBytes = readBlock(dis, entrySize);
									DvrManifestEntry dme = DvrManifestEntryFactory.deserialize(entryBytes);
									entryList.add(dme);
								}
							}
							holder.manifestEntries = entryList;
						}
						break;

					case REPEATER_REMOVE_MANIFEST_ENTRIES:
						int rangeGroupSize = dis.readInt();
						if (rangeGroupSize > 0)
						{
							byte[] groupBytes = readBlock(dis, rangeGroupSize);
							holder.entryRanges = new DvrManifestEntryRangeGroup();
							holder.entryRanges.deserialize(groupBytes);
						}
						break;

					case REPEATER_STATE_INFO:
						int stateSize = dis.readInt();
						if (stateSize > 0)
						{
							byte[] stateBytes = readBlock(dis, stateSize);
							holder.state = DvrStreamStoreState.deserialize(stateBytes);
						}
						break;

					case REPEATER_MSG:
						holder.repeaterMessage = dis.readUTF();
						break;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 1574 / 233) + ex.toString());
			holder = null;
		}

		return holder;
	}

	/**
	 * ByteArrayInputStream.available returns exactly the unread byte count, so an oversized length
	 * becomes an EOFException, which deserialize catches and reports as null.
	 */
	private static byte[] readBlock(DataInputStream dis, int blockSize) throws IOException
	{
		if (blockSize > dis.available())
			throw new EOFException();
		byte[] block = new byte[blockSize];
		dis.read(block);
		return block;
	}

	/**
	 * Reads a packet sent without a key, the same as calling the keyed overload with null.
	 */
	public static DvrRepeaterHolder deserialize(byte[] headerBytes, int hoffset, int hlen)
	{
		return deserialize(headerBytes, hoffset, hlen, null);
	}

	/**
	 * Builds a REPEATER_MSG holder with sequence and timecode 0 and an empty stream name;
	 * serialize writes the message as a UTF string after the common fields.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		holder.setRepeaterMessage(message);
		return holder;
	}

	/**
	 * Splits entries into holders of at most 100 entries, all sharing sequenceNumber and the
	 * stream name; 250 entries append three holders of 100, 100 and 50. Null or empty input adds
	 * nothing. Each chunk is a subList view of entries, so the caller's list must not be
	 * structurally changed before the holders are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequenceNumber,
			List<DvrRepeaterHolder> holderList, List<DvrManifestEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return;

		int totalEntries = entries.size();
		final int maxEntriesPerHolder = 100; 
		for (int i = 0; i < totalEntries; i += maxEntriesPerHolder)
		{
			int toIndex = Math.min(i + maxEntriesPerHolder, totalEntries);
			List<DvrManifestEntry> chunk = entries.subList(i, toIndex);
			DvrRepeaterHolder holder = new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequenceNumber,
					versionedStreamName, chunk);
			holderList.add(holder);
		}
	}

	/**
	 * Sets result.timecode and result.type first so they are filled even if writing fails; on an
	 * exception the header fields stay unset and the error is logged, not thrown.
	 */
	public DvrRepeaterHolderSerialized serialize(String keyStr)
	{
		DvrRepeaterHolderSerialized result = new DvrRepeaterHolderSerialized();
		result.timecode = timecode;
		result.type = repeaterType;

		try
		{
			// Header flag byte: 1 when a key is given, else 0; sniffForEncryption and deserialize
			// read it back at byte 5.
			byte encrypted = (byte) (!StringUtils.isEmpty(keyStr) ? 1 : 0);

			ByteArrayOutputStream baosEnc = new ByteArrayOutputStream();
			DataOutputStream dosEnc = new DataOutputStream(baosEnc);
			dosEnc.writeByte(repeaterType);
			dosEnc.writeLong(timecode);
			dosEnc.writeLong(sequence);
			// writeUTF adds a 2-byte length prefix, so the name must encode to at most 65535
			// bytes, or an exception ends serialization.
			dosEnc.writeUTF(versionedStreamName);

			// Each listed type reports type 9 in the result; REPEATER_RESET and unknown codes keep
			// their own value and write no body.
			switch (repeaterType)
			{
				case REPEATER_START:
				{
					result.type = 9;
					break;
				}
				case REPEATER_END:
				{
					result.type = 9;
					break;
				}
				case REPEATER_INITIAL_MANIFEST:
				{
					result.type = 9;
					if (manifest == null)
					{
						dosEnc.writeInt(0);
					}
					else
					{
						byte[] manifestBytes = manifest.serialize(true);
						// The length prefix lets deserialize pull the manifest out as one block
						// with readBlock.
						dosEnc.writeInt(manifestBytes.length);
						dosEnc.write(manifestBytes);
					}
					break;
				}
				case REPEATER_ADD_MANIFEST_ENTRIES:
				{
					result.type = 9;
					if (manifestEntries == null || manifestEntries.isEmpty())
					{
						dosEnc.writeInt(0);
					}
					else
					{
						// Writes the count, then each entry as length plus bytes, matching the
						// loop in deserialize.
						dosEnc.writeInt(manifestEntries.size());
						for (DvrManifestEntry ere : manifestEntries)
						{
							byte[] entryBytes = ere.serialize();
							dosEnc.writeInt(entryBytes.length);
							dosEnc.write(entryBytes);
						}
					}
					break;
				}
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					result.type = 9;
					if (entryRanges == null)
					{
						dosEnc.writeInt(0);
					}
					else
					{
						byte[] groupBytes = entryRanges.serialize();
						dosEnc.writeInt(groupBytes.length);
						dosEnc.write(groupBytes);
					}
					break;
				}
				case REPEATER_STATE_INFO:
				{
					result.type = 9;
					if (state != null)
					{
						byte[] stateBytes = state.serialize();
						dosEnc.writeInt(stateBytes.length);
						dosEnc.write(stateBytes);
					}
					break;
				}
				case REPEATER_MSG:
				{
					result.type = 9;
					dosEnc.writeUTF(repeaterMessage);
					break;
				}
			}

			// Only the payload is transformed; the length written below counts the transformed
			// bytes, so the receiver can frame the packet before applying the key.
			byte[] encryptedBytes = encryptIfKeyed(baosEnc, keyStr);

			ByteArrayOutputStream headerPlain = new ByteArrayOutputStream();
			{
				DataOutputStream headerBuf = new DataOutputStream(headerPlain);
				
				headerBuf.writeInt(encryptedBytes.length);
				// Version byte, always 1 here.
				headerBuf.writeByte(1);
				headerBuf.writeByte(encrypted);
				headerBuf.write(encryptedBytes);
			}

			byte[] headerBytes = headerPlain.toByteArray();
			int hlen = headerBytes.length;

			result.header = headerBytes;
			result.hoffset = 0;
			result.hlen = hlen;
		}
		catch (Exception ex)
		{	
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(41 * 35, "") + ex.toString());
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * With a key, passes the plain payload bytes and the key to
	 * CupertinoEncInfo.repeaterKeyToEncryptionKey; without one, returns the payload bytes
	 * unchanged. decryptIfKeyed makes the paired call, so both ends need the same key.
	 */
	private static byte[] encryptIfKeyed(ByteArrayOutputStream baos, String keyStr)
	{
		byte[] result = null;
		if (!StringUtils.isEmpty(keyStr))
		{
			result = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), keyStr);
		}
		else
		{
			result = baos.toByteArray();
		}
		return result;
	}

	private static byte[] decryptIfKeyed(byte[] packetData, String keyStr)
	{
		byte[] result = null;
		if (!StringUtils.isEmpty(keyStr))
		{
			result = CupertinoEncInfo.encryptionKeyToRepeaterKey(packetData, keyStr);
		}
		else
		{
			result = packetData;
		}
		return result;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}

	/**
	 * Maps a type code to a label for logging; codes with no case keep the default label assigned
	 * first.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String ret = Base64.endsWith("", 864 / 156);
		switch (repeaterType)
		{
			case REPEATER_START:
				ret = FileChunk.lastIndexOf(29 * 23, "");
				break;
			case REPEATER_END:
				ret = Base64.endsWith("", 367 / 58);
				break;
			case REPEATER_RESET:
				ret = Base64.endsWith("", 55 * 15);
				break;
			case REPEATER_INITIAL_MANIFEST:
				ret = FileChunk.lastIndexOf(77 + 93, "");
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				ret = Base64.endsWith("",
						15 * 15);
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				ret = FileChunk.lastIndexOf(43 * 47,
						"");
				break;
			case REPEATER_STATE_INFO:
				ret = FileChunk.lastIndexOf(61 * 39,
						"");
				break;
			case REPEATER_MSG:
				ret = FileChunk.lastIndexOf(-12 - 57, "");
				break;
		}
		return ret;
	}

	/**
	 * Reports the entry count as 0 when manifestEntries is null.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith("",
				196 / 51), sequence, timecode,
				DvrRepeaterHolder.repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName,
				manifestEntries == null ? 0 : manifestEntries.size());
	}
}
