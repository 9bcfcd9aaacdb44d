/*
 * Measures how one client's responses are written to the network, using ClientResponseTracker
 * objects. getPendingTracker creates the tracker for the current response. Each write queued while
 * that tracker exists is sized, counted against it and recorded by write id. Progress callbacks
 * hand the tracker the reported remaining bytes, and completion of its last packet settles what is
 * left and stamps the completion time. onResponseWriteStop ends the grouping, so writes queued
 * after it are not tracked until getPendingTracker is called again.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;

	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Maps each write id to its tracker from queue time until completion; several writes can share
	 * one tracker.
	 */
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	
	private boolean mismatchLogged = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Without a pending tracker the write is not recorded, so the later write and completion
		// callbacks find no entry for it.
		if (pendingTracker == null)
			return;
		
		boolean match = true;
		int size = 0;
		Object o = writeRequest.getMessage();		
		// A ByteBuffer counts its limit unless it carries a FastMinaMessage, whose own size is
		// used instead. An RTMP message counts its encoded header plus its body. Any other type is
		// logged and counts as 0 bytes.
		if (o instanceof ByteBuffer)
		{
			ByteBuffer buf = (ByteBuffer)o;
			size = buf.limit();
			Object bufExtra = buf.getExtra();
			if (bufExtra != null)
			{
				if (bufExtra instanceof FastMinaMessage)
					size = ((FastMinaMessage)bufExtra).getSize();
			}
		}
		else if (o instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage r = (RtmpResponseMessage)o;
			size = RtmpResponseEncoder.outputHeader(r, null) + r.getBodyLength();
			// A message that belongs to another client is not counted, and only the first such
			// mismatch is logged for this listener.
			if (r.getClientId() == client.getClientId())
				writeRequest.setClientId(client.getClientId());
			else
			{
				match = false;
				if (!mismatchLogged)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.endsWith("", 126 + 22) + r.getClientId() + FileChunk.lastIndexOf(202 / 33, "") + client.getClientId() + Base64.endsWith("", 46 + 66) + client.getProtocol());
					mismatchLogged = true;
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(FileChunk.lastIndexOf(55 * 25, ""));
		}
		
		if (match)
		{
			long remainingSize = pendingTracker.incTotalSize(size);
			pendingTracker.incPacketCount();
			
			// The send time is stamped only when the total returned equals this write's size, for
			// example 200 returned after adding a 200-byte write.
			if (remainingSize == size)
				pendingTracker.setSendTime(System.currentTimeMillis());

			trackersByWriteId.put(new Long(writeRequest.getWriteId()),pendingTracker);
		}
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesRemaining)
	{
		long writeId = writeRequest.getWriteId();
		// Negative write ids and writes tagged with another client's id are skipped; a negative
		// client id is still accepted.
		if (writeId < 0)
			return;
		int clientId = writeRequest.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesRemaining);
			// The last tracker to report progress is kept for getLastTracker.
			lastTracker = tracker;
		}
	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		int clientId = writeRequest.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		// Removing the entry ends the write id's mapping. When the tracker's packet count then
		// reaches 0, any nonzero remaining count is passed to decRemaingSize before the completion
		// time is set.
		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
	 		if (tracker.getPacketCount() == 0)
	 		{
	 			long remaingSize = tracker.getRemaining();
	 			if (remaingSize != 0)
	 				tracker.decRemaingSize(remaingSize);
	 			
	 			tracker.setCompleteTime(System.currentTimeMillis());
	 		}
 		}
		
	}

	synchronized public void onResponseWriteStart(RtmpResponseMessage response)
	{
	}
	
	synchronized public void onResponseWriteStop(RtmpResponseMessage response)
	{
		pendingTracker = null;
	}
	
	synchronized public ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * The tracker is created on demand, so repeated calls during one response return the same
	 * tracker until onResponseWriteStop clears it.
	 */
	synchronized public ClientResponseTracker getPendingTracker()
 	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
 	}

}
