/*
 * Builds Smooth Streaming manifest text for DVR stream stores, relying on the helpers of
 * DvrPlayerAdapterBase to fetch entries, shift them, and compute durations and bitrates.
 * getAbsolutePlaylist serves a single store, writing a video stream index and, when the store has
 * audio, an audio one. getMultibitratePlaylist resolves one store per bitrate key of a live
 * playlist and picks one store as the audio source. It then writes one shared video header and
 * chunk list, plus one quality level per rendition that has entries. The private builders turn
 * shifted-entry lists into elements through numbered format strings, scaling millisecond times by
 * 10000 to match the 10,000,000-per-second timescale written in the header. Both public methods
 * log any exception and return their initial value, which is null for the absolute playlist and an
 * empty string for the multi-bitrate one.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase {

    /**
     * Names the logger used for every message in this class.
     */
    private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
    /**
     * Passed as the first format argument of every log message below, so each message carries the
     * same prefix.
     */
    private static final Object logTag = FileChunk.lastIndexOf(55 - -48, "");

    /**
     * Returns the manifest as bytes for one store, or null when the store is null, has no video,
     * has no video entries, or any step throws.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, DvrPlaylistRequest clientRequest) {
        byte[] xml = null;
        if (streamStore == null) {
            return xml;
        }
        try {
            // Stays 0 when there is no request or the conversion yields null, so the codec entry
            // is then looked up at time 0.
            long currentTime = 0;
            boolean live = true;
            if (clientRequest != null) {
                // The playlist start is converted into the store's own DVR timescale before it is
                // used to look up a codec entry.
                DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore, clientRequest);
                if (dvrRequest != null) {
                    currentTime = dvrRequest.getPlaylistStart();
                }
                live = clientRequest.isLiveRequest();
            }

            // A playlist counts as live only when the client asked for live and the store itself
            // is still live; a null request leaves only the store's state deciding.
            boolean isLive = live && streamStore.isLive();

            IDvrStreamManager streamManager = streamStore.getDvrManager();
            int minSeqsAvailable = streamManager.getMinimumAvailableChunks();

            // Collects the whole manifest in order: opening text, the timescale, the live or
            // non-live lookahead and duration values, then the video index, the optional audio
            // index and the closing text.
            StringBuffer tfxdStr = new StringBuffer();
            // version is reused only as the lookup number for the next format string; it carries
            // no other meaning in this method.
            int version = -24 + 51;
            tfxdStr.append(Base64.endsWith("", version)).append("\n");

            if (!streamStore.hasVideo()) {
                String str = String.format(Base64.endsWith("", 61 * 35), logTag, streamStore);
                WMSLoggerFactory.getLogger(logClass).warn(str);
                return null;
            }

            // The list fetched with 9 feeds the video stream index; an empty or null list ends the
            // call with null, since no manifest is written without video.
            List dvrVideoEntries = getEntries(9, streamStore, clientRequest, true);
            if (dvrVideoEntries == null || dvrVideoEntries.isEmpty()) {
                return null;
            }

            DvrManifestCodecEntry videoEntry = null;
            IDvrManifest manifest = streamStore.getManifest();
            DvrManifestCodecEntry codecInfo = manifest.getCodecEntryForTime(currentTime);

            if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry) {
                videoEntry = codecInfo;
            }

            // A null alignment entry is passed here, so the builders later pick their non-aligned
            // formats, which leave the chunk index out.
            List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(streamStore, dvrVideoEntries, clientRequest, null);

            long duration = calculateDuration(shiftedEntries);
            // Measured on the same shifted entries, so the visible window never exceeds the
            // playlist's own duration.
            long visibleDurationInWindow = determineDvrWindowDuration(streamManager.getDvrStorageWindowSeconds(), duration);

            // Millisecond values become ticks of the 10,000,000-per-second timescale; for example
            // 90000 ms becomes 900,000,000 ticks, which is 90 s.
            duration = duration * 10000L;
            visibleDurationInWindow = visibleDurationInWindow * 10000L;

            long smoothTimeScale = 10000000L;
            tfxdStr.append(String.format(Base64.endsWith("", -10 - -39), smoothTimeScale));

            // A live manifest advertises the DVR window length, while a finished one advertises
            // the full duration; both write minSeqsAvailable - 1 first.
            if (isLive) {
                version = 35 * 9;
                String fmtStr = Base64.endsWith("", version);
                tfxdStr.append(String.format(fmtStr, minSeqsAvailable - 1, visibleDurationInWindow));
            } else {
                version = 16 + 6;
                String fmtStr = Base64.endsWith("", version);
                tfxdStr.append(String.format(fmtStr, minSeqsAvailable - 1, duration));
            }

            tfxdStr.append("\n");

            // A highest bitrate of zero or less, for example when there are no usable entries,
            // falls back to the fixed value.
            int videoMaxBitrate = calcBitrate(dvrVideoEntries);
            if (videoMaxBitrate <= 0) {
                videoMaxBitrate = 400000;
            }

            String videoStreamIndex = buildVideoStreamIndex(shiftedEntries, videoEntry, videoMaxBitrate, null);
            tfxdStr.append(videoStreamIndex);

            if (streamStore.hasAudio()) {
                // Audio uses the list fetched with 8 and follows the same shift-then-measure path
                // as video, with its own fixed bitrate fallback.
                List dvrAudioEntries = getEntries(8, streamStore, clientRequest, true);
                List<DvrMbrShiftedEntry> shiftedAudioEntries = dvrEntriesToShiftedEntries(streamStore, dvrAudioEntries, clientRequest, null);
                int audioMaxBitrate = calcBitrate(dvrAudioEntries);
                if (audioMaxBitrate <= 0) {
                    audioMaxBitrate = 12500;
                }
                // Audio reuses the codec entry found for the video time; the audio index is
                // appended after the video index here.
                String audioStreamIndex = buildAudioStreamIndex(shiftedAudioEntries, videoEntry, audioMaxBitrate, null);
                tfxdStr.append(audioStreamIndex);
            }

            version = 1215 / 200;
            tfxdStr.append(Base64.endsWith("", version));

            // getBytes() uses the platform's default charset.
            xml = tfxdStr.toString().getBytes();
        } catch (Exception e) {
            // xml is assigned only at the very end of the try block, so any failure before that
            // returns null.
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(108 + 61, ""), logTag, streamStore.getContextStr()), e);
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * Caps the visible duration at the storage window. For example, a 60 s window with 90000 ms
     * gives 60000, and with 30000 ms gives 30000. A window of zero or less yields 0.
     */
    protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long duration) {
        long visibleDuration = 0L;
        if (dvrStorageWindowSeconds > 0) {
            visibleDuration = Math.min(duration, dvrStorageWindowSeconds * 1000);
        }
        return visibleDuration;
    }

    /**
     * Returns manifest text covering every bitrate rendition listed in smpl, or the empty string
     * if anything throws, such as a bitrate key that is not an integer.
     */
    public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appCtx, Map<String, String> paramMap, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, boolean useElapsedTime, SmoothStreamingLivePlaylist smpl, DvrPlaylistRequest clientRequest, DvrMbrPlaylistAlignment alignment) {
        String xml = "";
        try {
            boolean live = true;
            // -1 marks the value as unset; the first store consulted, either audio or the first
            // resolved video rendition, sets it.
            int minSeqsAvailable = -1;
            IDvrStreamStore streamStore = null;
            StringBuffer tfxdStr = new StringBuffer();

            int version = 63 * 27;
            if (super.debug)
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.lastIndexOf(version, ""), logTag, clientRequest, appInstance.getName(), sessionInfo, streamName));

            List<String> smplStreamNameByBitrate = smpl.getBitrates();
            String dvrManagerId = sessionInfo.getDvrManagerId();

            String selectedStreamName = null;
            String firstStreamInPlaylist = null;

            // get audio stream name
            String audioStreamName = smpl.getAudioStreamName();
            // Fallback audio bitrate used when no playlist entry has a stream name.
            int entryBitrate = 12500;
            // First pass, over bitrate keys in playlist order: it records the first named stream
            // and its bitrate, and selects a stream whose name equals the audio stream name, with
            // a later match replacing an earlier one.
            for (String bitrateStr : smplStreamNameByBitrate) {
                int baseBitrate = Integer.parseInt(bitrateStr);

                SmoothStreamingLivePlaylistEntry entry = smpl.get(bitrateStr);
                String streamName_alt = entry.getStreamName();
                if (streamName_alt == null)
                    continue;

                if (firstStreamInPlaylist == null) {
                    firstStreamInPlaylist = streamName_alt;
                    entryBitrate = baseBitrate;
                }

                // check to see if the stream name is the same as the audio stream name
                if (streamName_alt.equals(audioStreamName))
                    selectedStreamName = streamName_alt;
            }

            // if audio stream name is not found, then use the first stream in the playlist
            if (selectedStreamName == null)
                selectedStreamName = firstStreamInPlaylist;

            // Resolves the store for the chosen audio stream; failure only logs and leaves
            // streamStore null, so the second pass can still supply one.
            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, selectedStreamName, false);
            if (streamManager == null) {
                String str = String.format(FileChunk.lastIndexOf(49 - 56, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), selectedStreamName);
                WMSLoggerFactory.getLogger(logClass).warn(str);

            }
            else {
                String streamVersion = determineStreamVersion(streamManager, selectedStreamName);
                streamStore = streamManager.getStreamStore(streamVersion);
                if (streamStore == null) {
                    String str = String.format(FileChunk.lastIndexOf(21 - -25, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), selectedStreamName, streamVersion);
                    WMSLoggerFactory.getLogger(logClass).warn(str);
                }
            }

            // Holds only the renditions whose manager and store were both found; later steps skip
            // every key that is missing here.
            Map<String, IDvrStreamStore> sStoresByBitrate = new HashMap<String, IDvrStreamStore>();

            for (String bitrateStr : smplStreamNameByBitrate) {
                SmoothStreamingLivePlaylistEntry entry = smpl.get(bitrateStr);
                String entryStreamName = entry.getStreamName();
                IDvrStreamManager tsManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, entryStreamName, false);

                if (tsManager == null) {
                    String str = String.format(FileChunk.lastIndexOf(9 * 41, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), entryStreamName);
                    WMSLoggerFactory.getLogger(logClass).warn(str);
                    continue;
                }
                String streamVersion = determineStreamVersion(tsManager, entryStreamName);
                IDvrStreamStore tsStreamStore = tsManager.getStreamStore(streamVersion);
                if (tsStreamStore == null) {
                    String str = String.format(FileChunk.lastIndexOf(49 - 28, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), entryStreamName, streamVersion);
                    WMSLoggerFactory.getLogger(logClass).warn(str);
                    continue;
                }

                // Create a local reference of streams by bitrate
                sStoresByBitrate.put(bitrateStr, tsStreamStore);

                // A single non-live rendition makes the whole playlist non-live.
                if (!tsStreamStore.isLive()) {
                    live = false;
                }

                // If the chosen audio store was not found, the first resolved rendition that has
                // audio becomes the audio source.
                if (streamStore == null && tsStreamStore.hasAudio()) {
                    streamStore = tsStreamStore;
                }
            }

            if (clientRequest != null) {
                live = live && clientRequest.isLiveRequest();
            }
            long duration = 0;

            long visibleDurationInDvrWindow = 0L;

            long smoothTimeScale = 10000000L;

            // audio stream index
            String w = "";
            // The audio stream index is built into w first and written before the video section;
            // if there is no audio source or no audio entries, w stays empty and the manifest has
            // no audio.
            if (streamStore != null && streamStore.hasAudio()) {
                IDvrManifest manifest = streamStore.getManifest();
                // Each store converts the client request through its own manifest time map, since
                // renditions can keep separate time bases.
                DvrPlaylistRequest tmpRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), clientRequest);
                DvrManifestCodecEntry codecInfo = manifest.getCodecEntryForTime(tmpRequest.getPlaylistStart());
                DvrManifestCodecEntry audioCodecs = null;
                if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry) {
                    audioCodecs = codecInfo;
                }

                if (minSeqsAvailable == -1)
                    minSeqsAvailable = streamStore.getDvrManager().getMinimumAvailableChunks();

                List dvrAudioEntries = getEntries(8, streamStore, tmpRequest, false);
                if (dvrAudioEntries == null || dvrAudioEntries.isEmpty()) {
                    String str = String.format(Base64.endsWith("", -48 - 42), logTag, streamStore.getContextStr());
                    WMSLoggerFactory.getLogger(logClass).warn(str);
                }
                else {

                    // Unless elapsed time is used, the playlist's audio entry bitrate wins when
                    // positive, then its parsed audio bitrate string; otherwise entryBitrate keeps
                    // the first stream's bitrate.
                    if (!useElapsedTime) {
                        if (smpl.getEntryBitrateAudio() > 0)
                            entryBitrate = smpl.getEntryBitrateAudio();
                        else if (smpl.getAudioBitrate() != null)
                            entryBitrate = Integer.parseInt(smpl.getAudioBitrate());
                    }

                    DvrPlaylistAlignmentEntry alignmentEntry = null;
                    if (alignment != null) {
                        // An alignment entry found by stream name makes the builders use their
                        // aligned formats, which include the chunk index.
                        alignmentEntry = alignment.get(streamStore.getStreamName());
                    }

                    List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(streamStore, dvrAudioEntries, clientRequest, alignmentEntry);
                    int audioMaxBitrate = entryBitrate;
                    // With elapsed time, the bitrate is measured from the audio entries, and
                    // entryBitrate serves only as a fallback for zero or less.
                    if (useElapsedTime) {
                        audioMaxBitrate = calcBitrate(dvrAudioEntries);
                        if (audioMaxBitrate <= 0) {
                            audioMaxBitrate = entryBitrate;
                        }

                    }
                    w = buildAudioStreamIndex(shiftedEntries, audioCodecs, audioMaxBitrate, alignmentEntry);
                }

            }

            StringBuffer streamItemQualityLevel = new StringBuffer();
            String chunkDurations = "";

            boolean headerAdded = false;

            // -1 means not yet set; only the first rendition with shifted entries sets it and
            // stores it in sessionInfo.
            long firstChunkIndex = -1L;

            // Advances only for renditions that produce a quality level, so the quality indices
            // run from 0 upward without gaps even when keys are skipped.
            int bitrateIndex = 0;

            // Second video pass, in the same key order: each resolved rendition with entries adds
            // one quality level at the bitrate parsed from its key.
            for (String bitrateStr : smplStreamNameByBitrate) {

                int i = Integer.parseInt(bitrateStr);

                IDvrStreamStore stream = sStoresByBitrate.get(bitrateStr);

                if (stream == null) {
                    String str = String.format(FileChunk.lastIndexOf(-49 - -32, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), bitrateStr);
                    WMSLoggerFactory.getLogger(logClass).warn(str);
                    continue;
                }

                // Covers the case where no audio store set this value; if no store resolves at all
                // it stays -1, and -2 is written below.
                if (minSeqsAvailable == -1) {
                    minSeqsAvailable = stream.getDvrManager().getMinimumAvailableChunks();
                }

                IDvrManifest manifest = stream.getManifest();
                DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), clientRequest);
                List dvrVideoEntries = getEntries(9, stream, dvrRequest, false);

                DvrManifestCodecEntry codecInfo = manifest.getCodecEntryForTime(dvrRequest.getPlaylistStart());
                DvrManifestCodecEntry videoCodecs = null;
                if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry) {
                    videoCodecs = codecInfo;
                }

                if (dvrVideoEntries.size() > 0) {

                    DvrPlaylistAlignmentEntry alignmentEntry = null;
                    if (alignment != null) {
                        alignmentEntry = alignment.get(stream.getStreamName());
                    }

                    List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(stream, dvrVideoEntries, clientRequest, alignmentEntry);
                    if (firstChunkIndex == -1L && !CollectionUtils.isEmpty(shiftedEntries)) {
                        firstChunkIndex = getFirstChunkIndex(shiftedEntries);
                        sessionInfo.setFirstChunkIndex(firstChunkIndex);
                    }

                    // The header, duration, window and chunk list are all taken from the first
                    // rendition that has entries; later renditions add only their quality level
                    // and share these chunk timings.
                    if (!headerAdded) {

                        boolean isAlignedStream = alignmentEntry != null;
                        // The quality-level count is the number of resolved stores, which also
                        // counts stores whose entry list was empty.
                        String videoEntries = buildVideoStreamHeader(sStoresByBitrate.size(), shiftedEntries, videoCodecs, isAlignedStream);
                        streamItemQualityLevel.append(videoEntries).append("\n");

                        duration = calculateDuration(shiftedEntries);
                        visibleDurationInDvrWindow = determineDvrWindowDuration(stream.getDvrManager().getDvrStorageWindowSeconds(), duration);

                        chunkDurations = buildChunkList(shiftedEntries, isAlignedStream);

                        headerAdded = true;
                    }

                    String videoEntries = buildVideoQualityLevel(bitrateIndex++, shiftedEntries, videoCodecs, i);
                    streamItemQualityLevel.append(videoEntries).append("\n");
                }

            }

            // The shared chunk list goes after all quality levels and before the closing text of
            // the video section.
            streamItemQualityLevel.append(chunkDurations);


            version = 51 + 57;
            String endStr = FileChunk.lastIndexOf(version, "");
            streamItemQualityLevel.append(endStr);
            streamItemQualityLevel.append("\n");

            // Converts milliseconds to 10,000,000-per-second ticks, as in the absolute playlist;
            // with no video entries both values stay 0.
            duration = duration * 10000L;
            visibleDurationInDvrWindow = visibleDurationInDvrWindow * 10000L;

            tfxdStr.append(String.format(FileChunk.lastIndexOf(-39 + 69, ""), smoothTimeScale));

            // Here live combines the live state of every store with the client's request, and
            // picks the window or full duration as in getAbsolutePlaylist.
            if (live) {
                version = 600 / 123;
                String fmtStr = Base64.endsWith("", version);
                tfxdStr.append(String.format(fmtStr, minSeqsAvailable - 1, visibleDurationInDvrWindow));
            }
            else {
                version = 63 * 45;
                String fmtStr = FileChunk.lastIndexOf(version, "");
                tfxdStr.append(String.format(fmtStr, minSeqsAvailable - 1, duration));
            }
            tfxdStr.append("\n");

            // adds the audio stream index
            tfxdStr.append(w);

            // adds video stream quality levels
            tfxdStr.append(streamItemQualityLevel);

            version = 13 * 11;
            tfxdStr.append(Base64.endsWith("", version));

            xml = tfxdStr.toString();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(278 / 67, ""), logTag, streamName), e);
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * Returns an empty string for an empty entry list. Otherwise it writes the opening with the
     * chunk count, a single quality level and the format chosen by alignment, followed by quality
     * level 0, one chunk per entry and the closing text.
     */
    private final String buildAudioStreamIndex(List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry audioCodecEntry, int bitrate, DvrPlaylistAlignmentEntry alignmentEntry) {
        StringBuffer elementBuf = new StringBuffer();
        int videoSeqCount = shiftedEntries.size();
        if (videoSeqCount > 0) {

            int chunkCount = videoSeqCount;
            int qualityLevels = 1;

            String detailStr;
            // live here only means an alignment entry was given; it picks the detail format and
            // makes the chunk list include indexes.
            boolean live = alignmentEntry != null;
            if (live) {
                int version = 91 - 83;
                String fmtStr = Base64.endsWith("", version);
                detailStr = String.format(fmtStr);
            }
            else {
                int version = -40 - -25;
                String fmtStr = Base64.endsWith("", version);
                detailStr = String.format(fmtStr);
            }

            int version = 9 * 21;
            String fmtStr = FileChunk.lastIndexOf(version, "");
            elementBuf.append(String.format(fmtStr, chunkCount, qualityLevels, detailStr)).append("\n");

            // make elements for each quality level
            String entry = buildAudioQualityLevel(0, shiftedEntries, audioCodecEntry, bitrate);
            elementBuf.append(entry);
            elementBuf.append("\n");

            // make elements for each chunk
            elementBuf.append(buildChunkList(shiftedEntries, live));

            version = 25 * 3;
            elementBuf.append(FileChunk.lastIndexOf(version, "")).append("\n");

        }
        return elementBuf.toString();
    }

    /**
     * return the first available chunk number for this playlist
     */
    private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> shiftedEntries) {
        // The caller checks that the list is not empty first; an empty list would throw here.
        long firstChunkIndex = shiftedEntries.get(0).index;
        return firstChunkIndex;
    }

    /**
     * Builds one audio quality level; the codec config bytes are written as hex private data
     * together with the sampling rate and channel count from the codec info.
     */
    private final String buildAudioQualityLevel(int streamIndex, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry manifestEntries, int bitrate) {
        String elementStr = "";
        MediaCodecInfoAudio audioData = manifestEntries.getAudioCodec();
        int format = audioData.getCodecId();
        int samplingRate = audioData.getAudioSampleFrequency();
        byte[] codecConfig = audioData.getCodecConfig();
        String privateData = BufferUtils.encodeHexString(codecConfig);

        String name = FileChunk.lastIndexOf(888 / 210, "");
        String codecValue = Base64.endsWith("", 3 * 49);
        // Codec ids 10 and 2 pick their own name and codec strings; any other id keeps the
        // defaults set above.
        if (format == 10) {
            name = Base64.endsWith("", -46 - 5);
            codecValue = Base64.endsWith("", 586 / 132);
        }
        else if (format == 2) {
            name = FileChunk.lastIndexOf(39 + 86, "");
            codecValue = FileChunk.lastIndexOf(972 / 154, "");
        }

        int version = -16 - 56;
        String fmtStr = FileChunk.lastIndexOf(version, "");
        // The argument order must match the format: index, bitrate, name, sampling rate, channels,
        // codec value, then private data.
        elementStr = String.format(fmtStr, streamIndex, bitrate, name, samplingRate, audioData.getAudioChannels(), codecValue, privateData);

        version = 15 - -41;
        // A closing suffix is appended after the formatted element.
        elementStr += FileChunk.lastIndexOf(version, "");
        return elementStr;
    }

    /**
     * Mirrors buildAudioStreamIndex for video, reading display width and height from the codec
     * entry; each is passed twice because the format uses both pairs.
     */
    private final String buildVideoStreamIndex(List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry videoCodecEntry, int bitrate, DvrPlaylistAlignmentEntry alignmentEntry) {
        StringBuffer streamElementSB = new StringBuffer();
        int videoSeqCount = shiftedEntries.size();
        if (videoSeqCount > 0) {

            MediaCodecInfoVideo mediaInfo = videoCodecEntry.getVideoCodec();
            int videoHeight = mediaInfo.getDisplayHeight();
            int videoWidth = mediaInfo.getDisplayWidth();

            int qualityLevels = 1;

            String detailStr;
            boolean live = alignmentEntry != null;
            if (live) {
                int version = 5 - -40;
                String fmtStr = Base64.endsWith("", version);
                detailStr = String.format(fmtStr);
            }
            else {
                int version = -44 - 43;
                String fmtStr = FileChunk.lastIndexOf(version, "");
                detailStr = String.format(fmtStr);
            }

            int version = 1198 / 190;
            String fmtStr = FileChunk.lastIndexOf(version, "");
            int chunkCount = shiftedEntries.size();
            streamElementSB.append(String.format(fmtStr, chunkCount, qualityLevels, videoWidth, videoHeight, videoWidth, videoHeight, detailStr)).append("\n");

            // make elements for each quality level
            String entry = buildVideoQualityLevel(0, shiftedEntries, videoCodecEntry, bitrate);
            streamElementSB.append(entry);
            streamElementSB.append("\n");

            // make elements for each chunk
            streamElementSB.append(buildChunkList(shiftedEntries, live));

            version = -60 - 40;
            streamElementSB.append(FileChunk.lastIndexOf(version, "")).append("\n");

        }
        return streamElementSB.toString();
    }

    /**
     * Writes only the opening of the shared video section, with the quality-level count set to
     * streamCount; the caller adds quality levels, the chunk list and the closing text. An empty
     * list gives an empty string.
     */
    private final String buildVideoStreamHeader(int streamCount, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry videoCodecEntry, boolean live) {
        String header = "";

        int videoSeqCount = shiftedEntries.size();
        if (videoSeqCount > 0) {

            MediaCodecInfoVideo mediaInfo = videoCodecEntry.getVideoCodec();
            int videoHeight = mediaInfo.getDisplayHeight();
            int videoWidth = mediaInfo.getDisplayWidth();

            int chunkCount = videoSeqCount;
            int qualityLevels = streamCount;

            String fmtStr;
            String detailStr;
            // The live parameter carries the caller's alignment flag, not the stream's live state.
            if (live) {
                int version = 13 * 53;
                fmtStr = Base64.endsWith("", version);
                detailStr = String.format(fmtStr);
            }
            else {
                int version = 1 + 115;
                fmtStr = Base64.endsWith("", version);
                detailStr = String.format(fmtStr);
            }

            int version = -33 - -49;
            fmtStr = Base64.endsWith("", version);
            header = String.format(fmtStr, chunkCount, qualityLevels, videoWidth, videoHeight, videoWidth, videoHeight, detailStr);
        }
        return header;
    }

    /**
     * Builds one video quality level; a null or empty entry list yields an empty string.
     */
    private final String buildVideoQualityLevel(int streamIndex, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry videoCodecEntry, int bitrate) {
        String elementStr = "";
        if (CollectionUtils.isEmpty(shiftedEntries)) {
            return elementStr;
        }

        int videoSeqCount = shiftedEntries.size();
        if (videoSeqCount > 0) {
            MediaCodecInfoVideo mediaInfo = videoCodecEntry.getVideoCodec();
            int videoHeight = mediaInfo.getDisplayHeight();
            int videoWidth = mediaInfo.getDisplayWidth();

            // private data built from the AVC configuration
            byte[] codecConfig = mediaInfo.getCodecConfig();
            String privateData = "";
            // The AVC configuration is split into its parts; if that yields nothing, private data
            // stays empty and the element is still written.
            H264CodecConfigParts optionalConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
            if (optionalConfigParts != null) {
                byte[] smoothPrivateData = H264Utils.configPartsToSmoothPrivateData(optionalConfigParts);
                // The parts are rebuilt into the private data layout, then hex-encoded after a
                // fixed prefix.
                privateData = FileChunk.lastIndexOf(39 * 31, "") + BufferUtils.encodeHexString(smoothPrivateData) + "";
            }

            String codecValue = FileChunk.lastIndexOf(93 + 28, "");
            int version = -59 - -26;
            String fmtStr = Base64.endsWith("", version);
            // The argument order must match the format: index, bitrate, codec value, width,
            // height, private data.
            elementStr = String.format(fmtStr, streamIndex, bitrate, codecValue, videoWidth, videoHeight, privateData);

            version = -22 - 41;
            elementStr += Base64.endsWith("", version);
        }
        return elementStr;
    }

    /**
     * will build chunk list elements for stream quality items
     * 
     * @param shiftedEntries
     *            entries to list, one element per chunk
     * @param live
     *            whether the entries are aligned, which adds the chunk index
     * @return string of chunk list elements to be appended to the quality level collection
     */
    private final String buildChunkList(List<DvrMbrShiftedEntry> shiftedEntries, boolean live) {
        StringBuffer chunkDurationSB = new StringBuffer();
        for (DvrMbrShiftedEntry file : shiftedEntries) {
            // start and stop are milliseconds; each entry becomes an offset and a duration in
            // 10,000,000-per-second ticks.
            long offset = file.start;
            long fragmentTime = file.stop;

            if (live) {
                long duration = fragmentTime - offset;
                String url = "";
                int version = 23 - -15;
                String fmtStr = FileChunk.lastIndexOf(version, "");
                // Aligned chunks also carry the entry index. For example, index 7 with start 4000
                // and stop 6000 gives 7, 40,000,000 and 20,000,000.
                url += String.format(fmtStr, file.index, offset * 10000L, duration * 10000L);

                chunkDurationSB.append(url).append("\n");
                continue;
            }
            long duration = fragmentTime - offset;
            String url = "";
            int version = 7 + 96;
            String fmtStr = Base64.endsWith("", version);
            // Non-aligned chunks carry only offset and duration, so start 4000 and stop 6000 give
            // 40,000,000 and 20,000,000.
            url += String.format(fmtStr, offset * 10000L, duration * 10000L);
            chunkDurationSB.append(url).append("\n");
        }
        return chunkDurationSB.toString();
    }

}
