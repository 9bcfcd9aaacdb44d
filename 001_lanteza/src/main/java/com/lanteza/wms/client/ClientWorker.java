/*
 * Received bytes are decoded into request functions on the receiving thread and queued on the
 * client. A ClientWorker run then drains that queue, processing one block's functions after
 * another until the queue is empty or running is cleared. The running flag and thread field are
 * guarded by the worker's lock and show whether a run is active. The run clears both itself when
 * it finishes.
 */
package com.lanteza.wms.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

/**
 * Runs the request functions of one client on the virtual host's thread pool, one block
 * after another in the order they were received.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Decodes a block of received bytes into request functions (in the receiving thread, so that
	 * the chunk state stays in order) and queues them to the client's worker.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int headerLength, int contentLength)
	{
		List<RequestFunction> reqFunctions = new ArrayList<RequestFunction>();
		// Decoding fills reqFunctions, and only a non-empty list is queued.
		RequestProcessData.processNextRequest(vhost, client, body, headerLength, contentLength, reqFunctions);
		// The client is touched for every block received, whether or not it produced functions.
		client.touch();
		if (reqFunctions.size() > 0)
			client.addRequestData(body, headerLength, contentLength, reqFunctions);
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}

	public void run()
	{
		Thread current = Thread.currentThread();
		synchronized(this)
		{
			// Recorded under the lock, so getThread sees the thread doing the work.
			thread = current;
		}
		boolean done = false;
		try
		{
			while(true)
			{
				RequestData reqData = null;
				synchronized(this)
				{
					// A cleared running flag means no further block is fetched, and the loop
					// exits.
					if (running)
						reqData = client.getNextRequestData();
					// Checking the queue and clearing the flags happen in one locked step, so
					// isRunning never reports true after the loop has decided to exit.
					if (reqData == null)
					{
						running = false;
						thread = null;
						done = true;
						break;
					}
				}

				try
				{
					// Processing runs outside the lock, so isRunning and setRunning do not wait on
					// a request.
					RequestProcessFunctions.processFunctions(client.getVHost(), client, reqData.getReqFuncs());
					client.touch();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + client.getClientId() + ": " + e.toString());
				}
			}
		}
		finally
		{
			// Reached when something escapes the loop, such as a throw from getNextRequestData.
			// The flags are reset only if the thread field still names this run's thread.
			if (!done)
			{
				synchronized(this)
				{
					if (thread == current)
					{
						thread = null;
						running = false;
					}
				}
			}
		}
	}
}
