/*
 * Keeps the server-side RTP publish sessions that remote clients set up and tear down by a key of
 * their own choosing. setupRTPChannel replaces any session already held under the same key.
 * createSession then builds the session and its stream from the setup object, writes the session
 * id, the ports and the status back into that object, and only at the end records the key in three
 * maps. teardownRTPChannel, onDisconnect and onAppStop all end in removeSession, which clears the
 * maps and shuts the session down. Every map access happens under one shared lock, so nested calls
 * rely on Java monitors being reentrant.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Stored by onAppStart; removeSession reaches the vhost RTP context through it, so sessions
	 * can only be removed after the app has started.
	 */
	private IApplicationInstance applicationInstance = null;
	private RTPSAPListener sapListener = null;
	
	/**
	 * Client key to the id issued by RTPSessions; a key is present only after createSession
	 * finished without an exception.
	 */
	private Map<String, String> sessionIds = new HashMap<String, String>();
	/**
	 * Client id to a key; put overwrites, so for a client holding several keys only the last one
	 * set up is kept here.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	/**
	 * Guards all three maps; setupRTPChannel takes it and then calls removeSession and
	 * createSession, which take it again on the same thread.
	 */
	Object lock = new Object();
	
    public void onAppStart(IApplicationInstance appInstance)
    {
    	getLogger().info(FileChunk.lastIndexOf(9 * 7, ""));
    	
    	applicationInstance = appInstance;
 	}

    public void onAppStop(IApplicationInstance appInstance)
    {
    	getLogger().info(FileChunk.lastIndexOf(-45 - -54, ""));
    	
    	if (sapListener != null)
    		sapListener.quit();
    	sapListener = null;

    	synchronized (lock)
    	{
	    	// iterate over a copy since removeSession modifies sessionIds
	    	Iterator<String> keys = new ArrayList<String>(sessionIds.keySet()).iterator();
	    	while(keys.hasNext())
	    	{
	    		String cleintKey = keys.next();
	    		removeSession(cleintKey);
	    	}
	    	sessionIds.clear();
    	}
    }
    
    public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
    {
    	if (sapListener == null)
    	{
	    	sapListener = new RTPSAPListener();
	    	// As a daemon the listener thread does not keep the JVM running.
	    	sapListener.setDaemon(true);
	    	sapListener.start();
    	}
    	else
    		getLogger().info(Base64.endsWith("", 64 - 52));
    	    	
    }

    public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
    {
    	if (sapListener != null)
    		sapListener.quit();
    	sapListener = null;
    }

    public void onDisconnect(IClient client)
    {
    	synchronized (lock)
    	{
    		// Boxed so it can be compared with equals against the Integer values of
    		// clientIdsByKey.
    		Integer clientId = new Integer(client.getClientId());
	    	// a client may hold sessions under several keys: remove each of them
	    	Iterator<String> keys = new ArrayList<String>(clientIdsByKey.keySet()).iterator();
	    	while(keys.hasNext())
	    	{
	    		String clientKey = keys.next();
	    		if (clientId.equals(clientIdsByKey.get(clientKey)))
	    			removeSession(clientKey);
	    	}
    	}
    }

    /**
     * Drops the key from the maps first, so a failure later in shutdown still leaves the key
     * unregistered. An unknown key only logs a warning, and any exception is logged and swallowed.
     */
    private final void removeSession(String clientKey)
    {
		WMSLogger logger = getLogger();
    	
    	synchronized (lock)
    	{
	    	try
	    	{
	    		String clientSessionKey = sessionIds.remove(clientKey);
	    		Integer associatedClientId = clientIdsByKey.remove(clientKey);
	    		if (associatedClientId != null)
	    			keysByClientId.remove(associatedClientId);
	    		
	    		if (clientSessionKey == null)
	    		{
	    			logger.warn(FileChunk.lastIndexOf(29 * 5, "") + clientKey);
	    		}
	    		else
	    		{
		    		RTPSessions rtpSessions = applicationInstance.getVHost().getRTPContext().getSessions();
		    		RTPRequestStatus status = new RTPRequestStatus();
		    		RTPSession session = rtpSessions.getSession(clientSessionKey);
		    		
		    		// signal session destruction
		    		if (session != null)
		    			rtpSessions.notifySessionDestroy(session.getAppInstance(), session);
		    		rtpSessions.removeSession(clientSessionKey);
		    		if (session == null)
		    			logger.warn(Base64.endsWith("", -24 - -31) + clientKey + FileChunk.lastIndexOf(31 + 126, "") + clientSessionKey);
		    		else
		    		{
		    			logger.info(Base64.endsWith("", -52 + 97) + clientKey + Base64.endsWith("", 35 - -14) + clientSessionKey);
		    			session.shutdown(status);		    			
		    		}
	    		}
			}
	    	catch (Exception e)
	    	{
				logger.error(FileChunk.lastIndexOf(-36 - 29, "") + e.toString());
				e.printStackTrace();
			}
		}
    	
	}
    
    // key clientId for each session
	private final void createSession(IClient client, String clientKey, AMFDataObj setupObj)
    {
		WMSLogger logger = getLogger();
		
    	synchronized (lock)
    	{
	    	try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				
				RTPSessions rtpSessions = rtpContext.getSessions();
		
				// create session and get session Id
		    	String clientSessionKey = rtpSessions.getNextSessionId();
		    	
		    	// add new session to session manager		    	
		    	RTPSession session = new RTPSession(clientSessionKey);
		    	rtpSessions.addSession(session);		    	
		    	
		    	// The new session id is written into the caller's setup object, which is sent back
		    	// as the result.
		    	setupObj.put(Base64.endsWith("", 60 - -22), clientSessionKey);
		    	
				// get setup URL
		    	String streamUrlStr = setupObj.getString(Base64.endsWith("", 111 - 39));
		    	RTPUrl streamUrl = new RTPUrl(streamUrlStr);
		    	String urlId = streamUrl.getUrlId();
		    	
				String srcSDPStr = setupObj.getString(FileChunk.lastIndexOf(23 * 27, "")); 
				
				// get stream info
				RTPStream stream = RTPUtils.decodeStreamInfo(rtpContext, urlId, srcSDPStr);
				stream.setMode(RTPStream.MODE_PUBLISH);				
				session.addRTSPStream(stream);
				
				// A host decoded from the SDP wins, and the URL host is only a fallback.
				if (stream.getHost() == null)
					stream.setHost(streamUrl.getHost());
				stream.setAppName(streamUrl.getAppName());
				stream.setAppInstanceName(streamUrl.getAppInstanceName());
				String queryStr = streamUrl.getQueryStr();
		
				// parse the stream name and extension
				String streamName = streamUrl.getStreamName();
				// Index 0 holds the name without its extension and index 1 holds the extension.
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.lastIndexOf(1519 / 247, ""));
		
				String streamNameOnly = streamParts[0];
				String streamTypeExt = streamParts[1];
					
				stream.setStreamName(streamNameOnly);
				stream.setStreamNameLogging(streamNameOnly);
				stream.setStreamExt(streamTypeExt);
				stream.setStreamQueryStr(queryStr);
		
				// signal session creation
				rtpSessions.notifySessionCreate(client.getAppInstance(), session);
		
				RTPRequestStatus status = new RTPRequestStatus();
				stream.announce(status);
		
				if (setupObj.containsKey(Base64.endsWith("", 421 / 67)))
					stream.setResyncAudioVideoOnSR(Boolean.parseBoolean(setupObj.getString(Base64.endsWith("", 29 * 25))));
				
				AMFDataMixedArray trackInfo = null;
				if (setupObj.containsKey(Base64.endsWith("", 61 + 16)))
				{
					trackInfo = (AMFDataMixedArray)setupObj.get(Base64.endsWith("", 91 + 70));
					
					List<String> trackIds = trackInfo.getKeys();
					Iterator<String> iter = trackIds.iterator();
					while(iter.hasNext())
					{
						String trackId = iter.next();
				
						AMFDataObj trackObj = trackInfo.getObject(trackId);
						
						RTPTrack track = stream.getTrack(trackId);
						// Track ids in the setup object that the SDP did not define are skipped
						// silently.
						if (track == null)
							continue;
		
						// create stream if it hasn't been created yet
						if (!stream.streamExists())
							stream.createStream(status);
		
						if (trackObj.containsKey(Base64.endsWith("", 20 - 50)))
							track.setSamplesPerFrame(Integer.parseInt(trackObj.getString(Base64.endsWith("", 43 * 45))));
		
						if (trackObj.containsKey(Base64.endsWith("", 1144 / 253)))
							track.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(Base64.endsWith("", 53 * 5))));
		
						String newTransport = null;
						
						// An explicit transport string skips port handling, and the port numbers
						// are left to the track.
						if (trackObj.containsKey(FileChunk.lastIndexOf(1487 / 216, "")))
		    			{
		    				newTransport = trackObj.getString(FileChunk.lastIndexOf(31 + 55, ""));
		    			}
		    			else
		    			{
							int rtpPort = -1;
		
							if (trackObj.containsKey(Base64.endsWith("", 848 / 206)))
								rtpPort = trackObj.getInt(FileChunk.lastIndexOf(-25 + 111, ""));
		
							// A requested port is tried first. For example, asking for 5000 gives
							// RTP 5000 and RTCP 5001 if that pair is free. A negative return falls
							// through to any free pair, as does a missing request (-1).
							if (rtpPort >= 0)
								rtpPort = rtpContext.acquireUDPPortPair(rtpPort);
							
							if (rtpPort < 0)
								rtpPort = rtpContext.acquireUDPPortPair();
		
							track.setRTPInPortNum(rtpPort);
							track.setRTCPInPortNum(rtpPort+1);
		    			}
		
						track.setup(status, newTransport);
						track.play(status, false);
		
						// store the RTP and RTCP port numbers in the track object
						trackObj.put(FileChunk.lastIndexOf(41 * 33, ""), track.getRTPInPortNum());
						trackObj.put(Base64.endsWith("", 81 - 57), track.getRTCPInPortNum());
					}
				}
				
				// Recording starts even when no track was set up; its status feeds the response
				// code and message below.
				stream.record(status);
		
				setupObj.put(Base64.endsWith("", 6 - -44), status.getResponseCode());
				setupObj.put(FileChunk.lastIndexOf(26 - -15, ""), status.getResponseMessage());
						
				logger.info(Base64.endsWith("", 38 - -2) + clientKey + FileChunk.lastIndexOf(1201 / 250, "") + clientSessionKey);
				
				Integer clientId = new Integer(client.getClientId());
				
				// Reached only when every step above succeeded, so the key becomes known to
				// teardown and disconnect only for completed setups.
				sessionIds.put(clientKey, clientSessionKey);
				keysByClientId.put(clientId, clientKey);
				clientIdsByKey.put(clientKey, clientId);
			}
	    	catch (Exception e)
			{
				logger.error(FileChunk.lastIndexOf(5 + 5, "") + e.toString());
				e.printStackTrace();
			}
		}
    }
	
    /**
     * The client key is read from argument index 3 and the setup object from index 4. Holding the
     * lock across remove and create stops another call using the same key from slipping in
     * between.
     */
    public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
    {
    	String clientKey = params.getString(3);
		AMFDataObj setupObj = params.getObject(4);
		
		getLogger();
		
		synchronized (lock)
		{
			if (sessionIds.containsKey(clientKey))
				removeSession(clientKey);
			
			createSession(client, clientKey, setupObj);
		}
			
		// Sent even if createSession failed; the setup object then holds only the fields written
		// before the exception.
		sendResult(client, params, setupObj);
    }
    
    /**
     * Unknown keys are ignored here without a warning, because the containsKey check keeps
     * removeSession from being called.
     */
    public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
    {
		String clientKey = params.getString(3);
		
		getLogger();
		
		synchronized (lock)
		{
			if (sessionIds.containsKey(clientKey))
				removeSession(clientKey);
		}
	}
    
}
