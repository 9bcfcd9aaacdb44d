/*
 * Carries either one media packet with its timing and codec flags, or a group of such holders
 * built up with addHolder. A group takes its packet and both timecodes from its first member, and
 * its duration is the span from that first timecode to the latest member's. packetCount and
 * dataLen sum only members that are not codec config. dataLen uses sizeOf, which counts AAC audio
 * packets with extra bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Stays null for a single packet. The first addHolder creates the list and turns this holder
	 * into a group.
	 */
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0L;
	private long timecode = 0L;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Running byte total. Constructors seed it from their own packet, and addHolder adds each
	 * non-config member.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
		
	}
	
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		// This constructor leaves codecConfig false, so a non-null packet is always counted.
		if (packet != null)
			this.dataLen += sizeOf(packet);
	}
	
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets are left out of the data length.
		if (packet != null && !this.codecConfig)
			this.dataLen += sizeOf(packet);
	}
	
	private final int sizeOf(AMFPacket packet)
	{
		int len = packet.getSize();
		// AAC audio packets are counted with five extra bytes
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			len = len + 5;
		return len;		
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public long getTimecode90()
	{
		return timecode90;
	}
	
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		
		holders.add(holder);
		
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += sizeOf(holder.getPacket());
		}
		// The first member supplies the group's packet, timecode and timecode90, and later members
		// do not change them.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			// For members at timecodes 1000, 1033 and 1066, duration ends at 66. The long
			// difference is cast to int.
			duration = (int) (holder.timecode-timecode);
		}
	}
	
	public boolean isGroup()
	{
		return (holders != null);
	}
	
	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Replaces the running total, so holders added afterwards build on this value.
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
	
	@Override
	public String toString()
	{
		// Formats ten fields in the order type, codec, codecConfig, key, timecode, timecode90,
		// duration, packetCount, forceFlush, dataLen.
		return String.format(Base64.endsWith("", 1270 / 214), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
	
	
}
