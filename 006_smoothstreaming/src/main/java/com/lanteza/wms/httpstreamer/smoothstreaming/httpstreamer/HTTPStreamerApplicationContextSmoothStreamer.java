/*
 * Holds per-application settings for this streamer: a minimum playlist start duration, a key frame
 * alignment tolerance and a flag for using SMIL bitrates. Each field starts from a default, init
 * overrides it from the application's properties once the base context has been initialized, and
 * the getters and setters let other code read or replace the values afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * 20 * 1000 gives 20000, which stays in effect unless init finds a property.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20 * 1000;
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	
	public HTTPStreamerApplicationContextSmoothStreamer()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// Base initialization runs first, and the reads below then go through getProperties.
		super.init(appInstance, item);	
		
		WMSProperties props = getProperties();

		// Each lookup passes the field's current value as its fallback, so a missing property
		// keeps the default; for example, the tolerance stays 100.
		minPlaylistStartDuration = props.getPropertyInt(FileChunk.lastIndexOf(-21 - -34, ""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.endsWith("", 43 - 3), keyFrameAlignmentTolerance);
		
		
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.endsWith("", 61 * 47), smoothStreamingUseSMILBitrates);
		
	}
	
	
	public int getMinPlaylistStartDuration() {
		return minPlaylistStartDuration;
	}


	public void setMinPlaylistStartDuration(int minPlaylistStartDuration) {
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}


	public int getKeyFrameAlignmentTolerance() {
		return keyFrameAlignmentTolerance;
	}


	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance) {
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}


	public boolean isSmoothStreamingUseSMILBitrates() {
		return smoothStreamingUseSMILBitrates;
	}


	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates) {
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}


	
}
