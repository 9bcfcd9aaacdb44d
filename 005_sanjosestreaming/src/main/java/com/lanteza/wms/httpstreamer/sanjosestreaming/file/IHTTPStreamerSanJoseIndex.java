/*
 * Contract for an index over one stream. init receives the application context, session, URI and
 * stream extensions, stream name and a play range as start and duration. The other methods answer
 * stream names, bitrates, the playlist text, bootstrap bytes per stream name and chunks addressed
 * by bitrate and chunk number.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String uriExtension, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void close();
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	public List<String> getStreamNames();
	public List<Long> getBitrates();
	public String bitrateStrToStreamName(String bitrateStr);
	public String getPlaylistStr();
	public byte[] getABSTData(String streamName);
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkNumber);
}
