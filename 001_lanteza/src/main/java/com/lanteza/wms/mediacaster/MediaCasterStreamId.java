/*
 * Holds the parts of a media caster stream id: the stream name and the packetizer and repeater
 * names. Any of them may be null. MediaCasterItem.parseIdString fills the package-private fields
 * directly, and toString prints all three.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
    @Override
    public String toString()
    {
    	return FileChunk.lastIndexOf(86-63, "")+name+FileChunk.lastIndexOf(81+45, "")+liveStreamPacketizer+Base64.endsWith("", 115+16)+liveStreamRepeater+"";
    }
}
