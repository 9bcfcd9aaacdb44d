/*
 * Follows Mina write requests to measure how long a response takes to be sent. getPendingTracker
 * creates the tracker for the response being written; while it exists, each queued write adds its
 * size and a packet to it and is mapped by write id. Partial writes subtract from its remaining
 * bytes and mark it as lastTracker, and completion removes the mapping and stamps the finish time
 * when the last packet completes. onResponseWriteStop ends this, so later writes are not counted
 * toward that response.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener {

	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session) {
		this.session = session;
	}

	public synchronized void unhook() {
		session = null;
		pendingTracker = null;
		lastTracker = null;
		// Drops every reference, so in-flight write callbacks find no tracker and change nothing.
		trackersByWriteId.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest) {
		if(pendingTracker != null) {
			boolean marked = true;
			int size = 0;
			
			Object message = writeRequest.getMessage();
			if(message instanceof ByteBuffer) {
				size = ((ByteBuffer)message).limit();
			}
			else {
				// Writes that are not ByteBuffers log a warning and add size 0, yet still count as
				// a packet.
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(null).warn(com.lanteza.io.FileChunk.lastIndexOf((15 + 116),""));
			}
			
			if(marked) {
				long totalSize = pendingTracker.incTotalSize(size);
				pendingTracker.incPacketCount();
				// The total equals this write's size only on the first write. Example: 500 bytes
				// gives total 500 and sets the send time; a following 300 gives 800 and does not.
				if(totalSize == size)
					pendingTracker.setSendTime(System.currentTimeMillis());
				trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
					
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeAmount) {
		long writeId = writeRequest.getWriteId();
		// Negative write ids are ignored here and in onCompleteWriteRequest.
		if(writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if(tracker != null) {
			tracker.decRemaingSize(writeAmount);
			lastTracker = tracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest) {
		long writeId = writeRequest.getWriteId();
		if(writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if(tracker != null) {
			tracker.decPacketCount();
			if(tracker.getPacketCount() == 0) {
				long remaining = tracker.getRemaining();
				// Whatever getRemaining still reports is subtracted when the last packet
				// completes, so the tracker finishes at zero.
				if(remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	// Responses

	public synchronized void onResponseWriteStart(RtmpResponseMessage message) {
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage message) {
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker() {
		return lastTracker;
	}
	
	public synchronized RTPResponseTracker getPendingTracker() {
		// Lazily creates the tracker; until this is called, queued writes are not tracked.
		if(pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}
}
