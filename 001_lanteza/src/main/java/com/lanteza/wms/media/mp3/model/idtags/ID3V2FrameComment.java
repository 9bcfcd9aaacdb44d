/*
 * Models a comment-style frame whose body is one text-encoding byte, then a zero-terminated
 * description, then the value running to the end of the body with no terminator. serializeBody,
 * deserializeBody and getBodySize follow this same layout, so changing one means changing all
 * three.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
    /**
     * Written and read back as the first body byte; defaults to 0x03.
     */
    private int textEncoding = TEXTENCODING_UTF8;
    private String description = null;
    private String value = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		this(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		this(Base64.endsWith("", 57 * 53), FLAGS_DEFAULT);
	}
	
	/**
	 * Returns the bytes written: 1, plus the description with its terminator, plus the value
	 * bytes. A caught exception is logged and the partial count returned.
	 */
	@Override
	public int serializeBody(byte[] buf, int offset)
    {
        int count = 0;
    
        try
        {
            buf[offset+count] = (byte)(textEncoding & 0xFF);
            count++;
            
            count += serializeString(description, buf, offset+count);
    
            // A null value writes nothing, leaving a body of the encoding byte plus the
            // description.
            if (value != null)
            {
            	byte strbytes[] = value.getBytes(FileChunk.lastIndexOf(-46 - 48, ""));
                System.arraycopy(strbytes, 0, buf, offset+count, strbytes.length);
                count += strbytes.length;
            }
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 68 + 82) + e.toString());
		}
    
        return count;
    }

    /**
     * Needs at least two bytes (offset+1 < end), and shorter bodies leave all fields as they were.
     * If no zero byte ends the description, textEncoding is already replaced but description and
     * value keep their previous values.
     */
    @Override
    public void deserializeBody(byte[] buf, int offset, int end)
    {
    	try
    	{
	        if (offset+1 < end)
	        {
	            int t = (int)buf[offset+0];
	            textEncoding = t & 0xFF;
	            offset += 1;
	            
	            String _description = deserializeString(buf, offset, end);
	            if (_description != null)
	            {
	                description = _description;
	                // Advancing by length()+1 skips the description and its zero terminator.
	                offset += _description.length()+1;
	                
	                int strLen = end-offset;
	                // An empty remainder leaves value unchanged.
	                if (strLen > 0) {
	                    value = BufferUtils.byteArrayToString(buf, offset, strLen);
	                	offset += strLen;
	                }
	            }
	        }
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.lastIndexOf(40 - -42, "") + e.toString());
		}
    }
    
    /**
     * Example: description "ab" and value "xyz" in a one-byte-per-character charset give 1 + 3 + 3
     * = 7.
     */
    @Override
    public int getBodySize()
    {
    	return 1+serializeStringLen(description)+byteStringLen(value);
    }

    public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String owner) {
		this.description = owner;
	}
}
