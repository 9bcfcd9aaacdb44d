/*
 * Splits MP3 frames into RTP packets carrying the 4-byte MPEG audio payload header, and reports
 * the stream's clock and channel count for SDP. handleAMFPacket strips the FLV tag byte and cuts
 * the frame into pieces no larger than maxPacketSize minus the header. It stamps each piece with
 * its byte offset into the frame, gives all pieces the same timestamp, then writes the queued
 * blocks. getDescribeInfo parses the first audio packet's MP3 header with the JLayer buffered
 * decoder to find the sample rate and channel mode.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Includes the 4-byte payload header, so each piece carries at most 1356 audio bytes behind
	 * the 12 bytes reserved for the RTP header.
	 */
	protected int maxPacketSize = 1360; 
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	

	public RTPPacketizerRFC2250MP3()
	{
		// 14 is the static RTP payload type for MPEG audio.
		this.sdpTypeId = 14;
	}
	
	@Override
	public int handleAMFPacket(OutputStream outs, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTimecode)
	{
		int writeCount = 0;
		
		writeCount += rtcpSender.sendRTCP(outs, this, stream, track, amfPacket, absTimecode);

		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int flvByte = amfPacket.getFirstByte();
				int audioCodec = FLVUtils.getAudioCodec(flvByte);
				
				// In FLV, audio codec 2 is MP3; any other codec queues nothing.
				if (audioCodec == 2)
				{
					int payloadLen = 4;
					
					byte[] data = amfPacket.getData();
					int start = 1;	// skip first byte
					int dataLen = amfPacket.getSize()-start;

					int timescale = track.getTimescale();
					int peekPos = 0;
					while(peekPos < dataLen)
					{
						int bytesToWrite = maxPacketSize - payloadLen;
						if(bytesToWrite > dataLen - peekPos)
							bytesToWrite = dataLen - peekPos;

						int packetSize = 12 + payloadLen + bytesToWrite;
						byte packet[] = new byte[packetSize];
						// Milliseconds to clock ticks, e.g. 500 ms at 44100 gives 22050, the same
						// for every piece of the frame.
						long timestamp = absTimecode * timescale / 1000;
						
						RTPPacketizerBase.PendingBlock block = new RTPPacketizerBase.PendingBlock(packet, packetSize, timestamp);
						this.addPendingBlock(block);
						
						// Bytes 12 and 13 stay zero and bytes 14 and 15 hold the fragment offset:
						// a 1500-byte frame goes out as 1356 bytes at offset 0 and 144 bytes at
						// offset 1356.
						BufferUtils.intToByteArray(peekPos,packet,12 + 2,2);

						//copy the payload
						System.arraycopy(data, start + peekPos, packet, 12 + payloadLen, bytesToWrite);											
						peekPos +=  bytesToWrite;
					}

					writeCount += writePendingBlocks(outs, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.lastIndexOf(5,"") + e.toString());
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

		// A positive template value is kept over the rate decoded from the frame header below.
		this.timescale = templateVideoTimeScale;
		
		try
		{
			if (firstAudioPacket != null)
			{
				byte[] data = firstAudioPacket.getData();
				int start = 1;	// skip first byte in data
				int dataLen = firstAudioPacket.getSize() - start;

				// Takes the four header bytes after the tag byte; a packet shorter than 5 bytes
				// throws here, leaving the attributes empty.
				byte[] frame32 = new byte[4];
				System.arraycopy(data, start, frame32, 0, frame32.length);
				
				MP3HeaderData header = new MP3HeaderData();
				int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, frame32, header);
				
				// A zero result is treated as no header found, leaving channels at 0 and the
				// timescale at the template value.
				if (syncHeader != 0)
				{
					// pass the header back to get filled.
					MP3BufferedDecoder.decodeHeader(syncHeader, 0, header);
					
					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(header);
					
					this.channels = 0;
					// Any mode outside 0 to 3 leaves channels at 0.
					switch(header.h_mode)
					{
						case 0:		// stereo
							this.channels = 2;
							break;
						case 1:		// joint stereo
							this.channels = 2;
							break;
						case 2:		// dual channel
							this.channels = 2;
							break;
						case 3:		// mono
							this.channels = 1;
							break;
					}
				}
			}
			
			streamAttributes.append(Base64.endsWith("",-42) + sdpTypeId + Base64.endsWith("",224) + this.timescale + "" + (this.channels) + FileChunk.lastIndexOf(214,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.endsWith("",4) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(streamAttributes.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;
	}
}
