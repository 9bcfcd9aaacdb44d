/*
 * Sends raw video codec config bytes to the decoder that matches a numeric codec id: 7 goes to the
 * H.264 avcC decoder, 10 to MPEG-4 and 11 to MPEG-2; any other id returns null.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Decodes the codec config bytes of a video codec (H.264 avcC, MPEG-4 VOL, MPEG-2 sequence header)
	 * @return decoded info or null if the codec is not one of these or the bytes can't be decoded
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;

		ICodecConfigInfoVideo ret = null;
		try
		{
			switch (videoCodecId)
			{
			case 7:
				ret = H264Utils.decodeAVCC(codecConfig, 0);
				break;
			case 10:
				ret = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			case 11:
				ret = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			}
		}
		catch (Exception e)
		{
			// Any decoder exception, such as an out-of-range read on malformed bytes, returns null
			// just as an unknown id does.
			ret = null;
		}
		return ret;
	}
}
