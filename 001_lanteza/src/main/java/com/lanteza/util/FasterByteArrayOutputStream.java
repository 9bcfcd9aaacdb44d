/*
 * Collects written bytes in a list of blocks: copied writes fill blocks owned by the stream, while
 * a by-reference write adds a block pointing into the caller's array. size tracks the total over
 * all blocks; toByteArray joins them into one new array, getBuffers wraps them as they are, and
 * encrypt runs a handler over each block in order. reset drops every block so the stream can be
 * used again.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A byte array output stream that grows by adding blocks instead of copying, and can take a caller's array by
 * reference. Its content is handed on as a list of buffers, one per block.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private static final int DEFAULT_BLOCKSIZE = 4*1024;

	private static class Block
	{
		byte[] buffer = null;
		int offset = 0;
		int len = 0;
		/**
		 * True while buffer belongs to the caller; such a block is never written into, and encrypt
		 * copies it before changing its bytes.
		 */
		boolean reference = false;

		Block(byte[] buffer, int offset, int len, boolean reference)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
			this.reference = reference;
		}
	}

	private int blockSize = DEFAULT_BLOCKSIZE;
	private List<Block> blocks = new ArrayList<Block>();
	private Block current = null;
	/**
	 * The sum of every block's len, kept here so size needs no walk over the blocks.
	 */
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		if (blockSize > 0)
			this.blockSize = blockSize;
	}

	// returns a block with room left, adding one of at least minSize bytes when the current one is full or taken by reference
	private final Block writeBlock(int minSize)
	{
		// A by-reference block is never filled, so the next copied write after one always starts a
		// new block.
		if (current == null || current.reference || current.len >= current.buffer.length)
		{
			// A new block is at least as big as the bytes still to write: writing 10000 bytes into
			// an empty stream with 4096 byte blocks makes one block of 10000.
			current = new Block(new byte[Math.max(blockSize, minSize)], 0, 0, false);
			blocks.add(current);
		}
		return current;
	}

	@Override
	public void write(int b)
	{
		Block block = writeBlock(1);
		block.buffer[block.len++] = (byte)b;
		size++;
	}

	@Override
	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	@Override
	public void write(byte[] buf, int off, int len)
	{
		while (len > 0)
		{
			// The current block is filled first: with 4000 of 4096 bytes used, writing 500 puts 96
			// there and the other 404 in a new 4096 byte block.
			Block block = writeBlock(len);
			int count = Math.min(len, block.buffer.length - block.len);
			System.arraycopy(buf, off, block.buffer, block.len, count);
			block.len += count;
			size += count;
			off += count;
			len -= count;
		}
	}

	public void write(byte[] buf, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, off, len);
			return;
		}
		if (len <= 0)
			return;
		// The caller's array is kept, not copied, so the caller must leave those bytes unchanged
		// until the stream is done with them.
		current = new Block(buf, off, len, true);
		blocks.add(current);
		size += len;
	}

	public int write(byte[] buf, int off, int len, int outOff, int channel, int timecode)
	{
		// Appends like write(buf, off, len); outOff, channel and timecode do not change what is
		// written, and len is returned as the count.
		write(buf, off, len);
		return len;
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		// Blocks are dropped, not reused, so arrays handed out by getBuffers keep their content
		// after a reset.
		blocks.clear();
		current = null;
		size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] out = new byte[size];
		int pos = 0;
		for (Block block : blocks)
		{
			// Copies each block's own range, starting at its offset, so by-reference blocks come
			// out as the caller's bytes.
			System.arraycopy(block.buffer, block.offset, out, pos, block.len);
			pos += block.len;
		}
		return out;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	/**
	 * The content as a new list of buffers, each at position 0 with its limit at its length, sharing this stream's arrays.
	 */
	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (Block block : blocks)
		{
			// Empty blocks are left out, so the list can be shorter than the number of blocks.
			if (block.len > 0)
				ret.add(ByteBuffer.wrap(block.buffer, block.offset, block.len).slice());
		}
		return ret;
	}

	public void encrypt(IRTMPEncrypt handler, boolean skipFirstByte)
	{
		boolean skip = skipFirstByte;
		for (Block block : blocks)
		{
			int off = block.offset;
			int len = block.len;
			// Only the first non-empty block loses a byte, and only once over the whole stream.
			if (skip && len > 0)
			{
				off++;
				len--;
				skip = false;
			}
			if (len <= 0)
				continue;
			// The copy is taken before encrypting so the handler changes the stream's own array,
			// and the block then counts as owned.
			if (block.reference)
			{
				// never change the caller's array
				byte[] copy = new byte[block.len];
				System.arraycopy(block.buffer, block.offset, copy, 0, block.len);
				// off becomes relative to the copy: offset 10 and a skipped first byte give off
				// 11, which is 1 in the copy.
				off -= block.offset;
				block.buffer = copy;
				block.offset = 0;
				block.reference = false;
			}
			// Encrypts in place, block by block in write order.
			handler.encrypt(block.buffer, off, len);
		}
	}
}
