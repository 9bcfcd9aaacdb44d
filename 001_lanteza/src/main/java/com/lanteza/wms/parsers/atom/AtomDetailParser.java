/*
 * Static decoders for atom bodies. Each reads big-endian fields at fixed positions and falls back
 * to zero, empty or null values when the atom is null or its data too short, so callers always get
 * a result object. Fragment atoms start with 4 version/flags bytes. The uuid atoms start with a
 * 16-byte uuid and then those 4 bytes, so their fields begin at offset 20. Only parseUUIDCodecAtom
 * catches exceptions, those thrown by codec info deserialization.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the bodies of the fragment atoms (mfhd, tfhd, trun, sdtp) and of the uuid atoms
 * written into fragments and DVR chunks (duration, read ahead, codec info, DVR header, metadata)
 */
public class AtomDetailParser
{
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int UUIDSIZE = 16;

	public static final int TRUN_DATA_OFFSET = 0x000001;
	public static final int TRUN_FIRST_SAMPLE_FLAGS = 0x000004;
	public static final int TRUN_SAMPLE_DURATION = 0x000100;
	public static final int TRUN_SAMPLE_SIZE = 0x000200;
	public static final int TRUN_SAMPLE_FLAGS = 0x000400;
	public static final int TRUN_SAMPLE_TIME_OFFSET = 0x000800;

	/**
	 * Big-endian: bytes 0x01 0x02 read with len 2 give 258; with len above 8, the earliest bytes
	 * are shifted out.
	 */
	private static long readLong(byte[] data, int offset, int len)
	{
		long ret = 0;
		for (int i=0;i<len;i++)
			ret = (ret << 8) | (data[offset+i] & 0xff);
		return ret;
	}

	/**
	 * Keeps the low 32 bits, so a 4-byte value of 0x80000000 or more comes back negative.
	 */
	private static int readInt(byte[] data, int offset, int len)
	{
		return (int)readLong(data, offset, len);
	}

	private static byte[] getData(IAtom atom)
	{
		byte[] data = atom == null ? null : atom.getData();
		return data == null ? new byte[0] : data;
	}

	/**
	 * mfhd: sequence number of the fragment
	 */
	public static MfhdData parseMfrdAtom(IAtom atom)
	{
		byte[] data = getData(atom);
		// Needs 8 bytes, version/flags then the 4-byte value; shorter data gives 0.
		int sequence = data.length >= 8 ? readInt(data, VERSIONFLAGSSIZE, 4) : 0;
		return new MfhdData(sequence);
	}

