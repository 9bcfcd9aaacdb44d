/*
 * Turns DVR packet holders into DvrChunk objects whose bytes are an MP4 movie-fragment header
 * followed by the media payloads. Each create method fills the chunk's timing fields, bitrate and
 * a new encryption holder, then calls buildFragmentHeader and buildChunkBytes; metadata chunks use
 * buildMetadataHeader and carry only that header. Holders are first flattened by getMediaPackets,
 * which converts each AMF packet through toSmoothPacket and drops the leading header bytes of
 * audio and video packets. Any failure while building a header is logged and makes the create
 * method return null, so callers must handle a null chunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts DVR packet information into MP4 DVR chunks.
 *
 */
public class DvrPacketConverter implements IDvrPacketConverter
{

	/**
	 * Creates a DVR chunk from an audio packet holder.
	 *
	 */
	public DvrChunk createDvrAudioChunk(long dvrStart, int index, int duration, DvrPacketHolder packets)
	{

		// The chunk is allocated before conversion, but it is dropped and null is returned if the
		// fragment header cannot be built.
		DvrChunk chunk = new DvrChunk();

		// Flattens a group holder into one media packet per child, or wraps a single holder, in
		// order; this list drives both the bitrate and the payload order.
		List<DvrMediaPacket> templateHolders = getMediaPackets(packets);
		long packetStart = packets.getPacketTimecode();
		long packetStart90 = packets.getPacketTimecode90();
		long start = packets.getRealTimecode();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setRealStart(start);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(packetStart90);
		// The cast requires the holder to carry audio codec info; other codec info throws
		// ClassCastException here.
		chunk.setMediaInfoAudio((MediaCodecInfoAudio) packets.getCodecInfo());

		// set the bitrate
		int br = this.calcBitrate(duration, templateHolders);
		chunk.setBitrate(br);

		// set the encrypts
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		// Entries go into a new DvrEncryptionInfoHolder, so the chunk always gets a holder, empty
		// when the packet holder has none.
		DvrEncryptionInfoHolder eRec = packets.getEncryptions();
		if (eRec != null && !CollectionUtils.isEmpty(eRec.getEncrypts()))
		{
			for (IDvrEncryptionInfo enc : eRec.getEncrypts())
				encryptions.addEncryption(enc);
		}
		chunk.setEncrypts(encryptions);

		// The header gets the same index, duration and computed bitrate, so the chunk's fields and
		// its MP4 header agree.
		DvrChunkHeader header = buildFragmentHeader(dvrStart, index, duration, br, packets);
		if (header == null)
			return null;
		byte[] bytes = buildChunkBytes(templateHolders, header);
		chunk.setBytes(bytes);

		return chunk;
	}

	/**
	 * Concatenates the header and then every fragment of every media packet, in list order, into
	 * one byte array; the header's mdat size comes from the same holder's packets, so the payloads
	 * must follow it unchanged.
	 */
	private final byte[] buildChunkBytes(List<DvrMediaPacket> templateHolders, DvrChunkHeader metaRecord)
	{
		RTPPacketFragmentList list = new RTPPacketFragmentList();
		list.addPacketFragment(metaRecord.getHeaderData());

		for (DvrMediaPacket p : templateHolders)
		{
			for (RTPPacketFragment f : p.getSmoothMediaPacket().getFragmentList().getFragments())
			{
				list.addPacketFragment(f);
			}
		}

		return list.toByteArray();
	}

