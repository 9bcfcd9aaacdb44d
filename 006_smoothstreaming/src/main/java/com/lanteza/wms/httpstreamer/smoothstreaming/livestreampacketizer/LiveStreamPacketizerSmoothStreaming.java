/*
 * Turns a live stream into Smooth Streaming audio and video fragments and keeps a client manifest
 * text in step with them. Packets go to a SmoothStreamingPacketHandler, which is bound to this
 * object in init and calls the start, add-packet, end and set-header methods for each track.
 * Fragments wait in per-track pending maps keyed by start timecode until their header arrives.
 * They then move into the SmoothStreamingFragments stores, which are trimmed before the manifest
 * is rebuilt. Every step also appends an event to a per-track repeater list and bumps a shared
 * sequence under one lock, so readers can fetch the changes made after a given sequence.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Scale factor of 10000; the same literal scales configured durations into timecode units in
	 * updateISMCXML and back down in getPlaylistDuration and the fragment logs.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Completed fragments per track; setFragment...Header fills them, and updateISMCXML and the
	 * packet getters read them.
	 */
	protected SmoothStreamingFragments videoFragments;
	protected SmoothStreamingFragments audioFragments;

	/**
	 * Fragments still being built, keyed by their start timecode; an entry lives from
	 * startFragment... until setFragment...Header removes it.
	 */
	protected Map<Long,SmoothStreamingPendingFragment> pendingVideoFragments;
	protected Map<Long,SmoothStreamingPendingFragment> pendingAudioFragments;

	/**
	 * Full manifest text as last published by updateISMCXML; it holds its initial value until a
	 * build with at least one fragment succeeds.
	 */
	protected String xmlISMC = Base64.endsWith("", 39 - -2);
	/**
	 * Piece fields below hold the parts of the last published manifest, so callers can rebuild
	 * variants of it; all are written only under ismcXMLLock.
	 */
	protected String xmlSmoothStreamingMedia = "";

	// Video only
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";

	// Audio only
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";

	protected boolean xmlIsData = false;
	protected String xmlData = "";

	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	
	/**
	 * Guards every published manifest field; dataTracks is given the same lock in the constructor.
	 */
	protected Object ismcXMLLock = new Object();

	/**
	 * Replaced by a new instance on each stream reset, so per-stream parsing state does not carry
	 * over.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/**
	 * Defaults below are kept unless init finds a matching property.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;

	/**
	 * Configurable through init; it is read here but not used further in this class.
	 */
	protected int smoothPlayReadyH264ClearSize = 0x05;

	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track fragment id counters; they are never reset, so ids keep rising across clears and
	 * stream resets.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;

	/**
	 * 0 logs every stored fragment; otherwise only fragments whose id is at most this value are
	 * logged.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;

	/**
	 * Shared by both repeater lists, repeaterSeq and the PlayReady key and encryptor fields.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts repeater items added on either track, so it is a global sequence rather than a
	 * per-track one.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	protected SmoothStreamingDataTracks dataTracks;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";

	/**
	 * Lets callers hold the manifest lock while reading several pieces, so all of them come from
	 * one build.
	 */
	public Object getManifestLock(){
		return ismcXMLLock;
	}
	
	public LiveStreamPacketizerSmoothStreaming()
	{
		// track types: 8 = audio, 9 = video
		this.videoFragments = new SmoothStreamingFragments(9);
		this.audioFragments = new SmoothStreamingFragments(8);

		pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
		pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
	
		// The data tracks synchronize on the manifest lock, so their changes are serialized with
		// manifest publishing.
		this.dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
		
		// Both lists share one lock, so an append and the repeaterSeq increment happen as one step
		// across tracks.
		this.repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		this.repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	/**
	 * Order matters: the base init runs first, then the properties are read, then the settings are
	 * copied into the fragment stores. The packet handler is initialized last so it sees the
	 * configured values.
	 */
	@Override
	public void init(String streamName, String playlistName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		super.init(streamName, playlistName, appInstance, liveStreamPacketizerItem);

		// Built before the fragment stores receive it at the setContextStr calls below.
		contextStr = appInstance.getContextStr()+""+streamName;

		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// Each lookup falls back to the field's current value, so a missing property leaves the
		// default above in place.
		readAheadSize = props.getPropertyInt(FileChunk.lastIndexOf(-60 - -18, ""), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(FileChunk.lastIndexOf(1097 / 185, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.endsWith("", 57 - -58), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.endsWith("", 51 + 10), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.endsWith("", 41 + 6), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.endsWith("", 29 - 14), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.lastIndexOf(75 - 59, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.lastIndexOf(13 + 89, ""), smoothRepeaterMinFragmentCount);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.endsWith("", 1110 / 240), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.endsWith("", 88 - 20), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.endsWith("", -63 - 44), smoothFragmentMaximumAudioDuration);
		// The same field is read from two property keys; the second lookup uses the first result
		// as its default, so it wins only when its key is set.
		maxChunkLogCount = props.getPropertyInt(Base64.endsWith("", 825 / 212), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.lastIndexOf(-9 - 51, ""), maxChunkLogCount);
		// Same two-key pattern as maxChunkLogCount: the second property overrides the first when
		// present.
		packetSortTime = props.getPropertyInt(FileChunk.lastIndexOf(29 * 57, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.endsWith("", 1290 / 185), packetSortTime);

		// Both stores get identical buffer and manifest limits; they must be set after the
		// property reads above or the defaults would be used.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		// Stream-level properties are read first and application-level properties second, so an
		// application setting overrides a stream setting.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.endsWith("", 23 + 73), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.lastIndexOf(1037 / 223, ""), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(FileChunk.lastIndexOf(47 * 7, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(FileChunk.lastIndexOf(51 * 39, ""), smoothStreamingMediaMinorVersion);

		// A missing key info is replaced by an empty one, so the module hook below always receives
		// an object it can fill in.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
		// Only complete key info enables encryption; otherwise the field stays null and no
		// encryptors are made.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		if (playReadyKeyInfo != null)
		{
			setPlayReadKeyInfo(playReadyKeyInfo);
		}

		packetHandler.init(this);
	}

	/**
	 * Under the repeater lock, creates a separate encryptor for each track from the same key info;
	 * passing null drops both encryptors. The log line runs outside the lock and only when a key
	 * was set.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				this.playReadyEncryptorAudio.init(playReadyKeyInfo);

				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				this.playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio=null;
				playReadyEncryptorVideo=null;
			}
		}

		if (playReadyKeyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(13 * 63, "")+contextStr+FileChunk.lastIndexOf(819 / 129, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+Base64.endsWith("", 43 + 123)+playReadyKeyInfo.getKeyIdAsString()); 
	}
	
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}
	
	/**
	 * Stream start is passed straight to the packet handler; no fragment state changes here.
	 */
	public void internalStartStream(IMediaStream stream)
	{		
		packetHandler.startStream(stream);
	}

	/**
	 * Discards parser state by making a new handler, then clears both tracks. Each clear rebuilds
	 * the manifest and pushes a reset item into that track's repeater list.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith("", 656 / 119)+stream.getContextStr()+"");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		
		clearFragmentAudio();
		clearFragmentVideo();
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The activity time is updated before handling, so even a packet that produces no fragment
		// counts as activity.
		long currentTime = System.currentTimeMillis();
		touch(currentTime);
		packetHandler.handlePacket(currentTime, stream, packet);
	}

	/**
	 * Per-track sequence from the audio list; compare getRepeaterLastSeqence, which counts items
	 * across both tracks.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return this.repeaterListAudio.getRepeaterLastSeqence();
	}

	/**
	 * Fills repeaterItemsOut with audio items starting from seqStart, as decided by the repeater
	 * list.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> repeaterItemsOut, long seqStart)
	{
		this.repeaterListAudio.getRepeaterItems(repeaterItemsOut, seqStart);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return this.repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Reads the global counter under the repeater lock, so the value matches the lists as seen by
	 * the add methods.
	 */
	public long getRepeaterLastSeqence()
	{
		long result = -1;
		synchronized(reapeaterItemsLock)
		{
			result = repeaterSeq;	
		}
		return result;
	}
		
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> repeaterItemsOut, long seqStart)
	{
		this.repeaterListVideo.getRepeaterItems(repeaterItemsOut, seqStart);
	}

	/**
	 * Trimming runs only when requested, which happens only for end-of-fragment items. It keeps at
	 * least smoothRepeaterMinFragmentCount fragments and uses the earliest of the two tracks'
	 * latest stored start timecodes as its reference.
	 */
	private final void addRepeaterAudioItem(SmoothStreamingRepeaterHolder item, boolean trim)
	{	
		synchronized(reapeaterItemsLock)
		{
			this.repeaterListAudio.addRepeaterItem(item);
			repeaterSeq++;
			if (trim)
				this.repeaterListAudio.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, getLatestStartTimecode());
		}
	}
	
	/**
	 * Video twin of addRepeaterAudioItem, with the same lock, counter and trim rule.
	 */
	private final void addRepeaterVideoItem(SmoothStreamingRepeaterHolder item, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{	
			this.repeaterListVideo.addRepeaterItem(item);
			repeaterSeq++;
			if (trim)
				this.repeaterListVideo.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, getLatestStartTimecode());
		}
	}
	
	/**
	 * Builds the final fragment with stop = start + duration; for example, start 20000000 and
	 * duration 20000000 give stop 40000000. The header bytes go first in the fragment list,
	 * followed by each frame's fragments in arrival order. remaingTime is computed by the caller
	 * before this fragment is added, then used to trim the store before the manifest is rebuilt.
	 */
	private final void storeFragment(SmoothStreamingFragments owner, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long remaingTime)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);

		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);

		fragment.setDuration(pendingFragment.duration);
		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		for (SmoothStreamingMediaPacket mediaPacket : pendingFragment.frames)
		{
			fragmentList.addPacketFragments(mediaPacket.getFragmentList());
		}
		
		// The store is keyed by start timecode, so the fragment is found later by that value.
		owner.addFragment(fragment.getStartTimecode(), fragment);
		owner.trim(remaingTime);
		updateISMCXML();
	}

	/**
	 * Drops pending and stored audio fragments, republishes the manifest, and records a type 5
	 * item without id or times. It does not trim the repeater list.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);
		
		addRepeaterAudioItem(repeaterItem, false);
	}

	/**
	 * Ids are handed out by post-increment, so the first audio fragment gets 0. A second start
	 * with the same startTime replaces the earlier pending entry in the map.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTime), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterItem.setStartTime(startTime);
		
		addRepeaterAudioItem(repeaterItem, false);
	}

	/**
	 * Null packets are ignored. A packet whose startTime matches no pending fragment is logged and
	 * dropped, and no repeater item is made for it.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{		
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
		
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFragment.fragmentId);
				repeaterItem.setType(8);
				repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDMEDIAPACKET);
				repeaterItem.setStartTime(startTime);
				repeaterItem.setMediaPacket(mediaPacket);
			
				addRepeaterAudioItem(repeaterItem, false);
			}
			else		
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith("", 237 / 78)+getContextStr()+Base64.endsWith("", -37 - 43)+startTime);
			}
		}
	}

	/**
	 * Timecodes of 0 or below count as absent. With both present the smaller wins: audio 50 and
	 * video 40 give 40. With only one present, that one is used; with neither, the result is -1.
	 */
	private final long getLatestStartTimecode()
	{
		long result = -1;

		long audioStartTC = audioFragments.getLastStartTimecode();
		long videoStartTC = videoFragments.getLastStartTimecode();

		if (audioStartTC > 0 && videoStartTC > 0)
			result = Math.min(audioStartTC, videoStartTC);
		else if (audioStartTC > 0)
			result = audioStartTC;
		else if (videoStartTC > 0)
			result = videoStartTC;

		return result;
	}

	/**
	 * Removing the pending entry ends the fragment's life in the pending map, so later add or end
	 * calls for this start time only log a warning. Relies on endFragmentAudio having set the
	 * duration before this call.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{	
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			
			// The trim reference is taken before this fragment is stored, so it reflects the
			// previous latest start timecodes.
			storeFragment(audioFragments, pendingFragment, fragmentHeader, getLatestStartTimecode());
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoAudio(mediaInfoAudio);

			addRepeaterAudioItem(repeaterItem, false);
			
			// The logged duration is divided by 10000 to match the scale of the configured
			// settings.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.lastIndexOf(22 + 102, "")+getContextStr()+Base64.endsWith("", 42 - 60)+pendingFragment.fragmentId+FileChunk.lastIndexOf(37 * 49, "")+pendingFragment.frames.size()+FileChunk.lastIndexOf(1014 / 234, "")+(pendingFragment.duration / 10000));
		}
	}

	/**
	 * Sums the gaps between consecutive frame timecodes, plus the gap from the last frame to
	 * stopTime. A negative gap is replaced by the last non-negative gap seen. For frames 0, 100,
	 * 50 and stop 200, the gaps 100, -50→100 and 150 total 350. With no frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTime)
	{
		long duration = 0;
		long curTime = -1;
		long lastCalculatedDuration = 0;
		for(SmoothStreamingMediaPacket mediaPacket : pendingFragment.frames)
		{
			long newTime = mediaPacket.getTimecode();
			if (curTime >= 0)
			{
				long tmp = newTime - curTime;
				if (tmp < 0)
					tmp = lastCalculatedDuration;
				else
					lastCalculatedDuration = tmp;
				
				duration += tmp;
			}
			curTime = newTime;	
		}
		if (curTime >= 0)
		{
			long tmp = stopTime - curTime;
			if (tmp < 0)
				tmp = lastCalculatedDuration;
			
			duration += tmp;
		}
		
		return duration;
	}
	
	/**
	 * The duration is stopTime - startTime unless that is negative, in which case it is rebuilt
	 * from frame timecodes. The pending entry is read, not removed, so setFragmentAudioHeader can
	 * still find it. The type 4 item is the only audio item added with trim enabled.
	 */
	public void endFragmentAudio(long startTime, long stopTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(4);
			
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(stopTime);
	
			addRepeaterAudioItem(repeaterItem, true);
		}
		else		
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.lastIndexOf(-17 - 8, "")+getContextStr()+Base64.endsWith("", 51 * 13)+startTime);
		}
	}

	/**
	 * Video twin of clearFragmentAudio: it empties pending and stored video, republishes the
	 * manifest and records a type 5 item.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);
		
		addRepeaterVideoItem(repeaterItem, false);

	}
	
	/**
	 * Video ids come from their own counter, independent of the audio ids; the same startTime
	 * replacement rule applies.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTime), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeaterItem.setStartTime(startTime);
		
		addRepeaterVideoItem(repeaterItem, false);
	}

	/**
	 * Same rules as the audio version: null packets are skipped and unknown start times are only
	 * logged.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFragment.fragmentId);
				repeaterItem.setType(9);
				repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDMEDIAPACKET);
				repeaterItem.setStartTime(startTime);
				repeaterItem.setMediaPacket(mediaPacket);
			
				addRepeaterVideoItem(repeaterItem, false);
			}		
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.lastIndexOf(-55 - 6, "")+getContextStr()+FileChunk.lastIndexOf(3 * 5, "")+startTime);
			}
		}
	}
	
	/**
	 * Removes the pending video fragment, stores it against the cross-track trim reference taken
	 * before storage, then records the header item. Depends on endFragmentVideo having set the
	 * duration first.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{	
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			
			storeFragment(videoFragments, pendingFragment, fragmentHeader, getLatestStartTimecode());
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoVideo(mediaInfoVideo);

			addRepeaterVideoItem(repeaterItem, false);
			
			if (maxChunkLogCount == 0  || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith("", 89 + 13)+getContextStr()+Base64.endsWith("", 1055 / 214)+pendingFragment.fragmentId+Base64.endsWith("", 1010 / 151)+pendingFragment.frames.size()+FileChunk.lastIndexOf(63 * 21, "")+(pendingFragment.duration / 10000));
		}
	}

	/**
	 * Same duration rule as endFragmentAudio; a negative stop-minus-start falls back to
	 * recalculateDuration.
	 */
	public void endFragmentVideo(long startTime, long stopTime) 
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(4);
		
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(stopTime);
			addRepeaterVideoItem(repeaterItem, true);
		}		
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.lastIndexOf(85 + 105, "")+getContextStr()+Base64.endsWith("", 101 + 4)+startTime);
		}
	}

	/**
	 * Builds every manifest part in locals that shadow the fields, then publishes them together
	 * under ismcXMLLock. If both fragment stores are empty, nothing is published and the fields
	 * keep their previous text, even when data tracks exist.
	 */
	public void updateISMCXML()
	{
		try
		{
			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();
			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();
			StringBuffer xmlData = new StringBuffer();
			StringBuffer xmlProtection = new StringBuffer();
	
			int videoFragmentCount = videoFragments.size();
			int audioFragmentCount = audioFragments.size();
			int dataFragmentCount = dataTracks.getDataTrackCount();

			if (videoFragmentCount > 0 || audioFragmentCount > 0)
			{		
				long audioTimeInfo[] = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long videoTimeInfo[] = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// The window starts at smoothManifestTargetDuration scaled by 10000. It grows to
				// the larger of the two tracks' third getStartStopTimecodes value when that is
				// bigger.
				long durationMS = smoothManifestTargetDuration * 10000L;
				if (audioTimeInfo != null)
					durationMS = Math.max(durationMS, audioTimeInfo[2]);
				if (videoTimeInfo != null)
					durationMS = Math.max(durationMS, videoTimeInfo[2]);
				
				long startTime = -1;
				long endTime = -1;
				// With both tracks, the window is fitted to their overlap (latest start to
				// earliest stop). For a window of 240000000, audio [0, 500000000] and video
				// [100000000, 480000000], the overlap of 380000000 is enough, so the result is
				// [240000000, 480000000].
				if (audioTimeInfo != null && videoTimeInfo != null)
				{
					long userStartTime = Math.max(audioTimeInfo[0],videoTimeInfo[0]);
					long userStopTime = Math.min(audioTimeInfo[1],videoTimeInfo[1]);
					long range = userStopTime - userStartTime; 
					if (range >= durationMS)					// enough
					{
						endTime = userStopTime;
						startTime = endTime - durationMS;
						// In every branch a negative start is clamped to 0 and the end becomes the
						// window length, so the window never begins before 0.
						if (startTime < 0)
						{
							startTime = 0;
							endTime = startTime + durationMS;
						}
					}
					else if (range > 0)
					{
						startTime = userStartTime;
						endTime = startTime + durationMS;
						if (endTime > Math.max(audioTimeInfo[1],videoTimeInfo[1]))
						{
							endTime = Math.max(audioTimeInfo[1],videoTimeInfo[1]);
							startTime = endTime - durationMS;
							if (startTime < 0)
							{
								startTime = 0;
								endTime = startTime + durationMS;
							}
						}
					}
					else
					{
						endTime = Math.max(audioTimeInfo[1],videoTimeInfo[1]);
						startTime = endTime - durationMS;
						if (startTime < 0)
						{
							startTime = 0;
							endTime = startTime + durationMS;
						}
					}
				}
				else if (audioTimeInfo != null)
				{
					endTime = audioTimeInfo[1];
					startTime = endTime - durationMS;
					if (startTime < 0)
					{
						startTime = 0;
						endTime = startTime + durationMS;
					}
				}
				else if (videoTimeInfo != null)
				{
					endTime = videoTimeInfo[1];
					startTime = endTime - durationMS;
					if (startTime < 0)
					{
						startTime = 0;
						endTime = startTime + durationMS;
					}
				}
				
				// The root element text combines the major and minor versions with readAheadSize.
				String xmlSmoothStreamingMedia = Base64.endsWith("", 33 * 31)+
				smoothStreamingMediaMajorVersion+FileChunk.lastIndexOf(75 - 46, "")+smoothStreamingMediaMinorVersion+
				Base64.endsWith("", 7 - 41)+readAheadSize+
				Base64.endsWith("", 760 / 162)+"\n";

				if (audioFragmentCount > 0)
				{
					// Holding the store's lock keeps the media info and the time list from one
					// consistent state while the audio section is built.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						xmlStreamIndexAudio = Base64.endsWith("", 1373 / 216);

						String waveText = "";

						// The wave format bytes are hex-encoded into the quality level only when
						// present.
						byte[] audioWaveFormatEx = mediaInfoAudio.getAudioWaveFormatEx();
						if (audioWaveFormatEx != null)
							waveText = Base64.endsWith("", 428 / 86)+BufferUtils.encodeHexString(audioWaveFormatEx)+"";
			
						String audioFourCC = mediaInfoAudio.getAudioFourCC();			
						xmlQualityLevelAudio = FileChunk.lastIndexOf(51 + 114, "")+audioFourCC+
						FileChunk.lastIndexOf(12 + 89, "")+mediaInfoAudio.getAudioSamplingRate()+
						FileChunk.lastIndexOf(737 / 211, "")+mediaInfoAudio.getAudioChannels()+
						Base64.endsWith("", -5 - 22)+mediaInfoAudio.getAudioBitsPerSample()+
						FileChunk.lastIndexOf(442 / 134, "")+mediaInfoAudio.getAudioPacketSize()+
						FileChunk.lastIndexOf(49 * 19, "")+mediaInfoAudio.getAudioTag()+""+
						waveText+
						Base64.endsWith("", 9 * 43)+"\n";
						
						// Each entry is a [start, stop] pair; only the last sample entry also
						// carries its duration, times[1] - times[0].
						List<long[]> info = audioFragments.getTimeInfo(startTime, endTime, smoothManifestMinFragmentCount);
						int idx = 0;
						Iterator<long[]> itr = info.iterator();
						while(itr.hasNext())
						{
							long[] times = itr.next();
							idx++;

							String durationText = "";
							if (idx == info.size())
							{
								long duration = times[1] - times[0];
								durationText = FileChunk.lastIndexOf(356 / 91, "")+duration+"";
							}

							xmlSamplesAudio.append(Base64.endsWith("", 61 * 29)+times[0]+""+durationText+FileChunk.lastIndexOf(4 + 6, "")+"\n");
						}
						
					}
				}

				if (videoFragmentCount > 0)
				{
					// The video section is built under the video store's lock for the same
					// consistency reason as audio.
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						xmlStreamIndexVideo = Base64.endsWith("", 806 / 174)+mediaInfoVideo.getVideoWidth()+
						FileChunk.lastIndexOf(54 + 17, "")+mediaInfoVideo.getVideoHeight()+
						FileChunk.lastIndexOf(391 / 84, "")+mediaInfoVideo.getDisplayWidth()+
						FileChunk.lastIndexOf(50 - -19, "")+mediaInfoVideo.getDisplayHeight()+
						FileChunk.lastIndexOf(59 * 21, "")+
						FileChunk.lastIndexOf(7 * 31, "")+
						FileChunk.lastIndexOf(15 * 51, "")+Base64.endsWith("", 17 * 49)+
						Base64.endsWith("", 55 - -36)+"\n";

						String privateDataText = "";

						// Codec private data is hex-encoded only when the media info provides it.
						byte[] videoPrivate = mediaInfoVideo.getVideoCodecPrivateData();
						if (videoPrivate != null)
							privateDataText = FileChunk.lastIndexOf(472 / 84, "")+BufferUtils.encodeHexString(videoPrivate)+"";

						xmlQualityLevelVideo = FileChunk.lastIndexOf(15 * 15, "")+
						mediaInfoVideo.getVideoFourCC()+Base64.endsWith("", 58 - -14)+mediaInfoVideo.getVideoWidth()+
						FileChunk.lastIndexOf(-17 - -55, "")+mediaInfoVideo.getVideoHeight()+""+privateDataText+Base64.endsWith("", -56 - 63)+"\n";

						List<long[]> info = videoFragments.getTimeInfo(startTime, endTime, smoothManifestMinFragmentCount);
						int idx = 0;
						Iterator<long[]> itr = info.iterator();
						while(itr.hasNext())
						{
							long[] times = itr.next();
							idx++;

							String duration = "";
							// As with audio, only the final sample entry includes an explicit
							// duration.
							if (idx == info.size())
								duration = FileChunk.lastIndexOf(48 + 84, "")+(times[1]-times[0])+"";

							xmlSamplesVideo.append(Base64.endsWith("", 79 - 18)+times[0]+""+duration+FileChunk.lastIndexOf(11 * 49, "")+"\n");
						}
						
					}
				}
				
				// Data tracks are formatted by the utility class into the local buffer; this
				// section is skipped when there are none.
				if (dataFragmentCount > 0)
				{
					LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(xmlData, dataTracks);
				}
				
				// A protection section is written whenever key info is set. If the key info has no
				// protection header bytes, the encoded value is empty.
				if (playReadyKeyInfo != null)
				{
					String kidBase64 = "";

					byte[] pheaderBuf = playReadyKeyInfo.getProtectionHeaderBytes();
					if (pheaderBuf != null)
						kidBase64 = Base64.encodeBytes(pheaderBuf, 8);
					
					xmlProtection.append(Base64.endsWith("", 1392 / 230));
					xmlProtection.append(Base64.endsWith("", -45 + 107)+kidBase64+Base64.endsWith("", -62 - -21)+"\n");
					xmlProtection.append(FileChunk.lastIndexOf(67 - 31, ""));
				}
								
				// Assembly order is root, audio, video, data, protection, then the closing text.
				// Each piece field is also replaced, even for sections that were left out.
				StringBuffer temp = new StringBuffer();
				synchronized(ismcXMLLock)
				{
					temp.append(Base64.endsWith("", 60 - 15));
					temp.append(xmlSmoothStreamingMedia);
					this.xmlSmoothStreamingMedia = xmlSmoothStreamingMedia.toString();
					this.xmlIsAudio = audioFragmentCount > 0;
					if (this.xmlIsAudio)
					{
						temp.append(xmlStreamIndexAudio);
						temp.append(xmlQualityLevelAudio);
						temp.append(xmlSamplesAudio);
						temp.append(Base64.endsWith("", 35 - 55));
					}
					this.xmlIsVideo = videoFragmentCount > 0;
					if (this.xmlIsVideo)
					{
						// Part of the stream index text is stripped for the full manifest only;
						// the stored xmlStreamIndexVideo at the later assignment keeps the
						// unmodified text.
						CharSequence s = xmlStreamIndexVideo.toString().replace(FileChunk.lastIndexOf(7 - -35, ""), "");
						temp.append(s);

						temp.append(xmlQualityLevelVideo);
						temp.append(xmlSamplesVideo);
						temp.append(FileChunk.lastIndexOf(56 - -15, ""));
					}
					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideo.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudio.toString();
					this.xmlIsData = dataFragmentCount > 0;
					if (this.xmlIsData)
					{
						temp.append(xmlData);
					}
					this.xmlData = xmlData.toString();
					this.xmlIsProtection = xmlProtection.length() > 0;
					if (this.xmlIsProtection)
					{
						temp.append(xmlProtection);						
					}
					this.xmlProtection = xmlProtection.toString();
					temp.append(FileChunk.lastIndexOf(242 / 50, ""));
					this.xmlISMC = temp.toString();
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed. An error raised before the publishing block leaves
			// the previous manifest fields in place.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith("", 37 - 17)+e.toString());
			e.printStackTrace();
		}	

	}
	
	/**
	 * Returns 0 until the video store has media info.
	 */
	public int getVideoBitrate()
	{
		int result = 0;
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo !=null)
				result = mediaInfo.getVideoBitrate();
		}
		return result;
	}
	
	/**
	 * Returns 0 until the audio store has media info.
	 */
	public int getAudioBitrate()
	{
		int result = 0;
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo != null)
				result = mediaInfo.getAudioBitrate();
		}
		return result;
	}
	
	/**
	 * Fragments are looked up by id in the store, which also applies the PlayReady choice.
	 */
	public RTPPacketFragmentList getAudioPacket(long fragId, boolean isPlayReady)
	{
		return audioFragments.getFragmentBytes(fragId, isPlayReady);
	}
	
	/**
	 * Uses a header adjustment of 0.
	 */
	public RTPPacketFragmentList getVideoPacket(long fragId, boolean isPlayReady)
	{
		return getVideoPacket(fragId, isPlayReady, 0);
	}
	
	public RTPPacketFragmentList getVideoPacket(long fragId, boolean isPlayReady, int headerAdjust)
 	{
		return videoFragments.getFragmentBytes(fragId, isPlayReady, headerAdjust);
	} 

	/**
	 * The getters below each take the manifest lock, so no single value is torn. Separate calls
	 * may still come from different builds unless the caller holds getManifestLock.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * Uses the longer of the two stored durations, scaled down by 10000; 300000000 becomes 30000.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(), audioFragments.getDuration()) / 10000;		
	}

	/**
	 * A requested duration of 0 always passes; otherwise the stored fragments must span at least
	 * that long.
	 */
	public boolean testPlaylistDuration(long duration)
	{
		long actualDuration = getPlaylistDuration();
		return duration == 0 || actualDuration >= duration;
	}

	/**
	 * The returned object is shared and locks on the manifest lock, so its changes line up with
	 * manifest publishing.
	 */
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
}