	/**
	 * tfhd: track id of the track fragment
	 */
	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = getData(atom);
		int trackId = data.length >= 8 ? readInt(data, VERSIONFLAGSSIZE, 4) : 0;
		return new TfhdData(trackId);
	}

	/**
	 * trun: duration, size and composition offset of each sample (fields the flags leave out are zero)
	 */
	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = getData(atom);
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		if (data.length >= 8)
		{
			// Flags are the three bytes after the version byte; the sample count follows at offset
			// 4.
			int flags = readInt(data, 1, 3);
			int count = readInt(data, VERSIONFLAGSSIZE, 4);
			int pos = 8;
			// The optional data offset and first-sample flags are stepped over unread. With flags
			// 0x000301, samples start at 12, and each is 8 bytes of duration and size.
			if ((flags & TRUN_DATA_OFFSET) != 0)
				pos += 4;
			if ((flags & TRUN_FIRST_SAMPLE_FLAGS) != 0)
				pos += 4;

			// The loop ends early when a field it needs runs past the end of the data, and the
			// sample being read is then dropped; a negative count reads no samples.
			for (int i=0;i<count;i++)
			{
				int duration = 0;
				int size = 0;
				int ctts = 0;
				if ((flags & TRUN_SAMPLE_DURATION) != 0)
				{
					if (pos + 4 > data.length)
						break;
					duration = readInt(data, pos, 4);
					pos += 4;
				}
				if ((flags & TRUN_SAMPLE_SIZE) != 0)
				{
					if (pos + 4 > data.length)
						break;
					size = readInt(data, pos, 4);
					pos += 4;
				}
				// Sample flags are stepped over, not kept.
				if ((flags & TRUN_SAMPLE_FLAGS) != 0)
				{
					if (pos + 4 > data.length)
						break;
					pos += 4;
				}
				if ((flags & TRUN_SAMPLE_TIME_OFFSET) != 0)
				{
					if (pos + 4 > data.length)
						break;
					ctts = readInt(data, pos, 4);
					pos += 4;
				}
				records.add(new TrunDataRecord(duration, size, ctts));
			}
		}
		return new TrunData(records);
	}

	/**
	 * sdtp: one dependency byte per sample
	 */
	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = getData(atom);
		// Data of 4 bytes or fewer gives an empty array.
		int len = Math.max(data.length - VERSIONFLAGSSIZE, 0);
		byte[] flags = new byte[len];
		if (len > 0)
			System.arraycopy(data, VERSIONFLAGSSIZE, flags, 0, len);
		return new SdtpData(flags);
	}

	/**
	 * Duration uuid: start time and duration of the fragment
	 */
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = getData(atom);
		int pos = UUIDSIZE + VERSIONFLAGSSIZE;
		long startTime = 0;
		long duration = 0;
		// Needs 36 bytes: 20 of uuid and version/flags, then two 8-byte values. The constructor
		// takes duration before startTime, the reverse of the read order.
		if (data.length >= pos + 16)
		{
			startTime = readLong(data, pos, 8);
			duration = readLong(data, pos + 8, 8);
		}
		return new UUIDDurationData(duration, startTime);
	}

	/**
	 * Read ahead uuid: start time and duration of each following fragment
	 */
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = getData(atom);
		int pos = UUIDSIZE + VERSIONFLAGSSIZE;
		// The entry count is one byte at offset 20, cut down to the whole 16-byte entries present.
		// With 53 bytes, (53 - 21) / 16 = 2, so a count of 5 reads only 2; too-short data gives 0.
		int count = data.length > pos ? (data[pos] & 0xff) : 0;
		pos++;
		count = Math.max(0, Math.min(count, (data.length - pos) / 16));
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i=0;i<count;i++)
		{
			startTimes[i] = readLong(data, pos, 8);
			pos += 8;
			durations[i] = readLong(data, pos, 8);
			pos += 8;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/**
	 * Codec info uuid of a DVR chunk: packet type (8 audio, 9 video), codec id and the serialized codec info
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = getData(atom);
		int pos = UUIDSIZE + VERSIONFLAGSSIZE;
		int type = 0;
		int codec = 0;
		MediaCodecInfoBase codecInfo = null;
		try
		{
			// Needs 8 bytes after offset 20: a 2-byte type, a 4-byte codec id and a 2-byte length.
			// The codec data must fit entirely, or codecInfo stays null.
			if (data.length >= pos + 8)
			{
				type = readInt(data, pos, 2);
				pos += 2;
				codec = readInt(data, pos, 4);
				pos += 4;
				int dataLen = readInt(data, pos, 2);
				pos += 2;
				if (dataLen > 0 && pos + dataLen <= data.length)
				{
					// Types other than 8 and 9 return only type and codec. deserialize is given
					// the end position, not the length.
					if (type == 8)
						codecInfo = new MediaCodecInfoAudio();
					else if (type == 9)
						codecInfo = new MediaCodecInfoVideo();
					if (codecInfo != null)
						codecInfo.deserialize(data, pos, pos + dataLen);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AtomDetailParser.class).error("parseUUIDCodecAtom: "+e.toString());
			codecInfo = null;
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * DVR header uuid of a DVR chunk: start times, the two counters and the encryption info
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = getData(atom);
		int pos = UUIDSIZE + VERSIONFLAGSSIZE;
		long dvrStart = 0;
		long realStart = 0;
		long packetStart = 0;
		long packetStart90 = 0;
		int duration = 0;
		int bitrate = 0;
		DvrEncryptionInfoHolder encrypts = null;
		// The fixed part is 40 bytes: four 8-byte values, then the 4-byte duration and bitrate.
		// Anything shorter returns all zeros and no encryption info.
		if (data.length >= pos + 40)
		{
			dvrStart = readLong(data, pos, 8);
			pos += 8;
			realStart = readLong(data, pos, 8);
			pos += 8;
			packetStart = readLong(data, pos, 8);
			pos += 8;
			packetStart90 = readLong(data, pos, 8);
			pos += 8;
			duration = readInt(data, pos, 4);
			pos += 4;
			bitrate = readInt(data, pos, 4);
			pos += 4;
			// The encryption info is optional: a 4-byte length, then that many bytes. A missing,
			// zero, negative or too-long length leaves encrypts null.
			if (pos + 4 <= data.length)
			{
				int encLen = readInt(data, pos, 4);
				pos += 4;
				if (encLen > 0 && pos + encLen <= data.length)
				{
					byte[] encBytes = new byte[encLen];
					System.arraycopy(data, pos, encBytes, 0, encLen);
					encrypts = new DvrEncryptionInfoHolder();
					encrypts.deserialize(encBytes);
				}
			}
		}
		return new UUIDDvrHeaderData(dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	/**
	 * Metadata uuid of a DVR metadata chunk: the data packet it carries
	 */
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = getData(atom);
		int pos = UUIDSIZE + VERSIONFLAGSSIZE;
		byte[] packetData = null;
		// A 4-byte length, then the packet; packetData stays null unless the length is positive
		// and fits in the data.
		if (data.length >= pos + 4)
		{
			int len = readInt(data, pos, 4);
			pos += 4;
			if (len > 0 && pos + len <= data.length)
			{
				packetData = new byte[len];
				System.arraycopy(data, pos, packetData, 0, len);
			}
		}
		return new UUIDMetadataData(packetData);
	}
}
