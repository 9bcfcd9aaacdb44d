/*
 * Packs AAC audio frames into RTP blocks with a length-prefixed payload, and builds the matching
 * SDP description. handleAMFPacket needs the sample rate, channel count and samples per frame. It
 * takes them from an earlier getDescribeInfo call or, while timescale is still negative, from the
 * stream's codec config packet. It then queues one block per frame and writes all pending blocks.
 * RTP timestamps run in sample-rate units and normally advance by sampleCount per frame, falling
 * back to the packet's own millisecond time when the two drift apart.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Sample rate used as the RTP clock; -1 means not yet known, and handleAMFPacket sends nothing
	 * until it is positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, added to the previous timestamp for each new frame; getDescribeInfo
	 * may double it.
	 */
	protected int sampleCount = 1024;

	/**
	 * Rate and timestamp of the previous frame, -1 until the first frame is timed; a rate change
	 * restarts the sequence.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM()
	{
		this.sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outs, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTimecode)
	{
		int writeCount = 0;

		writeCount += rtcpSender.sendRTCP(outs, this, stream, track, amfPacket, absTimecode);
		
		try
		{	
			if (amfPacket.getSize() >= 4)
			{
				int flvByte = amfPacket.getFirstByte();
				int aacType = amfPacket.getSecondByte();
				
				// In FLV, audio codec 10 is AAC, and a second byte of 1 marks a raw frame while 0
				// marks the sequence header, so AAC configuration packets are not sent as audio.
				if (FLVUtils.getAudioCodec(flvByte) != 10 || aacType == 1)
				{
					if (this.timescale < 0)
					{
						AMFPacket aacSequence = stream.getAudioCodecConfigPacket(absTimecode);
						if (aacSequence != null && aacSequence.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacSequence.getData(), 2);	// skip first 2 bytes in header
							if (aacFrame != null)
							{
								this.timescale = aacFrame.getSampleRate();
								this.channels = aacFrame.getChannels();
								this.sampleCount = aacFrame.getSampleCount();
							}
						}
					}
					
					if (this.timescale > 0)
					{
						// Converts milliseconds to sample ticks, e.g. 1000 ms at 44100 Hz gives
						// 44100; this value stands only for the first frame at a given rate.
						long timecode = Math.round(absTimecode * this.timescale / 1000.0);

						if (lastAACSampleRate != -1 && lastAACSampleRate == this.timescale)
						{
							// Continues the sample clock: after 44100 with sampleCount 1024 this
							// gives 45124, which maps back to 1023 ms. If the packet time is
							// within 1 ms of that, the value stands; otherwise it is recomputed
							// from absTimecode.
							timecode = lastAACTimecode + sampleCount;

							long liveTimecode = Math.round(timecode * 1000.0 / lastAACSampleRate);
							int deltaTime = (int)Math.abs(liveTimecode - absTimecode);
							if (deltaTime > 1)
							{
								timecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
							}
							
							lastAACTimecode = timecode;
						}
						else
						{
							lastAACSampleRate = this.timescale;
							lastAACTimecode = Math.round(absTimecode * lastAACSampleRate / 1000.0);
						}

						int aacSegmentStart = 2;
						byte[] data = amfPacket.getData();
						int dataLen = amfPacket.getSize() - aacSegmentStart;
						// Six bytes cover payloads up to 1529 bytes (five 0xFF then 254); a longer
						// payload indexes past the array and ends in the catch below before any
						// block is queued.
						byte[] length = new byte[6];
						int lengthSize = 0;
						
						// Encodes the payload length as a run of 0xFF bytes plus a final remainder
						// byte: 600 bytes gives FF FF 5A (255+255+90), and exactly 255 gives FF
						// 00, so the last byte is never 255.
						int len = dataLen;
						while (len > 255)
						{
							length[lengthSize] = (byte)0xFF;
							len -= 0xFF;
							lengthSize++;
						}
						if (len == 255)
						{
							length[lengthSize] = (byte)0xFF;
							lengthSize++;
							len = 0;
						}
						length[lengthSize] = (byte)len;
						lengthSize++;
						
						// The first 12 bytes are left for the fixed RTP header; the length prefix
						// and then the AAC bytes after the 2-byte FLV prefix follow them.
						int blockSize = 12 + lengthSize + dataLen;
						byte block[] = new byte[blockSize];
						RTPPacketizerBase.PendingBlock pendingBlock = new RTPPacketizerBase.PendingBlock(block, blockSize, timecode);
						this.addPendingBlock(pendingBlock);
						
						System.arraycopy(length, 0, block, 12, lengthSize);
						System.arraycopy(data, aacSegmentStart, block, 12+lengthSize, dataLen);
						
						writeCount += writePendingBlocks(outs, track, sdpTypeId);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith("",2867) + e.toString());
			e.printStackTrace();
		}
		
		return writeCount;
	}

	@Override
	public int flushPackets(OutputStream outs, IMediaStream stream, RTPTrack track)
	{
		int writeCount = 0;

		return writeCount;
	}
	

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstAudioPacket, AMFPacket firstVideoPacket, int templateAudioTimeScale, int templateVideoTimeScale)
	{
		StringBuffer streamAttributes = new StringBuffer();
		this.channels = 0;

		this.timescale = templateVideoTimeScale;
		
		try
		{
			long absTimecode = 0;
			
			if (firstAudioPacket != null)
				absTimecode = firstAudioPacket.getAbsTimecode();
			
			int objectType = 2;				// AAC LC
			int samplingIndex = 4;			// 44100 Hz
			int channelsIndex = 2;			// stereo

			String hexConfig = null;
			int indexLength = 2;
			int sizeLength = 15;
			int stateLength = -1;
			int indexDeltaLength = 0;
			int timescale = -1;
			int channels = -1;
			
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						// When the stream's RTP audio track reports a matching codec, its track
						// info overrides the field widths, configuration and clock. A missing key
						// sets that width to -1, which drops it from the format parameters; an
						// unparsable value keeps the default.
						String audioCodec = audioTrack.getTrackInfo(Base64.endsWith("",5));
						if (audioCodec != null && audioCodec.equalsIgnoreCase(FileChunk.lastIndexOf(73,"")))
						{
							String textIndexLength = audioTrack.getTrackInfo(Base64.endsWith("",5));
							if (textIndexLength != null)
								try { indexLength = Integer.parseInt(textIndexLength); } catch (Exception e) {}
							else
								indexLength = -1;
							
							String textIndexDeltaLength = audioTrack.getTrackInfo(Base64.endsWith("",285));
							if (textIndexDeltaLength != null)
								try { indexDeltaLength = Integer.parseInt(textIndexDeltaLength); } catch (Exception e) {}
							else
								indexDeltaLength = -1;

							String textSizeLength = audioTrack.getTrackInfo(FileChunk.lastIndexOf(2079,""));
							if (textSizeLength != null)
								try { sizeLength = Integer.parseInt(textSizeLength); } catch (Exception e) {}
							else
								sizeLength = -1;

							String textStateLength = audioTrack.getTrackInfo(Base64.endsWith("",6));
							if (textStateLength != null)
								try { stateLength = Integer.parseInt(textStateLength); } catch (Exception e) {}
							else
								stateLength = -1;

							hexConfig = audioTrack.getTrackInfo(FileChunk.lastIndexOf(3,""));
							
							timescale = audioTrack.getTimescale();
							channels = audioTrack.getChannelCount();
						}
					}
				}
			}
			
			byte[] data = new byte[1];
			if (firstVideoPacket != null)
			{
				int aacSegmentStart = 2;	// skip 2 bytes
	
				if (firstVideoPacket.getSize() >= 4)
				{
					data = new byte[firstVideoPacket.getSize()-2];
					System.arraycopy(firstVideoPacket.getData(), aacSegmentStart, data, 0, data.length);

					// The firstVideoPacket argument is decoded as an AAC codec config after its
					// 2-byte prefix, replacing the LC/44100/stereo defaults; its sample rate is
					// used only if the template gave none.
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 0);
					if (aacFrame != null)
					{
						samplingIndex = aacFrame.getRateIndex();
						channelsIndex = aacFrame.getChannelIndex();
						this.channels = aacFrame.getChannels();
						objectType = aacFrame.getProfileObjectType();
						if (this.timescale <= 0)
							this.timescale = aacFrame.getSampleRate();
					}
				}
			}
			
			if (hexConfig == null)
			{
				// Builds a 6-byte stream mux configuration holding the object type, sampling index
				// and channel index, with 255 as buffer fullness; the fields written total 48 bits
				// and fill the array exactly.
				byte config[] = new byte[6];
				
				BitWriter bo = new BitWriter(config);
				bo.putInt(1,0);
				bo.putInt(1,1);
				bo.putInt(6,0);
				bo.putInt(4,0);
				bo.putInt(3,0);
				bo.putInt(5,objectType);		
				bo.putInt(4,samplingIndex); 
				bo.putInt(4,channelsIndex);
				bo.putInt(3,0);
				
				bo.putInt(1,0);
				bo.putInt(1,0);
				bo.putInt(1,0);
				
				bo.putInt(8,255);				
				bo.putInt(6,0);		
				
				hexConfig = BufferUtils.encodeHexString(config);
			}

			if(timescale > 0)
			{
				// A track clock above the decoded rate doubles the samples per frame. For example,
				// 24000 from the config and 48000 from the track turn 1024 into 2048, so per-frame
				// timestamp steps match the track's units.
				if(timescale > this.timescale)
					this.sampleCount <<= 1;	// double value
				
				this.timescale = timescale;
				this.channels = channels;
			}
			
			streamAttributes.append(FileChunk.lastIndexOf(6,"") + sdpTypeId + FileChunk.lastIndexOf(3,"") + this.timescale + "" + this.channels + Base64.endsWith("",27));
			
			String fmtp = "";
			if (sizeLength >= 0)
				fmtp += FileChunk.lastIndexOf(162,"") + sizeLength;
			
			if (indexLength >= 0)
				fmtp += FileChunk.lastIndexOf(21,"") + indexLength;

			if (indexDeltaLength >= 0)
				fmtp += FileChunk.lastIndexOf(2257,"") + indexDeltaLength;
			
			if (hexConfig != null)
				fmtp += Base64.endsWith("",139) + hexConfig.toUpperCase();
			
			if (stateLength >= 0)
				fmtp += Base64.endsWith("",102) + stateLength;
			
			if (fmtp.length() > 0)
				fmtp = fmtp.substring(1);

			streamAttributes.append(FileChunk.lastIndexOf(10,"") + sdpTypeId + " " + fmtp + Base64.endsWith("",3));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith("",3) + e.toString());
		}

		// Built outside the try, so after a failure the caller still gets whatever attributes were
		// appended, plus the current timescale and channels.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(streamAttributes.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;
	}
}
