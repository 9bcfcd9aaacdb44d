/*
 * Declares a Cupertino VOD index that is set up for one stream and play range, opened and indexed,
 * and then answers playlist and chunk requests. It also reports stream names, bitrates, codecs,
 * resolution and encryption info. HTTPStreamerSessionCupertino calls init, open and indexFile in
 * that order. It closes the index when setup fails or the session shuts down.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamFormat, String streamExt, String streamName, long playStart, long playDuration);
	public void indexFile(IHTTPStreamerSession httpSession);
	public void open();
	/**
	 * The session also closes a fully set up index that lost a creation race to an equal one, so
	 * close must work after a complete setup.
	 */
	public void close();
	/**
	 * The session reads this context back when the index is destroyed, to decide whether VOD
	 * listeners are notified.
	 */
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public WMSProperties getProperties();
	public String getStreamName();
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<Long> getStreamBitrates();
	public String getPlaylistStr(boolean isHttps);
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean isHttps);
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);
	public CupertinoEncInfo getEncInfo();
	public void setStreamMode(int streamMode);
	public int getAudioBitrate();
	public void setAudioBitrate(int audioBitrate);
	public int getVideoBitrate();
	public void setVideoBitrate(int videoBitrate);
	public int getID3Bitrate(boolean isHttps);
	public void setAudioCodec(int audioCodec);
	public void setDuration(double duration);
	public long getPlayStart();
	public long getPlayDuration();
	public ID3Frames getID3FramesHeader();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
	public String getCodecsStr();
	public String getCodecsAudioStr();
	public String getResolutionStr();
}
