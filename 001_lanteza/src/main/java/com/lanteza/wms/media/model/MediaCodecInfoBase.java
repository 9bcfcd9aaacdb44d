package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

/**
 * Contains codec info common to all tracks or codec types
 */
public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;
	
	/**
	 * Perform a deep copy
	 * @param src src to copy
	 */
	public void deepCopy(MediaCodecInfoBase src)
	{
		type = src.type;
		codecId = src.codecId;
		codecConfig = null;
		if (src.codecConfig != null)
		{
			codecConfig = new byte[src.codecConfig.length];
			System.arraycopy(src.codecConfig,0,codecConfig,0,codecConfig.length);
		}
	}
	
	/**
	 * Compare this object against another object
	 * @param mediaCodecInfo the object to compare this against
	 */
	public boolean equals(MediaCodecInfoBase mediaCodecInfo)
	{
		if (mediaCodecInfo == null)
			return false;
		
		return 
			type == mediaCodecInfo.type && 
			codecId == mediaCodecInfo.codecId && 
			Arrays.equals(codecConfig,mediaCodecInfo.codecConfig);
	}
	
	@Override
	public int hashCode(){
		int hashCode = 17;
		hashCode=31*hashCode+type;
		hashCode=31*hashCode+codecId;
		hashCode=31*hashCode+Arrays.hashCode(codecConfig);
		return hashCode;
	}
	
	/**
	 * Sets media type.
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Gets media type for this object.
	 * @return media type for the given object
	 */
	public int getType()
	{
		return type;
	}
	
	/**
	 * Returns true if this is an audio object
	 * @return true if this is an audio object
	 */
	public boolean isAudio()
	{
		return type==8;
	}

	/**
	 * Returns true if this is a video object
	 * @return true if this is a video object
	 */
	public boolean isVideo()
	{
		return type==9;
	}

	/**
	 * Get codec id.
	 * @return codecId
	 */
	public int getCodecId()
	{
		return codecId;
	}
	
	/**
	 * Sets codecId
	 */
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	

	/**
	 * Gets codec configuration data
	 * @return codecConfig
	 */
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	
	/**
	 * Set codec configuration data
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	public int getSerializeSize()
	{
		return 9+(3+(codecConfig!=null?codecConfig.length:0));
	}
	
	public int serialize(byte[] buf, int ptr)
	{
		buf[ptr] = 2; // buffer format version
		ptr++;
		
		BufferUtils.intToByteArray(type,buf,ptr,4);
		ptr += 4;
		
		BufferUtils.intToByteArray(codecId,buf,ptr,4);
		ptr += 4;
		
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length,buf,ptr,3);
			ptr += 3;
			System.arraycopy(codecConfig,0,buf,ptr,codecConfig.length);
			ptr += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0,buf,ptr,3);
			ptr += 3;
		}
		
		return ptr;
	}
	
	public int deserialize(byte[] buf, int ptr, int size)
	{
		version = buf[ptr];
		ptr++;

		type = BufferUtils.byteArrayToInt(buf,ptr,4);
		ptr += 4;
		
		codecId = BufferUtils.byteArrayToInt(buf,ptr,4);
		ptr += 4;
		
		int codecCfgLen = BufferUtils.byteArrayToInt(buf,ptr,3);
		ptr += 3;
		
		if (codecCfgLen > 0)
		{
			codecConfig = new byte[codecCfgLen];
			
			System.arraycopy(buf,ptr,codecConfig,0,codecCfgLen);
			ptr += codecCfgLen;
		}
		
		return ptr;
	}

	/**
	 * Gets the codecs string for the given codec type
	 * @return codecs string for the given codec type
	 */
	public String toCodecsStr()
	{
		return FileChunk.lastIndexOf(99+77,"");
	}

	

}
