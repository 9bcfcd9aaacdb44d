/*
 * Turns Sorenson Spark video frames into H.263 RTP packets and describes the track in SDP. For
 * each frame, handleAMFPacket decodes the Sorenson picture header and re-encodes it as an H.263
 * header through H263Utils. It copies the bits that follow, then cuts the result into packets that
 * share one timestamp and queues them for writePendingBlocks. getDescribeInfo needs no stream
 * data, only a clock rate that defaults to 90000.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Limit on the 2-byte payload header plus picture data per packet, not counting the 12 bytes
	 * reserved for the RTP header, so packets reach at most 1450 bytes.
	 */
	protected int maxPacketSize = 1438; 
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		this.sdpTypeId = 96;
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
				int frameType = amfPacket.getSecondByte();
				
				// In FLV, video codec 2 is Sorenson H.263 and frame type 3 is a disposable inter
				// frame, so those frames and all other codecs are skipped.
				if (FLVUtils.getVideoCodec(flvByte) == 2 && FLVUtils.getFrameType(flvByte) != 3)
				{
					byte[] data = amfPacket.getData();
					int offset = 1;	// skip first byte
					int dataLen = amfPacket.getSize()-offset;
					// The output buffer has 20 spare bytes so the rewritten header may take more
					// room than the Sorenson one.
					byte[] buffer = new byte[dataLen+20];
					int srcLen = dataLen+offset;

					// The reader is bounded by the full packet size and skips the FLV tag byte
					// before header decoding.
					BitReader src = new BitReader(data,srcLen);
					BitWriter dst = new BitWriter(buffer);
					src.skip(8);
					
					H263Utils.encodeH263Header(dst, H263Utils.decodeSorensonSparkHeader(src));
					
					// Copies up to 32 bits per step, so a remainder that is not a multiple of 32
					// is finished with one shorter read.
					while(src.remaining() > 0)
					{
						int bits = 32;
						if(bits > src.remaining())
							bits = src.remaining();
						dst.putInt(bits, src.getInt(bits));
					}
					
					int timescale = track.getTimescale();
					int peekPos = 0;
					int dataStartPos = 12;
					
					// Runs until every written byte, including a partly filled last byte, is
					// packed: 20003 bits make 2501 bytes, sent as 1436 and 1065 bytes when
					// maxPacketSize is 1438.
					while (peekPos < dst.count()/8 || (dst.count()%8 > 0 && peekPos == dst.count()/8))
					{
						int payloadLen = 2;
						int bytesToWrite = maxPacketSize - payloadLen;
						if (bytesToWrite > (dst.count()/8) + (dst.count()%8 > 0 ? 1 : 0) - peekPos)
							bytesToWrite = (dst.count()/8) + (dst.count()%8 > 0 ? 1 : 0) - peekPos;
						
						// Milliseconds to clock ticks, e.g. 1000 ms at 90000 gives 90000; every
						// fragment of the frame gets the same value.
						long timestamp = absTimecode * timescale / 1000;
						
						int packetSize = dataStartPos + payloadLen + bytesToWrite;
						byte packet[] = new byte[packetSize];
						RTPPacketizerBase.PendingBlock block = new RTPPacketizerBase.PendingBlock(packet, packetSize, timestamp);
						this.addPendingBlock(block);
						
						// P bit marks the packet that starts the picture
						packet[dataStartPos] = (byte)(peekPos == 0 ? 4 : 0);
						
						System.out.println(FileChunk.lastIndexOf(-7,"") + peekPos + "" + bytesToWrite + "" + ((dst.count()/8) + (dst.count()%8 > 0 ? 1 : 0)) + "" + buffer.length);
						
						// copy the payload
						System.arraycopy(buffer, peekPos, packet, dataStartPos + payloadLen, bytesToWrite);
						peekPos += bytesToWrite;
					}

					writeCount += writePendingBlocks(outs, track, sdpTypeId);
				}
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.lastIndexOf(70,"") + e.toString());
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
		
		int timeScale = templateVideoTimeScale;
		if(timeScale <= 0)	// set the default timescale for video
			timeScale = 90000;
		
		try
		{
			streamAttributes.append(FileChunk.lastIndexOf(1767,"") + this.sdpTypeId + Base64.endsWith("",4) + timeScale + FileChunk.lastIndexOf(2,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.lastIndexOf(585,"") + e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(streamAttributes.toString());
		describeInfo.setTimescale(timeScale);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;
	}
}
