/*
 * Represents one repeater message and converts it to and from bytes: chunk start, chunk end, a TS
 * or metadata payload, reset, video or audio codec info, or a text message. Each type-specific
 * constructor, or createRepeaterMessage, sets repeaterType and the fields that type uses.
 * serialize writes a length-prefixed header of common fields followed by type-specific ones,
 * leaving any TS payload as a separate data reference. deserialize reads the same layout and wraps
 * the bytes after the header as the payload, so the field order in both methods must stay in step.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder 
{
	/**
	 * Wire values for repeaterType; they are written as a single byte, so they must stay within
	 * byte range.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	
	public static final int REPEATER_MSG = 100;
		
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	

	public SanJoseRepeaterHolder()
	{
		
	}
	
	/**
	 * Builds a REPEATER_START message carrying the stream mode, codecs, encryption URL and bytes
	 * for chunk chunkId.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes)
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

	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}
	
	
	/**
	 * The timecode is copied from holder, so holder must not be null here.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * A reset carries only the sequence; chunkId and timecode stay 0.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Each known type gets its own looked-up label; unknown types keep the default label from the
	 * first lookup.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String s = Base64.endsWith("", 1012 / 146);
		switch(repeaterType)
		{
			case REPEATER_START:
				s = FileChunk.lastIndexOf(33 * 19, "");
				break;
			case REPEATER_END:
				s = FileChunk.lastIndexOf(56 - -61, "");
				break;
			case REPEATER_TS:
				s = FileChunk.lastIndexOf(35 - -64, "");
				break;
			case REPEATER_RESET:
				s = FileChunk.lastIndexOf(752 / 149, "");
				break;
			case REPEATER_SETCODECINFOVIDEO:
				s = FileChunk.lastIndexOf(41 * 57, "");
				break;
			case REPEATER_SETCODECINFOAUDIO:
				s = Base64.endsWith("", 11 + 66);
				break;
			case REPEATER_METADATA:
				s = FileChunk.lastIndexOf(101 - 65, "");
				break;				
			case REPEATER_MSG:
				s = Base64.endsWith("", 70 + 66);
				break;
		}
		return(s);
	}
	
	/**
	 * Header layout: a short length, byte version 1, byte type, long timecode, long sequence and
	 * int chunkId, 24 bytes in all, then the type fields. dataPacket.type becomes 9 for start,
	 * end, TS, metadata and codec-info messages, while reset and message keep their own
	 * repeaterType, 4 and 100. Errors are logged and the packet is returned with whatever was set
	 * before the failure.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized dataPacket = new SanJoseRepeaterHolderSerialized();
		dataPacket.timecode = timecode;
		dataPacket.type = repeaterType;

		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteStream);

			// Placeholder for the header length, overwritten once all fields are written.
			dos.writeShort(0);
			dos.writeByte(1);
			dos.writeByte(repeaterType);			
			dos.writeLong(timecode);			
			dos.writeLong(sequence);
			dos.writeInt(chunkId);
		
			switch(repeaterType)
			{
				case REPEATER_START:
					dataPacket.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(this.videoCodec);
					dos.writeInt(this.audioCodec);
					// writeUTF prefixes a two-byte length and throws UTFDataFormatException when
					// the encoded string exceeds 65535 bytes.
					dos.writeUTF(this.encUrl);
					if (encRepeaterBytes != null)
					{
						// The length is written as a short, 0 when there are no bytes, matching
						// the readShort in deserialize.
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
						dos.writeShort(0);
					break;
				case REPEATER_END:
					dataPacket.type = 9;
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					dataPacket.type = 9;
					// Only four descriptor fields go into the header; the payload is referenced
					// through data, doffset and dlen and is expected to follow the header, which
					// is where deserialize looks for it.
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(this.holder.isKey()?1:0);
					dataPacket.data = holder.getBlock();
					dataPacket.doffset = holder.getOffset();
					dataPacket.dlen = holder.getLen();
					break;
				case REPEATER_RESET:
					break;
				case REPEATER_SETCODECINFOVIDEO:
					dataPacket.type = 9;
					// A zero length marks absent codec info; deserialize then leaves a
					// default-constructed object.
					if (this.codecInfoVideo != null)
					{
						int serializeSize = this.codecInfoVideo.getSerializeSize();
						dos.writeInt(serializeSize);
						byte data[] = new byte[serializeSize];
						this.codecInfoVideo.serialize(data, 0);
						dos.write(data);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					dataPacket.type = 9;
					if (this.codecInfoAudio != null)
					{
						int serializeSize = this.codecInfoAudio.getSerializeSize();
						dos.writeInt(serializeSize);
						byte data[] = new byte[serializeSize];
						this.codecInfoAudio.serialize(data, 0);
						dos.write(data);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			// the leading short holds the header length without itself
			byte[] header = byteStream.toByteArray();
			int hlen = header.length;
			// For an END message the header is 24 bytes, so the leading short becomes 22.
			BufferUtils.intToByteArray(hlen-2, header, 0, 2);

			dataPacket.header = header;
			dataPacket.hoffset = 0;
			dataPacket.hlen = hlen;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.lastIndexOf(582 / 106, "") + e.toString());
		}
		
		return(dataPacket);
	}

	/**
	 * Reads the layout serialize produces. Input shorter than 4 bytes yields an empty holder with
	 * type 0, and a header length too large for len is logged and also yields an empty holder. Any
	 * read error returns null instead.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		
		int i = -1;
		try
		{
			if (len < 4)			
				return(holder);
			
			// i goes from -1 to 0 for this read, then to 2, the start of the header body;
			// paddingLen is the header length without its own short.
			int paddingLen = BufferUtils.byteArrayToInt(data, offset + (++i), 2);
			i += 2;
			if (paddingLen > (len-i))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.lastIndexOf(31 * 23, "").concat(String.valueOf(paddingLen)).concat("").concat(String.valueOf(len)));
				return(holder);
			}			

			// The stream is limited to the header, so type fields cannot read into the payload; i
			// now points just past the header.
			bais = new ByteArrayInputStream(data, offset + i, paddingLen);
			dis = new DataInputStream(bais);
			i = i + paddingLen;
			
			int version = dis.readByte();
			holder.repeaterType = dis.readByte();
			holder.timecode = dis.readLong();			
			holder.sequence = dis.readLong();
			holder.chunkId = dis.readInt();
			
			switch(holder.repeaterType)
			{
				case REPEATER_START:
					holder.streamMode = dis.readInt();
					holder.videoCodec = dis.readInt();
					holder.audioCodec = dis.readInt();
					holder.encUrl = dis.readUTF();
					int encRepeaterLen = dis.readShort();
					if (encRepeaterLen > 0)
					{
						holder.encRepeaterBytes = new byte[encRepeaterLen];
						dis.read(holder.encRepeaterBytes);
					}
					break;
				case REPEATER_END:
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					int tsType = dis.readByte();
					int duration = dis.readInt();
					int codec = dis.readByte();
					boolean isKey = dis.readByte()!=0;
					// The payload is everything after the header: for len 1024 and header length
					// 30, i is 32 and the TS holder covers 992 bytes starting at offset+32.
					holder.holder = new SanJoseTSHolder(tsType, codec, data, offset+i, len-i, holder.timecode);
					holder.holder.setKey(isKey);
					holder.holder.setDuration(duration);
					break;
				case REPEATER_RESET:
					break;
				case REPEATER_SETCODECINFOVIDEO:
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					int srLen = dis.readInt();
					if (srLen > 0)
					{
						// A declared length larger than the remaining header bytes aborts through
						// EOFException, which makes the method return null.
						if (srLen > dis.available())
							throw new EOFException();
						byte[] srData = new byte[srLen];
						dis.read(srData);
						holder.codecInfoVideo.deserialize(srData, 0, srLen);
					}
					break;
				case REPEATER_SETCODECINFOAUDIO:
					holder.codecInfoAudio = new MediaCodecInfoAudio();
					srLen = dis.readInt();
					if (srLen > 0)
					{
						if (srLen > dis.available())
							throw new EOFException();
						byte[] srData = new byte[srLen];
						dis.read(srData);
						holder.codecInfoAudio.deserialize(srData, 0, srLen);
					}
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 43 * 51) + e.toString());
			holder = null;
		}
		
		return holder;		
	}
	
	/**
	 * Builds a REPEATER_MSG holder with sequence, chunkId and timecode all 0; serialize then keeps
	 * 100 as the packet type.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(repeaterMessage);
		return(holder);
	}
	
	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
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

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	
}
