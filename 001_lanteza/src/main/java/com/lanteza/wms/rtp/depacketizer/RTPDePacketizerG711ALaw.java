/*
 * Turns RTP packets carrying G.711 audio into FLV-style audio packets written to the track.
 * canHandle picks codec id 7 or 8 from the track's sample type. startup registers a generic RTCP
 * listener, plus any application listener named in the properties, with this instance as their
 * timecode provider. Each RTP packet is checked, stripped of padding and extensions, wrapped as a
 * single fragment, and written with a timecode converted through RTCP time sync. Packets that
 * arrive before time sync is ready are not written.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{
	private RTCPEventHandlerGeneric genericRTCPEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	private long lastTimecode = -1;
	/**
	 * Receives each 32-bit RTP timestamp, and its get() value supplies the timecode used for
	 * packets and for lastTimecode.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	/**
	 * Both are reset after every RTP packet, so each RTP packet becomes its own output packet.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean started = true;
    /**
     * 0 means no codec id has been chosen yet. canHandle or handleRTPPacket sets it to 7 or 8.
     */
    private int codecId = 0;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);		
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 476 / 71));        	
	}
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with one of two prefixes, and
	 * remembers the matching codec id as a side effect. A track with a null sample type is
	 * rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				boolean handleSampleType = false;
				// FLV codec ids: 7 = G.711 A-law, 8 = G.711 mu-law
		    	if (sampleType.toLowerCase().startsWith(Base64.endsWith("", 49 * 33)))
		    	{
		    		handleSampleType = true;
		    		codecId = 7;
		    	}
		    	else if (sampleType.toLowerCase().startsWith(Base64.endsWith("", 33 * 31)))
		    	{
		    		handleSampleType = true;
		    		codecId = 8;
		    	}
		    	return handleSampleType;
			}
		}
		
		return false;
	}
	
	/**
	 * RTCP packets from an unexpected host or SSRC are dropped before they reach the shared RTCP
	 * handler, which supplies the time sync used for writing.
	 */
	public void handleRTCPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int dataSize)
	{
		if (debugLog)
		{
			int displaySize = Math.min(dataSize,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(37 + 30, "")+track.getTrackId()+""+dataSize+FileChunk.lastIndexOf(188 / 51, "")+DebugUtils.formatBytesShort(data, offset, displaySize)+"");
		}
		
		if (!checkRTCPSSRC(senderAddress, track, data, offset, dataSize))
			return;
		
		rtcpHandler.handleRTCPPacket(senderAddress, track, data, offset, dataSize);
	}
	
	public void handleRTPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int dataSize)
	{
		if (debugLog)
		{
			int displaySize = Math.min(dataSize,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(947 / 208, "")+track.getTrackId()+""+dataSize+FileChunk.lastIndexOf(-64 + 83, "")+DebugUtils.formatBytesShort(data, offset, displaySize)+"");
		}

		// The receiver report handler sees every packet, including ones the check below rejects.
		receiverReportHandler.handleRTPPacket(senderAddress, track, data, offset, dataSize);
		
		if (!checkRTPSSRC(senderAddress, track, data, offset, dataSize))
			return;
		
		// From here on dataSize excludes the trailing padding, so the payload length leaves it
		// out.
		dataSize = removeRTPPadding(data, offset, dataSize);
		
		rtpSequence.handleRTPPacket(track, data, offset, dataSize);
		
		// The RTP timestamp is held in bytes 4–7 of the header.
		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		rolloverTimestamp.set(timestamp);
		int timeScale = track.getTimescale();
		int channelCount = track.getChannelCount();
		
		// Only the first call per instance takes effect, so the codec id published is whatever
		// codecId held when the first packet arrived.
		setAudioCodecId(track, codecId);

		try
		{
			// The payload starts after the fixed 12-byte RTP header, and skipRTPExtensions moves
			// that start past any header extension.
			int parsedPacketSize = 12;
			
			parsedPacketSize = skipRTPExtensions(data, offset, dataSize, parsedPacketSize);

			// No codec id yet. Try to derive it from the track's sample type
		    if (codecId <= 0)
		    {
				String sampleType = track.getSampleType();
				if (sampleType != null)
				{
			    	if (sampleType.toLowerCase().startsWith(Base64.endsWith("", 78 + 82)))
			    		codecId = 7;
			    	else if (sampleType.toLowerCase().startsWith(Base64.endsWith("", 5 - -14)))
			    		codecId = 8;
				}
		    }

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				// FLV audio tag type
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);
				// Builds the FLV sound flags. 0x02 marks 16-bit samples, adding channelCount - 1
				// sets the stereo bit for two channels, and bits 2–3 hold the rate band. Example:
				// 8000 Hz mono gives 0x02, and 16000 Hz stereo gives 0x03 | 0x08 = 0x0B.
				byte frameType = 0x02;
				frameType += (channelCount - 1);
				if(timeScale > 22050)
					frameType |= 0x0C;
				else if(timeScale > 11025)
					frameType |= 0x08;
				else if(timeScale > 8000)
					frameType |= 0x04;
				
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(rolloverTimestamp.get());
			}
			
			// The bytes from the payload start to the end of the unpadded data become the packet's
			// only fragment.
			RTPPacketFragment packetFragment = new RTPPacketFragment(data, offset + parsedPacketSize, dataSize - parsedPacketSize);
			currentPacket.addFragment(packetFragment);
			fragmentCount++;
									
			// Until RTCP has supplied time sync for this timecode, the packet is not written and
			// the missing-RTCP warning timer is checked. Once sync is ready, the RTP time is
			// converted using the track's timescale.
			boolean tcAdjReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!tcAdjReady)
			{
				if (!tcAdjReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long tc = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timeScale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, tc);
				
			}
			// Resetting here makes the next RTP packet start a new output packet. lastTimecode is
			// updated whether or not this packet was written.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = rolloverTimestamp.get();
		}
		catch (Exception e)
		{
			// Parsing or writing errors are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 61 * 7) + e.toString());
		}
}
	
	/**
	 * Registers the generic listener with this instance as its timecode provider, then any
	 * application listener named in the properties.
	 */
	public void startup(RTPTrack track)
	{
		genericRTCPEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(genericRTCPEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns the synchronised timecode of the last handled RTP packet. It returns -1 before any
	 * packet has been handled, or while time sync is not ready for that timecode.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
