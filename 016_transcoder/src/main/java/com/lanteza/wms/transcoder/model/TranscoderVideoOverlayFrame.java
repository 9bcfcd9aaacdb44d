/*
 * Holds one overlay image path and converts it lazily. loadImage does the one-time read and pixel
 * conversion, getVideoFrame hands out the result, and isEnabled says whether an image is still
 * expected. All three lock the object, so a reader sees either no frame or the finished one. A
 * null path or any failed load clears enabled for good, so later loadImage calls return at once
 * and never retry.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An image laid over the decoded (source) or scaled (destination) frames. The image file is
 * read once, on first use, relative to the application instance's content folder unless its
 * path is absolute, and turned into a BGRA native frame.
 */
public class TranscoderVideoOverlayFrame
{
	private String imagePath = null;
	private boolean enabled = true;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
		this.enabled = imagePath != null;
	}

	public synchronized boolean isEnabled()
	{
		return enabled;
	}

	public synchronized void loadImage(IApplicationInstance appInstance)
	{
		if (videoFrame != null || !enabled)
			return;

		try
		{
			File file = new File(imagePath);
			// A relative path with no application instance or no storage folder is left as given,
			// so java.io resolves it against the process's working directory.
			if (!file.isAbsolute() && appInstance != null && appInstance.getStreamStorageDir() != null)
				file = new File(appInstance.getStreamStorageDir(), imagePath);

			BufferedImage image = ImageIO.read(file);
			// ImageIO.read returns null rather than throwing when no installed reader knows the
			// format, so that case needs its own branch.
			if (image == null)
			{
				enabled = false;
				WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).warn("overlay image not readable: " + file.getPath());
				return;
			}

			int width = image.getWidth();
			int height = image.getHeight();
			byte[] bytes = new byte[width * height * 4];
			int pos = 0;
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					// getRGB gives packed ARGB in the default sRGB model, and the four stores
					// write it low byte first. For example, 0x80FF2010 becomes 0x10, 0x20, 0xFF,
					// 0x80, which is blue, green, red, alpha, the FOURCC_BGRA order.
					int argb = image.getRGB(x, y);
					bytes[pos++] = (byte)(argb & 0xff);
					bytes[pos++] = (byte)((argb >> 8) & 0xff);
					bytes[pos++] = (byte)((argb >> 16) & 0xff);
					bytes[pos++] = (byte)((argb >> 24) & 0xff);
				}
			}

			TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
			frame.width = width;
			frame.height = height;
			frame.fourcc = TranscoderStream.FOURCC_BGRA;
			frame.bytes = bytes;
			videoFrame = frame;
		}
		catch (Exception e)
		{
			enabled = false;
			WMSLoggerFactory.getLogger(TranscoderVideoOverlayFrame.class).error("overlay image " + imagePath + ": " + e.toString());
		}
	}

	public synchronized TranscoderNativeVideoFrame getVideoFrame()
	{
		// Before a successful load, and after a failed one, callers get a fresh empty frame on
		// every call rather than null.
		if (videoFrame == null)
			return new TranscoderNativeVideoFrame();
		return videoFrame;
	}
}