	/**
	 * Creates a DVR chunk from an video packet holder.
	 *
	 */
	public DvrChunk createDvrVideoChunk(long dvrStart, int index, int duration, DvrPacketHolder packets)
	{
		List<DvrMediaPacket> templateHolders = getMediaPackets(packets);
		DvrChunk chunk = new DvrChunk();
		long packetStart = packets.getPacketTimecode();
		long packetStart90 = packets.getPacketTimecode90();
		long start = packets.getRealTimecode();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setRealStart(start);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(packetStart90);
		// Unlike the audio path, the codec info is cast to the video type; a holder with audio
		// info throws ClassCastException.
		chunk.setMediaInfoVideo((MediaCodecInfoVideo) packets.getCodecInfo());

		int br = this.calcBitrate(duration, templateHolders);
		chunk.setBitrate(br);

		// set the encrypts
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder eRec = packets.getEncryptions();
		if (eRec != null && !CollectionUtils.isEmpty(eRec.getEncrypts()))
		{
			for (IDvrEncryptionInfo enc : eRec.getEncrypts())
				encryptions.addEncryption(enc);
		}
		chunk.setEncrypts(encryptions);

		DvrChunkHeader header = buildFragmentHeader(dvrStart, index, duration, br, packets);
		if (header == null)
			return null;
		byte[] bytes = buildChunkBytes(templateHolders, header);
		chunk.setBytes(bytes);

		return chunk;
	}

	/**
	 * Writes the fragment header into a buffer sized in advance by getFragmentSize; each writer
	 * returns the next position, so the calls must stay in this order. Timing is multiplied by
	 * 10000 to match the packet timecode scale: dvrStart 4000 and duration 2000 give startTimecode
	 * 40,000,000 and duration 20,000,000.
	 */
	private final DvrChunkHeader buildFragmentHeader(long dvrStart, int index, int duration, int bitrate, DvrPacketHolder packets)
	{
		DvrChunkHeader header = null;
		try
		{
			// Converts the holder's packets again, separately from the caller's list, to feed the
			// box writers.
			List<DvrMediaPacket> templateHolders = getMediaPackets(packets);
			List<SmoothStreamingMediaPacket> packetList = new ArrayList<SmoothStreamingMediaPacket>(templateHolders.size());
			for (DvrMediaPacket dmp : templateHolders)
				packetList.add(dmp.getSmoothMediaPacket());
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia mediaInfo = new SmoothStreamingFragmentWriterMedia();
			mediaInfo.packets = packetList;
			// The first packet's timecode is already scaled, so only the duration is scaled here;
			// an empty holder makes get(0) throw, and the catch turns that into a null header.
			mediaInfo.lastTimecode = packetList.get(0).getTimecode() + duration * 10000;
			mediaInfo.timescaleAdjust = 1l;
			mediaInfo.sequenceNumber = index;
			mediaInfo.startTimecode = dvrStart * 10000;
			mediaInfo.duration = duration * 10000;

			IMediaCodecInfo info = packets.getCodecInfo();

			int fragDataSize = DvrChunkCreator.getFragmentSize(mediaInfo, packets, false);
			int mdatDataSize = DvrChunkCreator.getMediaSize(mediaInfo);

			// Writing past this precomputed size would throw, which the catch also turns into a
			// null header.
			byte[] buff = new byte[fragDataSize];
			int pos = 0;

			pos = DvrChunkCreator.writeStartMOOF(buff, pos, context);

			int codec = packets.getCodec();
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buff, pos, context, packets, dvrStart, duration, bitrate);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buff, pos, context, info, packets.getType(), codec);

			pos = DvrChunkCreator.writeAtomMFHD(buff, pos, context, mediaInfo);
			pos = DvrChunkCreator.writeStartTRAF(buff, pos, context);
			pos = DvrChunkCreator.writeAtomTFHD(buff, pos, context, mediaInfo);
			pos = DvrChunkCreator.writeAtomTRUN(buff, pos, context, mediaInfo);
			pos = DvrChunkCreator.writeAtomSDTP(buff, pos, context, mediaInfo);
			pos = DvrChunkCreator.writeAtomUUID(buff, pos, context, mediaInfo);
			pos = DvrChunkCreator.writeStopTRAF(buff, pos, context);

			pos = DvrChunkCreator.writeStopMOOF(buff, pos, context);
			// Only the mdat box header is written here; no payload bytes are passed, and
			// buildChunkBytes appends the media fragments after it.
			pos = DvrChunkCreator.writeStartMDAT(buff, pos, context);
			pos = DvrChunkCreator.writeStopMDAT(buff, pos, context, mdatDataSize);

