/*
 * Collects audio, video and data packet descriptors keyed by a per-type position, then in run()
 * merges them into ascending file-offset order. It reads their bytes into one shared buffer, using
 * one seek and read per contiguous run of packets, and points each packet at its slice of that
 * buffer. The expected order is: fill with addPacket, set the file stream and trigger, run it,
 * then call waitForComplete before using getReadAheadPacket or getBuffer. run() and
 * waitForComplete share the instance lock, and the complete flag plus notify hand the result over
 * between them.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Initial slot count of each per-type packet array, and the number of slots added when a
	 * position lands past the end.
	 */
	public static final int BLOCKSIZE = 100;
	/**
	 * Audio packets (type 8), stored at slot position minus audioBase; audioCount is the number of
	 * addPacket calls since the last clear.
	 */
	H264ReadAheadPacket[] audioPackets = null;
	long audioBase = 0;
	int audioCount = 0;
	/**
	 * Video packets (type 9), indexed the same way relative to videoBase.
	 */
	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0;
	int videoCount = 0;
	/**
	 * Packets of every type other than 8 or 9, indexed relative to dataBase.
	 */
	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0;
	int dataCount = 0;
    private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Buffer offset at or beyond which run() marks packets as isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;

	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}

	/**
	 * Resets counts, bases, stream, trigger and cursor for reuse; the packet arrays, read buffer,
	 * data track and handler are kept, and stale slots are hidden because lookups stop at the
	 * counts.
	 */
	public void clear()
	{
		audioBase = 0;
		audioCount = 0;
		videoBase = 0;
		videoCount = 0;
		dataBase = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	/**
	 * The first packet of a type after a reset fixes that type's base. Example: the first video
	 * packet at position 40 sets videoBase to 40, and position 43 goes to slot 3. The array grows
	 * once by BLOCKSIZE, keeping existing slots. run() and getReadAheadPacket read slots 0 to
	 * count-1, so positions of one type are expected to arrive consecutively from the base.
	 */
	public void addPacket(int type, long position, long foffset, long size, long boffset) {
		H264ReadAheadPacket pkt = new H264ReadAheadPacket(foffset, size, boffset);
		if (type == 8) {
			if (audioPackets == null) {
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			if (audioCount == 0)
				audioBase = position;
			int offset = (int) (position - audioBase);
			if (offset >= audioPackets.length) {
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tmp, 0, audioPackets.length);
				audioPackets = tmp;
			}
			audioPackets[offset] = pkt;
			audioCount++;
		} else if (type == 9) {
			if (videoPackets == null) {
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			if (videoCount == 0)
				videoBase = position;
			int offset = (int) (position - videoBase);
			if (offset >= videoPackets.length) {
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tmp, 0, videoPackets.length);
				videoPackets = tmp;
			}
			videoPackets[offset] = pkt;
			videoCount++;
		} else {
			if (dataPackets == null) {
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			if (dataCount == 0)
				dataBase = position;
			int offset = (int) (position - dataBase);
			if (offset >= dataPackets.length) {
				H264ReadAheadPacket[] tmp = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tmp, 0, dataPackets.length);
				dataPackets = tmp;
			}
			dataPackets[offset] = pkt;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}


	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Returns null when position falls outside base to base+count-1 for that type. For a data
	 * packet with a handler set, the handler converts the packet's bytes. A non-null result is
	 * returned on a clone whose buffer, offset 0 and size describe the converted bytes.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long position)
	{
		if (type == 9)
		{
			int offset = (int) (position - videoBase);
			if (offset < 0 || offset >= videoCount)
				return null;
			return videoPackets[offset];
		}

		if (type == 8)
		{
			int offset = (int) (position - audioBase);
			if (offset < 0 || offset >= audioCount)
				return null;
			return audioPackets[offset];
		}

		int offset = (int) (position - dataBase);
		if (offset < 0 || offset >= dataCount)
			return null;
		H264ReadAheadPacket ramf = dataPackets[offset];
		if (dataDataToAMFHandler != null)
		{
			byte[] amfbuffer = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[offset].getBuffer(), dataPackets[offset].getBufferOffet(), (int) dataPackets[offset].getSize());
			if (amfbuffer != null)
			{
				ramf = ramf.clone();
				ramf.buffer = amfbuffer;
				ramf.boffset = 0;
				ramf.size = amfbuffer.length;
			}
		}
		return ramf;
	}

	/**
	 * Blocks until run() has set complete. The fast path returns without locking. The second check
	 * under the lock avoids waiting after the notify has already happened. There is only a single
	 * wait; an exception from it is logged and the method returns.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;

		synchronized (this)
		{
			if (!complete)
			{
				try
				{
					this.wait();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.endsWith("", 63 - -8) + e.toString());
				}
			}
		}

	}

	/**
	 * The whole body holds the instance lock, so a caller in waitForComplete cannot reach its wait
	 * until the reads are done and complete is set.
	 */
	public void run()
	{
		H264ReadAheadPacket readAheadPacketList[] = null;
		long readAheadSize = 0;

		synchronized (this)
		{
			// merge the audio, video and data packets in file offset order
			readAheadPacketList = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			int cursor = 0;
			int ai = 0, vi = 0, di = 0;
			H264ReadAheadPacket pkt = null;
			// Each pass takes the smallest head foffset among the three lists; Long.MAX_VALUE
			// stands for an exhausted list. Ties go to audio, then video, then data. Example: with
			// heads audio 500, video 300 and data 700, video is taken. The loop stops when every
			// packet has been placed.
			while(true)
			{
				long min = Long.MAX_VALUE;
				long offset = Long.MAX_VALUE;

				if(vi<videoCount)
					offset = videoPackets[vi].foffset;
				if(offset<min)
					min = offset;

				offset =Long.MAX_VALUE;
				if(ai<audioCount)
					offset = audioPackets[ai].foffset;
				if(offset<min)
					min = offset;

				offset =Long.MAX_VALUE;
				if(di<dataCount)
					offset = dataPackets[di].foffset;
				if(offset<min)
					min = offset;

				if(ai<audioCount && min==audioPackets[ai].foffset)
				{
					readAheadPacketList[cursor] = audioPackets[ai];
					ai++;
				}
				else if(vi<videoCount && min==videoPackets[vi].foffset)
				{
					readAheadPacketList[cursor] = videoPackets[vi];
					vi++;
				}
				else
				{
					readAheadPacketList[cursor] = dataPackets[di];
					di++;
				}
				// Sum of all packet sizes, which is the buffer length needed to hold every packet
				// back to back.
				readAheadSize += readAheadPacketList[cursor].size;
				cursor++;
				if(cursor==readAheadPacketList.length)
					break;
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

	        // The buffer is reused across runs and replaced only when it is too small, so it can
	        // be longer than readAheadSize.
	        if (buffer == null)
	            buffer = new byte[(int)readAheadSize];
	        if (buffer.length < readAheadSize)
	        	buffer = new byte[(int)readAheadSize];

	        // contiguous packets are read from the file in a single block
	        ReadBlock block = null;
	        int boffset = 0;
	        // A packet whose foffset equals the end of the current block extends it. A gap flushes
	        // the block with one seek and read into the buffer at block.bufferOffset, then starts
	        // the next block right after it in the buffer. Example: packets (1000,200), (1200,50)
	        // and (2000,100) give one 250-byte read at 1000 into buffer offset 0, then a block at
	        // 2000 with bufferOffset 250.
	        for(int i=0; i<readAheadPacketList.length; i++)
	        {
	        	pkt = readAheadPacketList[i];
	        	if(block==null)
	        	{
	        		block = new ReadBlock();
	        		block.fileOffset = pkt.foffset;
	        		block.length = pkt.size;
	        		block.bufferOffset = 0;
	        	}
	        	else if(pkt.foffset==(block.fileOffset+block.length))
	        	{
	        		block.length += pkt.size;
	        	}
	        	else
	        	{
	        		// A failed read is logged and the run continues, leaving that block's buffer
	        		// bytes as they were.
	        		try
	        		{
	        			fileStream.seek(block.fileOffset);
	        			fileStream.read(buffer, block.bufferOffset, (int)block.length);
	        		}
	        		catch (Exception e)
	        		{
	        			logger.error(Base64.endsWith("", 433 / 116) + e.toString());
	        		}
	        		block.fileOffset = pkt.foffset;
	        		block.bufferOffset += block.length;
	        		block.length  = pkt.size;
	        	}

	        	try
        		{
	        		// boffset is the running sum of earlier packet sizes. It matches where the
	        		// block reads put the bytes, because blocks are packed back to back in the
	        		// same merged order.
	        		pkt.boffset = boffset;
	        		// The trigger is compared against the packet's offset within the buffer, not
	        		// its file offset.
	        		pkt.isAfterTrigger = boffset >= readAheadTrigger;
	        		pkt.buffer = buffer;
	        		boffset += pkt.size;
        		}
        		catch (Exception e)
        		{
        			logger.error(FileChunk.lastIndexOf(26 - 10, "") + e.toString());
        		}
        		pkt = null;
	        }

        	try
    		{
    			// The last block is never flushed inside the loop, so it is read here.
    			if(block!=null)
    			{
    				fileStream.seek(block.fileOffset);
    				fileStream.read(buffer, block.bufferOffset, (int)block.length);
    			}
    		}
    		catch (Exception e)
    		{
    			logger.error(FileChunk.lastIndexOf(33 * 27, "") + e.toString());
    		}

        	// Setting complete and calling notify under the lock releases one thread blocked in
        	// waitForComplete.
        	complete = true;
        	try
        	{
        		this.notify();
        	}
        	catch (Exception e)
        	{
        		logger.error(FileChunk.lastIndexOf(35 * 53, "") + e.toString());
        	}
		}
	}

    /**
     * A pending contiguous file range: start offset, accumulated length and destination offset in
     * the shared buffer.
     */
    class ReadBlock
    {
    	long fileOffset = -1;
    	long length = 0;
    	int bufferOffset = 0;
    	ReadBlock()
    	{}
    }

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	/**
	 * Track passed to the data handler when getReadAheadPacket converts data packets.
	 */
	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	/**
	 * When set, data packets returned by getReadAheadPacket are converted through this handler.
	 */
	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
