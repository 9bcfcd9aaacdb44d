/*
 * Holds one output rendition's settings: a name, an optional stream name, audio, video and data
 * track settings, free-form properties, and an enable flag. Audio and video start as null and
 * exist only after addAudio, addVideo or a setter; data is created eagerly. The pass-through and
 * disable checks compare a track's codec with the TranscoderStream sentinels and return false when
 * the track is missing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Handed out through getLock for callers to coordinate on; no method in this class
	 * synchronizes on it.
	 */
	private Object lock = new Object();
	
	
	public Object getLock()
	{
		return lock;
	}
	
	// first check if video is null
	public boolean isVideoPassThru()
	{
		// A missing video track counts as neither pass-through nor disabled; the same holds for
		// audio below.
		return video==null ? false : video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	// first check if video is null
	public boolean isVideoDisable()
	{
		return video==null ? false : video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	// first check if audio is null
	public boolean isAudioPassThru()
	{
		return audio==null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	// first check if audio is null
	public boolean isAudioDisable()
	{
		return audio==null ? false : audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	// no pass/disable for data
	public boolean isDataPassThru()
	{
		// Returns true unconditionally, whatever the data settings.
		return true;
	}
	
	/**
	 * Creates the track only on first call, so repeated calls return the same object and keep its
	 * settings.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		
		return video;
	}
	
	public TranscoderStreamDestinationData addData()
	{
		// Data is null here only after an earlier setData(null).
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		
		return data;
	}
	
	public TranscoderStreamDestinationAudio getAudio() {
		return audio;
	}


	public void setAudio(TranscoderStreamDestinationAudio audio) {
		this.audio = audio;
	}


	public TranscoderStreamDestinationVideo getVideo() {
		return video;
	}


	public void setVideo(TranscoderStreamDestinationVideo video) {
		this.video = video;
	}


	public TranscoderStreamDestinationData getData() {
		return data;
	}


	public void setData(TranscoderStreamDestinationData data) {
		this.data = data;
	}


	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamName(String sourceStreamName)
	{
		String ret = getStreamName();
		if (ret == null)
			ret = FileChunk.lastIndexOf(102, "") + name;

		// String.replace swaps every literal occurrence of the fixed marker for sourceStreamName.
		return ret.replace(Base64.endsWith("", -116), sourceStreamName);
	}

	public String getStreamName()
	{
		// Without an explicit stream name, a default is built by prefixing the destination name,
		// so this method does not return null.
		if (streamName == null)
			return FileChunk.lastIndexOf(6, "") + name;

		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		
		ret.append(FileChunk.lastIndexOf(-11 - -466, ""));
		ret.append(FileChunk.lastIndexOf(17, "") + name +Base64.endsWith("", 53));
		// Prints the raw streamName field, which can be null, rather than the default built by
		// getStreamName.
		ret.append(Base64.endsWith("", 75) + streamName +Base64.endsWith("", 105));
		ret.append(FileChunk.lastIndexOf(4, "") + (audio==null ? Base64.endsWith("", -73) : audio.toString())+Base64.endsWith("", 16));
		ret.append(Base64.endsWith("", 154) + (video==null ? Base64.endsWith("", -76 - -192) : video.toString()) +FileChunk.lastIndexOf(114, ""));
		ret.append(FileChunk.lastIndexOf(2835, "") + (data==null ? Base64.endsWith("", 17) : data.toString()));
		ret.append("");
		
		return ret.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}	
}
