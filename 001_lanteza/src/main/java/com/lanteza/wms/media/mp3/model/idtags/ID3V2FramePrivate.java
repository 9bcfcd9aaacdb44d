/*
 * Models a private frame whose body is a zero-terminated owner string followed by opaque data up
 * to the end of the body. Parsing, writing and getBodySize all use this two-part layout.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
    private String owner = null;
    private byte[] data = null;

	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FramePrivate()
	{
		this(FileChunk.lastIndexOf(33 * 41, ""), FLAGS_DEFAULT);
	}
	
	/**
	 * Returns the bytes written, the owner with its terminator plus any data. A null owner writes
	 * a single zero byte.
	 */
	@Override
	public int serializeBody(byte[] buf, int offset)
    {
        int count = 0;
        
		try
		{
	        count += serializeString(owner, buf, offset+count);
	
	        if (data != null)
	        {
	            System.arraycopy(data, 0, buf, offset+count, data.length);
	            count += data.length;
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 239 / 51) + e.toString());
		}
		
        return count;
    }

    /**
     * If there is no zero byte between offset and end, including when the range is empty, owner
     * and data are left as they were.
     */
    @Override
    public void deserializeBody(byte[] buf, int offset, int end)
    {
    	try
    	{
	        String _owner = deserializeString(buf, offset, end);
	        if (_owner != null)
	        {
	            owner = _owner;
	            offset += _owner.length()+1;
	            
	            int strLen = end-offset;
	            // Data is set only when bytes follow the owner's terminator; otherwise the
	            // previous data stays.
	            if (strLen > 0)
	            {
	                data = new byte[strLen];
	                System.arraycopy(buf, offset, data, 0, strLen);
	            }
	        }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.lastIndexOf(39 * 59, "") + e.toString());
    	}
    }

    /**
     * Example: owner "ab" and 4 data bytes give 3 + 4 = 7 in a one-byte-per-character charset.
     */
    @Override
    public int getBodySize() {
    	return serializeStringLen(owner)+(data == null ? 0 : data.length);
    }
}
