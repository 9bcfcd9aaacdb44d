/*
 * Models a linked-information frame whose body is a four-byte frame identifier, then a
 * zero-terminated URL, then raw data running to the end of the body. serializeBody writes the
 * three parts in that order, deserializeBody reads them back in the same order, and getBodySize
 * adds up the same three sizes for the header.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
    /**
     * Held as a long but written and read as four bytes.
     */
    private long frameIdentifier = 0;
    private String url=null;
    private byte[] data=null;

	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		this(FileChunk.lastIndexOf(-40 - -54, ""), FLAGS_DEFAULT);
	}
	
	/**
	 * Returns the bytes written: 4, plus the URL with its terminator, plus the data. A caught
	 * exception is logged and the partial count returned.
	 */
	@Override
	public int serializeBody(byte[] buf, int offset)
    {
        int count = 0;
    
		try
		{
	        BufferUtils.longToByteArray(frameIdentifier, buf, offset+count, 4);
	        count += 4;
	        
	        count += serializeString(url, buf, offset+count);
	
	        if (data != null)
	        {
	            System.arraycopy(data, 0, buf, offset+count, data.length);
	            count += data.length;
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 46 - -50) + e.toString());
		}
		
        return count;
    }

    @Override
    public void deserializeBody(byte[] buf, int offset, int end)
    {
		try
		{
	        // Requires at least five bytes (offset+4 < end), which is the identifier plus a
	        // terminator; shorter bodies leave every field unchanged.
	        if (offset+4 < end)
	        {
	            frameIdentifier = BufferUtils.byteArrayToLong(buf, offset, 4);
	            offset += 4;
	            
	            // If no zero byte follows, url and data keep their previous values even though
	            // frameIdentifier has already been replaced.
	            String _url = deserializeString(buf, offset, end);
	            if (_url != null)
	            {
	                url = _url;
	                offset += _url.length()+1;
	                
	                int strLen = end-offset;
	                if (strLen > 0)
	                {
	                    // The data is copied out of buf into a new array.
	                    data = new byte[strLen];
	                    System.arraycopy(buf, offset, data, 0, strLen);
	                	offset += strLen;
	                }
	            }
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.lastIndexOf(57 * 9, "") + e.toString());
		}
    }

    /**
     * Example: url "ab" and 3 data bytes give 4 + 3 + 3 = 10 in a one-byte-per-character charset.
     */
    @Override
    public int getBodySize()
    {
    	return 4+serializeStringLen(url)+(data == null?0:data.length);
    }

    /**
     * Reads and writes the same url field as getURL and setURL.
     */
    public String getDescription() {
		return url;
	}

	public void setDescription(String url) {
		this.url = url;
	}


	public long getFrameIdentifier() {
		return frameIdentifier;
	}


	public void setFrameIdentifier(long frameIdentifier) {
		this.frameIdentifier = frameIdentifier;
	}
	

	public String getURL() {
		return url;
	}
	
	public void setURL(String url) {
		this.url = url;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
