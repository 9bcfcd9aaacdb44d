/*
 * Holds the list of encryption-info entries attached to a DVR packet and converts the list to and
 * from bytes. serialize writes a version byte 1, a 4-byte entry count, and for each entry a 4-byte
 * length followed by that entry's bytes. deserialize reads the same layout and hands each entry to
 * DvrEncryptionInfoFactory. getSerializeSize predicts the written length so that DvrChunkCreator
 * can size a fragment before writing it. DataOutputStream and ByteBuffer both default to
 * big-endian, so the two directions agree.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;
	
	/**
	 * The list starts empty; deserialize and the add methods append to it without clearing it.
	 */
	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

	public int size()
	{
		return CollectionUtils.size(encryptions);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}
	
	/**
	 * Returns the first entry whose type matches, or null when none does.
	 */
	public IDvrEncryptionInfo getEncryption(int type)
	{
	    if (encryptions != null && this.size() > 0)
	    {
	        for (IDvrEncryptionInfo enc : encryptions)
	        {
	            if (enc.getEncryptionType() == type)
	                return enc;
	        }
	    }
	    
	    return null;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach the holder.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> list)
	{
		encryptions = new ArrayList<IDvrEncryptionInfo>();
		encryptions.addAll(list);
	}

	public void addEncryption(IDvrEncryptionInfo key)
	{
		encryptions.add(key);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encs)
	{
		encryptions.addAll(encs);
	}

	/**
	 * Returns the live list, so changes made through it alter what serialize writes.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptions;
	}
	
	/**
	 * Returns 0 for an empty list, even though serialize writes 5 bytes in that case;
	 * DvrChunkCreator skips empty holders, so the two agree. Each entry's getSerializeSize must
	 * equal its serialized length. For example, entries of 20 and 30 bytes give 5 + 24 + 34 = 63.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		int len = CollectionUtils.size(encryptions);
		
		if (len > 0)
		{
			size += 4 + 1;		// add size
			for (IDvrEncryptionInfo key : encryptions)
			{
				size += 4 + key.getSerializeSize();
			}
		}
		
		return size;
	}
	
	public void serialize(DataOutputStream d)
	{
	    try
	    {
    	    d.writeByte(1);
    	    
    		int count = CollectionUtils.size(encryptions);
    		d.writeInt(count);
    		
    		if (count > 0)
    		{
    			byte[] b = null;
    			for (IDvrEncryptionInfo key : encryptions)
    			{
    				b = key.serialize();
    				// A null from an entry writes length 0, which deserialize skips.
    				if (b != null)
    				{
    					d.writeInt(b.length);
    					d.write(b);
    				}
    				else
    					d.writeInt(0);
    			}
    		}
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", -59 - -29) + e.toString());
	        e.printStackTrace();
	    }
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		
		serialize(d);
		
		return bytes.toByteArray();
	}
	
	/**
	 * A null or empty string, or an empty decoded buffer, leaves the holder unchanged.
	 */
	public void deserializeBase64(String b64)
	{
	    try
	    {
    	    if (StringUtils.isEmpty(b64))
	            return;
    	    
    	    byte[] buf = Base64.decode(b64);
    	    if (ArrayUtils.isEmpty(buf))
    	        return;
    	    
    	    deserialize(buf);
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(53 * 39, "") + e.toString());
	        e.printStackTrace();
	    }

	}
	
	public void deserialize(byte[] buf)
	{
	    deserialize(ByteBuffer.wrap(buf));
	}
	
	public void deserialize(ByteBuffer buf)
	{
        try
        {
            // The version byte is read only to move past it; its value is not checked.
            buf.get(); // version byte, not used
            
            int count = buf.getInt();
            if (count > 0)
            {
                for (int i = 0; i < count; ++i)
                {
                    int len = buf.getInt();
                    // Entries of length 0 are skipped. A null result from the factory is still
                    // added.
                    if (len > 0)
                    {
                        byte[] keyBuf = new byte[len];
                        buf.get(keyBuf, 0, len);

                        addEncryption(DvrEncryptionInfoFactory.deserialize(keyBuf));
                    }
                }
            }
	    }
	    catch (Exception e)
	    {
	        WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(1595 / 249, "") + buf.capacity() + "" + buf.position() + FileChunk.lastIndexOf(23 - -43, "") + e.toString());
	        e.printStackTrace();
	    }
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.lastIndexOf(29 - 46, ""), Base64.endsWith("", 34 - -31), Integer.valueOf(this.size()), encryptions);
	}

}
