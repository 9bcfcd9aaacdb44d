package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerWrapperReChunkMPEGTS implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private byte[] pendingBytes = null;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}
	
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);		
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		boolean bHasPending = false;
		if (pendingBytes != null)
		{
			bHasPending = true;
			byte[] bytes2 = new byte[len + pendingBytes.length];
			System.arraycopy(pendingBytes, 0, bytes2, 0, pendingBytes.length);
			System.arraycopy(bytes, offset, bytes2, pendingBytes.length, len);
			bytes = bytes2;
			offset = 0;
			len = bytes.length;
			pendingBytes = null;
		}
		
		boolean hasAlignment = false;
		
		// parse the bytes to remove packets before 0x47
		for(int i=0;i<len;i++)
		{
			if (bytes[offset+i] == 0x47)
			{
				// see how many mpeg ts packet we have (if parse until we don't find another 0x47 or run out of packets)
				int cnt = (len-i)/188;
				
				// we know we start at a packet, or we have 3 packets (more then likely its an aligned packet)
				if ((i == 0 && (len % 188 == 0)) || cnt >= 3)
				{
					int ptr = 0;
					boolean isValid = true;
					for(int k=0;k<cnt;k++)
					{
						if (bytes[offset+i+ptr] != 0x47)
						{
							isValid = false;
							break;
						}
						ptr+=188;
					}
					if (isValid)
					{
						// adjust the offset and length
						offset = offset + i;
						len = len - i;
						hasAlignment = true;
						break;
					}
				}
				else
				{
					// save aside what we have for next byte stream packet
					pendingBytes = new byte[len];
					System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
					len = 0;
					hasAlignment = true;
					break;
				}
			}	
		}
		
		if (hasAlignment == false)
		{
			pendingBytes = new byte[len];	
			System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
			len = 0;
		}
		
		// if we have a packet then send it
		if (len >= 188)
		{
			// strip out partial mpegts packet to keep it for next byte stream packet
			int rem = len % 188;
			if (rem > 0)
			{
				pendingBytes = new byte[rem];	
				System.arraycopy(bytes, offset+(len - pendingBytes.length), pendingBytes, 0, pendingBytes.length);
				len = len - pendingBytes.length;
			}
			dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);		
		}
		else if (len > 0)
		{
			// save aside what we have for next byte stream (all we had was a partial mpegts packet)
			pendingBytes = new byte[len];
			System.arraycopy(bytes, offset, pendingBytes, 0, pendingBytes.length);
		}
		
		if (bHasPending)
		{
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
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);		
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
