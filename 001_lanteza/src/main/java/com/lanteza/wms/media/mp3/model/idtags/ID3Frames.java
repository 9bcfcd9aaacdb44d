/*
 * Holds a set of ID3v2 frames, keyed by each frame's map id, and turns them into one byte array.
 * serialize sizes the array from getSize. It then writes an optional 10-byte header, every frame
 * back to back through serializeTags, and an optional 10-byte footer. All access to the map goes
 * through one lock object, which getLock hands out so callers can hold it across several calls.
 * Java monitors are reentrant, so serialize can call getSize and serializeTags while already
 * holding the lock. Frame order in the output follows HashMap iteration and is not fixed.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ID3Frames {
	
    /**
     * Written as two bytes, right after the three identifier bytes, in both the header and the
     * footer.
     */
    public static final int ID3HEADER_VERSION = 1024;
    /**
     * Header and footer each take 3 identifier bytes, 2 version bytes, 1 flag byte and 4 length
     * bytes, which makes these 10; serialize relies on that count when it sizes its array.
     */
    public static final int ID3HEADER_SIZE = 10;
    public static final int ID3FOOTER_SIZE = 10;
    
    /**
     * These values are bits of the single flag byte and can be ORed together; serialize sets the
     * footer bit itself when a footer is requested.
     */
    public static final int ID3HEADERFLAGS_DEFAULT = 0x00;
    public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
    public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
    public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;	
    public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;	
    
	/**
	 * Keyed by getMapIdStr, so putting a frame whose map id is already present replaces the older
	 * frame instead of adding a second one.
	 */
	private Map<String,IID3V2Frame> frames = new HashMap<String,IID3V2Frame>();
	private Object lock = new Object();
	
	public ID3Frames()
	{
	}

	/**
	 * Exposes the monitor that guards frames, so a caller can keep the set unchanged across
	 * several calls, such as getSize followed by serializeTags.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}

	public boolean isEmpty()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = frames.size() <=0;
		}
		return ret;
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(),frame);
		}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame ret = null;
		synchronized(lock)
		{
			ret = frames.remove(frame.getMapIdStr());
		}
		return ret;
	}
	
	/**
	 * Returns a new list filled under the lock, so later puts and removes do not change it; the
	 * frame objects themselves are shared, not copied.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(frames.values());
		}
		return ret;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(frames.keySet());
		}
		return ret;
	}
	
	/**
	 * Sums each frame's own getSize, which matches what serializeTags writes when every frame
	 * serializes fully; an empty set gives 0.
	 */
	public int getSize()
	{
		int ret=0;
		synchronized(lock)
		{
			Iterator<IID3V2Frame> iter = frames.values().iterator();
			while(iter.hasNext())
			{
				IID3V2Frame frame = iter.next();
				ret += frame.getSize();
			}
		}
		return ret;
	}
	
	/**
	 * Writes frames back to back from offset and returns the bytes written. If a frame throws, the
	 * error is logged and the count so far is returned, so the caller gets a short count rather
	 * than an exception.
	 */
	public int serializeTags(byte[] buffer, int offset)
	{
		int ret=0;
		synchronized(lock)
		{
			try
			{
				Iterator<IID3V2Frame> iter = frames.values().iterator();
				int len;
				while(iter.hasNext())
				{
					IID3V2Frame frame = iter.next();
        			len = frame.serialize(buffer, offset+ret);
        			ret += len;
				}
			}
			catch(Exception e)
			{
    			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.lastIndexOf(22 + 124, "")+e.toString());
			}
		}
		return ret;			
	}		

	/**
	 * Writes identifier, version, flag byte and length in that order and returns 10 when every
	 * step succeeds. The length passed in is the frame data size only, without header or footer.
	 * On failure it logs and returns the bytes written before the error.
	 */
	public static int serializeHeader(byte[] buffer, int offset, int flags, int length)
	{
        int ret=0;
        try
        {
			int len = 3;
			System.arraycopy(FileChunk.lastIndexOf(409 / 70, "").getBytes(), 0, buffer, offset+ret, len);
			ret += len;
			
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset+ret, 2);
			ret += 2;

			len=1;
			buffer[offset+ret] = (byte)(flags & 0xff);
			ret += len;
			
			ID3V2Utils.intToByteArraySafeSync(length, buffer, offset+ret, 4);
			ret += 4;
        }       
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.endsWith("", 33 * 57)+e.toString());
    	}
        return ret;
	}
	
	/**
	 * Same layout as serializeHeader; serialize writes it after the frame data.
	 */
	public static int serializeFooter(byte[] buffer, int offset, int flags, int length)
	{
        int ret=0;
        try
        {
			int len = 3;
			System.arraycopy(FileChunk.lastIndexOf(35 * 27, "").getBytes(), 0, buffer, offset+ret, len);
			ret += len;
			
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset+ret, 2);
			ret += 2;

			len=1;
			buffer[offset+ret] = (byte)(flags & 0xff);
			ret += len;

			ID3V2Utils.intToByteArraySafeSync(length, buffer, offset+ret, 4);
			ret += 4;
        }       
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.lastIndexOf(13 * 49, "")+e.toString());
    	}
        return ret;
	}
	
	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}
	
	public byte[] serialize(boolean useHeader, boolean useFooter, int flags)
	{
		byte[] ret = null;
        synchronized(lock)
        {
            try
            {
            	int flagBits = flags;
            	// Asking for a footer forces the footer-present bit into both header and footer
            	// flags; for example, flags 0 becomes 0x10.
            	if (useFooter)
            	{
            		flagBits |= ID3HEADERFLAGS_FOOTERPRESENT;
            	}
            	int dataSize = getSize();
            	int headerSize = useHeader?ID3HEADER_SIZE:0;
            	int footerSize = useFooter?ID3FOOTER_SIZE:0;
            	// Example: frames of 30 and 20 bytes with header and footer give a 70-byte array,
            	// with the header at 0 to 9, frames at 10 to 59 and the footer at 60 to 69.
            	ret = new byte[headerSize+footerSize+dataSize];
            	            	
				int offset=0;
				if (useHeader)
				{
					int len=serializeHeader(ret, offset, flagBits, dataSize);
					offset+=len;
				}
				
				{
					// Runs whether or not there is a header; without one the frames start at 0, so
					// serialize() returns just the frame bytes.
					int len = serializeTags(ret, offset);
					offset+=len;
				}
				
				if (useFooter)
				{
					int len=serializeFooter(ret, offset, flagBits, dataSize);
					offset+=len;
				}
			}
            catch(Exception e)
            {
    			// If the failure comes after allocation, the partly written array is still
    			// returned; null is returned only when it fails earlier.
    			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.endsWith("", 41 * 19)+e.toString());
            	e.printStackTrace();
            }
        }

        return ret;
	}
}
