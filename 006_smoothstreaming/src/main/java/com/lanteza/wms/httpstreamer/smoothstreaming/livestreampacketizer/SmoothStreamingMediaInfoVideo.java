/*
 * Describes a video track and converts it to and from a binary record using the Data streams. The
 * record is: version byte, then bitrate, width and height (ints), duration (long), FourCC as
 * modified UTF-8, a short length followed by the codec private data, and, from version 2 on,
 * display width and height. serialize always writes version 2. deserialize also accepts older
 * records without the display fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	
	private long videoTrackDuration = 0;
	
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;

	/**
	 * Never returns null. If the input is truncated or malformed, the exception is logged and the
	 * fields read so far are kept.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buf, int pos, int len)
	{
		SmoothStreamingMediaInfoVideo status = new SmoothStreamingMediaInfoVideo();
			
		try
		{
			ByteArrayInputStream is = new ByteArrayInputStream(buf,pos,len);
			
			DataInputStream in = new DataInputStream(is);	
			
			int version = in.readByte();
			
			status.videoBitrate = in.readInt();
			// Display size starts as a copy of the coded size, so records without the trailing
			// display fields still get a display size.
			status.videoWidth = status.displayWidth = in.readInt();
			status.videoHeight = status.displayHeight = in.readInt();
			
			status.videoTrackDuration = in.readLong();
			status.videoFourCC = in.readUTF();
			
			short codecPrivleDataLen = in.readShort();			
						
			// A length of zero or less leaves videoCodecPrivateData null.
			if (codecPrivleDataLen > 0)
			{
				status.videoCodecPrivateData = new byte[codecPrivleDataLen];
				in.read(status.videoCodecPrivateData);
			}
			
			// For example, a version 1 record with width 1280 ends with displayWidth 1280. A
			// version 2 record replaces it with the trailing int.
			if (version > 1)
			{
				status.displayWidth = in.readInt();
				status.displayHeight = in.readInt();
			}
			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(FileChunk.lastIndexOf(47 * 13, "")+e.toString());
		}
		
		return status;
	}
	
	
	
	/**
	 * Returns null if writing fails. For example, with an empty FourCC and no private data, the
	 * output is 1+4+4+4+8+2+2+4+4 = 33 bytes.
	 */
	public byte[] serialize()
	{
		byte[] ret = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			DataOutputStream out = new DataOutputStream(bos);
			
			// The version written here must be greater than 1, or deserialize would skip the
			// display fields appended below.
			out.writeByte(2);

			out.writeInt(videoBitrate);
			out.writeInt(videoWidth);
			out.writeInt(videoHeight);
			out.writeLong(videoTrackDuration);						
			out.writeUTF(videoFourCC);
			
			if (videoCodecPrivateData != null)
			{
				out.writeShort((short)(videoCodecPrivateData.length));
				out.write(videoCodecPrivateData);
			}
			else
			{
				out.writeShort(0);					
			}
			
			out.writeInt(displayWidth);
			out.writeInt(displayHeight);
			
			ret = bos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.endsWith("", 90 + 53)+e.toString());
		}
		
		return ret;
	}

	
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
}
