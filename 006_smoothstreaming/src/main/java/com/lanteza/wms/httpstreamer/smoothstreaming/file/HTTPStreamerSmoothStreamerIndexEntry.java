/*
 * Holds one stream's name, extension, bitrate label, play window and track flags, and opens a
 * smooth-streaming media reader for it. open builds a disconnected media stream, asks
 * MediaReaderFactory for a reader named from the extension, and uses it only if it implements
 * IMediaReaderSmoothStreamer. In that case it configures the reader, opens it and hands it this
 * entry. getAudioFragment and getVideoFragment delegate to that reader, so they return null before
 * a successful open and after close. Fragment lists, media info, bitrates and the play window are
 * filled in by callers through the setters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Defaults to 9, the type value the playlist indexer accepts in its second rendition pass;
	 * indexers overwrite it with setEntryType.
	 */
	protected int entryType = 9;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	protected List<SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected List<SmoothStreamerIndexBaseFrag> audioFrags = null;

	/**
	 * baseReader keeps whatever the factory returned, even a reader that is not a smooth-streamer,
	 * so close can still close it; mediaReader is set only when the cast applies, and isOpen and
	 * the fragment getters test it.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected int index = 0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	/**
	 * Start 0 and duration -1 stay in place until an indexer copies a window from the index or
	 * from a playlist rendition.
	 */
	protected long playDuration = -1;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * True only when this entry's name and extension are both non-null and equal case-sensitively
	 * to the other entry's. Two entries with null names never match, not even each other.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (this.streamName == null)
			return false;

		if (this.streamExt == null)
			return false;

		return (this.streamName.equals(entry.streamName) && this.streamExt.equals(entry.streamExt));
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public List<SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(List<SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public List<SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(List<SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * The inner catch swallows errors from closing the reader, so both references are still
	 * cleared; afterwards isOpen is false and the fragment getters return null.
	 */
	public void close()
	{
		try
		{
			if (baseReader != null)
			{
				try
				{
					baseReader.close();
				}
				catch (Exception e)
				{
				}
			}

			baseReader = null;
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.lastIndexOf(-41 - -28, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		return (mediaReader != null);
	}

	/**
	 * The reader's track flags, version numbers and session are set before init and open, and
	 * indexEntry(this) then passes this entry to the reader. Exceptions are logged and not
	 * rethrown.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			String streamName = this.getStreamName();
			String streamExt = this.getStreamExt();

			MediaStreamMap streams = appInstance.getStreams();
			// The placeholder stream gives the factory the app instance and the vhost reader list,
			// and it is also passed to the reader's init.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);

			// The reader name is this entry's extension with a fixed suffix appended; the same
			// name is later passed to init.
			String readerName = this.streamExt + FileChunk.lastIndexOf(325 / 81, "");
			
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerName);
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String contentPath = appInstance.getStreamStoragePath();
				mediaReader = (IMediaReaderSmoothStreamer) baseReader;
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);

				mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				mediaReader.init(appInstance, stream, readerName, contentPath, streamName); 
				mediaReader.open(contentPath, streamName);
				mediaReader.indexEntry(this);
			}

			// Covers both a null factory result and a reader of another type; clearing the flags
			// makes the entry report neither track.
			if (mediaReader == null)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.endsWith("", 469 / 82) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new list holding one fragment that shares the first fragment's buffer and offset,
	 * with its length reduced by 8, so a length of 100 becomes 92. Fragments after the first are
	 * not copied. An empty list, or a first fragment of 8 bytes or fewer, yields an empty list.
	 */
	private final RTPPacketFragmentList skipPacketHeader(RTPPacketFragmentList packet) {		
		RTPPacketFragmentList packetData = new RTPPacketFragmentList();
		List<RTPPacketFragment> fragmentList = packet.getFragments();
		
		// need to remove the 8 byte header
		if(fragmentList.size() > 0)
		{
			RTPPacketFragment firstFragment = fragmentList.get(0);
			if(firstFragment.getLen() > 8)
				packetData.addPacketFragment(new RTPPacketFragment(firstFragment.getBuffer(), firstFragment.getOffset(), firstFragment.getLen() - 8));
		}
		
		return packetData;
	}
	
	/**
	 * Returns null when no reader is open. With skipHeader set, the reader's list is replaced by
	 * the trimmed copy from skipPacketHeader.
	 */
	public RTPPacketFragmentList getAudioFragment(long start, boolean skipHeader)
	{
		RTPPacketFragmentList audioData = null;
		if (mediaReader != null)
		{
			audioData = mediaReader.getAudioFragment(this, start);
			if (skipHeader)
				audioData = skipPacketHeader(audioData);
		}
		return audioData;
	}

	public RTPPacketFragmentList getVideoFragment(long start, boolean skipHeader)
	{
		RTPPacketFragmentList videoData = null;
		if (mediaReader != null)
		{
			videoData = mediaReader.getVideoFragment(this, start);
			if (skipHeader)
				videoData = skipPacketHeader(videoData);
		}
		return videoData;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * Stores an empty string as null, so an empty or missing value both read back as null, while
	 * "800000" is stored as given.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null)
		{			
			if (playlistBitrate.length() == 0)
				playlistBitrate = null;
		}
		
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio() {
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio) {
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo() {
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo) {
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal() {
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal) {
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int entryType) {
		this.entryType = entryType;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
