/*
 * Holds one DVR chunk's timing together with its optional stored artifact and encryption data, and
 * turns it into either a binary record or a text manifest line. The binary layout written by
 * serialize is the one DvrManifestEntryFactory reads back for types 8, 9 and 18.
 * getManifestRepresentation builds its text from the shared prefix in the base class, then the
 * stop time, then the artifact text, then the encryption text. The encryption holder can be
 * replaced after construction through setEncryptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry 
{
    private final static Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;
	/**
	 * When null, serialize writes three zero ints in its place and the text form leaves the
	 * artifact out.
	 */
	protected DvrChunkArtifact artifact = null;
	/**
	 * When null, serialize writes a zero length, and the text form also omits it when the holder
	 * reports itself empty.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		
		this.encryptions = encryptions;
	}
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	

	@Override
	public void serialize(DataOutputStream dos)
	{
		// Writes the version byte, type, index, dvrStart, dvrStop, packetTime and utcTime, then
		// the artifact fields and the encryption block; with no artifact and no encryptions the
		// record is 1+4+4+4*8+3*4+4 = 57 bytes.
		try
		{			
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(dvrStop);			
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			 
			if (artifact != null)
			{
				// Each string is written as an int length followed by writeBytes, which keeps only
				// the low byte of each char; the factory reads these bytes back as a String.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				// Zero container and artifact lengths make the factory skip both strings, so it
				// rebuilds a null artifact, and it reads the trailing zero as the size.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			
			if (encryptions != null)
			{
				// A holder that is non-null but empty is still written in full here, unlike in the
				// text form.
				byte b[] = encryptions.serialize();
				dos.writeInt(b.length);
				dos.write(b);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception ex)
		{
            // Errors are logged and swallowed, so the stream keeps whatever was written before the
            // failure.
            WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", -20 - 44) + ex.toString());
            ex.printStackTrace();
		}		
	}
	
	@Override
	public String getManifestRepresentation() 
	{	
		// Only this entry type adds dvrStop to the text; the shared prefix has no stop value.
		String stopTime = String.format(FileChunk.lastIndexOf(-23 - -52, ""), Base64.endsWith("", -28 - -6), dvrStop);
		
		String s1 = getArtifactsTextRepresentation();
		String s2 = getEncryptionsTextRepresentation();

		String s = getCommonInitialTextRepString() +
				stopTime +
				s1 +
					s2 +
				FileChunk.lastIndexOf(36 - -18, "");
		return(s);
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String s = "";
		if (encryptions != null && !encryptions.isEmpty())
		{
			// The encryption data goes into the text as the Base64 of the holder's own binary
			// form.
			s += String.format(Base64.endsWith("", 84 + 123), FileChunk.lastIndexOf(31 * 39, ""), Base64.encodeBytes(encryptions.serialize()));
		}
		
		return(s);
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String s = "";
		if (artifact != null)
		{		
			s += String.format(FileChunk.lastIndexOf(1000 / 191, ""), Base64.endsWith("", 68 - 9), artifact.size, FileChunk.lastIndexOf(86 - 66, ""), artifact.artifact);
		}
		
		return(s);
	}
	
	@Override
	public String toString()
	{
		// The fifth value is the entry's duration, dvrStop minus dvrStart, formatted like the
		// other times.
		return(String.format(FileChunk.lastIndexOf(35 * 7, ""), Base64.endsWith("", -47 - -48), type, index, DebugUtils.formatMilliseconds(dvrStart), DebugUtils.formatMilliseconds(dvrStop), DebugUtils.formatMilliseconds(dvrStop-dvrStart), DebugUtils.formatMilliseconds(packetTime), DebugUtils.formatMilliseconds(utcTime)));		
	}

	
}
