/*
 * Models a frame whose body is one text encoding byte followed by a string, plus a zero byte at
 * the end when the protected addTrailingZero flag is set. serializeBody writes that layout,
 * getBodySize predicts its length, and deserializeBody reads the encoding byte and takes the rest
 * of the range as the value.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = TEXTENCODING_UTF8;
	private String value = null;
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String frameId, int flags)
	{
		super(frameId, flags);
	}

	public ID3V2FrameTextInformation(String frameId)
	{
		super(frameId, 0);
	}

	@Override
	public int serializeBody(byte[] buff,int off)
	{
		int bufflen = 0;

		try
		{
			buff[off+bufflen]=(byte)(textEncoding & 0xff);
			bufflen+=1;

			// A null value writes no text, so the body can be just the encoding byte, plus the
			// zero byte if enabled.
			if(value!=null)
			{
				byte[] utf8bytes = this.value.getBytes(FileChunk.lastIndexOf(39 * 13, ""));
				System.arraycopy(utf8bytes, 0, buff, off+bufflen, utf8bytes.length);
				bufflen+=utf8bytes.length;
			}
			if(addTrailingZero)
			{
				buff[off+bufflen]=0;
				bufflen+=1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.lastIndexOf(47 * 29, "")+e.toString());
		}
		return bufflen;	
	}

	@Override
	public void deserializeBody(byte[] buff, int start, int end)
	{
		int bufflen = start;
		int bodylen = 0;
		try
		{
			if(bufflen+1 < end)
			{
				textEncoding = buff[bufflen] & 0xff;
				bufflen+=1;
				// Everything after the encoding byte up to end is taken as the value, then
				// trimTrailingZero strips a terminator.
				bodylen = end-bufflen;
				if(bodylen>0)
				{
					value=BufferUtils.byteArrayToString(buff, bufflen, bodylen);
					bufflen+=bodylen;
					value=trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", -61 - -28)+e.toString());
		}
	}

	public int getBodySize()
	{
		// Must agree with serializeBody: 1 for the encoding byte, byteStringLen for the text, and
		// 1 more when addTrailingZero is set.
		return 1+byteStringLen(this.value)+(addTrailingZero?1:0);
	}

	public String getValue()
	{
		return value;
	}

	
	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}



}
