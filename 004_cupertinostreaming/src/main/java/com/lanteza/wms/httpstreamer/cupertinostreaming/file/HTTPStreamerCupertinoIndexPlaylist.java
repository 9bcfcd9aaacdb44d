/*
 * Builds a multi-bitrate playlist from a parsed media list. indexFile parses the list, takes its
 * first segment and turns each rendition of type 9 into a PlaylistNode, keeping the media list's
 * order in nodes. The name, bitrate, width, height, codec and audio-only accessors read those
 * nodes back by position, and getPlaylistStr writes two lines per node. nodes is only appended to,
 * so indexFile must run before the readers; running it again adds the renditions a second time.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Data for one rendition. Width and height stay 0 when unknown, playStart 0 and playDuration
	 * -1 mean no range, and getPlaylistStr emits each of these only when it is positive.
	 */
	class PlaylistNode 
	{
		String renditionName = null;
		long bitrate = 0L;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;
		
		public PlaylistNode(String renditionName, long bitrate, boolean audioOnly)
		{
			this.renditionName = renditionName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		
		@Override
		public String toString()
		{
			// Labelled fields are joined in a fixed order; the codec entry uses getCodecsStr, so
			// it shows the combined value rather than the raw codecsStr field.
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.lastIndexOf(-45 - 44, ""));
			sb.append(Base64.endsWith("", 8 - 54) + renditionName + FileChunk.lastIndexOf(-42 - -17, ""));
			sb.append(Base64.endsWith("", 7 * 49) + bitrate + Base64.endsWith("", 854 / 207));
			sb.append(FileChunk.lastIndexOf(314 / 84, "") + audioOnly + FileChunk.lastIndexOf(33 * 35, ""));
			sb.append(Base64.endsWith("", 1149 / 215) + width + Base64.endsWith("", 1063 / 237));
			sb.append(FileChunk.lastIndexOf(59 * 33, "") + height + Base64.endsWith("", 63 * 5));
			sb.append(FileChunk.lastIndexOf(89 + 12, "") + getCodecsStr() + Base64.endsWith("", 36 - -46));
			sb.append(Base64.endsWith("", 377 / 117) + audioCodecsStr + FileChunk.lastIndexOf(-30 - -40, ""));
			sb.append(FileChunk.lastIndexOf(219 / 35, "") + videoCodecsStr + "");
			sb.append("");
			return sb.toString();
		}
		
		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * An explicit codecsStr always wins; otherwise video and audio are joined with a
		 * separator, video first, or whichever one is non-null is returned, and null when none is
		 * set. For example, codecsStr null, video "avc1" and audio "mp4a" give "avc1", then the
		 * separator, then "mp4a".
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;
			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + Base64.endsWith("", -34 - 47) + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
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

	/**
	 * Filled by indexFile in rendition order; the index-based getters below rely on this order.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	/**
	 * 64*1024 + 1024 = 66560 bytes.
	 */
	private long bufferSize = (64*1024)+(1024);

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isBlocking)
	{
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names are returned unaltered. getStreamNames instead passes each name through
		// adjustStreamName and drops null results, so its list can be shorter and then no longer
		// line up by position with getStreamBitrates.
		List<String> names = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
			names.add(node.renditionName);
		}
		return names;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
			String streamName = adjustStreamName(node.renditionName);
			if (streamName != null)
				names.add(streamName);
		}
		return names;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(PlaylistNode node : nodes)
		{
			bitrates.add(node.bitrate);
		}
		return bitrates;
	}

	/**
	 * An index at or past the end yields 0. A negative index is not checked and reaches
	 * ArrayList.get, which throws IndexOutOfBoundsException. The three getters below follow the
	 * same pattern.
	 */
	public int getItemWidth(int index)
	{
		int itemWidth = 0;
		PlaylistNode item = null;
		if (index < nodes.size())
			item = nodes.get(index);
		
		if (item == null)
			return itemWidth;
		
		itemWidth = item.getWidth();
		return itemWidth;
	}
	
	public int getItemHeight(int index)
	{
		int itemHeight = 0;
		PlaylistNode item = null;
		if (index < nodes.size())
			item = nodes.get(index);
		
		if (item == null)
			return itemHeight;
		
		itemHeight = item.getHeight();
		return itemHeight;
	}

	/**
	 * An out-of-range index (size or more) reports false rather than failing.
	 */
	public boolean isAudioOnlyItem(int index)
	{
		boolean audioOnly = false;
		PlaylistNode item = null;
		if (index < nodes.size())
			item = nodes.get(index);
		
		if (item == null)
			return audioOnly;
		
		audioOnly = item.isAudioOnly();
		return audioOnly;
	}
	
	/**
	 * Returns null both for an out-of-range index and for a node with no codec data.
	 */
	public String getCodecStrItem(int index)
	{
		String codecStr = null;
		PlaylistNode item = null;
		if (index < nodes.size())
			item = nodes.get(index);
		
		if (item == null)
			return codecStr;
		
		codecStr = item.getCodecsStr();
		return codecStr;
	}

    public void indexFile(IHTTPStreamerSession httpStreamerSession)
    {
        // Application name, instance name, extension and stream name are joined with empty
        // separators and used only in log messages.
        String debugStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

        try
        {
			// A null result, a missing first segment or an empty rendition list each log a warning
			// and return, leaving nodes unchanged.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith("", 49 * 61) + debugStr + FileChunk.lastIndexOf(33 - 11, ""));
				return;
			}
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.lastIndexOf(-3 - 4, "") + debugStr + Base64.endsWith("", 112 + 9));
				return;
			}
			
	        List<MediaListRendition> renditions = segment.getRenditions();
	        if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith("", 100 - 48) + debugStr + Base64.endsWith("", 52 - -18));
				return;
		   	}
	        
	        for (MediaListRendition rendition : renditions)
	        {
                // Renditions whose type is not 9 are skipped without logging.
                if (rendition.getType() != 9)
                        continue;

                String renditionName = rendition.getName();
                long bitrate = rendition.getBitrateTotal();
                boolean audioOnly = rendition.isWowzaAudioOnly();
                String audioCodecsStr = rendition.getAudioCodecId();
                String videoCodecsStr = rendition.getVideoCodecId();
                String codecsStr = rendition.getCodecId();
                int renditionWidth = rendition.getWidth();
                int renditionHeight = rendition.getHeight();
                
                PlaylistNode node = new PlaylistNode(renditionName, bitrate, audioOnly);

                // Both dimensions must be positive, or neither is stored; a 1280x0 rendition
                // therefore keeps 0x0 and gets no resolution line.
                if (renditionWidth > 0 && renditionHeight > 0)
                {
                	node.setWidth(renditionWidth);
                	node.setHeight(renditionHeight);
                }
                
                // All three codec fields are stored even when null; getCodecsStr settles
                // precedence at read time.
                node.setCodecsStr(codecsStr);
                node.setAudioCodecsStr(audioCodecsStr);
                node.setVideoCodecsStr(videoCodecsStr);
                node.setPlayStart(rendition.getPlayStart());
                node.setPlayDuration(rendition.getPlayDuration());
                
                nodes.add(node);
            } 
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(FileChunk.lastIndexOf(403 / 86, "") + debugStr + Base64.endsWith("", 617 / 145) + e.toString());
        }
    	
    	return;
    }

	@Override
	public String getPlaylistStr(boolean multirateMode)
	{
		// Header text comes first, then for each node one attribute line and one stream line.
		StringBuffer playlistSB = new StringBuffer();
		playlistSB.append(FileChunk.lastIndexOf(900 / 236, ""));
		for (PlaylistNode node : nodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			String codecsStr = node.getCodecsStr();
			
			String codecStrTokens = "";
			// The codec token is added only when getCodecsStr returns non-null.
			if (codecsStr != null)
				codecStrTokens = Base64.endsWith("", 108 + 61) + codecsStr + "";
			
			String resolution = "";
			// Resolution is written only when both width and height are positive, matching what
			// indexFile stores.
			if (width > 0 && height > 0)
			{
				resolution = Base64.endsWith("", 62 + 62) + width + "" + height;
			}
			
			// Bitrate, codec token and resolution share one line.
			playlistSB.append(Base64.endsWith("", 801 / 248) + node.bitrate + codecStrTokens + resolution + "\n");
			
			// The stream line starts from template text whose placeholders are replaced step by
			// step; each replace returns a new string and leaves the text unchanged if its target
			// is absent.
			String streamStr = FileChunk.lastIndexOf(3 * 11, "");
			// When the inherited relativePlaylistPlaylists flag is set, one fragment is removed
			// from the template.
			if (relativePlaylistPlaylists)
			{
				streamStr = streamStr.replace(FileChunk.lastIndexOf(-49 - -57, ""), "");
			}
			
			// The rendition name is URL-encoded before it is inserted, so spaces or reserved
			// characters in names do not break the line.
			streamStr = streamStr.replace(Base64.endsWith("", -53 - -40), HTTPStreamerUtils.urlEncode(node.renditionName));
			streamStr = streamStr.replace(FileChunk.lastIndexOf(-31 - -26, ""), "");

			// A play start is inserted only when greater than 0, so a default start of 0 adds
			// nothing.
			if (node.getPlayStart() > 0L)
			{
				String tempReplaceStr = FileChunk.lastIndexOf(7 - 20, "").replace(Base64.endsWith("", 103 - 91), node.getPlayStart() + "");
				streamStr = streamStr.replace(Base64.endsWith("", 64 + 103), Base64.endsWith("", 51 * 19) + tempReplaceStr);
			}
				
			// The default duration of -1, and 0, fail this check, so no duration is written.
			if (node.getPlayDuration() > 0L)
			{
				String tempReplaceStr = FileChunk.lastIndexOf(44 - -63, "").replace(FileChunk.lastIndexOf(61 * 33, ""), node.getPlayDuration() + "");
				streamStr = streamStr.replace(Base64.endsWith("", -17 - -62), FileChunk.lastIndexOf(55 * 35, "") + tempReplaceStr);
			}
				
			// Audio-only nodes have one more fragment removed from their stream line.
			if (node.isAudioOnly())
				streamStr = streamStr.replace(Base64.endsWith("", 1133 / 164),"");
			
			playlistSB.append(streamStr + "\n");
		}		
		return playlistSB.toString();
	}
	
}
