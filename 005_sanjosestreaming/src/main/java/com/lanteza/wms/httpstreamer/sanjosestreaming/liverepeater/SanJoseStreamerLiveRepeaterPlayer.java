/*
 * Pulls repeater items from a San Jose live packetizer and writes them to a client output stream
 * as chunked packets. Each play call looks the packetizer up by stream name. When the packetizer
 * id has changed, it resets the sequence position and queues a message holder first. It then
 * fetches the holders after lastSequence, and sendHolders serializes each one and passes it to
 * packetOutput. packetOutput builds a chunk header laid out like an RTMP chunk header, keeping
 * per-channel state in the AMFObj, and splits header and data into sendChunkSize pieces. The first
 * play call may lock repeater streams, and close releases them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SanJoseStreamerLiveRepeaterPlayer> logClass = SanJoseStreamerLiveRepeaterPlayer.class;
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence number to request from next; set to -1 whenever a different packetizer id is seen.
	 */
	private long lastSequence = -1;

	/**
	 * Scratch array for chunk headers, shared across calls; packetOutput writes indexes up to 11,
	 * so it must hold at least 12 bytes.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer last read from; -1 until the first packetizer is found.
	 */
	private int packetizerId = -1;
	/**
	 * Keeps the missing-packetizer warning to once per absence; set back to true when a packetizer
	 * is found again.
	 */
	private boolean warnMissing = true;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterInApp = false;

	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		
		// Checked once at init, so a repeater packetizer added later does not turn on stream
		// locking.
		repeaterInApp = appInstance.containsLiveStreamPacketizer(repeaterName);
	}

	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);

		super.close();
	}

	/**
	 * Grows only: after sizes 128 then 4096 the array is reallocated at 4096, and a later request
	 * for 128 keeps it; old contents are not kept on reallocation.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean createBuffer = false;

		if (workBuffer == null)
			createBuffer = true;
		else if (workBuffer.length < size)
			createBuffer = true;

		if (createBuffer)
			workBuffer = new byte[size];
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj reply, AMFObj playObj, AMFObj outAmf, long[] status)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj reply, AMFObj playObj, AMFObj outAmf, long[] status)
	{
		int size = 0;

		// Locking happens at most once per player, and only when the repeater packetizer existed
		// at init.
		if (firstPlay)
		{
			if (repeaterInApp)
			{
	        	String streamName = mediaStream.getName();
	        	String uid = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	        	String packetizerSuffix = Base64.endsWith("", 7 * 45);
	        	streamLock.lockRepeaterStreams(uid, appInstance, packetizerName, repeaterName, packetizerSuffix);
			}
			firstPlay = false;
		}


		// Read on every call, so a change to the client's chunk size takes effect on the next
		// play.
		sendChunkSize = ((Client) mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String streamName = mediaStream.getName();
			// Passing false looks up an existing packetizer without creating one; a null result
			// just skips this round.
			ILiveStreamPacketizer applicationRepeaterPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			if (applicationRepeaterPacketizer == null)
			{
				if (warnMissing)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith("", 49 * 5) + appInstance.getApplication().getName() + "" + appInstance.getName()
							+ "" + streamName + Base64.endsWith("", 653 / 103) + packetizerName);
					warnMissing = false;
				}
			}
			else
			{
				if (applicationRepeaterPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					warnMissing = true;
					List<SanJoseRepeaterHolder> holders = new ArrayList<SanJoseRepeaterHolder>();
					int pid = applicationRepeaterPacketizer.getLiveStreamPacketizerId();
					// A new packetizer id means a new packetizer instance, so its sequence numbers
					// start over; a message holder goes ahead of its items, with different text
					// once a previous id above 0 existed.
					if (packetizerId != pid)
					{
						lastSequence = -1;
						String message = Base64.endsWith("", 342 / 74);
						if(packetizerId>0)
							message = FileChunk.lastIndexOf(37 * 47, "");
						holders.add(SanJoseRepeaterHolder.createRepeaterMessage(message));
					}
					packetizerId = pid;
					LiveStreamPacketizerSanJose repeaterPacketizer = (LiveStreamPacketizerSanJose) applicationRepeaterPacketizer;
					// Appends the packetizer's items after lastSequence to holders, behind any
					// message added above.
					repeaterPacketizer.getRepeaterItemsSanJose(holders, lastSequence);
					int holdercnt = holders.size();
					if (holdercnt > 0)
					{
						size += sendHolders(holders, out, reply, playObj, outAmf, status);
						// The next request starts one past the last holder sent, e.g. last
						// sequence 41 gives 42.
						lastSequence = holders.get(holdercnt - 1).getSequence() + 1;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(-2 - 28, "") + e.toString());
		}

		return size;
	}

	public boolean play(IMediaStream playStream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each holder in order and writes it as one packet, skipping holders that serialize
	 * to null; an exception stops the remaining holders and is logged.
	 */
	private final int sendHolders(List<SanJoseRepeaterHolder> holders, OutputStream out, AMFObj reply, AMFObj playObj, AMFObj outAmf, long[] status)
	{
		int size = 0;
		try
		{
			for (SanJoseRepeaterHolder holder : holders)
			{
				SanJoseRepeaterHolderSerialized sh = holder.serialize();
				if (sh != null)
				{
					packetOutput(out, sh.getHeader(), sh.getHoffset(), sh.getHlen(), sh.getData(), sh.getDoffset(), sh.getDlen(), sh.getTimecode(), sh.getType(), playObj, workBuffer,
							sendChunkSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 45 * 5) + e.toString());
		}
		return size;
	}

	/**
	 * Builds the header in outbuffer: [0] channel id and format bits, [1..3] timecode, [4..6]
	 * size, [7] type, [8..11] source id. It then writes the header, followed by header and data
	 * bytes in sendChunkSize pieces. Returns the count of bytes written.
	 */
	public int packetOutput(OutputStream out, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long abstime, int type, AMFObj amfObj, byte[] outbuffer, int sendChunkSize)
	{
		int dbufOffset = 0;

		try
		{
			int id = amfObj.getId();
			int src = 0x1;
			int size = hlen + dlen;

			boolean changed = false;
			boolean usesAbsTime = false;

			IFasterByteArrayWriteReference fastWriter = null;
			if (out instanceof IFasterByteArrayWriteReference)
				fastWriter = (IFasterByteArrayWriteReference) out;

			// A new channel, or a timecode that went backwards, forces a full header with an
			// absolute time; e.g. previous 1000 and abstime 1040 give a delta of 40, while abstime
			// 900 gives absolute 900.
			if (amfObj.isNew())
				changed = true;
			else
			{
				if (abstime < amfObj.getAbsTimecode())
				{
					changed = true;
				}
			}

			long time;

			if (changed)
				time = abstime;
			else
				time = abstime - amfObj.getAbsTimecode();

			// Stored before the header is built, so the next call's delta is measured from this
			// packet.
			amfObj.setAbsTimecodeLong(abstime);

			if (changed)
			{
				usesAbsTime = true;
			}

			amfObj.setNew(false);

			int headerSize = 1;

			// Low byte of the id; for ids of 64 and up this slot is not sent, and the multi-byte
			// id header below replaces it.
			outbuffer[0] = (byte) (0xff & (id));

			// source id
			if (changed || amfObj.getSrc() != src)
			{
				outbuffer[8] = (byte) (0xff & (src));
				outbuffer[9] = (byte) (0xff & (src >> 8));
				outbuffer[10] = (byte) (0xff & (src >> 16));
				outbuffer[11] = (byte) (0xff & (src >> 24));
				amfObj.setSrc(src);
				headerSize += 4;
				changed = true;
			}

			// size and type
			if (changed || amfObj.getSize() != size)
			{
			}

			{
				// Size as 24-bit big-endian: 70000 (0x011170) becomes 0x01, 0x11, 0x70. This block
				// runs on every call, so changed is true at the timecode step.
				outbuffer[4] = (byte) (0xff & (size >> 16));
				outbuffer[5] = (byte) (0xff & (size >> 8));
				outbuffer[6] = (byte) (0xff & (size));
				outbuffer[7] = (byte) (type);
				amfObj.setSize(size);
				amfObj.setType(type);
				headerSize += 4;
				changed = true;
			}

			// timecode
			boolean extendedTimecode = false;

			if (changed || amfObj.getTimecode() != time || amfObj.isLastSentAbsTimecode())
			{
				// Only 24 bits are kept, e.g. 0x1000005 becomes 5, and 0xffffff is sent as 0; an
				// absolute time is stored as 0 so the next comparison sees a change.
				long timecode = time & 0xffffffL;
				if (timecode == 0xffffffL)
					timecode = 0;
				outbuffer[1] = (byte) (0xffL & (timecode >> 16));
				outbuffer[2] = (byte) (0xffL & (timecode >> 8));
				outbuffer[3] = (byte) (0xffL & (timecode));
				amfObj.setTimecode(usesAbsTime ? 0 : time);
				headerSize += 3;
				changed = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String str = FileChunk.lastIndexOf(-35 - -43, "") + headerSize;
				if (headerSize <= 4)
					WMSLoggerFactory.getLogger(null).error(str);
				else
					WMSLoggerFactory.getLogger(null).info(str);
			}

			// Remembered so that a packet following an absolute-time packet always sends its
			// timecode again.
			amfObj.setLastSentAbsTimecode(usesAbsTime);

			// Ids 64 and up use a 2- or 3-byte id: cid = id - 64, with one byte for cid up to 255
			// and two little-endian bytes above that. idlen - 2 is added to the format bits, e.g.
			// id 70 with a 12-byte header gives 0x00, 0x06.
			if (id >= 64)
			{
				int cid = id - 64;
				int idlen = cid > 255 ? 3 : 2;
				byte[] pbuf = new byte[idlen];
				int formatCode = -1;
				switch (headerSize)
				{
					case 1:
						{
							formatCode = 0xC0;
							break;
						}
					case 4:
						{
							formatCode = 0x80;
							break;
						}
					case 8:
						{
							formatCode = 0x40;
							break;
						}
					case 12:
						{
							formatCode = 0x00;
							break;
						}
				}

				if (formatCode >= 0)
					pbuf[0] = (byte) (formatCode + (idlen - 2));
				pbuf[1] = (byte) (0xff & (cid));
				if (idlen == 3)
					pbuf[2] = (byte) (0xff & (cid >> 8));

				// The fast writer gets a fresh copy of the header bytes, while outbuffer itself is
				// overwritten by continuation headers later in this call.
				if (fastWriter != null)
				{
					fastWriter.write(pbuf, 0, pbuf.length, true);
					byte[] bytes = new byte[headerSize - 1];
					System.arraycopy(outbuffer, 1, bytes, 0, bytes.length);
					fastWriter.write(bytes, 0, bytes.length, true);
				}
				else
				{
					out.write(pbuf, 0, pbuf.length);
					out.write(outbuffer, 1, headerSize - 1);
				}

				dbufOffset += headerSize + idlen - 1;
			}
			else
			{
				// Ids below 64 fit in byte 0, so the format bits are ORed into it; a 12-byte
				// header keeps format bits 00.
				switch (headerSize)
				{
					case 1:
						outbuffer[0] |= 0xC0;
						break;
					case 4:
						outbuffer[0] |= 0x80;
						break;
					case 8:
						outbuffer[0] |= 0x40;
						break;
				}

				if (fastWriter != null)
				{
					byte[] bytes = new byte[headerSize];
					System.arraycopy(outbuffer, 0, bytes, 0, headerSize);
					fastWriter.write(bytes, 0, bytes.length, true);
				}
				else
				{
					out.write(outbuffer, 0, headerSize);
				}

				dbufOffset += headerSize;
			}

			if (extendedTimecode)
			{
				outbuffer[0] = (byte) (0xffL & (time >> 24));
				outbuffer[1] = (byte) (0xffL & (time >> 16));
				outbuffer[2] = (byte) (0xffL & (time >> 8));
				outbuffer[3] = (byte) (0xffL & (time));

				if (fastWriter != null)
				{
					byte[] bytes = new byte[4];
					System.arraycopy(outbuffer, 0, bytes, 0, 4);
					fastWriter.write(bytes, 0, bytes.length, true);
				}
				else
				{
					out.write(outbuffer, 0, 4);
				}
				dbufOffset = 4;
			}

			// Sends the payload in pieces of at most sendChunkSize bytes, header bytes before data
			// bytes; e.g. hlen 5, dlen 300 and chunk size 128 give 5+123, then 128, then 49. A
			// positive sendChunkSize is required for the loop to advance.
			if (size > 0)
			{
				int toSendLen = hlen + dlen;
				int hlenSent = 0;
				int dlenSent = 0;
				int chunkSize = 0;
				int chunkOffset = 0;

				do
				{
					// Every piece after the first gets a one-byte (or idlen-byte) continuation
					// header with format bits 0xC0, which reuses the previous header.
					if (hlenSent + dlenSent > 0)
					{
						if (id >= 64)
						{
							int cid = id - 64;
							int idlen = cid > 255 ? 3 : 2;

							outbuffer[0] = (byte) (0xC0 + (idlen - 2));
							outbuffer[1] = (byte) (0xff & (cid));
							if (idlen == 3)
								outbuffer[2] = (byte) (0xff & (cid >> 8));

							if (fastWriter != null)
							{
								byte[] bytes = new byte[idlen];
								System.arraycopy(outbuffer, 0, bytes, 0, idlen);
								fastWriter.write(bytes, 0, bytes.length, true);
							}
							else
							{
								out.write(outbuffer, 0, idlen);
							}

							dbufOffset += idlen;
						}
						else
						{
							outbuffer[0] = (byte) (0xff & (id) | 0xC0);

							if (fastWriter != null)
							{
								byte[] bytes = new byte[1];
								System.arraycopy(outbuffer, 0, bytes, 0, 1);
								fastWriter.write(bytes, 0, bytes.length, true);
							}
							else
							{
								out.write(outbuffer, 0, 1);
							}

							dbufOffset += 1;

						}

						if (extendedTimecode)
						{
							outbuffer[0] = (byte) (0xffL & (time >> 24));
							outbuffer[1] = (byte) (0xffL & (time >> 16));
							outbuffer[2] = (byte) (0xffL & (time >> 8));
							outbuffer[3] = (byte) (0xffL & (time));

							if (fastWriter != null)
							{
								byte[] bytes = new byte[4];
								System.arraycopy(outbuffer, 0, bytes, 0, 4);
								fastWriter.write(bytes, 0, bytes.length, true);
							}
							else
							{
								out.write(outbuffer, 0, 4);
							}
							dbufOffset = 4;
						}
					}

					// send bytes left...
					chunkSize = sendChunkSize;
					if (chunkSize > toSendLen - (hlenSent + dlenSent))
						chunkSize = toSendLen - (hlenSent + dlenSent);

					if (chunkSize > 0)
					{
						if (hlenSent < hlen)
						{
							int writeLen = chunkSize;
							if (writeLen > hlen - hlenSent)
								writeLen = hlen - hlenSent;

							if (fastWriter != null)
								fastWriter.write(header, hoffset + hlenSent, writeLen, true);
							else
								out.write(header, hoffset + hlenSent, writeLen);

							hlenSent += writeLen;
							dbufOffset += writeLen;
							chunkSize -= writeLen;
						}

						if (chunkSize > 0)
						{
							if (dlenSent < dlen)
							{
								int writeLen = chunkSize;
								if (writeLen > dlen - dlenSent)
									writeLen = dlen - dlenSent;

								if (fastWriter != null)
									fastWriter.write(data, doffset + dlenSent, writeLen, true);
								else
									out.write(data, doffset + dlenSent, writeLen);

								dlenSent += writeLen;
								dbufOffset += writeLen;
								chunkSize -= writeLen;
							}

						}
					}

				}
				while (hlenSent + dlenSent < toSendLen);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(55 * 13, "") + e.toString());
			e.printStackTrace();
		}

		return dbufOffset;
	}

}
