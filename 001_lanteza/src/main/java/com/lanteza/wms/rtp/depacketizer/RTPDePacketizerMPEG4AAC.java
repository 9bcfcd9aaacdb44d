/*
 * Rebuilds AAC audio access units from RTP packets and writes each one to the track with a
 * timecode mapped through RTCP time sync. handleRTPPacket checks the SSRC, strips padding and
 * extensions, and feeds the 32-bit RTP timestamp into a rollover counter. It loads the AU header
 * field widths from track info, then walks the AU header section bit by bit and writes every
 * access unit that fits in the payload. Before the first synced unit, the codec config is written
 * once: the track's own, or a two-byte one built from an ADTS header. startup registers this
 * object as the RTCP timecode provider, and getAdjTimecode reports the last timecode converted
 * through the same sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first time-synced access unit is written, even if the track still had no
	 * codec config then, so the config write step runs at most once.
	 */
	private boolean needCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds the packet for a single access unit; every path clears it right after writing or
	 * dropping, so each AU gets a fresh packet.
	 */
	private RTPPacket currentPacket = null;

    /**
     * Stays false, and track info is re-read on every packet, until AU size or timestamp width is
     * nonzero.
     */
    private boolean configLoaded = false;
    private int sizeLength = 0;
    private int headerLengthBytes = 0;
    private int constantSize = 0;
    private int frameDuration = 0;
    private int indexLength = 0;
    private int indexDeltaLength = 0;
    private int auSizeLength = 0;
    private int timestampLength = 0;
    private int timestampDeltaLength = 0;
    private int ctsDeltaLength = 0;
    private int dtsDeltaLength = 0;
    private int randomAccessLength = 0;
    private int auxLength = 0;
	/**
	 * Remains -1 until a packet body has been processed; getAdjTimecode treats -1 as no timecode
	 * yet.
	 */
	private long lastTimecode = -1;
	/**
	 * Width of 32 matches the RTP timestamp field read from each packet header.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
    private boolean useAdjustedTimecode = false;
    
    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
    	super.init(rtpContext, depacketizerItem);
    	
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 110 - 64));

    	// The current value (false) is the default, so a missing property leaves it off.
    	useAdjustedTimecode = properties.getPropertyBoolean(FileChunk.lastIndexOf(663 / 105, ""), useAdjustedTimecode);
   }
    
    public boolean canHandle(RTPTrack rtpTrack)
    {
		return rtpTrack.isAudio();
    }

    public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] inputBuffer, int offset, int inputBytes)
    {
    	if (debugLog)
    	{
    		int size = Math.min(inputBytes,16);
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(33 * 47, "")+rtpTrack.getTrackId()+""+inputBytes+FileChunk.lastIndexOf(-21 - -16, "")+DebugUtils.formatBytesShort(inputBuffer, offset, size)+"");
    	}
    	
		// RTCP packets from a non-matching SSRC are dropped before the shared handler sees them.
		if (!checkRTCPSSRC(remoteSocketAddress,rtpTrack, inputBuffer, offset, inputBytes))
			return;
		rtcpHandler.handleRTCPPacket(remoteSocketAddress,rtpTrack, inputBuffer, offset, inputBytes);
    }

	/**
	 * Falls back to defaultVal when the key is absent or not an integer, e.g. "13" gives 13 while
	 * "x" gives defaultVal.
	 */
	private final int getIntTrackInfo(RTPTrack rtpTrack,String key,int defaultVal)
	{
    	int val = defaultVal;
    	String valStr = rtpTrack.getTrackInfo(key);
    	if (valStr != null)
    	{
    		try
    		{
        		val = Integer.parseInt(valStr);    			
    		}
    		catch(Exception e) { val = defaultVal; }
    	}
		return val;
	}
    
    public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] inputBuffer, int offset,int inputBytes)
    {
    	if (debugLog)
    	{
    		int size = Math.min(inputBytes,16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 297 / 77)+rtpTrack.getTrackId()+""+inputBytes+Base64.endsWith("", 90 + 7)+DebugUtils.formatBytesShort(inputBuffer, offset, size)+"");
    	}
		
    	// Receiver report stats are fed before the SSRC check, so they see packets that are
    	// dropped below.
    	receiverReportHandler.handleRTPPacket(remoteSocketAddress, rtpTrack, inputBuffer, offset, inputBytes);
    	
		if (!checkRTPSSRC(remoteSocketAddress, rtpTrack, inputBuffer, offset, inputBytes))
			return;

		// remove trailing padded bytes
		inputBytes = removeRTPPadding(inputBuffer, offset, inputBytes);
    
		rtpSequence.handleRTPPacket(rtpTrack, inputBuffer, offset, inputBytes);

		// The RTP timestamp occupies header bytes 4 to 7.
		long timecode = BufferUtils.byteArrayToLong(inputBuffer, offset+4, 4);

		timecodeRollover.set(timecode);
		
		setAudioCodecId(rtpTrack, 10);
		
		try
		{
			// Marker bit is the top bit of the second header byte; it is only used in debug
			// logging.
			int m = (inputBuffer[offset+1]>>7) & 0x01;
			boolean markerset = (m == 1);
				
			// Payload parsing starts after the 12-byte fixed RTP header, then moves past any
			// extension data.
			int currentOffset = 12;
			
			currentOffset = skipRTPExtensions(inputBuffer, offset, inputBytes, currentOffset);

			if (!configLoaded)
			{
				sizeLength = getIntTrackInfo(rtpTrack, Base64.endsWith("", 37 * 25), 0);
				constantSize = getIntTrackInfo(rtpTrack, FileChunk.lastIndexOf(114 - 110, ""), 0);
				frameDuration = getIntTrackInfo(rtpTrack, Base64.endsWith("", 41 - 25), 0);
				indexLength = getIntTrackInfo(rtpTrack, Base64.endsWith("", 41 * 45), 0);
				indexDeltaLength = getIntTrackInfo(rtpTrack, Base64.endsWith("", 46 - -47), 0);
				auSizeLength = getIntTrackInfo(rtpTrack, FileChunk.lastIndexOf(6 + 113, ""), 0);
				timestampLength = getIntTrackInfo(rtpTrack, FileChunk.lastIndexOf(872 / 147, ""), 0);
				timestampDeltaLength = getIntTrackInfo(rtpTrack, Base64.endsWith("", 4 - -40), 0);
				ctsDeltaLength = getIntTrackInfo(rtpTrack, Base64.endsWith("", 674 / 189), 0);
				dtsDeltaLength = getIntTrackInfo(rtpTrack, FileChunk.lastIndexOf(708 / 115, ""), 0);
				randomAccessLength = getIntTrackInfo(rtpTrack, Base64.endsWith("", -25 + 93), 0);
				auxLength = getIntTrackInfo(rtpTrack, FileChunk.lastIndexOf(35 + 101, ""), 0);
				
				// Example: sizeLength 13 gives 1 full byte, 1 for the 5 leftover bits, plus 2, so
				// 4; with sizeLength 0 it stays 0.
				if (sizeLength > 0)
					headerLengthBytes = (sizeLength/8)+((sizeLength%8)>0?1:0)+2;
				
				if ((auSizeLength + timestampLength) > 0)
					configLoaded = true;

				if (configLoaded && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(5 * 43, "")+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 7 * 35)+constantSize);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(560 / 122, "")+frameDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -52 - 60)+indexLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(31 - -55, "")+indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 52 + 114)+auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(63 * 27, "")+auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(738 / 200, "")+timestampDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(42 - 46, "")+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(-29 - 43, "")+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 63 - -33)+randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(23 * 51, "")+auxLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(326 / 78, "")+sizeLength);
				}
			}
			
			if (configLoaded)
			{
				// AU-headers-length is given in bits; the byte size of the AU header
				// section is derived from it plus the 2-byte length field itself
				int auHeaderLength = ((((inputBuffer[offset+currentOffset]&0xFF)<<8) | (inputBuffer[offset+currentOffset+1]&0xFF)));
				// Example: an AU-headers-length of 16 bits gives 2 + 0 + 2 = 4 bytes, the 2-byte
				// length field included.
				int numberAUHeaders = auHeaderLength/8 + ((auHeaderLength%8)>0?1:0) + 2;

				// copy just the AUHeader section so we can use the bit reader
				BitReader bitReader = null;
				// If the header section would run past the payload, bitReader stays null, no AU is
				// written, but lastTimecode still updates.
				if (numberAUHeaders <= (inputBytes - currentOffset))
				{					
					byte[] tmpHeaders = new byte[numberAUHeaders-2];
					System.arraycopy(inputBuffer, offset+currentOffset+2, tmpHeaders, 0, numberAUHeaders-2);
					
					bitReader = new BitReader(tmpHeaders);
				}
				
				int auNum = 0;
				// True only for the first AU: it reads an absolute timestamp, and later AUs add
				// deltas to it.
				boolean timestampSet = true;
				int timescale = rtpTrack.getTimescale();
				int auTimestamp = 0;
				int auOffset = 0;
				// Snapshot of the timecode at the start of this packet, before later AUs advance
				// the rollover.
				long packetTimecode = timecodeRollover.get();
				while(bitReader != null)
				{
					int auSize = 0;
					
					if (auSizeLength > 0)
					{
						// Each early break here ends AU processing for the rest of this packet
						// when the header bits run out.
						if (bitReader.remaining() < auSizeLength)
							break;
						auSize = bitReader.getInt(auSizeLength);
					}
					else if (constantSize > 0)
						auSize = constantSize;
					
					if ((timestampSet) && timestampLength > 0)
					{
						if (bitReader.remaining() < timestampLength)
							break;
						auTimestamp = bitReader.getInt(timestampLength);
					}
					else if ((!timestampSet) && timestampDeltaLength > 0)
					{
						if (bitReader.remaining() < timestampDeltaLength)
							break;
						auTimestamp += bitReader.getInt(timestampDeltaLength);
					}
					
					int ctsEnabled = 0;
					int ctsFlag = 0;
					if (ctsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						ctsEnabled = bitReader.getBit();
						if (ctsEnabled > 0)
						{
							if (bitReader.remaining() < ctsDeltaLength)
								break;
	
							// CTS and DTS deltas are read as signed values, so they may move the
							// timecode backwards.
							ctsFlag = bitReader.getIntSigned(ctsDeltaLength);
						}
					}
	
					int dtsEnabled = 0;
					int dtsFlag = 0;
					if (dtsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						dtsEnabled = bitReader.getBit();
						if (dtsEnabled > 0)
						{
							if (bitReader.remaining() < dtsDeltaLength)
								break;
	
							dtsFlag = bitReader.getIntSigned(dtsDeltaLength);
						}
					}
					
					int randomAccessFlag = 0;
					if (randomAccessLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						randomAccessFlag = bitReader.getBit();
					}

					int auxFlag = 0;
					if (auxLength > 0)
					{
						if (bitReader.remaining() < auxLength)
							break;
						auxFlag = bitReader.getInt(auxLength);
					}
					
					
					// Second and later AUs advance the timecode; without a CTS delta the step is
					// frameDuration or, if 0, the track's samples per frame, e.g. 1024 steps 90000
					// to 91024 then 92048.
					if (!timestampSet)
					{
						long dtsAdvance = 0;
						if (ctsEnabled == 0)
							dtsAdvance = timecodeRollover.get() + ((frameDuration>0)?frameDuration:rtpTrack.getSamplesPerFrame());
						else
							dtsAdvance = timecodeRollover.get() + (packetTimecode + ctsFlag);
						timecodeRollover.setAbs(dtsAdvance);
					}

					// A DTS delta is applied after the CTS-based advance.
					if (dtsEnabled > 0)
						timecodeRollover.setAbs(timecodeRollover.get() + dtsFlag);
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(39 * 25, "")+markerset+FileChunk.lastIndexOf(61 - 59, "")+timecodeRollover.get()+Base64.endsWith("", 56 - 35)+auSize+Base64.endsWith("", 47 - 4)+auTimestamp+FileChunk.lastIndexOf(745 / 124, "")+ctsFlag+FileChunk.lastIndexOf(59 * 9, "")+dtsFlag+FileChunk.lastIndexOf(-42 - 37, "")+randomAccessFlag+Base64.endsWith("", 29 * 51)+auxFlag);
					
					if (auSize > 0)
					{
						// AU data starts past the AU header section, then headerLengthBytes, then
						// the summed sizes of earlier AUs.
						int auDataOffset = offset+currentOffset+numberAUHeaders+headerLengthBytes+auOffset;
						// An AU that does not fit in the remaining payload is skipped, but
						// auOffset still advances past it below.
						if ((offset+inputBytes-auDataOffset) >= auSize)
						{
					    	if (currentPacket == null)
					    	{
					    		currentPacket = new RTPPacket();
					    		
					    		currentPacket.setType(8);
					    		currentPacket.setCodec(10);
					    		currentPacket.setFrameType(15);
					    		currentPacket.setTimecode(timecodeRollover.get());
					    	}

							RTPPacketFragment tmpFragment = new RTPPacketFragment(inputBuffer,auDataOffset,auSize);
							currentPacket.addFragment(tmpFragment);

							// remove ADTS header if present and provide an AACFrame
							// and store the codecconfig
							RTPPacketFragment frag = currentPacket.getFragments().get(0);
							AACFrame aacFrame = null;
							// 7 bytes is an ADTS header without CRC; it is stripped only when the
							// decoded frame size equals the whole packet size, i.e. the AU is
							// exactly one ADTS frame.
							if (frag != null && frag.getLen() >= 7)
							{
								aacFrame = AACUtils.decodeFrame(frag.getBuffer(), frag.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 24 + 50)+currentPacket.getSize()+FileChunk.lastIndexOf(-47 - -15, "")+aacFrame.toString());
									
									if (aacFrame.getSize() == currentPacket.getSize())
									{
										if (rtpTrack.getCodecConfig() == null)
										{
											// Built from the ADTS header only when the track has
											// no codec config yet, so an existing config is never
											// replaced.
											byte[] codecConfigPacket = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfigPacket, 0);
											rtpTrack.setCodecConfig(codecConfigPacket);
										}
										frag.setOffset(frag.getOffset()+7);
										frag.setLen(frag.getLen()-7);
										currentPacket.setSize(currentPacket.getSize()-7);
									}
								}
							}

					    	// Until RTCP sync is ready for this timecode, AUs are dropped rather
					    	// than queued.
					    	boolean insync = rtcpHandler.isTimeSyncReady(rtpTrack,currentPacket.getTimecode());

					    	if (!insync)
					    	{
					    		currentPacket = null;
					    		// if we were unable to sync then log warning
						    	if (!insync)
						    		checkRTCPMissingWarning();
					    	}
					    	else
					    	{
							    // Maps the rollover timecode through RTCP sync into the track's
							    // timescale; the same value stamps the codec config and the
							    // packet.
							    long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);
					    		
					    		if (needCodecConfig)
								{
					    			byte[] codecConfig = rtpTrack.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 45 * 41)+DebugUtils.formatBytesShort(codecConfig));
											AACFrame tmpCodecFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
											if (tmpCodecFrame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", -48 - -52)+tmpCodecFrame.toString());
										}
										
										RTPUtils.writeCodecConfig(rtpTrack, timecodeAdj, codecConfig);
									}
							    	needCodecConfig = false;
								}

					    		if (debugLog)
						    	{
						    		currentPacket.setDebugLog(true);
						    	}

						    	currentPacket.write(rtpTrack,timecodeAdj);
						    	currentPacket = null;
					    	}
						}
					}
					// Advances even for skipped AUs so later AU offsets stay aligned with their
					// sizes.
					auOffset += auSize;
					auNum++;
					timestampSet = false;
					// Stops once the bits read reach the advertised AU-headers-length, even if
					// padding bits remain.
					if (bitReader.count() >= auHeaderLength)
						break;
				}
			}
			
			// Records the timecode reached after the last AU of this packet, for getAdjTimecode.
			lastTimecode = timecodeRollover.get();
			
		}
		catch (Exception e)
		{
			// Any failure abandons the rest of this packet; state already updated, such as the
			// rollover or configLoaded, is kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith("", 144 / 42)+e.toString());
			e.printStackTrace();
		}
    }

	/**
	 * Must run before RTCP events can ask this object for timecodes, since it installs the
	 * provider and listener.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 before any packet has been processed or while RTCP sync is not ready for the last
	 * timecode.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack,lastTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode,rtpTrack.getTimescale());
			}
		}
		return -1;
	}
}
