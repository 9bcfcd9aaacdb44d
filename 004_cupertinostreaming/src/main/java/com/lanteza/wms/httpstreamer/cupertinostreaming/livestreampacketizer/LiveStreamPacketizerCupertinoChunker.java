/*
 * fillChunk works in two passes. The first walks the packets in order: it groups audio into
 * holders of audioGroupCount packets, packetizes video in transport stream mode only, and turns
 * data packets into ID3 blocks once listeners have filled an ID3Frames, giving each result a
 * ChunkBlock with its 90 kHz time. The second pass stable-sorts these blocks by time and writes
 * them into the chunk, counting audio, video and key frames and summing source sizes. One
 * CupertinoTSPacketizer serves every call, so its continuity counters and codec configs carry over
 * from chunk to chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fills a VOD chunk from the media packets a media reader read for it: audio packets are
 * grouped (audioGroupCount a PES), everything is packetized (transport stream, or raw AAC/MP3
 * for audio only chunks), put in time order and added to the chunk between the chunk header
 * (PAT/PMT or the timestamp ID3 tag) and the optional ID3 header and footer tags. Data packets
 * become ID3 timed metadata through the application's VOD action listeners.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	public static final int DEFAULT_AUDIOGROUPCOUNT = 3;

	/**
	 * One packetized piece waiting to be sorted: its type (8, 9 or 18), 90 kHz time, bytes, source
	 * byte count and key flag.
	 */
	class ChunkBlock
	{
		int type = 0;
		long timecode90 = 0;
		byte[] data = null;
		int dataLen = 0;
		boolean isKey = false;

		ChunkBlock(int type, long timecode90, byte[] data, int dataLen, boolean isKey)
		{
			this.type = type;
			this.timecode90 = timecode90;
			this.data = data;
			this.dataLen = dataLen;
			this.isKey = isKey;
		}
	}

	/**
	 * Orders by 90 kHz time only. Collections.sort is stable, so blocks with equal times keep the
	 * order in which they were produced.
	 */
	class ChunkBlockComparator implements Comparator<ChunkBlock>
	{
		public int compare(ChunkBlock b1, ChunkBlock b2)
		{
			if (b1.timecode90 < b2.timecode90)
				return -1;
			if (b1.timecode90 > b2.timecode90)
				return 1;
			return 0;
		}
	}

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private int audioGroupCount = DEFAULT_AUDIOGROUPCOUNT;

	public LiveStreamPacketizerCupertinoChunker()
	{
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Header, ID3Frames id3Footer)
	{
		int streamMode = chunk.getStreamMode();
		boolean isTS = (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS);

		// Chunk start and duration are scaled by 90 to 90 kHz: start 10000 with duration 6000
		// gives 900000 and 1440000.
		long startTimecode90 = chunk.getStartTimecode() * 90L;
		long endTimecode90 = (chunk.getStartTimecode() + chunk.getDuration()) * 90L;

		List<ChunkBlock> blocks = new ArrayList<ChunkBlock>();
		CupertinoPacketHolder audioGroup = null;
		// Time of the first non-config audio packet, which dates the audio only header; the chunk
		// start is used when there is none.
		long firstAudioTimecode90 = -1;

		if (packets != null)
		{
			for (CupertinoPacketHolder holder : packets)
			{
				AMFPacket packet = holder.getPacket();
				if (packet == null)
					continue;

				long timecode90 = holder.getTimecode90();
				int type = packet.getType();
				holder.setType(type);
				// The holder gets its type and a timecode derived from its 90 kHz time here,
				// before any packetizer reads it.
				holder.setTimecode(timecode90 / 90L);

				switch (type)
				{
					case 8:
					{
						// In transport stream mode, audio is skipped when no audio codec is set;
						// audio only modes always take it.
						if (isTS && audioCodec == -1)
							break;

						byte[] data = packet.getData();
						// An AAC packet whose packet type byte is 0 is a sequence header.
						boolean isConfig = packet.getSize() >= 2 && ((data[0] >> 4) & 0x0F) == 10 && data[1] == 0;
						holder.setCodecConfig(isConfig);
						holder.setCodec((data[0] >> 4) & 0x0F);

						if (!isConfig && firstAudioTimecode90 < 0)
							firstAudioTimecode90 = timecode90;

						// A group takes its codec and timecodes from its first packet, config
						// packets included, and closes once it holds audioGroupCount packets: with
						// 3, packets 1-3 form one block and packets 4-6 the next.
						if (audioGroup == null)
							audioGroup = new CupertinoPacketHolder(null, 8, holder.getCodec(), false, holder.getTimecode(), timecode90);
						audioGroup.addHolder(holder);

						if (audioGroup.getPacketCount() >= audioGroupCount)
						{
							addAudioGroup(blocks, audioGroup, streamMode);
							audioGroup = null;
						}
						break;
					}
					case 9:
					{
						// Video goes only into transport stream chunks.
						if (!isTS || videoCodec == -1)
							break;

						byte[] b = tsPacketizer.videoPacketToTS(holder);
						if (b != null)
						{
							byte[] data = packet.getData();
							// The key count uses the FLV frame type alone, while videoPacketToTS
							// also accepts the holder's key flag.
							boolean isKey = ((data[0] >> 4) & 0x0F) == 1;
							blocks.add(new ChunkBlock(9, timecode90, b, holder.getDataLen(), isKey));
						}
						break;
					}
					case 15:
					case 18:
					{
						if (appContext == null)
							break;

						ID3Frames id3Frames = new ID3Frames();
						// Listeners may add frames to id3Frames; if it stays empty, the packet
						// produces nothing.
						appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, id3Frames);
						if (id3Frames.isEmpty())
							break;

						// Outside transport stream mode the tag is added as raw bytes;
						// dataPacketsToAAC serves MP3 mode too, since it returns the same
						// serialized tag.
						byte[] b = isTS ? tsPacketizer.dataPacketsToTS(id3Frames, timecode90) : tsPacketizer.dataPacketsToAAC(id3Frames);
						if (b != null)
							blocks.add(new ChunkBlock(18, timecode90, b, packet.getSize(), false));
						break;
					}
					default:
						break;
				}
			}
		}

		// A partial final group is flushed, so trailing audio is kept.
		if (audioGroup != null)
			addAudioGroup(blocks, audioGroup, streamMode);

		Collections.sort(blocks, new ChunkBlockComparator());

		try
		{
			// chunk header
			byte[] header = null;
			if (isTS)
				header = tsPacketizer.getTSHeader(videoCodec == 7 ? 7 : -1, audioCodec);
			else
				header = tsPacketizer.getAudioID3TagHeader(firstAudioTimecode90 >= 0 ? firstAudioTimecode90 : startTimecode90);
			if (header != null)
				chunk.addBlock(header, 0, header.length);

			// The ID3 header tag is stamped with the chunk start and the footer tag with its end,
			// and the sorted blocks go between them.
			addID3Block(chunk, id3Header, isTS, startTimecode90);

			for (ChunkBlock block : blocks)
			{
				// Only audio and video blocks are counted; data blocks just add to the data size.
				switch (block.type)
				{
					case 8:
						chunk.incAudioCount();
						break;
					case 9:
						chunk.incVideoCount();
						if (block.isKey)
							chunk.incVideoKeyCount();
						break;
					default:
						break;
				}
				chunk.addBlock(block.data, 0, block.data.length);
				chunk.incDataSize(block.dataLen);
			}

			addID3Block(chunk, id3Footer, isTS, endTimecode90);
		}
		catch (Exception e)
		{
			// Any exception is logged, and the chunk keeps the blocks added up to that point.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertinoChunker.class).error(e.toString());
		}
	}

	private final void addAudioGroup(List<ChunkBlock> blocks, CupertinoPacketHolder audioGroup, int streamMode)
	{
		byte[] b = null;
		// STREAMMODE_MP3 and STREAMMODE_AAC give raw frames; any other mode gives transport stream
		// packets.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			b = tsPacketizer.audioPacketsToMP3(audioGroup.getHolders());
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			b = tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
		else
			b = tsPacketizer.audioPacketsToTS(audioGroup.getHolders());

		if (b != null)
			blocks.add(new ChunkBlock(8, audioGroup.getTimecode90(), b, audioGroup.getDataLen(), false));
	}

	private final void addID3Block(LiveStreamPacketizerCupertinoChunk chunk, ID3Frames id3Frames, boolean isTS, long timecode90)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return;

		byte[] b = isTS ? tsPacketizer.dataPacketsToTS(id3Frames, timecode90) : tsPacketizer.dataPacketsToAAC(id3Frames);
		if (b != null)
			chunk.addBlock(b, 0, b.length);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		// Zero or negative counts become 1, one packet per group.
		this.audioGroupCount = audioGroupCount > 0 ? audioGroupCount : 1;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}
}
