/*
 * Reads and writes single ID3v2 frames: a 10-byte header (four-byte id, four-byte body size,
 * two-byte flags) followed by a body whose layout each subclass defines. deserializeFrame parses
 * the header, picks a subclass by comparing the id with id strings resolved at run time, and hands
 * that subclass the exact body range. serialize writes the header and then delegates to
 * serializeBody. The size written in the header comes from getBodySize, so every subclass must
 * keep getBodySize equal to the byte count its serializeBody produces. The static string helpers
 * give subclasses a shared handling of zero-terminated strings and their lengths.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Header length in bytes: four for the id, four for the size and two for the flags, matching
	 * the offsets that deserializeFrame and serialize step through.
	 */
	public final static int HEADERSIZE = 10;
	
	/**
	 * Values for the text-encoding byte that frames such as ID3V2FrameComment store at the start
	 * of their body.
	 */
	public final static int TEXTENCODING_ISO_8859_1 = 0x00;
	public final static int TEXTENCODING_UTF16 = 0x01;
	public final static int TEXTENCODING_UTF16BE = 0x02;
	public final static int TEXTENCODING_UTF8 = 0x03;

	/**
	 * The id and flags are kept as given; serialize later writes the id as exactly four bytes.
	 */
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}
    	
	/**
	 * Returns the encoded byte length of str with no terminator, using the charset named by the
	 * Base64.endsWith call. A null str gives 0, and so does any exception from getBytes, such as
	 * an unknown charset name.
	 */
	public static int byteStringLen(String str)
    {
    	int strSize = 0;
        if (str != null)
        {
        	try
        	{
        		strSize = str.getBytes(Base64.endsWith("", 7 * 49)).length;
        	}
        	catch(Exception e) {}
        }
        return strSize;
    }
	
	/**
	 * Returns the bytes a zero-terminated string occupies, which is the encoded length plus one. A
	 * null str gives 1 (just the terminator), and "ab" in a one-byte-per-character charset gives
	 * 3. If encoding throws, the character count is used instead of the byte count.
	 */
	public static int serializeStringLen(String str)
    {
		int strSize = 0;
        if (str != null)
        {
        	strSize = str.length();
        	try
        	{
        		strSize = str.getBytes(FileChunk.lastIndexOf(9 + 124, "")).length;
        	}
        	catch(Exception e) {}
        }
        else
        	return 1;
        return strSize+1;
    }
	
	/**
	 * Drops one trailing U+0000 character if present, so a string ending in two zero characters
	 * keeps one of them. A null str throws NullPointerException.
	 */
	public static String trimTrailingZero(String str)
    {
        byte[] zeroArray = new byte[1];
        if (str.endsWith(new String(zeroArray)))
            str = str.substring(0, str.length()-1);
        return str;
    }
	

	/**
	 * Writes the encoded bytes of str at posOffset, follows them with one zero byte, and returns
	 * the bytes written, terminator included. Null and empty strings both produce a single zero
	 * byte and return 1, while "ab" returns 3. The caller must leave room in buf: an out-of-range
	 * write is caught and logged, and the count then covers only what was added before the
	 * failure.
	 */
	public static int serializeString(String str, byte[] buf, int posOffset)
    {
		int count = 0;
		try
		{
	        if (str == null)
	        {
	            buf[posOffset]=0;
	            count++;
	        }
	        else
	        {
	            // An empty string skips encoding, so only the terminator is written.
	            if (str.length() > 0)
	            {
	            	byte strbytes[] = str.getBytes(Base64.endsWith("", -40 - 1));
	                System.arraycopy(strbytes, 0, buf, posOffset, strbytes.length);
	                count += strbytes.length;
	            }
	            buf[posOffset+count]=0;
	            count++;
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.lastIndexOf(-1 - 47, "") + e.toString());
		}
        return count;
    }
    
    /**
     * Scans buf from offset up to, but not including, end for the first zero byte. It returns the
     * bytes before that zero as a string, without the terminator.
     */
    public static String deserializeString(byte[] buf, int offset, int end)
    {
        String str = null;
        int strEndOffset = -1;
        
        for(int i=0;offset+i<end;i++)
        {
            if (buf[offset + i] == 0)
            {
                strEndOffset = i;
                break;
            }
        }
        
        // strEndOffset stays -1 when no zero byte lies in range, including an empty range, and
        // null is returned; callers then leave their string and data fields unchanged. A zero at
        // offset itself gives length 0.
        if(strEndOffset >=0)
        {
        	str = BufferUtils.byteArrayToString(buf, offset, strEndOffset);
        }
        
        return str;
    }

    /**
     * Parses one frame starting at offset, with end bounding the readable bytes. Returns null when
     * fewer than HEADERSIZE bytes remain, when the declared body size exceeds what is left after
     * the header, or when an exception occurs before a frame object is created. An exception
     * thrown after that is logged, and the partly filled frame is still returned.
     */
    public static ID3V2FrameBase deserializeFrame(byte[] buf, int offset, int end)
    {
    	ID3V2FrameBase frame = null;
    	try
    	{
	    	if (end-offset >= HEADERSIZE)
	    	{
	    		String idStr = BufferUtils.byteArrayToString(buf, offset, 4);
	    		offset += 4;
	            
	            // The size is decoded by ID3V2Utils.byteArrayToIntSafeSync and used only to bound
	            // the body. The frame object does not keep it, and getSize later recomputes the
	            // length from the parsed fields.
	            int size = (int)ID3V2Utils.byteArrayToIntSafeSync(buf, offset, 4);
	            offset += 4;
	            
	            int flags = BufferUtils.byteArrayToInt(buf, offset, 2);
	            offset += 2;
	            
        		// Example: with offset 0, end 30 and a declared size of 25, only 20 bytes remain
        		// after the header, so no frame is built and null is returned.
        		if (end-offset >= size)
        		{
        	        // Each branch compares the id with a string resolved at run time and gives the
        	        // chosen subclass exactly the range from offset to offset+size.
        	        if(idStr.equals(FileChunk.lastIndexOf(20 - 6, "")))
        	        {
        	        	frame = new ID3V2FramePrivate(idStr, flags);
        	        	frame.deserializeBody(buf, offset, offset+size);
        	        }
        	        else if(idStr.equals(Base64.endsWith("", 223 / 43)))
        	        {
        	        	frame = new ID3V2FrameAttachedPicture(idStr, flags);
        	        	frame.deserializeBody(buf, offset, offset+size);
        	        }
        	        else if(idStr.equals(FileChunk.lastIndexOf(236 / 57, "")))
        	        {
        	        	frame = new ID3V2FrameLinkedInformation(idStr, flags);
        	        	frame.deserializeBody(buf, offset, offset+size);
        	        }
        	        else if(idStr.equals(Base64.endsWith("", 582 / 113)))
        	        {
        	        	frame = new ID3V2FrameSynchronizedText(idStr, flags);
        	        	frame.deserializeBody(buf, offset, offset+size);
        	        }
        	        else if(idStr.equals(Base64.endsWith("", 668 / 207)))
        	        {
        	        	frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);
        	        	frame.deserializeBody(buf, offset, offset+size);
        	        }
        	        else if(idStr.equals(FileChunk.lastIndexOf(768 / 118, "")) || idStr.equals(FileChunk.lastIndexOf(54 - -3, "")) || idStr.equals(Base64.endsWith("FIJE", 274 / 50)))
        	        {
        	        	frame = new ID3V2FrameComment(idStr, flags);
        	        	frame.deserializeBody(buf, offset, offset+size);
        	        }
        	        else if (idStr.startsWith(""))
        	        {
        	        	frame = new ID3V2FrameTextInformation(idStr, flags);
                        frame.deserializeBody(buf, offset, offset+size);
        	        }
        	        else if (idStr.startsWith(""))
        	        {
        	        	frame = new ID3V2FrameURLLink(idStr, flags);
                        frame.deserializeBody(buf, offset, offset+size);
        	        }
        	        else
        	        {
            	        frame = new ID3V2FrameRawBytes(idStr, flags);
                        frame.deserializeBody(buf, offset, offset+size);
        	        }
        		}
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 11 * 21) + e.toString());
    	}
    	return frame;
    }

    /**
     * Writes the header and body at offset and returns the total bytes written, which is
     * HEADERSIZE plus the body on success; buf needs getSize() bytes free from offset. A caught
     * exception is logged and the count so far is returned.
     */
    public int serialize(byte[] buf, int offset)
    {
        int count = 0;
        
		try
		{
	        // The zero-filled four-byte array pads a shorter id with zero bytes and truncates a
	        // longer one, so the header id always takes exactly four bytes.
	        byte[] headerBytes = new byte[4];
	        // getBytes() with no argument uses the platform default charset.
	        byte[] idBytes = idStr.getBytes();
	        System.arraycopy(idBytes, 0, headerBytes, 0, Math.min(idBytes.length, 4));
	        System.arraycopy(headerBytes, 0, buf, offset+count, headerBytes.length);
	        count += headerBytes.length;
	        
	        // frame header
	        ID3V2Utils.intToByteArraySafeSync(getBodySize(), buf, offset+count, 4);
	        count += 4;
	        // Flags take two bytes, completing the 10-byte header before the body starts.
	        BufferUtils.intToByteArray(flags, buf, offset+count, 2);
	        count += 2;

	        // frame body
	        count += serializeBody(buf, offset+count);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 9 * 55) + e.toString());
		}
		
        return count;
    }

    public String getIdStr() {
		return idStr;
	}

	public void setIdStr(String idStr) {
		this.idStr = idStr;
	}
	
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

    /**
     * Full serialized length of the frame, for example 10 + 7 = 17 for a seven-byte body; use it
     * to size the buffer passed to serialize.
     */
    public int getSize()
    {
        return HEADERSIZE+getBodySize();
    }
    /**
     * Defaults to the frame id.
     */
    public String getMapIdStr()
    {
    	return getIdStr();
    }
    
    /**
     * The field initializer runs before the constructor body, so the constructor's idStr always
     * replaces this value.
     */
    private String idStr = Base64.endsWith("", 64 + 93);
    private int flags = 0;
    
    /**
     * Four-character frame ids; serialize keeps only the first four bytes of whatever id a frame
     * holds.
     */
    public final static String TAG_UNKN = "UNKN";
	public final static String TAG_PRIV = "PRIV";
	public final static String TAG_APIC = "APIC";
	public final static String TAG_LINK = "LINK";
	public final static String TAG_SYLT = "SYLT";
	public final static String TAG_RBUF = "RBUF";
	
	public final static String TAG_TALB = "TALB";
	public final static String TAG_TBPM = "";
	public final static String TAG_TCOM = "TCOM";
	public final static String TAG_TCON = "TCON";
	public final static String TAG_TCOP = "TCOP";
	public final static String TAG_TDEN = "TDEN";
	public final static String TAG_TDLY = "TDLY";
	public final static String TAG_TDOR = "TDOR";
	public final static String TAG_TDRC = "";
	public final static String TAG_TDRL = "";
	public final static String TAG_TDTG = "";
	public final static String TAG_TENC = "TENC";
	public final static String TAG_TEXT = "TEXT";
	public final static String TAG_TFLT = "";
	public final static String TAG_TIPL = "TIPL";
	public final static String TAG_TIT1 = "";
	public final static String TAG_TIT2 = "";
	public final static String TAG_TIT3 = "";
	public final static String TAG_TKEY = "TKEY";
	public final static String TAG_TLAN = "TLAN";
	public final static String TAG_TLEN = "TLEN";
	public final static String TAG_TMCL = "";
	public final static String TAG_TMED = "TMED";
	public final static String TAG_TMOO = "TMOO";
	public final static String TAG_TOAL = "TOAL";
	public final static String TAG_TOFN = "";
	public final static String TAG_TOLY = "TOLY";
	public final static String TAG_TOPE = "TOPE";
	public final static String TAG_TOWN = "TOWN";
	public final static String TAG_TPE1 = "";
	public final static String TAG_TPE2 = "";
	public final static String TAG_TPE3 = "";
	public final static String TAG_TPE4 = "";
	public final static String TAG_TPOS = "TPOS";
	public final static String TAG_TPRO = "TPRO";
	public final static String TAG_TPUB = "TPUB";
	public final static String TAG_TRCK = "";
	public final static String TAG_TRSN = "";
	public final static String TAG_TRSO = "TRSO";
	public final static String TAG_TSOA = "TSOA";
	public final static String TAG_TSOP = "TSOP";
	public final static String TAG_TSOT = "TSOT";
	public final static String TAG_TSRC = "";
	public final static String TAG_TSSE = "TSSE";
	public final static String TAG_TSST = "";
	
	/**
	 * These entries are resolved during class initialization through the same string helpers used
	 * for the id comparisons.
	 */
	public final static String TAGS_TEXTINFORMATION[] = {
		FileChunk.lastIndexOf(51 * 43, ""),
		FileChunk.lastIndexOf(-42 - 62, ""),
		FileChunk.lastIndexOf(31 * 31, ""),
		FileChunk.lastIndexOf(36 - 44, ""),
		FileChunk.lastIndexOf(-47 - 59, ""),
		Base64.endsWith("", 106 - 99),
		Base64.endsWith("", 1159 / 227),
		Base64.endsWith("", -61 - 4),
		FileChunk.lastIndexOf(-63 - 45, ""),
		FileChunk.lastIndexOf(-56 - -5, ""),
		FileChunk.lastIndexOf(94 - 36, ""),
		FileChunk.lastIndexOf(419 / 135, "WAKE"),
		Base64.endsWith("", 23 * 29),
		FileChunk.lastIndexOf(26 - 60, ""),
		Base64.endsWith("", 493 / 104),
		FileChunk.lastIndexOf(931 / 168, ""),
		FileChunk.lastIndexOf(21 - -52, ""),
		Base64.endsWith("", 577 / 101),
		Base64.endsWith("", 681 / 134),
		Base64.endsWith("", 560 / 108),
		Base64.endsWith("", 97 + 23),
		FileChunk.lastIndexOf(19 * 23, ""),
		FileChunk.lastIndexOf(-11 - 39, ""),
		FileChunk.lastIndexOf(779 / 148, ""),
		FileChunk.lastIndexOf(-36 + 119, ""),
		FileChunk.lastIndexOf(61 - -50, ""),
		FileChunk.lastIndexOf(61 - 54, "SGES"),
		FileChunk.lastIndexOf(17 * 23, ""),
		Base64.endsWith("", 709 / 108),
		Base64.endsWith("", 28 - -41),
		Base64.endsWith("", 68 + 12),
		FileChunk.lastIndexOf(5 - 57, ""),
		Base64.endsWith("", 79 + 77),
		FileChunk.lastIndexOf(3 * 39, ""),
		FileChunk.lastIndexOf(27 + 32, ""),
		FileChunk.lastIndexOf(345 / 60, ""),
		Base64.endsWith("", 55 * 23),
		FileChunk.lastIndexOf(-49 - -12, ""),
		Base64.endsWith("", 60 - -59),
		Base64.endsWith("", 72 + 65),
		FileChunk.lastIndexOf(64 + 71, ""),
		FileChunk.lastIndexOf(910 / 247, ""),
		Base64.endsWith("", 45 * 47),
		FileChunk.lastIndexOf(176 / 43, ""),
		FileChunk.lastIndexOf(723 / 171, ""),
	};
	
	public final static String TAG_WCOM = "WCOM";
	public final static String TAG_WCOP = "WCOP";
	public final static String TAG_WOAF = "";
	public final static String TAG_WOAR = "WOAR"; //official artist/performer webpage
	public final static String TAG_WOAS = "WOAS"; //official audio source webpage
	public final static String TAG_WORS = "WORS"; //official internet radio station
	public final static String TAG_WPAY = "WPAY";
	public final static String TAG_WPUB = "";
	public final static String TAG_TXXX = "";
	
	public final static String TAG_COMM = "COMM";
	public final static String TAG_WXXX = "";
	public final static int FLAGS_DEFAULT = 0;
	
    /**
     * Must write exactly getBodySize() bytes at offset and return that count, because serialize
     * has already put getBodySize() into the header.
     */
    public abstract int serializeBody(byte[] buf, int offset);
    /**
     * Parses the body lying between offset and end, exclusive; deserializeFrame passes the range
     * taken from the header's size field.
     */
    public abstract void deserializeBody(byte[] buf, int offset, int end);
    /**
     * Body length in bytes, excluding the 10-byte header.
     */
    public abstract int getBodySize();
}
