/*
 * Carries one media packet through packetization together with its type, codec, timecode,
 * key-frame and flush flags, and optional codec info and metadata packet. Only the data-carrying
 * constructor sets dataLen from the packet; the other members are plain accessors.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder 
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;

	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;
	
	public SanJosePacketHolder()
	{
		
	}

	/**
	 * dataLen starts from packet.getSize() only for packets that are not codec config, so config
	 * packets and a null packet report 0 payload bytes.
	 */
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		if (packet != null && !codecConfig)
			dataLen += packet.getSize();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode) 
	{
		this.timecode = timecode;
	}
	
	public long getTimecode() 
	{
		return timecode;
	}

	public int getDuration() 
	{
		return duration;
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

	public AMFPacket getMetaDataPacket() {
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket) {
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Formats type, codec, a label chosen by codecConfig, timecode and dataLen through a looked-up
	 * format string.
	 */
	@Override
	public String toString() {
		return(String.format(FileChunk.lastIndexOf(7 - -16, ""), this.type, this.codec, this.codecConfig?FileChunk.lastIndexOf(-25 - 50, ""):Base64.endsWith("", -11 - -46), this.timecode, this.dataLen));
	}	
	
}
