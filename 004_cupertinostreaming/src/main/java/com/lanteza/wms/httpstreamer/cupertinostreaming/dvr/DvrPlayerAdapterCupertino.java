/*
 * Turns stored DVR recordings into HTTP playlist text and media segments: the playlist methods
 * fetch manifest entries for a request, shift and align them, and write a header plus one entry
 * per segment, while convertDvrChunks rebuilds one segment from a stored video and/or audio chunk.
 * Segment building flows from packet parsing through time-sorting and audio grouping into
 * processPacketHolder, then addTSHolder, then appendHolderToChunk. The packetizer, the encryptor
 * and the one pending output block are instance fields shared by these steps, so one adapter
 * builds one segment at a time. A segment must end with the final flush call, or its last block is
 * never written.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {
	
	private static final Class<DvrPlayerAdapterCupertino> CLASS = DvrPlayerAdapterCupertino.class;
	/**
	 * Built once when the class loads and passed as the first format argument of the log messages.
	 */
	private static final Object PREFIX;
	static {
		String prefix = FileChunk.lastIndexOf(-23 - -41, "");
		PREFIX = prefix;
	}
	
	/**
	 * Keeps video codec config between calls, because processPacketHolder feeds it config packets
	 * that later video packets need.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Set afresh by each convertDvrChunks call; null means the segment's blocks are written
	 * unencrypted.
	 */
	private CupertinoEncryptor encryptor;
	
	/**
	 * The one output block held back by addTSHolder until the next block arrives or the segment is
	 * finished.
	 */
	private CupertinoTSHolder pendingTSHolder = null;
	
	/**
	 * Converts the request to the store's DVR time scale, asks getEntries for the matching
	 * manifest entries with the flag set to true, and hands them to the list-based overload.
	 * Returns null when the store is null, no entries match, or any step throws.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment) 
	{
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.lastIndexOf(64 - 12, ""), PREFIX, dvrStreamStore.getContextStr(), playlistRequest));
		
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith("", 4 - -28), PREFIX, dvrStreamStore));
			return null;
		}
		
		// Must run before getEntries, since entry lookup compares against times in the DVR time
		// scale.
		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{

			List<DvrManifestEntry> manifestList = getEntries(dvrStreamStore, playlistRequest, true);
			if(manifestList != null && !manifestList.isEmpty())
			{
				return getAbsolutePlaylist(appContext, dvrStreamStore, manifestList, playlistRequest, playlistAlignment);
			}

			return null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith("", 7 + 49), PREFIX, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same steps as the single-bitrate getAbsolutePlaylist; the only difference is that getEntries
	 * receives false as its last argument.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment)
	{
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.lastIndexOf(1150 / 178, ""), PREFIX, dvrStreamStore.getContextStr(), playlistRequest));
		
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.lastIndexOf(26 - 8, ""), PREFIX, dvrStreamStore));
			return null;
		}
		
		playlistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			
			List<DvrManifestEntry> manifestList = getEntries(dvrStreamStore, playlistRequest, false);
			if(manifestList != null && !manifestList.isEmpty())
			{
				return getAbsolutePlaylist(appContext,dvrStreamStore,manifestList,playlistRequest,playlistAlignment);
			}
			
			return null;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.lastIndexOf(-66 - -49, ""), PREFIX, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Writes the playlist text. A stream counts as live only when both the request and the store
	 * say so. Entries are shifted using the alignment entry for this stream name, if there is one,
	 * and the header uses the first shifted index as the starting sequence number. If the shifted
	 * list is empty, get(0) throws and the catch returns null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> manifestList, DvrPlaylistRequest playlistRequest, DvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;

			if (manifestList == null || manifestList.isEmpty())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith("", 523 / 160), PREFIX));
				return null;
			}

			boolean isLive = playlistRequest.isLiveRequest();
			if (dvrStreamStore != null)
			{
				isLive = isLive && dvrStreamStore.isLive();
				if (playlistAlignment != null)
				{
					playlistAlignmentEntry = playlistAlignment.get(dvrStreamStore.getStreamName());
				}
			}

			List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(dvrStreamStore, manifestList, playlistRequest, playlistAlignmentEntry);

			int firstSequenceNumber = 0;

			DvrMbrShiftedEntry firstEntry = entries.get(0);
			if (firstEntry != null)
			{
				// The long index is cast to int, so the sequence number line holds only the low 32
				// bits.
				firstSequenceNumber = (int) firstEntry.index;
			}
			int maxSegmentDuration = computeTargetDuration(entries);

			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.lastIndexOf(81 + 2, ""));
			sb.append(FileChunk.lastIndexOf(43 * 43, ""));
			// One line ends in the rounded-up longest segment duration, and the next in the first
			// sequence number, each followed by a newline.
			sb.append(FileChunk.lastIndexOf(-38 - -40, "") + maxSegmentDuration + "\n");
			sb.append(Base64.endsWith("", -10 - -47) + firstSequenceNumber + "\n");
			// An extra fixed line is added only for playlists that are not live.
			if (!isLive)
				sb.append(FileChunk.lastIndexOf(21 * 31, ""));

			sb.append(buildPlaylistEntries(appContext, dvrStreamStore, entries, playlistAlignmentEntry));

			if(debug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(59 - 40, "") + sb);
			}

			// getBytes() uses the platform default charset.
			return sb.toString().getBytes();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.endsWith("", 111 / 34), PREFIX), e);
			e.printStackTrace();
			return null;
		}

	}
	
	// longest segment in whole seconds, rounded up; 2 when there are no entries
	private final int computeTargetDuration(List<DvrMbrShiftedEntry> entries) 
	{
		if(!entries.isEmpty())
		{
			long max=0;
			for(DvrMbrShiftedEntry entry:entries)
			{
				long delta=entry.stop-entry.start;
				if(delta>max)
					max=delta;
			}
			// For example, a longest span of 3200 ms gives round(3.2 + 0.5) = 4.
			return (int)Math.round((max/1000.0)+0.5);
		}
		return 2;
	}
	
	/**
	 * Returns the sign of the long difference instead of casting it to int, so timecodes far apart
	 * cannot overflow into the wrong order.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>{

		@Override
		public int compare(AMFPacket o1, AMFPacket o2) {
			long delta = o1.getAbsTimecode() - o2.getAbsTimecode();
			if (delta < 0)
				return -1;
			if (delta > 0)
				return 1;
			return 0;
		}
		
	}

	// packet types: 8 audio, 9 video, 18 data; stream modes: 1 TS, 2 MP3 audio only, 3 AAC audio only
	private final void processPacketHolder(LiveStreamPacketizerCupertinoChunk chunk,CupertinoPacketHolder holder, int packetMode) {
		// Audio holders make one block from all their grouped packets; video holders make one
		// block per packet. A null block is passed on anyway, because addTSHolder ignores null
		// unless finishing.
		CupertinoTSHolder tsHolder = null;
		if (holder.getType() == 8) 
		{
			byte[] block = null;
			if (packetMode == 2) 
			{
				block = tsPacketizer.audioPacketsToMP3(holder.getHolders());
			} 
			else if (packetMode == 3) 
			{
				block = tsPacketizer.audioPacketsToAAC(holder.getHolders());
			} 
			else 
			{
				block = tsPacketizer
						.audioPacketsToTS(holder.getHolders());
			}
			if (block != null) {
				tsHolder = new CupertinoTSHolder(8,
						holder.getCodec(), block, 0, block.length,
						holder.getTimecode(), holder.getTimecode90());
				tsHolder.setDataLen(holder.getDataLen());
			}
			addTSHolder(chunk, tsHolder, false);
		} 
		else if (holder.getType() == 9) 
		{
			if (holder.isCodecConfig()) 
			{
				// Config packets only prime the packetizer and produce no output block. They must
				// be seen before the frames that depend on them, which the time-sorted input
				// provides.
				tsPacketizer.videoCodecConfigIngest(holder.getPacket());
			} 
			else 
			{
				byte[] block = tsPacketizer.videoPacketToTS(holder);
				if (block != null) {
					tsHolder = new CupertinoTSHolder(9,
							holder.getCodec(), block, 0, block.length,
							holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					tsHolder.setKey(holder.isKey());
				}
				addTSHolder(chunk, tsHolder, false);
			}
		} 
		else if (holder.getType() == 18) 
		{
			
		}

	}
	
	/**
	 * Writes the text for each shifted entry. An entry's duration is stop minus start in
	 * milliseconds, converted by millisToSecondsDuration. Encryption info is requested only when a
	 * delegate exists and the entry is a DvrManifestChunkEntry, using the entry's own index rather
	 * than the shifted one.
	 */
	private final String buildPlaylistEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore,
		List<DvrMbrShiftedEntry> entries, DvrPlaylistAlignmentEntry playlistAlignmentEntry) {
		StringBuffer sb = new StringBuffer();
		// Starts empty so the first entry with a non-empty URL always gets a key line. For
		// example, URLs A, A, B give key lines before the first and third entries only.
		String prevEncUrl = "";
		

		int len = entries.size();

		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		if (len > 0) {
			DvrManifestEntry currEntry = null;

			String currEncUrl = null;

			long idx = -1;

			for (int n = 0; n < len; n++) {

				DvrMbrShiftedEntry dvrMbrShiftedEntry = entries.get(n);
				currEntry = dvrMbrShiftedEntry.entry;
				
				long timecode = dvrMbrShiftedEntry.stop - dvrMbrShiftedEntry.start;

				currEncUrl = null;
				idx = currEntry.getIndex();
				if (encryptionDelegate != null && currEntry instanceof DvrManifestChunkEntry) 
				{
					IDvrEncryptionInfo encInfo = encryptionDelegate.getEncryptionInfo(1, (int)idx, currEntry, appContext, dvrStreamStore);
					if (encInfo != null
						&& !(encInfo instanceof CupertinoEncInfo))
					{
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.lastIndexOf(55 * 51, ""), PREFIX, encInfo));
						encInfo = null;
					}
					
					if (encInfo != null) 
					{
						currEncUrl = ((CupertinoEncInfo) encInfo).getEncUrl();
					}
				}
				
				// emit a key line only when the encryption URL changes
				String key = null;
				if (currEncUrl != null && currEncUrl.length() > 0
					&& !prevEncUrl.equalsIgnoreCase(currEncUrl)) {
					key = Base64.endsWith("", 578 / 170)
						.replace("", Base64.endsWith("", 109 - 93));
					String optAppendTag = "";
					if (currEncUrl.indexOf("") >= 0)
					{
						optAppendTag = "";
					}
					key = key.replace(Base64.endsWith("", -52 - 28), currEncUrl + optAppendTag + Base64.endsWith("", 25 * 63));
					sb.append(key + "\n");
					prevEncUrl = currEncUrl;
				}

				sb.append(Base64.endsWith("", -42 - -46)
						+ LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(timecode)
						+ ""+"\n");
				// The segment line is formatted from the shifted index, which can differ from the
				// manifest index used for the encryption lookup.
				sb.append(String.format(FileChunk.lastIndexOf(55 * 17, ""), Long.valueOf(dvrMbrShiftedEntry.index),
						Base64.endsWith("", 973 / 174))).append("\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Builds one segment from one stored video chunk, one stored audio chunk, or both. It returns
	 * a LiveStreamPacketizerCupertinoChunk, or null when neither pair is complete or any step
	 * throws. Timing and the segment index come from the video entry when there is one, otherwise
	 * from the audio entry.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, DvrManifestEntry videoEntry, DvrChunk videoChunk,
			DvrManifestEntry audioEntry, DvrChunk audioChunk, long timeAdjustment) {
		
		try
		{
			long unQuantizedTimecode = 0; //accurate time (but may contain other information - shift, ntp time, etc)
			long quantizedTimecode = 0; //nominal time per-frame

			boolean hasVideo = (videoEntry != null && videoChunk != null);
			boolean hasAudio = (audioEntry != null && audioChunk != null);

			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith("", 5 + 96), PREFIX));
				return null;
			}
			
			// This is the number of audio packets packed into each output block; a store property
			// can override the default of 3.
			int audioPacketsPerHolder = 3;
			if(dvrStreamStore!=null)
			{
				audioPacketsPerHolder = dvrStreamStore.getProperties().getPropertyInt(Base64.endsWith("", 41 + 20), audioPacketsPerHolder);
			}

			long audioSampleNumber = 0;
			int deltaTolerance = 1; 
			long packetOffset = 0;
			
			DvrManifestEntry baseChunk = hasVideo?videoEntry:audioEntry;
			// The adjustment moves only the start and not the stop. For example, start 10000,
			// adjustment 500 and stop 20000 give a start of 10500 and a duration of 9500.
			long startTimecode = baseChunk.getStartTimecode()+timeAdjustment;
			long stopTimecode = baseChunk.getStopTimecode();
			int chunkIndex = baseChunk.getIndex();
			
			int audioSamplesPerFrame = -1;
			int audioSamplingFrequency = -1;
			int audioCodecId = -1;
			
			MediaCodecInfoAudio codecInfoAudio = null;
			MediaCodecInfoVideo codecInfoVideo = null;
			int videoCodecId = -1;
			
			// codec ids: 2 MP3, 10 AAC, 7 AVC
			if(hasAudio)
			{
				// When the chunk carries no audio codec info, AAC is assumed and the frequency and
				// samples per frame stay -1 until the first packet is inspected.
				audioCodecId = 10;
				codecInfoAudio = audioChunk.getMediaInfoAudio();
				if(codecInfoAudio!=null)
				{
					audioCodecId = codecInfoAudio.getCodecId();
					audioSamplingFrequency = codecInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = codecInfoAudio.getAudioSamplesPerFrame();
				}
			}
			
			if(hasVideo)
			{
				videoCodecId=7;
				codecInfoVideo = videoChunk.getMediaInfoVideo();
				if(codecInfoVideo!=null)
					videoCodecId = codecInfoVideo.getCodecId();	
			}
			
			int streamMode = -1;
			// Any video forces transport-stream mode; audio-only segments use the raw audio mode
			// for their codec.
			if(hasVideo)
			{
				streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
			}
			else
			{
				if(audioCodecId == 2)
				{
					streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
				}
				else
				{
					streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
				}
			}
			
			// Milliseconds times 90 gives the 90 kHz clock; this is only the starting value before
			// any audio packet overwrites it.
			quantizedTimecode = startTimecode * 90;

			// Reset so that a segment without encryption info never reuses the previous call's
			// encryptor, which addTSHolder reads.
			encryptor = null;
			String encUrl = null;
			byte[] encRepeaterBytes = null;
			DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			if(encryptionDelegate!=null)
			{
				IDvrEncryptionInfo encInfo = null;
				
				// The video entry is preferred for the lookup; the index passed is the base
				// entry's index in both cases.
				if(hasVideo && videoEntry instanceof DvrManifestChunkEntry)
				{
					encInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, videoEntry,appContext, dvrStreamStore);
				}
				else if(hasAudio&&audioEntry instanceof DvrManifestChunkEntry)
				{
					encInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, audioEntry, appContext, dvrStreamStore);
				}
				
				if(encInfo!=null && !(encInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.endsWith("", 146 / 37), PREFIX, encInfo));
					encInfo = null;
				}
				
				if(encInfo!=null && encInfo instanceof CupertinoEncInfo)
				{
					encryptor = new CupertinoEncryptor();
					encryptor.init((CupertinoEncInfo)encInfo, chunkIndex);
					encUrl=((CupertinoEncInfo)encInfo).getEncUrl();
					encRepeaterBytes = ((CupertinoEncInfo)encInfo).getEncRepeaterBytes();
				}
			}

			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			chunk.setStartTimecode(startTimecode);
			
			chunk.setCacheable(false);
			chunk.setEncUrl(encUrl);
			chunk.setEncRepeaterBytes(encRepeaterBytes);
			chunk.setStreamMode(streamMode);
			
			
			chunk.setDuration(stopTimecode-startTimecode);
			if(hasAudio)
			{
				chunk.setCodecInfoAudio(codecInfoAudio);
			}
			if(hasVideo)
			{
				chunk.setCodecInfoVideo(codecInfoVideo);
			}
			
			byte[] bufferTS = buildChunkHeader(streamMode, videoCodecId, audioCodecId, startTimecode);
			// the stream header (TS header or ID3 tag) goes first as a data block
			if (bufferTS != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, bufferTS, 0, bufferTS.length, startTimecode, startTimecode * 90);
				addTSHolder(chunk, tsHolder, false);
			}
			
			//convert incoming data to amf packets
			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
			List videoPackets = null;
			if(hasVideo)
			{
				videoPackets = parser.createAMFPacketsFromAVChunk(videoChunk,timeAdjustment);
			}
			List audioPackets = null;
			if(hasAudio)
			{
				audioPackets = parser.createAMFPacketsFromAVChunk(audioChunk,timeAdjustment);
				
				/* header info gives the offset between the 90kHz and the millisecond packet start
				 */
				UUIDDvrHeaderData headerData = parser.extractHeaderInfo(audioChunk);
				if(headerData!=null)
				{
					// For example, packetStart 1000 ms and packetStart90 90050 give an offset of
					// 50, which is kept; 90300 gives 300, which is over the limit and set to 0.
					packetOffset = headerData.packetStart90-(headerData.packetStart*90);
					if(Math.abs(packetOffset)>180) //larger than 2 ms off in pts
					{
						packetOffset=0;
					}
				}
				
			}
			
			//if we have audio, and are missing audio codec config data, extract it from the first packet
			if(hasAudio)
			{
				if(audioPackets!=null && (audioSamplingFrequency==-1 || audioSamplesPerFrame == -1))
				{
					// Only the first packet is inspected, which the MP3 branch below then removes;
					// an empty list makes get(0) throw, ending in the catch.
					MediaCodecInfoAudio codecInfo = extractAudioInfoFromPacket(audioCodecId, (AMFPacket)audioPackets.get(0));
					if(codecInfo!=null)
					{
						audioSamplingFrequency=codecInfo.getAudioSampleFrequency();
						audioSamplesPerFrame=codecInfo.getAudioSamplesPerFrame();
					}
				}
			}
			
			List orderedOutput = new ArrayList();
			
			//for mp3, drop the first audio packet
			if(hasAudio)
			{
				if(audioPackets!=null && !audioPackets.isEmpty())
				{
					if(audioCodecId == 2)
					{
						AMFPacket codecConfig = (AMFPacket)audioPackets.remove(0);
					}
					orderedOutput.addAll(audioPackets);
				}
			}
			if(hasVideo)
			{
				if(videoPackets!=null && !videoPackets.isEmpty())
				{
					orderedOutput.addAll(videoPackets);
				}
			}
			
			// Audio is added before video and Collections.sort is stable, so at equal timecodes
			// audio packets stay ahead of video.
			Collections.sort(orderedOutput, new PacketTimeComparator());
			
			CupertinoPacketHolder holder = null;
			int audioPacketCount = 0;
			int lastRate = -1;
			
			for (Iterator iterator = orderedOutput.iterator(); iterator.hasNext();)
			{
				AMFPacket packet = (AMFPacket) iterator.next();
				
				int packetType = packet.getType();
				CupertinoPacketHolder pktHolder = packetToHolder(packet);
				packet.setAbsTimecode(pktHolder.getTimecode());
				
				// Audio packets are skipped entirely while the sampling frequency or samples per
				// frame is still unknown.
				if(packetType==8 && audioSamplingFrequency>0 && audioSamplesPerFrame>0)
				{
					unQuantizedTimecode = pktHolder.getTimecode();
					quantizedTimecode=unQuantizedTimecode*90 + packetOffset;

					// for mp3 and aac, derive the 90kHz timecode from the running sample count while it stays within tolerance
					if(audioCodecId == 2 || audioCodecId == 10)
					{
						if (lastRate != -1 && lastRate == audioSamplingFrequency) 
						{
							long deltaSamples = audioSamplesPerFrame;
							long newSampleNumber = audioSampleNumber + deltaSamples;

							// For example, at 44100 Hz with 1024 samples per frame, moving from
							// sample 44100 to 45124 predicts round(1023.2) = 1023 ms. A packet
							// stamped 1023 or 1024 ms then gets round(90000 * 45124 / 44100) =
							// 92090 ticks.
							int delta = (int) Math.abs(Math.round(newSampleNumber*1000.0 / lastRate) - unQuantizedTimecode);
							if (delta <= deltaTolerance) 
							{
								quantizedTimecode = Math.round(90000.0 * newSampleNumber / lastRate);
								audioSampleNumber = newSampleNumber;
							} 
							else 
							{
								// Outside the tolerance, the sample counter is resynced from the
								// packet's own time and that time is used unchanged.
								audioSampleNumber = Math.round((unQuantizedTimecode*90 + packetOffset) * lastRate / 90000.0);
								quantizedTimecode = unQuantizedTimecode*90 + packetOffset;
							}
						} 
						else 
						{
							// On the first audio packet, or after a rate change, this only sets
							// the rate and the counter; the packet keeps its unquantized time.
							lastRate = audioSamplingFrequency;
							audioSampleNumber = Math.round((unQuantizedTimecode*90 + packetOffset) * lastRate / 90000.0);
						}
					}
					
					pktHolder.setTimecode90(quantizedTimecode);
					
					// A new group takes both of its timecodes from its first packet.
					if(holder==null)
					{
						holder = new CupertinoPacketHolder();
						holder.setType(8);
						holder.setCodecInfo(codecInfoAudio);
						holder.setTimecode(unQuantizedTimecode);
						holder.setTimecode90(quantizedTimecode);
					}
					
					holder.addHolder(pktHolder);
					// Full groups are written at once; a partial group is written after the loop.
					if(holder.getHolders().size()==audioPacketsPerHolder)
					{
						processPacketHolder(chunk, holder, streamMode);
						audioPacketCount++;
						holder=null;
					}
				}
				else if(packetType == 9)
				{
					pktHolder.setCodecInfo(codecInfoVideo);
					processPacketHolder(chunk, pktHolder, streamMode);
				}
			}
			
			if(holder!=null)
			{
				processPacketHolder(chunk, holder, streamMode);
				audioPacketCount++;
				holder=null;
			}
			
			chunk.setAudioCount(audioPacketCount);
			
			//flush the pending holder as the final block
			addTSHolder(chunk, null, true);
			
			if(debug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.endsWith("", -23 - -39), PREFIX,chunk.getCodecInfoAudio(),chunk.getCodecInfoVideo(),chunk.getAudioCount(),chunk.getVideoCount(),chunk.getBlockCount(),chunk.getDataSize()));
			}
			

			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.lastIndexOf(20 + 84, ""), PREFIX, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when the codec is neither AAC nor MP3, the packet is too short, or the header
	 * does not decode. For AAC, the two leading bytes are skipped, so a 6-byte packet yields a
	 * 4-byte codec config.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket codecConfigPacket)
	{
		MediaCodecInfoAudio codecInfo = null;
		if(audioCodecId == 10)
		{
			AACFrame aacFrame = codecConfigPacket.getSize()<4?null:AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
			if(aacFrame!=null)
			{
				byte[] codecConfig = new byte[codecConfigPacket.getSize()-2];
				System.arraycopy(codecConfigPacket.getData(), 2, codecConfig, 0, codecConfig.length);
				
				codecInfo = new MediaCodecInfoAudio();
				
				codecInfo.setCodecId(10);
				codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				codecInfo.setAudioChannels(aacFrame.getChannels());
				codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				codecInfo.setCodecConfig(codecConfig);
				
			}
		}
		else if(audioCodecId == 2)
		{
			if(codecConfigPacket.getSize()>=5)
			{
				byte[] mp3Header = new byte[4];
				MP3HeaderData mp3Data = new MP3HeaderData();
				// The four header bytes are taken from offset 1, which is why at least five bytes
				// are required.
				System.arraycopy(codecConfigPacket.getData(), 1, mp3Header, 0, 4);
				int nClipLen = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3Data);
				// A zero result means no frame header was found, so no info is built.
				if(nClipLen!=0)
				{
					MP3BufferedDecoder.decodeHeader(nClipLen, 0, mp3Data);
					
					// only mode 3 gives a single channel
					int channels = 2;
					switch (mp3Data.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
					}

					codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(2);
					codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Data.h_layer));
					codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Data));
					codecInfo.setAudioChannels(channels);
					codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Data));
				}
			}
			
		}
		return codecInfo;
	}
	
	
	/**
	 * Wraps a packet with its codec, config flag and both clocks; the 90 kHz time is the
	 * millisecond time times 90. The codec stays 0 for types other than 8 and 9, and the key flag
	 * is set only for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet) {
		long timecode = packet.getAbsTimecode();
		boolean codecConfig = FLVUtils.isAudioCodecConfig(packet)
				|| FLVUtils.isVideoCodecConfig(packet);
		int packetType = packet.getType();
		int codec = 0;
		if (packetType == 8) {
			codec = FLVUtils.getAudioCodec(packet);
		} else if (packetType == 9) {
			codec = FLVUtils.getVideoCodec(packet);
		}
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet,
				packetType, codec, codecConfig, timecode, timecode * 90);
		if (packetType == 9) {
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		}
		return holder;
	}

	/**
	 * Returns a TS header in transport-stream mode, or an ID3 tag stamped with the 90 kHz start in
	 * either audio-only mode. Any other mode returns null, so convertDvrChunks adds no header
	 * block.
	 */
	private final byte[] buildChunkHeader(int streamMode, int videoCodecId,
			int audioCodecId, long startTimecode) {
		byte[] buffer = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS) {
			buffer = tsPacketizer.getTSHeader(videoCodecId, audioCodecId);
		} else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC
				|| streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3) {
			buffer = tsPacketizer.getAudioID3TagHeader(startTimecode * 90);
		}
		return buffer;
	}

	// holds back one block so the last one can be encrypted as final
	private final void addTSHolder(LiveStreamPacketizerCupertinoChunk chunk,
			CupertinoTSHolder tsHolder, boolean finished) {
		// A null block in mid-stream is ignored, so the block already pending stays pending.
		if (tsHolder == null && !finished)
			return;
		if (pendingTSHolder != null) {
			if (encryptor != null) {
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				// Only the block released by the finishing call is encrypted with finished true;
				// every earlier block is encrypted as not final.
				byte[] encBlock = encryptor.encryptChunk(block, offset, len, finished);
				if (encBlock != null) 
				{
					pendingTSHolder.setBlock(encBlock);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(encBlock.length);
				}
			}
			appendHolderToChunk(chunk, pendingTSHolder);
			pendingTSHolder = null;
		}
		// After the finishing call this is null, so the next segment starts with nothing pending.
		pendingTSHolder = tsHolder;
	}

	/**
	 * Header blocks, which are type 18, are added without changing any audio or video count.
	 */
	private final void appendHolderToChunk(
			LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder tsHolder) {
		if (chunk != null) {
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType()) {
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (tsHolder.isKey()) {
					chunk.incVideoKeyCount();
				}
				break;
			default:
				break;
			}
			chunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			// The data size grows by the holder's source data length, not by the byte length of
			// the block it adds.
			chunk.incDataSize(tsHolder.getDataLen());
		}
	}

	
}
