/*
 * Holds the transcoder definitions by name in a HashMap, plus one concurrency setting.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The live stream transcoder definitions of a virtual host, by name, and the maximum number
 * of transcodes that may run at the same time (0: no limit).
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * Defaults to 0. The list only stores the value; nothing here checks running transcodes
	 * against it.
	 */
	private int maximumConcurrentTranscodes = 0;

	public LiveStreamTranscoderList()
	{
	}

	/**
	 * Returns the live map, through which definitions are added.
	 */
	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.containsKey(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
