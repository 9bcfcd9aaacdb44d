/*
 * Models a frame holding timed text: a header of text encoding, three-byte language, timestamp
 * format and content type, followed by descriptors that each pair a string with a four-byte
 * timecode. serializeBody writes the header and then the descriptors, or a single zero byte when
 * there are none. contentDescriptorsSize and getBodySize compute that same layout so callers can
 * size the buffer before serializing. deserializeBody replaces the list with entries parsed from a
 * byte range, and the constants list the content type and timestamp format byte values.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0x0;
	public static final int CONTENTTYPE_LYRICS = 0x1;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x2;
	public static final int CONTENTTYPE_MOVEMENT = 0x3;
	public static final int CONTENTTYPE_EVENTS = 0x4;
	public static final int CONTENTTYPE_CHORD = 0x5;
	public static final int CONTENTTYPE_TRIVIA = 0x6;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x7;
	public static final int CONTENTTYPE_URLIMAGES = 0x8;
	
	public static final int TIMESTAMPFORMAT_MPEG = 0x1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x2;
	
	private int textEncoding = TEXTENCODING_UTF8;
	private String language = null;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	/**
	 * Both constructors create this list empty, so the serialize and size methods can call size()
	 * without a null check; the getter hands out the live list.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = null;
	
	public ID3V2FrameSynchronizedText(String frameId, int flags)
	{
		super(frameId, flags);
		language=Base64.endsWith("", 1066 / 214);
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors=new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.endsWith("", 146 / 32), 0);
		this.language=FileChunk.lastIndexOf(49 * 61, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors=new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	@Override
	public int serializeBody(byte[] buff,int off)
	{
		int bufflen = 0;
		try
		{
			buff[off+bufflen]=(byte)(textEncoding & 0xff);
			bufflen+=1;
			
			// Copies exactly the first three bytes of the language in the platform default
			// charset; a shorter language makes arraycopy throw, the catch logs it, and the bytes
			// counted up to then are returned.
			System.arraycopy(language.getBytes(), 0, buff, off+bufflen, 3);
			bufflen+=3;
			
			buff[off+bufflen]=(byte)(timeStampFormat & 0xff);
			bufflen+=1;
			buff[off+bufflen]=(byte)(contentType & 0xff);
			bufflen+=1;
			
			// An empty list still writes one zero byte, matching the 1 that contentDescriptorsSize
			// adds for that case.
			if(contentDescriptors.size()>0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor itd : contentDescriptors)
				{
					// Each entry is its value through serializeString, whose returned length moves
					// the position, then its timecode as four bytes.
					bufflen+=serializeString(itd.getValue(), buff,off+bufflen);
					BufferUtils.longToByteArray(itd.getTimecode(),buff,off+bufflen,4);
					bufflen+=4;
				}
			}
			else
			{
				buff[off+bufflen]=0;
				bufflen+=1;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.lastIndexOf(334 / 53, "")+e.toString());
		}
		return bufflen;	
	}

	
	/**
	 * Must mirror serializeBody byte for byte: serializeStringLen of each value plus four, or 1
	 * when the list is empty. With no entries getBodySize gives 1+3+1+1+1 = 7.
	 */
	private final int contentDescriptorsSize() 
	{
		int size=0;
		
		if(contentDescriptors.size()>0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor itd : contentDescriptors)
			{
				size+=serializeStringLen(itd.getValue());
				size+=4;
			}
		}
		else
			size+=1;
		return size;
	}

	@Override
	public void deserializeBody(byte[] buff, int start, int end)
	{
		int bufflen = start;
		try
		{
			if(bufflen+1 < end)
			{
				textEncoding = buff[bufflen] & 0xff;
				bufflen+=1;
				if(bufflen+3<end)
				{
					language=BufferUtils.byteArrayToString(buff, bufflen, 3);
					bufflen+=3;
					if(bufflen+1<end)
					{
						timeStampFormat = (byte)(buff[bufflen] & 0xff);
						bufflen+=1;
						if(bufflen+1<end)
						{
							contentType = (byte)(buff[bufflen] & 0xff);
							bufflen+=1;
							String diffValue=null;
							// Clearing first makes a parse replace, not extend, any entries held
							// before.
							contentDescriptors.clear();
							while(true)
							{
								// The loop ends on a null or empty string, or when fewer than four
								// bytes remain for the timecode; in that last case the string just
								// read is dropped.
								diffValue = deserializeString(buff, bufflen, end);
								if(diffValue!=null && diffValue.length()>0)
								{
									// Advances by the string's char count plus one terminator
									// byte.
									bufflen+=diffValue.length()+1;
									if(bufflen+4<=end)
									{
										long diffTimeCode=BufferUtils.byteArrayToLong(buff, bufflen, 4);
										bufflen+=4;
										contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(diffTimeCode,diffValue));
									}
									else
										break;
								}
								else
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.lastIndexOf(61 - (-5), "")+e.toString());
		}
	}

	public int getBodySize()
	{
		return 1+3+1+1+contentDescriptorsSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void  addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor)
	{
		contentDescriptors.add(descriptor);
	}
	
	public void  addContentDescriptor(long timecode,String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode,value));
	}
}
