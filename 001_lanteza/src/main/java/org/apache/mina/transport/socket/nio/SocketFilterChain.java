/*
 * Delivers written buffers to the session's write queue and then asks the session's processor to
 * flush. An ordinary buffer is queued as it is. A FastMinaMessage is split so that each of its
 * buffers becomes its own queued request. While a buffer is queued, its byte count is added to the
 * session's waiting total, or, for an empty buffer, its request count. Closing hands the session
 * to its processor for removal.
 */
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.AbstractIoFilterChain;
import org.apache.mina.util.Queue;

/**
 * The socket filter chain of mina-core 1.0.10; in addition a buffer carrying a FastMinaMessage as its extra object
 * is written as the buffers of that message, one after the other, without copying them into one (the last one
 * completes the future of the write).
 */
class SocketFilterChain extends AbstractIoFilterChain
{
	SocketFilterChain(IoSession parent)
	{
		super(parent);
	}

	protected void doWrite(IoSession session, WriteRequest writeRequest)
	{
		SocketSessionImpl s = (SocketSessionImpl)session;
		Queue writeRequestQueue = s.getWriteRequestQueue();

		ByteBuffer buffer = (ByteBuffer)writeRequest.getMessage();
		Object extra = buffer.getExtra();
		if (extra instanceof FastMinaMessage)
		{
			List<ByteBuffer> blocks = ((FastMinaMessage)extra).getBuffers();
			// A null buffer list is treated like an empty one.
			int count = blocks == null ? 0 : blocks.size();
			// The whole message is queued under one lock, so its blocks stay consecutive in the
			// queue even when other threads write at the same time.
			synchronized(writeRequestQueue)
			{
				// An empty message still queues one empty buffer carrying the future, so that the
				// caller's future can complete.
				if (count == 0)
				{
					s.increaseScheduledWriteRequests();
					writeRequestQueue.push(new WriteRequest(ByteBuffer.wrap(new byte[0]), writeRequest.getFuture(), writeRequest.getDestination()));
				}
				for (int i = 0; i < count; i++)
				{
					ByteBuffer block = blocks.get(i);
					block.mark();
					if (block.remaining() == 0)
						s.increaseScheduledWriteRequests();
					else
						s.increaseScheduledWriteBytes(block.remaining());
					// Only the last block carries the caller's future; the earlier blocks carry
					// null. For three blocks, indices 0 and 1 get null and index 2 gets the
					// future.
					writeRequestQueue.push(new WriteRequest(block, (i == count - 1) ? writeRequest.getFuture() : null, writeRequest.getDestination()));
				}
			}
		}
		else
		{
			buffer.mark();
			int remaining = buffer.remaining();
			if (remaining == 0)
				s.increaseScheduledWriteRequests();
			else
				s.increaseScheduledWriteBytes(buffer.remaining());

			synchronized(writeRequestQueue)
			{
				writeRequestQueue.push(writeRequest);
			}
		}

		// While writing is suspended, requests stay in the queue and no flush is asked for.
		if (session.getTrafficMask().isWritable())
			s.getIoProcessor().flush(s);
	}

	protected void doClose(IoSession session) throws IOException
	{
		SocketSessionImpl s = (SocketSessionImpl)session;
		s.getIoProcessor().remove(s);
	}
}
