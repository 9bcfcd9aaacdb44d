/*
 * Base for the sample table builders. Subclasses fill fixed-size rows in block, advance currRow
 * and count, and hand a full block to flushBlock. Flushed blocks are listed in order, either as
 * offsets into the context's temporary file or as in-memory copies when there is no such file or
 * the write fails. Blocks of an appended file can be inserted at any index. getBlockCount and
 * getBlock then let the writer read every block back in order, with the unflushed rows last.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Table of one sample table atom of a track being written. Rows are gathered in a block;
 * full blocks go to the context's temporary file, and blocks of a file being appended to
 * are referenced where its copy lies in that file. getBlock() reads them back in order.
 */
public abstract class QTWriterContextTrackAtomBase
{
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;

	private List<BlockRef> blocks = new ArrayList<BlockRef>();
	private int appendCount = 0;
	private int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock*bytesPerRow];
	}

	/**
	 * Moves the first len bytes of a block out of memory (to the temporary file if there is one)
	 */
	protected void flushBlock(byte[] block, String typeStr, int len)
	{
		if (len <= 0)
			return;

		RandomAccessFile tmpOut = track.getContext().getTmpOut();
		if (tmpOut != null)
		{
			try
			{
				// Always appends at the end of the file, so earlier blocks keep their recorded
				// offsets.
				long offset = tmpOut.length();
				tmpOut.seek(offset);
				tmpOut.write(block, 0, len);
				blocks.add(new BlockRef(new QTWriterTmpItem(typeStr, offset, len)));
				return;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("flushBlock: "+e.toString());
			}
		}

		// Fallback when there is no temporary file or the write failed. A copy is kept because the
		// caller goes on reusing block.
		byte[] data = new byte[len];
		System.arraycopy(block, 0, data, 0, len);
		blocks.add(new BlockRef(data));
	}

	/**
	 * Moves the rows gathered so far out of memory
	 */
	public void flush()
	{
		if (currRow > 0)
		{
			flushBlock(block, "", currRow*bytesPerRow);
			currRow = 0;
		}
	}

	/**
	 * Places a block that lies in the temporary file (a table of the file appended to) at index
	 */
	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		// Blocks already at or after index move one place later.
		blocks.add(index, new BlockRef(new QTWriterTmpItem(typeStr, offset, size)));
	}

	/**
	 * Number of blocks, the rows not yet moved out of memory included
	 */
	public int getBlockCount()
	{
		return blocks.size() + (currRow > 0 ? 1 : 0);
	}

	public byte[] getBlock(int index)
	{
		if (index < blocks.size())
			return blocks.get(index).read(track.getContext().getTmpOut());

		// The rows still in memory count as one last block, returned as a copy of just the filled
		// rows. Any other index gives null.
		if (index == blocks.size() && currRow > 0)
		{
			byte[] ret = new byte[currRow*bytesPerRow];
			System.arraycopy(block, 0, ret, 0, ret.length);
			return ret;
		}
		return null;
	}

	/**
	 * Number of rows added while writing (rows of the file appended to not included)
	 */
	public int getItemCount()
	{
		return count;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}

	static class BlockRef
	{
		private QTWriterTmpItem item = null;
		private byte[] data = null;

		BlockRef(QTWriterTmpItem item)
		{
			this.item = item;
		}

		BlockRef(byte[] data)
		{
			this.data = data;
		}

		byte[] read(RandomAccessFile tmpOut)
		{
			if (data != null)
				return data;
			// An item kept in the temporary file cannot be read without that file, so null is
			// returned, as it is on a read error.
			if (tmpOut == null)
				return null;
			try
			{
				byte[] ret = new byte[item.getSize()];
				// Restores the file pointer afterwards, so a read leaves the temporary file where
				// it was.
				long pos = tmpOut.getFilePointer();
				tmpOut.seek(item.getOffset());
				tmpOut.readFully(ret, 0, ret.length);
				tmpOut.seek(pos);
				return ret;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error("getBlock: "+item+": "+e.toString());
			}
			return null;
		}
	}
}
