/*
 * Rebuilds a DvrManifestEntry from its binary form by reading the version byte and the type int,
 * then switching on the type to the field layout that matches. Types 8, 9 and 18 become chunk
 * entries, 0 becomes a metadata entry, 999 a codec entry and 998 a time map entry. Any other type,
 * or any exception while reading, gives null, and only an exception is logged. Each optional block
 * is an int length followed by that many bytes, and a length of zero or less means the block is
 * absent.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
    private final static Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;


	public static DvrManifestEntry deserialize(byte[] b)
	{
		// ByteBuffer.wrap reads the array in place from position 0 in big-endian order, which
		// matches what DataOutputStream writes.
		return(deserialize(ByteBuffer.wrap(b)));
	}

		
	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
		try
		{
			int type = 0, index = 0, l = 0;
			long dvrStart = 0, dvrStop = 0, packetTime = 0, utcTime = 0;
			String artifact = null, container = null;
			byte[] bytes = null;
			DvrChunkArtifact chunkArtifact = null;
			MediaCodecInfoAudio audioCodec = null;
			MediaCodecInfoVideo videoCodec = null;
			
		
			// Only the check version > 1 uses this byte; in version 1 records packetTime and
			// utcTime are not stored and stay 0.
			byte version = bb.get();
			int theType = bb.getInt();
			switch (theType)
			{			
				case 8:
				case 9:
				case 18:				
					// The type already read is passed on unchanged, so one layout serves all three
					// chunk types.
					index = bb.getInt();
					dvrStart = bb.getLong();
					dvrStop = bb.getLong();
					
					if (version > 1)
					{
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					
					// get container 
					l = bb.getInt();
					if (l > 0)
					{
						bytes = new byte[l];
						bb.get(bytes, 0, l);
						// new String(bytes) decodes with the platform default charset.
						container = new String(bytes);
					}
					
					// artifact
					l = bb.getInt();
					if (l > 0)
					{
						bytes = new byte[l];
						bb.get(bytes, 0, l);
						artifact = new String(bytes);
					}
					
					// size
					l = bb.getInt();
					
					// The size int is always consumed to keep the buffer aligned, but it is only
					// kept when both strings are present.
					if (container != null && artifact != null)
						chunkArtifact = new DvrChunkArtifact(container, artifact, l);
					else
						chunkArtifact = null;
				
					DvrEncryptionInfoHolder encryptions = null;

					// encryptions
					l = bb.getInt();
					if (l > 0)
					{
						bytes = new byte[l];
						bb.get(bytes, 0, l);
						encryptions = new DvrEncryptionInfoHolder();
						// The holder parses its own bytes; only the length prefix is handled here.
						encryptions.deserialize(bytes);
					}
				
					return(new DvrManifestChunkEntry(theType,index,dvrStart,dvrStop,packetTime,utcTime,chunkArtifact,encryptions));
				
				case 0:
					index = bb.getInt();
					dvrStart = bb.getLong();				
					
					if (version > 1)
					{
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					
					// The container and artifact are read exactly as for chunk entries, but this
					// layout has no dvrStop.
					container = null;
					artifact = null;
					l = bb.getInt();
					if (l > 0)
					{
						bytes = new byte[l];
						bb.get(bytes, 0, l);
						container = new String(bytes);
					}
					
					// artifact
					l = bb.getInt();
					if (l > 0)
					{
						bytes = new byte[l];
						bb.get(bytes, 0, l);
						artifact = new String(bytes);
					}
					
					// size
					l = bb.getInt();
					
					if (container != null && artifact != null)
						chunkArtifact = new DvrChunkArtifact(container, artifact, l);
					else
						chunkArtifact = null;
					
					bytes = null;
					l = bb.getInt();
					if (l > 0)
					{
						bytes = new byte[l];
						bb.get(bytes, 0, l);
						// Only a positive metadata length ends the entry here.
						return(new DvrManifestOnMetadataEntry(index,dvrStart,packetTime,utcTime,chunkArtifact,bytes));
					}
					// without metadata bytes this falls through into the codec case
					
				case 999:
					index = bb.getInt();
					dvrStart = bb.getLong();

					if (version > 1)
					{
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					videoCodec = null;
					audioCodec = null;

					
					// video
					l = bb.getInt();
					if (l > 0)
					{
						bytes = new byte[l];
						bb.get(bytes, 0, l);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(bytes, 0, l);
					}
										
					// audio codec
					l = bb.getInt();
					if (l > 0)
					{
						bytes = new byte[l];
						bb.get(bytes, 0, l);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(bytes, 0, l);
					}
					
					// DvrManifestCodecEntry sets the type to 999 itself, so no type is passed.
					return(new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodec, videoCodec));
							
				case 998:
					index = bb.getInt();
					dvrStart = bb.getLong();
										
					if (version > 1)
					{
						// Only time map records store their own type int, placed after dvrStart;
						// in version 1 it stays 0.
						type = bb.getInt();
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					
					// size
					TimeMapRecord tm = null;

					l = bb.getInt();
					
					if (l > 0)
					{				
						bytes = new byte[l];
						bb.get(bytes, 0, l);
						
						tm = new TimeMapRecord();
						// The record parses the copied bytes from offset 0 over their whole
						// length.
						tm.deserialize(bytes, 0, bytes.length);
					}
					
					return(new DvrManifestTimeMapEntry(index, type, dvrStart, packetTime, utcTime, tm));
			}				

		}
		catch (Exception ex)
		{
            // Buffer underflow from a short or corrupt record ends up here and the method returns
            // null.
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(61 - 23, "") + ex.toString());
            ex.printStackTrace();
		}
		
		return(null);
	}	
}
