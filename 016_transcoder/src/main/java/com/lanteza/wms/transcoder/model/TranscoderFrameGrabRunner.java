package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

/**
 * Worker that hands a grabbed native video frame to the callback
 * interface kept in the given holder.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder		holder		= null;
	private TranscoderNativeVideoFrame	frame		= null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame frame)
	{
		this.holder = holder;
		this.frame = frame;
	}

	public void run()
	{
		if (frame != null && holder.grabResult != null)
		{			
			try
			{
				holder.grabResult.onGrabFrame(frame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(899, "") + e.toString());
			}
		}
	}
}
