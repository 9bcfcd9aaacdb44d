/*
 * Serves Smooth Streaming HTTP requests that arrive as request messages on MINA sessions, sending
 * each to the manifest, media fragment or client access policy handler by the ending of its path.
 * The manifest handler resolves the application and stream, checks that the live, DVR or VOD
 * source can serve, creates a session and fills placeholders in the manifest text, including the
 * session id. The fragment handler finds that session again through the id in the fragment URL and
 * takes the bytes from a DVR store, the VOD index or a live packetizer. When a source exists but
 * has nothing to serve yet, the request is parked on the connection's RtmpSessionInfo, and service
 * re-runs it on messages of type 3 until requestTimeout. The same type 3 pass also closes idle or
 * stalled connections. DVR chunks can be rebuilt as atom trees, so their index, start time and
 * read-ahead entries match what the client expects.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
    private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;

    /**
     * Static switch shared by every adapter instance; when true, canHandle, onManifest and
     * onISMVData log or print request paths, whole manifests and byte counts.
     */
    public static boolean doDebug = false;

    /**
     * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
     * file again; text read at t=10000 is reused by requests up to t=15000 and refreshed after
     * that.
     */
    public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
 
    /**
     * Path template for the policy file; init may replace it from properties, and
     * getClientAccessPolicyFile expands variables in it once and stores the result back here, as
     * tracked by clientAccessPolicyResolved.
     */
    protected String clientAccessPolicyPath = FileChunk.lastIndexOf(251 / 56, "");
    protected boolean clientAccessPolicyResolved = false;
    /**
     * Time of the last read attempt on an existing policy file, or -1 before any; it is not
     * updated while the file is missing, so a missing file is looked for on every request.
     */
    protected long lastClientAccessPolicyRead = -1;
    /**
     * Cached policy text; stays null until a read succeeds and keeps its old value if a later read
     * fails or the file disappears.
     */
    protected String clientAccessPolicyStr = null;
       
    /**
     * Milliseconds a parked request may keep being retried by service, counted from the request's
     * creation time, before it is dropped with 404.
     */
    protected int requestTimeout = 12000;
    /**
     * Idle milliseconds after which a connection that asked to close on idle is closed by service.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle milliseconds allowed on a persistent connection, and also the longest time a queued
     * write may go without shrinking before service closes the connection.
     */
    protected int tcpKeepAliveTimeout = 5000;
    
    /**
     * Per-session request tracking, used only when non-null; every access is synchronized on the
     * map itself, both in onISMVData and in dumpDebugRequests.
     */
    private Map<String, DebugSession> debugSessions = null;
    private DebugThread debugThread = null;

    // Query String Parameters
    protected String playStartQueryParameter = Base64.endsWith("", 913 / 131);
    /**
     * Names of the query parameters that override a session's play start and duration; init can
     * rename them, and onManifest writes these names into the manifest text in place of
     * placeholders.
     */
    protected String playDurationQueryParameter = Base64.endsWith("", 95 - 9);

    protected int smoothPlayReadyH264ClearSize = 5;

    /**
     * The debug thread is started only when debugSessions is already non-null at construction.
     */
    public HTTPStreamerAdapterSmoothStreamer()
    {
    	if(debugSessions != null)
    		debugThread.start();
    }
    
    @Override
    public void init()
	{
        super.init();
                
        // Replaces the inherited dvrPlayerAdapter with the Smooth Streaming variant; onManifest
        // casts it back to DvrPlayerAdapterSmoothStreaming to build absolute and multi-bitrate
        // playlists.
        this.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
        
        boolean dvrDebug = getProperties().getPropertyBoolean(Base64.endsWith("", 1625 / 249), dvrPlayerAdapter.isDebug());
        this.dvrPlayerAdapter.setDebug(dvrDebug);
        
        boolean mbrDebug = getProperties().getPropertyBoolean(FileChunk.lastIndexOf(29 * 35, ""), dvrPlayerAdapter.isMbrDebug());
        this.dvrPlayerAdapter.setMbrDebug(mbrDebug);

        // client access policy settings
        clientAccessPolicyPath = properties.getPropertyStr(FileChunk.lastIndexOf(7 * 29, ""), clientAccessPolicyPath);

		// Timeouts are plain integers in milliseconds, compared in service against differences of
		// System.currentTimeMillis values.
		requestTimeout = getProperties().getPropertyInt(FileChunk.lastIndexOf(88 - 30, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.endsWith("", 17 - -37), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.lastIndexOf(766 / 223, ""), tcpKeepAliveTimeout);
				
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.lastIndexOf(940 / 195, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.endsWith("", 91 + 101), playDurationQueryParameter);		
	}
	
    @Override
    public boolean canHandle(String path)
    {
		int pos = path.indexOf("");
		if (pos >= 0)
			path = path.substring(0, pos);
		
		boolean canHandle = super.canHandle(path);
		if (doDebug)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 23 + 114)+path+FileChunk.lastIndexOf(-8 - 63, "")+canHandle);
    	
		return canHandle;
    }
    
    /**
     * Builds one line per tracked request across all debug sessions while holding the map lock,
     * then prints the text after the lock is released, so printing never blocks fragment handling.
     */
    public void dumpDebugRequests()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(FileChunk.lastIndexOf(61 * 7, ""));
       	synchronized(debugSessions)
       	{
       		for(String sessionId : debugSessions.keySet())
       		{
       			DebugSession ds = debugSessions.get(sessionId);
       			if(ds == null)
       				continue;
       			
       			for(String s : ds.requests.keySet())
       			{
       				DebugRequest dr = ds.requests.get(s);
       				sb.append(Base64.endsWith("", 484 / 115)+sessionId+""+s+""+dr.fragmentType + "\n");
       			}
       		}
       	}
    	
       	if(sb.length() > 0)
    		System.out.println(sb.toString());
    }
    
    /**
     * Entry point for every request message on a MINA session. Messages of type 3 are handled
     * without reading a path: they re-run any request parked on the RtmpSessionInfo and otherwise
     * enforce idle and stalled-write limits; any other type goes straight to serviceMsg. The
     * RtmpSessionInfo attribute must already be set on the session.
     */
    public void service(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
    {
    	// One timestamp is taken per call and passed down, so all timeout checks and session
    	// touches in this pass agree.
    	long now = System.currentTimeMillis();
   
    	if (requestMsg.getType() == 3)
    	{
    	
	    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 99 - 20));
			// Taking the pending request also clears it; if the handler still cannot finish it,
			// onManifest or onISMVData parks it anew, and isPendingRequest then reports that.
			RtmpRequestMessage inputMsg = sessionInfo.getAndClearPendingRequest();
			if (inputMsg != null)
			{
				serviceMsg(now, session, inputMsg, responseMsg);
				
				// Gives up on a request still pending after the retry once it is older than
				// requestTimeout; with the default 12000, a fragment first asked for at t=0 gets
				// 404 on the first retry after t=12000.
				if (sessionInfo.isPendingRequest())
					if (now - inputMsg.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 9 * 43) + requestTimeout);
	 					sessionInfo.getAndClearPendingRequest();
						responseMsg.setResponseCode(404);
					}
			}
			else
			{
				// No request is parked, so this pass only checks the connection: idle time comes
				// from MINA's last I/O time, and progress comes from the bytes still queued for
				// writing.
				long timeSinceLastIO = now-session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean didClose = false;
				if (bytesToWrite <= 0)
				{
					// Nothing is queued, so the stalled-write tracking is reset to -1 and the next
					// queued write starts a fresh measurement.
					sessionInfo.setLastBytesToWriteBytes(-1);
					
					if (sessionInfo.isCloseOnIdle()) 
					{
						// close the idle connection once tcpTimeToLive has passed
						if (timeSinceLastIO >= tcpTimeToLive)
						{
							// didClose is not set on this path, so the HTTP sessions below are
							// still touched after this close.
							session.close();
						}
					}
					else
					{
						// Persistent connections get the longer tcpKeepAliveTimeout; with the
						// defaults 500 and 5000, a connection idle for 2 seconds is closed only if
						// it asked to close on idle.
						if (timeSinceLastIO >= tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
				}
				else
				{
					// A request in progress, but not making write progress for over an interval equal to the keepAlive setting will close connection.
	
					long prevBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					// The stored timecode moves only when the queued byte count changes, so the
					// check below measures time since the last progress. Example: 30000 bytes
					// queued at t=0 and still 30000 at t=6000 exceeds the default 5000 and closes
					// the connection, while 20000 at t=3000 would have restarted the clock.
					long lastIOTime = sessionInfo.getLastBytesToWriteTimecode();
					if (prevBytesToWrite != -1 && prevBytesToWrite == bytesToWrite)
					{
						if ((now-lastIOTime) > tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
	    		// Skipped after a keep-alive or stalled-write close, so sessions tied to a
	    		// connection that was just closed are not kept alive.
	    		if (!didClose) 
	    		{
	    			// this keeps the associate HTTP session alive as long as we are making write progress.
	    			Set<IHTTPStreamerSession> httpSessions = sessionInfo.getHTTPSession();
	    			for(IHTTPStreamerSession httpSession : httpSessions)
	    				httpSession.touch(now);
	    		}
			}
    	}
    	else
    	{
    		serviceMsg(now, session, requestMsg, responseMsg);
    	}
    }
    
	/**
	 * Wraps the message in HTTP request and response objects, records whether this connection
	 * should close when idle, and sends the request on by path ending; the first matching ending
	 * wins, and a path matching none leaves the response untouched. Any exception from a handler
	 * is logged and swallowed, so the response keeps whatever status it had.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMsg)
    {
    	try
    	{
        	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.lastIndexOf(354 / 53, ""));
        	
    		String path = requestMessage.getPath();
    		
    		int pos = path.indexOf("");
    		if (pos >= 0)
    			path = path.substring(0, pos);
    		
    		HTTPStreamerRequest request = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse response = new HTTPStreamerResponse(responseMsg);
			
			IVHost vhost = requestMessage.getVHost();
    		
    		// closeOnIdle is recomputed on every request from the connection header, compared
    		// ignoring case; a missing header gives false, so service then applies
    		// tcpKeepAliveTimeout.
    		String connectionHeader = request.getHeader(FileChunk.lastIndexOf(7 * 49, ""));
    		
    		boolean closeOnIdle = false;
    		
    		if (connectionHeader != null)
    			if (connectionHeader.equalsIgnoreCase(FileChunk.lastIndexOf(1463 / 236, "")))
    				closeOnIdle = true;
    		
    		sessionInfo.setCloseOnIdle(closeOnIdle);
    		
    		// Two different endings both lead to fragment handling.
    		if (path.endsWith(FileChunk.lastIndexOf(49 * 27, "")))
    		{
    			onManifest(now, session, vhost, request, response);
    		}
    		else if (path.endsWith(Base64.endsWith("", 64 - 50))
    		|| path.endsWith(Base64.endsWith("", 3 * 29)))
    		{
    			onISMVData(now, session, vhost, request, response);
    		}
    		else if (path.endsWith(Base64.endsWith("", 38 + 3)))
    		{
    			onClientAccessPolicy(now, session, vhost, request, response);
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(45 * 27, "") + e.toString());
    		e.printStackTrace();
    	}
    }

	/**
	 * Expands variables in the path template only once, with replacements taken from the vhost's
	 * name and home path, and stores the expanded string back in clientAccessPolicyPath. While
	 * vhost is still null, the template is used unexpanded and expansion is tried again on the
	 * next call. A new File is returned each time, so the caller checks existence afresh.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved && vhost != null)
		{
			Map<String,String> replacements = new HashMap<String,String>();
			replacements.put(Base64.endsWith("", 422 / 71), vhost.getName());
			replacements.put(Base64.endsWith("", 37 - -14), vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, replacements);
			clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy text from a cache refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds, and answers 404 when the cache is null or
	 * empty. Read errors are ignored, so a failed refresh keeps serving the previous text.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			boolean gotClientAccessPolicy = true;
			
			// Reads when nothing is cached yet or when the last read is older than the refresh
			// interval.
			if (clientAccessPolicyStr == null || (now-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();

				if (clientAccessPolicyFile.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer policyStrBuf = new StringBuffer();
						br = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String line = null;
						// readLine strips each line ending and a newline is appended after every
						// line, so the cached text has uniform line endings and always ends with a
						// newline.
						while((line = br.readLine()) != null)
							policyStrBuf.append(line+"\n");
						clientAccessPolicyStr = policyStrBuf.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						try
						{
							if (br != null)
								br.close();
						}
						catch (Exception e){}
					}
					
					// Set even when the read threw; with an earlier cache the next attempt waits
					// for the interval, while a null cache is retried on every request anyway.
					lastClientAccessPolicyRead = now;
				}
			}
			
			if (clientAccessPolicyStr == null)
				gotClientAccessPolicy = false;
			else if (clientAccessPolicyStr.length() == 0)
				gotClientAccessPolicy = false;
			
			try
			{
				if (gotClientAccessPolicy)
				{
					response.setHeader(Base64.endsWith("", 41 * 9), "");
					response.setHeader(Base64.endsWith("", 1313 / 244), "");
					response.setHeader(Base64.endsWith("", 19 * 43), "");
					// getBytes uses the platform default charset, so how non-ASCII policy text is
					// encoded depends on the server's settings.
					response.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					response.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 377 / 65) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(76 + 120, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged, or, when there is none, a fresh session filled only
	 * from the request, so resolveStreamName always receives a session. The fresh one is not
	 * passed to the base createSession, and callers use it only for the single call.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest request)
	{
		IHTTPStreamerSession retSession = httpSession;
		if(retSession == null)
		{
			retSession = new HTTPStreamerSessionSmoothStreamer();
			if(request != null)
				retSession.extractHTTPRequestInfo(request);
		}
		
		return retSession;
	}
	
	/**
	 * Builds a session from the request headers, records the requested stream's domain string,
	 * then hands it to the base createSession with the given id; onManifest passes null, and
	 * onISMVData passes the id taken from the fragment URL.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest request, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(request);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
   	/**
   	 * Answers a manifest request: it resolves the application and stream, checks that the live,
   	 * DVR or VOD source can serve, creates a new session, runs the access checks, builds the
   	 * manifest text and fills its placeholders. Any break out of checkSession, or any exception,
   	 * leaves requestComplete false; the request is then parked for retry when canPlayDvr was
   	 * cleared and answered with 404 otherwise.
   	 */
   	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
    {
		// requestComplete marks that some response, including 403 or a redirect, was written;
		// canPlayDvr is cleared wherever a source exists but is not ready yet, for live sources as
		// well as DVR.
		boolean requestComplete = false;
		boolean canPlayDvr = true;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.lastIndexOf(708 / 186, ""));
    	
		// Every early exit uses break checkSession, so control always reaches the final status
		// logic after the block.
		checkSession:
		{
    	try
    	{
        	// The header holds the URL-encoded request path; without it nothing is done and the
        	// request ends as 404.
        	String value = request.getHeader(Base64.endsWith("", -45 - 59));
    		if (value != null)
    		{
    			String urlPath = HTTPStreamerUtils.urlDecode(value);
				if (doDebug)
					System.out.println(FileChunk.lastIndexOf(3 * 25, "")+urlPath);
    			
    			SmoothStreamingURL smoothURL = new SmoothStreamingURL(urlPath, true);
    			String appName = smoothURL.getAppName();
    			String appInstanceName = smoothURL.getAppInstanceName();
    			String streamName = smoothURL.getStreamName();
    			String queryStr = smoothURL.getQueryStr();
    			// Query parameters are split into a map; the play start and duration entries are
    			// later removed from it before it is reassembled into the rewritten query string.
    			Map<String, String> queryStrParams = HTTPUtils.splitQueryStr(queryStr);
    			
    			// A null context only logs and falls through to 404, without retry.
    			IHTTPStreamerApplicationContext ctx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
    			if (ctx == null)
    			{
    				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(43 + 77, "")+urlPath+FileChunk.lastIndexOf(37 - 2, "")+appName+""+appInstanceName);
    			}
    			else
    			{
    				HTTPStreamerApplicationContextSmoothStreamer appCtx = null;
    				// appCtx stays null for other context types; here it only supplies the live
    				// minimum start duration, where null selects 20000.
    				if (ctx instanceof HTTPStreamerApplicationContextSmoothStreamer)
    					appCtx = (HTTPStreamerApplicationContextSmoothStreamer)ctx;

    				IApplicationInstance appInstance = ctx.getAppInstance();
    				setThreadContext(appInstance);
    				
    				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
    				
    				boolean isLive = this.isLive(appInstance);
    				boolean isRepeater = this.isRepeater(appInstance);
					boolean isDvrRepeater = this.isDvrRepeater(appInstance);

    				// A DVR query parameter switches the whole request to DVR stores, and repeater
    				// resolution then follows isDvrRepeater instead of isRepeater.
    				boolean hasDvrQueryParam = isDvr(queryStrParams);
    		
    				// dvrVersions is filled while versions are chosen during the readiness checks,
    				// and is stored in the session's DvrSessionInfo together with the playlist
    				// request and the alignment id.
    				Map<String, String> dvrVersions = new HashMap<String, String>();
    				DvrPlaylistRequest dvrPlaylistRequest = null;
        			DvrMbrPlaylistAlignment playlistAlignment = null;
					String dvrId = determineDvrId(hasDvrQueryParam, isDvrRepeater);

    				// resolveStreamName needs a session, so a temporary one is built from the
    				// request; a null resolvedName skips all work and ends in 404.
    				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, streamName);
    				
    				if (streamNameParts.resolvedName != null)
    				{
    					ILiveStreamPacketizer liveStreamPacketizer = null;
    					SmoothStreamingLivePlaylist livePlaylist = null;
    					boolean isPlaylist = false;
    					if(hasDvrQueryParam)
    					{
    						// Content type 2 marks a source whose stream name is parsed as a live
    						// playlist of several bitrates; any other type is checked as a single
    						// stream.
    						isPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
    						
    						if(isPlaylist)
    						{
    							// multi-bitrate
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(ctx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
								// A playlist that cannot be parsed is logged and answered with
								// 404, not retried.
								if(livePlaylist == null)
								{
		    						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 60 + 45)+urlPath);
									break checkSession;
								}
								
								boolean isPlaylistReady = true;
								
								// Each bitrate of the playlist is checked in turn; a missing
								// manager or store marks the playlist not ready, but the loop goes
								// on, so repeats are started for all bitrates in one pass.
								List<String> bitrateList = livePlaylist.getBitrates();
								List<Long> bitrateLongList = bitratesToLongs(bitrateList);
								Iterator<String> bitrateItr = bitrateList.iterator();

								List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
								while(bitrateItr.hasNext())
								{
   									String bitrateStr = bitrateItr.next();
   									SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrateStr);
   									
   									HTTPStreamerStreamNameParts bitrateStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
   									// A bitrate whose name does not resolve ends the loop early,
   									// and later bitrates are then not checked.
   									if(bitrateStreamNameParts.resolvedName == null)
	    								break;
   									
   									// For a DVR repeater the repeat is started before the manager
   									// lookup, so a manager missing on this pass counts as not yet
   									// available and the request is retried.
   									if (isDvrRepeater)
   										this.startDvrRepeat(ctx, bitrateStreamNameParts.repeaterName);
   									
   									String streamName1 = bitrateStreamNameParts.resolvedName;
   									// The readiness checks pass true as the last argument, while
   									// manifest building and fragment lookups pass false.
   									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, true);
   									if(dvrStreamManager == null)
	    							{
   										// Only a DVR repeater clears canPlayDvr, so only its
   										// request is parked; for a local DVR stream a missing
   										// manager is logged and the request ends in 404.
   										if(isDvrRepeater)
   											canPlayDvr = false;
   										else
       	       								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 17 - -12), Base64.endsWith("", 27 - -53), urlPath, streamName1));
       	       								
   										isPlaylistReady = false;
	    								continue;
	    							}
								
   									String version = determineDvrStreamVersion(dvrVersions, dvrStreamManager, streamName1);
   									
   									// The store for the chosen version must already exist; as with
   									// the manager, only a DVR repeater waits for it.
   									IDvrStreamStore dvrStoreStream = dvrStreamManager.getStreamStore(version);
   									if(dvrStoreStream == null)
   									{
   										if(isDvrRepeater)
   											canPlayDvr = false;
   										else
       	       								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 854 / 188), FileChunk.lastIndexOf(-27 - -42, ""), urlPath, version));
       	       								
   										isPlaylistReady = false;
   										continue;
   									}
   									
   									streamStores.add(dvrStoreStream);
								}

								if (!isPlaylistReady)
									break checkSession;

								// The playlist request is built once from all bitrate stores and
								// the query parameters, and the readiness check below uses it.
								if (dvrPlaylistRequest == null)
    							{
	   								dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(ctx, streamStores, queryStrParams);
    							}
								
								// A playlist that is not ready yet parks the request, whether or
								// not the source is a repeater.
								if (!this.dvrPlayerAdapter.isPlaylistReady(streamStores, dvrPlaylistRequest))
								{
									canPlayDvr = false;
									isPlaylistReady = false;
								}
								
								if (!isPlaylistReady)
									break checkSession;
								
   								// The alignment maps chunk indexes across the bitrate stores, with
   								// the bitrates given as numbers in playlist order; its id is kept
   								// in the session, and fragment requests obtain it again through
   								// getPlaylistAlignment.
   								if (playlistAlignment == null)
								{
		 							playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(bitrateLongList, streamStores);
								}
    						}
    						else
    						{
    							// Single-stream DVR goes through the same checks as one playlist
    							// bitrate above, but every failure ends the block at once.
    							if(streamNameParts.resolvedName == null)
    								break checkSession;
    		
    							if (isDvrRepeater)
    								this.startDvrRepeat(ctx, streamNameParts.repeaterName);
    							
    							String streamName1 = streamNameParts.resolvedName;
    							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, true);
    							if(dvrStreamManager == null)
    							{
        							if(isDvrRepeater)
        							{   
        								canPlayDvr = false;
        								break checkSession;
    								}
        							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(35 * 19, ""), Base64.endsWith("", 25 * 21), urlPath, streamName1));
        							
    								break checkSession;
    							}
    								
    							String version = determineDvrStreamVersion(dvrVersions, dvrStreamManager, streamName1);
    									
    							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
    							if(dvrStreamStore == null)
    							{
    								if(isDvrRepeater)
    								{   
    									canPlayDvr = false;
    									break checkSession;
    								}
    								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 126 - 53), FileChunk.lastIndexOf(76 + 70, ""), urlPath, version));
        							
    								break checkSession;
    							}
       						
    							if (dvrPlaylistRequest == null)
 	    							dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(ctx, dvrStreamStore, queryStrParams);
    										
    							if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
    							{
    								canPlayDvr = false;
    								break checkSession;
    							}
    						}
    					}
    					else if (isLive)
    					{
        					// Live readiness needs a packetizer for each stream from the
        					// application's stream map, looked up with the adapter's packetizer
        					// name, and each packetizer must pass testPlaylistDuration with
        					// minPlaylistStartDuration.
        					MediaStreamMap streamMap = appInstance.getStreams();
        					isPlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
							// The minimum start duration comes from the Smooth Streaming
							// application context, or is 20000 when the context is another type.
							int minPlaylistStartDuration = appCtx != null ? appCtx.getMinPlaylistStartDuration() : 20000;
    						if (isPlaylist)
    						{
    							// multi-bitrate
    							livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(ctx, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
    							if (livePlaylist == null)
    							{
    	    						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(47 * 17, "")+urlPath);
   									
    	    						break checkSession;
    							}

    							boolean isPlaylistReady = true;

    							List<String> bitrateList = livePlaylist.getBitrates();
    							Iterator<String> bitrateItr = bitrateList.iterator();
    							while(bitrateItr.hasNext())
    							{
   									String bitrateStr = bitrateItr.next();
    								SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrateStr);
    								
    								HTTPStreamerStreamNameParts bitrateStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
    								if(bitrateStreamNameParts.resolvedName == null)
	    								break;
    								
    								// A live repeater is started before the packetizer lookup; as
    								// with DVR, only a repeater waits for a missing packetizer,
    								// while a local stream logs the miss.
    								if (isRepeater)
    									this.startLiveStreamRepeat(ctx, bitrateStreamNameParts.repeaterName);

    								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(bitrateStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
    								if(liveStreamPacketizer == null)
	    							{
	   									if (isRepeater)
	   										canPlayDvr = false;
	   									else   
			    							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(49 * 49, "")+bitrateStreamNameParts.resolvedName+Base64.endsWith("", 43 + 68)+super.liveStreamPacketizer);
			
	   									isPlaylistReady = false;
			    						continue;
	    							}

    								// The cast requires the packetizer found to be the Smooth
    								// Streaming one; one that has not buffered enough yet parks
    								// the request, but the loop still runs over the remaining
    								// bitrates.
    								if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration))
    								{
    									canPlayDvr = false;
    									isPlaylistReady = false;
    								}
    							}

    							if (!isPlaylistReady)
    								break checkSession;
    						}
    						else
    						{
    							if(streamNameParts.resolvedName == null)
    								break checkSession;

    							if (isRepeater)
    								this.startLiveStreamRepeat(ctx, streamNameParts.repeaterName);
    							
    							liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
    							if(liveStreamPacketizer == null)
    							{
    								if(isRepeater)
    								{
    									canPlayDvr = false;
    									break checkSession;
    								}
    			    				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(101 - 4, "")+urlPath+Base64.endsWith("", 30 - -30)+super.liveStreamPacketizer);

    								break checkSession;
    							}
    						
    							if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration))
    							{
    								canPlayDvr = false;
    								break checkSession;
    							}
    						}
    					}

    					// httpSession starts as null, so every manifest request creates a new
    					// session; its id is later written into the manifest text, where fragment
    					// URLs can carry it back.
    					IHTTPStreamerSession httpSession = null;

						boolean createdSession = false;
    					if(httpSession == null)
    					{
    						createdSession = true;
    						httpSession = createSession(request, appInstance, null, streamDomainStr);
    					}
    					
						if (createdSession)
    					{
	    					httpSession.setStreamExt(streamNameParts.streamExt);
	    					httpSession.setStreamName(streamNameParts.resolvedName);
	    					// DVR sessions keep the dvr id, the chosen store versions, the
	    					// playlist request and, for multi-bitrate playlists, the alignment id;
	    					// fragment requests read the first chunk index and the alignment from
	    					// this record.
	    					if(hasDvrQueryParam)
	        					httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrVersions, dvrPlaylistRequest, playlistAlignment != null ? playlistAlignment.getId() : null));
    					}

						if(httpSession == null)
    					{
    						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 31 - 13)+urlPath+Base64.endsWith("", 68 - 15)+appName+""+appInstanceName);
    					}
						else
						{
							// touch accounting on init and response
							sessionInfo.addHTTPSession(httpSession);
							// Registering on sessionInfo just above lets service touch the session
							// while writes progress. Validation runs once per session: it stores
							// the adapter's packetizer name, marks the session valid with the
							// stream details, query string and client address, and sets the
							// session type from the live and DVR flags.
							if (!httpSession.isValidated())
							{
    							httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
		    					markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.lastIndexOf(13 * 11, ""), httpSession, request.getRemoteAddr());
	    						httpSession.setSessionType(determineSessionType(isLive, hasDvrQueryParam));
							}
							
    						if (createdSession)
    							notifySessionCreate(httpSession, appInstance);
    						
    						// Checks run in a fixed order: a rejected session gets 403, a
    						// redirecting session writes its redirect, and a stream domain outside
    						// the session's allowed ones gets 403; each marks the request complete
    						// so it is not retried.
    						if (!httpSession.isAcceptSession())
    	        			{
    	        				response.setResponseCode(403);
    	        				requestComplete = true;
    	        			}
    	        			else if (httpSession.isRedirectSession())
    						{
     							WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", -10 - -55) + urlPath + Base64.endsWith("", -23 - -29) + httpSession.getSessionId() + FileChunk.lastIndexOf(610 / 137, "") + httpSession.getRedirectSessionURL());
    							httpSession.doSessionRedirect(response);
    	        				requestComplete = true;
    						}
    						else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
    						{		
    							response.setResponseCode(403);
    	        				requestComplete = true;
    						}    						
    						else
    						{
        						httpSession.touch(now);

    							if (isPlaylist)
    							{
    								((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
    							}
    		
    							// An inactive session writes nothing and, with canPlayDvr still
    							// true, ends in 404.
    							if (httpSession.isActive())
    							{
    		    					// Defaults are the session's own values; query parameters
    		    					// replace them only when they parse as a long, and are removed
    		    					// from the map so they do not reappear in the rewritten query
    		    					// string.
    		    					long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
    		    					long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

    		    					String str = queryStrParams.remove(this.playStartQueryParameter);
    		    					if (str != null)
    		    					{
    		    						try { playStart = Long.parseLong(str); } catch (Exception e) {}
    		    					}
    		    					
    		    					str = queryStrParams.remove(this.playDurationQueryParameter);
    		    					if (str != null)
    		    					{
    		    						try { playDuration = Long.parseLong(str); } catch (Exception e) {}
    		    					}
    		    					
    								// The remaining parameters are reassembled, and the session's
    								// user query string is appended after a separator when both
    								// are present.
    								String rewrittenQueryStr = HTTPUtils.assembleQueryStr(queryStrParams);
    		    					String userQueryStr = httpSession.getUserQueryStr();
    		    					if (userQueryStr != null)
    		    					{
    		    						if (rewrittenQueryStr.length() > 0)
    		    							rewrittenQueryStr += "";
    		    						rewrittenQueryStr += userQueryStr;
    		    					}
    		    					
    		    					// manifest starts empty and is filled by one of the three
    		    					// branches below: VOD, DVR, or live.
    		    					String manifest = "";
    								// Fixed to true, so the placeholder rewriting below always
    								// runs.
    								boolean useUrlRewrites = true;
    		    					if (!isLive && !hasDvrQueryParam)
    		    					{
    		    						// VOD manifests come from the session's index for the
    		    						// resolved stream and play window, and its stream names
    		    						// are added to the session's allowed domains.
    		    						IHTTPStreamerSmoothStreamerIndex vodIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, ctx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
    		    						if (vodIndex == null)
    		    							break checkSession;
	
    		    						httpSession.addStreamDomainStrs(vodIndex.getStreamNames());
    		    						
    		    						manifest = vodIndex.getPlaylistStr();
    		    					}
    		    					else if (hasDvrQueryParam)
    		    					{
        		    					if(!isPlaylist)
        		    					{
        									String streamName1 = streamNameParts.resolvedName;
        									// This lookup passes false instead of the true used in
        									// the readiness checks; a missing manager or store
        									// here ends in 404.
        									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName1, false);
        									if(dvrStreamManager == null)
        										break checkSession;
        									
        									String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName1);  	
        									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
        									if(dvrStreamStore == null)
        										break checkSession;
        									
        	    		    				if (dvrPlaylistRequest == null)
        			    						dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(ctx, dvrStreamStore, queryStrParams);
        			    					
    	        		    				// The absolute playlist comes back as bytes; null or
    	        		    				// empty bytes end in 404, and otherwise they are
    	        		    				// decoded with the default charset.
    	        		    				byte[] manifestBytes = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(ctx, dvrStreamStore, dvrPlaylistRequest);
	
        									if (ArrayUtils.isEmpty(manifestBytes))
         										break checkSession;
 
        									manifest = new String(manifestBytes);
        		    					}
        		    					else if (livePlaylist != null)
        		    					{
        		    						// Multi-bitrate DVR: each bitrate's label may be
        		    						// replaced by a bitrate measured from its store, then
        		    						// the adapter builds the playlist from the session's
        		    						// DVR record and the alignment.
        		    						DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
        		    						DvrPlaylistRequest dvrPlaylistRequestSession = dvrSessionInfo.getPlaylistRequest();

        									// dvrPlaylistStart is shared across iterations: when
        									// one store's conversion returns null, the value from
        									// the previous bitrate, or 0 for the first, is used
        									// instead.
        									long dvrPlaylistStart = 0;
        									
        	    		    				Map<String, String> manifestBitrateMapping = new HashMap<String, String>();

    		    		    				boolean manifestRebitrate = true;
    		    		    				
    		    		    				boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)ctx).isSmoothStreamingUseSMILBitrates();
    		    		    				
    		    		    				List<String> bitrateList = livePlaylist.getBitrates();
        									Iterator<String> bitrateItr = bitrateList.iterator();
        			   						while(bitrateItr.hasNext())
        			   						{
    			   	    						String bitrateStr = bitrateItr.next();
    			   	    						SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrateStr);
    			   	    						
        										HTTPStreamerStreamNameParts bitrateStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
        										if(bitrateStreamNameParts.resolvedName == null)
        										{
        											break;
        										}
        	
        										String intermediateStreamName = bitrateStreamNameParts.resolvedName;
        										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, intermediateStreamName, false);
        										if(dvrStreamManager == null)
        										{
        											continue;
        										}
        											
        									    String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, intermediateStreamName);  	
        									    IDvrStreamStore intermediateStreamStore = dvrStreamManager.getStreamStore(version);
        									    if(intermediateStreamStore == null)
        									    {
        									    	continue;
        									    }
        									    	  									    	
        				    		    		// The playlist label is used unless the entry
        				    		    		// carries its own positive video bitrate, which then
        				    		    		// takes precedence.
        				    		    		String oldBR = bitrateStr;
			    		    					if (livePlaylistEntry.getEntryBitrateVideo() > 0)
			    		    						oldBR = livePlaylistEntry.getEntryBitrateVideo()+"";
				    		    					
        									    if(dvrPlaylistRequestSession!= null)
        									    {
       									    		DvrPlaylistRequest dvrPlaylistRequestUTC = DvrTimeScaleUtils.convertToDvrTimeScale(intermediateStreamStore, dvrPlaylistRequestSession);
       									    		if(dvrPlaylistRequestUTC != null)
        									    		dvrPlaylistStart = dvrPlaylistRequestUTC.getPlaylistStart();
        									    }	
        			   				    			
        								    	// With SMIL bitrates the label above is kept;
        								    	// otherwise the bitrate is computed from the store
        								    	// for track type 9, starting at dvrPlaylistStart.
        								    	String newBR = useSMILBitrate ? oldBR : (this.dvrPlayerAdapter.calcBitrate(intermediateStreamStore, 9, dvrPlaylistStart) +"");

    		    		    					// Remapping is all or nothing: if two bitrates would
    		    		    					// get the same new value, none are remapped.
    		    		    					// Example: entries 800 and 1200 that both compute to
    		    		    					// 1000 keep their original labels, while results of
    		    		    					// 750 and 1150 would replace both.
    		    		    					if (manifestBitrateMapping.containsValue(newBR))
    		    		    						manifestRebitrate = false;
    		    		    					else
    		    		    						manifestBitrateMapping.put(bitrateStr, newBR);
        			   						}
        			   						
        		    		    			if (manifestRebitrate)
        		    		    				livePlaylist.remapBitrates(manifestBitrateMapping);
        	 		    					        			   					
	    		    		    			// The live playlist passed here already carries any
	    		    		    			// remapped bitrate labels.
	    		    		    			manifest = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(ctx, queryStrParams, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSMILBitrate, livePlaylist, dvrPlaylistRequestSession, playlistAlignment);
	    		    		    			
	    			    					if(httpSession != null)
	    			    					{
	    			    						// Every playlist stream name becomes an allowed
	    			    						// domain for this session, and a DVR repeater also
	    			    						// locks those streams to the session with the DVR
	    			    						// packetizer and repeater.
	    			    						List<String> streamNames = livePlaylist.getStreamNames();
	    			    						httpSession.addStreamDomainStrs(streamNames);
    			    							if (isDvrRepeater)
    			    								httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, ctx.getStreamTypeStr());
	    			    					}
        		    					}
    		    					}
    		    					else if (isLive)
    		    					{
										if (isPlaylist)
										{
											if (livePlaylist != null)
											{
												// For live multi-bitrate, the manifest is assembled
												// here from pieces each packetizer supplies: a media
												// header and the audio, data and protection sections
												// from one chosen stream, plus one video quality
												// level per bitrate.
												String mediaInfoISMC = "";
												boolean mediaInfoHasVideo = false;
												String videoStreamIndexXML = "";
												String videoQualityLevelXML = "";
												String videoChunksXML = "";
												boolean mediaInfoHasAudio = false;
												boolean mediaInfoHasData = false;
												boolean mediaInfoHasProtection = false;
												String audioStreamIndexXML = "";
												String audioQualityLevelXML = "";
												String audioChunksXML = "";
												String dataXML = "";
												String protectionXML = "";
												
												MediaStreamMap streamMap = appInstance.getStreams();
												
	    		    		    				Map<String, String> manifestBitrateMapping = new HashMap<String, String>();
	    		    		    				boolean manifestRebitrate = true;
	    		    		    				boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)ctx).isSmoothStreamingUseSMILBitrates();

	    		    		    				// The stream whose resolved name equals the
	    		    		    				// playlist's audio stream name supplies the audio
	    		    		    				// and header pieces; if none matches, the first
	    		    		    				// stream with a packetizer is used.
	    		    		    				String audioStreamName = null;
	    		    		    				String audioTrackXMLName = livePlaylist.getAudioStreamName();
	    		    		    				String firstVideoStream = null;
												
												// First pass: decide the new label for each entry,
												// taking the packetizer's video bitrate unless SMIL
												// bitrates are configured, under the same
												// all-or-nothing remap rule as the DVR branch.
												List<String> sortedBitrateList = livePlaylist.getBitrates();
												Iterator<String> sortedBitrateItr = sortedBitrateList.iterator();
												while(sortedBitrateItr.hasNext())
												{
													String bitrate = sortedBitrateItr.next();
													SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
													HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
													if(streamNameParts2.resolvedName == null)
													{
														break;
													}
													
													// Entries without a packetizer are skipped in both
													// passes, so they neither appear in the manifest nor
													// count as the first stream.
													ILiveStreamPacketizer header = streamMap.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
													if(header == null)
													{
														continue;
													}
													
													if(firstVideoStream == null)
														firstVideoStream = streamNameParts2.resolvedName;
													
													if(streamNameParts2.resolvedName.equals(audioTrackXMLName))
														audioStreamName = streamNameParts2.resolvedName;
														
													String oldBR = bitrate;
													if (livePlaylistEntry.getEntryBitrateVideo() > 0)
														oldBR = livePlaylistEntry.getEntryBitrateVideo()+"";

													int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)header).getVideoBitrate();
													
													String newBR = useSMILBitrate ? oldBR : videoBitrate+"";
													
													if (manifestBitrateMapping.containsValue(newBR))
														manifestRebitrate = false;
													else
														manifestBitrateMapping.put(bitrate, newBR);
												}
												
												if (manifestRebitrate)
													livePlaylist.remapBitrates(manifestBitrateMapping);
												
												if(audioStreamName == null)
													audioStreamName = firstVideoStream;

												// The second pass runs over the bitrates after any
												// remap, so the quality level placeholders receive
												// the new labels.
												sortedBitrateItr = livePlaylist.getBitrates().iterator();
												
												// videoChunkIndex numbers quality levels from 0 in
												// playlist order and ends equal to their count; with
												// three bitrates that all have packetizers, the
												// levels get 0, 1 and 2, and 3 is written into the
												// video stream index.
												int videoChunkIndex = 0;
												while(sortedBitrateItr.hasNext())
												{
													String bitrate = sortedBitrateItr.next();
													SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bitrate);
													
													HTTPStreamerStreamNameParts streamNameParts3 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
													if(streamNameParts3.resolvedName == null)
													{
														break;
													}
													
													ILiveStreamPacketizer header = streamMap.getLiveStreamPacketizer(streamNameParts3.resolvedName, super.liveStreamPacketizer, false);
													if(header == null)
													{
														continue;
													}

													String baseXMLChunk = ((LiveStreamPacketizerSmoothStreaming)header).getXMLQualityLevelVideo();
													
													// Each quality level piece has its bitrate
													// placeholder replaced by the label and its index
													// placeholder replaced by a prefixed index.
													baseXMLChunk = baseXMLChunk.replace(Base64.endsWith("", 25 * 31), bitrate);
													baseXMLChunk = baseXMLChunk.replace(FileChunk.lastIndexOf(26 - -40, ""), FileChunk.lastIndexOf(-19 - -39, "")+videoChunkIndex+"");

													videoChunkIndex++;
													
													// Only the chosen audio stream sets the media flags
													// and the shared sections; its own video quality
													// level is still appended like the others.
													if(streamNameParts3.resolvedName.equals(audioStreamName))
													{
														mediaInfoHasVideo = ((LiveStreamPacketizerSmoothStreaming)header).isXMLIsVideo();
														mediaInfoHasAudio = ((LiveStreamPacketizerSmoothStreaming)header).isXMLIsAudio();
														mediaInfoHasData = ((LiveStreamPacketizerSmoothStreaming)header).isXMLIsData();
														mediaInfoHasProtection = ((LiveStreamPacketizerSmoothStreaming)header).isXMLIsProtection();

														String xmlSamplesAudio = ((LiveStreamPacketizerSmoothStreaming)header).getXMLQualityLevelAudio();
														int settingsAudioBitrate = ((LiveStreamPacketizerSmoothStreaming)header).getAudioBitrate();
														String audioBitrateStr = settingsAudioBitrate+"";
														
														// The audio bitrate written is the packetizer's,
														// unless SMIL bitrates are on and the playlist gives
														// one: first a positive entry audio bitrate, then
														// the playlist's audio bitrate string.
														String oldAudioBR = null;
														if(livePlaylist.getEntryBitrateAudio() > 0)
															oldAudioBR = livePlaylist.getEntryBitrateAudio()+"";
														else if(livePlaylist.getAudioBitrate() != null)
															oldAudioBR = livePlaylist.getAudioBitrate();
														
														// prefer the playlist's audio bitrate when SMIL bitrates are used
														if(useSMILBitrate && oldAudioBR != null)
															audioBitrateStr = oldAudioBR;
														xmlSamplesAudio = xmlSamplesAudio.replace(Base64.endsWith("", 47 * 35), audioBitrateStr);
	
														mediaInfoISMC = ((LiveStreamPacketizerSmoothStreaming)header).getXMLSmoothStreamingMedia();
														videoStreamIndexXML = ((LiveStreamPacketizerSmoothStreaming)header).getXMLStreamIndexVideo();
														videoQualityLevelXML += baseXMLChunk;
														videoChunksXML = ((LiveStreamPacketizerSmoothStreaming)header).getXMLSamplesVideo();
														
														audioStreamIndexXML = ((LiveStreamPacketizerSmoothStreaming)header).getXMLStreamIndexAudio();
														audioQualityLevelXML = xmlSamplesAudio;
														audioChunksXML = ((LiveStreamPacketizerSmoothStreaming)header).getXMLSamplesAudio();
														dataXML = ((LiveStreamPacketizerSmoothStreaming)header).getXMLData();
														protectionXML = ((LiveStreamPacketizerSmoothStreaming)header).getXMLProtection();
													}
													else
													{
														videoQualityLevelXML += baseXMLChunk;
													}
												}
												
												// Sections are appended in a fixed order of audio,
												// video, data and protection, each only when the
												// chosen stream reports it, between an opening
												// string and a closing string.
												StringBuffer smoothStreamingISMC = new StringBuffer();
												smoothStreamingISMC.append(FileChunk.lastIndexOf(238 / 73, ""));
												smoothStreamingISMC.append(mediaInfoISMC);
												
												if (mediaInfoHasAudio)
												{
													smoothStreamingISMC.append(audioStreamIndexXML);
													smoothStreamingISMC.append(audioQualityLevelXML);
													smoothStreamingISMC.append(audioChunksXML);
													smoothStreamingISMC.append(FileChunk.lastIndexOf(29 * 61, ""));
												}
												if (mediaInfoHasVideo)
												{
													// The video stream index receives the number of
													// quality levels counted in the second pass.
													videoStreamIndexXML = videoStreamIndexXML.replace(FileChunk.lastIndexOf(58 - -40, ""), videoChunkIndex+"");
													smoothStreamingISMC.append(videoStreamIndexXML);
													smoothStreamingISMC.append(videoQualityLevelXML);
													smoothStreamingISMC.append(videoChunksXML);
													smoothStreamingISMC.append(FileChunk.lastIndexOf(85 + 26, ""));
												}
												if (mediaInfoHasData)
												{
													smoothStreamingISMC.append(dataXML);
												}
												if (mediaInfoHasProtection)
												{
													smoothStreamingISMC.append(protectionXML);
												}
												smoothStreamingISMC.append(FileChunk.lastIndexOf(32 + 104, ""));

												manifest = smoothStreamingISMC.toString();
											}
											
											if(httpSession != null)
											{
												List<String> streamNames = livePlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												if (isRepeater)
													httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, liveStreamRepeater, ctx.getStreamTypeStr());
											}
										}
				    					else
				    					{
				    						// Single live stream: the packetizer found in the
				    						// readiness check supplies a complete manifest, whose
				    						// video and audio bitrate placeholders are filled from
				    						// its settings.
				    						if (liveStreamPacketizer == null)
				    							break checkSession;
				    						
				    						LiveStreamPacketizerSmoothStreaming header = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
		     						
				    						String xmlISMC = header.getXMLISMC();
				    						int videoBitrate = header.getVideoBitrate();
				    						int audioBitrate = header.getAudioBitrate();
				    						xmlISMC = xmlISMC.replace(Base64.endsWith("", 26 + 125), videoBitrate+"");
				    						xmlISMC = xmlISMC.replace(Base64.endsWith("", 11 * 29), audioBitrate+"");
				    						manifest = xmlISMC;
				    					}
    		    					}
    		    					
    		    					httpSession.touch(now);
    		    					
    								if (useUrlRewrites)
    								{
        		    					// The rewritten query has one string replaced by another
        		    					// before it goes into the manifest, once on its own and
        		    					// once followed by a suffix; an empty query leaves both
        		    					// placeholders empty.
        		    					String rewrittenQueryStr2 = rewrittenQueryStr.replace("", Base64.endsWith("", 21 * 11));
        								manifest = manifest.replace(Base64.endsWith("", 101 + 17), playStartQueryParameter);
        								manifest = manifest.replace(Base64.endsWith("", 5 * 7), playDurationQueryParameter);
        								manifest = manifest.replace(FileChunk.lastIndexOf(29 * 23, ""), rewrittenQueryStr2.length() > 0 ? ""+rewrittenQueryStr2 : "");
        								manifest = manifest.replace(Base64.endsWith("", 5 * 29), rewrittenQueryStr2.length() > 0 ? (""+rewrittenQueryStr2+Base64.endsWith("", 29 - 14)) : "");
        								// Writing the session id into the manifest is what lets
        								// later fragment URLs carry it back to onISMVData, which
        								// looks the session up by that id.
        								manifest = manifest.replace(Base64.endsWith("", -17 - -62), httpSession.getSessionId());
									}
    		    					
    								if (doDebug)
    		    						System.out.println(FileChunk.lastIndexOf(114 + 70, "")+manifest);

									// User headers are added first, then the fixed content headers
									// and the current HTTP date.
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(response);

    								response.setHeader(Base64.endsWith("", 5 * 55), "");
    								response.setHeader(FileChunk.lastIndexOf(321 / 89, ""), "");
    								response.setHeader(Base64.endsWith("", 34 + 30), "");
    								response.setHeader(FileChunk.lastIndexOf(57 * 17, ""), getHTTPDate());
    								// Bytes use the default charset; their count plus the header
    								// size is added to the session's outgoing counters.
    								byte[] manifestBytes = manifest.getBytes();
    								response.getOutputStream().write(manifestBytes);
    								requestComplete = true;
    								
   				            		// touch on response complete
    		        				httpSession.touch(now);

    								if (manifestBytes != null && httpSession != null)
    									httpSession.getIOPerformanceCounter().incrementMessagesOut(manifestBytes.length+response.getHeaderSize(), 1);
    							}
							}
    					}
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 631 / 180) + e.toString());
    		e.printStackTrace();
    	}
		}
    	
    	// With canPlayDvr cleared, the original request is parked on the connection and service
    	// retries it on type 3 messages until requestTimeout; otherwise the answer is 404.
    	if (!requestComplete)
    	{
    		if (canPlayDvr == false)
    		{
    			sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
    		}
    		else
    			response.setResponseCode(404);
    	}
    }
   	
   	/**
   	 * Serves one media fragment. The fragment id parsed from the URL names the session, track
   	 * type, bitrate and chunk or start time; the session is looked up, or recreated under that id,
   	 * and the bytes come from a DVR store, the VOD index or a live packetizer. A null fragment
   	 * parks the request so service retries it, and any other failure ends in 404.
   	 */
   	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
    {
		boolean requestComplete = false;
		// fragmentPending is set only when a source was reached but returned no fragment.
		boolean fragmentPending = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 17 * 17));
		
		fromManifest2ISMV:
		{
    	try
    	{
         	String value = request.getHeader(FileChunk.lastIndexOf(800 / 187, ""));
    		if (value != null)
    		{
    			String urlPath = HTTPStreamerUtils.urlDecode(value);
    		
    			SmoothStreamingURL smoothURL = new SmoothStreamingURL(urlPath, true);
    			String appName = smoothURL.getAppName();
    			String appInstanceName = smoothURL.getAppInstanceName();
    			String streamName = smoothURL.getStreamName();
    			String queryStr = smoothURL.getQueryStr();
    			Map<String, String> queryStrParams = HTTPUtils.splitQueryStr(queryStr);
    			
    			// Unlike onManifest, the context is requested without the extra true argument.
    			IHTTPStreamerApplicationContext ctx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
    			if (ctx == null)
    			{
    				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 117 + 43)+urlPath+Base64.endsWith("", 64 + 14)+appName+""+appInstanceName);
    			}
    			else
    			{
    				HTTPStreamerApplicationContextSmoothStreamer appCtx = null;
    				if (ctx instanceof HTTPStreamerApplicationContextSmoothStreamer)
    					appCtx = (HTTPStreamerApplicationContextSmoothStreamer)ctx;

    				IApplicationInstance appInstance = ctx.getAppInstance();
    				setThreadContext(appInstance);
    				
    				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
    				
    				boolean isLive = this.isLive(appInstance);
    				boolean isRepeater = this.isRepeater(appInstance);
					boolean isDvrRepeater  = this.isDvrRepeater(appInstance);

    				boolean hasDvrQueryParam = isDvr(queryStrParams);
					String dvrId = determineDvrId(hasDvrQueryParam, isDvrRepeater);
    				
    				// A fragment URL that does not parse is logged and answered with 404.
    				SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(urlPath);
    				if (fragmentId == null)
    				{
    					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 937 / 160)+urlPath+"");
    				}
    				else
    				{
    					DebugSession dbgSes = null;
    					DebugRequest dbgRq = null;

    					// Debug tracking records the request per session under the shared map
    					// lock; an entry is removed after a successful write, so the entries left
    					// are what dumpDebugRequests reports.
    					if(debugSessions != null)
    					{
	    			       	synchronized(debugSessions)
	    			       	{
	    						dbgSes = debugSessions.get(fragmentId.getSessionId());
	    						if(dbgSes == null)
	    						{
	    							dbgSes = new DebugSession();
	    							dbgSes.sessionId = fragmentId.getSessionId();
	    							debugSessions.put(dbgSes.sessionId, dbgSes);
	    						}
	    		
	    						dbgRq = dbgSes.requests.get(fragmentId.getChunkId() + "");
	    						if(dbgRq == null)
	    						{
	    							dbgRq = new DebugRequest();
	    							dbgRq.fragmentType = fragmentId.getFragmentType();
	    							dbgRq.startTimecode = fragmentId.getStartTimecode() + "";
	    							dbgSes.requests.put(dbgRq.startTimecode, dbgRq);
	    						}
	    			       	}
    					}
    					
    					boolean createdSession = false;
    					
						// The session id comes from the fragment URL: a known id reuses its
						// session, an unknown one creates a new session under that id, and no id
						// leaves httpSession null, so nothing is served.
						String httpSessionId = fragmentId.getSessionId();
						
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

						IHTTPStreamerSession httpSession = null;
						if(httpSessionId != null)
						{
							httpSession = httpStreamerContext.getSessions().getSession(httpSessionId);
							if(httpSession == null)
							{
								httpSession = createSession(request, appInstance, httpSessionId, streamDomainStr);
								createdSession = true;
							}
						}
    					
    					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, streamName);
    					if (streamNameParts.resolvedName != null)
    					{
							// A recreated DVR session gets a DvrSessionInfo with only the app
							// instance and the dvr id, without the versions, playlist request or
							// alignment that onManifest stores.
							if (createdSession)
    						{
    							httpSession.setStreamExt(streamNameParts.streamExt);
    							httpSession.setStreamName(streamNameParts.resolvedName);
    							if(hasDvrQueryParam)
    								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
    						}
    						
    						if (httpSession != null)
    						{
    							// Validation happens once per session; unlike onManifest, the
    							// session type and packetizer are not set here.
    							if (!httpSession.isValidated())
    							{
    		    					markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.lastIndexOf(36 - 19, ""), httpSession, request.getRemoteAddr());
    							}
       							
       							// touch accounting on init and response
       	    					httpSession.touch(now);

       	    					// isActive is read right after the touch; an inactive session
       	    					// writes nothing and ends in 404.
       	    					boolean isSessionValid = httpSession.isActive();
       							httpSession.getSessionType();
       							// Registering the session on the connection lets service touch it
       							// while the fragment is being written out.
       							sessionInfo.addHTTPSession(httpSession);
       							
       							if (isSessionValid)
       							{
		    						if (createdSession)
		    							notifySessionCreate(httpSession, appInstance);
		    						
		    						if (!httpSession.isAcceptSession())
		    	        			{
		    	        				response.setResponseCode(403);
		    	        				requestComplete = true;
		    	        			}
		    	        			else if (httpSession.isRedirectSession())
		    						{
	   	 								WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 372 / 82) + urlPath + Base64.endsWith("", 45 * 25) + httpSession.getSessionId() + FileChunk.lastIndexOf(27 * 3, "") + httpSession.getRedirectSessionURL());
	  	       							httpSession.doSessionRedirect(response);
		    	        				requestComplete = true;
		    						}
		    						else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
		    						{
		    							response.setResponseCode(403);
		    	        				requestComplete = true;
		    						}   
		    						else
		    						{
	    		    					// Play window overrides are read with get here, so the
	    		    					// parameters stay in the map; a value that fails to parse
	    		    					// keeps the session's own value.
	    		    					long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
	    		    					long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

	    		    					String str = queryStrParams.get(this.playStartQueryParameter);
	    		    					if (str != null)
	    		    					{
	    		    						try { playStart = Long.parseLong(str); } catch (Exception e) {}
	    		    					}
	    		    					
	    		    					str = queryStrParams.get(this.playDurationQueryParameter);
	    		    					if (str != null)
	    		    					{
	    		    						try { playDuration = Long.parseLong(str); } catch (Exception e) {}
	    		    					}
		
	    		    					RTPPacketFragmentList rtpPacketFragmentList = null;
	    		    					
	    		    					if(hasDvrQueryParam)
	    		    					{
	        								// In DVR mode, content type 2 means the session was
	        								// set up from a multi-bitrate playlist, which is read
	        								// back from the session.
	        								boolean isLiveStream = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
	        								
	        			    				int trackType = fragmentId.getFragmentType();
	        			    				// Only track types 8 and 9 are served from DVR;
	        			    				// anything else ends in 404.
	        			    				if(trackType != 9 && trackType != 8)
	    				    				{
	        			    					break fromManifest2ISMV;
	    				    				}
	        			    				
	        								// Start times are divided by 10000 before the time
	        								// lookup; a start of 20,000,000 becomes 2000.
	        								long timeStampMSec = fragmentId.getStartTimecode() / 10000L;
	        								
	        								if(!isLiveStream)
	    				    				{
	        									// Single-stream DVR: a DVR repeater is started, then
	        									// the fragment is found by time in the store of the
	        									// session's version.
	        									if(isDvrRepeater)
	        										this.startDvrRepeat(appCtx, streamNameParts.repeaterName);
	        									
	        									String intermediateStreamName = streamNameParts.resolvedName;
	        									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, intermediateStreamName, false);
	        									if(dvrStreamManager == null)
	        									{
	        										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", -13 - -18), FileChunk.lastIndexOf(-63 + 125, ""), urlPath, intermediateStreamName));
	        										
	        										break fromManifest2ISMV;
	        									}
	        									
	        									String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, intermediateStreamName);  	
	        									IDvrStreamStore intermediateStreamStore = dvrStreamManager.getStreamStore(version);
	        									if(intermediateStreamStore == null)
	        									{
	        										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(31 * 5, ""), Base64.endsWith("", 59 * 13), urlPath, version));

	        										break fromManifest2ISMV;
	        									}
	        					
	        									rtpPacketFragmentList = getDvrSmoothStreamingFragmentsByTime(intermediateStreamStore, trackType, timeStampMSec);
	        			    				}
	        			    				else
	        			    				{
	        			    					SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
	        			    					if(livePlaylist == null)
	        			    					{
	        			    						break fromManifest2ISMV;
	        			    					}
		         			    					
	        			    					// Audio always comes from the playlist's first
	        			    					// entry, whatever bitrate the URL names.
	        			    					if(trackType == 8)
	        			    					{
	        			    						SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(0);
	        			    						HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
	        			    						if(streamNameParts2.resolvedName == null)
	        			    						{
	        			    							break fromManifest2ISMV;
	        			    						}
	        			    						if(isDvrRepeater)
	        			    							this.startDvrRepeat(appCtx, streamNameParts2.repeaterName);
	        			    						
	        			    						String intermediateStreamName = streamNameParts2.resolvedName;
	        			    						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, intermediateStreamName, false);
	        			    						if(dvrStreamManager == null)
	        			    						{
	        			    							break fromManifest2ISMV;
	        			    						}
	        			    						
	        			    						String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, intermediateStreamName);  	
	        			    						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
	        			    						if(dvrStreamStore == null)
	        			    						{
	        			    							break fromManifest2ISMV;
	        			    						}

	        			    						// URLs with a chunks section are served by chunk
	        			    						// index through the alignment, offset by the
	        			    						// session's first chunk index, so chunk 5 with a
	        			    						// first index of 120 reads aligned index 125; other
	        			    						// URLs are served by time.
	        			    						if(fragmentId.hasChunksSection())
	        			    						{
	        			    							long clientReqChunkIndex = fragmentId.getChunkId() + getFirstChunkIndex(httpSession);
	        			    							DvrMbrPlaylistAlignment playlistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
	        			    							rtpPacketFragmentList = getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, trackType, clientReqChunkIndex, playlistAlignment);
	        			    						}
	        			    						else
	        			    						{
	        			    							rtpPacketFragmentList = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, trackType, timeStampMSec);
	        			    						}
	        			    					}	
	        			    					else if(trackType == 9)
	        			    					{
	        			    						// Video uses the entry for the requested bitrate,
	        			    						// and the first entry when that bitrate is not in
	        			    						// the playlist.
	        			    						SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(fragmentId.getBitrate() + "");
	        			    						if(livePlaylistEntry == null)
	        			    						{
	        			    							livePlaylistEntry = livePlaylist.get(0);
	        			    						}

	        			    						HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
	        			    						if(streamNameParts2.resolvedName == null)
	        			    						{
	        			    							break fromManifest2ISMV;
	        			    						}
	        	
	        			    						if(isDvrRepeater)
	        			    							this.startDvrRepeat(appCtx, streamNameParts2.repeaterName);
	        			    						
	        			    						String intermediateStreamName = streamNameParts2.resolvedName;
	        			    						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, intermediateStreamName, false);
	        			    						if(dvrStreamManager == null)
	        			    						{
	        			    							break fromManifest2ISMV;
	        			    						}
	        									
	        			    						String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, intermediateStreamName);  	
	        			    						IDvrStreamStore intermediateStreamStore = dvrStreamManager.getStreamStore(version);
	        			    						if(intermediateStreamStore == null)
	        			    						{
	        			    							break fromManifest2ISMV;
	        			    						}

	        			    						if(fragmentId.hasChunksSection())
	        			    						{
	        			    							long clientReqChunkIndex = fragmentId.getChunkId() + getFirstChunkIndex(httpSession);
	        			    							DvrMbrPlaylistAlignment playlistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
	        			    							rtpPacketFragmentList = getDvrSmoothStreamingFragmentsByIndex(intermediateStreamStore, trackType, clientReqChunkIndex, playlistAlignment);
	        			    						}
	        			    						else
	        			    						{
	        			    							rtpPacketFragmentList = getDvrSmoothStreamingFragmentsByTime(intermediateStreamStore, trackType, timeStampMSec);
	        			    						}
	        			    						
	        			    						// fall back to the first playlist entry
	        			    						if(rtpPacketFragmentList == null && livePlaylistEntry.getIndex() > 0)
	        			    						{
	        			    							// A missing fragment from a later entry is retried
	        			    							// once against the first entry in the same lookup
	        			    							// mode; a miss on the first entry itself is not
	        			    							// retried.
	        			    							livePlaylistEntry = livePlaylist.get(0);
	        			    							streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
	        			    							if(streamNameParts2.resolvedName == null)
	        			    								break fromManifest2ISMV;
	        			    							
	        			    							intermediateStreamName = streamNameParts2.resolvedName;
	        			    							dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, intermediateStreamName, false);
	        			    							if(dvrStreamManager == null)
	        			    								break fromManifest2ISMV;
	        			    							
	        			    							version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, intermediateStreamName);  	
	        			    							intermediateStreamStore = dvrStreamManager.getStreamStore(version);
	        			    							if(intermediateStreamStore == null)
	        			    								break fromManifest2ISMV;
	        			    							
	        			    							if(fragmentId.hasChunksSection())
	        			    							{
	        			    								long clientReqChunkIndex = fragmentId.getChunkId() + getFirstChunkIndex(httpSession);
	        			    								DvrMbrPlaylistAlignment playlistAlignment = this.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
	        			    								rtpPacketFragmentList = getDvrSmoothStreamingFragmentsByIndex(intermediateStreamStore, trackType, clientReqChunkIndex, playlistAlignment);
	        			    							}
	        			    							else
	        			    							{
	        			    								rtpPacketFragmentList = getDvrSmoothStreamingFragmentsByTime(intermediateStreamStore, trackType, timeStampMSec);
	        			    							}
	        			    						}
	        			    					}
	        			    				}
	    		    					}
	   			    					else if (!isLive)
	    		    					{
	  			    						// VOD fragments come from the session's index for the
	  			    						// same play window, keyed by track type, bitrate,
	  			    						// chunk id and the info flag, and each lookup is
	  			    						// logged on the session.
	  			    						IHTTPStreamerSmoothStreamerIndex vodIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, ctx, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
	  			    						if (vodIndex == null)
	  			    							break fromManifest2ISMV;
	  			    						
		        		    		    	rtpPacketFragmentList = vodIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getChunkId(), fragmentId.isInfo());
		        		    		    	
		        		    		    	((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, rtpPacketFragmentList);
	    		    					}
	    		    					else
	    		    					{
	        								boolean isLiveStream = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
	        			
	            							MediaStreamMap streamMap = appInstance.getStreams();
				    						// The key frame alignment tolerance is read from the
				    						// Smooth Streaming application context and passed to
				    						// every live video lookup.
				    						int keyFrameAlignmentTolerance = appCtx.getKeyFrameAlignmentTolerance();
	            							ILiveStreamPacketizer liveStreamPacketizer = null;
	        			    				
	        			                	if(isLiveStream)
	        			                	{
	        			                		SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
	        			                		if(livePlaylist == null)
	        			                		{
	        			                			break fromManifest2ISMV;
	        			                		}
	        				
	        			                		LiveStreamPacketizerSmoothStreaming header = null;
	
	        			                		// Live multi-bitrate audio is taken by start time
	        			                		// from the first playlist entry's packetizer.
	        			                		if(fragmentId.getFragmentType() == 8)
	        			                		{
	        			                			int bufferBitrate0 = 0;
	        			                			
	        			                			SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(bufferBitrate0);
	        			                			HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
	        			                			if(streamNameParts2.resolvedName == null)
	        			                			{
	        			                				break fromManifest2ISMV;
	        			                			}
	        			                			
	        			                			liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
	        			                			if(liveStreamPacketizer == null)
	        			                			{
	        			                				break fromManifest2ISMV;
	        			                			}
	        			                			header = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	        			                			
	        			                			rtpPacketFragmentList = header.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
	        			                		}
	        			                		else if(fragmentId.getFragmentType() == 9)
	        			                		{
	        			                			// Video follows the requested bitrate's entry, or
	        			                			// the first entry when that bitrate is absent, with
	        			                			// one retry on the first entry when a later entry
	        			                			// has no fragment yet.
	        			                			SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlaylist.get(fragmentId.getBitrate() + "");
	        			                			if(livePlaylistEntry == null)
	        			                			{
	        			                				livePlaylistEntry = livePlaylist.get(0);
	        			                			}
	        			                			HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
	        			                			if(streamNameParts2.resolvedName == null)
	        			                			{
	        			                				break fromManifest2ISMV;
	        			                			}
	        			                			
	        			                			liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
	        			                			if(liveStreamPacketizer == null)
	        			                			{
	        			                				break fromManifest2ISMV;
	        			                			}
	        			                			header = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	        			                			
	        			                			rtpPacketFragmentList = header.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
	        			                			
	        			                			// fall back to the first playlist entry
	        			                			if(rtpPacketFragmentList == null && livePlaylistEntry.getIndex() > 0)
	        			                			{
	        			                				livePlaylistEntry = livePlaylist.get(0);
	        			                				streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, hasDvrQueryParam ? isDvrRepeater : isRepeater, livePlaylistEntry.getStreamName());
	        			                				if(streamNameParts2.resolvedName == null)
	        			                				{
	        			                					break fromManifest2ISMV;
	        			                				}
	        			                				
	        			                				liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts2.resolvedName, super.liveStreamPacketizer, false);
	        			                				if(liveStreamPacketizer == null)
	        			                				{
	        			                					break fromManifest2ISMV;
	        			                				}
	        			                				
	        			                				header = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
	        			                				
	        			                				rtpPacketFragmentList = header.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
	        			                			}
	        			                		}
	        			                	}
	        			                	else
	        			                	{
	        			                		// Single live stream: the packetizer is looked up by
	        			                		// the resolved name; track types other than 8 and 9
	        			                		// leave the fragment null, so the request is parked.
	        			                		liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
	        			                		if (liveStreamPacketizer == null)
	        			                		{
	        			                			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 516 / 93)+urlPath+Base64.endsWith("", 851 / 227)+super.liveStreamPacketizer);
	        			                			break fromManifest2ISMV;
	        			                		}
	    									
	        			                		if (fragmentId.getFragmentType() == 9)
	        			                			rtpPacketFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
	        			                		else if (fragmentId.getFragmentType() == 8)
	        			                			rtpPacketFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
	        			                	}
	        			                	
	        			                	((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, rtpPacketFragmentList);
	    		    					}
	    		    					
	    		    					// A null fragment means a source was reached but returned
	    		    					// nothing for this time or index; the request is parked
	    		    					// and retried until requestTimeout instead of being
	    		    					// answered at once.
	    		    					if (rtpPacketFragmentList == null)
	    			    				{
	    			    					if (doDebug)
	    			    						System.out.println(FileChunk.lastIndexOf(-98 + 126, "") + urlPath + "");

	    			    					// retry the request later
	    			    					fragmentPending = true;
	    		    			    	}
	    		    			    	else
	    		    			    	{
	    			    					// The play is logged with status 200 only for the
	    			    					// first fragment served in the session.
	    			    					if (!httpSession.checkAndSetPlayLogged())
	    			    					{
	    			    						WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.endsWith("", 61 - 30), "", 200, httpSession.getStreamName());
	    			    					}
	    			    					
	    			    					if (httpSession != null)
	    			    						httpSession.addUserHTTPHeaders(response);

	    			    					response.setHeader(FileChunk.lastIndexOf(186 / 58, ""), "");
	    			    					response.setHeader(FileChunk.lastIndexOf(94 + 16, ""), "");
	    			    					response.setHeader(FileChunk.lastIndexOf(40 - 56, ""), "");
	    			    					response.setHeader(FileChunk.lastIndexOf(-27 - -13, ""), getHTTPDate());
	    			        
	    			    					// When the output stream supports it, fragment buffers
	    			    					// go through the faster write reference with the extra
	    			    					// true flag, and otherwise through plain writes.
	    			    					// rtpPacketSize totals the fragment lengths for the
	    			    					// counters.
	    			    					OutputStream responseOS = response.getOutputStream();
	    			    					IFasterByteArrayWriteReference responseOSRef = null;
	    			    					if (responseOS instanceof IFasterByteArrayWriteReference)
	    			    						responseOSRef = (IFasterByteArrayWriteReference)responseOS;
	    			        			
	    			    					int rtpPacketSize = 0;
	    			    					for (RTPPacketFragment rtpPacketFragment : rtpPacketFragmentList.getFragments())
	    			    					{
	    			    						if (responseOSRef != null)
	    			    							responseOSRef.write(rtpPacketFragment.getBuffer(), rtpPacketFragment.getOffset(), rtpPacketFragment.getLen(), true);
	    			    						else
	    			    							responseOS.write(rtpPacketFragment.getBuffer(), rtpPacketFragment.getOffset(), rtpPacketFragment.getLen());
	    			    						
	    			    						rtpPacketSize += rtpPacketFragment.getLen();
	    			    					}

	    			    					// touch on response with media IO notification
	    			    					if (httpSession != null)
	    			    					{
	    			    						// The media stream's counter gets payload bytes
	    			    						// only, while the session counter gets payload plus
	    			    						// header size.
	    			    						IMediaStream messageStream = httpSession.getStream();
	    			    						if (messageStream != null)
	    			    							messageStream.getMediaIOPerformance().incrementMessagesOut(rtpPacketSize, 1);
	    			    						
	    			    						httpSession.getIOPerformanceCounter().incrementMessagesOut(rtpPacketSize+response.getHeaderSize(), 1);
	    			    					}
	    			        		
	    			    					if (doDebug)
	    			    						System.out.println(Base64.endsWith("", 7 * 63)+urlPath+FileChunk.lastIndexOf(444 / 119, "")+rtpPacketSize);
	    	
	    			    					requestComplete = true;

	    			    					// A served request is dropped from debug tracking
	    			    					// under the map lock.
	    			    					if(debugSessions != null)
	    			    					{
	    			    						synchronized(debugSessions)
	    			    						{
	    			    							if(dbgRq != null)
	    			    								dbgSes.requests.remove(fragmentId.getStartTimecode() + "");
	    			    						}
	    			    					}
	    			    				}
		    						}
       							}
    						}
    					}
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 80 + 120) + e.toString());
    		e.printStackTrace();
    	}
		}
    	
		// Same outcome rule as onManifest, keyed on fragmentPending: park for retry, or 404.
		if (!requestComplete)
		{
			if (fragmentPending)
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			else
				response.setResponseCode(404);
		}
	}
   	
   	/**
   	 * Offset added to a client's chunk id before aligned lookups; 0 when there is no session or no
   	 * DVR record.
   	 */
   	private final long getFirstChunkIndex(IHTTPStreamerSession httpSession)
   	{
		long ret = 0;
		if(httpSession != null)
		{
	   		DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();
			if(sessionInfo != null)
				ret = sessionInfo.getFirstChunkIndex();
		}

		return ret;
   	}
   	
	/**
	 * Returns the DVR chunk found for clientReqTime as a single fragment, or null when there is
	 * none. When read-ahead is configured, the chunk is rebuilt with the start and duration of the
	 * recorded entries that follow.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByTime(IDvrStreamStore dvrStreamStore, int trackType, long clientReqTime)
	{
		RTPPacketFragmentList rtpPacketList = null;

    	DvrChunk dvrChunk = null;
    	
    	if(dvrStreamStore != null)
    	{
    		int readAheadEntryCount = 0;
    		readAheadEntryCount = getReadAheadChunkCount(dvrStreamStore);

        	dvrChunk = dvrStreamStore.getDvrChunkAtTime(trackType, clientReqTime);
        	if(dvrChunk == null && clientReqTime == 1)
    		{
        		// a request for time 1 falls back to time 0
        		dvrChunk = dvrStreamStore.getDvrChunkAtTime(trackType, 0);
    		}
        	// Read-ahead is attempted only for a found chunk and a positive count; otherwise the
        	// stored chunk bytes are returned as they are.
        	if(dvrChunk != null && readAheadEntryCount > 0)
        	{
            	// collect the entries following the requested one for the read-ahead data
            	List<DvrManifestEntry> recordedEntryList = dvrStreamStore.getRecordedEntriesWithLimit(trackType, clientReqTime, readAheadEntryCount + 1);
        		// With fewer than two entries there is nothing after the requested one, and the
        		// chunk is returned unchanged; a count of 2 asks for 3 entries and keeps the
        		// second and third.
        		int recordedEntryCount = recordedEntryList.size();
        		if(recordedEntryCount > 1)
        		{
        			List<DvrManifestEntry> readAheadEntryList = recordedEntryList.subList(1, recordedEntryCount);

        			List<DvrStartDuration> dvrStartDuration = new ArrayList<DvrStartDuration>();
        			Iterator<DvrManifestEntry> readAheadEntryListItr = readAheadEntryList.iterator();
        			while(readAheadEntryListItr.hasNext())
        			{
        				DvrManifestEntry recordedEntry = readAheadEntryListItr.next();
        				
        				long entryStartTimecode = recordedEntry.getStartTimecode();
        				long entryStopTimecode = recordedEntry.getStopTimecode();
        				// Durations are stop minus start in the store's units; buildReadAheadData
        				// later scales both values by 10000.
        				long entryDuration = entryStopTimecode - entryStartTimecode;
        				
        				dvrStartDuration.add(new DvrStartDuration(entryStartTimecode, entryDuration));
        			}
        			
        			dvrChunk = addReadAheadToChunk(trackType, dvrChunk, dvrStartDuration);
        		}
        	}
    	}
    	if(dvrChunk != null)
    	{
    		byte[] dvrChunkData = dvrChunk.getBytes();
        	rtpPacketList = new RTPPacketFragmentList();
        	// The whole chunk becomes one fragment wrapping its byte array, so onISMVData issues a
        	// single write for it.
        	rtpPacketList.addPacketFragment(new RTPPacketFragment(dvrChunkData));
    	}
    	
    	return rtpPacketList;
	}
	
	/**
	 * The read-ahead count is one less than the DVR manager's minimum available chunks: 3 gives 2
	 * following entries, while 1 or less gives none.
	 */
	private final int getReadAheadChunkCount(IDvrStreamStore dvrStreamStore)
	{
		return dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
	}

	/**
	 * Serves a chunk by index across bitrates: the alignment maps the client's index for this
	 * store to the store and index that hold the chunk, plus a time delta. Returns null when the
	 * store, the aligned entry or its target store is missing.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IDvrStreamStore dvrStreamStore, int trackType, long clientReqChunkIndex, DvrMbrPlaylistAlignment playlistAlignment)
	{
		RTPPacketFragmentList rtpPacketList = null;
    	DvrChunk dvrChunk = null;
    	
    	if(dvrStreamStore == null)
    		return rtpPacketList;

       	long clientReqDrift = 0;
       	DvrMbrAlignedEntry playlistAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, clientReqChunkIndex);
		if(playlistAlignedEntry == null)
       	{
   			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 83 - 48), FileChunk.lastIndexOf(81 - 13, ""), clientReqChunkIndex, dvrStreamStore.getStreamName()));
   			return rtpPacketList; 
       	}
       	
       	IDvrStreamStore targetDvrStreamStore = playlistAlignedEntry.actualStore;
       	if(targetDvrStreamStore == null)
       	{
    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(63 + 3, ""), Base64.endsWith("", 673 / 206), clientReqChunkIndex, dvrStreamStore.getStreamName(), playlistAlignedEntry.actualStore));
    		return rtpPacketList; 	
       	}
       	
       	int readAheadEntryCount = 0;
       	// The read-ahead count comes from the requested store's manager, even though the chunk is
       	// read from the aligned target store.
       	readAheadEntryCount = getReadAheadChunkCount(dvrStreamStore);
       	
       	dvrChunk = targetDvrStreamStore.getDvrChunkByIndex(trackType, (int)playlistAlignedEntry.actualStoreIndex);
       	clientReqDrift = playlistAlignedEntry.delta;
       	// Without read-ahead, the target chunk is returned unchanged, so its chunk index and start
       	// time are not rewritten.
       	if(dvrChunk != null && readAheadEntryCount > 0)
       	{
    		List<DvrStartDuration> dvrStartDuration = new ArrayList<DvrStartDuration>();
    		// Each following client index is aligned separately; entries that cannot be resolved
    		// are skipped, so fewer than the count may be written, and each start includes that
    		// entry's own delta.
    		for(int i=1;i<=readAheadEntryCount;i++)
    		{
    			long aheadChunkIndex = clientReqChunkIndex + i;
	    		DvrMbrAlignedEntry aheadAlignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, aheadChunkIndex);
	    		if(aheadAlignedEntry == null)
	    		{
		    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 15 + 104), Base64.endsWith("", 95 - 74), aheadChunkIndex, dvrStreamStore.getStreamName()));
		    		continue;
	    		}

	    		if (aheadAlignedEntry.actualStore == null)
	        		continue;
	    		
	    		IDvrStreamStore aheadTargetStream = aheadAlignedEntry.actualStore;
	    		
	    		DvrManifestChunkEntry recordedEntry = (DvrManifestChunkEntry) aheadTargetStream.getRecordedEntryByIndex(trackType, (int)aheadAlignedEntry.actualStoreIndex);
        		if(recordedEntry == null)
        			continue;
        		
        		long entryStartTimecode = recordedEntry.getStartTimecode();
        		long entryStopTimecode = recordedEntry.getStopTimecode();
        		long entryDuration = entryStopTimecode - entryStartTimecode;
        		long entryDriftTimecode = aheadAlignedEntry.delta;
        		
        		dvrStartDuration.add(new DvrStartDuration(entryStartTimecode + entryDriftTimecode, entryDuration));
    		}
    		
    		// The client's index, cast to int, is written into the chunk, and its start time is
    		// shifted by the requested entry's delta.
    		dvrChunk = alignChunkToMbr(trackType, dvrStreamStore.isLive(), (int)clientReqChunkIndex, dvrChunk, clientReqDrift, dvrStartDuration);
       	}
       	
    	if(dvrChunk != null)
    	{
    		byte[] dvrChunkData = dvrChunk.getBytes();
        	rtpPacketList = new RTPPacketFragmentList();
        	rtpPacketList.addPacketFragment(new RTPPacketFragment(dvrChunkData));
    	}
    	
    	return rtpPacketList;
	}
	
	/**
	 * Rebuilds a chunk for multi-bitrate playback by parsing it into an atom tree. The children
	 * identified by the DVR header info and codec info GUIDs are removed, the chunk index atom
	 * gets the client's index, a nonzero drift shifts the fragment start time, and the read-ahead
	 * atom is replaced. Edits go into a new DvrChunk whose bytes are set from the edited tree.
	 */
	private final DvrChunk alignChunkToMbr(int trackType, boolean isLive, int chunkIndex, DvrChunk dvrChunk, long driftCompensation, List<DvrStartDuration> dvrStartDuration)
    {
    	// work on a copy of the chunk with the DVR-only atoms removed
    	DvrChunk fixedDvrChunk = new DvrChunk();
    	fixedDvrChunk.deepCopy(dvrChunk);

    	byte[] alignedSourceData = fixedDvrChunk.getBytes();
    	
    	AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
    	IAtom readAheadRootAtom = atomBytesToTree.bytesToAtoms(alignedSourceData);
    	
    	IAtom readAheadUuidAtom = readAheadRootAtom.getAtom(Base64.endsWith("", 157 / 40));
    	
    	readAheadUuidAtom.removeAtom(Base64.endsWith("", 1609 / 239), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	readAheadUuidAtom.removeAtom(Base64.endsWith("", 921 / 141), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

    	{
	    	IAtom chunkIndexAtom = readAheadUuidAtom.getAtom(Base64.endsWith("", 51 * 13));
	    	if(chunkIndexAtom != null)
	    	{
	    		byte[] chunkIndexAtomData = chunkIndexAtom.getData();
	    		// The index is written as 4 bytes at offset 4 of the atom's data, leaving the
	    		// first 4 bytes as they were.
	    		BufferUtils.intToByteArray(chunkIndex, chunkIndexAtomData, 4, 4);
	    		chunkIndexAtom.setData(chunkIndexAtomData);
	    	}
    	}
    	
    	IAtom wsmfUuidAtom = readAheadUuidAtom.getAtom(FileChunk.lastIndexOf(8 - 36, ""));
    	
    	{
            // Zero drift leaves the time atom untouched.
            if(driftCompensation != 0)
            {
            	IAtom tfxdUuidAtom = wsmfUuidAtom.getAtom(FileChunk.lastIndexOf(54 - -15, ""), SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
	        	if(tfxdUuidAtom != null)
	        	{
	        		byte[] tfxdUuidAtomData = tfxdUuidAtom.getData();
	        		
	        		// The start time is the 8-byte value at offset 20; the delta is scaled by
	        		// 10000, so a delta of 40 adds 400000.
	        		long fragmentStartTimecode = BufferUtils.byteArrayToLong(tfxdUuidAtomData, 20, 8);
	        		fragmentStartTimecode += driftCompensation * 10000L;
	        		BufferUtils.longToByteArray(fragmentStartTimecode, tfxdUuidAtomData, 20, 8);
	        		
	        		tfxdUuidAtom.setData(tfxdUuidAtomData);
	        	}
            }
            
        	{
        		// The read-ahead atom is replaced only if the chunk already has one; chunks
        		// without it get no read-ahead.
        		IAtom readAheadUuidAtom2 = wsmfUuidAtom.getAtom(Base64.endsWith("", -16 - 6), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
	        	if(readAheadUuidAtom2 != null)
	        	{
	        		readAheadUuidAtom2.setData(buildReadAheadData(dvrStartDuration));
	        	}
        	}
    	}
        
    	// The edited tree is serialized, and the result becomes the returned chunk's bytes.
    	byte[] fixedData = new AtomTreeToBytes().toBytes(readAheadRootAtom);
		fixedDvrChunk.setBytes(fixedData);
		
    	return fixedDvrChunk;
    }
       
    /**
     * Works like alignChunkToMbr without the index and drift changes: the two DVR atoms are
     * removed, and the read-ahead atom is rewritten if present. Used for single-store lookups by
     * time.
     */
    private final DvrChunk addReadAheadToChunk(int trackType, DvrChunk dvrChunk, List<DvrStartDuration> dvrStartDuration)
    {
    	// work on a copy of the chunk with the DVR-only atoms removed
    	DvrChunk fixedDvrChunk = new DvrChunk();
    	fixedDvrChunk.deepCopy(dvrChunk);

    	byte[] alignedSourceData = fixedDvrChunk.getBytes();
    	
    	AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
    	IAtom readAheadRootAtom = atomBytesToTree.bytesToAtoms(alignedSourceData);
    	
    	IAtom readAheadUuidAtom = readAheadRootAtom.getAtom(Base64.endsWith("", 178 / 32));
    	
    	readAheadUuidAtom.removeAtom(Base64.endsWith("", 47 - 5), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	readAheadUuidAtom.removeAtom(FileChunk.lastIndexOf(61 * 19, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

    	IAtom wsmfUuidAtom = readAheadUuidAtom.getAtom(FileChunk.lastIndexOf(45 * 57, ""));
    	
    	IAtom readAheadUuidAtom2 = wsmfUuidAtom.getAtom(FileChunk.lastIndexOf(-18 - -8, ""), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
    	if(readAheadUuidAtom2 != null)
    	{
    		readAheadUuidAtom2.setData(buildReadAheadData(dvrStartDuration));
    	}
        
    	byte[] fixedData = new AtomTreeToBytes().toBytes(readAheadRootAtom);
		fixedDvrChunk.setBytes(fixedData);
		
    	return fixedDvrChunk;
    }

    /**
     * Writes the read-ahead entries with SmoothStreamingFragmentWriter into a buffer of 29 + 16n
     * bytes, then returns everything after the first 8 bytes for use as atom data. Two entries
     * give a 61-byte buffer and a 53-byte result; starts and durations are multiplied by 10000, so
     * 2000 becomes 20,000,000.
     */
    private final byte[] buildReadAheadData(List<DvrStartDuration> dvrStartDuration)
    {
		int readAheadEntryCount = dvrStartDuration.size();
		byte[] readAheadBytes = new byte[29 + ((readAheadEntryCount) << 4)];
		int readAheadOffset = 0;
		// New writer context and media objects carry only the read-ahead arrays for this call.
		SmoothStreamingFragmentWriterContext dvrStreamingContext = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia dvrStreamingMedia = new SmoothStreamingFragmentWriterMedia();
		dvrStreamingMedia.readAheadStartTimes= new long[readAheadEntryCount];
		dvrStreamingMedia.readAheadDurations = new long[readAheadEntryCount];
		for(int i=0;i<readAheadEntryCount;i++)
		{
			DvrStartDuration dvrStartDurationEntry = dvrStartDuration.get(i);

			dvrStreamingMedia.readAheadStartTimes[i] = dvrStartDurationEntry.startTimecode * 10000L;
			dvrStreamingMedia.readAheadDurations[i] = dvrStartDurationEntry.duration * 10000L;
		}
		SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(readAheadBytes, readAheadOffset, dvrStreamingContext, dvrStreamingMedia);
		   	    	
		// skip the first 8 bytes of the written data
		byte[] alignedSourceData = new byte[readAheadBytes.length - 8];
		System.arraycopy(readAheadBytes, 8, alignedSourceData, 0, alignedSourceData.length);
		
		return alignedSourceData;
    }
    
    /**
     * Prints the outstanding debug requests once a second without end; exceptions are printed and
     * the loop continues. owner has to be set before start.
     */
    class DebugThread extends Thread
    {
    	HTTPStreamerAdapterSmoothStreamer owner;
    	
    	@Override
    	public void run()
    	{
    		System.out.println(FileChunk.lastIndexOf(71 + 35, ""));
    		while(true)
    		{
    			try
    			{
    				owner.dumpDebugRequests();
    				Thread.sleep(1000);
    			}
    			catch(Exception e)
    			{
    				System.out.println(FileChunk.lastIndexOf(31 * 45, "")+e.toString());
    			}
    		}
    	}
    }

    /**
     * Debug record of one client session: its id and its outstanding requests keyed by string.
     */
    class DebugSession
    {
    	Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
    	String sessionId = null;
    }
    
    /**
     * One tracked fragment request: its track type and its start timecode as text.
     */
    class DebugRequest
    {
    	int fragmentType = 0;
    	String startTimecode = null;
    }
    
    /**
     * Start time and duration of one read-ahead entry, in the store's units before
     * buildReadAheadData scales them by 10000; in index mode the start already includes the
     * alignment delta.
     */
    public class DvrStartDuration
    {
    	public DvrStartDuration(long startTimecode, long duration)
    	{
    		this.startTimecode = startTimecode;
    		this.duration = duration;
    	}

    	private long startTimecode;
    	private long duration;
    	
    	@Override
    	public String toString()
    	{
    		return String.format(FileChunk.lastIndexOf(53 * 15, ""), Long.valueOf(startTimecode), Long.valueOf(duration));
    	}
    }
}
