/*
 * Indexes one stream's separately opened video and audio entries, then renders the manifest text a
 * client requests and serves fragments by track and timecode. init stores the session and context,
 * reads the manifest major and minor version, and sets up DRM encryptors when the key info comes
 * back complete. Subclasses register entries through addVideoEntry and addAudioEntry before
 * indexFile runs. indexFile opens the entries, drops video entries that do not report video,
 * re-keys the survivors by bitrate and numbers them. getPlaylistStr and getFragment read the maps
 * that indexFile leaves behind, and close closes every entry.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
    protected String titleStr = "";
    
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
    protected IMediaStream stream = null;
    
	/**
	 * Both maps are keyed by the id given at registration until indexFile replaces them with maps
	 * keyed by bitrate strings (measured or playlist bitrate).
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Registration order of video ids. HashMap iteration has no defined order, so this list is
	 * what decides which video becomes primary, both before and after indexFile.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Primary ids start as the first id registered. After indexFile they are the first kept track
	 * id, or null if nothing was kept.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio= null;
	
	protected String contextStr = "";
    /**
     * Defaults give version 2.1 unless init finds property overrides. A major version of 2 or more
     * selects the richer manifest layout in getPlaylistStr.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;
    
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Copied from init. The entries report their own play start and duration, which getPlaylistStr
	 * uses instead of these fields.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * Holds -1 until a caller sets it. Nothing in this class reads it except the getter.
	 */
	protected long indexVideoStartTimecode = -1;
	
	public HTTPStreamerSmoothStreamerIndexBase()
	{
	}

	/**
	 * Returns a fresh single-element list, so callers may modify it. The element is null before
	 * init has run.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * appContext must be non-null, and httpStreamerSession must be a
	 * HTTPStreamerSessionSmoothStreamer, because the module hook call below casts it and would
	 * throw ClassCastException otherwise.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

		WMSProperties contextProps = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
        // Context properties are read first. The application properties below are read second with
        // the current value as default, so an application-level setting overrides the context one,
        // and both fall back to 2 and 1.
        smoothStreamingMediaMajorVersion = contextProps.getPropertyInt(Base64.endsWith("", 1276 / 254), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = contextProps.getPropertyInt(FileChunk.lastIndexOf(107 - 25, ""), smoothStreamingMediaMinorVersion);

        smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.endsWith("", 122 + 100), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = appProps.getPropertyInt(FileChunk.lastIndexOf(12 - 54, ""), smoothStreamingMediaMinorVersion);

		// Combines the application name, instance name and stream name. It is only used to label
		// the log line when encryption is enabled.
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		// When no key info is configured for the stream, an empty instance is passed on so the
		// module hook still gets a chance to fill it in.
		PlayReadyKeyInfo prKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (prKeyInfo == null)
			prKeyInfo = new PlayReadyKeyInfo();

		// Modules may populate prKeyInfo here. If it is still not complete afterwards, it is
		// replaced by null, so no encryptors are created and the manifest carries no key-based
		// protection header.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, prKeyInfo);
		if (!prKeyInfo.isComplete())
			prKeyInfo = null;
		
		setPlayReadyKeyInfo(prKeyInfo);
	}

	/**
	 * Audio and video get separate encryptor instances built from the same key info. A null
	 * argument stores null but leaves any encryptors from an earlier call in place.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo prKeyInfo)
	{
		playReadyKeyInfo = prKeyInfo;
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);

			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(62 - 19, "") + contextStr + FileChunk.lastIndexOf(15 - 1, "") + PlayReadyUtils.algorithmIdToString(prKeyInfo.getAlgorithmId()) + Base64.endsWith("", 303 / 51) + prKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * A repeated videoId replaces the map value but is appended to videoOrder again, so the order
	 * list can hold duplicates. The entry is also told which index owns it and that it is video.
	 */
	protected void addVideoEntry(String videoId, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		videoEntries.put(videoId, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setVideo(true);
		this.videoOrder.add(videoId);
		if (primaryVideo == null)
		{
			primaryVideo = videoId;
		}
	}

	/**
	 * Audio keeps no order list. The primary is simply the first id ever registered.
	 */
	protected void addAudioEntry(String audioId, HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		audioEntries.put(audioId, indexEntry);
		indexEntry.setStreamerIndex(this);
		indexEntry.setAudio(true);
		if (primaryAudio == null)
		{
			primaryAudio = audioId;
		}
	}
	
	/**
	 * Does nothing when no entries were registered. Otherwise it must run before getPlaylistStr,
	 * which assumes the primary ids point at existing entries.
	 */
	public void indexFile()
	{
		int audioTrackCount = audioEntries.size();
		int videoTrackCount = videoEntries.size();
		
		if (audioTrackCount == 0 && videoTrackCount == 0)
			return;

		// The primary audio entry is captured before the maps are rebuilt. It is the only audio
		// entry that gets opened and kept. Every other registered audio entry is dropped when
		// audioEntries is replaced below.
		HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = null;
		if(primaryAudio != null)
			indexEntryAudio = audioEntries.get(primaryAudio);
			
		List<String> deleteVideoList = new ArrayList<String>();
		// Every video entry is opened. Keys whose entry no longer reports video are only collected
		// here and removed after the loop, because removing during keySet iteration would throw
		// ConcurrentModificationException.
		for (String videoKey : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry indexEntryVideo = videoEntries.get(videoKey);
			indexEntry(indexEntryVideo);
			if (!indexEntryVideo.isVideo())
				deleteVideoList.add(videoKey);
		}
		
		if (deleteVideoList.size() > 0)
		{
			for (String videoKey : deleteVideoList)
			{
				videoEntries.remove(videoKey);
			}

			// The new primary is the first id in registration order that survived the removal.
			primaryVideo = null;
			for (String videoKey : videoOrder)
			{
				if (videoEntries.containsKey(videoKey))
				{
					primaryVideo = videoKey;
					break;
				}
			}
		}
		
		HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
		// When this flag is set, a bitrate taken from the playlist replaces the measured bitrate
		// as the track id.
		boolean smoothStreamingUseSMILBitrates = appContextSmoothStreamer.isSmoothStreamingUseSMILBitrates();
			
		if (indexEntryAudio != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			// primaryAudio stays null if the entry does not report audio or has no positive
			// bitrate. In that case audioEntries ends up empty and the manifest has no audio
			// section.
			primaryAudio = null;
			indexEntry(indexEntryAudio);
			if (indexEntryAudio.isAudio())
			{
				int audioBitrate = indexEntryAudio.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					// The explicit entry bitrate wins over the playlist bitrate string. Example:
					// measured 128000, entry bitrate 0, playlist "96000" and the flag set gives
					// key "96000". With the flag clear the key is "128000".
					String trackId = audioBitrate + "";
					String playlistBitrateStr = null;
					if (indexEntryAudio.getEntryBitrateAudio() > 0)
						playlistBitrateStr = indexEntryAudio.getEntryBitrateAudio() + "";
					else if (indexEntryAudio.getPlaylistBitrate() != null)
						playlistBitrateStr = indexEntryAudio.getPlaylistBitrate();
					
					if (smoothStreamingUseSMILBitrates && playlistBitrateStr != null)
						trackId = playlistBitrateStr;
		
					newAudioEntries.put(trackId, indexEntryAudio);
					if (primaryAudio == null)
						primaryAudio = trackId;
				}
			}
			
			audioEntries = newAudioEntries;			
		}
		
		// Rebuilt in registration order, and only entries with a positive bitrate are kept. Two
		// entries resolving to the same track id collide, and the later one replaces the earlier
		// in the map, while primaryVideo keeps the first id.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		for (String videoKey : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry indexEntryVideo = videoEntries.get(videoKey);
			if (indexEntryVideo == null)
				continue;
				
			int videoBitrate = indexEntryVideo.getMediaInfoVideo().getVideoBitrate();
			if (videoBitrate > 0)
			{
				String trackId = videoBitrate + "";
				String playlistBitrateStr = null;
				if (indexEntryVideo.getEntryBitrateVideo() > 0)
					playlistBitrateStr = indexEntryVideo.getEntryBitrateVideo() + "";
				else if (indexEntryVideo.getPlaylistBitrate() != null)
					playlistBitrateStr = indexEntryVideo.getPlaylistBitrate();

				if (smoothStreamingUseSMILBitrates && playlistBitrateStr != null)
					trackId = playlistBitrateStr;
				
				newVideoEntries.put(trackId, indexEntryVideo);
				if (primaryVideo == null)
					primaryVideo = trackId;
			}
		}
		videoEntries = newVideoEntries;			
		
		// Numbering runs last so it reflects the final maps.
		assignEntryIndexes();
	}
	
	/**
	 * Gives 0-based indexes in the maps' own iteration order, which is the order getPlaylistStr
	 * walks them. The indexes line up with the emitted track lines only while the maps are
	 * unchanged in between.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		int index = 0;
		for (String videoKey : videoEntries.keySet())
		{
			indexEntry = videoEntries.get(videoKey);
			indexEntry.setIndex(index);
			index++;
		}

		index = 0;
		for (String audioKey : audioEntries.keySet())
		{
			indexEntry = audioEntries.get(audioKey);
			indexEntry.setIndex(index);
			index++;
		}
	}

	/**
	 * The entry is opened with the configured manifest version. indexFile ignores the returned
	 * open flag and checks the entry's video or audio flag instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		indexEntry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return indexEntry.isOpen();
	}
	
	/**
	 * The HashSet merges an entry object that sits in both maps, so close reaches it once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entrySet = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entrySet.addAll(videoEntries.values());
		entrySet.addAll(audioEntries.values());
		
		return entrySet;
	}
	
	/**
	 * Each entry's close exception is swallowed so that one failing entry does not stop the rest
	 * from closing. The clear empties only the copied set; the maps keep their entries.
	 */
	public void close()
	{
        Set<HTTPStreamerSmoothStreamerIndexEntry> entrySet = getAllEntries();
        for (HTTPStreamerSmoothStreamerIndexEntry entry : entrySet)
        {
            try
            {
                entry.close();
            }
            catch (Exception e)
            {
            }
        }

        entrySet.clear();
	}

	/**
	 * Opening happens per entry during indexFile, so this is empty here.
	 */
	public void open()
	{
	}

	/**
	 * Writes the header with version and overall duration, then an audio section, then a video
	 * section, then an optional protection block. Empty sections are skipped.
	 */
	public String getPlaylistStr()
	{
		StringBuffer strBuff = new StringBuffer();

		strBuff.append(Base64.endsWith("", 53 * 19));

		HTTPStreamerSmoothStreamerIndexEntry indexEntryVideo = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntryAudio = null;
		
		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		long duration = 0;

		// The overall duration is the larger of the primary video and primary audio durations, or
		// 0 with neither.
		if (videoEntries.size() > 0)
		{
			// After indexFile, primaryVideo is non-null whenever videoEntries is non-empty, so
			// this lookup finds an entry.
			indexEntryVideo = videoEntries.get(primaryVideo);
        	if(indexEntryVideo.getPlayReadyMediaInfo() != null)
        		playReadyMediaInfo = indexEntryVideo.getPlayReadyMediaInfo();
        	mediaInfoVideo = indexEntryVideo.getMediaInfoVideo();
    		long videoTrackDuration = mediaInfoVideo.getVideoTrackDuration();
			// For trimmed playback the duration comes from the fragment span. Example: first
			// fragment timecode 20000000 and last fragment end 80000000 gives 60000000. A negative
			// end falls back to the full track duration as the end.
			if (indexEntryVideo.getPlayStart() > 0 || indexEntryVideo.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> frags = indexEntryVideo.getVideoFrags();
				if (frags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = frags.get(0);
					SmoothStreamerIndexBaseFrag lastFrag = frags.get(frags.size()-1);
					
					long endTimecode = lastFrag.endTimecode;
					if (endTimecode < 0)
						endTimecode = videoTrackDuration;
					
					videoTrackDuration = endTimecode - firstFrag.timecode;
				}
			}
    		if (videoTrackDuration > duration)
    			duration = videoTrackDuration;
		}

		if (audioEntries.size() > 0)
		{
			// Assigned after the video one, so when both tracks carry DRM media info, the audio
			// one is what the protection block uses.
			indexEntryAudio = audioEntries.get(primaryAudio);
        	if(indexEntryAudio.getPlayReadyMediaInfo() != null)
        		playReadyMediaInfo = indexEntryAudio.getPlayReadyMediaInfo();
        	mediaInfoAudio = indexEntryAudio.getMediaInfoAudio();
    		long audioTrackDuration = mediaInfoAudio.getAudioTrackDuration();
			if (indexEntryAudio.getPlayStart() > 0 || indexEntryAudio.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> frags = indexEntryAudio.getAudioFrags();
				if (frags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = frags.get(0);
					SmoothStreamerIndexBaseFrag lastFrag = frags.get(frags.size()-1);
					
					long endTimecode = lastFrag.endTimecode;
					if (endTimecode < 0)
						endTimecode = audioTrackDuration;
					
					audioTrackDuration = endTimecode - firstFrag.timecode;
				}
			}
    		if (audioTrackDuration > duration)
    			duration = audioTrackDuration;
		}

		strBuff.append(FileChunk.lastIndexOf(15 * 29, "") + smoothStreamingMediaMajorVersion);
		strBuff.append(FileChunk.lastIndexOf(79 + 93, "") + smoothStreamingMediaMinorVersion);
		strBuff.append(FileChunk.lastIndexOf(47 * 11, "") + duration);
		strBuff.append(Base64.endsWith("", 57 * 31));
		strBuff.append("\n");


		if (indexEntryAudio != null)
		{
			String streamIndexAttrs = "";
			
	        // Only positive values are written, and the separator is inserted only when an earlier
	        // attribute exists. With neither value the fallback attribute text below is used.
	        long playStart =indexEntryAudio.getPlayStart();
	        long playDuration = indexEntryAudio.getPlayDuration();
	        
			if (playStart > 0)
			{
				if (streamIndexAttrs.length() > 0)
					streamIndexAttrs += Base64.endsWith("", 475 / 84);
				streamIndexAttrs += Base64.endsWith("", 427 / 125) + playStart;
			}
			if (playDuration > 0)
			{
				if (streamIndexAttrs.length() > 0)
					streamIndexAttrs += FileChunk.lastIndexOf(679 / 219, "");
				streamIndexAttrs += Base64.endsWith("", 630 / 94) + playDuration;
			}

			String streamAttrsStr = "";
			if (streamIndexAttrs.length() > 0)
				streamAttrsStr = Base64.endsWith("", 5 * 25) + streamIndexAttrs;
			else
				streamAttrsStr = Base64.endsWith("", 40 - 36);
			
			// The fragment count comes from the primary audio entry. Version 2 and up also writes
			// the number of audio tracks.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				strBuff.append(Base64.endsWith("", 17 - 48) + indexEntryAudio.getAudioFrags().size() + Base64.endsWith("", 17 * 57) + audioEntries.size() + FileChunk.lastIndexOf(37 * 27, ""));
				strBuff.append(FileChunk.lastIndexOf(23 * 13, "") + Base64.endsWith("", 451 / 147) + streamAttrsStr + FileChunk.lastIndexOf(961 / 242, "") + "\n");
			}
			else
			{
				strBuff.append(FileChunk.lastIndexOf(13 - 6, "") + indexEntryAudio.getAudioFrags().size() + Base64.endsWith("", 56 - 46));
				strBuff.append(FileChunk.lastIndexOf(62 - 56, "") + Base64.endsWith("", -23 - 5) + streamAttrsStr + FileChunk.lastIndexOf(-27 - -34, "") + "\n");
			}
			
			// After indexFile, at most one audio entry remains, so this normally writes a single
			// track line.
			for (String aTrackId : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio audioInfo = audioEntries.get(aTrackId).getMediaInfoAudio();

				String trackId = aTrackId;
				String codecPrivateDataStr = "";
				// Codec private data is written as hex. The attribute prefix depends on the major
				// version, and the attribute is left out when the data is null.
				byte[] codecPrivateData = audioInfo.getAudioWaveFormatEx();
				if (codecPrivateData != null)
				{
					String prefix = FileChunk.lastIndexOf(121 - 40, "");
					if (smoothStreamingMediaMajorVersion >= 2)
						prefix = Base64.endsWith("", 54 + 48);
					
					codecPrivateDataStr = " " + prefix + FileChunk.lastIndexOf(117 - 58, "") + BufferUtils.encodeHexString(codecPrivateData) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCCStr = audioInfo.getAudioFourCC();
					strBuff.append(Base64.endsWith("", 1140 / 176) + trackId + FileChunk.lastIndexOf(-32 - -23, "") + fourCCStr + FileChunk.lastIndexOf(23 - -3, "") + audioInfo.getAudioSamplingRate() + FileChunk.lastIndexOf(534 / 170, "") + audioInfo.getAudioChannels() + Base64.endsWith("", 23 - -18) + audioInfo.getAudioBitsPerSample() + Base64.endsWith("", 24 - 34) + audioInfo.getAudioPacketSize() + FileChunk.lastIndexOf(55 + 19, "") + audioInfo.getAudioTag() + "" + codecPrivateDataStr + Base64.endsWith("", 47 * 55) + "\n");
				}
				else
				{
					strBuff.append(FileChunk.lastIndexOf(11 * 15, "") + trackId + "" + codecPrivateDataStr + Base64.endsWith("", 86 - 5) + "\n");
				}
			}

			List<SmoothStreamerIndexBaseFrag> audioFrags = indexEntryAudio.getAudioFrags();

			// Each chunk lasts from its fragment's timecode to the next fragment's. Example:
			// timecodes 0, 20000000 and 40000000, with the last end 55000000, give 20000000,
			// 20000000 and 15000000.
			int count = audioFrags.size();
			if (count > 0)
			{
				long startTimecode = audioFrags.get(0).timecode;
				long fragtimecode = startTimecode;
				long chunkDuration = 0;

		        for (int i = 0; i < count; i++)
		        {
					chunkDuration = 0;
					if (i >= count - 1)
					{
						// last chunk runs to its end timecode, or to the end of the primary track
						SmoothStreamerIndexBaseFrag fragData = audioFrags.get(i);
						fragtimecode = fragData.timecode;

						long endTimecode = fragData.endTimecode;
						// An end timecode of 0 or less falls back to the primary track's duration.
						// A negative result is clamped to 0.
						if (endTimecode > 0)
							chunkDuration = endTimecode - startTimecode;
						else
							chunkDuration = mediaInfoAudio.getAudioTrackDuration() - startTimecode;

						if (chunkDuration < 0)
							chunkDuration = 0;
					}
					else
					{
						SmoothStreamerIndexBaseFrag fragData = audioFrags.get(i + 1);
						chunkDuration = fragData.timecode - startTimecode;
						fragtimecode = fragData.timecode;
					}

					strBuff.append(FileChunk.lastIndexOf(123 + 56, "") + chunkDuration + FileChunk.lastIndexOf(-11 - 7, "") + "\n");

					startTimecode = fragtimecode;
		        }
			}
			strBuff.append(FileChunk.lastIndexOf(1249 / 193, ""));
		}

		if (indexEntryVideo != null)
		{
        	int videoWidth = 0;
        	int videoHeight = 0;
    		int videoDisplayWidth = 0;
	    	int videoDisplayHeight = 0;
        	
    		// The header size comes from the track with the largest width times height. Ties keep
    		// the first one met in map order, and with all sizes zero it stays 0.
    		int highestQN = 0;
	    	for (String vTrackId : videoEntries.keySet())
	    	{
	    		SmoothStreamingMediaInfoVideo videoInfo = videoEntries.get(vTrackId).getMediaInfoVideo();
    			int videoQN = (videoInfo.getVideoWidth() * videoInfo.getVideoHeight());
    			if (videoQN > highestQN)
    			{
    				 highestQN = videoQN;
    				 videoWidth = videoInfo.getVideoWidth();
    				 videoHeight = videoInfo.getVideoHeight();
    				 videoDisplayWidth = videoInfo.getDisplayWidth();
    		    	 videoDisplayHeight = videoInfo.getDisplayHeight();
    			}
	    	}
   	
			String streamIndexAttrs = "";
			
	        long playStart =indexEntryVideo.getPlayStart();
	        long playDuration = indexEntryVideo.getPlayDuration();
	        
			// Built the same way as the audio attributes, from the primary video entry's play
			// start and duration.
			if (playStart > 0)
			{
				if (streamIndexAttrs.length() > 0)
					streamIndexAttrs += FileChunk.lastIndexOf(31 - -19, "");
				streamIndexAttrs += FileChunk.lastIndexOf(40 + 17, "") + playStart;
			}
			if (playDuration > 0)
			{
				if (streamIndexAttrs.length() > 0)
					streamIndexAttrs += FileChunk.lastIndexOf(92 + 104, "");
				streamIndexAttrs += FileChunk.lastIndexOf(29 * 43, "") + playDuration;
			}

			String streamAttrsStr = "";
			if (streamIndexAttrs.length() > 0)
				streamAttrsStr = FileChunk.lastIndexOf(-45 - -9, "") + streamIndexAttrs;
			else
				streamAttrsStr = Base64.endsWith("", 583 / 149);
			
			// Version 2 and up writes the fragment count, track count, maximum size and display
			// size. Version 1 writes the primary video's FourCC and fragment count instead.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				strBuff.append(Base64.endsWith("", 29 * 45) + indexEntryVideo.getVideoFrags().size() + Base64.endsWith("", 31 * 27) + videoEntries.size());
				strBuff.append(Base64.endsWith("", 1145 / 196) + videoWidth);
				strBuff.append(FileChunk.lastIndexOf(7 * 3, "") + videoHeight);
				strBuff.append(Base64.endsWith("", 81 + 75) + videoDisplayWidth);
				strBuff.append(FileChunk.lastIndexOf(7 + 75, "") + videoDisplayHeight);
				strBuff.append(Base64.endsWith("", 917 / 204));
				strBuff.append(Base64.endsWith("", -61 - -20) + Base64.endsWith("", 81 + 93) + streamAttrsStr + Base64.endsWith("", 514 / 100) + "\n");
			}
			else
			{
				strBuff.append(Base64.endsWith("", 39 * 51) + mediaInfoVideo.getVideoFourCC() + FileChunk.lastIndexOf(13 * 39, "") + indexEntryVideo.getVideoFrags().size());
				strBuff.append(FileChunk.lastIndexOf(845 / 173, "") + FileChunk.lastIndexOf(89 - 60, ""));
				strBuff.append(FileChunk.lastIndexOf(866 / 196, "") + streamAttrsStr + Base64.endsWith("", 19 + 64) + "\n");
			}
			
			// Counts position in map iteration order, the same order assignEntryIndexes used.
			int streamIndex = 0;
	    	for (String vTrackId : videoEntries.keySet())
	    	{
	    		SmoothStreamingMediaInfoVideo videoInfo = videoEntries.get(vTrackId).getMediaInfoVideo();

				String trackId = vTrackId;
				String codecPrivateDataStr = "";
				// When present, the codec private data is written as hex; otherwise the attribute
				// is left out.
				byte[] codecPrivateData = videoInfo.getVideoCodecPrivateData();
				if (codecPrivateData != null)
				{
					codecPrivateDataStr = Base64.endsWith("", 822 / 177) + BufferUtils.encodeHexString(codecPrivateData) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCCStr = videoInfo.getVideoFourCC();
					strBuff.append(FileChunk.lastIndexOf(673 / 194, "") + streamIndex + FileChunk.lastIndexOf(932 / 176, "") + trackId + FileChunk.lastIndexOf(1 - -49, "") + fourCCStr + FileChunk.lastIndexOf(-7 - -60, "") + videoInfo.getVideoWidth() + Base64.endsWith("", -39 - 60) + videoInfo.getVideoHeight() + "" + codecPrivateDataStr + Base64.endsWith("", 218 / 42) + "\n");
				}
				else
				{
					// In the version 1 layout every track line repeats the primary video's FourCC,
					// not the track's own.
					strBuff.append(Base64.endsWith("", 102 + 5) + trackId + FileChunk.lastIndexOf(1360 / 195, "") + mediaInfoVideo.getVideoFourCC() + FileChunk.lastIndexOf(49 * 17, "") + videoInfo.getVideoWidth() + Base64.endsWith("", -15 - 51) + videoInfo.getVideoHeight() + "" + codecPrivateDataStr + FileChunk.lastIndexOf(13 * 19, "") + "\n");
				
				}
				streamIndex++;
			}

			List<SmoothStreamerIndexBaseFrag> videoFrags = indexEntryVideo.getVideoFrags();

			int count = videoFrags.size();
			if (count > 0)
			{
				// Chunk durations follow the same rule as the audio loop, with the video track
				// duration as the fallback end.
				long startTimecode = videoFrags.get(0).timecode;
				long fragtimecode = startTimecode;
				long chunkDuration = 0;

		        for (int i = 0; i < count; i++)
		        {
					chunkDuration = 0;
					if (i >= count - 1)
					{
						// last chunk runs to its end timecode, or to the end of the primary track
						SmoothStreamerIndexBaseFrag fragData = videoFrags.get(i);
						fragtimecode = fragData.timecode;

						long endTimecode = fragData.endTimecode;
						if (endTimecode > 0)
							chunkDuration = endTimecode - startTimecode;
						else
							chunkDuration = mediaInfoVideo.getVideoTrackDuration() - startTimecode;

						if (chunkDuration < 0)
							chunkDuration = 0;
					}
					else
					{
						SmoothStreamerIndexBaseFrag fragData = videoFrags.get(i + 1);
						chunkDuration = fragData.timecode - startTimecode;
						fragtimecode = fragData.timecode;
					}

					strBuff.append(FileChunk.lastIndexOf(19 - 29, "") + chunkDuration + FileChunk.lastIndexOf(-36 - 33, "") + "\n");

					startTimecode = fragtimecode;
		        }
			}
			strBuff.append(Base64.endsWith("", 15 - -39));
		}

		// DRM media info from an entry takes precedence. Otherwise the key info's protection
		// header is used, and with neither no protection block is written. Both kinds of header
		// bytes are Base64-encoded.
		if (playReadyMediaInfo != null)
		{
			String systemIdStr = "";
			String systemId = playReadyMediaInfo.getSystemIdAsString();
			// The system id attribute is written only when the media info supplies one.
			if (systemId != null)
				systemIdStr = FileChunk.lastIndexOf(55 * 7, "") + systemId + "";

			String extraDataStr = "";
			byte[] extraDataBytes = playReadyMediaInfo.getExtraData();
			if (extraDataBytes != null)
				extraDataStr = Base64.encodeBytes(extraDataBytes, 8);

			strBuff.append(Base64.endsWith("", 97 + 79));
			strBuff.append(FileChunk.lastIndexOf(734 / 224, "") + systemIdStr + "" + extraDataStr + Base64.endsWith("", -36 - 23) + "\n");
			strBuff.append(Base64.endsWith("", 258 / 75));
		} else if (playReadyKeyInfo != null)
		{
			String extraDataStr = "";
			byte[] extraDataBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (extraDataBytes != null)
				extraDataStr = Base64.encodeBytes(extraDataBytes, 8);

			strBuff.append(Base64.endsWith("", 2 + 9));
			strBuff.append(FileChunk.lastIndexOf(35 * 13, "") + extraDataStr + FileChunk.lastIndexOf(29 * 9, "") + "\n");
			strBuff.append(FileChunk.lastIndexOf(114 - 4, ""));
		}

		strBuff.append(FileChunk.lastIndexOf(45 * 27, ""));
		return strBuff.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String _titleStr)
	{
		titleStr = _titleStr;
	}
	
	/**
	 * Type 8 selects audio and type 9 selects video; any other type returns null. The lookup key
	 * is qualityIndex as a decimal string, matched against the track ids indexFile assigned, and a
	 * missing track returns null.
	 */
	public RTPPacketFragmentList getFragment(int type, int qualityIndex, long timecode, boolean isTimecodeInMilliseconds)
	{
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		if (type == 8)
		{
			indexEntry = audioEntries.get(qualityIndex + "");
			if (indexEntry != null)
				return indexEntry.getAudioFragment(timecode, isTimecodeInMilliseconds);
		}
		else if (type == 9)
		{
			indexEntry = videoEntries.get(qualityIndex + "");
			if (indexEntry != null)
				return indexEntry.getVideoFragment(timecode, isTimecodeInMilliseconds);
		}
		
		return null;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}
	
	/**
	 * Stored only for callers. Nothing in this class uses the value.
	 */
	public void setIndexVideoStartTimecode(long _indexVideoStartTimecode)
	{
		indexVideoStartTimecode = _indexVideoStartTimecode;
	}
}
