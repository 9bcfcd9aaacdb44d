/*
 * Subclasses assemble an audio packet and call sendPacket. sendPacket asks the inherited
 * rtcpHandler whether timing is ready and converts the packet's RTP timecode into a stream
 * timecode. It then writes the packet at that timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet that passes the sync check, whether or not the track had a
	 * codec config, so a config that shows up later is never written from here.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}

	// writes an assembled audio packet on the synchronized timeline, preceded once by the track's codec config
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean skipIO)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			// Packets that arrive before timing is ready are dropped, not queued.
			if (!rtcpHandler.isTimeSyncReady(rtpTrack, rtpPacket.getTimecode()))
			{
				checkRTCPMissingWarning();
				return;
			}

			long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(), timescale);

			if (isFirstPacket)
			{
				byte[] codecConfig = rtpTrack.getCodecConfig();
				if (codecConfig != null)
					RTPUtils.writeCodecConfig(rtpTrack, adjTimestamp, codecConfig);
				isFirstPacket = false;
			}

			if (debugLog)
				rtpPacket.setDebugLog(true);

			rtpPacket.write(rtpTrack, adjTimestamp, skipIO);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerAudioBase.class).error("RTPDePacketizerAudioBase.sendPacket: " + e.toString());
		}
	}
}
