/*
 * Models a frame whose body is a fixed eight bytes: a three-byte buffer size, a one-byte embedded
 * flag and a four-byte offset to the next tag. serializeBody writes them in that order and returns
 * the count, deserializeBody reads them back from a start/end range, and getBodySize reports the
 * fixed length so a caller can size the buffer first.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Default kept when the frame is built in code, or when the body is too short for
	 * deserializeBody to read this field.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(FileChunk.lastIndexOf(77 + 98, ""), 0);
	}

	@Override
	public int serializeBody(byte[] buff,int off)
	{
		// Counts bytes written; if a write throws, the catch logs it and the partial count is
		// returned.
		int bufflen = 0;
		try
		{
			BufferUtils.intToByteArray(bufferSize, buff, off+bufflen,3);
			bufflen+=3;
			buff[off+bufflen]=(byte)(embeddedFlag & 0xff);
			bufflen+=1;
			BufferUtils.longToByteArray(offsetToNextTag, buff, off+bufflen,4);
			bufflen+=4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 55*25)+e.toString());
		}
		return bufflen;	
	}
	
	@Override
	public void deserializeBody(byte[] buff, int start, int end)
	{
		int bufflen = start;
		try
		{
			// Each field is read only when more bytes remain past the position than its width, and
			// each test is nested in the previous one, so a short body leaves this and every later
			// field at its prior value.
			if(bufflen+3 < end)
			{
				bufferSize = BufferUtils.byteArrayToInt(buff, bufflen, 3);
				bufflen+=3;
				if(bufflen+1<end)
				{
					embeddedFlag=(byte)(buff[bufflen] & 0xff);
					bufflen+=1;
					if(bufflen+4<end)
					{
						offsetToNextTag=BufferUtils.byteArrayToLong(buff, bufflen, 4);
						bufflen+=4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", -28 -(-15))+e.toString());
		}
	}

	public int getBodySize()
	{
		return 3+1+4;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
