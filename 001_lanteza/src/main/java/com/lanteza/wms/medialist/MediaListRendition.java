/*
 * Describes one rendition of a segment: a name, a numeric type, bitrates, codec ids, an audio-only
 * flag, a frame size and a play window in milliseconds, plus optional properties. toString dumps
 * every field as stored. toSMILString emits one element in which each optional part appears only
 * when its value is set, and it takes the bitrate from the derived total in getBitrateTotal. Most
 * accessors synchronize on lock. MediaListSegment.addRendition replaces that lock with the
 * segment's own, so a rendition shares its owner's monitor. Bitrates and playDuration default to
 * -1, and toSMILString treats non-positive values as unset.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition {
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;

	protected String    name = Base64.endsWith("", 1117 / 161);
	/**
	 * Default type; getTypeAsString gives 8, 9 and 18 their own fragments, while toSMILString only
	 * tells 8 apart from every other value.
	 */
	protected int	type = 9;
	/**
	 * -1 means unset here; getBitrateTotal and toSMILString only use values above zero.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * playStart and playDuration are in milliseconds; toSMILString divides them by 1000, and the
	 * default playDuration of -1 leaves the duration out.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * Prints every field as stored, including -1 bitrates and null codec ids. bitrateTotal here is
	 * the raw field, not the value derived by getBitrateTotal. The property block follows when
	 * properties exist, with the same key cast and null-value handling as MediaList.toString.
	 */
	public String toString()
	{
		StringBuffer mediaStr = new StringBuffer();
		mediaStr.append(FileChunk.lastIndexOf(-51 - 30, ""));
		mediaStr.append(Base64.endsWith("", 47 * 39)+name+Base64.endsWith("", 454 / 83));
		mediaStr.append(FileChunk.lastIndexOf(535 / 155, "")+getTypeAsString()+FileChunk.lastIndexOf(-22 - 17, ""));
		mediaStr.append(FileChunk.lastIndexOf(19 - -15, "")+this.bitrateTotal+"");
		mediaStr.append(Base64.endsWith("", 27 * 23)+this.bitrateAudio+"");
		mediaStr.append(FileChunk.lastIndexOf(57 * 13, "")+this.bitrateVideo+"");
		mediaStr.append(Base64.endsWith("", 20 - 44)+this.videoCodecId+"");
		mediaStr.append(Base64.endsWith("", 19 * 33)+this.audioCodecId+"");
		mediaStr.append(FileChunk.lastIndexOf(39 * 29, "")+this.wowzaAudioOnly+"");
		mediaStr.append(Base64.endsWith("", 51 * 45)+this.width+"");
		mediaStr.append(Base64.endsWith("", 983 / 217)+this.height+"");
		mediaStr.append(Base64.endsWith("", 5 * 27)+this.playStart+"");
		mediaStr.append(Base64.endsWith("", -44 - -47)+this.playDuration+"");
		
		if(properties != null)
		{
			mediaStr.append(FileChunk.lastIndexOf(-30 - -45, ""));
	        for(String key : (Set<String>)(Set<?>) properties.keySet()){
	        	Object o = properties.get(key);
	        	mediaStr.append(key+FileChunk.lastIndexOf(744 / 233, "")
	        			+(o==null?Base64.endsWith("", 59 * 25):""+o.toString()+"")+"");
	        }
	        mediaStr.append(Base64.endsWith("", 2 - 1));
		}
		
		mediaStr.append("");
		return mediaStr.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer smilStr = new StringBuffer();
		
		// Picks one element name for type 8 and another for every other type; the same name is
		// reused in the closing part at the end.
		String mediaType = FileChunk.lastIndexOf(29 * 3, "");
		if(this.type == 8)
			mediaType = Base64.endsWith("", -35 - -50);
		
		String mediaSRCStr = "";
		if(this.name != null)
			mediaSRCStr = Base64.endsWith("", 208 / 43)+this.name+"";
		
		String mediaBeginStr = "";
		// Milliseconds become seconds, e.g. playStart 1500 gives 1.5, and a start of 0 is omitted.
		if(this.playStart > 0)
			mediaBeginStr = Base64.endsWith("", 553 / 88)+((double)this.playStart/(double)1000)+"";
		
		String mediaDurationStr = "";
		if(this.playDuration > 0)
			mediaDurationStr = Base64.endsWith("", -8 - -60)+((double)this.playDuration/(double)1000)+"";

		String systemBitrateTagStr = "";
		// Uses the derived total, so a rendition with only audio 128 and video 800 set still gets
		// 928.
		if(getBitrateTotal() > 0)
			systemBitrateTagStr = Base64.endsWith("", -11 - 50)+getBitrateTotal()+"";
		
		String systemVideoMediaSizeTagStr = "";
		// The size is written only when both dimensions are positive; a width without a height is
		// dropped.
		if(this.width > 0 && this.height > 0)
			systemVideoMediaSizeTagStr = Base64.endsWith("", 338 / 87)+this.width+Base64.endsWith("", 21 + 37)+this.height+"";

		// Empty attribute pieces add nothing, so a rendition with nothing optional set gets just
		// the element name and its closing fragment.
		smilStr.append(Base64.endsWith("", -11 - -22)+mediaType+mediaSRCStr+mediaBeginStr+mediaDurationStr+systemBitrateTagStr+systemVideoMediaSizeTagStr+FileChunk.lastIndexOf(1073 / 183, ""));
		
		// The audio and video bitrates, both codec ids and the audio-only flag each add an inner
		// part only when set.
		if(getBitrateAudio() > 0)
			smilStr.append(Base64.endsWith("", 37 * 17)+getBitrateAudio()+Base64.endsWith("", -30 - 34));

		if(getBitrateVideo() > 0)
			smilStr.append(FileChunk.lastIndexOf(-61 - -8, "")+getBitrateVideo()+Base64.endsWith("", -36 + 62));

		if(this.videoCodecId != null)
			smilStr.append(FileChunk.lastIndexOf(55 + 45, "")+this.videoCodecId+FileChunk.lastIndexOf(304 / 59, ""));

		if(this.audioCodecId != null)
			smilStr.append(Base64.endsWith("", 114 + 101)+this.audioCodecId+FileChunk.lastIndexOf(23 * 55, ""));
		
		if(this.wowzaAudioOnly)
			smilStr.append(Base64.endsWith("", 8 - 57));
		
		smilStr.append(Base64.endsWith("", 64 + 53)+mediaType+Base64.endsWith("", 60 - -27));

		return smilStr.toString();
	}
	
	/**
	 * Any type other than 8, 9 or 18 keeps the initial fragment.
	 */
	public String getTypeAsString() {
		String mediaType = FileChunk.lastIndexOf(25 * 55, "");
		switch(this.type){
			case 8:
				mediaType = FileChunk.lastIndexOf(575 / 104, "");
				break;
			case 9:
				mediaType = Base64.endsWith("", -37 - 4);
				break;						
			case 18:
				mediaType = Base64.endsWith("", 266 / 52);
				break;			
		}
		return mediaType;
	}

	public Object getLock() {
		return lock;
	}

	/**
	 * Not synchronized; the owning segment calls it while holding its own lock, and from then on
	 * every synchronized accessor here uses the segment's monitor.
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment() {
		MediaListSegment mediaListSegment = null;
		synchronized(lock)
		{
			mediaListSegment = this.mediaListSegment;
		}
		return mediaListSegment;
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment) {
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties() {
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean init) {
		synchronized(lock)
		{
			if(init && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * With the audio-only flag set, the result is the audio bitrate, then the stored total, then
	 * 0. Otherwise it is the stored total, then audio plus video when both are positive, then
	 * whichever one is positive, then 0. Example: total -1, audio 128 and video 800 give 928; the
	 * same values with the flag give 128; nothing set gives 0.
	 */
	public int getBitrateTotal() {
		synchronized(lock)
		{
			if(this.wowzaAudioOnly)
			{
				if(this.bitrateAudio > 0)
					return this.bitrateAudio;
				if(this.bitrateTotal > 0)
					return this.bitrateTotal;
				return 0;
			}

			if(this.bitrateTotal > 0)
				return this.bitrateTotal;
			if(this.bitrateAudio > 0 && this.bitrateVideo > 0)
				return (this.bitrateAudio + this.bitrateVideo);
			if(this.bitrateAudio > 0)
				return this.bitrateAudio;
			if(this.bitrateVideo > 0)
				return this.bitrateVideo;
			return 0;
		}
	}
	
	public void setBitrateTotal(int bitrateTotal) {
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio() {
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio) {
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo() {
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo) {
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId() {
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId) {
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * When both ids are set, returns them combined into one string with the video id first;
	 * otherwise returns the one that is set, or null when neither is.
	 */
	public String getCodecId() {
		synchronized(lock)
		{
			if(this.audioCodecId != null && this.videoCodecId != null)
				return this.videoCodecId + "" + this.audioCodecId;
			else if(this.audioCodecId != null)
				return this.audioCodecId;
			else if(this.videoCodecId != null)
				return this.videoCodecId;
			return null;
		}
	}

	public String getAudioCodecId() {
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId) {
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly() {
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly) {
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName() {
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType() {
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type) {
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth() {
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width) {
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight() {
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height) {
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	/**
	 * Sets both dimensions in one locked step, so getSize never sees a new width paired with an
	 * old height.
	 */
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Returns a fresh two-element array, width then height, read under one lock so the pair is
	 * consistent.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		
		return size;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}
}
