/*
 * Serves DVR recordings to HTTP clients in two ways: it builds playlists and converts stored
 * chunks into packetized media chunks. The bootstrap methods rescale a request to the DVR time
 * scale, select manifest entries and shift them with an optional alignment entry. They then
 * serialize one binary box that holds a run table and a fragment table. The F4M methods build text
 * manifests, taking frame size from codec entries or, failing that, from a metadata record, which
 * they also embed encoded. convertDvrChunks turns a video chunk and an audio chunk into blocks,
 * puts codec configuration holders first, passes each block through an optional encryptor and
 * finally patches the chunk size into the first block. The sequenceNumber field is shared across
 * calls and advances with each bootstrap built.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Adapter built on DvrPlayerAdapterBase, whose getEntries, dvrEntriesToShiftedEntries,
 * getDvrProperties and debug flag it uses throughout. Its instance state is the encryptor and the
 * bootstrap sequence counter, so two instances number their boxes independently.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase {

	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, encryptAndAddHolder replaces each block with the encryptChunk output; while
	 * null, blocks are added to the chunk unchanged.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Written into each bootstrap box right after the version and flags and post-incremented
	 * there, so the first box built by an instance carries 0, the next 1, and so on.
	 */
	private int sequenceNumber = 0;

	/**
	 * Bootstrap for one rendition of a multi-bitrate set: the rendition's alignment entry, looked
	 * up by stream name, is handed to buildAbstBytes so its fragment times line up with the other
	 * renditions. It differs from getPlaylistAbst in the alignment entry and in passing false as
	 * the last getEntries argument.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, DvrPlaylistRequest request, DvrMbrPlaylistAlignment playlistAlignment) {
		try {
			
			// Stays null when no alignment is supplied or none exists for this stream, and
			// buildAbstBytes then shifts entries with a null alignment entry.
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			if (playlistAlignment != null)
				playlistAlignmentEntry = playlistAlignment.get(store.getStreamName());

			// The request is replaced by its DVR time-scale copy before selection, so getEntries
			// and buildAbstBytes both see times in the manifest's scale.
			request = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);

			List<DvrManifestEntry> manifestChunks = getEntries(store, request, false);
			if (manifestChunks == null || manifestChunks.isEmpty())
				return null;

			return buildAbstBytes(appCtx, store, manifestChunks, store.getStreamName(), request, playlistAlignmentEntry);
		} catch (Exception ex) {
			// Any failure while selecting or serializing is logged with the store context and
			// turned into null, the same result as an empty selection.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 59 + 83), Base64.endsWith("", 551 / 81), store.getContextStr()), ex);
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Single-rendition bootstrap: the same path as getMultiBitratePlaylistAbst, but it passes no
	 * alignment entry and calls getEntries with true.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, DvrPlaylistRequest request) {
		try {

			request = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);

			List<DvrManifestEntry> manifestChunks = getEntries(store, request, true);
			if (manifestChunks == null || manifestChunks.isEmpty())
				return null;

			return buildAbstBytes(appCtx, store, manifestChunks, store.getStreamName(), request, null);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(44 + 53, ""), Base64.endsWith("", -64 - 16), store.getContextStr()), ex);
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Serializes the bootstrap box in three steps: first it sums the byte length of every fixed
	 * field and string, then it allocates a buffer with that length plus room for the fragment
	 * records, and then it writes fields in the same order. Each box and table is opened with a
	 * size placeholder, whose offset is later handed to writeAtomSize. It returns null for an
	 * empty entry list, a null store, or any exception.
	 */
	private final byte[] buildAbstBytes(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, List<DvrManifestEntry> manifestChunks, String streamName, DvrPlaylistRequest request, DvrPlaylistAlignmentEntry playlistAlignmentEntry) {

		if (CollectionUtils.isEmpty(manifestChunks)) {
			return null;
		}

		if (store == null) {
			return null;
		}

		// Settings are re-read from the DVR properties on every call, so a property change shows
		// up in the next bootstrap.
		SanJoseDvrPlaylistValues values = getPlaylistValues(appCtx);

		// Scale factor from entry times to box times. Example: playlistIntSettingF of 1000 gives
		// tv 1.0 and times pass through unchanged; with 90000, tv is 90 and a stop of 2000 becomes
		// 180000.
		double tv = 1.0 * values.playlistIntSettingF / 1000.0;

		// Shifted entries carry the start, stop and index used below; with an alignment entry
		// their times are moved to match the other renditions.
		List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(store, manifestChunks, request, playlistAlignmentEntry);

		int totalLen = 0;
		// Only one run is written, covering every fragment.
		int countFragmentRuns = 1;
		// Counts shifted entries before folding; it sizes the record area and is the per-run
		// fragment count, while the fragment table itself may list fewer records.
		int countFragments = entries.size();

		SanJoseRandomAccessBuffer dataIndexBuffer = null;

		// The live profile bit is set only when the request is live and the store is still
		// recording.
		boolean dvrRequest = request.isLiveRequest();

		if (store != null) {
			dvrRequest = dvrRequest && store.isLive();
		}

		ABSTData absData = null;
		ABSTData absDataTrue = null;

		long startIndexDataOffset = -1;
		long endIndexDataOffset = -1;

		try {

			String piTry2 = "";
			String piTry = "";
			String movieIdentifier = streamName;
			String serverEntryTable = FileChunk.lastIndexOf(7 * 7, "");
			String deliveryInfoTable = "";

			String qsm = "";

			// An empty shifted list makes get(0) throw here; the catch below then returns null.
			DvrMbrShiftedEntry playlistStartEntry = entries.get(0);
			DvrMbrShiftedEntry playlistEndEntry = entries.get(countFragments - 1);

			if (super.debug) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith("", 144 / 39), playlistStartEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith("", 19 * 49), playlistEndEntry));
			}

			// Each addition mirrors one write below, in the same order: size and type, version and
			// flags, sequence number, flags byte, time scale, current time, then eight zero bytes.
			// A field added to or removed from the writes must be changed here too, or the
			// fixed-size buffer will not match the output.
			totalLen += 8;
			totalLen += 4;
			totalLen += 4;
			totalLen += 1;
			totalLen += 4;
			totalLen += 8;
			totalLen += 8;

			totalLen += SanJoseUtilities.getABSTStringLength(movieIdentifier);
			totalLen += 1;
			totalLen += 1;
			totalLen += 1;
			totalLen += SanJoseUtilities.getABSTStringLength(serverEntryTable);
			totalLen += SanJoseUtilities.getABSTStringLength(qsm);
			totalLen += SanJoseUtilities.getABSTStringLength(deliveryInfoTable);
			totalLen += 1;
			totalLen += 8;
			totalLen += 4;
			totalLen += 1;
			totalLen += SanJoseUtilities.getABSTStringLength(piTry);
			totalLen += 4;

			// Each run record holds a 4-byte first fragment number and a 4-byte fragment count,
			// hence eight bytes per run.
			totalLen += countFragmentRuns << 3;

			totalLen += 1;
			totalLen += 8;
			totalLen += 4;
			totalLen += 4;
			totalLen += 1;
			totalLen += SanJoseUtilities.getABSTStringLength(piTry2);
			totalLen += 4;

			// Each fragment record is a 4-byte id, an 8-byte start and a 4-byte duration. Folding
			// can only shrink the fragment list, so countFragments records is an upper bound on
			// what is written.
			int bytesPerIndexRecord = 16;
			dataIndexBuffer = new SanJoseRandomAccessBuffer(totalLen + (countFragments * bytesPerIndexRecord));

			// Scratch arrays reused for every fixed-width field: four bytes for sizes, flags and
			// counters, eight for 64-bit times.
			byte[] sizeAndAtomType = new byte[4];
			byte[] value64 = new byte[8];

			{
				// The box start is remembered so writeAtomSize can patch the size once everything,
				// including both inner tables, has been written.
				long absoluteOffset = dataIndexBuffer.getFilePointer();
				dataIndexBuffer.write(sizeAndAtomType);

				byte[] boxType = FileChunk.lastIndexOf(15 * 37, "").getBytes();
				dataIndexBuffer.write(boxType);

				// Version byte 1 followed by three zero flag bytes.
				BufferUtils.longToByteArray(1, sizeAndAtomType, 0, 1);
				dataIndexBuffer.write(sizeAndAtomType, 0, 1);
				BufferUtils.longToByteArray(0, sizeAndAtomType, 0, 3);
				dataIndexBuffer.write(sizeAndAtomType, 0, 3);

				BufferUtils.intToByteArray(sequenceNumber++, sizeAndAtomType, 0, 4);
				dataIndexBuffer.write(sizeAndAtomType);

				// Fixed to true, so the 0x01 bit is set in every box.
				boolean durationKnown = true;

				// profile in the top two bits, live flag and update flag below
				int BOOTSTRAP_INFO_PROFILE_LIVE = 0x20;
				int BOOTSTRAP_INFO_UPDATE = 0x01;
				// Example: a live request on a live store gives 0x20 + 0x01 = 0x21; any other case
				// gives 0x01.
				int bootstrapFlags = (0 << 6) + (dvrRequest ? BOOTSTRAP_INFO_PROFILE_LIVE : 0) + (durationKnown ? BOOTSTRAP_INFO_UPDATE : 0);

				if (super.debug) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(21 * 13, ""), 0, dvrRequest, durationKnown, bootstrapFlags));
				}

				BufferUtils.intToByteArray(bootstrapFlags, sizeAndAtomType, 0, 1);
				dataIndexBuffer.write(sizeAndAtomType, 0, 1);

				// The time scale goes out as four bytes; the fragment table repeats the same
				// value.
				BufferUtils.longToByteArray(values.playlistIntSettingF, value64, 0, 4);
				dataIndexBuffer.write(value64, 0, 4);

				// Current time is the last entry's stop converted with tv. Example: stop 120000
				// with tv 1.0 writes 120000.
				long currentTime = Math.round(tv * playlistEndEntry.stop);
				BufferUtils.longToByteArray(currentTime, value64, 0, 8);
				dataIndexBuffer.write(value64);

				if (super.debug) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(-30 - 35, ""), currentTime));
				}

				// Eight zero bytes, counted as the second 8-byte addition in the size estimate.
				BufferUtils.longToByteArray(0, value64, 0, 8);
				dataIndexBuffer.write(value64);

				// The stream name is written in the platform default charset and ends with a zero
				// byte; it is the same value as movieIdentifier counted above.
				dataIndexBuffer.write(streamName.getBytes());
				dataIndexBuffer.write(0);

				// Three single bytes, matching the three 1-byte additions after the movie
				// identifier.
				dataIndexBuffer.write(1);
				dataIndexBuffer.write(0);
				dataIndexBuffer.write(1);

				// Each string is followed by its zero terminator; the trailing single byte 1
				// precedes the run table.
				dataIndexBuffer.write(serverEntryTable.getBytes());
				dataIndexBuffer.write(0);
				dataIndexBuffer.write(qsm.getBytes());
				dataIndexBuffer.write(0);
				dataIndexBuffer.write(deliveryInfoTable.getBytes());
				dataIndexBuffer.write(0);
				dataIndexBuffer.write(1);

				{

					long runTableSizeOffset = 0;
					
					// The run table's own size placeholder, patched by writeAtomSize after its
					// records.
					runTableSizeOffset = dataIndexBuffer.getFilePointer();
					dataIndexBuffer.write(sizeAndAtomType);

					String runTableType = FileChunk.lastIndexOf(125 - 6, "");
					byte[] runTableTypeBytes = runTableType.getBytes();
					dataIndexBuffer.write(runTableTypeBytes);

					// Version 1, a 3-byte field set from the value 1, then one byte of 1, all
					// counted in the run-table part of the estimate.
					BufferUtils.longToByteArray(0x01, sizeAndAtomType, 0, 1);
					dataIndexBuffer.write(sizeAndAtomType, 0, 1);

					BufferUtils.longToByteArray(0x01, sizeAndAtomType, 0, 3);
					dataIndexBuffer.write(sizeAndAtomType, 0, 3);
					dataIndexBuffer.write(0x01);

					dataIndexBuffer.write(piTry.getBytes());
					dataIndexBuffer.write(0);

					// Number of run records that follow, matching the loop bound.
					BufferUtils.longToByteArray(countFragmentRuns, sizeAndAtomType, 0, 4);
					dataIndexBuffer.write(sizeAndAtomType);

					// With a single run this writes one record. Example: 30 shifted entries give
					// first fragment 1 and count 30.
					for (int i = 0; i < countFragmentRuns; i++) {
						if (super.debug) {
							WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(86 - 26, ""), i, i + 1, countFragments));
						}
						BufferUtils.longToByteArray(i + 1, sizeAndAtomType, 0, 4);
						dataIndexBuffer.write(sizeAndAtomType);
						BufferUtils.longToByteArray((countFragments), sizeAndAtomType, 0, 4);
						dataIndexBuffer.write(sizeAndAtomType);
					}

					dataIndexBuffer.writeAtomSize(runTableSizeOffset);
				}

				// Single byte 1 preceding the fragment table, matching its 1-byte addition in the
				// estimate.
				dataIndexBuffer.write(1);
				{
					long fragmentTableSizeOffset = 0;
					
					// Start of the fragment table, remembered for its own size patch.
					fragmentTableSizeOffset = dataIndexBuffer.getFilePointer();
					dataIndexBuffer.write(sizeAndAtomType);

					String fragmentTableType = Base64.endsWith("", 602 / 112);
					byte[] fragmentTableTypeBytes = fragmentTableType.getBytes();
					dataIndexBuffer.write(fragmentTableTypeBytes);

					BufferUtils.longToByteArray(0x01, sizeAndAtomType, 0, 1);
					dataIndexBuffer.write(sizeAndAtomType, 0, 1);

					BufferUtils.longToByteArray(0x01, sizeAndAtomType, 0, 3);
					dataIndexBuffer.write(sizeAndAtomType, 0, 3);

					// The fragment table carries the same time scale as the box header.
					BufferUtils.intToByteArray(values.playlistIntSettingF, sizeAndAtomType, 0, 4);
					dataIndexBuffer.write(sizeAndAtomType);

					dataIndexBuffer.write(0x01);

					dataIndexBuffer.write(piTry2.getBytes());
					dataIndexBuffer.write(0);

					// Entries whose durations stay within the playlistIntSettingG tolerance
					// collapse into one record.
					FragmentEntries fragmentEntries = buildFragmentEntries(entries, values.playlistIntSettingG);
					
					// The count written is the number of folded records, not countFragments.
					BufferUtils.longToByteArray(fragmentEntries.entries.size(), sizeAndAtomType, 0, 4);
					dataIndexBuffer.write(sizeAndAtomType);

					for (FragmentEntry entry : fragmentEntries.entries) {
						
						// Each record's id is the index of the first shifted entry in its group.
						BufferUtils.longToByteArray(entry.id, sizeAndAtomType, 0, 4);
						dataIndexBuffer.write(sizeAndAtomType);
						
						// Start and duration are scaled by tv and rounded; the duration is
						// narrowed to int for its 4-byte field. Example: start 60000, duration
						// 2000, tv 1.0 writes 60000 and 2000.
						long startTimeInTV = Math.round(tv * entry.startTime);
						int durationInTV = (int) Math.round(tv * entry.duration);

						if (super.debug) {
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith("", 71 + 79), entry.id, entry.startTime, startTimeInTV, entry.duration, durationInTV));
						}

						BufferUtils.longToByteArray(startTimeInTV, value64, 0, 8);
						dataIndexBuffer.write(value64);
						BufferUtils.intToByteArray(durationInTV, sizeAndAtomType, 0, 4);
						dataIndexBuffer.write(sizeAndAtomType);
					}

					if (super.debug) {
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(75 - 51, ""), fragmentEntries.totalDuration));
					}

					dataIndexBuffer.writeAtomSize(fragmentTableSizeOffset);
				}

				// The outer size is patched last, after both inner tables, so it spans everything
				// written.
				dataIndexBuffer.writeAtomSize(absoluteOffset);
			}

			// The buffer is closed before its bytes are taken below.
			dataIndexBuffer.close();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 239 / 61), Base64.endsWith("", 70 - 45), streamName), ex);
			ex.printStackTrace();
			return null;
		}

		if (dataIndexBuffer != null) {
			absDataTrue = new ABSTData();
			absDataTrue.bytes = dataIndexBuffer.toArray();
			absDataTrue.startOffset = startIndexDataOffset;
			absDataTrue.endOffset = endIndexDataOffset;
			absData = absDataTrue;
		}

		// Returns the bytes written into the buffer.
		return dataIndexBuffer.toArray();
	}
	
	/**
	 * Holder for box bytes with start and end offsets, where -1 means unset; buildAbstBytes leaves
	 * both offsets at -1.
	 */
	class ABSTData {
		byte[] bytes = null;
		long startOffset = -1;
		long endOffset = -1;
	}
	
	/**
	 * Frame size holder in which 0 means unknown; callers treat any non-positive width or height
	 * as missing.
	 */
	class DimensionHolder {
		public int height = 0;
		public int width = 0;
		
		/**
		 * Takes height first, then width; the calls in this class pass (0, 0).
		 */
		DimensionHolder(int h, int w) {
			height = h;
			width = w;
		}
	}

	
	/**
	 * Folded fragment records plus the summed duration of all entries, including the ones folded
	 * away.
	 */
	protected class FragmentEntries {
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;

		@Override
		public String toString() {
			return String.format(Base64.endsWith("", 23 * 49), entries.size(), totalDuration);
		}
	}
	
	/**
	 * One fragment record in entry time units, before tv scaling.
	 */
	protected class FragmentEntry {
		public FragmentEntry(long i, long s, long d) {
			id = i;
			startTime = s;
			duration = d;
		}
		public long id = 0;
		public long startTime = 0;
		public long duration = 0;

		@Override
		public String toString() {
			return String.format(Base64.endsWith("", 10 + 22), id, startTime, duration);
		}
	}

	/**
	 * Folds consecutive entries of similar duration into one record. Example with tolerance 20 and
	 * durations 2000, 2000, 2010, 4000: the first is listed; the second (delta 0) and third (delta
	 * 10) are skipped; the fourth (delta 2000) is listed. The result is two records and a total of
	 * 10010. An empty list gives no records and a total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int playlistInt) {

		FragmentEntries fragmentEntries = new FragmentEntries();

		long lastDuration = -1;
		long duration = -1;

		// Summed over every entry, whether listed or folded.
		long manifestDuration = 0;

		for (DvrMbrShiftedEntry entry : entries) {
			duration = entry.stop - entry.start;

			manifestDuration += duration;

			// entries whose duration stays within the tolerance of the last listed one are folded into it
			if (lastDuration != -1) {
				long delta = Math.abs(duration - lastDuration);
				// Deltas are never negative, so a negative tolerance lists every entry.
				if (delta <= playlistInt) {
					continue;
				}
			}

			long startTime = entry.start;

			FragmentEntry fragmentEntry = new FragmentEntry(entry.index, startTime, duration);
			fragmentEntries.entries.add(fragmentEntry);

			// Updated only for listed entries, so a slow drift is measured against the last listed
			// duration, not the previous entry.
			lastDuration = duration;
		}

		fragmentEntries.totalDuration = manifestDuration;
		return fragmentEntries;
	}

	/**
	 * Builds one packetized chunk from a DVR video chunk and audio chunk. Blocks are added in a
	 * fixed order: an 8-byte metadata block, the video config holder, the audio config holder, the
	 * remaining video packets, then the remaining audio packets. It returns null when neither an
	 * info/chunk pair for video nor one for audio is complete.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, int chunkIndex, DvrManifestEntry videoInfo, DvrChunk videoChunk, DvrManifestEntry audioInfo, DvrChunk audioChunk, long timecodeOffset) {

		boolean hasVideo = false;
		boolean hasAudio = false;

		// A track counts only when both its manifest entry and its chunk are present, but later
		// steps test the chunk alone.
		if (videoInfo != null && videoChunk != null) {
			hasVideo = true;
		}

		if (audioInfo != null && audioChunk != null) {
			hasAudio = true;
		}

		if (!hasAudio && !hasVideo) {
			return null;
		}

		long startCode = 0;
		long endCode = 0;
		int mode = 1;

		// Timing comes from the video entry when present, otherwise from the audio entry.
		if (hasVideo) {
			startCode = videoInfo.getStartTimecode();
			endCode = videoInfo.getStopTimecode();
		} else if (hasAudio) {
			startCode = audioInfo.getStartTimecode();
			endCode = audioInfo.getStopTimecode();
		}

		LiveStreamPacketizerSanJoseChunk chunkData = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		// The start carries the offset, while the duration is stop minus start, so the offset
		// cancels there.
		chunkData.setStartTimecode(startCode + timecodeOffset);
		// Marked not cacheable and given no encryption URL or repeater bytes.
		chunkData.setCacheable(false);
		chunkData.setEncUrl(null);
		chunkData.setEncRepeaterBytes(null);
		chunkData.setStreamMode(mode);
		chunkData.setDuration(endCode - startCode);

		if (audioChunk != null) {
			chunkData.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
		}
		if (videoChunk != null) {
			chunkData.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		}

		// The first four bytes stay zero as room for the chunk size patched at the end; the last
		// four are copied from the marker string, which must have at least four bytes or arraycopy
		// throws.
		byte[] metaBytes = new byte[8];
		byte[] markerBytes = FileChunk.lastIndexOf(1224 / 175, "").getBytes();
		System.arraycopy(markerBytes, 0, metaBytes, 4, 4);
		// Added first, so this block is get(0) when the size is patched.
		encryptAndAddHolder(chunkData, new SanJoseTSHolder(18, -1, metaBytes, 0, metaBytes.length, startCode + timecodeOffset));

		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();

		// Each list stays empty when its chunk is missing.
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			videoPackets = parser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
			audioPackets = parser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);

		// The first packet of each list only serves to derive a config holder; the loops below
		// start at index 1.
		if (videoPackets != null && !videoPackets.isEmpty()) {
			SanJosePacketHolder configPacketHolder = generateVideoConfigHolder(startCode + timecodeOffset, videoPackets.get(0));
			if (configPacketHolder != null)
				addPacketHolder(chunkData, configPacketHolder);
		}

		if (audioPackets != null && !audioPackets.isEmpty()) {
			SanJosePacketHolder configPacketHolder = generateAudioConfigHolder(startCode + timecodeOffset, audioPackets.get(0));
			if (configPacketHolder != null)
				addPacketHolder(chunkData, configPacketHolder);
		}

		// All video blocks go in before any audio block; the two tracks are not interleaved by
		// timecode.
		if (videoPackets != null && !videoPackets.isEmpty()) {
			for (int i = 1; i < videoPackets.size(); i++) {
				AMFPacket packet = videoPackets.get(i);
				addPacketHolder(chunkData, createPacketHolder(packet, 0));
			}
		}

		if (audioPackets != null && !audioPackets.isEmpty()) {
			for (int i = 1; i < audioPackets.size(); i++) {
				AMFPacket packet = audioPackets.get(i);
				addPacketHolder(chunkData, createPacketHolder(packet, 0));
			}
		}

		// the first block's leading four bytes carry the chunk size
		LiveStreamingSanJoseBlock liveStreamingBlock = chunkData.getBlockList().get(0);
		// getSize is read after every block has been added so it covers them; adding blocks after
		// this line would leave the patched size stale.
		BufferUtils.longToByteArray(chunkData.getSize(), liveStreamingBlock.getBuffer(), liveStreamingBlock.getOffset(), 4);

		return chunkData;
	}

	/**
	 * Yields a holder only when the first video packet decodes as H.264 config, because
	 * createPacketHolder sets codec info only for such packets. The new holder is flagged as not
	 * codec config so that addPacketHolder, which drops codec-config holders, still adds it.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket videoPacket) {
		SanJosePacketHolder result = null;
		SanJosePacketHolder videoHolder = createPacketHolder(videoPacket, 0l);
		if (videoHolder.getCodec() == 7) {
			MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo) videoHolder.getCodecInfo();
			if (videoInfo != null) {
				byte[] codecConfig = videoInfo.getCodecConfig();
				if (codecConfig != null) {
					byte[] configPacketData = new byte[5 + codecConfig.length];

					// FLV video tag byte 0x17: frame type 1 (key frame) in the upper nibble and
					// codec id 7 in the lower one; byte 1 of zero marks a sequence header, and
					// bytes 2 to 4 stay zero from allocation.
					configPacketData[0] = (byte) ((1 << 4) | 7);
					configPacketData[1] = 0;

					System.arraycopy(codecConfig, 0, configPacketData, 5, codecConfig.length);
					AMFPacket packet = new AMFPacket(9, 0, configPacketData.length);
					packet.setAbsTimecode(timecode);
					packet.addData(configPacketData, 0, configPacketData.length);

					result = new SanJosePacketHolder(packet, 9, 7, false, timecode);
				}
			}
		}
		return result;
	}

	/**
	 * Same pattern for AAC: a holder is returned only when the first audio packet is an AAC config
	 * whose codec info decoded.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket audioPacket) {

		SanJosePacketHolder result = null;
		SanJosePacketHolder audioHolder = createPacketHolder(audioPacket, 0l);

		if (audioHolder.getCodec() == 10) {
			MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio) audioHolder.getCodecInfo();
			if (audioInfo != null) {
				byte[] codecConfig = audioInfo.getCodecConfig();
				if (codecConfig != null) {
					byte[] configPacketData = new byte[2 + codecConfig.length];

					// Yields 0xAF: format 10 in the upper nibble, rate index 3, the 16-bit bit and
					// the stereo bit; byte 1 of zero marks the config packet.
					configPacketData[0] = (byte) ((10 << 4) | (3 << 2) | (1 << 1) | 1);
					configPacketData[1] = 0;

					System.arraycopy(codecConfig, 0, configPacketData, 2, codecConfig.length);
					AMFPacket packet = new AMFPacket(8, 0, configPacketData.length);
					packet.setAbsTimecode(timecode);
					packet.addData(configPacketData, 0, configPacketData.length);

					result = new SanJosePacketHolder(packet, 8, 10, false, timecode);
				}
			}
		}
		return result;
	}

	/**
	 * Wraps a packet with its type, its codec from the FLV tag (0 for types other than audio and
	 * video), its key-frame flag and its timecode plus the offset. Codec-config packets also get
	 * decoded codec info.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long timecodeOffset) {
		SanJosePacketHolder holder = null;

		long absTimecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);

		int type = packet.getType();
		int codec = 0;
		if (type == 8) {
			codec = FLVUtils.getAudioCodec(packet);
		} else if (type == 9) {
			codec = FLVUtils.getVideoCodec(packet);
		}

		holder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, absTimecode + timecodeOffset);
		holder.setKey(isVideoKeyFrame);

		if (isCodecConfig) {
			if (type == 9 && codec == 7) {
				H264CodecConfigInfo codecConfigInfo = null;
				// The AVC config starts after the 5-byte video tag header. Example: a 40-byte
				// packet is decoded from offset 5 and its 35 config bytes are copied.
				if (packet.getSize() > 5) {
					codecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
				}

				if (codecConfigInfo != null) {
					byte[] decoderConfigHeader = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, decoderConfigHeader, 0, decoderConfigHeader.length);

					MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
					videoCodecInfo.setCodecId(7);
					videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
					videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
					videoCodecInfo.setVideoWidth(codecConfigInfo.width);
					videoCodecInfo.setVideoHeight(codecConfigInfo.height);
					videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
					videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
					videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
					videoCodecInfo.setCodecConfig(decoderConfigHeader);
					holder.setCodecInfo(videoCodecInfo);
				}
			} else if (type == 8) {
				if (codec == 10) {
					AACFrame aacFrame = null;
					// The AAC config starts after the 2-byte audio tag header. Example: a 4-byte
					// packet yields a 2-byte config.
					if (packet.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					if (aacFrame != null) {
						byte[] decoderConfigHeader = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, decoderConfigHeader, 0, decoderConfigHeader.length);

						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(decoderConfigHeader);
						holder.setCodecInfo(audioCodecInfo);
					}
				} else if (codec == 2) {
					// The 4-byte frame header is read from offset 1, so at least five bytes are
					// needed.
					if (packet.getSize() >= 5) {

						byte[] mp3Header = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
						int sync = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, mp3HeaderData);
						if (sync != 0) {
							MP3BufferedDecoder.decodeHeader(sync, 0, mp3HeaderData);

							int channels = 2;
							// Mode 3 maps to one channel; modes 0 to 2 map to two.
							switch (mp3HeaderData.h_mode) {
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
							}

							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
						}
					}
				}
			}
		}
		return holder;
	}

	/**
	 * Converts a holder into a block and hands it on. Audio and video codec-config holders are
	 * dropped, since config reaches the chunk through the generated holders. Only video holders
	 * pass on the key flag, and a null block adds nothing.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunkData, SanJosePacketHolder packetHolder) {
		byte[] block = null;
		SanJoseTSHolder holder = null;
		if (packetHolder.getType() == 8) {
			if (!packetHolder.isCodecConfig()) {
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null) {
					holder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					holder.setDataLen(packetHolder.getDataLen());
					encryptAndAddHolder(chunkData, holder);
				}
			}
		} else if (packetHolder.getType() == 9) {
			if (!packetHolder.isCodecConfig()) {
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null) {
					holder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					holder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						holder.setKey(packetHolder.isKey());
					encryptAndAddHolder(chunkData, holder);
				}
			}
		} else {
			block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null) {
				holder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				holder.setDataLen(packetHolder.getDataLen());
				encryptAndAddHolder(chunkData, holder);
			}
		}
	}

	/**
	 * A null holder is ignored. When an encryptor is set, its output replaces the block with
	 * offset 0. If encryptChunk returns null, the original block is kept. The data length is not
	 * changed, so counters track the pre-encryption size.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunkData, SanJoseTSHolder holder) {
		if (holder != null) {
			if (encryptor != null) {
				byte[] encryptedBlock = null;
				byte[] block = holder.getBlock();
				int offset = holder.getOffset();
				int len = holder.getLen();
				encryptedBlock = encryptor.encryptChunk(block, offset, len, true);

				if (encryptedBlock != null) {
					holder.setBlock(encryptedBlock);
					holder.setOffset(0);
					holder.setLen(encryptedBlock.length);
				}
			}
			addHolderToChunk(chunkData, holder);
		}
	}

	/**
	 * Video holders bump the video count, and key frames also bump the key count; audio holders
	 * bump the audio count. Other types, such as the type-18 metadata block, are added without
	 * counting. The data size grows by the holder's data length, not by the block length.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunkData, SanJoseTSHolder holder) {
		if (chunkData != null) {
			byte[] block = holder.getBlock();
			switch (holder.getType()) {
			case 9:
				chunkData.incVideoCount();
				if (holder.isKey()) {
					chunkData.incVideoKeyCount();
				}
				break;
			case 8:
				chunkData.incAudioCount();
				break;
			}
			chunkData.addBlock(block, holder.getOffset(), holder.getLen());
			chunkData.incDataSize(holder.getDataLen());
		}
	}


	/**
	 * Entry point for a single-rendition text manifest. Entries are selected with the request as
	 * given, and the codec and metadata entries are looked up at the first entry's start. A null
	 * store, an empty selection or an exception gives null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, DvrPlaylistRequest request) {
		if (store == null) {
			return null;
		}

		try {
			List<DvrManifestEntry> chunks = getEntries(store, request, true);
			if (chunks == null || chunks.isEmpty()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.lastIndexOf(55 - 18, ""), FileChunk.lastIndexOf(812 / 194, ""), store.getContextStr()));
				return null;
			}

			long playlistStartTime = chunks.get(0).getStartTimecode();

			IDvrManifest manifest = store.getManifest();

			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry entry = manifest.getCodecEntryForTime(playlistStartTime);
			if (entry != null && entry instanceof DvrManifestCodecEntry)
				codecEntry = entry;

			DvrManifestOnMetadataEntry metadataEntry = null;
			DvrManifestOnMetadataEntry metaEntry = manifest.getMetadataEntryForTime(playlistStartTime);
			if (metaEntry != null && metaEntry instanceof DvrManifestOnMetadataEntry)
				metadataEntry = metaEntry;

			String playlist = getPlaylistF4M(appCtx, store, store.getStreamName(), chunks, codecEntry, metadataEntry, request);
			if (super.debug) {
				// In debug mode the manifest is also printed to standard output.
				System.out.println(Base64.endsWith("", 35 * 31) + playlist);
			}
			return playlist;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 72 + 44), FileChunk.lastIndexOf(76 + 7, ""), store.getContextStr()), ex);
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies the record's data into a fresh array when it is non-empty. For null or empty data the
	 * returned packet has no buffer set, but it is never null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metaEntry) {
		AMFPacket meta = null;
		meta = new AMFPacket();
		byte[] chunkBuffer2 = metaEntry.getData();
		if (chunkBuffer2 != null) {
			int len = chunkBuffer2.length;
			if (len > 0) {
				byte[] buffer = new byte[len];
				System.arraycopy(chunkBuffer2, 0, buffer, 0, buffer.length);
				meta.setDataBuffer(buffer);
			}
		}
		return meta;
	}

	class MetaBlockHolder {
		public byte[] block = null;
		public int boffset = 0;
		public int bsize = 0;
	}

	/**
	 * Returns null for a null entry. Otherwise it renders the metadata as a type-18 RTMP block
	 * stamped with playlistStart and sets the payload window. Example: a 115-byte block gives
	 * boffset 11 and bsize 100; a block shorter than 15 bytes gives a negative size that
	 * hasMetaBlockData rejects.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry metaEntry, long playlistStart) {

		MetaBlockHolder holder = new MetaBlockHolder();

		if (metaEntry == null) {
			return null;
		}

		AMFPacket packet = createAMFPacketFromMetadataRecord(metaEntry);
		if (packet == null)
			return null;

		holder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 18, -1, false, playlistStart));

		// skip the 11 byte tag header and drop the trailing 4 byte tag size
		holder.boffset = 11;
		holder.bsize = holder.block.length - (11 + 4);

		// the computed skip is not applied to the offset
		int skip = 0;
		if (holder.block[holder.boffset + skip] == 0) {
			skip++;
		}
		return holder;
	}

	/**
	 * Reads frame size from the metadata payload, which needs at least two AMF values with the
	 * second an AMF0 object (type 3) or ECMA array (type 8). A missing holder, a parse failure or
	 * any other shape returns zeros.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder holder) {

		DimensionHolder dimensionHolder = new DimensionHolder(0, 0);

		if (holder == null || holder.block == null)
			return dimensionHolder;

		AMFDataList dataList = null;

		try {
			// A parse exception is swallowed and leaves dataList null, which returns zeros below.
			dataList = new AMFDataList(holder.block, holder.boffset, holder.bsize);
		} catch (Exception e) {
		}

		if (dataList == null) {
			return dimensionHolder;
		}

		if (dataList.size() < 2) {
			return dimensionHolder;
		}

		int type = dataList.getType(1);
		if (type == 3) {
			AMFDataObj metaData = (AMFDataObj) dataList.get(1);

			dimensionHolder.width = metaData.getInt(Base64.endsWith("", 475 / 69));
			dimensionHolder.height = metaData.getInt(Base64.endsWith("", 51 - -55));

		} else if (type == 8) {

			AMFDataMixedArray mixedArrayData = (AMFDataMixedArray) dataList.get(1);
			dimensionHolder.width = mixedArrayData.getInt(Base64.endsWith("", 113 + 58));
			dimensionHolder.height = mixedArrayData.getInt(FileChunk.lastIndexOf(-48 - -46, ""));

		}

		return dimensionHolder;

	}

	/**
	 * Builds the manifest text from the selected entries: header fields, a DVR line or a duration
	 * line, one media element with optional metadata, then a bootstrap element. A null or empty
	 * list returns null before anything else, and an exception is logged and returns null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, String streamName, List<DvrManifestEntry> manChunks, DvrManifestCodecEntry codecEntry,
			DvrManifestOnMetadataEntry metaEntry, DvrPlaylistRequest request) {

		if (CollectionUtils.isEmpty(manChunks))
			return null;

		SanJoseDvrPlaylistValues values = getPlaylistValues(appCtx);

		try {

			long timeMediaScale = 0;

			boolean isLiveRequest = false;
			// Live only when the store is still recording and the request asks for live.
			if (store.isLive() && request.isLiveRequest())
				isLiveRequest = true;

			if (request != null)
				timeMediaScale = request.getPlaylistStart();

			// playlistSettingA is the delivery type for live requests and playlistSettingB for all
			// others.
			String playlistSetting = isLiveRequest ? values.playlistSettingA : values.playlistSettingB;

			long drangeStart = 0L;
			long drangeEnd = 0L;
			int drangeMax = 0;
			int totalChunks = manChunks.size();

			// Range values are whole seconds by integer division. Example: first start 65000 and
			// last stop 185500 give 65, 185 and a span of 120. With a single entry all three stay
			// 0.
			if (totalChunks > 1) {
				DvrManifestEntry chunk = manChunks.get(0);
				drangeStart = (chunk.getStartTimecode()) / 1000L;

				chunk = manChunks.get(totalChunks - 1);
				drangeEnd = (chunk.getStopTimecode()) / 1000L;
				drangeMax = (int) (drangeEnd - drangeStart);

				if (super.debug) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(13 - 25, ""), manChunks.get(0)));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(30 - 23, ""), manChunks.get(totalChunks - 1)));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(51 - 22, ""), drangeStart, drangeEnd, drangeMax));
				}
			}

			StringBuffer content = new StringBuffer();

			int width = 0;
			int height = 0;
			String bootstrapAttrs = FileChunk.lastIndexOf(54 + 37, "");
			if (codecEntry != null) {
				MediaCodecInfoVideo videoInfo = codecEntry.getVideoCodec();
				if (videoInfo != null && videoInfo.isVideo()) {
					width = videoInfo.getVideoWidth();
					height = videoInfo.getVideoHeight();
				}
			}

			if (request != null) {
				// The metadata block is stamped with the DVR-scaled start when conversion
				// succeeds, otherwise with the request's own start.
				DvrPlaylistRequest request2 = DvrTimeScaleUtils.convertToDvrTimeScale(store, request);

				if (request2 != null) {
					timeMediaScale = request2.getPlaylistStart();
				}
			}

			MetaBlockHolder metaBlock = createMetaBlockHolder(metaEntry, timeMediaScale);

			// Metadata dimensions replace the codec values whenever either codec value is
			// non-positive, even if the metadata also has none.
			if ((height <= 0 || width <= 0)) {
				if (hasMetaBlockData(metaBlock)) {
					DimensionHolder dim = readDimensions(metaBlock);
					width = dim.width;
					height = dim.height;
				}
			}

			String metaBase64 = null;
			if (hasMetaBlockData(metaBlock)) {
				metaBase64 = Base64.encodeBytes(metaBlock.block, metaBlock.boffset, metaBlock.bsize, 8);
			}

			content.append(Base64.endsWith("", 47 * 49));
			content.append(FileChunk.lastIndexOf(64 + 98, "") + values.playlistSettingC + Base64.endsWith("", 41 * 27) + "\n");
			if (streamName != null)
				content.append(FileChunk.lastIndexOf(54 + 8, "") + passThrough(streamName) + FileChunk.lastIndexOf(51 * 53, "") + "\n");
			if (width > 0 && height > 0) {
				content.append(FileChunk.lastIndexOf(63 * 29, "") + width + FileChunk.lastIndexOf(-44 - 3, "") + "\n");
				content.append(FileChunk.lastIndexOf(62 - 46, "") + height + FileChunk.lastIndexOf(-47 - 28, "") + "\n");
			}
			content.append(FileChunk.lastIndexOf(53 * 59, "") + values.playlistSettingD + FileChunk.lastIndexOf(-60 - 7, "") + "\n");
			content.append(Base64.endsWith("", -18 - -1) + playlistSetting + Base64.endsWith("", -43 - 54) + "\n");
			content.append(FileChunk.lastIndexOf(711 / 116, "") + values.playlistSettingE + FileChunk.lastIndexOf(1645 / 241, "") + "\n");

			String dvrInfo = FileChunk.lastIndexOf(666 / 215, "");

			// Unless playlistSettingC equals the fixed string, the DVR line carries the store's
			// window in seconds, or -1 when the window is zero or negative.
			if (!FileChunk.lastIndexOf(58 + 91, "").equals(values.playlistSettingC)) {
				int dvrStorageSec = 0;

				dvrStorageSec = store.getDvrManager().getDvrStorageWindowSeconds();

				if (dvrStorageSec <= 0)
					dvrStorageSec = -1;

				dvrInfo = String.format(FileChunk.lastIndexOf(1082 / 173, ""), dvrStorageSec);
			}
			// Live requests get the DVR line; recorded ones get the range span in seconds.
			if (isLiveRequest) {
				content.append("\t" + dvrInfo + "\n");
			} else {
				content.append(FileChunk.lastIndexOf(54 - 2, "") + drangeMax + FileChunk.lastIndexOf(55 + 16, "") + "\n");
			}

			// Fixed bitrate of 125 * 1000 = 125000, used for the media element and the bootstrap
			// template.
			int bitrate = 125;
			bitrate *= 1000;
			String dimensionAttrsStr = "";
			if (width > 0 && height > 0)
				dimensionAttrsStr = FileChunk.lastIndexOf(47 * 43, "") + width + FileChunk.lastIndexOf(63 - 11, "") + height + FileChunk.lastIndexOf(81 - 4, "");

			content.append(Base64.endsWith("", 935 / 226) + dimensionAttrsStr + Base64.endsWith("", -56 - 20) + fillValueTemplate(Base64.endsWith("", -16 - -34), bitrate) + FileChunk.lastIndexOf(51 * 37, "") + "\n");

			if (metaBase64 != null) {
				content.append(FileChunk.lastIndexOf(17 * 7, "") + metaBase64 + FileChunk.lastIndexOf(100 + 63, "") + "\n");
			}

			content.append(FileChunk.lastIndexOf(57 * 19, ""));
			content.append(Base64.endsWith("", -45 - -6) + bootstrapAttrs + Base64.endsWith("", 1168 / 201) + fillTemplate(FileChunk.lastIndexOf(-23 - 56, ""), drangeStart, bitrate) + Base64.endsWith("", 5 + 58) + "\n");

			content.append(Base64.endsWith("", 233 / 35));

			if (super.debug) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(404 / 129, ""), content.toString()));
			}

			return content.toString();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 33 * 41), Base64.endsWith("", 632 / 151), streamName), ex);
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates a fresh settings object from the DVR properties on each call. This file uses A and B
	 * as delivery types, C, D and E as header fields, F as the time scale and G as the folding
	 * tolerance.
	 */
	private final SanJoseDvrPlaylistValues getPlaylistValues(IHTTPStreamerApplicationContext appCtx) {
		WMSProperties dvrProperties = getDvrProperties(appCtx);
		SanJoseDvrPlaylistValues values = new SanJoseDvrPlaylistValues(dvrProperties);
		return values;
	}

	/**
	 * Puts the bitrate in decimal where one token appears and deletes the other token; the tv
	 * argument does not appear in the result. Example: bitrate 125000 inserts "125000".
	 */
	private final String fillTemplate(String template, long tv, long bitrate) {
		return template.replace(Base64.endsWith("", 591 / 124), bitrate + "").replace(Base64.endsWith("", 51 * 17), "");
	}

	/**
	 * Same as fillTemplate but for a single value.
	 */
	private final String fillValueTemplate(String template, long value) {
		return template.replace(Base64.endsWith("", 681 / 113), value + "").replace(Base64.endsWith("", 56 - 55), "");
	}

	/**
	 * Returns the value as is.
	 */
	private final String passThrough(String value) {
		return value;
	}

	/**
	 * Builds one text manifest covering every rendition of the index. Stream names and bitrates
	 * are paired by position, and each stream's store is resolved through the session. One missing
	 * store or empty selection makes the whole result null. Per-rendition elements are collected
	 * first and the header last, because the header needs values gathered across all renditions.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appCtx, String connTicket, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String qualityString,
			IHTTPStreamerSanJoseIndex index, DvrPlaylistRequest request, DvrMbrPlaylistAlignment playlistAlignment) {

		// Starts live, or follows the request when one is given; any rendition whose store has
		// stopped recording turns it off for all.
		boolean isLiveRequest = true;
		if (request != null)
			isLiveRequest = request.isLiveRequest();

		SanJoseDvrPlaylistValues values = getPlaylistValues(appCtx);

		StringBuffer content = new StringBuffer();

		if (super.debug) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith("", 85 + 88), Base64.endsWith("", 11 * 17), request, appInstance.getName(), dvrSessionInfo, qualityString));
		}

		long drangeMax = -1;

		try {

			DimensionHolder bestDimensions = new DimensionHolder(0, 0);

			// bitrates must have at least as many items as streamNames; a shorter list throws
			// inside the loop and the method returns null.
			List<Long> bitrates = index.getBitrates();
			List<String> streamNames = index.getStreamNames();

			int dvrStoreMaxWindow = 0;

			StringBuffer qualityXml = new StringBuffer();

			for (int i = 0; i < streamNames.size(); i++) {

				String streamBitRateName = streamNames.get(i);
				String dvrStoreKey = dvrSessionInfo.getStreamVersionName(streamBitRateName, true);
				IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), dvrStoreKey);
				if (store == null) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", -42 - -30), Base64.endsWith("", 1449 / 242), streamBitRateName));
					return null;
				}

				if (!store.isLive())
					isLiveRequest = false;

				DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(store.getStreamName());

				IDvrManifest manifest = store.getManifest();

				// Entries, codec entry and metadata entry for this rendition all use the
				// DVR-scaled request.
				DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

				List<DvrManifestEntry> manChunks = getEntries(store, scaledRequest, true);
				if (manChunks == null || manChunks.isEmpty()) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.lastIndexOf(45 * 39, ""), Base64.endsWith("", 114 + 46), store.getContextStr()));
					return null;
				}

				List<DvrMbrShiftedEntry> chunks = dvrEntriesToShiftedEntries(store, manChunks, request, playlistAlignmentEntry);

				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry entry = manifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
				if (entry != null && entry instanceof DvrManifestCodecEntry)
					codecEntry = entry;

				DvrManifestOnMetadataEntry metadataEntry = null;
				DvrManifestOnMetadataEntry metaEntry = manifest.getMetadataEntryForTime(scaledRequest.getPlaylistStart());
				if (metaEntry != null && metaEntry instanceof DvrManifestOnMetadataEntry)
					metadataEntry = metaEntry;

				String mediaValue = Base64.endsWith("", 17 + 126);

				int width = 0;
				int height = 0;

				// Dimensions are taken only for stores with video, so audio-only renditions get no
				// size attributes.
				if (store.hasVideo()) {
					if (codecEntry != null) {
						MediaCodecInfoVideo videoInfo = codecEntry.getVideoCodec();
						if (videoInfo != null && videoInfo.isVideo()) {
							width = videoInfo.getVideoWidth();
							height = videoInfo.getVideoHeight();

						}
					}

				}

				MetaBlockHolder metaBlock = createMetaBlockHolder(metadataEntry, scaledRequest.getPlaylistStart());

				// Metadata dimensions are adopted only when their width is larger than the codec
				// width, and then the height is taken with them.
				if ((store.hasVideo() && (height <= 0 || width <= 0)) && hasMetaBlockData(metaBlock)) {
					DimensionHolder dim = readDimensions(metaBlock);
					if (dim.width > width) {
						width = dim.width;
						height = dim.height;
					}
				}

				String metaBase64 = null;
				if (hasMetaBlockData(metaBlock)) {
					metaBase64 = Base64.encodeBytes(metaBlock.block, metaBlock.boffset, metaBlock.bsize, 8);
				}

				long mediaStart = 0;
				long drangeEnd = 0;
				int drangeMax2 = 0;
				int chunkCount = chunks.size();

				if (chunkCount > 1) {
					DvrMbrShiftedEntry chunk = chunks.get(0);
					mediaStart = chunk.start;

					chunk = chunks.get(chunkCount - 1);
					drangeEnd = (chunk.stop);

					// Span and start are in whole seconds. Example: start 65000 and stop 185500
					// give a span of 120 and a start of 65.
					drangeMax2 = Math.round((drangeEnd - mediaStart) / 1000);
					mediaStart = Math.round(mediaStart) / 1000;

				}

				// Keeps the shortest span across renditions. Example: spans 120 and 118 give 118.
				// If the first span is 0, the value stays 0 for every later rendition.
				if (drangeMax == -1) {
					drangeMax = drangeMax2;
				}

				if (drangeMax > 0) {
					drangeMax = Math.min(drangeMax, drangeMax2);
				}

				long bitrate = bitrates.get(i);
				// Example: 800000 gives 781; any bitrate under 1024 is raised to 1.
				long videoBitrateKB = bitrate / 1024;
				if (videoBitrateKB <= 0)
					videoBitrateKB = 1;

				String bitrateStr = bitrate + "";
				String bitrateKBStr = videoBitrateKB + "";
				String dimensionAttrsStr = "";
				if (height > 0 && width > 0) {
					dimensionAttrsStr = FileChunk.lastIndexOf(1378 / 226, "") + width + Base64.endsWith("", 331 / 53) + height + Base64.endsWith("", 37 * 23);
					// Width and height maxima are tracked separately, so they may come from
					// different renditions.
					if (width > bestDimensions.width)
						bestDimensions.width = width;
					if (height > bestDimensions.height)
						bestDimensions.height = height;
				}

				// The smallest positive window across stores wins; 0 means none was found and
				// becomes -1 below.
				int dvrWindowSec = store.getDvrManager().getDvrStorageWindowSeconds();
				if (dvrWindowSec > 0) {
					if (dvrStoreMaxWindow == 0) {
						dvrStoreMaxWindow = dvrWindowSec;
					} else {
						dvrStoreMaxWindow = Math.min(dvrStoreMaxWindow, dvrWindowSec);
					}
				}

				// The id links this rendition's media element to its bootstrap element; two
				// renditions with equal bitrates get the same id.
				String bootstrapId = Base64.endsWith("", 109 - 107) + bitrateStr;

				qualityXml.append(Base64.endsWith("", 73 - 67) + bootstrapId + FileChunk.lastIndexOf(91 + 20, "") + mediaValue + Base64.endsWith("", 26 - -22)
						+ fillTemplate(Base64.endsWith("", 5 * 31), mediaStart, bitrate) + FileChunk.lastIndexOf(118 + 121, "") + "\n");

				qualityXml.append(String.format(Base64.endsWith("", 59 * 11), bootstrapId, dimensionAttrsStr, bitrateKBStr,
						fillValueTemplate(FileChunk.lastIndexOf(5 * 45, ""), bitrate)) + "\n");

				if (metaBase64 != null) {
					qualityXml.append(Base64.endsWith("", 306 / 56) + metaBase64 + Base64.endsWith("", 118 + 74) + "\n");
				}

				qualityXml.append(FileChunk.lastIndexOf(1247 / 206, ""));

			}

			// The header is written after the loop because it needs the best dimensions, the
			// combined live flag and the shortest span.
			content.append(FileChunk.lastIndexOf(-62 - -12, ""));
			content.append(Base64.endsWith("", 17 * 57) + values.playlistSettingC + FileChunk.lastIndexOf(687 / 131, "") + "\n");
			if (qualityString != null)
				content.append(FileChunk.lastIndexOf(117 - 43, "") + passThrough(qualityString) + Base64.endsWith("", 13 - 52) + "\n");
			if (bestDimensions.width > 0 && bestDimensions.height > 0) {
				content.append(Base64.endsWith("", 57 * 63) + bestDimensions.width + FileChunk.lastIndexOf(58 - -59, "") + "\n");
				content.append(FileChunk.lastIndexOf(61 * 25, "") + bestDimensions.height + Base64.endsWith("", 39 * 3) + "\n");
			}
			content.append(FileChunk.lastIndexOf(43 * 31, "") + values.playlistSettingD + FileChunk.lastIndexOf(121 / 36, "") + "\n");
			String deliveryType = isLiveRequest ? values.playlistSettingA : values.playlistSettingB;
			content.append(Base64.endsWith("", 29 * 13) + deliveryType + Base64.endsWith("", 53 * 11) + "\n");
			content.append(Base64.endsWith("", 51 * 21) + values.playlistSettingE + Base64.endsWith("", 454 / 141) + "\n");

			String dvrInfo = FileChunk.lastIndexOf(8 - -7, "");

			if (!Base64.endsWith("", 7 * 29).equals(values.playlistSettingC)) {
				int dvrStorageSec = 0;

				dvrStorageSec = dvrStoreMaxWindow;

				if (dvrStorageSec <= 0)
					dvrStorageSec = -1;

				dvrInfo = String.format(FileChunk.lastIndexOf(62 - 49, ""), dvrStorageSec);
			}
			if (isLiveRequest) {
				content.append("\t" + dvrInfo + "\n");
			} else {
				content.append(FileChunk.lastIndexOf(41 * 47, "") + drangeMax + FileChunk.lastIndexOf(97 - 58, "") + "\n");
			}

			content.append(qualityXml);

			content.append(FileChunk.lastIndexOf(531 / 116, ""));

			if (super.debug) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith("", -41 - -8), content.toString()));
			}

			return content.toString();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 965 / 250), FileChunk.lastIndexOf(901 / 212, ""), connTicket), ex);
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * False for a null holder, a null block or a non-positive size. Example: a 14-byte block gives
	 * bsize -1 and returns false.
	 */
	private final boolean hasMetaBlockData(MetaBlockHolder metaBlock) {
		return metaBlock != null && metaBlock.block != null && metaBlock.bsize > 0;
	}
}
