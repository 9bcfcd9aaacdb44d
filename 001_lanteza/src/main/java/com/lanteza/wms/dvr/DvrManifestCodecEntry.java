/*
 * Records the point on the DVR timeline where the audio and video codec settings take effect, with
 * either codec optional. The constructor fixes the type at 999 and sets the stop time equal to the
 * start time. The binary form is the one DvrManifestEntryFactory decodes in its 999 case, and the
 * text form puts the Base64 of both codecs after the shared prefix from the base class.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry 
{
    private final static Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long dvrStart, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Because stop equals start, getDuration on a codec entry always returns 0.
		super(999,  index, dvrStart, dvrStart, packetTime, utcTime);
		
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return(videoCodec);
	}
	
	public MediaCodecInfoAudio getAudioCodec()
	{
		return(audioCodec);
	}
	
	@Override
	public void serialize(DataOutputStream dos)
	{
		// Unlike chunk entries, no dvrStop is written, and the factory's 999 case reads none;
		// video is written before audio.
		try
		{		
			byte b[];
			
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			if (videoCodec == null)
				dos.writeInt(0);
			else
			{
				// The buffer is sized from getSerializeSize, then filled starting at offset 0 and
				// written after its length.
				int l = videoCodec.getSerializeSize();
				b = new byte[l];
				videoCodec.serialize(b, 0);
				dos.writeInt(l);
				dos.write(b);
			}
			
			// A missing codec is written as length 0, which the factory reads back as a null
			// codec.
			if (audioCodec == null)
				dos.writeInt(0);
			else
			{
				int l = audioCodec.getSerializeSize();
				b = new byte[l];
				audioCodec.serialize(b, 0);
				dos.writeInt(l);
				dos.write(b);
			}

		}
		catch (Exception ex)
		{
			// Failures are logged and swallowed, leaving a partial record in the stream.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(99 + 21, "") + ex.toString());
			ex.printStackTrace();
		}		
	}

	@Override
	public String getManifestRepresentation() 
	{		
		// The text form lists audio before video, the reverse of the binary order, and a null
		// codec becomes an empty string through encodeBytes.
		String s = String.format(Base64.endsWith("", 55 * 17),
									Base64.endsWith("", 61 * 39),
									encodeBytes(audioCodec == null?null:audioCodec.serialize()),
									FileChunk.lastIndexOf(32 - -53, ""),
									encodeBytes(videoCodec == null?null:videoCodec.serialize()));
		return(getCommonInitialTextRepString() +
					s +
				Base64.endsWith("", 320 / 64));
	}
	
	@Override
	public String toString()
	{
		return(String.format(FileChunk.lastIndexOf(9 * 17, ""), FileChunk.lastIndexOf(24 - 54, ""), type, index, DebugUtils.formatMilliseconds(dvrStart), DebugUtils.formatMilliseconds(dvrStop), videoCodec, audioCodec));
	}
	
	
}
