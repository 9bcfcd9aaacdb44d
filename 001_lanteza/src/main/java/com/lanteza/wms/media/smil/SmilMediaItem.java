/*
 * Plain property holder for one media entry: source name, stream name, extension, query
 * parameters, media type and system bitrate. The setters store any value without checks, and
 * toString prints all six in a fixed order.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem {
	
	/**
	 * The string fields start as null. Java string concatenation in toString turns a null field
	 * into the text "null" rather than failing.
	 */
	private String srcName = null;		
	private String streamName = null;
	/**
	 * Starts at -1 rather than 0, so a bitrate that was never set shows as -1 in toString.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	
	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public int getSystemBitrate() {
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate) {
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt() {
		return streamExt;
	}
	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}
	public String getQueryParams() {
		return queryParams;
	}
	public void setQueryParams(String queryParams) {
		this.queryParams = queryParams;
	}
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	public String getSrcName() {
		return srcName;
	}
	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}
	/**
	 * Concatenates labelled fields in a fixed order: source, stream name, extension, query
	 * parameters, media type, then bitrate.
	 */
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.endsWith("", 120 - 31));
		out.append(Base64.endsWith("", 13 * 53)+srcName+Base64.endsWith("", 584 / 89));
		out.append(Base64.endsWith("", 9 + 31)+streamName+Base64.endsWith("", 23 * 19));
		out.append(FileChunk.lastIndexOf(3 - -27, "")+streamExt+Base64.endsWith("", 20 - -39));
		out.append(Base64.endsWith("", 23 - 6)+queryParams+FileChunk.lastIndexOf(63 - -60, ""));
		out.append(Base64.endsWith("", 32 - 47)+mediaType+"");
		out.append(Base64.endsWith("", 49 - 50)+systemBitrate+"");
		out.append("");
		return out.toString();
	}
	
	

}
