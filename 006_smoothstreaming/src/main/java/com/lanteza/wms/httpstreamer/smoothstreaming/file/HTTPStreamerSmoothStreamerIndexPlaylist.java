/*
 * Builds the smooth-streaming index from a parsed media list. indexFile takes the list's first
 * segment and makes two passes over its renditions. Type-8 renditions become audio entries, then
 * type-9 renditions become video entries numbered by a counter. If no audio entry was added, one
 * is made from the first video rendition. Each rendition name is resolved through the play-alias
 * lookup, and renditions that don't resolve are skipped. Any failure is only logged, and the base
 * indexFile still runs. getStreamNames reports the distinct stream names across all entries.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long bufferSize = 1024 * 65;

	/**
	 * Collects distinct names, video entries first and then audio, in each map's iteration order.
	 * For example, video names a and b plus audio name a give [a, b].
	 */
	@Override
	public List<String> getStreamNames()
	{
		String streamName;
		
		List<String> streamNames = new ArrayList<String>();
		
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		for(Iterator<?> iter = videoEntries.values().iterator(); iter.hasNext();)
		{
			entry = (HTTPStreamerSmoothStreamerIndexEntry)iter.next();
			streamName = entry.getStreamName();
			if(!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		for(Iterator<?> iter = audioEntries.values().iterator(); iter.hasNext();)
		{
			entry = (HTTPStreamerSmoothStreamerIndexEntry)iter.next();
			streamName = entry.getStreamName();
			if(!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		return streamNames;
	}
	
	@Override
	public void indexFile()
	{
		// Used only to identify the request in warning and error messages.
		String filePath = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{			
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A missing list, a missing first segment or an empty rendition list each only log a
			// warning. No entries are added here, and control falls through to super.indexFile.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.endsWith("", 41 + 121) + filePath + Base64.endsWith("", 45 * 5));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.lastIndexOf(536 / 155, "") + filePath + FileChunk.lastIndexOf(26 - 56, ""));
				}
				else
				{
					@SuppressWarnings({ "unchecked", "rawtypes" })
					List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
					if (renditionList.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.lastIndexOf(789 / 186, "") + filePath + FileChunk.lastIndexOf(40 - 26, ""));
					}
					else
					{
						int videoCntr = 0;
						int audioCntr = 0;
					
						HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
						HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
						
						// add audio renditions first
						// Iterate the list of renditions for this segment
						for (MediaListRendition mediaListRendition : renditionList)
						{
							// The first pass keeps only type-8 renditions whose audio-only check
							// is false.
							if (mediaListRendition.getType() != 8 || mediaListRendition.isWowzaAudioOnly())
								continue;

							String ext = Base64.endsWith("", 297 / 59);
							String playlistEncodingRate = mediaListRendition.getBitrateTotal() + "";
							String playlistBitrate = "";

							String streamNameExt = null;
							
							// A null alias result skips the rendition without touching audioCntr.
							streamNameExt = ((ApplicationInstance)appInstance).internalResolvePlayAlias(mediaListRendition.getName(), httpStreamerSession);
							if(streamNameExt == null)
							{
								continue;
							}
							
							// Index 0 of the result is used as the stream name and index 1 as the
							// extension.
							String[] streamNameExtParts = ModuleUtils.decodeStreamExtension(streamNameExt, ext);
							String streamName = streamNameExtParts[0];
							String streamExt = streamNameExtParts[1];

							boolean keepWholeName = (streamName.indexOf(FileChunk.lastIndexOf(103 - 100, "")) >= 0);
							int bitrateIndex = streamName.indexOf("");
							if (!keepWholeName && bitrateIndex >= 0)
							{
								playlistBitrate = streamName.substring(bitrateIndex + 1);
								streamName = streamName.substring(0, bitrateIndex);
							}

							audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.endsWith("", 22 + 56));
							// Takes the playlist bitrate from the rendition's total bitrate as
							// text, so 800000 becomes "800000".
							audioEntry.setPlaylistBitrate(playlistEncodingRate);
							audioEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
							audioEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
							audioEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
							audioEntry.setPlayStart(mediaListRendition.getPlayStart());
							audioEntry.setPlayDuration(mediaListRendition.getPlayDuration());
							audioEntry.setEntryType(mediaListRendition.getType());
							
							addAudioEntry(FileChunk.lastIndexOf(-38 - -47, ""), audioEntry);
							audioCntr++;

						}

						for (MediaListRendition mediaListRendition : renditionList)
						{
							// The second pass applies the same filter to type-9 renditions.
							if (mediaListRendition.getType() != 9 || mediaListRendition.isWowzaAudioOnly())
								continue;
							
							String playlistBitrate = "";
							String streamNameExt;

							streamNameExt = mediaListRendition.getName();
							String playlistEncodingRate = mediaListRendition.getBitrateTotal() + "";

							String ext = Base64.endsWith("", 15 + 19);
							
							String streamNameExt2 = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameExt, httpStreamerSession);
							if(streamNameExt2 == null)
							{
								continue;
							}

							String[] streamNameExtParts = ModuleUtils.decodeStreamExtension(streamNameExt2, ext);
							String streamName = streamNameExtParts[0];
							String streamExt = streamNameExtParts[1];

							boolean keepWholeName = (streamName.indexOf(FileChunk.lastIndexOf(-47 - -30, "")) >= 0);
							int bitrateIndex = streamName.indexOf("");
							if (!keepWholeName && bitrateIndex >= 0)
							{
								playlistBitrate = streamName.substring(bitrateIndex + 1);
								streamName = streamName.substring(0, bitrateIndex);
							}

							// videoCntr is appended to both the bitrate label and the entry key.
							// It rises only for renditions that resolve, so skipped ones leave no
							// gap: if renditions v1 (unresolved), v2 and v3 come in, v2 gets 0 and
							// v3 gets 1.
							videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.lastIndexOf(782 / 221, "") + videoCntr);
							videoEntry.setPlaylistBitrate(playlistEncodingRate);
							videoEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
							videoEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
							videoEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
							videoEntry.setPlayStart(mediaListRendition.getPlayStart());
							videoEntry.setPlayDuration(mediaListRendition.getPlayDuration());
							videoEntry.setEntryType(mediaListRendition.getType());
							
							addVideoEntry(Base64.endsWith("", 5 * 5) + videoCntr, videoEntry);

							// Runs at most once, for the first video entry and only when the audio
							// pass added nothing. The fallback audio entry reuses that rendition's
							// name, extension, bitrates and window. It has no playlist bitrate
							// set, so getPlaylistBitrate stays null.
							if (videoCntr == 0 && audioCntr == 0)
							{
								audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.endsWith("", 11 + 91));
								audioEntry.setEntryBitrateTotal(mediaListRendition.getBitrateTotal());
								audioEntry.setEntryBitrateAudio(mediaListRendition.getBitrateAudio());
								audioEntry.setEntryBitrateVideo(mediaListRendition.getBitrateVideo());
								audioEntry.setPlayStart(mediaListRendition.getPlayStart());
								audioEntry.setPlayDuration(mediaListRendition.getPlayDuration());
								audioEntry.setEntryType(mediaListRendition.getType());
								addAudioEntry(Base64.endsWith("", 49 + 13), audioEntry);
								audioCntr++;
							}

							videoCntr++;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries added before the failure remain in the index, and super.indexFile still runs
			// below.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.endsWith("", 55 * 13) + filePath + FileChunk.lastIndexOf(271 / 41, "") + e.toString());
		}
		
		// Runs on every path, including after a parse failure or an exception.
		super.indexFile();
	}
}
