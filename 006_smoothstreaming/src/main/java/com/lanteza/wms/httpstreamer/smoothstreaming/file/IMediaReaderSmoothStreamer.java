/*
 * Configuration setters choose which tracks to serve, the manifest version and the session for
 * file info; the shown implementation reads them during indexEntry or fragment requests, so they
 * must be set first. indexEntry fills an entry's media info and fragment lists. The two getters
 * return a fragment's bytes for that entry from its start time, in 100 ns units.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean smoothVideo);
	public void setSmoothAudio(boolean smoothAudio);
	public void setSmoothStreamingMediaMajorVersion(int majorVersion);
	public void setSmoothStreamingMediaMinorVersion(int minorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long start);
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long start);
}
