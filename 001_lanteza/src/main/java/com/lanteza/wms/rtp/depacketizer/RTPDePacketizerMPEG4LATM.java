/*
 * Turns RTP packets carrying MPEG-4 LATM audio into AAC frames written to an RTPTrack. On the
 * first RTP packet, handleRTPPacket parses a hex-encoded StreamMuxConfig from the track info,
 * going through parseStreamMuxConfig, parseAudioSpecificConfig and parseGASpecificConfig with a
 * shared BitReader. It stores a two-byte AudioSpecificConfig on the track, or a default one if
 * parsing yields nothing. Frames are held back until the RTCP handler reports time sync for the
 * current timestamp. After that, each frame in a payload is written with a timecode advanced by
 * the track's samples per frame. startup registers this object as the timecode provider for RTCP
 * events, and getAdjTimecode reports the last timestamp converted through RTCP sync.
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

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * One-shot flag: the track's codec config is written before the first frame written after
	 * sync, then cleared, so it is never resent.
	 */
	private boolean sendCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 until handleRTPPacket has run without throwing; getAdjTimecode treats -1 as no timecode
	 * yet.
	 */
	private long lastTimecode = -1;
	
	/**
	 * Set on the first RTP packet whether the config came from the track or from the default, so
	 * the config is looked up only once.
	 */
	private boolean configParsed = false;
	private boolean usingDefaultConfig = false;
	
	/**
	 * Never null once configParsed is true; handleRTPPacket reads frameLengthType and frameLength
	 * from it for every packet.
	 */
	private StreamMuxConfig muxConfig = null;
	
	/**
	 * RTP timestamp state: set receives the raw 32-bit header field, and setAbs advances it per
	 * frame within a packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);	

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpPacketizerItem)
	{
		super.init(rtpContext, rtpPacketizerItem);
	
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(84, ""));			
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{			
			String sampleType = track.getSampleType();
			if (sampleType == null)
				return false;
			
			// Match is case-insensitive on the sample type because it is lowercased before the
			// prefix test.
			if (sampleType.toLowerCase().startsWith(FileChunk.lastIndexOf(5, "")))
				return true;		
		}
		
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] dataBuffer, int offset, int size)
	{
		if (debugLog)
		{
			int n = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(35, "") + track.getTrackId() + "" + size + FileChunk.lastIndexOf(-10, "") + DebugUtils.formatBytesShort(dataBuffer, offset, n) + "");
		}

		// Packets failing the SSRC check are dropped before reaching the RTCP handler.
		if (!checkRTCPSSRC(socketAddress, track, dataBuffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, dataBuffer, offset, size);
	}

	/**
	 * Reads a 2-bit count n, then n+1 bytes big-endian; for example bits 01 followed by bytes 0x01
	 * 0x2C give 0x012C = 300.
	 */
	private final int readEscapedValue(BitReader reader)
	{
		int v = 0;
		int bytesToRead = reader.getInt(2);
		for (int i = 0; i <= bytesToRead; i++)
		{
			int n = reader.getInt(8);
			v = (v << 8) + n;
		}

		return v;
	}
	
	/**
	 * Holds the fields of a GA-specific config; fields not read from the stream stay 0.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;		// 1 bit
		int dependsOnCoreCoder = 0; 	// 1 bit
		int coreCoderDelay = 0; 		// 14 bits, only when dependsOnCoreCoder == 1
		int extensionFlag = 0; 			// 1 bit
		int layerNr = 0; 				// 3 bits, only when audioObjectType == 6 || audioObjectType == 20

		@Override
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(Base64.endsWith("", 27));			
			buf.append(Base64.endsWith("", 3009) + frameLengthFlag);
			buf.append(FileChunk.lastIndexOf(-38, "") + dependsOnCoreCoder);
			buf.append(Base64.endsWith("", 6) + coreCoderDelay);
			buf.append(FileChunk.lastIndexOf(19, "") + extensionFlag);
			buf.append(Base64.endsWith("", -39) + layerNr);
			buf.append("");
			return buf.toString();
		}
		
	}
	
	/**
	 * Result of parseAudioSpecificConfig; when the stream signals SBR (type 5), audioObjectType
	 * ends up holding the underlying type and the extension fields hold the SBR data.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int extensionChannelConfiguration = 0;
		
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(FileChunk.lastIndexOf(3339, ""));			
			buf.append(FileChunk.lastIndexOf(150, "") + audioObjectType);
			buf.append(FileChunk.lastIndexOf(56, "") + extensionAudioObjectType);
			buf.append(Base64.endsWith("", 783) + samplingFrequencyIndex);
			buf.append(Base64.endsWith("", 6) + samplingFrequency);
			buf.append(Base64.endsWith("", 63) + extensionSamplingFrequencyIndex);
			buf.append(FileChunk.lastIndexOf(3, "") + extensionSamplingFrequency);
			buf.append(Base64.endsWith("", -20) + channelConfiguration);
			buf.append(Base64.endsWith("", 6) + sbrPresentFlag);
			buf.append(Base64.endsWith("", 3) + extensionChannelConfiguration);
			buf.append(FileChunk.lastIndexOf(6, "") + (gaSpecificConfig == null ? FileChunk.lastIndexOf(68, "") : gaSpecificConfig.toString()));
			buf.append("");
			return buf.toString();
		}
	}
	
	/**
	 * Reads the GA-specific fields in bit order; coreCoderDelay is read only when
	 * dependsOnCoreCoder is 1, and layerNr only for object types 6 and 20. Any exception is logged
	 * and the partly filled object is returned, so callers always get a non-null result.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader reader, AudioSpecificConfig config)
	{
		GASpecificConfig ret = new GASpecificConfig();

		try 
		{
			ret.frameLengthFlag = reader.getInt(1);
			ret.dependsOnCoreCoder = reader.getInt(1);
			if (ret.dependsOnCoreCoder == 1)
			{
				ret.coreCoderDelay = reader.getInt(14);
			}
			ret.extensionFlag = reader.getInt(1);

			if (config.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 4));

			if (config.audioObjectType == 6 || config.audioObjectType == 20)
				ret.layerNr = reader.getInt(3);

			if (ret.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(5, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(149, "") + e.toString());
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Bit layout: a 5-bit object type, where 31 means 32 plus a further 6 bits, then a 4-bit
	 * frequency index, where 15 means an explicit 24-bit rate, then a 4-bit channel configuration.
	 * On an exception, the fields read so far are kept and the object is still returned.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader reader)
	{
		AudioSpecificConfig ret = new AudioSpecificConfig();

		try 
		{
			ret.audioObjectType = reader.getInt(5);
			if (ret.audioObjectType == 31) 				// 31 = 6bit extension
				ret.audioObjectType = 32 + reader.getInt(6);
		
			ret.samplingFrequencyIndex = reader.getInt(4);
			if (ret.samplingFrequencyIndex == 15)		// 15 = explicit 24bit sample rate
				ret.samplingFrequency = reader.getInt(24); 
			else
				ret.samplingFrequency = AACUtils.AAC_SAMPLERATES[ret.samplingFrequencyIndex];

			ret.channelConfiguration = reader.getInt(4);
			
			// For SBR, the extension frequency index and a second object type follow the channel
			// configuration, so they must be read before any GA-specific config.
			if (ret.audioObjectType == 5) 				// audioObjectType 5 = SBR
			{	
				// Load extension info
				ret.extensionAudioObjectType = ret.audioObjectType;
				ret.sbrPresentFlag = 1;
			
				ret.extensionSamplingFrequencyIndex = reader.getInt(4);
				if (ret.extensionSamplingFrequencyIndex == 15)
					ret.extensionSamplingFrequency = reader.getInt(24); 
				else
					ret.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[ret.extensionSamplingFrequencyIndex];
			
				// Replace audioObjectType with the main audio type
				ret.audioObjectType = reader.getInt(5);		
				if (ret.audioObjectType == 31) // 31 = 6bit extension
					ret.audioObjectType = 32 + reader.getInt(6); 

			}
			
			// Only the listed object types have their GA-specific config parsed; for others,
			// gaSpecificConfig stays null.
			switch (ret.audioObjectType)
			{
				case 1: 	// MAIN
				case 2: 	// LC
				case 3: 	// SSR
				case 4:		// LTP
				case 6: 	// AAC_SCALABLE
				case 7:		// TWINVQ
				case 17:	// ER_AAC_LC
				case 19:	// ER_AAC_LTP
				case 20:	// ER_AAC_SCALABLE
				case 21:	// ER_TWINVQ
				case 22: 	// ER_BSAC
				case 23: 	// ER_AAC_LD
					
					// parse GASpecificConfig
					ret.gaSpecificConfig = parseGASpecificConfig(reader, ret);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(1927, "") + ret.audioObjectType);
					break;
			}
			
			// Error-resilient types only trigger a warning; no extra bits are read for them.
			switch (ret.audioObjectType)
			{
				case 17: 	// ER_AAC_LC
				case 19: 	// ER_AAC_LTP
				case 20: 	// ER_AAC_SCALABLE
				case 21: 	// ER_TWINVQ
				case 22: 	// ER_BSAC
				case 23: 	// ER_AAC_LD
				case 24: 	// ER_CELP
				case 25: 	// ER_HVXC
				case 26: 	// ER_HILN
				case 27: 	// ER_PARAMETRIC
					
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 481));
					break;
			}
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(605, "") + e.toString());
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Result of parseStreamMuxConfig; when a program has several layers, only the config of the
	 * first layer or program parsed is kept, since the loops break early.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0; 				// 6 bits
		int numProgram = 0; 				// 4 bits
		int frameLengthType = 0; 			// 3 bits, only 0 or 1 are supported
		int frameLength = 0; 				// 9 bits
		int latmBufferFullness = 0; 		// 8 bits
		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(FileChunk.lastIndexOf(465, ""));			
			buf.append(FileChunk.lastIndexOf(6, "") + audioMuxVersion);
			buf.append(FileChunk.lastIndexOf(-17, "") + audioMuxVersionA);
			buf.append(Base64.endsWith("", 3) + taraBufferFullness);
			buf.append(FileChunk.lastIndexOf(4, "") + allStreamsSameTimeFraming);
			buf.append(Base64.endsWith("", 4) + numSubFrames);
			buf.append(FileChunk.lastIndexOf(1419, "") + numProgram);
			buf.append(FileChunk.lastIndexOf(24, "") + frameLengthType);
			buf.append(Base64.endsWith("", 36) + frameLength);
			buf.append(Base64.endsWith("", 6) + latmBufferFullness);
			buf.append(Base64.endsWith("", -31) + (audioSpecificConfig == null ? FileChunk.lastIndexOf(49, "") : audioSpecificConfig.toString()));
			buf.append("");
			return buf.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Builds the same two bytes as getFakeCodecConfig, using index 5 and channel configuration
		 * 2 when no AudioSpecificConfig was parsed; that default yields 0x12 0x90.
		 */
		public byte[] getCodecConfig()
		{
			int sampleRateIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfig = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;
			
			byte ret[] = new byte[2];
			ret[0] = (byte) 0x10;
			ret[0] += (byte) (sampleRateIndex >> 1);

			ret[1] = 0x00;
			ret[1] += (byte) ((byte) sampleRateIndex << 7);
			ret[1] += (byte) ((byte) channelConfig << 3);

			return ret;
		}

	}

	
	/**
	 * Reads version bits, then the time-framing flag, subframe count and program count. For each
	 * program and layer, it reads an optional same-config bit, an AudioSpecificConfig (only when
	 * audioMuxVersion is 0) and the frame-length fields. When audioMuxVersionA is 1, nothing
	 * beyond the version bits is read. Exceptions are caught, so a possibly partial object is
	 * always returned.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader reader)
	{
		StreamMuxConfig ret = new StreamMuxConfig();

		try
		{
			ret.audioMuxVersion = reader.getInt(1);
			ret.audioMuxVersionA = 0;
			if (ret.audioMuxVersion == 1)
				ret.audioMuxVersionA = reader.getInt(1);
		
			ret.taraBufferFullness = 0;
			if (ret.audioMuxVersionA == 0)
			{
				if (ret.audioMuxVersion == 1)
					ret.taraBufferFullness = readEscapedValue(reader);
			
				ret.allStreamsSameTimeFraming = (reader.getInt(1) == 1);
				if (ret.allStreamsSameTimeFraming == false)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 4) + ret.allStreamsSameTimeFraming);
			
				ret.numSubFrames = reader.getInt(6);
				ret.numProgram = reader.getInt(4);
			
				for (int p = 0; p <= ret.numProgram; p++)
				{
					int w = reader.getInt(3);				// numLayer
				
					for (int l = 0; l <= w; l++)
					{
						boolean useSameConfig = false;
						// The first layer of the first program never has a same-config bit; it
						// always carries its own config.
						if (p > 0 || l > 0)
							useSameConfig = reader.getInt(1) == 1;
					
						if (!useSameConfig)
						{
							if (ret.audioMuxVersion == 0)
							{
								ret.audioSpecificConfig = parseAudioSpecificConfig(reader);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 5));
							}
						}
					
						ret.frameLengthType = reader.getInt(3);
						if (ret.frameLengthType == 0)
							ret.latmBufferFullness = reader.getInt(8);
					
						else if (ret.frameLengthType == 1)
							ret.frameLength = reader.getInt(9);
					
						else
							WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 5) + ret.frameLengthType);

						// With more than one layer, or more than one program below, parsing stops
						// after the first one and the rest of the stream is not read.
						if (w > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", -2) + w);
							break;
						}
					}
					
					if (ret.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(108, "") + ret.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(-59, "") + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns true only if the track-info value exists, decodes as hex, and parses; on success,
	 * the two-byte config derived from muxConfig replaces the track's codec config.
	 */
	private final boolean loadCodecConfigFromTrack(RTPTrack track)
	{
		boolean ret = false;
		
		String configData = track.getTrackInfo(Base64.endsWith("", 3));
		if (configData != null)
		{
			// convert the base16 string to a byte array
			byte b[] = BufferUtils.decodeHexString(configData);
			if (b != null)
			{
				// Read the buffer bit by bit
				BitReader reader = new BitReader(b);
				try
				{
					muxConfig = parseStreamMuxConfig(reader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 4) + e.toString());
					return ret;
				}
				
				if (muxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(5, "") + muxConfig.toString());
					track.setCodecConfig(muxConfig.getCodecConfig());
					ret = true;
				}
			}
		}
		return ret;
	}

	// Two-byte AAC LC AudioSpecificConfig built from a sampling frequency index and a channel configuration
	public byte[] getFakeCodecConfig(int sampleRateIndex, int channelConfig)
	{
		byte ret[] = new byte[2];
		ret[0] = (byte) 0x10;
		ret[0] += (byte) (sampleRateIndex >> 1);

		ret[1] = 0x00;
		ret[1] += (byte) ((byte) sampleRateIndex << 7);
		ret[1] += (byte) ((byte) channelConfig << 3);

		return ret;
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] dataBuffer, int offset, int size)
	{
		if (debugLog)
		{
			int n = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 5) + track.getTrackId() + "" + size + Base64.endsWith("", 53) + DebugUtils.formatBytesShort(dataBuffer, offset, n) + "");
		}

		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(socketAddress, track, dataBuffer, offset, size);

		if (!checkRTPSSRC(socketAddress, track, dataBuffer, offset, size))
			return;

		size = removeRTPPadding(dataBuffer, offset, size);
		rtpSequence.handleRTPPacket(track, dataBuffer, offset, size);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(dataBuffer, offset + 4, 4);
		timestamp.set(rtpTimecode);
		
		setAudioCodecId(track, 10);
		
		if (!configParsed)
		{
			configParsed = loadCodecConfigFromTrack(track);
			// Without a usable track config, the default StreamMuxConfig (frameLengthType 0) is
			// used, and its codec config is stored on the track.
			if (!configParsed)
			{
				muxConfig = new StreamMuxConfig();
				track.setCodecConfig(muxConfig.getCodecConfig());
				configParsed = true;
				usingDefaultConfig = true;
			}
		}

		boolean rtpMarker = false;

		try
		{
        	rtpMarker = ((dataBuffer[offset+1] >> 7) & 0x01) == 1;				
			int startOffset = 12;
			
			// Payload starts after the fixed 12-byte RTP header plus any header extensions.
			int rtpPayloadStartPos = skipRTPExtensions(dataBuffer, offset, size, startOffset);

			if (configParsed)
			{
				int trackTimeScale = track.getTimescale();
				
				boolean isTimecodeOk = rtcpHandler.isTimeSyncReady(track, timestamp.get());
					
				// Until RTCP time sync is ready, the payload is discarded, not buffered.
				if (!isTimecodeOk)
				{
					if (!isTimecodeOk)
					{
						checkRTCPMissingWarning();
					}
				}
				else
				{
					
					// Only frame length types 0 and 1 are handled; payloads with other types are
					// dropped.
					if (muxConfig.frameLengthType <= 1)
					{
						int audioBytesConsumed = 0;
						int payloadBytesToWrite = 0;
						int payloadBytesRemaining = size - rtpPayloadStartPos;
						
						do
						{
							payloadBytesToWrite = 0;
							
							if (muxConfig.frameLengthType == 0)
							{
								// payload length is a run of bytes, each 0xFF adds another byte
								int packetLength;
								do
								{
									packetLength = dataBuffer[offset + rtpPayloadStartPos + audioBytesConsumed] & 0xFF;
									payloadBytesToWrite += packetLength;
									audioBytesConsumed++;
									payloadBytesRemaining--;
								}
								while(packetLength == 0xFF && payloadBytesToWrite <= payloadBytesRemaining  && payloadBytesRemaining > 0);
							}
							else if (muxConfig.frameLengthType == 1)
							{
								payloadBytesToWrite = muxConfig.frameLength;
							}
							
							// A frame claiming more bytes than remain ends processing of this
							// packet; frames already written are kept.
							if (payloadBytesToWrite > payloadBytesRemaining)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 167) + payloadBytesToWrite + "" + payloadBytesRemaining);
								break;
							}
														
							long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), trackTimeScale);
	
							if (sendCodecConfig)
							{
								byte[] codecConfig = track.getCodecConfig();
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(6, "") + DebugUtils.formatBytesShort(codecConfig));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacFrame != null)
											WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 6) + aacFrame.toString());
									}

									RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
								}
								sendCodecConfig = false;
							}
							
							// The fragment refers to dataBuffer at the current frame position
							// rather than a separate buffer.
							RTPPacket ret = new RTPPacket();
							ret.setType(8);
							ret.setCodec(10);
							ret.setFrameType(15);
							ret.setTimecode(timestamp.get());
							RTPPacketFragment fragment = new RTPPacketFragment(dataBuffer, offset + rtpPayloadStartPos + audioBytesConsumed, payloadBytesToWrite);
							ret.addFragment(fragment);
							
							if (debugLog)
								ret.setDebugLog(true);
							ret.write(track, adjTimecode);
							
							// Each later frame in the same packet gets a timestamp one frame's
							// worth of samples later, so several frames per packet keep distinct,
							// increasing timecodes.
							long newTimecode = timestamp.get() + track.getSamplesPerFrame();
							timestamp.setAbs(newTimecode);

							audioBytesConsumed += payloadBytesToWrite;
							payloadBytesRemaining -= payloadBytesToWrite;
						}
						while(payloadBytesRemaining > 0);
					}
				}

			}

			// Recorded even when no frame was written, so getAdjTimecode can report it once sync
			// is ready.
			lastTimecode = timestamp.get();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith("", 559) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Lets RTCP events query getAdjTimecode on this depacketizer.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns the last RTP timestamp converted into the track timescale, or -1 before any packet
	 * or while time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
			}
		}
		return -1;
	}


}
