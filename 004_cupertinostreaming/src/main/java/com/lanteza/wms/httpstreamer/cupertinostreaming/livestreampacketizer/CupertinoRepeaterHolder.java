/*
 * Carries one step of a live Cupertino stream and rebuilds it from bytes. The public constructors
 * make start, end, TS and reset steps, while deserialize can produce any type by reading the
 * common header fields and then the fields of that type. For TS steps the media bytes are not part
 * of the header: the CupertinoTSHolder receives the array with the offset and length that follow
 * it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

/**
 * One step of a live Cupertino stream as handed from an origin to its repeaters: start, end or
 * a TS block of a chunk (of the main or the audio only rendition), a reset, new codec info or a
 * message. A serialized step is a header (a short giving its length, then version, type,
 * timecode, sequence, chunk id and the type's fields) followed by the TS bytes, if any.
 */
public class CupertinoRepeaterHolder
{
	/**
	 * deserialize reads types 11, 12 and 13 exactly like 1, 2 and 3.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_END = 12;
	public static final int REPEATER_AUDIO_TS = 13;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Used only by deserialize, which fills the fields from the bytes. Any field the type does not
	 * carry keeps its default.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	/**
	 * Builds a start step. No public constructor builds audio, codec info or message steps; those
	 * come from deserialize or a later setRepeaterType.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		// A TS step takes its timecode from the TS holder, so holder must not be null.
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	public static CupertinoRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();

		int i = 0;
		try
		{
			// Four bytes is the minimum accepted: two for the header length and at least two more.
			if (len < 4)
				return null;

			int headerLen = BufferUtils.byteArrayToInt(data, offset, 2);
			i += 2;
			// The header must fit in the bytes after the length short. With len 100, a headerLen
			// of 98 passes and 99 is rejected.
			if (headerLen > (len - i))
			{
				WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(headerLen + ">" + len);
				return null;
			}

			// The stream is limited to the header, so reading past it throws EOFException and the
			// catch below returns null instead of reading media bytes.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, offset + i, headerLen));
			i += headerLen;

			// After this byte, which is read but never checked, the common fields take 21 bytes:
			// the type byte, the timecode and sequence longs, and the chunkId int.
			dis.readByte(); // version
			// Read as a signed byte; every defined type, up to 100, fits.
			holder.repeaterType = dis.readByte();
			holder.timecode = dis.readLong();
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();

			// A type with no matching case returns a holder with only the common fields set.
			switch(holder.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_AUDIO_START:
				{
					holder.streamMode = dis.readInt();
					holder.videoCodec = dis.readInt();
					holder.audioCodec = dis.readInt();
					holder.encUrl = dis.readUTF();
					// Read as a signed short, so a zero or negative length leaves encRepeaterBytes
					// null.
					int encRepeaterLen = dis.readShort();
					if (encRepeaterLen > 0)
					{
						holder.encRepeaterBytes = new byte[encRepeaterLen];
						dis.readFully(holder.encRepeaterBytes);
					}
					break;
				}
				case REPEATER_END:
				case REPEATER_AUDIO_END:
				case REPEATER_RESET:
					break;
				case REPEATER_TS:
				case REPEATER_AUDIO_TS:
				{
					// A TS header is 37 bytes (22 common plus 15 here), and the media runs from
					// the end of the header to len. With len 1000 and headerLen 37, the
					// CupertinoTSHolder gets offset + 39 and length 961.
					int tsType = dis.readByte();
					int codec = dis.readByte();
					boolean isKey = dis.readByte() != 0;
					int dataLen = dis.readInt();
					long timecode90 = dis.readLong();
					holder.holder = new CupertinoTSHolder(tsType, codec, data, offset + i, len - i, holder.timecode, timecode90);
					holder.holder.setKey(isKey);
					holder.holder.setDataLen(dataLen);
					break;
				}
				case REPEATER_SETCODECINFOVIDEO:
				{
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					int srLen = dis.readInt();
					if (srLen > 0)
					{
						// A length larger than the header bytes left is rejected before the array
						// is allocated, which makes the whole result null.
						if (srLen > dis.available())
							throw new EOFException();
						byte[] srData = new byte[srLen];
						dis.readFully(srData);
						holder.codecInfoVideo.deserialize(srData, 0, srLen);
					}
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					int srLen = dis.readInt();
					if (srLen > 0)
					{
						if (srLen > dis.available())
							throw new EOFException();
						byte[] srData = new byte[srLen];
						dis.readFully(srData);
						holder.codecInfoAudio.deserialize(srData, 0, srLen);
					}
					break;
				}
				case REPEATER_MSG:
					holder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Any read or parse failure is logged and turns the result into null, so callers must
			// check it.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(e.toString());
			holder = null;
		}

		return holder;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changes only the type; the fields set for the old type stay as they are.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
