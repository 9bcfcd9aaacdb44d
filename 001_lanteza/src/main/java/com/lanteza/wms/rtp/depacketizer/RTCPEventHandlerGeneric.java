/*
 * RTCPHandler passes each source description to onSDES. onSDES packs the SSRC, the track id and
 * the received SDES items into one serialized AMF list, which is the event name followed by a
 * mixed array. It then writes that list into the track's media stream as a data packet. The
 * packet's timecode comes from the provider given to setTimecodeProvider, so nothing is written
 * until a provider is set.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

// Passes the RTCP source descriptions of a track to its stream as data events, at the track's current timecode
public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	public static final String SDES_EVENT_NAME = "";
	public static final String SDES_SSRC = "";
	public static final String SDES_TRACKID = "";

	private IRTPTimecodeProvider timecodeProvider = null;

	public RTCPEventHandlerGeneric()
	{
	}

	public void setTimecodeProvider(IRTPTimecodeProvider provider)
	{
		this.timecodeProvider = provider;
	}

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> rtcpInfo)
	{
		try
		{
			// The event is dropped without a log line in these cases: the track has no RTP stream,
			// the stream has SDES events turned off, there is no media stream or provider, or the
			// provider returns -1.
			if (track == null || rtcpInfo == null)
				return;
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream == null || !rtpStream.isSendSDESEvents())
				return;
			IMediaStream stream = rtpStream.getStream();
			if (stream == null || timecodeProvider == null)
				return;

			long timecode = timecodeProvider.getAdjTimecode(track);
			if (timecode == -1)
				return;

			AMFDataMixedArray params = new AMFDataMixedArray();
			// The SSRC is written as lowercase hex without leading zeros, so 0x00ab12cd becomes
			// ab12cd.
			params.put(SDES_SSRC, new AMFDataItem(Long.toHexString(ssrc)));
			params.put(SDES_TRACKID, new AMFDataItem(track.getTrackId()));
			for (Map.Entry<String, String> entry : rtcpInfo.entrySet())
				params.put(entry.getKey(), new AMFDataItem(entry.getValue()));

			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(SDES_EVENT_NAME));
			list.add(params);
			byte[] data = list.serialize();

			// Holding the stream lock keeps the header calls (type, timecode, size, start) and the
			// payload together as one packet, with no other writer on that lock able to
			// interleave.
			synchronized(rtpStream.getStreamLock())
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(data.length);
				stream.startDataPacket();
				stream.addDataData(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			// A failure is only logged, and that event is lost.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error("RTCPEventHandlerGeneric.onSDES: " + e.toString());
		}
	}
}
