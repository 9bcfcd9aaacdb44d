/*
 * Converts the first metadata buffer of a media reader to Base64 text, returning null when there
 * is no metadata or when encoding fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader) 
	{
		String metaDataStr = null;
		List<ByteBuffer> metaDataArr = mediaReader.getMetadata();
		try
		{
			if(metaDataArr.size() > 0)
			{
				// ByteBuffer.array() returns the whole backing array, ignoring position, limit and
				// array offset. It throws for buffers without an accessible array, and the catch
				// logs that error.
				metaDataStr = Base64.encodeBytes(metaDataArr.get(0).array(), 8);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.lastIndexOf(-30 + 103, "") + e.toString());
		}
		
		return metaDataStr;
	}

}
