/*
 * Serves chunk-repeater requests that arrive over the server's RTMP-side connections. service
 * either retries a pending request, runs idle and stalled-write checks on the connection, or
 * passes the message to serviceMsg. serviceMsg records the close-on-idle flag on the
 * RtmpSessionInfo attached to the IoSession and sends matching paths to onDvrChunk. onDvrChunk
 * resolves the application, reuses or creates one streamer session per application context through
 * sessionIdMap, and validates it. If the request is allowed, it writes the serialized DVR chunks
 * for the requested index range, which collectChunks gathers from the stream store; requests with
 * no outcome end with status 404.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * This adapter is responsible for handling requests from the DVR repeater.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class handed to WMSLoggerFactory for every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	/**
	 * Set once in init from the logger's debug level and used as the gate for every info-level
	 * trace below; later level changes are not picked up.
	 */
	protected boolean debugLog = false;
	/**
	 * Five seconds in milliseconds (5 * 1000 = 5000).
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5 * 1000;

	/**
	 * Maximum age in milliseconds of a pending request before service drops it with 404; measured
	 * from the request's creation time and overridable in init.
	 */
	protected int requestTimeout = 8000;

	/**
	 * Idle time in milliseconds after which service closes a connection whose close-on-idle flag
	 * is set.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds for connections without the close-on-idle flag, and also how long
	 * the scheduled write byte count may stay unchanged before service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Value sent in a response header with every chunk payload; init may replace it from a
	 * property.
	 */
	protected String chunkMimeType = Base64.endsWith("", 1414 / 204);
	/**
	 * Maps an application instance's context string to the streamer session id used for it, so
	 * repeated requests for the same application instance share one session.
	 */
	protected Map<String,String> sessionIdMap = new HashMap<String,String>();

	/**
	 * Reads four properties, passing each field's current value as the default, so the
	 * initializers above stay in effect when a property is absent.
	 */
	@Override
	public void init()
	{
		super.init();

		this.chunkMimeType = getProperties().getPropertyStr(FileChunk.lastIndexOf(-50 - 56, ""), this.chunkMimeType);
		this.requestTimeout = getProperties().getPropertyInt(FileChunk.lastIndexOf(35 + 107, ""), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(FileChunk.lastIndexOf(45 - -4, ""), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith("", 82 - 16), this.tcpKeepAliveTimeout);
		
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			this.debugLog = true;
	}

	/**
	 * Truncates the URI at the offset found by indexOf, then accepts it if the base class does or,
	 * failing that, if it contains a fixed marker string.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int offset = uri.indexOf("");
		if(offset>=0)
			uri = uri.substring(0, offset);
		
		boolean isCanHandle = super.canHandle(uri);
		if(isCanHandle == false)
			isCanHandle = uri.indexOf(FileChunk.lastIndexOf(-1 - -14, ""))>=0;
		
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(19 * 31, "") + uri + Base64.endsWith("", 9 - 10) + isCanHandle);
		return isCanHandle;
	}

	/**
	 * Type-3 messages work on the connection's RtmpSessionInfo, either retrying a pending request
	 * or checking the connection for idleness; every other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long ts = System.currentTimeMillis();		
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.lastIndexOf(229 / 70, ""));
			// The pending request is removed before it is retried, so serviceMsg must register it
			// again if it is still unfinished; isPendingRequest then reports that.
			RtmpRequestMessage cachedRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (cachedRequest != null)
			{
				serviceMsg(ts, session, cachedRequest, response);

				if (rtmpSessionInfo.isPendingRequest())
				{
					// check for timeout
					long runTime = ts - cachedRequest.getCreateTime();
					// Example: a request created at 1000 and checked at ts 9500 has runTime 8500,
					// above the default 8000, so it is cleared and answered with 404.
					if (runTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(89 + 75, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean doClose = false;
				// Milliseconds since the last read or write on this connection.
				long lastActivityTime = ts - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				// With nothing queued, the stalled-write tracker is reset to its -1 sentinel and
				// the idle threshold depends on the flag: tcpTimeToLive (default 500) when
				// close-on-idle, tcpKeepAliveTimeout (default 5000) otherwise.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// This close leaves doClose false, so the attached HTTP sessions are still
						// touched below.
						if (lastActivityTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (lastActivityTime >= tcpKeepAliveTimeout)
						{
							doClose = true;
							session.close();
						}
					}
				}
				else
				{
					// An unchanged backlog means writes are not draining. Example: 2048 bytes
					// recorded at 10000 and still 2048 at 15500 gives 5500, above 5000, so the
					// connection closes. Any change records the new count and time, restarting the
					// clock.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes != -1L && lastBytesToWriteBytes == bytesToWrite) 
					{
						long runtime = ts - lastBytesToWriteTime;
						if (runtime > tcpKeepAliveTimeout)
						{
							doClose = true;
							session.close();
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(ts);
					}
				}
				
				// Touching the linked HTTP sessions with ts keeps them alive for as long as this
				// connection stays open.
				if (!doClose)
				{
					// touch associated HTTP session(s)
					for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(ts);
					}
				}
			}
		}
		else
		{
			serviceMsg(ts, session, request, response);
		}
	}

	/**
	 * Any exception is logged and swallowed, leaving the response as it was.
	 */
	public void serviceMsg(long ts, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The RtmpSessionInfo must be attached to the IoSession; if it is missing,
			// setCloseOnIdle below throws and the catch logs it.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 989 / 190));

			String uriPath = request.getPath();
			// A single trailing character is removed, and only one.
			if (uriPath.endsWith(Base64.endsWith("", 35 * 19)))
				uriPath = uriPath.substring(0, uriPath.length()-1);
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(25 + 61, "") + uriPath);
			
			// Wrapping exposes the RTMP request and response through the HTTP interfaces used by
			// onDvrChunk and createSession.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);		// wrap the RtmpRequestMessage
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
	        IVHost vhost = request.getVHost();

	        // close connection on idle
	        boolean isCloseOnIdle = false;
	        // The close-on-idle flag is recomputed on every message from a request header,
	        // compared case-insensitively, and it decides which idle threshold service applies.
	        String connState = httpRequest.getHeader(FileChunk.lastIndexOf(679 / 99, ""));
	        if (connState != null && connState.equalsIgnoreCase(Base64.endsWith("", -16 - 35)))
	        	isCloseOnIdle = true;
	        rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);
			
			// The path is truncated at the query offset before the suffix test.
			int queryOffset = uriPath.indexOf("");
			if (queryOffset >= 0)
				uriPath = uriPath.substring(0, queryOffset);
			
			// Only paths with the chunk suffix reach onDvrChunk; other paths leave the response
			// untouched.
			if (uriPath.endsWith(Base64.endsWith("", 63 - -6)))
				onDvrChunk(ts, session, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 69 + 106) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds an HTTPStreamerSessionDvrChunk from request headers, then registers it through the
	 * three-argument createSession overload.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionDvrChunk();

		httpSession.setReferrer(httpRequest.getHeader(Base64.endsWith("", 882 / 184)));
		// The header value is split at the separator into host and port. If the port text does not
		// parse, serverPort keeps the value from getServerPort, but serverIp is still truncated.
		String serverIp = httpRequest.getHeader(Base64.endsWith("", 559 / 102));
		int serverPort = httpRequest.getServerPort();
		if (serverIp != null)
		{
			int portOffset = serverIp.indexOf("");
			if (portOffset >= 0)
			{
				try {
    	    		serverPort = Integer.parseInt(serverIp.substring(portOffset+1));
    			} catch (Exception e) {}
    	    		
		    	serverIp = serverIp.substring(0, portOffset);
			}
		}
		
		httpSession.setServerIp(serverIp);
		httpSession.setServerPort(serverPort);
		
        // The header is URL-decoded and then split at the query separator. Because the test is
        // queryOffset > 0, a separator at position 0 leaves the whole string as the URI and
        // queryStr null.
        String uriStr = httpRequest.getHeader(FileChunk.lastIndexOf(59 * 15, ""));
        String queryStr = null;

        if (uriStr != null)
        {
        	uriStr = HTTPStreamerUtils.urlDecode(uriStr);
        	
        	int queryOffset = uriStr.indexOf("");
    		if (queryOffset > 0)
    		{
    			queryStr = uriStr.substring(queryOffset+1);
    			uriStr = uriStr.substring(0, queryOffset);
    		}
        }
    	
	    httpSession.setUri(uriStr);
	    httpSession.setQueryStr(queryStr);

	    // The user-agent and cookie values are copied from request headers as given, null
	    // included.
	    httpSession.setUserAgent(httpRequest.getHeader(Base64.endsWith("", 700 / 136)));
	    httpSession.setCookieStr(httpRequest.getHeader(Base64.endsWith("", 333 / 58)));
	    
	    String ipAddress = httpRequest.getRemoteAddr();
	    httpSession.setIpAddress(ipAddress);
	    // Recording the stream domain lets the later isValidStreamDomainStr check in onDvrChunk
	    // accept requests for this application instance.
	    httpSession.addStreamDomainStr(streamDomainStr);

	    createSession(httpSession, appInstance, sessionId);
	    
	    return httpSession;
	}

	/**
	 * Runs a chain of checks, each of which sets a 403 status and marks the request handled when
	 * it fails. A successful chain writes the chunk payload. Anything left unhandled, including a
	 * missing streaming URL header or application context, ends in 404.
	 */
	public void onDvrChunk(long ts, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false;
		boolean keepPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.lastIndexOf(37 * 49, ""));

		int bytesWritten = 0;
		try
		{
			// The chunk location comes from a request header, not from the request path.
			String streamingURLStr = req.getHeader(Base64.endsWith("", 355 / 85));
			if (streamingURLStr != null)
			{
				streamingURLStr = HTTPStreamerUtils.urlDecode(streamingURLStr);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 385 / 125), Base64.endsWith("", 55 * 27), streamingURLStr));

				// parse streaming URL
				DvrStreamingURL streamingURL = new DvrStreamingURL(streamingURLStr, 2);
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String baseStreamName = streamingURL.getStreamName();
				// The versioned name drives the domain and stream-name resolution, while
				// baseStreamName is used for the stream manager and stream store lookups.
				String versionStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(baseStreamName);
				String queryStr = streamingURL.getQueryStr();

				String httpStreamerAdapterName = getAdapterName();
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpStreamerAdapterName, true);
				// A missing application context is only logged, so the request falls through to
				// 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(13 + 55, ""), FileChunk.lastIndexOf(1037 / 200, ""), streamingURLStr, httpStreamerAdapterName));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					// Thread context is set before any further work against this application
					// instance.
					setThreadContext(appInstance);
					
			        String streamDomainStr = getStreamDomainStr(appInstance, versionStreamName);
					boolean isDefaultDvrId = true;
			        boolean isRepeaterOrigin = isDvrRepeater(appInstance);
			        String dvrId = determineDvrId(isDefaultDvrId, isRepeaterOrigin);
 					
			        // Parsed from the same URL string, this supplies the chunk types and the
			        // inclusive index range used by canRepeat and collectChunks.
			        DvrChunkFragmentId chunkFragId = DvrChunkFragmentId.parseURL(streamingURLStr);
			        
					// The session is reused through sessionIdMap. If no id is stored, or the vhost
					// no longer holds that session, a new one is created and its id overwrites the
					// map entry.
					String sessionId = sessionIdMap.get(appInstance.getContextStr());
			        HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
			        IHTTPStreamerSession httpSession = null;
			        if (sessionId != null)
			        {
			        	httpSession = httpStreamerContext.getSessions().getSession(sessionId);
			        }
			        boolean isNewSession = false;
			        if (httpSession == null)
			        {
			        	httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
			        	
			        	isNewSession = true;
			        }

        			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeaterOrigin, versionStreamName);
			        
        			String resolvedStreamName = streamNameParts.resolvedName;
        			String streamExtension = streamNameParts.streamExt;

        			boolean isActive = true;
			        if (httpSession != null)
			        {
			        	// markSessionValid is called only while the session is not yet validated.
			        	if (httpSession.isValidated() == false)
			        		markSessionValid(appInstance,  resolvedStreamName, streamExtension, queryStr, Base64.endsWith("", -66 - 18), httpSession, req.getRemoteAddr());

			        	// Linking the session to the RtmpSessionInfo lets service's idle pass keep
			        	// touching it.
			        	httpSession.touch(ts);
			        	isActive = httpSession.isActive();
			        	
	        			rtmpSessionInfo.addHTTPSession(httpSession);
			        }

				    // A session still unvalidated after markSessionValid gets 403.
				    if (!httpSession.isValidated())
				    {
		        		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(79 - 74, ""));
		        		resp.setResponseCode(403);
		        		handled = true;
				    }
				    else
				    {
					    // The create notification happens only after validation, so a new session
					    // that fails validation is not announced.
					    if (isNewSession)
					    	notifySessionCreate(httpSession, appInstance);
					    
			        	if ( httpSession.isValidStreamDomainStr(streamDomainStr) == false)
			        	{
			        		if (this.debugLog)
			        			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", -59 + 72), FileChunk.lastIndexOf(79 + 96, ""), streamingURLStr, streamDomainStr));
			        		resp.setResponseCode(403);
			        		handled = true;
			        	}
			        	else if (isActive)
			        	{
				        	if (httpSession != null && !httpSession.isAcceptSession())
				        	{
				        		if (this.debugLog)
				        			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(15 - 32, ""), FileChunk.lastIndexOf(81 - 70, ""), streamingURLStr));
				        		resp.setResponseCode(403);
				        		handled = true;
				        	}
				        	else if (httpSession.isRedirectSession() == true)
				        	{	// Do connection redirect if requested.
				        		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(519 / 106, "")+streamingURLStr+Base64.endsWith("", 55 - 4)+httpSession.getSessionId() + FileChunk.lastIndexOf(-31 - 23, "")+httpSession.getRedirectSessionURL());
					        	httpSession.doSessionRedirect(resp);
				        		handled = true;
				        	}
				        	else
				        	{
				        		// Get requested stream manager
				        		IDvrStreamManager streamManager = getStreamManager(appInstance, dvrId, baseStreamName); 
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", -10 - -50), Base64.endsWith("", 45 * 57), streamingURLStr, baseStreamName));
				        			
					        		resp.setResponseCode(403);
					        		handled = true;
								}
				        		else
				        		{
					        		// Check configuration to see if repeats are allowed
						            ArrayList<Integer> types = chunkFragId.getTypes();
						            int fromIndex = chunkFragId.getStartIndex();
						            int toIndex = chunkFragId.getEndIndex();
					        		if (!canRepeat(streamManager, baseStreamName, types, fromIndex, toIndex))
					        		{
					        			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(-58 - 39, ""), Base64.endsWith("", 23 + 6), streamingURLStr, baseStreamName));

						        		resp.setResponseCode(403);
						        		handled = true;
					        		}
					        		else
					        		{	// repeat allowed
					        			// collectChunks returns null only when the manager or
					        			// stream store is missing; an exception during the loop
					        			// still yields the chunks gathered so far.
					        			DvrRawChunksHolder rawChunksHolder = collectChunks(streamManager, baseStreamName, types, fromIndex, toIndex);
					        			if (rawChunksHolder == null)
					        			{
					        				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(1652 / 247, ""), Base64.endsWith("", 24 - 6), streamingURLStr, baseStreamName, fromIndex, toIndex));
					        				resp.setResponseCode(403);
					        				handled = true;
					        			}
					        			else
					        			{
				        					// The play entry is logged once per session, guarded
				        					// by checkAndSetPlayLogged.
				        					if (!httpSession.checkAndSetPlayLogged())
											{
							        			WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.endsWith("", 27 + 114), "", 200, httpSession.getStreamName());
											}
					        				
					        				// The headers are set before the output stream is
					        				// fetched and written.
					        				resp.setHeader(Base64.endsWith("", 399 / 103), chunkMimeType);
						        			resp.setHeader(FileChunk.lastIndexOf(110 - 91, ""), "");
						        			resp.setHeader(Base64.endsWith("", 583 / 135), getHTTPDate());
						        			
						        			OutputStream outputStream = resp.getOutputStream();
						        			IFasterByteArrayWriteReference fastOutputStream = null;
						        			if (outputStream instanceof IFasterByteArrayWriteReference)
						        				fastOutputStream = (IFasterByteArrayWriteReference)outputStream;
						        			
						        			// write the serialized chunks
						        			byte[] rawBytes = rawChunksHolder.serialize();
						        			// A null serialization is logged as an error and
						        			// answered with 403, with nothing written.
						        			if (rawBytes == null)
						        			{
						        				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(27 * 35, ""), FileChunk.lastIndexOf(57 - 54, ""), streamingURLStr, baseStreamName, fromIndex, toIndex));
							        			resp.setResponseCode(403);
							        			handled = true;
						        			}
						        			else
						        			{
							        			if (fastOutputStream != null)
							        				fastOutputStream.write(rawBytes, 0, rawBytes.length, true);
							        			else
							        				outputStream.write(rawBytes, 0, rawBytes.length);
							        			
							        			// The stream counter gets the payload bytes, while
							        			// the session counter also adds the header size.
							        			// Example: a 10000-byte payload with 250 header
							        			// bytes adds 10000 to the stream and 10250 to the
							        			// session, one message each.
							        			bytesWritten += rawBytes.length;

							        			if (httpSession != null)
							        			{
							        				IMediaStream stream = httpSession.getStream();
							        				if (stream != null)
							        				{
							        					stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1L);
							        				}
								        			httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + resp.getHeaderSize(), 1L);
							        			}
							        			handled = true;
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
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 25 * 37) + e.toString());
			e.printStackTrace();
		}

		// The fallback runs after the catch too, so an exception before any status was set yields
		// 404.
		if (!handled)
		{
			if (keepPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Ignores the stream name: the domain is the vhost name joined to the context string, so every
	 * stream of one application instance shares a domain.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String baseStreamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}

	/**
	 * Rejects a request when there is no stream manager, when the stream store is missing, or when
	 * the store is encrypted and the repeater shared secret is empty. The types and indexes are
	 * used only for logging.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String baseStreamName, ArrayList<Integer> types, int fromIndex, int toIndex)
	{
		if (streamManager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(-34 - -11, ""), Base64.endsWith("", 213 / 52), streamManager.getContextStr()+""+baseStreamName, fromIndex, toIndex));

		IDvrStreamStore streamStore = streamManager.getStreamStore(baseStreamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(18 - -9, ""), Base64.endsWith("", 23 * 49), streamManager.getContextStr()+""+baseStreamName));
			return false;
		}
		
		if (streamStore.hasEncryption())
		{
			String encryptionSharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
			if (StringUtils.isEmpty(encryptionSharedSecret))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(48 - 5, ""), FileChunk.lastIndexOf(47 * 11, ""), streamStore.getContextStr()));
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Looks up chunks index by index, and within each index type by type, over the inclusive
	 * range. Example: indexes 4 to 5 with two types give four lookups in the order (4,t1), (4,t2),
	 * (5,t1), (5,t2). Missing chunks are logged and skipped, and fromIndex greater than toIndex
	 * returns an empty, non-null holder.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String baseStreamName, ArrayList<Integer> types, int fromIndex, int toIndex)
	{
		if (streamManager == null)
			return null;

		DvrChunk chunks[] = null;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", -50 - 44), FileChunk.lastIndexOf(83 + 9, ""), streamManager.getContextStr()+""+baseStreamName, fromIndex, toIndex));

		DvrChunk chunk = null;
		IDvrStreamStore streamStore = streamManager.getStreamStore(baseStreamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(-46 - -32, ""), FileChunk.lastIndexOf(34 - -62, ""), streamManager.getContextStr()+""+baseStreamName));
			return null;
		}
		
		int type = 0;
		
		DvrRawChunksHolder bytesHolder = new DvrRawChunksHolder();
		try
		{
			for (int index = fromIndex; index <= toIndex; index++)
			{
				for (Integer t : types)
				{
					type = t;
					
					chunk = streamStore.getDvrChunkByIndex(type, index);
					if (chunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(3 + 24, ""), Base64.endsWith("", -49 - 15), type, index));
						addChunkToHolder(bytesHolder, type, index, chunk);
					}
					else
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 11 - 6), Base64.endsWith("", -55 - 26), streamStore.getContextStr(), type, index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 38 + 21), FileChunk.lastIndexOf(468 / 117, ""), streamStore.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(59 * 13, "") + bytesHolder + FileChunk.lastIndexOf(756 / 111, "") + bytesHolder.getNumberChunks());
		return bytesHolder;
	}

	/**
	 * Delegates to DvrStreamManagerUtils with this adapter's dvrId and a fixed false flag; the
	 * result may be null, which onDvrChunk answers with 403.
	 */
	private final IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrId, String baseStreamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(3 * 37, ""), Base64.endsWith("", 51 * 17), appInstance.getContextStr()+""+baseStreamName));

		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, baseStreamName, false);
	}
	
	/**
	 * Wraps the chunk in a block that carries its type and index, then appends it to the holder in
	 * call order.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder bytesHolder, int type, int index, DvrChunk chunk)
	{
		DvrRawChunkBlock rawBlock = new DvrRawChunkBlock(type, index, chunk);
		bytesHolder.addChunk(rawBlock);
	}
}