			header = new DvrChunkHeader();
			RTPPacketFragment f = new RTPPacketFragment(buff, 0, buff.length);
			header.setHeaderData(f);
		}
		catch (Exception e)
		{
			// Logged through the DvrPacketHandler logger; header stays null for any exception.
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.endsWith("", 91 + 65) + e.toString());
			e.printStackTrace();
		}
		return header;
	}

	/**
	 * Builds a header made only of a moof box that wraps the AMF metadata in a UUID box, with no
	 * mdat, sized beforehand by DvrOnMetadataChunkWriter.getFragmentSize.
	 */
	private final DvrChunkHeader buildMetadataHeader(long dvrStart, long packetStart, AMFPacket packet)
	{
		DvrChunkHeader header = null;
		try
		{
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			int fragDataSize = DvrOnMetadataChunkWriter.getFragmentSize(packet);
			byte[] buff = new byte[fragDataSize];
			int pos = 0;
			pos = DvrOnMetadataChunkWriter.writeStartMOOF(buff, pos, context);
			pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buff, pos, context, packet);
			pos = DvrOnMetadataChunkWriter.writeStopMOOF(buff, pos, context);

			header = new DvrChunkHeader();
			RTPPacketFragment f = new RTPPacketFragment(buff, 0, buff.length);
			header.setHeaderData(f);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.endsWith("", -55 - -53) + e.toString());
			e.printStackTrace();
		}
		return header;
	}

	/**
	 * @return a list of media packages associated with the packet holder.
	 */
	private final List<DvrMediaPacket> getMediaPackets(DvrPacketHolder packets)
	{
		List<DvrMediaPacket> result = new ArrayList<DvrMediaPacket>();
		// A null or empty child list yields an empty result, which later makes header building
		// fail and the chunk null.
		if (packets.isGroup())
		{
			List<DvrPacketHolder> templates = packets.getHolders();
			if (templates != null && !templates.isEmpty())
			{
				for (DvrPacketHolder h : templates)
					result.add(toMediaPacket(h));
			}
		}
		else
		{
			result.add(toMediaPacket(packets));
		}
		return result;
	}

	/**
	 * Converts a single packet holder into a media packet.
	 */
	private final DvrMediaPacket toMediaPacket(DvrPacketHolder temp)
	{
		DvrMediaPacket pkt = null;
		// Group holders and unsupported packet types give null, and that null is still added to
		// the result of getMediaPackets.
		if (!temp.isGroup())
		{
			AMFPacket p = temp.getPacket();
			SmoothStreamingMediaPacket s = toSmoothPacket(p);
			long timecode = temp.getPacketTimecode90();
			if (s != null)
			{
				pkt = new DvrMediaPacket(s);
				pkt.setTimecode90(timecode);
			}
		}

		return pkt;
	}

	/**
	 * Converts a single media packet into a smooth packet.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket packet)
	{
		SmoothStreamingMediaPacket smooth = null;
		int pktType = packet.getType();
		int totalSize = packet.getSize();
		// The absolute timecode is multiplied by 10000 so all chunk timing shares one scale; 1500
		// becomes 15,000,000.
		long timecode = packet.getAbsTimecode() * 10000L;
		byte[] packetBytes = packet.getData();
		// FLVUtils decodes frame type and codec from this first byte; an empty payload throws
		// here.
		int firstByte = (packetBytes[0] & 0xFF);

		// video
		if (pktType == 9)
		{
			int frameType = FLVUtils.getFrameType(firstByte);
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			int ctts = 0;

			// AVC carries a composition time offset
			if (videoCodec == 7 && totalSize >= 5)
			{
				// The composition offset is read only for codec 7 with at least 5 bytes, and is
				// scaled by 10000 like the timecode.
				ctts = FLVUtils.getVideoTimecodeOffset(packetBytes) * 10000;
			}

			byte[] data = null;
			data = packetBytes;

			RTPPacketFragmentList rtppackets = new RTPPacketFragmentList();
			// The first 5 bytes are skipped for every video codec; a 1,005-byte packet contributes
			// a 1,000-byte fragment.
			rtppackets.addPacketFragment(new RTPPacketFragment(data, 5, totalSize - 5));

			smooth = new SmoothStreamingMediaPacket();
			smooth.setType(9);
			smooth.getFragmentList().addPacketFragments(rtppackets);
			smooth.setTimecode(timecode);
			smooth.setCTTS(ctts);
			smooth.setFrameType(frameType);
		}
		// audio
		else if (pktType == 8)
		{
			// The payload starts after a 1-byte header, or 2 bytes for AAC; a 300-byte AAC packet
			// yields a 298-byte fragment.
			int headerLen = 1;
			int audioCodec = FLVUtils.getAudioCodec(firstByte);
			// AAC has a two byte header
			if (audioCodec == 10)
				headerLen = 2;

			smooth = new SmoothStreamingMediaPacket();
			smooth.setType(8);
			smooth.setTimecode(timecode);
			RTPPacketFragment rtppacket = new RTPPacketFragment(packetBytes, headerLen, totalSize - headerLen);
			smooth.getFragmentList().addPacketFragment(rtppacket);
		}
		// data
		else if (pktType == 18)
		{
			smooth = new SmoothStreamingMediaPacket();
			smooth.setType(18);
			smooth.setTimecode(timecode);
			// Data packets keep their whole payload, from offset 0.
			RTPPacketFragment rtppacket = new RTPPacketFragment(packetBytes, 0, totalSize);
			smooth.getFragmentList().addPacketFragment(rtppacket);
		}

		// Packet types other than 8, 9 and 18 return null.
		return smooth;
	}

	/**
	 * Creates a data chunk from a data packet holder.
	 *
	 */
	public DvrChunk createDvrDataChunk(long dvrStart, int index, int duration, DvrPacketHolder packets)
	{
		// Same flow as audio and video, except that no codec info is stored on the chunk.
		long packetStart = packets.getPacketTimecode();
		long packetStart90 = packets.getPacketTimecode90();
		long start = packets.getRealTimecode();
		List<DvrMediaPacket> templateHolders = getMediaPackets(packets);

		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(duration);
		chunk.setRealStart(start);
		chunk.setPacketStart(packetStart);
		chunk.setPacketStart90(packetStart90);

		// set the bitrate
		int br = calcBitrate(duration, templateHolders);
		chunk.setBitrate(br);

		// set the encrypts
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		DvrEncryptionInfoHolder eRec = packets.getEncryptions();
		if (eRec != null && !CollectionUtils.isEmpty(eRec.getEncrypts()))
		{
			for (IDvrEncryptionInfo enc : eRec.getEncrypts())
				encryptions.addEncryption(enc);
		}
		chunk.setEncrypts(encryptions);

		DvrChunkHeader header = buildFragmentHeader(dvrStart, index, duration, br, packets);
		if (header == null)
			return null;
		byte[] bytes = buildChunkBytes(templateHolders, header);
		chunk.setBytes(bytes);

		return chunk;
	}

	/**
	 * Creates a metadata chunk from a metadata packet.
	 *
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetStart, AMFPacket packet)
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setPacketStart(packetStart);
		// packetStart90 is packetStart times 90, so 1000 gives 90000; no real start, bitrate or
		// encryption is set on metadata chunks.
		chunk.setPacketStart90(90 * packetStart);
		chunk.setDvrStart(dvrStart);
		chunk.setDuration(0);
		DvrChunkHeader header = buildMetadataHeader(dvrStart, packetStart, packet);
		if (header == null)
			return null;
		// The chunk's bytes are the header buffer alone, since there is no media payload to
		// append.
		chunk.setBytes(header.getHeaderData().getBuffer());
		return chunk;
	}

	/**
	 * Determines the bitrate of a chunk given a set of media packets.
	 *
	 */
	private final int calcBitrate(long duration, List<DvrMediaPacket> templateHolders)
	{
		// Sums the payload sizes and computes total*8*1000/duration: 250,000 bytes over duration
		// 2000 gives 1,000,000. A duration of zero or less returns 0 instead of dividing by zero,
		// and the long result is cast to int only at the end.
		long total = 0;
		for (DvrMediaPacket h : templateHolders)
			total += h.getSmoothMediaPacket().getSize();
		int br = 0;
		if (duration > 0)
			br = (int) ((total * 8 * 1000) / duration);
		return br;
	}

}
