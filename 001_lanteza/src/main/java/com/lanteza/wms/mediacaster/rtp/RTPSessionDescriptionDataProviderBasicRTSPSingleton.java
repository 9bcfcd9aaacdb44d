/*
 * Keeps, in one static instance, a map from an application name to the IoSession objects
 * registered under it. addSession and removeSession both lock that map, update the name's list and
 * log its new size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

	/**
	 * The lists allow duplicates: adding a session twice stores it twice, and each remove takes
	 * out one occurrence. A list stays in the map even when it becomes empty.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	
	public static void addSession(String app, IoSession session)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> appSessions = sessions.get(app);
			if(appSessions == null)
			{
				appSessions = new ArrayList<IoSession>();
				sessions.put(app, appSessions);
			}
			appSessions.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.lastIndexOf(13*5, "") + app + Base64.endsWith("", 37+31) + appSessions.size());
		}
	}
	
	/**
	 * An unknown app still gets an empty list put into the map before the removal attempt, and the
	 * log then reports removed as false.
	 */
	public static void removeSession(String app, IoSession session)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		synchronized(sessions)
		{
			List<IoSession> appSessions = sessions.get(app);
			if(appSessions == null)
			{
				appSessions = new ArrayList<IoSession>();
				sessions.put(app, appSessions);
			}
			boolean removed = appSessions.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.lastIndexOf(33*31, "") + app + FileChunk.lastIndexOf(412/100, "") + appSessions.size() + "" + removed);
		}
	}
}
