/*
 * Each datagram is copied into a FIFO queue guarded by the queue's own monitor. The scheduled flag
 * keeps at most one run task submitted to the executor at a time. run drains the queue and clears
 * the flag under the same lock once it finds the queue empty, so a datagram added at the same
 * moment is either taken by the running drain or starts a new task.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

// Sends the datagrams of the connections sharing it from an executor thread, in the order they were handed in
public class UDPSender implements Runnable
{
	private Executor executor = null;
	private LinkedList<PendingSend> pending = new LinkedList<PendingSend>();
	private boolean scheduled = false;

	class PendingSend
	{
		IUDPSender sender = null;
		byte[] data = null;

		PendingSend(IUDPSender sender, byte[] data)
		{
			this.sender = sender;
			this.data = data;
		}
	}

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] data, int offset, int length)
	{
		if (sender == null || data == null || length <= 0)
			return;

		// the caller may reuse its buffer once this returns
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);

		// Without an executor, the datagram is sent on the caller's thread right away.
		if (executor == null)
		{
			send(new PendingSend(sender, copy));
			return;
		}

		boolean schedule = false;
		synchronized(pending)
		{
			pending.add(new PendingSend(sender, copy));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
		{
			try
			{
				executor.execute(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.handleMessage: " + e.toString());
				synchronized(pending)
				{
					scheduled = false;
				}
				// If the executor rejects the task, the queue is drained on the caller's thread so
				// no datagram is left waiting.
				run();
			}
		}
	}

	public void run()
	{
		while (true)
		{
			PendingSend item = null;
			synchronized(pending)
			{
				if (pending.isEmpty())
				{
					scheduled = false;
					return;
				}
				item = pending.removeFirst();
			}
			send(item);
		}
	}

	private final void send(PendingSend item)
	{
		try
		{
			item.sender.handleSendMessage(item.data, 0, item.data.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.send: " + e.toString());
		}
	}
}
