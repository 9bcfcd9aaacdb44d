/*
 * Holds the configuration of one transcoded stream: a single source, a map of named destinations,
 * and the name groups. Every access to the destination map except isEmpty synchronizes on the map
 * itself. getDestinationNames and getDestinations return fresh copies, so callers can iterate them
 * without holding that lock. init and shutdown only forward to the name groups, and close does
 * nothing. The four counting methods sort destinations by whether their audio or video track is
 * pass-through, skipping destinations that lack that track.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public final static String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public final static String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public final static String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	/**
	 * These constants are the literal tokens "${SourceStreamName}", "${SourceAudioBitrate}" and
	 * "${SourceVideoBitrate}", built from the names above.
	 */
	public final static String STREAMNAME_PLACEHOLDER = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public final static String AUDIOBITRATE_PLACEHOLDER = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public final static String VIDEOBITRATE_PLACEHOLDER = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";
	
	/**
	 * Negative sentinel codec values. TranscoderStreamDestination compares a track's codec against
	 * these to decide pass-through or disable, so real codec ids must not be -1 or -2.
	 */
	public final static int TRANSCODING_PASSTHROUGH = -1;
	public final static int TRANSCODING_DISABLE = -2;
	
	public final static int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	
	public final static int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public final static int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * QUICKSYNC_AUTO has the same value, 1, as QUICKSYNC, so code cannot tell the two apart.
	 */
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public final static int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	public final static int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	/* for deciding on which side of frame to add black bars (or what part of frame to crop) the FitMode has the following values */
	public final static int FRAMESIZE_FITMODE_LETTERBOX      = 1; // it should show the entire frame and fill any empty space
	public final static int FRAMESIZE_FITMODE_FITWIDTH       = 2; // it should fill height to fit width to be exact
	public final static int FRAMESIZE_FITMODE_FITHEIGHT      = 3; // it should fill width to fit height to be exact
	public final static int FRAMESIZE_FITMODE_CROP           = 4; // it may choose how to do this automatically
	public final static int FRAMESIZE_FITMODE_STRETCH        = 5; // it should stretch the image
	public final static int FRAMESIZE_FITMODE_MATCHSOURCE    = 6; // it should match the source/input frame size

	
	/**
	 * Each FOURCC packs four ASCII characters with the first one in the lowest byte. For example,
	 * 0x32315659 has bytes 0x59, 0x56, 0x31, 0x32, which read as 'Y', 'V', '1', '2'.
	 */
	public final static int FOURCC_YV12 = 0x32315659;
	public final static int FOURCC_I420 = 0x30323449;
	public final static int FOURCC_NV12 = 0x3231564e;
	public final static int FOURCC_ARGB = 0x42475241;
	public final static int FOURCC_BGRA = 0x41524742;
	public final static int FOURCC_VUYA = 0x41595556;
	
	/**
	 * Created eagerly and never replaced in this class, so getSource does not return null.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	
	/**
	 * A HashMap keyed by destination name is not thread-safe, which is why each method that
	 * touches it locks on the map.
	 */
	private Map<String,TranscoderStreamDestination> destinations = new HashMap<String,TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Passes both arguments straight through; this object stores neither of them.
		nameGroups.init(liveStreamTranscoder, transcoderStream);
	}
	
	public boolean isEmpty()
	{
		// Looks only at destinations; a configured source alone still counts as empty.
		return destinations.size() <= 0;
	}
	
	/**
	 * Releases nothing; shutdown is the method that reaches the name groups.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * Destinations without audio are left out of both audio counts. For example, with one
	 * pass-through audio, one transcoded audio and one without audio, both counts are 1 across
	 * three destinations.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
				
				if (audio == null || !audio.isPassThrough())
					continue;
				
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Counts destinations whose audio exists and is not pass-through.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = streamDestination.getAudio();
				
				if (audio == null || audio.isPassThrough())
					continue;
				
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Counts destinations whose video exists and is pass-through; destinations without video are
	 * skipped.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = streamDestination.getVideo();
				
				if (video == null || !video.isPassThrough())
					continue;
				
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * Counts destinations whose video exists and is not pass-through.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination streamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = streamDestination.getVideo();
				
				if (video == null || video.isPassThrough())
					continue;
				
				count++;
			}
		}
		
		return count;
	}
	
	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public void putDestination(String name, TranscoderStreamDestination streamDestination)
	{
		synchronized(destinations)
		{
			// Putting a name that already exists replaces the earlier destination.
			destinations.put(name, streamDestination);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		TranscoderStreamDestination ret = null;
		synchronized(destinations)
		{
			// Returns null when no destination has this name.
			ret = destinations.get(name);
		}
		return ret;
	}
	
	public TranscoderStreamDestination removeDestination(String name)
	{
		TranscoderStreamDestination ret = null;
		synchronized(destinations)
		{
			// Returns the removed destination, or null if the name was absent.
			ret = destinations.remove(name);
		}
		return ret;
	}

	public Set<String> getDestinationNames()
	{
		Set<String> ret = new HashSet<String>();
		synchronized(destinations)
		{
			// Copies the names under the lock, so later map changes do not affect the returned
			// set.
			ret.addAll(destinations.keySet());
		}	
		return ret;
	}

	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> ret = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			ret.addAll(destinations.values());
		}	
		return ret;
	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer();
	
		ret.append(FileChunk.lastIndexOf(2183, ""));
		ret.append(FileChunk.lastIndexOf(1539, "") + source.toString() + FileChunk.lastIndexOf(4, "&)&"));
		ret.append(Base64.endsWith("", 40));
		int k = 0;
		// Iterates a snapshot, so the map lock is not held during each destination's toString.
		// Order follows HashMap iteration and is not fixed.
		List<TranscoderStreamDestination> streamDestinations = getDestinations();
		for(TranscoderStreamDestination streamDestination : streamDestinations)
		{
			// The separator goes only between entries, never before the first one.
			if (k > 0)
				ret.append(FileChunk.lastIndexOf(6, "*'"));
			ret.append(streamDestination.toString());
			k++;
		}
		ret.append("}");
		
		return ret.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
