/*
 * A recording-side media stream that sends incoming audio, video and data packets, publish
 * lifecycle calls and codec ids to a RecordReceiver built in the constructor, passing along the
 * size and timecode fields inherited from MediaStream. init initializes the base stream, reads two
 * boolean flags from the stream properties, applies them to the receiver and then initializes it.
 * Length and size come from the base stream while it is playing and from the receiver otherwise.
 * play returns false.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
    /**
     * Created in the constructor rather than in init, so setters such as setVersionFile reach a
     * live receiver even before init runs.
     */
    private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
        recordReceiver = new RecordReceiver(this);
	}

	public void init(MediaStreamMap mediaStreamMap, int streamId, WMSProperties props)
	{
		super.init(mediaStreamMap, streamId, props);
		
		// Both flags default to false when the property is absent, and both are applied before
		// recordReceiver.init() runs.
		boolean versionFile = getProperties().getPropertyBoolean(FileChunk.lastIndexOf(27, ""), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(FileChunk.lastIndexOf(3465, ""), false);

		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		recordReceiver.init();
	}
    
	public void trim()
	{
		
	}

	public void resetRecord()
	{
        recordReceiver.resetRecord();
	}

	public void reset()
	{
	}
	
	public void resetNoLookup()
	{
	}
	

	public boolean play()
	{
		return false;
	}

	public void addVideoData( byte[] videoData, int offset,int len)
	{
        // The inherited videoSize and videoTC fields go with each chunk; the data and audio
        // methods below follow the same pattern with their own size and timecode fields.
        recordReceiver.addVideoData(videoData, offset,len, super.videoSize,super.videoTC);
	}
	
	public void addDataData(byte[] data, int offset,int len)
	{
        recordReceiver.addDataData(data, offset,len, super.dataSize,super.dataTC);
	}

	public void addAudioData(byte[] audioData, int offset,int len)
	{
        recordReceiver.addAudioData(audioData, offset,len, super.audioSize,super.audioTC);
	}
	
	public int getAudioMissing()
	{
        // The receiver works out the count from the inherited audioSize; the video and data
        // variants do the same with their own sizes.
        return recordReceiver.getAudioMissing(super.audioSize);
	}
	
	public int getVideoMissing()
	{
        return recordReceiver.getVideoMissing(super.videoSize);
	}
	
	public int getDataMissing()
	{
        return recordReceiver.getDataMissing(super.dataSize);
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// The receiver's logging values are refreshed only when the stream is not in play mode.
		if (!this.isPlay())
		{
            recordReceiver.updateLoggingValues();
		}
	}

	public double length()
	{
		double ret=0.0;
		if (this.isPlay())
		{
			ret=super.length();
		}
		else
		{
			ret=recordReceiver.length();
		}
	    return ret;
	}

	public long size()
	{
		long ret = 0;
		
		if (this.isPlay())
		{
			ret=super.size();
		}
		else
		{
	        ret=recordReceiver.size();
		}
	    
	    return ret;
	}

	public void publish()
	{
        recordReceiver.publish();
		// The base reset is called explicitly because this class overrides reset() with an empty
		// body.
		super.reset();
	}
	
	public void startPublishing()
	{
        recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
        recordReceiver.stopPublishing();
	}
	
	public void setVersionFile(boolean versionFile)
	{
        recordReceiver.setVersionFile(versionFile);
	}
	
	public void startAudioPacket()
	{
        recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
        recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
        recordReceiver.startDataPacket();
	}
	
	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
        recordReceiver.setVideoCodecId(videoCodecId);
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
        recordReceiver.setAudioCodecId(audioCodecId);
	}
}
