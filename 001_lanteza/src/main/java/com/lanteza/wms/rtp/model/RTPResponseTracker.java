/*
 * incTotalSize adds to both the total and the remaining count, while decRemaingSize subtracts from
 * remaining only. So remaining is the amount queued but not yet counted off. packetCount rises and
 * falls the same way, and the send and completion times stay -1 until set. Every method is
 * synchronized, so different threads can update the counters.
 */
package com.lanteza.wms.rtp.model;

// Follows the write requests of one RTSP response through the session's write queue
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	public RTPResponseTracker()
	{
	}

	public synchronized long incTotalSize(long size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized long decRemaingSize(long size)
	{
		remaining -= size;
		return remaining;
	}

	public synchronized long getRemaining()
	{
		return remaining;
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
}
