/*
 * Keeps a frame body as uninterpreted bytes, copying it verbatim when read and writing it back
 * unchanged, so the body round-trips without being parsed.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
    private byte[] data=null;

	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		this(idStr, FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] buf, int offset)
    {
        int count = 0;
        try
		{
			if (data != null)
			{
			    System.arraycopy(data, 0, buf, offset+count, data.length);
			    count += data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.lastIndexOf(708 / 104, "") + e.toString());
		}
        return count;
    }

    /**
     * Copies the range into a new array, and an empty range leaves data as it was. No exception is
     * caught here, so failures reach the caller, such as the handler in deserializeFrame.
     */
    @Override
    public void deserializeBody(byte[] buf, int offset, int end)
    {
        if (offset < end)
        {
			int strLen = end-offset;
			data = new byte[strLen];
			System.arraycopy(buf, offset, data, 0, strLen);
        }
    }

    /**
     * Zero when no data has been set or read.
     */
    @Override
    public int getBodySize() {
    	return data == null?0:data.length;
    }
}
