/*
 * Holds five flags for a DVR stream store and packs them into a two-byte form: a format byte
 * written as 1, then one byte of bit flags. deserialize reads the same layout back and returns
 * null when the bytes cannot be read. isCanRecord/canRecord and isCanPlay/canPlay are duplicate
 * accessors over the same fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass=DvrStreamStoreState.class;
	private boolean recording = false;
	private boolean recordingPaused = false;	
	private boolean live = false;
	private boolean canRecord = false;
	private boolean canPlay = false;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		super();
		this.recording = recording;
		this.recordingPaused = recordingPaused;				
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}
	
	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	public byte[] serialize()
	{
		// Writes through a DataOutputStream into memory, so the result is exactly the two bytes
		// written by serialize(dos), or fewer if writing failed.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);		
		serialize(dos);
		return baos.toByteArray();
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			// Bit values are recording 1, paused 2, live 4, canRecord 8 and canPlay 16. For
			// example, recording, live and canPlay set gives 1+4+16 = 21.
			byte f = (byte)((recording?1:0) + (recordingPaused?2:0) + (live?4:0) + (canRecord?8:0) + (canPlay?16:0)); 
			dos.writeByte(f);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 101+100) + e.toString());
			e.printStackTrace();
		}		
	}
	
	public static DvrStreamStoreState deserialize(byte[] b)
	{
		return deserialize(ByteBuffer.wrap(b));
	}
	
	public static DvrStreamStoreState deserialize(ByteBuffer bb)
	{
		try
		{
			// The format byte is consumed but not checked, so any first byte is accepted.
			bb.get(); //version byte, ignored
			byte f = bb.get();
			// Each flag is rebuilt by masking its bit. For 21, bits 1, 4 and 16 give recording,
			// live and canPlay true and the others false.
			return new DvrStreamStoreState((f&1)!=0, (f&2)!=0, (f&4)!=0, (f&8)!=0, (f&16)!=0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 49*53) + e.toString());
			e.printStackTrace();
		}
		// Reached when the buffer holds fewer than two remaining bytes. The caller gets null
		// instead of an exception, after the error is logged.
		return null;
	}

	@Override
	public String toString()
	{
		String status = String.format(FileChunk.lastIndexOf(50 - -11, ""), recording, recordingPaused, live, canRecord, canPlay);
		return status;
	}
	
}
