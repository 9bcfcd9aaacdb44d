/*
 * Rebuilds Vorbis audio frames from an RTP stream: each packet's payload, minus its first byte, is
 * added as a fragment to a pending RTPPacket, and the frame is handed to sendPacket when a packet
 * with the RTP marker bit arrives. Sequence numbers are checked against the last accepted one:
 * late packets are dropped, and a forward gap or a long run of gaps discards the pending frame and
 * makes the class skip packets until the next marker. startup must run before packets arrive,
 * because it sets the initial wait-for-marker state and registers this object as the timecode
 * provider for RTCP events. getAdjTimecode turns the RTP timestamp of the last accepted packet
 * into stream time once RTCP sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	/**
	 * Fed every packet that passes the SSRC check; its longValue is the sequence number compared
	 * against lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] cacheBuffer = null;
	private byte[] scratchBuffer = null;
	private Object lock = new Object();
	/**
	 * Stays -1 until a packet is accepted; while it is -1, getAdjTimecode returns -1.
	 */
	private long adjTimecodeSource = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are counted and thrown away until one carries the marker bit, so
	 * assembly always starts at a frame boundary.
	 */
	private boolean waitForFirstEnd = false;
	private int fragmentCount = 0;
	private boolean initialized = false;
	private int count = 0;
	private byte[] buffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean enabled = false;
	private long startTimecode = -1;
	private long endTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts consecutive sequence gaps and is reset to zero by the next in-order packet.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	
	public RTPDePacketizerVorbis()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dpInfoItem)
	{
		super.init(rtpContext, dpInfoItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("",531/104));
	}

	public boolean canHandle(RTPTrack trackInfo)
	{
		if(trackInfo.isAudio())
		{
			String sampleType = trackInfo.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.lastIndexOf(21*17, "")))
			{
				return true;
			}
		}
		
		return false;
	}

    @Override
    public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
    {
		if(debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(45*63,"")+track.getTrackId()+""
					+length+FileChunk.lastIndexOf(42-49,"")+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"");
		}
		
		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
    }

	/**
	 * Creates a packet only when none is pending, so a frame keeps the timestamp of its first
	 * fragment and later fragments are appended to it.
	 */
	private final void ensurePacket(long timecode)
	{
		if (this.packet == null)
		{
			this.packet = new RTPPacket();
			this.packet.setType(8);
			this.packet.setCodec(9);
			this.packet.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or from fixed text when track is null, followed by
	 * the current time formatted in the system's default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String timeContext = "";

		Date now = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance
			(Base64.endsWith("",107-44), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? Base64.endsWith("",1532/241): track.getStream().getStreamName())+Base64.endsWith("",39*49)+formatter.format(now) + Base64.endsWith("",29*35);
	}
        
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if(debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(62-44,"")+track.getTrackId()+""
					+length+FileChunk.lastIndexOf(-25 - -42,"")+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"");
		}
		
		// Receiver-report statistics see every packet, including ones the SSRC check rejects next.
		this.receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);
		
		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;

		// Padding is stripped before the header fields are read, so later bounds checks use the
		// real payload end.
		length = removeRTPPadding(buffer, offset, length);

		this.sequence.handleRTPPacket(track, buffer, offset, length);
		
		// The RTP timestamp occupies bytes 4 to 7 of the fixed header.
		long rtptimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		this.timestamp.set(rtptimecode);

        setVideoCodecId(track, 8);

		try
		{
			// 1. RTP header
			int bufferOffset = skipRTPExtensions(buffer, offset, length, 12);
			
			// Marker bit is the high bit of the second header byte
			boolean markerSet = ((buffer[offset + 1] >> 7) & 0x01) == 0x01;

			// The packet that ends the wait becomes the sequence reference, but its own payload is
			// still dropped, because it closes a frame whose start was never seen.
			if(this.waitForFirstEnd)
			{
				if(markerSet)
				{ 
					this.adjTimecodeSource = this.timestamp.get();
					this.lastSequence = this.sequence.longValue();
					this.waitForFirstEnd = false;
					
				}
				this.fragmentCount++;
				this.packet = null;
				if(debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith("",255)+this.fragmentCount);
				return;
			}

			// 2. Check sequence numbers
			long sequenceLongValue = this.sequence.longValue();
			// Example: if lastSequence is 100, a packet numbered 103 is a forward gap and forces a
			// resync, while 99 is late and is dropped. After more than 30 consecutive gaps, a
			// resync is forced whatever the direction.
			if(this.lastSequence != -1 && this.lastSequence + 1 != sequenceLongValue )
			{
				this.outOfOrderCount++;
				boolean outOfBandReset = false;
				if(this.outOfOrderCount > 30)
				{
					outOfBandReset = true;
					this.waitForFirstEnd = true;
					this.fragmentCount = 0;
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.lastIndexOf(16-17,"")+sequenceLongValue+Base64.endsWith("",27*13)+this.lastSequence+Base64.endsWith("",1641/239)+this.outOfOrderCount);
				}
				else if(sequenceLongValue > this.lastSequence)
				{
					outOfBandReset = true;
					this.waitForFirstEnd = true;
					this.fragmentCount = 0;
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith("",61+29)+ sequenceLongValue+Base64.endsWith("",1268/205) + this.lastSequence+FileChunk.lastIndexOf(17*3,"")+this.outOfOrderCount);
				}
				else if(sequenceLongValue <= this.lastSequence)
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith("",1073/254)+sequenceLongValue+FileChunk.lastIndexOf(106/35,"")+this.lastSequence+FileChunk.lastIndexOf(919/215,"")+this.outOfOrderCount);
					return;
				}
				
				// The pending fragments are discarded, and lastSequence moves to the current
				// packet so that the packets skipped during the wait are checked against it.
				if(outOfBandReset)
				{
					this.packet = null;
					this.lastSequence = this.sequence.longValue();
					return;
				}
			}
			// Only in-order packets update the timecode source that getAdjTimecode reads.
			this.adjTimecodeSource = this.timestamp.get();
			this.lastSequence = this.sequence.longValue(); 
			this.outOfOrderCount = 0;

			// 3. Skip the first payload byte and collect the rest as a fragment
			if(bufferOffset < length)
			{
				// The first payload byte is read and skipped; a payload that holds only this byte
				// adds no fragment.
				byte propLength = buffer[offset + bufferOffset];
				bufferOffset++;
				if(bufferOffset < length)
				{
					ensurePacket(this.timestamp.get());
					RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset + bufferOffset, length - bufferOffset);
					this.packet.addFragment(fragment);
					// If marker set then send the assembled fragments as one packet
					if(markerSet)
					{
						if (this.packet != null)						
							sendPacket(track, this.packet, false);
						this.packet = null;
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith("",38-(-7))+ex.toString());
			ex.printStackTrace();
		}
	}
    
    @Override
    public void startup(RTPTrack track)
    {
    	// Reads the wait-for-marker setting from the track and subscribes this object to RTCP
    	// events, so RTCP sync data is available to getAdjTimecode.
    	waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
    public void shutdown(RTPTrack track)
    {
    }

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and the RTCP handler reports time sync ready
		// for that timestamp.
		if (adjTimecodeSource != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, adjTimecodeSource))
				return rtcpHandler.convertTimeSyncTimecode(adjTimecodeSource, track.getTimescale());
		}
		return -1;
	}
}
