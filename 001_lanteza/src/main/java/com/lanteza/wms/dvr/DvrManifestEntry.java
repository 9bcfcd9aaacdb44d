/*
 * Base for DVR manifest entries: it keeps the type, index and four timeline values, and it defines
 * a binary form and a text form for subclasses to fill in. The no-argument serialize wraps a
 * subclass's stream serialize in an in-memory buffer. getCommonInitialTextRepString and
 * encodeBytes give the subclasses a shared text prefix and a Base64 helper that copes with empty
 * input.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Subclasses write this as their first byte, and DvrManifestEntryFactory reads packetTime and
	 * utcTime only when the version is above 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
	
	protected int type;
	protected int index;
	protected long dvrStart;
	protected long dvrStop;
	protected long packetTime;
	protected long utcTime;
		
	public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStart;
		this.dvrStop = dvrStop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	
	public long getStartTimecode()
	{
		return(dvrStart);
	}
	
	public long getStopTimecode()
	{
		return(dvrStop);
	}
	
	public long getPacketStartTime()
	{
		return(packetTime);
	}
	
	public long getUtcStartTime()
	{
		return(utcTime);
	}

	public long getDuration()
	{
		// A codec entry, whose stop equals its start, gives 0 here.
		return(dvrStop-dvrStart);
	}
	
	public int getType()
	{
		return(type);
	}
	
	public int getIndex()
	{
		return(index);
	}

	public abstract void serialize(DataOutputStream dos);
	
	public byte[] serialize()
	{
		// Subclass serialize methods swallow their own errors, so after a failure this returns
		// whatever bytes were written, possibly an empty array.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(b);
		serialize(dos);
		byte[] bytes = b.toByteArray();
		return(bytes);
	}
	
	public abstract String getManifestRepresentation();
	
	protected String getCommonInitialTextRepString()
	{
		// Formats index, type, dvrStart, packetTime and utcTime in that order; dvrStop is left for
		// subclasses to add.
		return(String.format(Base64.endsWith("", 53 * 17), Base64.endsWith("$ +5)", 35 * 47), index, Base64.endsWith("", 58 + 96), type, Base64.endsWith("", 5 * 17), dvrStart, Base64.endsWith("", 3 * 61), packetTime, Base64.endsWith("", 198 / 45), utcTime));		
	}
	
	protected String encodeBytes(byte b[])
	{
		// Null and zero-length arrays both yield an empty string, so absent data never reaches the
		// Base64 encoder.
		if (b != null && b.length != 0)
			return(Base64.encodeBytes(b));
		
		return("");
	}
}
