/*
 * Turns Speex audio packets from the media stream into RTP packet blocks and builds the SDP
 * description for the track. handleAMFPacket first lets the RTCP sender emit what it needs, then
 * drops the one-byte audio header. It slices the remaining payload into chunks of at most
 * maxPacketSize bytes, pads each chunk to a 4-byte multiple, queues the chunks as pending blocks
 * that share one RTP timestamp, and writes them. getDescribeInfo fills the timescale and channels
 * fields and reports them with the SDP type id.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper limit on payload bytes per RTP block, not counting the 12-byte header space or the
	 * padding.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Set only by getDescribeInfo; handleAMFPacket reads the track's timescale into a local
	 * variable of the same name instead.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		this.sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack audioTrack,  AMFPacket amfPacket, long ts)
	{
		int writeCount = 0;

		writeCount += rtcpSender.sendRTCP(outStream, this, stream, audioTrack, amfPacket, ts);

		try
		{
			// 11 is the FLV audio codec id for Speex
			if (amfPacket.getSize() >= 2 && FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 11)
			{
				byte[] ab = amfPacket.getData();
				int audioOffset = 1;
				int audioSize = amfPacket.getSize() - audioOffset;
				int size = 0;
				int blockSize = 0;
				int headLen = 12;
				int filler = 0;

				int timescale = audioTrack.getTimescale();

				// The loop body runs at least once, and the size check above guarantees audioSize
				// is at least 1, so every pass copies something and the loop ends. For example,
				// audioSize 3000 gives chunks of 1438, 1438 and 124 bytes.
				do
				{
					size = Math.min(maxPacketSize, audioSize - blockSize);
					// Pads the chunk to a multiple of 4. A 1438-byte chunk has remainder 2 and
					// gets 2 filler bytes, while a 124-byte chunk gets none.
					filler = size %4 > 0 ? (4 - size % 4) : 0;

					// The first headLen bytes are left empty here for the RTP header, followed by
					// the payload and the filler.
					byte[] rtpBlock = new byte[headLen+size+filler];

					// Converts milliseconds to timescale ticks. With ts = 1000 and a timescale of
					// 16000, rtpTs is 16000, and every chunk of this packet carries that same
					// value.
					long rtpTs = ts * timescale / 1000l; 

					RTPPacketizerBase.PendingBlock rtpAudioBlock = new RTPPacketizerBase.PendingBlock(rtpBlock, rtpBlock.length, rtpTs);
					// The block keeps a reference to rtpBlock, so filling the array after queuing
					// it still fills the queued block.
					addPendingBlock(rtpAudioBlock);

					System.arraycopy(ab, audioOffset + blockSize, rtpBlock, headLen, size);
					for (int i = 0; i < filler; i++)
						rtpBlock[headLen+size+i] = (i == 0 ? (byte)0x7f : (byte)0xFF);

					blockSize += size;
				} while (blockSize < audioSize);
				
				writeCount += writePendingBlocks(outStream, audioTrack, this.sdpTypeId);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.endsWith("", 25*55) + e.toString());
            e.printStackTrace();
		}
		
		return writeCount;
	}

	/**
	 * Always returns 0, because handleAMFPacket writes all of its pending blocks before it
	 * returns.
	 */
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack trackInfo)
	{
		return 0;
	}
	
	/**
	 * Channels default to 1 and the timescale to timeIncrement. The 16000 default and the stereo
	 * check apply only when an audio packet is given, so with a null packet and timeIncrement 0
	 * the timescale reported is 0.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket audioAMFPacket, AMFPacket audioVideoPacket, int sdpIndex, int timeIncrement)
	{
        StringBuffer sdpDescribeConfig = new StringBuffer();
        channels = 1;
        timescale = timeIncrement;
        
        try
        {
	        if (audioAMFPacket != null)
	        {
	        	byte[] dataBytes = audioAMFPacket.getData();
	        	int dataOffset = 1;
	        	int dataSize = audioAMFPacket.getSize() - dataOffset;
	
	        	// use default of 16000
	        	if (timescale <= 0)
	        		timescale = 16000;
	
	        	// The low bit of the first data byte selects 2 channels when set.
	        	if ((dataBytes[0]&0x01) == 0x01)
	        		channels = 2;
	        }
	
	        sdpDescribeConfig.append(Base64.endsWith("", 792/185) + sdpTypeId + Base64.endsWith("", -44-40) + timescale + "" + channels + Base64.endsWith("", 45*33));

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.lastIndexOf(29*21, "") + e.toString());
        }
        
        // This is reached even after an exception, in which case the SDP string may be empty or
        // partial.
        RTPDescribeInfo info = new RTPDescribeInfo(); 
        
        info.setSDPStr(sdpDescribeConfig.toString());
        info.setTimescale(timescale);
        info.setChannels(channels);
        info.setSDPTypeId(sdpTypeId);
        
        return info;
	}
}
