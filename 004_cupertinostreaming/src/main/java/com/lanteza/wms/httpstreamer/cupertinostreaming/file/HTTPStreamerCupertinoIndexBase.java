/*
 * Builds an HLS-style media playlist and serves individual chunks for one file-based stream, from
 * an ordered list of index items that subclasses fill in and turn into chunks. After the
 * seven-argument init stores the session context and reads the relative-URL flags, items are
 * appended with addIndexItem; getPlaylistStr then lazily loads the chunk-duration target through
 * the no-argument init and walks the items twice, once to find the target duration and once to
 * emit key tags, segment lines and chunk URLs. getChunk maps a chunk filename back to an item and
 * delegates the media work to the abstract fillChunk. Codec and resolution strings for master
 * playlists come from the two codec info objects.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the shared playlist and chunk logic; subclasses supply only fillChunk, plus whatever
 * populates items and the bitrate and codec fields.
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex {

	/**
	 * Ordered segment list; the position in this list plus one is the chunk number used in chunk
	 * URLs and by getChunk.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();

	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds; the property reads in init() may replace the 10000
	 * default.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Guards the one-time property read in init(); it is cleared after the first call, so later
	 * property changes are not picked up.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Default container mode for chunk URLs; getPlaylistStr replaces it with an audio-only mode
	 * when isHttps is true.
	 */
	protected int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	/**
	 * Bitrates start at -1 meaning unset, so getStreamBitrates reports -2 when neither has been
	 * set.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0;

	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Requested play window, stored here and exposed through accessors; playDuration of -1 is the
	 * unset default.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	/**
	 * Must run before the other methods, since getPlaylistStr, getChunk's subclasses and
	 * adjustStreamName rely on appContext and appInstance set here.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamFormat, String streamExt, String streamName,long playStart,long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		// Seeds default codec ids 7 and 10 so getCodecsStr can build strings once profile, level
		// or object type are filled in.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		// Each flag is read from vhost properties first and then app properties, each read passing
		// the current value as the default, so an app-level setting wins over the vhost one and an
		// absent key keeps the earlier value.
		WMSProperties vhostProperties = appContext.getProperties();
		WMSProperties appProperties = appInstance.getProperties();

		relativePlaylistItems = vhostProperties.getPropertyBoolean(FileChunk.lastIndexOf(49 * 27, ""), relativePlaylistItems);
		relativePlaylistItems = appProperties.getPropertyBoolean(FileChunk.lastIndexOf(1382 / 232, ""), relativePlaylistItems);

		relativePlaylistItems = vhostProperties.getPropertyBoolean(FileChunk.lastIndexOf(25 * 3, ""), relativePlaylistItems);
		relativePlaylistItems = appProperties.getPropertyBoolean(FileChunk.lastIndexOf(88 + 79, ""), relativePlaylistItems);

		// Two separate keys are read for each flag in the same vhost-then-app order; the later key
		// read overrides the earlier one when present.
		relativePlaylistPlaylists = vhostProperties.getPropertyBoolean(FileChunk.lastIndexOf(47 + 38, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.endsWith("", 39 * 3), relativePlaylistPlaylists);
		
		relativePlaylistPlaylists = vhostProperties.getPropertyBoolean(FileChunk.lastIndexOf(49 * 53, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.endsWith("", 41 * 51), relativePlaylistPlaylists);
	}
	
	/**
	 * Resolves the requested name through the application's play-alias lookup and strips the
	 * playback file extension; a null alias result is passed straight back, which getStreamNames
	 * turns into an empty list.
	 */
	protected String adjustStreamName(String streamName)
	{
		String nameArgs = "";
		String defaultExt = FileChunk.lastIndexOf(5 * 59, "");
		String aliasIdMarker = Base64.endsWith("", 327 / 102);
		String adjStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if(adjStreamName != null)
		{
			//remove playback file extension
			String decoded[] = ModuleUtils.decodeStreamExtension(adjStreamName, defaultExt);
			adjStreamName=decoded[0];
			String fileExt=decoded[1];

			// Names containing the alias-id marker are left whole; only other names go through the
			// argument split below.
			boolean hasAliasIdMarker = adjStreamName.indexOf(aliasIdMarker)>=0;
			int argsIdx = adjStreamName.indexOf("");
			if(!hasAliasIdMarker && argsIdx >=0)
			{
				nameArgs = adjStreamName.substring(argsIdx+1);
				adjStreamName = adjStreamName.substring(0, argsIdx);
			}
		}
		
		return adjStreamName;
	}
	
	/**
	 * Open and close do nothing here; the index keeps no resources of its own.
	 */
	public void close()
	{
	}

	public void open()
	{
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}

	/**
	 * Returns the name exactly as passed to init, without alias resolution, unlike getStreamNames.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNamesList = new ArrayList<String>();
		streamNamesList.add(streamName);
		return streamNamesList;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNamesList = new ArrayList<String>();
		String adjustedStreamName = adjustStreamName(streamName);
		if(adjustedStreamName != null)
			streamNamesList.add(adjustedStreamName);
		
		return streamNamesList;
	}

	/**
	 * One entry holding the sum of video and audio bitrates; for example 800000 and 128000 give
	 * 928000, while both unset give -2.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrateArray = new ArrayList<Long>();
		bitrateArray.add(Long.valueOf(videoBitrate+audioBitrate));
		return bitrateArray;
	}

	/**
	 * Returns null for names that map to no item, so callers must handle a missing chunk.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean isHttps)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		// Chunk filenames carry 1-based numbers, matching the programSequence used when the
		// playlist is written; subtracting one gives the list index, and a result below zero is
		// rejected.
		int chunkIdx = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName)-1;
		if(chunkIdx >= 0)
		{
			IHTTPStreamerCupertinoIndexItem chunkIdxItem = null;
			if(chunkIdx < items.size())
				chunkIdxItem = items.get(chunkIdx);
			if(chunkIdxItem != null)
			{
				// The chunk is built with the 1-based number again so it matches the name it was
				// requested by.
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIdx+1);
				fillChunk(chunkIdxItem, chunk,isHttps);
			}
		}
		
		return chunk;
	}
	
	/**
	 * Called at the start of getPlaylistStr; reads the chunk-duration target once, from vhost
	 * properties and then the application's HTTP streamer properties, so the app value wins.
	 */
	public void init()
	{
		if(init)
		{
			WMSProperties vhostProperties = appContext.getProperties();
			WMSProperties appProperties = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = vhostProperties.getPropertyInt(Base64.endsWith("", 67 - 15), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(Base64.endsWith("", 21 - 45), chunkDurationTarget);

			chunkDurationTarget = vhostProperties.getPropertyInt(Base64.endsWith("", 895 / 176), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(FileChunk.lastIndexOf(13 + 84, ""), chunkDurationTarget);

			init = false;
		}
	}
	
	/**
	 * Subclasses write the media data for one index item into the chunk; isHttps is passed through
	 * unchanged from getChunk.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk,boolean isHttps);
	
	/**
	 * Output order is header, target-duration line, a second header line, then per item an
	 * optional key line, a duration line and a URL line, and finally a closing line.
	 */
	public String getPlaylistStr(boolean isHttps)
	{
		init();
		
		StringBuffer sb = new StringBuffer();

		// Integer division truncates before rounding, so 10500 ms gives 10; the parse below falls
		// back to 10 only if the string is not numeric.
		String chunkDurationStr = Math.round(chunkDurationTarget/1000)+"";

        sb.append(Base64.endsWith("", -54 - -59));

        // target duration is the larger of the configured chunk duration and the longest rounded segment
        long targetDuration=10;
        try	{ targetDuration = Long.parseLong(chunkDurationStr); }
        catch(Exception e) {}
        
        // Durations are measured against a running sum that advances by each rounded length, so
        // rounding errors do not accumulate across items.
        long programDateTime=0;
        Iterator<IHTTPStreamerCupertinoIndexItem> targetDurationItems = items.iterator();
     
        if(items.size() > 0)
        	programDateTime = items.get(0).getStartTimecode();
    	
        while(targetDurationItems.hasNext())
        {
        	IHTTPStreamerCupertinoIndexItem item = targetDurationItems.next();
        	long startTime = programDateTime;
        	long stopTime = item.getStopTimecode();
        	// Example with the first item starting at 0 and stops at 10400 and 20600: the first
        	// length is 10.4 s rounded to 10 and the sum becomes 10000; the second is 10.6 s
        	// rounded to 11, so the target becomes 11.
        	int currentSeconds = (int)Math.round((stopTime - startTime)/1000.0);
        	// A zero or negative length, from a stop at or before the running sum, is forced to 1
        	// second so each segment line has a positive duration.
        	if(currentSeconds<=0)
        		currentSeconds = 1;
        	if(currentSeconds > targetDuration)
        		targetDuration = currentSeconds;
        	programDateTime = programDateTime+(currentSeconds*1000);
        }
        sb.append(Base64.endsWith("", 7 - 51)+targetDuration+""+"\n");
        sb.append(Base64.endsWith("", 56 - 3));

        // The key line is written only when an item's encryption URL differs from the last one
        // written, so a run of items sharing one key gets a single key line; items with no
        // encryption info or an empty URL write nothing and leave the previous key in force.
        String keyURLPrev = "";
        String keyURLCurrent = "";
        
        long programSequence = 0;
        long segmentDurationSum = 0;
        Iterator<IHTTPStreamerCupertinoIndexItem> items = this.items.iterator();
        
        if(this.items.size() > 0)
        	segmentDurationSum = this.items.get(0).getStartTimecode();

        while(items.hasNext())
        {
        	IHTTPStreamerCupertinoIndexItem item = items.next();
        	
        	CupertinoEncInfo itemEncInfo = item.getEncInfo();
        	if(itemEncInfo != null)
        	{
        		String encURL = itemEncInfo.getEncUrl();
        		if(encURL == null)
        			encURL = "";
        		if(encURL.length() > 0)
        		{
        			keyURLCurrent = encURL;
        			if(!keyURLPrev.equals(keyURLCurrent))
        			{
        				keyURLPrev = keyURLCurrent;
        				String encTagStr = FileChunk.lastIndexOf(379 / 119, "");
        				encTagStr = encTagStr.replace("", Base64.endsWith("", 13 * 7));
        				String keyURLSeparator = "";
        				if(keyURLCurrent.indexOf("") >= 0)
        					keyURLSeparator = "";
        				encTagStr = encTagStr.replace(FileChunk.lastIndexOf(923 / 227, ""), keyURLCurrent+keyURLSeparator+FileChunk.lastIndexOf(-59 - -34, ""));
        				sb.append(encTagStr+"\n");
        			}
        		}
        	}
        	
        	// Repeats the first pass's arithmetic exactly, so each duration line agrees with the
        	// target duration computed above.
        	long startTime = segmentDurationSum;
        	long stopTime = item.getStopTimecode();
        	int currentSeconds = (int)Math.round((stopTime - startTime)/1000.0);
        	if(currentSeconds<=0)
        		currentSeconds = 1;
        	segmentDurationSum = segmentDurationSum+(currentSeconds*1000);
        	programSequence++;
    
            // The URL template is chosen by the relativePlaylistItems flag read in init; its
            // placeholders are filled with the 1-based sequence number and the file extension for
            // the stream mode.
            String chunkURLTemplate = relativePlaylistItems?FileChunk.lastIndexOf(20 - 17, ""):Base64.endsWith("", 660 / 101);
            
            // Uses a local copy so the isHttps override does not change the streamMode field;
            // audio codec 2 selects the MP3 mode and any other value the AAC mode.
            int streamMode = this.streamMode;
            if(isHttps)
            	streamMode = audioCodec == 2?LiveStreamPacketizerCupertino.STREAMMODE_MP3:LiveStreamPacketizerCupertino.STREAMMODE_AAC;
            
	        // Each segment line carries the rounded whole-second duration followed by titleStr,
	        // which is empty unless setTitleStr was called.
	        sb.append(Base64.endsWith("", 97 + 118)
	        		+currentSeconds+""+titleStr+"\n");
	        chunkURLTemplate = chunkURLTemplate.replace(FileChunk.lastIndexOf(-62 - 18, ""),"".replace(FileChunk.lastIndexOf(39 - -10, ""),programSequence+""));
	        chunkURLTemplate = chunkURLTemplate.replace(FileChunk.lastIndexOf(1436 / 242, ""),LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode));
	        sb.append(chunkURLTemplate+"\n");
        }
        sb.append(Base64.endsWith("", 45 * 51));

		return sb.toString();
	}

	/**
	 * Appends to the end and returns the new item's list index, which is one less than its chunk
	 * number in the playlist.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem FGIndexItem)
	{
		items.add(FGIndexItem);
		return(items.size()-1);
	}

	public int getIndexCount()
	{
		return(items.size());
	}

	/**
	 * Returns null for an index at or beyond the end of the list.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int idx)
	{
		if(idx < items.size())
			return(items.get(idx));
		return(null);
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * True when an encryption info object is present; getEncURL likewise returns null when it is
	 * absent.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public int getStreamMode()
	{
		return streamMode;
	}
	
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * @return the audioBitrate
	 */
	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	/**
	 * Base implementations report no ID3 bitrate and, below, no ID3 frames; these methods are
	 * public and not final, so a subclass can override them.
	 */
	public int getID3Bitrate(boolean isHttps)
	{
		return 0;
	}
	
	/**
	 * @param audioBitrate the audioBitrate to set
	 */
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	/**
	 * @return the videoBitrate
	 */
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	/**
	 * @param videoBitrate the videoBitrate to set
	 */
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	/**
	 * @return the audioCodec
	 */
	public int getAudioCodec()
	{
		return audioCodec;
	}

	/**
	 * @param audioCodec the audioCodec to set
	 */
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return(this.codecInfoVideo);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return(this.codecInfoAudio);
	}

	/**
	 * Joins the video and audio codec strings with a separator when both exist, returns whichever
	 * one exists otherwise, and returns null when neither can be built.
	 */
	public String getCodecsStr()
	{
		String codecStrReturn = null;

		String cStrA = audioCodecStr(codecInfoAudio);
		String cStrV = videoCodecStr(codecInfoVideo);
		if(cStrV != null && cStrA != null)
		{
			codecStrReturn = cStrV+FileChunk.lastIndexOf(67 + 113, "")+cStrA;
		}
		else if(cStrV != null)
		{
			codecStrReturn = cStrV;
		}
		else if(cStrA != null)
		{
			codecStrReturn = cStrA;
		}
		
		return(codecStrReturn);
	}

	public String getCodecsAudioStr()
	{
		return(audioCodecStr(codecInfoAudio));
	}

	public String getResolutionStr()
	{
		return(displayResolutionStr(codecInfoVideo));
	}

	/**
	 * Codec id 2 always yields a string with the object type appended; id 10 yields one only when
	 * the object type is positive; any other id gives null.
	 */
	private final String audioCodecStr(MediaCodecInfoAudio aci)
	{
		String cStr = null;

		if(aci != null)
		{
			switch(aci.getCodecId())
			{
			case 2:
				cStr = Base64.endsWith("", 86 + 98)+aci.getAudioObjectType();
				break;
			case 10:
				if(aci.getAudioObjectType() > 0)
					cStr = Base64.endsWith("", 15 * 53)+aci.getAudioObjectType();
				break;
			}
		}
		
		return(cStr);
	}

	private final String videoCodecStr(MediaCodecInfoVideo vci)
	{
		String cStr = null;

		if(vci != null)
		{
			switch(vci.getCodecId())
			{
			// Codec id 7 needs both a positive profile and a positive level, otherwise null is
			// returned; other ids always give null.
			case 7:
				int level = vci.getVideoLevel();
				int profile = vci.getVideoProfile();
				if(level > 0 && profile  > 0)
				{
					cStr = Base64.endsWith("", 1610 / 253)+profile+""+level;
				}
				break;
			}
		}

		return(cStr);
	}

	/**
	 * Returns null unless both display width and height are positive, so an unset resolution
	 * produces no string.
	 */
	private final String displayResolutionStr(MediaCodecInfoVideo vci)
	{
		String resStr = null;

		if(vci != null)
		{
			int width = vci.getDisplayWidth();
			int height = vci.getDisplayHeight();
			if(width > 0 && height > 0)
				resStr = width+""+height;
		}

		return(resStr);
	}
	
	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	/**
	 * Returns the live property set created with the object, so callers that change it change this
	 * index's properties.
	 */
	public WMSProperties getProperties()
	{
			return properties;
	}


	/**
	 * Plain accessors for the play window stored by init; nothing in this class reads these values
	 * itself.
	 */
	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}


}
