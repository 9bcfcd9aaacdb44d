/*
 * Reassembles H.264 access units from RTP packets and emits each one as a length-prefixed packet.
 * The main steps are to extend the 32-bit RTP timestamp, group packets by timestamp, drop packets
 * around sequence gaps until the next frame boundary, and convert each NAL unit (single,
 * aggregated or fragmented) into a 4-byte big-endian length plus the NAL bytes. A change of
 * timestamp closes the open packet and passes it to sendPacket. sendPacket holds one packet back,
 * so it can retime that packet when the packet after it carries an earlier timecode. All state
 * lives in instance fields, so calls for one track are expected to arrive in sequence.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	
	private RTPPacket currentPacket = null;
	private byte[] pendingBuffer = null;
	private byte[] scratchBuffer = null;
	private Object lock = new Object();
	/**
	 * Extended RTP timestamp of the last accepted packet, read by getAdjTimecode; -1 until a
	 * packet is accepted.
	 */
	private long frameTimestamp = -1;
	/**
	 * Extended sequence number of the last accepted packet; -1 means no packet has been accepted
	 * yet, so the first packet never counts as a gap.
	 */
	private long lastSequenceNumber = -1;
	private boolean waitingForKeyFrame = false;
	private int skippedFrameCount=0;
    private boolean pendingFlag = false;
    /**
     * Running byte count of the FU-A NAL unit being rebuilt, including its reconstructed one-byte
     * NAL header.
     */
    private int pendingLength = 0;
    /**
     * Five-byte prefix (4 length bytes plus NAL header) of the FU-A NAL unit in progress; null
     * when none is open.
     */
    private byte[] fuaHeaderBuffer=null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
    private boolean codecConfigFound = false;
    private long previousTimecode = -1;
    /**
     * Extended timestamp of the frame being built; a packet with a different value starts a new
     * frame.
     */
    private long lastRtpTimestamp = -1;
    /**
     * Packet delayed by one call in sendPacket so its timecode can still be adjusted.
     */
    private RTPPacket heldPacket = null;
    /**
     * Consecutive sequence mismatches; reset to 0 by every accepted packet.
     */
    private int outOfOrderCount=0;
    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
    /**
     * When true, payloads are appended raw and converted from start codes to length prefixes in
     * sendPacket instead of being parsed here.
     */
    private boolean startCodeConversion = false;
	
	public RTPDePacketizerRFC3984H264(){}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		
		// Reads a boolean property, defaulting to the field's current value (false), to choose raw
		// start-code mode.
		startCodeConversion = properties.getPropertyBoolean(Base64.endsWith("", -21 - 51), startCodeConversion);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 1049 / 238));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
			return true;
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length) 
	{
		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 55 * 41)+track.getTrackId()+""+length+FileChunk.lastIndexOf(25 * 63, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLen)+"");
		}

        if(!checkRTCPSSRC(address, track, buffer, offset, length))
        	return;
        
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track) {
		// Latches to true once the track reports codec config; after that the track is no longer
		// asked.
		if(!codecConfigFound)
		{
			codecConfigFound = track.isCodecConfig();
		}
		return codecConfigFound;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track) {
		return track.getCodecConfig();
	}

	/**
	 * Writes the accumulated FU-A length into the first four bytes of the header array that was
	 * already added to the packet, then closes the FU-A. It must run before any new NAL unit
	 * starts and before the frame is sent. Otherwise the length bytes stay zero. Example:
	 * pendingLength 1797 gives bytes 00 00 07 05.
	 */
	private final void finishFragmentHeader()
	{
		if (fuaHeaderBuffer != null)
		{
            fuaHeaderBuffer[0] = (byte)((pendingLength >> 24)&0xff);
            fuaHeaderBuffer[1] = (byte)((pendingLength >> 16)&0xff);
            fuaHeaderBuffer[2] = (byte)((pendingLength >> 8)&0xff);
            fuaHeaderBuffer[3] = (byte)((pendingLength >> 0)&0xff);
		}
		fuaHeaderBuffer = null;
        pendingLength = 0;
	}

	/**
	 * Creates the frame packet lazily, on the first NAL data of a timestamp, so a frame with no
	 * usable payload creates no packet; later calls for the same frame reuse it.
	 */
	private final void beginPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;

			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);				
		}
	}
	
	/**
	 * Builds a debug-log prefix from the stream name (or a fixed text when track is null) and the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String streamName = "";
		String timeStr = "";

		Date currentDate = new Date();
		FastDateFormat df = FastDateFormat.getInstance(FileChunk.lastIndexOf(57 * 43, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timeStr = df.format(currentDate);
		
		streamName = track==null?Base64.endsWith("", 6 + 89):track.getStream().getStreamName();
		
		return streamName + FileChunk.lastIndexOf(-13 - 16, "") + timeStr + Base64.endsWith("", 1018 / 219);
	}

	/**
	 * Each packet passes the SSRC check and has padding stripped. The sequence and the extended
	 * timestamp are then updated. A timestamp change flushes the previous frame. Gaps are handled
	 * by the key-frame wait or by dropping late packets, and the payload is appended to the
	 * current frame by NAL type. Any exception is logged and only that packet is lost.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length) {
		if (debugLog)
		{
			int dumpLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(13 * 29, "")+track.getTrackId()+""+length+FileChunk.lastIndexOf(875 / 182, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLen)+"");
		}
		
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);
		
        if(!checkRTPSSRC(address, track, buffer, offset, length))
        	return;
        
        length = removeRTPPadding(buffer, offset, length);
		
		rtpSequence.handleRTPPacket(track, buffer, offset, length);
		
		// RTP header bytes 4 to 7 hold the 32-bit timestamp; RolloverLong extends it, so
		// wraparound does not look like a backward jump.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestampRollover.set(timestamp);

		setVideoCodecId(track, 7);
		
		try{
			int marker = (((buffer[offset+1]>>7)&0x01)==1)?1:0;
			boolean newFrame = false;
			
			// A new timestamp marks the start of a new frame, so the pending FU-A length is
			// finalized and the previous frame is sent before anything of this packet is added.
			if(timestampRollover.get() != lastRtpTimestamp)
			{
		        if (currentPacket != null)
		        {
	        		finishFragmentHeader();

	                sendPacket(track, currentPacket, false);	            			
		        }
		        
		        currentPacket = null;
				// The very first timestamp (lastRtpTimestamp still -1) does not count as a new
				// frame.
				newFrame = lastRtpTimestamp >= 0;
				lastRtpTimestamp = timestampRollover.get();
			}
						
			int dataOffset = 12;

			dataOffset = skipRTPExtensions(buffer, offset, length, dataOffset);
	
			// While waiting, only the first packet of a new timestamp resumes processing; every
			// other packet is dropped and counted.
			if (waitingForKeyFrame)
			{
				if (newFrame)
				{
					frameTimestamp = timestampRollover.get();
					// Set to one below the current sequence, so the gap check below sees this
					// packet as contiguous.
					lastSequenceNumber = rtpSequence.longValue() - 1;
					waitingForKeyFrame = false;
				}
				else
				{
					skippedFrameCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.lastIndexOf(112 - 37, "")+skippedFrameCount);
					return;
				}
			}
			 
			long sequence = rtpSequence.longValue();
			// Example: last 100, this 103 is a forward gap that triggers a wait; this 99 is a late
			// packet that is dropped. After more than 30 consecutive mismatches, the stream waits
			// for the next frame whatever the direction.
			if ((lastSequenceNumber != -1) && ((lastSequenceNumber+1) != sequence))
			{
				outOfOrderCount++;
				
				boolean isMissing = false;
				boolean isOutOfOrder = false;

				if (outOfOrderCount > 30)
				{
					waitingForKeyFrame = true;
					skippedFrameCount=0;
					isMissing = true;
				}
				else if (sequence > lastSequenceNumber)
				{
					waitingForKeyFrame = true;
					skippedFrameCount=0;
					isOutOfOrder = true;
				}
				else
				{
					// The sequence is at or below the last accepted one: a late or duplicate
					// packet is dropped, and lastSequenceNumber and the mismatch counter stay as
					// they are.
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.lastIndexOf(58 - 9, "")+sequence+Base64.endsWith("", 41 - 58)+(lastSequenceNumber)+Base64.endsWith("", 64 + 120)+outOfOrderCount);
					}
					return;
				}
				
				if (debugLog)
				{
					if (isMissing)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) 
							+ FileChunk.lastIndexOf(26 + 15, "")
							+ sequence
							+ Base64.endsWith("", 23 * 3)
							+ lastSequenceNumber
							+ Base64.endsWith("", 85 + 96)
							+ outOfOrderCount);
					else
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) 
							+ Base64.endsWith("", 27 - 38)
							+ sequence
							+ FileChunk.lastIndexOf(-60 - 15, "")
							+ lastSequenceNumber
							+ Base64.endsWith("", -52 - -29)
							+ outOfOrderCount);
				}
				
				// Abandons the partial frame and resynchronizes the sequence to this packet, so
				// the next packet is judged against it.
				if (waitingForKeyFrame)
				{
					currentPacket = null;
					lastSequenceNumber = rtpSequence.longValue();
					return;
				}
			}

			frameTimestamp = timestampRollover.get();
			lastSequenceNumber = rtpSequence.longValue();
			outOfOrderCount=0;
			
			if (dataOffset < length)
			{
				// do nal unit byte streaming
				if (startCodeConversion)
				{
					// Raw mode appends the whole payload after the RTP header without inspecting
					// NAL types.
					beginPacket(timestampRollover.get());
					
	    			RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+dataOffset, length-dataOffset);
	    			currentPacket.addFragment(fragment);
				}
				else
				{
					// The NAL unit type is the low five bits of the first payload byte.
					int nalByte0 = buffer[offset+dataOffset+0]&0x1f; 
	
					if (nalByte0 == 30)
					{
						// custom nal unit: skip 12 bytes and read the next nal type
						dataOffset+=12;
						nalByte0 = buffer[offset+dataOffset+0]&0x1f; 
					}
					
					// A single NAL unit is stored as its 4-byte big-endian length followed by the
					// NAL bytes, including its header byte.
					if (nalByte0 >= 0 && nalByte0 <= 23)
					{
						// single NAL unit packet
						int length0 = length - dataOffset;
	
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(84 - 30, "")+timestampRollover.get()+Base64.endsWith("", 1368 / 218)+length0);
						
						if (length0 > 0)
						{
							beginPacket(timestampRollover.get());
			
							finishFragmentHeader(); 
		
							// Example: length0 = 300 gives the prefix 00 00 01 2C.
							byte[] tempBuffer = new byte[4];
							tempBuffer[0] = (byte)(((length0) >> 24)&0xff);
							tempBuffer[1] = (byte)(((length0) >> 16)&0xff);
							tempBuffer[2] = (byte)(((length0) >> 8)&0xff);
							tempBuffer[3] = (byte)(((length0) >> 0)&0xff);
		
			    			RTPPacketFragment fragment = new RTPPacketFragment(tempBuffer, 0, tempBuffer.length);
			    			currentPacket.addFragment(fragment);
			    			fragment = new RTPPacketFragment(buffer, offset+dataOffset, length-dataOffset);
			    			currentPacket.addFragment(fragment);
						}
					}
					else if (nalByte0 == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(45 * 63, "")+timestampRollover.get());
						 // STAP-A single-time aggregation packet
						int offsetAbs=offset;
						int offsetRel=0;
						// remaining and offsetRel count from just after the one-byte aggregation
						// header; each inner unit is a 2-byte size followed by that many NAL
						// bytes.
						int remaining=length-dataOffset-1;
						offsetAbs+=(dataOffset+1);
						
						do
						{
							if(remaining-offsetRel<2)
								break;
								
							int sn = BufferUtils.byteArrayToInt(buffer,offsetAbs+offsetRel,2);
							
							// A zero size ends parsing of the aggregate.
							if(sn==0)
								break;
							
							offsetRel+=2;
							
							// A size that runs past the payload pushes offsetRel beyond remaining,
							// which ends the loop without reading out of range.
							if(sn<=0 || sn>remaining-offsetRel)
							{
								offsetRel+=sn;
								continue;
							}
							
							int snal = buffer[offsetAbs+offsetRel]&0x1f;
				
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -61 - 26)+timestampRollover.get()+FileChunk.lastIndexOf(42 - 32, "")+sn);
							
							// Only inner NAL types 1 to 23, other than 14, are kept, each with its
							// own 4-byte length prefix; other types are skipped by size.
							if(snal>=1 && snal<=23 && snal!=14)
							{
								beginPacket(timestampRollover.get());
				
								finishFragmentHeader(); 
		
								byte[] tempBuffer = new byte[4];
								tempBuffer[0] = (byte)(((sn) >> 24)&0xff);
								tempBuffer[1] = (byte)(((sn) >> 16)&0xff);
								tempBuffer[2] = (byte)(((sn) >> 8)&0xff);
								tempBuffer[3] = (byte)(((sn) >> 0)&0xff);
		
				    			RTPPacketFragment fragment = new RTPPacketFragment(tempBuffer, 0, tempBuffer.length);
				    			currentPacket.addFragment(fragment);
				    			fragment = new RTPPacketFragment(buffer, offsetAbs+offsetRel, sn);
				    			currentPacket.addFragment(fragment);
							}
				
							offsetRel+=sn;
						}
						while(offsetRel<remaining);
					}
					else if (nalByte0 == 28)
					{
						// A fragment needs at least the indicator byte and the fragment header;
						// shorter payloads are ignored.
						if (dataOffset+1 < length)
						{
					        // The start bit is bit 7 of the fragment header, which is the second
					        // payload byte.
					        boolean isStart = (((buffer[offset+dataOffset+1]>>7)&0x01)==1);
	
					        if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(61 - 23, "")+timestampRollover.get() + Base64.endsWith("", 352 / 61) + isStart);
					        
					        beginPacket(timestampRollover.get());
			
				        	if (isStart)
				        	{
				        		finishFragmentHeader();
	                        	
		        				// The original NAL header is rebuilt from the type in the fragment
		        				// header plus the top three bits of the indicator byte.
		        				int byte0 = (int)buffer[offset+dataOffset+0]&0xff;
	                        	int byte1 = (int)buffer[offset+dataOffset+1]&0xff;
					        	int nalByte = byte1 & 0x1f;
					        	// preserve NRI bits specific to FU-A packet
					        	nalByte |= (byte0 & 0xe0);
					        	
	                        	fuaHeaderBuffer = new byte[4+1];
	                        	// The payload minus the 2 fragment bytes, plus 1 for the rebuilt
	                        	// header. Example: 1000 bytes give 999, and a following 800-byte
	                        	// fragment adds 798, making 1797.
	                        	pendingLength = length - dataOffset - 2 + 1;
	                        	
	                        	fuaHeaderBuffer[4] = (byte)(nalByte&0xff);
	                        	
				    			RTPPacketFragment header = new RTPPacketFragment(fuaHeaderBuffer, 0, fuaHeaderBuffer.length);
				    			currentPacket.addFragment(header);
				        	}
				        	else
				        		pendingLength+=length - dataOffset - 2;
		        			
			    			// Every fragment, start or not, contributes only the bytes after its
			    			// two fragment bytes.
			    			RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+dataOffset+2, length - dataOffset - 2);
			    			currentPacket.addFragment(fragment);
				       }
					}
					else if (nalByte0 == 25)
					{
						// These types are not unpacked; their data is dropped, with a rate-limited
						// warning.
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith("", 20 + 51));
					}
					else if (nalByte0 == 26)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.lastIndexOf(29 * 19, ""));
					}
					else if (nalByte0 == 27)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith("", 109 + 98));
					}
					else if (nalByte0 == 29)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith("", 26 + 103));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.lastIndexOf(103 + 45, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// The track decides whether reception begins by waiting for the first frame boundary.
		waitingForKeyFrame = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns the last accepted frame timestamp converted via RTCP sync, or -1 before any packet
	 * or before sync is ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (frameTimestamp != -1 && rtcpHandler.isTimeSyncReady(track, frameTimestamp))
			return rtcpHandler.convertTimeSyncTimecode(frameTimestamp, track.getTimescale());
		return -1;
	}
	
	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean isStartOnly)
	{
		// In raw mode the start-code payload is turned into length prefixes here, before the
		// packet is held or sent.
		if (startCodeConversion)
			packet.h264StartCodesToLengths();
		
		RTPPacket nextPacket = null;
		// Example: previous sent 9000, held 12000, new 10500. The held packet is retimed to
		// (9000+10500)/2 = 9750, with a time offset equal to the converted 12000 minus the
		// converted 9750.
		if (heldPacket != null)
		{
			// one packet is held back; if the new one is earlier, the held one is retimed
			nextPacket = heldPacket;
			
			long nextTimecode = nextPacket.getTimecode();
			long timecode = packet.getTimecode();
			if (timecode < nextTimecode)
			{
				long tmpTimecode = timecode;
				timecode = nextTimecode;
				
				// Without an earlier sent packet, the held packet takes the new packet's timecode
				// unchanged.
				if (previousTimecode != -1)
					tmpTimecode = (previousTimecode + tmpTimecode) / 2;

				int timescale = rtpTrack.getTimescale();
				
				long tmpTimeoffset1 = rtcpHandler.convertTimeSyncTimecode(tmpTimecode, timescale);
				long tmpTimeoffset2 = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
				
				nextPacket.setTimecode(tmpTimecode);
				nextPacket.setTimeoffset(tmpTimeoffset2-tmpTimeoffset1);
				
			}
		}
		// The newest packet always replaces the held one, so each call emits at most the previous
		// packet, and the latest stays pending.
		heldPacket = packet;
		
		if (nextPacket != null)
		{
			previousTimecode = nextPacket.getTimecode();
			super.sendPacket(rtpTrack, nextPacket, isStartOnly);
		}
	}
}
