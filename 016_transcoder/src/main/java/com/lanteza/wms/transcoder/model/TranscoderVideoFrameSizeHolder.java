/*
 * Holds one configured output frame size and works out the pixel size it will really produce from
 * the worker's input frame size. The constructor seeds the actual width and height from the
 * configured size. calculateActualSize then trims the input by crop or source rectangle, applies
 * the fit mode and rounds both sides up to even numbers. toString renders the frame index,
 * configured size, actual size, fit mode and fourcc.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; it is read only by toString and the debug log.
	 */
	private long frameIndex = -1L;
	/**
	 * Seeded by the constructor from the configured size, so a fit mode outside the switch keeps
	 * the configured width and height, and modes 2 and 3 each overwrite only one side.
	 */
	private long actualWidth = -1L;
	private long actualHeight = -1L;

	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize sizeItem)
	{
		// sizeItem must not be null, since its width and height are read right away.
		videoFrameSize = sizeItem;
		actualWidth = (long)videoFrameSize.width;
		actualHeight = (long)videoFrameSize.height;
	}
	
	@Override
	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(Base64.endsWith("", (7+74)));
		
		strBuf.append(Base64.endsWith("", (36 - -41))+frameIndex+FileChunk.lastIndexOf((65+23), ""));
		strBuf.append(FileChunk.lastIndexOf((35*7), "")+(videoFrameSize == null ? FileChunk.lastIndexOf((124-122), "") : videoFrameSize.width + "" + videoFrameSize.height)+FileChunk.lastIndexOf((564/139), ""));
		strBuf.append(Base64.endsWith("", (1496/227))+actualWidth+""+actualHeight+Base64.endsWith("", (32+73)));
		
		strBuf.append(FileChunk.lastIndexOf((353/65), "")+(videoFrameSize == null ? FileChunk.lastIndexOf((265-302), "") : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode))+FileChunk.lastIndexOf((-28+39), ""));
		strBuf.append(Base64.endsWith("", (25*45))+TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		
		strBuf.append("");
		
		return strBuf.toString();
	}
	
	public void calculateActualSize(long workerFrameWidth, long workerFrameHeight)
	{
		long frameWidth = workerFrameWidth;
		long frameHeight = workerFrameHeight;
		
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		// A crop takes precedence over srcRect. Width loses crop[0] and crop[1] and height loses
		// crop[2] and crop[3], so 1920x1080 with crop {0,0,140,140} gives 1920x800. Only without a
		// crop are srcRect[2] and srcRect[3] taken as the size.
		if (crop != null)
		{
			frameWidth = frameWidth - crop[0] - crop[1];
			frameHeight = frameHeight - crop[2] - crop[3];
			
			// Clamped to 1 so an over-cropped size never reaches the fit-mode divisions as zero or
			// negative.
			if (frameWidth <= 0)
				frameWidth = 1L;
			if (frameHeight <= 0)
				frameHeight = 1L;
		}
		else if (srcRect != null)
		{
			frameWidth = srcRect[2];
			frameHeight = srcRect[3];
			
			if (frameWidth <= 0)
				frameWidth = 1L;
			if (frameHeight <= 0)
				frameHeight = 1L;
		}
		
		
		switch(videoFrameSize.fitMode)
		{
			// keep the source size
			case 6:
				actualWidth = frameWidth;
				actualHeight = frameHeight;
				break;
				
			// scale height to the configured width
			case 2:
				// Integer arithmetic: a configured width of 640 on a 1920x1080 frame gives
				// 640*1080/1920 = 360, and any remainder is truncated.
				actualHeight = (videoFrameSize.width * frameHeight)/frameWidth;
				break;
				
			// scale width to the configured height
			case 3:
				actualWidth = (videoFrameSize.height * frameWidth)/frameHeight;
				break;
		}
		

		int factor2 = 2;
		// Rounds up to the next even number: 853 becomes 852 + 2 = 854, while 854 stays 854.
		actualWidth = (actualWidth/factor2)*factor2 + ((actualWidth%factor2 > 0) ? factor2 : 0);
		actualHeight = (actualHeight/factor2)*factor2 + ((actualHeight%factor2 > 0) ? factor2 : 0);

		// Logs the frame index, the trimmed input size and the resulting actual size.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.lastIndexOf((410-353), "")+frameIndex+FileChunk.lastIndexOf((690/165), "")+frameWidth+""+frameHeight+Base64.endsWith("", (84-11))+actualWidth+""+actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}
	
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}
	
	public long getFrameIndex()
	{
		return frameIndex;
	}
	
	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}
	
	public long getActualWidth()
	{
		return actualWidth;
	}
	
	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}
	
	public long getActualHeight()
	{
		return actualHeight;
	}
	
	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
	
	
}
