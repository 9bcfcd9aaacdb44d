/*
 * Rebuilds frames of a screen-codec video stream from RTP packets and writes each finished frame
 * with an RTCP-synchronized timecode. Each packet's two-byte payload header carries start and stop
 * flags, a frame type and a dependency field that selects the codec id. Packets are appended to
 * one open frame until a stop flag arrives. After a sequence gap, data is discarded until a
 * start-flagged packet. A finished frame is written only when RTCP time sync is ready; otherwise
 * it is dropped with a warning.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Extended timestamp of the latest packet, updated before any payload check and read by
	 * getAdjTimecode.
	 */
	private long lastFrameTimestamp = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean waitingForKeyFrame = false;
	private RTPPacket currentPacket = null;
	private long lastSequenceNumber = -1;
	/**
	 * Starts true, so nothing is kept until the first start-flagged packet.
	 */
	private boolean discardUntilStart = true;

	public RTPDePacketizerScreenCodec()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -56 - 22));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.lastIndexOf(12 - 30, "")))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null)
				.debug(Base64.endsWith("", 17 - 59)+track.getTrackId()+""+length+FileChunk.lastIndexOf(16 + 97, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLen)+"");
		}

		if(!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
	        
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	private final void resetPacket()
	{
		currentPacket = null;
	}
	
	/**
	 * Returns the open frame or creates one; codec and frame type come from the first packet of
	 * the frame, and a dependency value of 0 selects codec 3, any other value 6.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int spsid, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec((spsid == 0)?3:6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);				
		}
		
		return currentPacket;
	}
	
	/**
	 * The flow is the SSRC check, padding removal, sequence and timestamp update, payload-header
	 * parse, gap handling, appending to the frame, and writing when the stop flag is set.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
    {
		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null)
				.debug(Base64.endsWith("", -6 - -56)+track.getTrackId()+""+length+FileChunk.lastIndexOf(50 - 26, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLen)+"");
		}

        receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);

        if(!checkRTPSSRC(address, track, buffer, offset, length))
        	return;
        
        length = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(track, buffer, offset, length);

		long timestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestampRollover.set(timestamp);
		lastFrameTimestamp = timestampRollover.get();
		
		int timescale = track.getTimescale();

		try{
			int dataOffset = 12;

			dataOffset = skipRTPExtensions(buffer, offset, length, dataOffset);

			// Payload header byte 0: 0x40 marks a frame start, 0x20 a frame end, bits 3 to 4 the
			// frame type and bits 1 to 2 the dependency.
			int id = (buffer[offset + dataOffset + 0] & 0x40) == 0x40 ? 1 : 0;
			boolean stop = (buffer[offset + dataOffset + 0] & 0x20) == 0x020;
			
			int frameType = ((buffer[offset + dataOffset + 0] >> 3) & 0x03);
			int dep = ((buffer[offset + dataOffset + 0] >> 1) & 0x03);

			// Skips the two-byte payload header, so only frame data is appended.
			dataOffset+=2;
			
			setVideoCodecId(track, (dep == 0)?3:6);

			RTPPacket packet = null;
			
			// Example: last 100, this 102 is a gap and discards the data until a packet with the
			// start flag arrives; the first packet ever is treated the same way.
			if(lastSequenceNumber == -1 || lastSequenceNumber+1 != rtpSequence.longValue())
				discardUntilStart = true;
				
			// A start-flagged packet clears the discard state at once, so its own data is kept.
			if(discardUntilStart && id==1)
				discardUntilStart = false;
			
			boolean discardCurrentPacket = discardUntilStart;
			if(discardCurrentPacket)
				resetPacket();
			else
			{
				packet = getOrCreatePacket(timestampRollover.get(), dep, frameType);
				RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+dataOffset, length-dataOffset);
				packet.addFragment(fragment);
			}

			if(packet!=null && stop)
			{
				boolean rtcpTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				// Without RTCP sync no timecode can be derived, so the whole frame is dropped.
				if(!rtcpTimeSyncReady)
				{
					resetPacket();
					
	    			if (!rtcpTimeSyncReady)
	    				checkRTCPMissingWarning();
				}
				else
				{
					long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
	
					if (debugLog)
						packet.setDebugLog(true);
	
					packet.write(track, timecodeAdj);
					
					resetPacket();
				}
			}
			// Runs only when parsing succeeds; after an exception the stored sequence stays
			// behind, so the next packet is seen as a gap and discarded until a start.
			lastSequenceNumber = rtpSequence.longValue();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(21 * 15, "")+e.toString());				

		}
    }


    
	public void startup(RTPTrack track)
	{
		waitingForKeyFrame = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if (lastFrameTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, lastFrameTimestamp))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastFrameTimestamp, track.getTimescale());
		}
		return -1;
	}
	
}
