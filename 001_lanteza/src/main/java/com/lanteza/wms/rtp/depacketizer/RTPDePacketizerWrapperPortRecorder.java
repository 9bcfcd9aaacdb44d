/*
 * Passes every RTP and RTCP packet to the wrapped depacketizer and, while a capture file is open,
 * appends it there as a record. Each record holds a header string, the packet length, the ms since
 * the first recorded packet and the raw bytes. startup opens one file per track and shutdown
 * closes it. writeLock serializes opening, writing and closing, and failures are only logged, so
 * forwarding goes on.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File outputFile = null;
	private RandomAccessFile outputAccess = null;
	private Object writeLock = new Object();
	/**
	 * Shared by the RTP and RTCP paths so both record kinds use one time base; -1 until the first
	 * record.
	 */
	private long startTime = -1;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}
	
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		
		// No file open, because startup returned early or the open failed: packets are only
		// forwarded.
		if (outputAccess == null)
			return;
		
		synchronized(writeLock)
		{
			try
			{
				long curtime = System.currentTimeMillis();
				
				// The first record of either kind sets time zero, e.g. first at 1000 ms and a
				// later one at 1250 ms records 250.
				if (startTime == -1)
					startTime = curtime;
				
				long elapsedtime = curtime - startTime;
				
				// The header comes from a different call than the RTP path's header, followed by
				// length, elapsed time and payload.
				String hdr = Base64.endsWith("", 31 * 61);
				outputAccess.write(hdr.getBytes());
				outputAccess.write(BufferUtils.longToByteArray(len));
				outputAccess.write(BufferUtils.longToByteArray(elapsedtime));
				outputAccess.write(bytes, offset, len);
			}
			catch (Exception e)
			{
				// A failed write is logged only, and the record may be left partly written.
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 78 + 33)+outputFile+FileChunk.lastIndexOf(7 * 59, "")+e.toString());
			}
		}
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);		

		// Forwarding happens before this check, so recording never blocks delivery to the
		// depacketizer.
		if (outputAccess == null)
			return;
	
		synchronized(writeLock)
		{
			try
			{
				long curtime = System.currentTimeMillis();
				
				if (startTime == -1)
					startTime = curtime;
				
				long elapsedtime = curtime - startTime;
				
				String hdr = Base64.endsWith("", 57 * 61);
				outputAccess.write(hdr.getBytes());
				outputAccess.write(BufferUtils.longToByteArray(len));
				outputAccess.write(BufferUtils.longToByteArray(elapsedtime));
				outputAccess.write(bytes, offset, len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(91 + 71, "")+outputFile+FileChunk.lastIndexOf(1223 / 246, "")+e.toString());
			}
		}
	}

	public void init(RTPContext rtpcontext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpcontext, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		if (outputAccess == null)
			return;
	
		synchronized(writeLock)
		{
			try
			{
				outputAccess.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 63 * 7)+outputFile+Base64.endsWith("", -25 - -13)+e.toString());
			}
			// Cleared under the lock so packet handlers arriving later skip writing.
			outputAccess = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 45 + 25)+outputFile);
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);		
		
		RTPStream rtpStream = rtpTrack.getStream();
		// Without a stream or application instance there is no file mapper, so nothing is
		// recorded.
		if (rtpStream == null)
			return;
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		if (appInstance == null)
			return;
		
		// open a file for the track
		IMediaStream mediaStream = rtpStream.getStream();
		// Stream name plus RTP input port, so each track of a stream maps to its own file.
		String extension = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
		outputFile = appInstance.getStreamFileMapper().streamToFileForWrite(mediaStream, extension, FileChunk.lastIndexOf(61 * 61, ""), null);
		if (outputFile == null)
			return;
		
		try
		{
			if (outputFile.exists())
			{
				// An existing file is passed to FileUtils.versionFile before a new one is opened
				// at the same path.
				FileUtils.versionFile(outputFile);
			}
			synchronized(writeLock)
			{
				// Assigned under writeLock so a packet handler sees either no file or a fully
				// opened one.
				outputAccess = new WowzaRandomAccessFile(outputFile, Base64.endsWith("", 780 / 112));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 47 * 5)+outputFile+Base64.endsWith("", 1728 / 252)+e.toString());
		}
		
		// Logged even when the open failed above.
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 32 - 30)+outputFile);
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
