/*
 * Contract for an index over a file. init takes the session, application context, stream extension
 * and name, and a play range. indexFile takes no arguments and works on what init received.
 * getFragment returns one fragment's bytes by type, quality index and timecode, whose unit depends
 * on isTimecodeInMilliseconds.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void close();
	public void indexFile();
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public RTPPacketFragmentList getFragment(int type, int qualityIndex, long timecode, boolean isTimecodeInMilliseconds);
}
