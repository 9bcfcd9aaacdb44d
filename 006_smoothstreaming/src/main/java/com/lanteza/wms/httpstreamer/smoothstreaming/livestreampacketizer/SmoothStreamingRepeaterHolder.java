/*
 * Decodes repeater items from the byte form described below and carries the decoded fields through
 * getters and setters. deserialize reads the length-prefixed item header through a stream bounded
 * to that header, fills the common fields, then branches on repeater type. Only the add-sample
 * type uses bytes past the header. Any decoding exception yields null after an error is logged, so
 * callers get either a fully parsed holder or nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

/**
 * One step of a live fragment stream as it is repeated from origin to edge: the start of a
 * fragment (1), a sample added to it (2), its header (3), its end (4), the clearing of a track
 * (5), the PlayReady key info (6) or a control message (100), for the audio (8) or video (9)
 * track.
 *
 * Serialized form (as read by deserialize): a 2 byte length of the item header that follows,
 * then version (1 byte), repeater type (1 byte), track type (1 byte), fragment id, start time,
 * end time and sequence (8 bytes each), then by repeater type:
 * 2: frame type (4), timecode (8), composition offset (8); the sample bytes follow the item header.
 * 3: length (4) and bytes of the fragment header, length (4) and bytes of the serialized audio
 *    media info, length (4) and bytes of the serialized video media info (length 0 when absent).
 * 6: the PlayReady key info in its serialized layout.
 * 100: the message (modified UTF-8).
 */
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDMEDIAPACKET = 2;
	public static final int REPEATER_SETFRAGMENTHEADER = 3;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * Track type, copied onto each decoded sample by setType.
	 */
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Sequence read from the item header; SmoothStreamingRepeaterList.addRepeaterItem overwrites
	 * it with its own counter.
	 */
	private long sequence = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	public SmoothStreamingRepeaterHolder()
	{
	}

	private static byte[] readBytes(DataInputStream dis, int len) throws Exception
	{
		// The length is checked against the bytes left in the stream before the array is
		// allocated. A corrupt or negative length therefore throws EOFException instead of
		// allocating a huge array or reading past the block.
		if (len < 0 || len > dis.available())
			throw new EOFException();
		byte[] ret = new byte[len];
		dis.readFully(ret);
		return ret;
	}

	private static byte[] readShortBlock(DataInputStream dis) throws Exception
	{
		// The length is an unsigned 2-byte value, so a block holds at most 65535 bytes. A zero
		// length yields null, which is how absent key parts are represented.
		int len = dis.readUnsignedShort();
		return len > 0 ? readBytes(dis, len) : null;
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			// At least the 2-byte header length must be present.
			if (len < 2)
				return null;

			// Example: an add-sample header is 55 bytes (three one-byte fields, four longs, one
			// int and two longs). With a total len of 1055, headerLen is 55, i becomes 57 after
			// the header, and 998 sample bytes remain.
			int headerLen = BufferUtils.byteArrayToInt(data, offset, 2);
			int i = 2;
			// A header longer than the remaining bytes is rejected before any field is read.
			if (headerLen > (len - i))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error("SmoothStreamingRepeaterHolder.deserialize: header length " + headerLen + " exceeds item length " + len);
				return null;
			}

			// The stream covers only the header, so reading more fields than it holds throws
			// EOFException and the whole item is dropped in the catch.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset + i, headerLen));
			i += headerLen;

			dis.readByte(); // version
			holder.repeaterType = dis.readUnsignedByte();
			holder.type = dis.readUnsignedByte();
			holder.fragmentId = dis.readLong();
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();
			holder.sequence = dis.readLong();

			switch (holder.repeaterType)
			{
				case REPEATER_ADDMEDIAPACKET:
				{
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(holder.type);
					packet.setFrameType(dis.readInt());
					packet.setTimecode(dis.readLong());
					packet.setCTTS(dis.readLong());
					// Everything after the header is sample data. A zero-length remainder leaves
					// the packet with an empty list rather than null.
					int dataLen = len - i;
					if (dataLen > 0)
					{
						// the sample keeps its own copy: the receive buffer is reused
						byte[] sample = new byte[dataLen];
						System.arraycopy(data, offset + i, sample, 0, dataLen);
						packet.getFragmentList().addPacketFragment(new RTPPacketFragment(sample, 0, dataLen));
					}
					holder.mediaPacket = packet;
					break;
				}
				case REPEATER_SETFRAGMENTHEADER:
				{
					// Each block has a 4-byte signed length. Zero or a negative value means the
					// block is absent and its field stays null.
					int blockLen = dis.readInt();
					if (blockLen > 0)
					{
						byte[] headerBytes = readBytes(dis, blockLen);
						holder.fragmentHeader = new SmoothStreamingFragmentHeader();
						holder.fragmentHeader.setHeaderData(new RTPPacketFragment(headerBytes, 0, headerBytes.length));
					}
					blockLen = dis.readInt();
					if (blockLen > 0)
					{
						byte[] infoBytes = readBytes(dis, blockLen);
						holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(infoBytes, 0, infoBytes.length);
					}
					blockLen = dis.readInt();
					if (blockLen > 0)
					{
						byte[] infoBytes = readBytes(dis, blockLen);
						holder.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(infoBytes, 0, infoBytes.length);
					}
					break;
				}
				case REPEATER_PLAYREADYKEYINFO:
				{
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					dis.readByte(); // version
					dis.readByte(); // flags
					keyInfo.setAlgorithmId(dis.readInt());
					keyInfo.setIvLen(dis.readInt());
					keyInfo.setKeyId(readShortBlock(dis));
					keyInfo.setSeed(readShortBlock(dis));
					keyInfo.setContentKey(readShortBlock(dis));
					keyInfo.setChecksum(readShortBlock(dis));
					byte[] urlBytes = readShortBlock(dis);
					// A missing URL block gives a null URL rather than an empty string.
					keyInfo.setLicenseURL(urlBytes == null ? null : new String(urlBytes));
					// Incomplete key info is discarded, so getPlayReadyKeyInfo returns null and
					// the item carries no keys.
					holder.playReadyKeyInfo = keyInfo.isComplete() ? keyInfo : null;
					break;
				}
				case REPEATER_MSG:
					// readUTF takes its own 2-byte length followed by modified UTF-8, so the whole
					// message must fit inside the header.
					holder.repeaterMessage = dis.readUTF();
					break;
				// Start, end and clear items, and unknown types, keep only the common fields.
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
			// Any failure, including EOFException from a short block, discards the partly filled
			// holder.
			holder = null;
		}

		return holder;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
