/*
 * Contract of a per-stream live DVR recorder. It is set up with the stream and recorder names, the
 * application instance and a definition. It is then fed the stream's start, resets and packets,
 * kept alive by touch and governed by a startup and an update timeout. It has separate switches
 * for recording audio, video and data, plus an id and a licence holder.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void shutdown();

	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public boolean isActive();
	public void touch(long timerCount);
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public int getStreamStartupTimeout();
	public void setStreamStartupTimeout(int streamStartupTimeout);

	public int getDvrRecorderId();
	public void setDvrRecorderId(int id);

	public boolean canRecordAudio();
	public void setRecordAudio(boolean canRecordAudio);
	public boolean canRecordVideo();
	public void setRecordVideo(boolean canRecordVideo);
	public boolean canRecordData();
	public void setRecordData(boolean canRecordData);

	public LicenseHolder getLicenseHolder();
}
