/*
 * Keeps renditions in a list whose order is the playlist order. Each entry stores its own list
 * position and bitrate key, so lookups by bitrate are linear scans using String equality. The list
 * methods synchronize on the playlist, while the audio and entry fields are plain setters and
 * getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate playlist for a manifest: its video renditions in playlist order, keyed
 * by the bitrate they are listed under, the audio rendition's stream name and bitrate, and the
 * bitrates and type of the first rendition as the playlist states them.
 */
public class SmoothStreamingLivePlaylist
{
	private List<SmoothStreamingLivePlaylistEntry> entries = new ArrayList<SmoothStreamingLivePlaylistEntry>();

	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public SmoothStreamingLivePlaylist()
	{
	}

	public synchronized boolean contains(String bitrate)
	{
		// A null bitrate never matches, because get returns null for it.
		return get(bitrate) != null;
	}

	// adds the entry under bitrate (replacing the one listed under it)
	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// The entry is stamped with the key first, so get and getBitrates report it under this
		// bitrate.
		entry.setBitrate(bitrate);
		SmoothStreamingLivePlaylistEntry existing = get(bitrate);
		if (existing != null)
		{
			// Replacing keeps the old position: the new entry takes the old index and slot, and
			// the list length does not change.
			int index = entries.indexOf(existing);
			entry.setIndex(index);
			entries.set(index, entry);
		}
		else
		{
			// A new bitrate is appended, with its index equal to its position in the list.
			entry.setIndex(entries.size());
			entries.add(entry);
		}
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		// Matches on the entry's current bitrate, so after remapBitrates the old key no longer
		// finds the entry.
		if (bitrate == null)
			return null;
		for (SmoothStreamingLivePlaylistEntry entry : entries)
		{
			// If two entries carry the same bitrate, the earlier one is returned.
			if (bitrate.equals(entry.getBitrate()))
				return entry;
		}
		return null;
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		// An out-of-range index returns null instead of throwing.
		if (index < 0 || index >= entries.size())
			return null;
		return entries.get(index);
	}

	// the bitrates the entries are listed under, in playlist order
	public synchronized List<String> getBitrates()
	{
		List<String> ret = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries)
			ret.add(entry.getBitrate());
		return ret;
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries)
			ret.add(entry.getStreamName());
		return ret;
	}

	// lists each entry whose bitrate is a key of bitrateMapping under the mapped bitrate
	public synchronized void remapBitrates(Map<String, String> bitrateMapping)
	{
		if (bitrateMapping == null)
			return;
		for (SmoothStreamingLivePlaylistEntry entry : entries)
		{
			// Each entry is mapped once in a single pass. If the mapping sends one bitrate to a
			// second and the second to a third, an entry at the first ends at the second, not the
			// third. Entries whose bitrate is not a key keep it.
			String newBitrate = bitrateMapping.get(entry.getBitrate());
			if (newBitrate != null)
				entry.setBitrate(newBitrate);
		}
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
