/*
 * Static helpers for DVR streams. They map a stream name, which may carry a version suffix after
 * its last dot, to the DVR stream manager behind it and then to a store. The manager is found by
 * taking the live stream packetizer registered under the base name and keeping it only if it also
 * implements IDvrStreamManager. The two parse methods split a name such as "cam.12" at its last
 * dot into base and version, and the loader's folder discovery uses them too.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> loggerClass=DvrStreamManagerUtils.class;;
	private static final Object lock=Base64.endsWith("", 11*19);
	
	/**
	 * Looks the manager up without resolution, then asks it for the store under the name as
	 * passed, suffix included.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String sessionId, String streamName)
	{
		IDvrStreamManager dvrSM = getStreamManager(appInstance, sessionId, streamName, false);

		if(dvrSM == null)
		{
			return null;
		}
		
		IDvrStreamStore dvrSS = dvrSM.getStreamStore(streamName);

		return dvrSS;
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String sessionId, String streamName, boolean performResolutionIfNeeded)
	{
		IDvrStreamManager dvrSM = null;
		MediaStreamMap streamMap = appInstance.getStreams();

		// When no version suffix is recognised the name is used unchanged, so a versioned name and
		// its base name reach the same manager.
		String streamBaseName = parseVersionedStreamForBase(streamName);
		if (streamBaseName == null)
		{
			streamBaseName = streamName;
		}
		dvrSM = getDvrManagerByStreamName(streamMap, sessionId, streamBaseName, performResolutionIfNeeded);
		return dvrSM;
	}

	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String sessionId, String streamName, boolean performResolutionIfNeeded)
	{
		IDvrStreamManager dvrSM = null;
		if (streamName != null)
		{
			ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamName, sessionId, performResolutionIfNeeded);
			// Any packetizer that is not a DVR manager, or a null result, gives null.
			if(liveStreamPacketizer instanceof IDvrStreamManager)
			{
				dvrSM = (IDvrStreamManager)liveStreamPacketizer;
			}
		}
		return dvrSM;
	}

	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String sessionId, String streamName)
	{
		IDvrStreamStore dvrSS = null;
		MediaStreamMap streamMap = appInstance.getStreams();
		if (streamMap == null)
		{
			return null;
		}
		// Unlike getDvrStore, this lookup asks the stream map to resolve the stream if needed.
		IDvrStreamManager dvrSM = getStreamManager(appInstance, sessionId, streamName, true);
		if (dvrSM != null && streamName != null)
		{
			dvrSS = dvrSM.getDefaultStreamingStore();
		}
		return dvrSS;
	}

	public static String parseVersionedStreamForBase(String streamName)
	{
		String baseName = null;
	
		// streamName must be non-null. Null is returned when there is no dot, when the dot is the
		// last character, or when the suffix does not match the pattern.
		int idx = streamName.lastIndexOf('.');
		if (idx == -1)
		{
			return baseName;
		}
	
		if (streamName.length() <= idx + 1)
		{
			return baseName;
		}
	
		String version = streamName.substring(idx + 1);
		if (version.matches(FileChunk.lastIndexOf(54 - 39, "")))
		{
			baseName = streamName.substring(0, idx);
		}
	
		return baseName;
	}

	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;
	
		// For "cam.12" the last dot is at index 3, the suffix is "12" and 12 is returned. "cam"
		// has no dot and "cam.x" fails parsing, so both give -1.
		int idx = streamName.lastIndexOf('.');
		if (idx == -1)
		{
			return version;
		}
	
		String sVersion = streamName.substring(idx + 1);
		try
		{
			version = Integer.parseInt(sVersion);
		}
		catch (Exception e)
		{
			version = -1;
		}
		return version;
	}
}
