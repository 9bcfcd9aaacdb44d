/*
 * Holds one recorded DVR chunk, meaning its raw bytes plus timing, bitrate, codec info and
 * encryption info, and turns it into a flat byte array and back. serialize and deserialize must
 * agree field for field: a fixed header of longs and ints, then four length-prefixed sections for
 * video codec info, audio codec info, encryptions and chunk bytes. deepCopy duplicates only the
 * byte array. Every other field is filled through plain setters, and no check ties the values to
 * one another.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * One recorded DVR chunk: the chunk bytes (an MP4 fragment built by the packet converter)
 * and the timing, bitrate, codec and encryption information that goes with them.
 */
public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;

	/**
	 * Written as the first byte by serialize. deserialize reads that byte only to step past it, so
	 * the version value does not change how the rest is parsed.
	 */
	protected static final byte SERIALIZE_VERSION = 1;

	private long dvrStart = 0;
	private int duration = 0;
	private long realStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int bitrate = 0;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private DvrEncryptionInfoHolder encrypts = null;
	private byte[] bytes = null;

	public DvrChunk()
	{
	}

	/**
	 * Copy all values of the source chunk into this chunk. The chunk bytes are copied,
	 * so the copy may be changed without touching the source.
	 */
	public void deepCopy(DvrChunk src)
	{
		// A null source leaves every field of this chunk as it was.
		if (src == null)
			return;

		this.dvrStart = src.dvrStart;
		this.duration = src.duration;
		this.realStart = src.realStart;
		this.packetStart = src.packetStart;
		this.packetStart90 = src.packetStart90;
		this.bitrate = src.bitrate;
		// The codec info objects and the encryption holder are assigned by reference, so the copy
		// and the source share them; only the byte array is duplicated.
		this.mediaInfoAudio = src.mediaInfoAudio;
		this.mediaInfoVideo = src.mediaInfoVideo;
		this.encrypts = src.encrypts;
		if (src.bytes == null)
			this.bytes = null;
		else
		{
			this.bytes = new byte[src.bytes.length];
			System.arraycopy(src.bytes, 0, this.bytes, 0, src.bytes.length);
		}
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setRealStart(long realStart)
	{
		this.realStart = realStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * Serialize the chunk: byte version, long dvrStart, int duration, long realStart, long packetStart,
	 * long packetStart90, int bitrate, then (length, bytes) for the video codec info, the audio codec info,
	 * the encryptions and the chunk bytes. With omitData the chunk bytes are left out (length 0).
	 */
	public byte[] serialize(boolean omitData)
	{
		// The stream writes big-endian values, so the fixed header takes 1+8+4+8+8+8+4 = 41 bytes,
		// and a chunk with all four sections empty serializes to 41 + 4*4 = 57 bytes.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeByte(SERIALIZE_VERSION);
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(realStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			dos.writeInt(bitrate);

			// Each section is written as an int length followed by that many bytes. A null section
			// writes length 0, which deserialize reads back as null.
			if (mediaInfoVideo == null)
				dos.writeInt(0);
			else
			{
				byte[] b = new byte[mediaInfoVideo.getSerializeSize()];
				mediaInfoVideo.serialize(b, 0);
				dos.writeInt(b.length);
				dos.write(b);
			}

			if (mediaInfoAudio == null)
				dos.writeInt(0);
			else
			{
				byte[] b = new byte[mediaInfoAudio.getSerializeSize()];
				mediaInfoAudio.serialize(b, 0);
				dos.writeInt(b.length);
				dos.write(b);
			}

			byte[] encBytes = null;
			// An encryption holder that exists but is empty is also written as length 0, so after
			// a round trip encrypts is null rather than an empty holder.
			if (encrypts != null && !encrypts.isEmpty())
				encBytes = encrypts.serialize();
			if (encBytes == null)
				dos.writeInt(0);
			else
			{
				dos.writeInt(encBytes.length);
				dos.write(encBytes);
			}

			// With omitData the length is 0 even when bytes are present, so the deserialized chunk
			// has null bytes while keeping its timing and codec info.
			if (omitData || bytes == null)
				dos.writeInt(0);
			else
			{
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			// Any exception is logged, and the bytes written before it are still returned, so the
			// caller gets no exception.
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.serialize: " + e.toString(), e);
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		try
		{
			// ByteBuffer reads big-endian by default, matching the byte order that
			// DataOutputStream used in serialize.
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.get();
			dvrStart = bb.getLong();
			duration = bb.getInt();
			realStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();
			bitrate = bb.getInt();

			// Each section field is set to null before its length is read, so a section of length
			// 0 clears a value left from an earlier use of this object.
			mediaInfoVideo = null;
			int len = bb.getInt();
			if (len > 0)
			{
				byte[] b = new byte[len];
				bb.get(b);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(b, 0, len);
			}

			mediaInfoAudio = null;
			len = bb.getInt();
			if (len > 0)
			{
				byte[] b = new byte[len];
				bb.get(b);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(b, 0, len);
			}

			encrypts = null;
			len = bb.getInt();
			if (len > 0)
			{
				byte[] b = new byte[len];
				bb.get(b);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(b);
			}

			bytes = null;
			len = bb.getInt();
			if (len > 0)
			{
				bytes = new byte[len];
				bb.get(bytes);
			}
		}
		catch (Exception e)
		{
			// Short or null data ends up here and is logged. Fields assigned before the failure
			// keep their new values, and the ones after it keep their old values.
			WMSLoggerFactory.getLogger(logClass).error("DvrChunk.deserialize: " + e.toString(), e);
		}
	}

	public String toString()
	{
		return "DvrChunk{dvrStart:" + dvrStart + " duration:" + duration + " packetStart:" + packetStart + " realStart:" + realStart
				+ " bitrate:" + bitrate + " size:" + (bytes == null ? 0 : bytes.length) + "}";
	}
}
