package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] buffer = null;
	private BitWriter bitWriter = null;
	private long pendingTimecode = -1;
	private int frameCount = 0;
	private int packetCount = 0;

	private H263Frame frame = null;
	private byte[] frameBuffer = null;
	private byte[] fragmentBuffer = null;
	private Object lock = new Object();

	private long timecode = -1;
	private long lastTimecode = -1;
	private boolean waitingForFirstEnd = false;

	private int skippedCount = 0;
	private boolean flagged = false;
	private int counter = 0;
	private byte[] spare = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean sawPicture = false;
	private long markedTimecode = -1L;
	private RTPPacket pendingPacket = null;
	
	private boolean firstFrame = true;
	private byte[] paddingHeader = null;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 21 * 11));
		// Two zero bytes, added before the data of any packet with the V flag set.
		paddingHeader = new byte[2];
	}
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.lastIndexOf(-25 - -44, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] rtcpPacket, int packetStart, int packetLen)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 506 / 103)+track.getTrackId()+""+packetLen+Base64.endsWith("", 29 - 4)+DebugUtils.formatBytesShort(rtcpPacket, packetStart, dumpLen)+"");
		}

		if (checkRTCPSSRC(address, track, rtcpPacket, packetStart, packetLen) == false)
			return;

		rtcpHandler.handleRTCPPacket(address, track, rtcpPacket, packetStart, packetLen);
	}

	/**
	 * Returns currentPacket, creating one with the given timecode and the fixed type, codec and
	 * frame type values if none exists.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] rtpPacket, int packetStart, int packetLen)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 85 + 102)+track.getTrackId()+""+packetLen+Base64.endsWith("", 600 / 198)+DebugUtils.formatBytesShort(rtpPacket, packetStart, dumpLen)+"");
		}

		receiverReportHandler.handleRTPPacket(address, track, rtpPacket, packetStart, packetLen);

		if (checkRTPSSRC(address, track, rtpPacket, packetStart, packetLen) == false)
			return;

		int rtpPacketEnd = removeRTPPadding(rtpPacket, packetStart, packetLen);

		sequence.handleRTPPacket(track, rtpPacket, packetStart, rtpPacketEnd);
		
		long pktTimecode = BufferUtils.byteArrayToLong(rtpPacket, packetStart + 4, 4);
		timestamp.set(pktTimecode);

		int timescale = track.getTimescale();
		
		setVideoCodecId(track,9);
		
		long timecodeToWrite = -1;
		
		timecodeToWrite = timestamp.get();
		timecode = timecodeToWrite;
		// A new timestamp means the previous frame is complete; it is written with the converted
		// timecode, except the first one, which firstFrame drops.
		if (currentPacket != null && currentPacket.getTimecode() != timecodeToWrite)
		{
	        if (firstFrame == false)
			{
				currentPacket.write(track, rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale));
			}
	        firstFrame = false;
			
			currentPacket = null;
		}

		if (currentPacket == null)
			currentPacket = getOrCreatePacket(timecodeToWrite);
		
		try
		{
			int extHeaderSize = 0;
			extHeaderSize = skipRTPExtensions(rtpPacket, packetStart, rtpPacketEnd, 12);
			
			int bytesRead = 0;
			// Byte 0 holds I (bit 1), V (bit 2) and the top bit of plen (bit 0). Byte 1's top five
			// bits complete plen. For example, bytes 0x01 and 0x18 give plen (1<<5)|3 = 35.
			boolean I = ((rtpPacket[packetStart + extHeaderSize + bytesRead] >> 1) & 1) == 1;
			boolean V = ((rtpPacket[packetStart + extHeaderSize + bytesRead] >> 2) & 1) == 1;
			int plen = rtpPacket[packetStart + extHeaderSize + bytesRead] & 1;
			bytesRead++;

			plen = (plen << 5) | ((rtpPacket[packetStart + extHeaderSize + bytesRead] >> 3) & 31);
			int PEBIT = (rtpPacket[packetStart + extHeaderSize + bytesRead]) & 7;
			bytesRead++;

			if (I)
				bytesRead++;

			if (currentPacket != null)
			{
				// Without RTCP time sync for this frame the packet's data is dropped, though the
				// frame object still exists.
				boolean readyToSend = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (readyToSend == false)
				{
					if (readyToSend == false)
						checkRTCPMissingWarning();
				}
				else
				{
					// skip the PLEN header bytes
					if (plen > 0)
						bytesRead += plen;

					if(V)
						currentPacket.addFragment(new RTPPacketFragment(paddingHeader));
					
					// A header that claims more bytes than the packet holds gives a negative
					// length, and nothing is added.
					int packetDataLen = rtpPacketEnd - (extHeaderSize+bytesRead);
					if(packetDataLen>=0)
						currentPacket.addFragment(new RTPPacketFragment(rtpPacket, packetStart + extHeaderSize + bytesRead, packetDataLen));
				}
			}
			
		}
		catch (Exception e)
		{
			// Any exception, such as reading past a short packet, is logged and the packet's
			// remaining data is dropped.
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -61 - 44)+e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitingForFirstEnd = track.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has arrived and RTCP time sync covers its timestamp.
		if (timecode != -1L && rtcpHandler.isTimeSyncReady(track,timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());

		return -1l;
	}
}
