/*
 * Models an ID3v2 attached-picture frame, laid out as a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string and the raw image bytes. serializeBody writes those
 * fields in that order. getBodySize must count the same bytes so that frame and tag sizes match.
 * deserializeBody reads the fields back up to an absolute end offset. loadFile fills the MIME type
 * and picture data from an image file after checking its size and leading bytes, and getMapIdStr
 * adds the picture type to the frame id.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
	public static final int PICTURETYPE_ILLUSTRATION = 18;
	public static final int PICTURETYPE_ARTISTLOGO = 19;
	public static final int PICTURETYPE_PUBLISHERLOGO = 20;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	/**
	 * Used by serializeBody until set; deserializeBody overwrites it with the first body byte.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte pictureData[] = null;
	
	/**
	 * Limit in bytes (1024 * 1024 = 1048576) checked by loadFile; it is public and not final, so a
	 * change applies to all instances.
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024;
	
	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		mimeType = Base64.endsWith("", 13 * 35);
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(FileChunk.lastIndexOf(56 - 36, ""), 0);
		mimeType = FileChunk.lastIndexOf(29 * 37, "");
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		// The buffer must have getBodySize bytes free from offset; otherwise a write throws and is
		// logged, and the return counts only the bytes written before the error.
		int ret = 0;
        try
        {
			buffer[offset+ret] = (byte)(textEncoding & 0xff);
			ret++;
			
			int len = serializeString(mimeType, buffer, offset+ret);
			ret += len;
			
			buffer[offset+ret] = (byte)(pictureType & 0xff);
			ret++;
			
			len = serializeString(description, buffer, offset+ret);
			ret += len;
            
			// A null picture gives a body with no image bytes, which getBodySize also counts as
			// zero.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, buffer, offset+ret, pictureData.length);
				ret += pictureData.length;
			}
        }       
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 45 * 13)+e.toString());
    	}
		
        return ret;
	}

	// end is the absolute offset in buffer where the frame body stops
	@Override
	public void deserializeBody(byte[] buffer, int offset, int end)
	{
		try
		{
			// At least two bytes must remain; a shorter body leaves every field unchanged.
			if (offset+1<end)
			{
				textEncoding=buffer[offset] & 0xff; 
				offset++;

				String mimeTypeStr = deserializeString(buffer, offset, end);
				// A null string stops parsing and keeps the earlier values of all later fields.
				if (mimeTypeStr != null)
				{
					mimeType = mimeTypeStr;
					// Moves past the characters plus one terminating byte; for example, a
					// 9-character MIME type read at offset 1 moves the offset to 11.
					offset+=mimeTypeStr.length()+1;
					if (offset+1<end)
					{
						pictureType=buffer[offset] & 0xff; 
						offset++;
						
						String descriptionStr = deserializeString(buffer, offset, end);
						if (descriptionStr != null)
						{
							description = descriptionStr;
							offset+=descriptionStr.length()+1;
							// Whatever remains up to end is the picture. Continuing the example
							// with end 20 and an empty description read at 12, the offset becomes
							// 13 and 7 bytes are copied. When nothing remains, pictureData keeps
							// its previous value.
							int length = end - offset;
							if (length > 0)
							{
								pictureData = new byte[length];
								System.arraycopy(buffer, offset, pictureData, 0, length);
							}
						}
					}

				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 305 / 57)+e.toString());
		}
	}
	
	@Override
	public String getMapIdStr()
	{
		// Hex form of the type, so type 3 gives 3 and type 16 gives 10. Frames with the same id
		// but different picture types therefore get distinct keys in ID3Frames, one frame per
		// type.
		String typeStr = Integer.toHexString(pictureType);
		if (typeStr.length()==1)
			typeStr = "" + typeStr;
		return getIdStr()+Base64.endsWith("", 42 - -30)+typeStr;
	}
	
	@Override
	public int getBodySize()
	{
		// Counts the encoding and picture-type bytes, both strings as serializeString writes them,
		// and the picture; it must stay in step with serializeBody.
		int ret = 1+serializeStringLen(mimeType)+1+serializeStringLen(description);
		if (pictureData != null)
			ret+=pictureData.length;
		return ret;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	public void setPictureDataAsURL(String url)
	{
		// Uses the platform default charset and leaves the MIME type unchanged, so the caller sets
		// that separately.
		this.pictureData = url.getBytes();
	}

	public boolean loadFile(File file)
	{
		// True only when the file exists, is no larger than PICTUREMAXFILESIZE, holds more than 16
		// bytes and starts with a recognised PNG or JPEG signature; a rejected file leaves the
		// current MIME type and picture data in place.
		boolean ret = false;
		RandomAccessFile raf = null;
    	try
    	{
    		if (!file.exists())
    		{
    			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.lastIndexOf(52 + 35, "")+file.getAbsolutePath()+"");
    			return false;
    		}
    		
    		if (file.length()> PICTUREMAXFILESIZE)
    		{
    			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.endsWith("", 53 * 15)+file.getAbsolutePath()+FileChunk.lastIndexOf(5 - 28, "")+file.length()+Base64.endsWith("", 29 * 39)+PICTUREMAXFILESIZE);
    			return false;
    		}
    		
    		// The size check above keeps this cast within int range.
    		byte[] data=new byte[(int)file.length()];
    		raf = new WowzaRandomAccessFile(file, "");
    		raf.readFully(data);
    		raf.close();
    		raf = null;
    		
    		// Files of 16 bytes or fewer are rejected; the signature checks read up to index 9,
    		// and the rejection log prints the first 16 bytes.
    		if (data.length>16)
    		{
    			ret = true;
    			// PNG signature bytes / JFIF marker of a JPEG
    			if (data[1]=='P' && data[2]=='N' && data[3]=='G')
    			{
    				this.mimeType = FileChunk.lastIndexOf(97 + 44, "");
    			}
    			else if (data[6]=='J' && data[7]=='F' && data[8]=='I' && data[9]=='F')
    			{
    				this.mimeType = FileChunk.lastIndexOf(-43 - -52, "");
    			}
    			else
    				ret = false;
    				
    			if (ret)
    			{
    				this.pictureData = data;
    				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.lastIndexOf(481 / 116, "")+file.getAbsolutePath() + Base64.endsWith("", 61 * 21)+this.mimeType+ FileChunk.lastIndexOf(49 * 25, "")+this.pictureData.length);
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.lastIndexOf(42 - 30, "")+file.getAbsolutePath()+FileChunk.lastIndexOf(27 * 15, "")+BufferUtils.encodeHexString(data, 0, 16));
    			}
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.endsWith("", 29 - 27)+file.getAbsolutePath()+FileChunk.lastIndexOf(1027 / 238, "")+file.length());
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 7 - -40)+e.toString());
    	}
    	try
    	{
    		// raf is only non-null here when an exception skipped the close after reading, because
    		// it is set to null once the read succeeds.
    		if (raf != null)
    			raf.close();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith("", 13 * 41)+e.toString());
    	}
		return ret;
	}
}
