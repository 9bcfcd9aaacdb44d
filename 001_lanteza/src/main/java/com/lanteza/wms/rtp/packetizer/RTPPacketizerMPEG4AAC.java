/*
 * Turns AAC audio packets into RTP payloads made of a two-byte header-length field, one two-byte
 * size header per frame, then the frame bytes. handleAMFPacket reports RTCP, learns the sample
 * rate from the stream's config packet, derives a smoothed timestamp, and either splits an
 * oversized frame across packets or groups small frames in pendingFragments until a count or size
 * limit is hit. writePendingFragments turns a group into a PendingBlock for the base class to
 * send, and flushPackets emits a partial group.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Payload limit, not counting the 12-byte RTP header each block adds on top.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		super();
		sdpTypeId = RTPTYPE_MPEG4AAC;
	}
	
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTime)
	{
		int writeCount = 0;
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(FileChunk.lastIndexOf(495 / 85, ""), maxAudioGroupSize);				
			}
			inited = true;
		}
		// Needs init to have created rtcpSender; RTCP bytes count in the return value.
		writeCount += rtcpSender.sendRTCP(os, this, stream, rtpTrack, amfPacket, absTime);
		try
		{			
			if (amfPacket.getSize() >= 4)
			{									
				byte amfBuf[] = amfPacket.getData();

				int first = amfPacket.getFirstByte();
				int second = amfPacket.getSecondByte();
				
				int audioCodecId = FLVUtils.getAudioCodec(first);
				// Codec config packets are never sent as media; they only supply the sample rate
				// below.
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					// Retried on each frame until a config decodes; frames arriving before that
					// are dropped.
					if (timescale < 0)
					{
						AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(absTime);
						if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
						{
							AACFrame aacAudioConfig =  AACUtils.decodeAACCodecConfig(audioConfigPacket.getData(), 2);
							if (aacAudioConfig != null)
							{
								timescale = aacAudioConfig.getSampleRate();
								channels = aacAudioConfig.getChannels();
								sampleCount = aacAudioConfig.getSampleCount();								
							}							
						}						
					}
					
					if (timescale > 0)
					{
						long timecode = Math.round(absTime * timescale / 1000d);
						// Prefers the previous timestamp plus one frame's samples when it lands
						// within 1 ms of absTime, e.g. at 44100 Hz with 1024 samples, a last value
						// of 44100 and absTime 1023 give 45124 instead of the rounded 45114; a
						// larger gap resyncs the base to the rounded value.
						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							long newTimecode = lastAACTimecode + sampleCount;
							if ((int)Math.abs(Math.round(newTimecode * 1000d / lastAACSampleRate) - absTime) <= 1)
							{
								timecode = newTimecode;
								lastAACTimecode = newTimecode;
							}
							else
							{
								lastAACTimecode = Math.round(absTime * lastAACSampleRate / 1000d);
							}
						}
						else
						{
							lastAACSampleRate = timescale;							
							lastAACTimecode = Math.round(absTime * lastAACSampleRate / 1000d);
						}
						
						int frameCount = 1;
						
						// Frame data starts after the first two bytes of the packet.
						int codecConfigSize = 2;
											
						int len = amfPacket.getSize() - codecConfigSize;
						int lenBits = len<<3;
						
						// A frame that cannot fit with its four header bytes is split; the pending
						// group is flushed first so packet order follows frame order.
						if (4+len > maxPacketSize)
						{							
							writePendingFragments(os, pendingCount, pendingSize, pendingTimecode);
							writeCount += writePendingBlocks(os, rtpTrack, sdpTypeId);
							
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
							
							int fragSize = maxPacketSize - 2 - 2;
							// With the default 1360 limit fragSize is 1356, so a 3000-byte frame
							// gives 3 groups of 1000 bytes; the last piece is trimmed when the
							// split is uneven.
							int groups = len / fragSize + ((len  % fragSize) > 0 ? 1 : 0);
							int groupSize = len / groups + ((len  % groups) > 0 ? 1 : 0);
							
							int w = 0;
							int g = 0;
							do
							{
								if (w + groupSize > len)
									groupSize = len - w;
								
								PendingBlock pendingBlock = new PendingBlock (new byte[RTPHEADERSIZE+4+groupSize], RTPHEADERSIZE+4+groupSize, (absTime * timescale / 1000));
								addPendingBlock(pendingBlock);							
								
								// Every piece repeats a 16-bit length field for one header and the
								// whole frame's length shifted left three bits, not the piece's
								// length.
								BufferUtils.intToByteArray(frameCount<<4,pendingBlock.data,RTPHEADERSIZE,2);								
								BufferUtils.intToByteArray(lenBits,pendingBlock.data,RTPHEADERSIZE+2,2);
								System.arraycopy(amfBuf, codecConfigSize + w, pendingBlock.data, RTPHEADERSIZE + 4 , groupSize);
								
								w += groupSize;
								g++;
								
							} while (w < len);
							
							writeCount += writePendingBlocks(os, rtpTrack, sdpTypeId);
						}
						else
						{							
							// Group size if this frame joins: the 2-byte length field, a 2-byte
							// header per frame, plus frame bytes; two pending frames totalling 600
							// bytes and a 400-byte frame give 2+6+1000 = 1008, which fits.
							int newPendingSize = 2 + (2 * (pendingCount+1)) + (pendingSize + len);
							// A group already holding maxAudioGroupSize frames is sent before
							// another is added.
							if (pendingCount >= maxAudioGroupSize || (newPendingSize > maxPacketSize))
							{
								writePendingFragments(os, pendingCount, pendingSize, pendingTimecode);
								writeCount += writePendingBlocks(os, rtpTrack, sdpTypeId);
								
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
							
							RTPPacketFragment fragment = new RTPPacketFragment(amfBuf, codecConfigSize, len);
							pendingFragments.add(fragment);
							pendingCount++;
							pendingSize += len;
														
							if (pendingTimecode < 0)
								pendingTimecode = timecode;	
						} 

					}						
				}				
			}			
		} 
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith("", 9 * 33)+e.toString());
			e.printStackTrace();
		}
		
		return writeCount;
	}
	
	private final void writePendingFragments(OutputStream os, int frameCount, int pendingSize, long pendingTimecode)
	{
		int fragCount = pendingFragments.size();
		if (fragCount > 0)
		{
			int idx = 0;
			// Layout is 12 free header bytes, the length field, one header per frame, then the
			// frames; frames of 200, 300 and 100 bytes give 12+2+6+600 = 620 bytes and a length
			// field value of 48.
			int len = RTPHEADERSIZE+2+(2*frameCount)+pendingSize;
			PendingBlock pendingBlock = new PendingBlock (new byte[len], len, pendingTimecode);
			
			addPendingBlock(pendingBlock);
			
			BufferUtils.intToByteArray(((2 * frameCount) << 3),pendingBlock.data, RTPHEADERSIZE + idx	,2);
			idx+=2;											
			for (int i = 0; i < fragCount; i++)
			{
				RTPPacketFragment fragment = pendingFragments.get(i);
				BufferUtils.intToByteArray((fragment.getLen()<<3),pendingBlock.data, RTPHEADERSIZE + idx	,2);
				idx+=2;											
			}
			for (int i = 0; i < fragCount; i++)
			{
				RTPPacketFragment fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(),fragment.getOffset(),pendingBlock.data, RTPHEADERSIZE + idx, fragment.getLen());
				idx+=fragment.getLen();								
			}
			
			pendingFragments.clear();
		}
	}
	
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
	{
		int result = 0;
		// Does nothing when no frames are grouped; split frames are sent at once and never wait
		// here.
		if (pendingCount > 0)
		{
			writePendingFragments(os, pendingCount, pendingSize, pendingTimecode);
			result += writePendingBlocks(os, rtpTrack, sdpTypeId);
			
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		return result;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioAMFPacket, AMFPacket videoAMFPacket, int videoFPS, int timescale)
	{
		StringBuffer sdpBuf = new StringBuffer();
				
		// Channels stay 0 unless a config decodes; a positive timescale argument wins over the
		// config's sample rate.
		channels = 0;
		
		this.timescale = timescale;
		
		try
		{
			long startTime = 0;
			if (audioAMFPacket != null)
				startTime = audioAMFPacket.getAbsTimecode();
			
			byte[] audioSpecificDataBytes = new byte[1];
			
			// Config bytes come from the packet passed as videoAMFPacket, skipping its first two
			// bytes; without one, the single zero byte allocated above is what gets hex-encoded.
			if (videoAMFPacket != null && videoAMFPacket.getSize() >= 4)
			{										
				audioSpecificDataBytes = new byte[videoAMFPacket.getSize()-2];
				System.arraycopy(videoAMFPacket.getData(),2, audioSpecificDataBytes, 0, audioSpecificDataBytes.length);				
				AACFrame aacAudioConfig =  AACUtils.decodeAACCodecConfig(audioSpecificDataBytes, 0);
				if (aacAudioConfig != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacAudioConfig.getSampleRate();
					channels = aacAudioConfig.getChannels();
				}
			}

			// Combines the payload type, timescale, channel count and hex config bytes; after an
			// exception, whatever was appended so far is still returned.
			sdpBuf.append(Base64.endsWith("", 840 / 206)+sdpTypeId+Base64.endsWith("", -53 - -59)+this.timescale+""+channels+Base64.endsWith("", 30 - 61));
			sdpBuf.append(FileChunk.lastIndexOf(417 / 109, "")+sdpTypeId+Base64.endsWith("", 15 + 56)+BufferUtils.encodeHexString(audioSpecificDataBytes)+FileChunk.lastIndexOf(7 * 55, ""));

        } catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.lastIndexOf(26 - 53, "")+e.toString());
        }
		
        RTPDescribeInfo result = new RTPDescribeInfo();
        result.setSDPStr(sdpBuf.toString());
        result.setTimescale(this.timescale);
        result.setChannels(channels);
        result.setSDPTypeId(sdpTypeId);
        
		return result;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
	

}
