/*
 * Holds the buffers and the byte total of one message, which SocketFilterChain queues block by
 * block.
 */
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A message written as a list of buffers without copying them into one: it rides as the extra object of a one
 * byte buffer, and size is the number of bytes of all its buffers together.
 */
public class FastMinaMessage
{
	private List<ByteBuffer> buffers = null;
	/**
	 * The caller supplies this total; nothing here checks it against the remaining bytes of the
	 * buffers.
	 */
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}
}
