/*
 * Queues outgoing messages from any thread and drains them in order on output. add, isPending and
 * clear lock the list. output removes one message at a time under the lock but writes it outside
 * the lock, so adders are not held up by slow writes, and it stops right after a message with
 * doBreak set.
 */
package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The queue of messages waiting to be written to a connection.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public ResponseFunctions()
	{
	}

	public void add(ResponseFunction function)
	{
		synchronized (functions)
		{
			functions.add(function);
		}
	}

	public boolean isPending()
	{
		synchronized (functions)
		{
			return functions.size() > 0;
		}
	}

	public void clear()
	{
		synchronized (functions)
		{
			functions.clear();
		}
	}

	/**
	 * Writes the queued messages up to and including the first break marker.
	 * @return the number of bytes written
	 */
	public int output(OutputStream out, int chunkSize)
	{
		int size = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (functions)
			{
				if (functions.size() == 0)
					break;
				function = functions.remove(0);
			}
			size += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return size;
	}
}
