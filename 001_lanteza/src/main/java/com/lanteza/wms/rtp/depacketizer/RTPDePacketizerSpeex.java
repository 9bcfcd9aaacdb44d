/*
 * Converts RTP audio packets into written media packets, one per RTP packet. After the SSRC check
 * and padding removal, the payload is wrapped as a single fragment of a type 8, codec 11
 * RTPPacket. The fragment excludes the header, any extensions and up to two trailing terminator
 * bytes, and the packet is stamped with the extended 32-bit RTP timestamp. The packet is written
 * only once rtcpHandler reports time sync, using the converted timestamp; before that it is
 * discarded and the missing-RTCP warning check runs. RTCP packets feed that same rtcpHandler, and
 * startup registers this object as the timecode provider for its events.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler;
	private RTPSequence sequence = null;
	private long timecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	/**
	 * Created at the start of the try block and set back to null at its end, so each RTP packet
	 * normally gets a fresh RTPPacket.
	 */
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	/**
	 * Starts true and is cleared after the first warning, so the timescale warning is logged at
	 * most once per instance.
	 */
	private boolean timescaleWarned = true;
	
	public RTPDePacketizerSpeex()
	{
		super();
		this.sequence = new RTPSequence();
		this.rtcpEventHandler = new RTCPEventHandlerGeneric();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 11 + 118));
		}

	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith("", 23 + 20)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int packetLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(25 + 73, "") + rtpTrack.getTrackId() + "" + length + Base64.endsWith("", 584 / 112) + DebugUtils.formatBytesShort(bytes, offset, packetLength) + "");
		}
		if (!checkRTCPSSRC(srcAddr, rtpTrack, bytes, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(srcAddr, rtpTrack, bytes, offset, length);
	}

	public void handleRTPPacket(SocketAddress srcAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int packetLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(95 + 44, "") + rtpTrack.getTrackId() + "" + length + FileChunk.lastIndexOf(-6 - 6, "") + DebugUtils.formatBytesShort(bytes, offset, packetLength) + "");
		}

		// Receiver report accounting sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(srcAddr, rtpTrack, bytes, offset, length);
		
		if (!checkRTPSSRC(srcAddr, rtpTrack, bytes, offset, length))
			return;
		
		length = removeRTPPadding(bytes, offset, length);
		
		sequence.handleRTPPacket(rtpTrack, bytes, offset, length);
		
		// Reads the timestamp from bytes 4 to 7 of the fixed RTP header; getAdjTimecode later uses
		// the extended value stored in timecode.
		long timestamp = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		rtpTimestamp.set(timestamp);
		timecode = rtpTimestamp.get();
		int timescale = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();
			
		setAudioCodecId(rtpTrack, 11);
		
		try
		{
			int extensionLength = skipRTPExtensions(bytes, offset, length, 12);
			int dataSize = 0;
			
			if(currentPacket==null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				// Mono gives frame type 2 and stereo gives 3, since the channel count is added to
				// 1.
				int frameType = 2 + (channels - 1);
				
				if(timescale != 16000 && timescaleWarned)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(724 / 141, ""));
					timescaleWarned = false;
				}
				
				currentPacket.setFrameType(frameType);
				// Holds the raw extended RTP timestamp; conversion to the synced timeline happens
				// only at write time.
				currentPacket.setTimecode(rtpTimestamp.get());
			}
			
			// strip up to two trailing 0xff/0x7f terminator bytes
			int skipEnd = 0;
			// The loop checks the last byte (i=1) and then the one before it (i=2). A 0x7f byte is
			// counted and stops the loop, 0xff is counted and continues, and any other byte stops
			// it. For example, ...7f ff gives skipEnd 2, while ...ff 7f gives skipEnd 1.
			for(int i=1; i < 3; ++i)
			{
				if((bytes[offset+length-i] == (byte)0xff) || (bytes[offset+length-i]==0x7f))
				{
					skipEnd++;
					if(bytes[offset+length-i] == 0x7f)
						break;
				}
				else
					break;
			}
			
			// For example, with length 50, extensionLength 12 and skipEnd 2, the fragment is the
			// 36 bytes starting at offset+12.
			RTPPacketFragment fragment = new RTPPacketFragment(bytes,offset+extensionLength+dataSize,length-(extensionLength+dataSize+skipEnd));
			currentPacket.addFragment(fragment);
			fragmentCount++;
			
			
			// Sync is checked against this packet's own timecode; until it is ready, the packet is
			// not written but is still discarded below.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!isTimeSyncReady)
			{
				if (!isTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
				if(debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack,adjTimestamp);
			}
			
			// Reached whether or not the packet was written, so no audio is held back for a later
			// packet.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Failures are logged at debug level only, and this RTP packet produces no output.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(27 * 31, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 if no packet has arrived yet or if sync is not ready for the last timecode;
		// otherwise it returns the converted value.
		if (timecode == -1)
			return -1;

		boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, timecode);
		if (!isTimeSyncReady)
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
	}
}
