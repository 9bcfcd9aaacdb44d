package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}

	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}

	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean isLivePacket)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			boolean isCodecConfig = isCodecConfig(rtpTrack);

			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, rtpPacket.getTimecode());
			
			// if we haven't set codec config data for an H264 track see if we can get it from the media frame
			if (rtpPacket.getCodec() == 7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo pcci = rtpPacket.getH264CodecConfigInfo(rtpTrack);
				if (pcci != null)
				{
					byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
					byte[] codecBytes = RTPUtils.formatH264CodecConfig(pcci.sps, pcci.ppss, profileLevelIdBytes);
					rtpTrack.setCodecConfig(codecBytes);
					isCodecConfig = true;
				}
			}

			// do not handle packet if RTP timestamp mapping has not happened
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// don't send h264 packet until config record is ready
				if (rtpPacket.getCodec() == 7 && !isCodecConfig)
					return;

				// convert the RTP timecode to the synchronized timeline
				long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(), timescale);

				// write one-time codec data config record packet
				if (isFirstPacket)
				{
					if (rtpPacket.getCodec() == 7)
					{
						byte[] codecBytes = getCodecConfig(rtpTrack);

						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.endsWith("", 224 / 66) + (codecBytes == null ? Base64.endsWith("", 26 - -62) : DebugUtils.formatBytes(codecBytes)));
						
						if (codecBytes != null)
							RTPUtils.writeCodecConfig(rtpTrack, adjTimestamp, codecBytes);
					}
					isFirstPacket = false;
				}

				if (debugLog)
					rtpPacket.setDebugLog(true);
				
				rtpPacket.write(rtpTrack, adjTimestamp, isLivePacket);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.lastIndexOf(101 - 73, "") + e.toString());
			e.printStackTrace();
		}
	}

}
