/*
 * Shared RTP machinery: subclasses queue finished packets as PendingBlocks whose first twelve
 * bytes are left free, and writePendingBlocks stamps an RTP header into each, sends it through the
 * track, updates the counters and empties the queue. init must run first because it creates the
 * RTCP sender that subclasses call. The sequence counter carries across batches until
 * resetSequence.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
	protected class PendingBlock
	{
		byte data[] = null;
		int length = 0;
		long timecode = 0;
		public PendingBlock(byte data[], int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong(); 
	protected AtomicLong byteCount = new AtomicLong(); 
	protected boolean  isRTPWrapped = false;
	protected String baseType = FileChunk.lastIndexOf(1253 / 223, "");
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		this.rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

	/**
	 * Writes the 12-byte fixed header: 0x80 is version 2 with no padding, extension or CSRCs, byte
	 * 1 puts the marker in its top bit above the payload type, then a 2-byte sequence at offset 2,
	 * a 4-byte timestamp at 4 and a 4-byte SSRC at 8.
	 */
	protected void fillHeader(byte[] buf, boolean hasMarker, long seq, long timecode, long ssrc, int packetType)
	{
		buf[0] = (byte)0x80;
		buf[1] = (byte)(packetType + (hasMarker?0x80:0));
		BufferUtils.longToByteArray(seq,buf,2,2);
		BufferUtils.longToByteArray(timecode,buf,4,4);
		BufferUtils.longToByteArray(ssrc,buf,8,4);			
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	/**
	 * Payload octets exclude headers, e.g. 10 packets totalling 3000 bytes give 3000 - 10*12 =
	 * 2880.
	 */
	public long getRTCPOctetCount()
	{
		return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
	}

	protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int packetType)
	{
		int writeCount = 0;
		int blockCount = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		if (blockCount > 0)
		{
			for (int i = 0; i < blockCount; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				// Incremented before use, so the first packet after a reset carries sequence 1.
				sequence++;
				// Only the last block of a batch gets the marker bit, flagging the end of that
				// batch.
				fillHeader(pendingBlock.data, i == blockCount-1, sequence, pendingBlock.timecode, ssrc, packetType);
				rtpTrack.sendRTPMessage(os, pendingBlock.data, 0, pendingBlock.length);
				writeCount += pendingBlock.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.length);
			}
			pendingBlocks.clear();
		}
		
		return writeCount;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		sequence = 0;
	}

	public int getNextSequence()
	{
		// Masked to the 16-bit header field, e.g. a sequence of 65535 gives a next value of 0.
		return(int)((sequence+1)&0x0000FFFF);
	}
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket audioAMFPacket, AMFPacket videoAMFPacket)
	{
		// required function but often times do not to implement
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

}
