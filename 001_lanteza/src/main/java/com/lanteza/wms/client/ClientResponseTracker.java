/*
 * Callers add bytes as writes are queued and subtract them as they are written, so size minus
 * remaining is the progress. A packet count, two timestamps and an info map travel with it, all
 * under the object's lock.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows one response to a client through the session's write queue: its size, how much of it
 * has been sent, when it was sent and completed, and the players' information attached to it.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until set, marking a response not yet sent or completed.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	public ClientResponseTracker()
	{
	}

	/**
	 * Adds the size of one queued write; returns the bytes still to send.
	 */
	public synchronized long incTotalSize(long bytes)
	{
		size += bytes;
		// Queuing raises both totals, so the sent amount (size - remaining) is unchanged by a new
		// write.
		remaining += bytes;
		return remaining;
	}

	/**
	 * Removes bytes that have been written; returns the bytes still to send.
	 */
	public synchronized long decRemaingSize(long bytes)
	{
		remaining -= bytes;
		// Clamped at zero: decrementing 700 against 500 remaining reports 0 left rather than -200,
		// so getSent never exceeds size.
		if (remaining < 0)
			remaining = 0;
		return remaining;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized int incPacketCount()
	{
		return ++packetCount;
	}

	public synchronized int decPacketCount()
	{
		return --packetCount;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
