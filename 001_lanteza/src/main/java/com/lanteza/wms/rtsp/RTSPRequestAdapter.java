/*
 * Turns raw RTSP traffic on a connection into session lookups, authentication and calls to
 * RTSPCore, all through static methods. service first replays any request deferred on the session.
 * It then routes by message type and protocol to the tunnelling handlers, the idle handlers or
 * decodeMessage. decodeMessage splits the buffered bytes into interleaved RTP packets and RTSP
 * requests, and keeps any incomplete tail as a leftover in RtmpSessionInfo. handleMessage gets or
 * creates an RTPSession through getSession, picks a play or publish authenticator, and then either
 * stores the request as pending or serializes the responses. Creating a session runs
 * connection-counter checks whose token comparisons end the process on a mismatch.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;

/**
 * Every member is static and there are no fields, so all shared state lives in RtmpSessionInfo,
 * RTPSessions and the vhost's RTPContext.
 */
public class RTSPRequestAdapter {

	/**
	 * Looks up the session by the RTSP session id stored on the connection's RtmpSessionInfo and
	 * never creates one. It returns null when the vhost, RTP context, session table, session info
	 * or id is missing, or when no session matches.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage message){
		RTPSession rtpSession = null;
		
		IVHost vhost = message.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;
					
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = message.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}
					
					if(sessionId !=null)
						rtpSession = rtpSessions.getSession(sessionId);
				}
			}
		}
		
		return rtpSession;
	}
	
	/**
	 * Resolves the session in this order: the request's own session id, then a header fallback,
	 * then, if allowCreate is set, a new session for the application instance named in the URL. It
	 * returns null when nothing matches and creation is off or the instance cannot be found. Each
	 * session returned is touched.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtspMessage, boolean allowCreate)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = rtspMessage.getWMSSessionInfo();
		IVHost	vhost = rtspMessage.getVHost();
		// Unlike getSessionNoCreate, this assumes the vhost and its RTP context are present.
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		// true unless the request already carried the session id
		boolean sessionIdGenerated = true;
		IApplicationInstance appInstance = null;
		
		String sessionId = null;
		
		if (sessionId == null)
		{
			sessionId = rtspMessage.getSessionId();
			if (sessionId != null)
				sessionIdGenerated = false;
		}
		
		if (sessionId == null)
			sessionId = rtspMessage.getHeader(FileChunk.lastIndexOf(1281 / 231, ""));
		
		// An id that matches no live session is dropped, so with allowCreate a new session with a
		// newly generated id takes its place.
		if (sessionId != null)
		{
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}
		
		if (sessionId == null && allowCreate)
		{
			RTPUrl url = RTSPRequestAdapter.getRTPUrl(rtspMessage,false);
			String appName = url.getAppName();
			String appInstName = url.getAppInstanceName();

    		IAuthenticateRTSP authenticatePublishHandler = null;
    		IAuthenticateRTSP authenticatePlayHandler = null;
    		IApplication app = null;
    		
    		// The write lock is held only around the application and instance lookup and is
    		// released in finally even if the lookup throws. A missing application only logs a
    		// warning and leaves appInstance null, so no session is created.
    		WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", -7 - 35)+appName+Base64.endsWith("", 17 * 23));
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith("", 55 * 13)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// The instance's RTP properties may override the request timeout, with the current
				// value as default. Writing it back to the session info means later calls to
				// service judge pending requests against it.
				int newRtspRequestTimeout = appInstance.getRTPProperties().getPropertyInt(Base64.endsWith("", 514 / 85), sessionInfo.getRTSPRequestTimeout());
				sessionInfo.setRTSPRequestTimeout(newRtspRequestTimeout);
				
				String publishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
				
				// Handlers are set only when both methods are configured. When the two are equal,
				// one instance serves play and publish and is cast without a type check. Otherwise
				// each is created on its own and kept only if it implements IAuthenticateRTSP, so
				// either one may stay null and later lead to a 403.
				if (publishAuthMethod != null && playAuthMethod != null)
				{
					if (publishAuthMethod.equals(playAuthMethod))
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authenticate != null)
						{
							authenticatePlayHandler = (IAuthenticateRTSP)authenticate;
							authenticatePublishHandler = (IAuthenticateRTSP)authenticate;
						}
					}
					else
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authenticate != null)
						{
							if (authenticate instanceof IAuthenticateRTSP)
							{
								authenticatePublishHandler = (IAuthenticateRTSP)authenticate;
							}
						}
							
						authenticate = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
						if (authenticate != null)
						{
							if (authenticate instanceof IAuthenticateRTSP)
							{
								authenticatePlayHandler = (IAuthenticateRTSP)authenticate;
							}
						}
					}
				}
			}
			
			if (appInstance != null)
			{
				// The id comes from the session table. It is copied into the request at the end
				// only when the request carried no id; a request that carried an id that has gone
				// stale keeps its own.
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.lastIndexOf(-65 - -44, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);

				// validateNewConnection2 returns a key copy only when the connection counter
				// accepts. On null the session is marked invalid and not connected and a rejection
				// is recorded. Otherwise the copy is verified and an acceptance is recorded. Both
				// paths then verify the token returned by the accept or reject step, and a
				// mismatch in any check ends the process.
				byte[] tokenID2 = validateNewConnection2(appInstance, rtpSession);
				byte[] tokenID3 = null;
				if (tokenID2 == null){
					rtpSession.setSessionValid(false);
					tokenID3 = rejectConnectionToken(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyConnectionTokenDetails(tokenID3);
				}
				else
				{
					verifyConnectionToken(tokenID2);
					tokenID3 = acceptConnectionToken(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyConnectionTokenDetails(tokenID3);
				}

				rtpSession.setReferrer(rtspMessage.getHeader(Base64.endsWith("", 688 / 109)));
				String uri = null;
				String server = null;
				// 554 stays unless a parsed URI gives a positive port.
				int port = 554;
				String queryStr = null;
				
				String rtspUri = rtspMessage.getHeader(Base64.endsWith("", -10 - -51));
				if (rtspUri != null)
				{
					int i = rtspUri.indexOf("");
					if (i >= 0)
					{
						uri = rtspUri.substring(0, i);
					}
					else
					{
						uri = rtspUri;
					}
				}
				
				URI parsedUri = null;
				// A URI parse is tried only when the header contains the given substring. Any
				// parse failure is swallowed and leaves parsedUri null, so the substring fallback
				// below supplies the query instead.
				if (rtspUri != null && rtspUri.indexOf(Base64.endsWith("", 41 * 47)) >= 0)
				{
					try
					{
						parsedUri = new URI(rtspUri);
					}
					catch (Exception e)
					{
						
					}
				}
				
				if (parsedUri != null)
				{
					if (parsedUri.getHost() != null)
						server = parsedUri.getHost();
					
					// java.net.URI reports -1 when no port is present, so the default is kept in
					// that case.
					if (parsedUri.getPort() > 0)
						port = parsedUri.getPort();
					
					if (parsedUri.getQuery() != null)
						queryStr = parsedUri.getQuery();
				}
				else if (rtspUri != null)
				{
					// Without a parsed URI, the query is taken as the text after the separator;
					// server stays null and port stays at its default.
					int j = rtspUri.indexOf("");
					if (j >= 0)
						queryStr = rtspUri.substring(j + 1);
				}
				
				rtpSession.setUri(uri);
				rtpSession.setServerIp(server);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(rtspMessage.getHeader(Base64.endsWith("", 27 * 7)));
				rtpSession.setCookieStr(rtspMessage.getHeader(FileChunk.lastIndexOf(59 - 22, "")));

				rtpSession.setAuthenticatePublishHandler(authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler(authenticatePlayHandler);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);
					
				rtpSession.setIp(rtspMessage.getIp());
				
				// The write listener is attached to the connection before the session is added to
				// the table. Listeners hear about the creation only after the session has been
				// added.
				ioSession.addWriteListener(rtpSession.getRTPWriteListener());
				rtpSessions.addSession(rtpSession);
				
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		
		if (sessionId != null && sessionIdGenerated)
			rtspMessage.setSessionId(sessionId);
		
		// Refreshes activity on every session that is found or created.
		if (rtpSession != null)
			rtpSession.touch();
				
		return rtpSession;
	}	
	       
	/**
	 * Decodes with the named charset and returns the input unchanged if decoding throws, logging
	 * the error under the HTTP streamer logger. On success it also prints the input and the result
	 * to standard output.
	 */
	public static String urlDecode(String s)   
	{   
	    String result = s;   
	    try   
	    { 
	        result = URLDecoder.decode(result,Base64.endsWith("", 3 * 61)); 
	        System.out.println(FileChunk.lastIndexOf(-1 - 60, "")+s+""+result);
	    }   
	    catch (Exception ex)   
	    {   
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith("", 33 * 21)+s+FileChunk.lastIndexOf(23 * 57, "")+ex.toString());            
	    }    
	    return result;   
	}   
	   
	/**
	 * Encodes and then applies four literal replacements one after another, each on the output of
	 * the one before it. If encoding throws, the original string is returned.
	 */
	public static String urlEncode(String s)   
	{   
	    String result = s;   
	    try   
	    {   
	    	result = URLEncoder.encode(s,FileChunk.lastIndexOf(31 * 9, ""));   
	    	result = result.replace(FileChunk.lastIndexOf(427 / 141, ""), "");
	    	result = result.replace(FileChunk.lastIndexOf(884 / 127, ""), ""); 
	    	
	    	result = result.replace(Base64.endsWith("", -31 - -4), "");
	    	result = result.replace(FileChunk.lastIndexOf(112 - 47, ""), "");
	    	 
	    }   
	    catch (Exception ex)   
	    {   
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.lastIndexOf(125 - 36, "")+s+FileChunk.lastIndexOf(59 + 54, "")+ex.toString());            
	    }

	    return result;   
	}   

	
	/**
	 * Builds an RTPUrl from a request header and passes decode through. It returns null, with a
	 * warning, when the header is absent or the constructor throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspMessage, boolean decode)
	{
		RTPUrl rtpUrl = null;
		
		try
		{
			String rtpUrlStr = rtspMessage.getHeader(FileChunk.lastIndexOf(902 / 157, ""));
			
			if (rtpUrlStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith("", 32 - -20));
			}
			else
				rtpUrl = new RTPUrl(rtpUrlStr, decode);
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(7 - -38, "")+e.toString());
			e.printStackTrace();
		}
		
		return rtpUrl;
	}
	
	/**
	 * Entry point for each message on a connection. A pending request is replayed first. hardDefer
	 * becomes true once that request has waited longer than the session's timeout: for example,
	 * created at 1000 ms, timeout 5000 and now 7000 gives 6000 > 5000. If the replay defers again,
	 * this message is not processed now.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		boolean processMsg = true;
		RtmpSessionInfo rtmpSessionInfo = message.getSessionInfo();
		int rtspRequestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();
		
		RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			long now = System.currentTimeMillis(); 
			// The replay parses only the unread part of the stored body, from arrayOffset plus
			// position for remaining bytes.
			processMsg = !handleMessage(ioSession, pendingRequest, response,true, now - pendingRequest.getCreateTime() > rtspRequestTimeout,pendingRequest.getBody().array(),pendingRequest.getBody().arrayOffset()+pendingRequest.getBody().position(),pendingRequest.getBody().remaining());

			// data message behind a request still pending: queue its bytes (else they are decoded below)
			if(!processMsg && message.getType() == 2)
			{
				int lenBuff;
				
				RtmpLeftover rtmpLeftover = null;
				int bufofs=0;
				// Only the first leftover is used before the list is cleared, so the single new
				// leftover holds the old bytes followed by the new ones. For example, a 10-byte
				// leftover and a body limit of 90 give a 100-byte buffer with the old bytes at 0
				// to 9 and the new ones at 10 to 99.
				if(rtmpSessionInfo.isLeftover()){
					rtmpLeftover = rtmpSessionInfo.getLeftovers().get(0);
					bufofs = rtmpLeftover.len;
					rtmpSessionInfo.clearLeftover();
				}
				
				byte[] buff = message.getBody().array();
				int bufLen = message.getBody().limit();
				
				lenBuff = bufLen + bufofs;
				
				int off=0;
				byte[] newbuff = new byte[lenBuff];
				
				if(rtmpLeftover!=null){
					System.arraycopy(rtmpLeftover.buffer, rtmpLeftover.offset, newbuff, off, rtmpLeftover.len);
					off+=rtmpLeftover.len;
				}
				
				System.arraycopy(buff, 0, newbuff, off, bufLen);
				
				rtmpLeftover = new RtmpLeftover();
				rtmpLeftover.buffer = newbuff;
				rtmpLeftover.offset = 0;
				rtmpLeftover.len = newbuff.length;
				
				rtmpSessionInfo.addLeftover(rtmpLeftover);
			}
		}
		
		// Message types other than 2 and 3 are ignored. Type 3 goes to the idle handlers.
		if (processMsg)
		{
			int protocol = message.getProtocol();
			
			int type = message.getType();
			// protocol 38: tunnelled GET, 39: tunnelled POST
			switch (type)
			{
				case 2: 
					if (protocol == 38)
					{
						handleTunellingGET(ioSession, message, response);
					}
					else if (protocol == 39)
					{
						handleTunellingPOST(ioSession, message, response);
					}
					else
					{
						decodeMessage(ioSession, message, response);
					}
					break;
				case 3:
					if (protocol == 38 || protocol == 39)
					{
						handleTunnelingIdle(ioSession, message, response);
					}
					else
					{
						handleIdle(ioSession, message, response);
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Treats any leftover followed by the new body as a run of frames. Each pass consumes either
	 * one interleaved packet, with a 4-byte header of marker, channel and 16-bit big-endian
	 * length, or one complete RTSP request. It stops early on a partial frame or a deferred
	 * request, and the unconsumed bytes become the only leftover for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtmpSessionInfo = message.getSessionInfo();
		
		int lenBuff;
		byte[] buff = message.getBody().array();
		int bufLen = message.getBody().limit();
		int idx=0;
		
		if(rtmpSessionInfo.isLeftover()){
			RtmpLeftover rtmpLeftover = rtmpSessionInfo.getLeftovers().get(0);
			rtmpSessionInfo.clearLeftover();
			
			lenBuff = bufLen + rtmpLeftover.len;
			
			byte[] newbuff = new byte[lenBuff];
			
			System.arraycopy(rtmpLeftover.buffer, rtmpLeftover.offset, newbuff, 0, rtmpLeftover.len);
			System.arraycopy(buff, 0, newbuff, rtmpLeftover.len, bufLen);

			buff = newbuff;
			bufLen = buff.length;
		}
		
		do{
			// '$' starts an interleaved RTP/RTCP packet
			if(buff[idx]==0x24){
				// All four header bytes must be present before the length can be read.
				if ((bufLen-idx) < 4)
					break;

				// For example, length bytes 0x01 and 0x2C give 256 + 44 = 300, so the packet needs
				// 304 bytes in the buffer.
				int lenu =((buff[idx+2]&0xFF)<<8);
				lenu+=((buff[idx+3]&0xFF));
				
				if ((bufLen-idx) < (4+lenu))
					break;

				// The channel byte selects the handler. A packet on a channel with no handler is
				// still consumed and skipped.
				IRTPMessageHandler rtpMessageHandler = rtmpSessionInfo.getRTPInterleaveHandler(buff[idx+1]&0xFF);
				if (rtpMessageHandler != null)
				{
					rtpMessageHandler.handleMessage(null, buff, idx+4, lenu);
				}
				
				idx+=(4+lenu);
			}
			else
			{
				// The two returned values are summed as the full request length; null is treated
				// like a short buffer and waits for more bytes.
				int[] rtspHeaderLen = RTSPRequestMessage.quickParseHeader(buff, idx, bufLen - idx);
				if (rtspHeaderLen == null || (bufLen-idx) < (rtspHeaderLen[0]+rtspHeaderLen[1]))
				{
					//incomplete message
					break;
				}

				// The request is passed as a slice of the shared buffer. idx moves past a deferred
				// request too, because handleMessage clones those bytes into the pending request,
				// and the loop then stops so later bytes wait as leftover.
				boolean pending = handleMessage(ioSession, message, response, false, false, buff, idx, rtspHeaderLen[0] + rtspHeaderLen[1]);
				idx+=(rtspHeaderLen[0]+rtspHeaderLen[1]);
				
				if (pending)
					break;
			}

		}while(idx<bufLen);

		if(idx<bufLen){
			
			int rmaininglen = (bufLen - idx);
			byte[] newbuff = new byte[rmaininglen];
			System.arraycopy(buff, idx, newbuff, 0, bufLen - idx);

			RtmpLeftover rtmpLeftover = new RtmpLeftover();
			
			rtmpLeftover.buffer = newbuff;
			rtmpLeftover.offset = 0;
			rtmpLeftover.len = newbuff.length;
			
			rtmpSessionInfo.addLeftover(rtmpLeftover);					
		}
	}


	/**
	 * Maps the request method to play or publish and remembers the choice on the session. DESCRIBE
	 * and PLAY mean play, and ANNOUNCE and RECORD mean publish. SETUP keeps the last choice or
	 * defaults to play, and other methods keep the previous one. For example, ANNOUNCE followed by
	 * SETUP authenticates SETUP with the publish handler. Null comes back for no session, an
	 * unknown choice or an unset handler.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession rtpSession, int requestMethod) {
		IAuthenticateRTSP handler = null;

		if (rtpSession == null)
			return null;

		int authMethod = rtpSession.getLastAuthenticateMethod();

		switch (requestMethod) {
		case RTSPRequestMessage.METHOD_UNKNOWN:
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 37 * 37) + requestMethod);
			break;
		case RTSPRequestMessage.METHOD_DESCRIBE:
			authMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		case RTSPRequestMessage.METHOD_ANNOUNCE:
			authMethod = RTPSession.AUTHMETHOD_PUBLISH;
			break;
		case RTSPRequestMessage.METHOD_PLAY:
			authMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		case RTSPRequestMessage.METHOD_RECORD:
			authMethod = RTPSession.AUTHMETHOD_PUBLISH;
			break;
		case RTSPRequestMessage.METHOD_SETUP:
			if (authMethod == RTPSession.AUTHMETHOD_UNKNOWN)
				authMethod = RTPSession.AUTHMETHOD_PLAY;
			break;
		default:
			break;
		}

		rtpSession.setLastAuthenticateMethod(authMethod);

		switch (authMethod) {
		case RTPSession.AUTHMETHOD_PLAY:
			handler = rtpSession.getAuthenticatePlayHandler();
			break;
		case RTPSession.AUTHMETHOD_PUBLISH:
			handler = rtpSession.getAuthenticatePublishHandler();
			break;
		default:
			break;
		}

		return handler;
	}

	/**
	 * Handles one request held in buff from bufofs for msgLen bytes. It returns true when a
	 * handler marks the request deferred; the bytes are then cloned into the pending request for
	 * service to replay, and no response is sent now. Otherwise any collected responses are
	 * serialized. Exceptions are logged and give false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response, 
			boolean hasPendingRequest, boolean hardDefer,byte[] buff, int bufofs, int msgLen)
	{
		boolean defer = false;
		RTPSession rtpSession = null;

		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(message, buff, bufofs, msgLen);
		RTSPResponseMessage rtspResponse = null;
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(response);

		// Tells the handlers whether this replay has already outrun the request timeout.
		rtspRequest.setLastDefer(hardDefer);

		try {
			int requestMethod = rtspRequest.getMethod();

			// no session is created for OPTIONS
			boolean allowCreate = true;
			if(requestMethod == RTSPRequestMessage.METHOD_OPTIONS)
				allowCreate = false;

			rtpSession = getSession(ioSession, rtspRequest, allowCreate);

			if (rtpSession !=null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith("", 351 / 68) + rtspRequest.toString());
			
			// OPTIONS and GET_PARAMETER need no authentication
			if ((requestMethod == RTSPRequestMessage.METHOD_OPTIONS) || (requestMethod == RTSPRequestMessage.METHOD_GET_PARAMETER)){				
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				
				// These methods are answered even when rtpSession is null, which is always the
				// case for an OPTIONS request without a known session id.
				RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
			}
			else 
			{
				IAuthenticateRTSP authenticateHandler = null;
				boolean authenticated = false;
				
				authenticateHandler = getAuthenticateHandler(rtpSession, requestMethod);
				// The handler receives the response list and the request; only a true result lets
				// the method run.
				if (authenticateHandler != null)
					authenticated = authenticateHandler.authenticateRTSP(rtpSession, rtspRequest, rtspResponses);
				else
				{
					// With no handler, the request gets a 403 that echoes its CSeq, and the method
					// is not run.
					RTPRequestStatus status = new RTPRequestStatus();
                    RTSPStatics.setStatus(status, 403);
					rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(status.getResponseCode());
					rtspResponse.setResponseMessage(status.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);
				}

				if (authenticated)
				{
					// The connect event is logged once per session with code 200; the logging
					// values are set only around that call.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null,FileChunk.lastIndexOf(43 * 43, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// Binds the app instance to the worker thread before any RTSPCore handler
					// runs.
					setThreadContext(rtpSession.getAppInstance());
	
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}
					
					switch (requestMethod)
					{
						case RTSPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", -31 - 17) + rtspRequest.getMethodString());
							break;
						case RTSPRequestMessage.METHOD_DESCRIBE:
							RTSPCore.describe(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_ANNOUNCE:
							RTSPCore.announce(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_GET_PARAMETER:
							RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_OPTIONS:
							RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_PAUSE:
							RTSPCore.pause(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_PLAY:
							RTSPCore.play(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_RECORD:
							RTSPCore.record(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_REDIRECT:
							RTSPCore.redirect(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_SETUP:
							RTSPCore.setup(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_SET_PARAMETER:
							RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponses);
							break;
						case RTSPRequestMessage.METHOD_TEARDOWN:
							RTSPCore.teardown(rtpSession, rtspRequest, rtspResponses);
							break;
						default:
							break;
					}
				}
			}

			if (rtspRequest.isDefer())
			{
				// Only this request's slice is cloned, so later bytes from the same buffer are not
				// replayed with it.
				RtmpRequestMessage pendingRequest = message.clone(buff, bufofs, msgLen);
				message.getSessionInfo().setPendingRequest(pendingRequest);
				defer = true;

				if (rtpSession !=null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith("", -52 - -62));
				}

			}
			else if (rtspResponses.getMessageCount() > 0)
			{
				if (rtpSession !=null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.lastIndexOf(108 - 34, "") + rtspResponses.toString());

				rtspResponses.serialize();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 60 + 18) + e.toString());
			e.printStackTrace();
		}

		return defer;
	}
	
	/**
	 * Has an effect only on a VHostWorkerThread; on other threads it does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance){
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Runs on idle for a plain connection that has a valid session and an active stream. If the
	 * client is flagged for shutdown or the queued write bytes exceed the stream's limit, it
	 * closes the connection and any POST connections linked to it and returns. Otherwise it
	 * attaches the write listener and lets the stream send data.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTSPResponseMessage rtspResponse = null;
		RTSPResponseMessages rtspResponses = null;
		RTPSession rtpSession = null;

		rtpSession = getSessionNoCreate(message);
		
		if (rtpSession !=null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtpSession.isShutdownClient();
					int maxWriteLimit = rtpStream.getRTSPMaximumPendingWriteBytes();
					// A limit of 0 or less turns off the byte check. For example, with a limit of
					// 100000, 150000 queued bytes close the connection, while with a limit of 0
					// only the shutdown flag can close it.
					if (shutdownClient || maxWriteLimit > 0)
					{
						int writeBytes = ioSession.getScheduledWriteBytes();
						if (shutdownClient || writeBytes > maxWriteLimit)
						{
							String streamName = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
							{
								// The log name is the application context string followed by the
								// stream name.
								streamName = streamName + appInstance.getContextStr() + "";
							}
							streamName += stream.getName();
							
							if (shutdownClient)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.lastIndexOf(47 * 49, "") + rtpStream.getSession().getSessionId() + ""+streamName+Base64.endsWith("", 56 + 90));
							if (writeBytes > maxWriteLimit)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 19 - -2) + rtpStream.getSession().getSessionId() + ""+streamName+Base64.endsWith("", -43 - 33)+writeBytes+""+maxWriteLimit);

							try {
								ioSession.close();
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.lastIndexOf(1060 / 189, "")+e.toString());
							}
							
							String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null)
							{
								RTSPTunnelingSession tunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
								{
									tunnelingSession.closeAllPOSTSessions();
								}
							}

							// Returning here skips the idle send for a connection that has just
							// been closed.
							return;
						}						
					}
					
					// The session's write listener is added to the response before the stream
					// writes to it.
					response.addResponseListener(rtpSession.getRTPWriteListener());
					
					rtpStream.idle(ioSession, response);
					
					WMSProperties properties = stream.getProperties();
					// With this stream property set, an extra response with CSeq -1 and the
					// session id is sent at most once every 10000 ms. The first idle only records
					// the time, since -1 means nothing has been sent yet.
					boolean debugBandwidthDetectionPacket = properties.getPropertyBoolean(FileChunk.lastIndexOf(15 * 49, ""), false);
					if (debugBandwidthDetectionPacket)
					{
						long now = System.currentTimeMillis();
						Long lastSendTime = properties.getPropertyLong(FileChunk.lastIndexOf(39 - 50, ""), -1L);
						if (lastSendTime == -1)
						{
							properties.setProperty(Base64.endsWith("", -18 - 14), new Long(now));
						}
						else
						{
							// For example, a last send at 5000 and now at 15000 gives 10000 >=
							// 10000, so the time is updated and a response is sent.
							if ((now - lastSendTime) >= 10000)
							{
								properties.setProperty(Base64.endsWith("", -7 - -43), new Long(now));

								try 
								{
									rtspResponse = new RTSPResponseMessage();
									rtspResponse.setCSeq(-1);
									
									if (rtpSession != null)
										rtspResponse.setSession(rtpSession.getSessionId());
									
									rtspResponses = new RTSPResponseMessages(response);
									rtspResponses.addMessage(rtspResponse);
									
									if (rtspResponses.getMessageCount() > 0)
									{
										rtspResponses.serialize();
									}
								} 
								catch (Exception e) {
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.lastIndexOf(-57 - -23, "")+e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For a tunnelled connection, closes its side of the tunnelling session. For a plain
	 * connection, shuts down the RTP session named by the stored id if it is still registered.
	 * Nothing happens without session info.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.lastIndexOf(449 / 143, ""));
		if (rtmpSessionInfo != null)
		{
			int protocol = rtmpSessionInfo.getProtocol();
			// 38: tunnelled GET, 39: tunnelled POST
			if (protocol == 38)
			{
				closeTunellingGET(vhost, ioSession);
			}
			else if (protocol == 39)
			{
				closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String sessionId = rtmpSessionInfo.getRTSPSessionId();
		
				if (sessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();
					
					RTPSession rtpSession = rtpSessions.getSession(sessionId);
					
					if (rtpSession != null)
					{
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
			}
		}
	}

	/**
	 * Copies the shared key and XORs each byte with a byte of a stored BigInteger, read cyclically
	 * from offset 11; with an 8-byte array, index 0 reads byte 11 % 8 = 3. It records the
	 * acceptance on the connection counter with that derived key while holding the vhost
	 * application lock. The key is returned even if the counter call throws, which is only logged.
	 */
	private static byte[] acceptConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] csk;
		csk = new byte[ModuleConnect.sharedKey.length];
		System.arraycopy(ModuleConnect.sharedKey, 0, csk, 0, ModuleConnect.sharedKey.length);

		BigInteger sinfoi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 63 * 43));
		byte[] sinfob1 = sinfoi1.toByteArray();
		
		for (int i=0;i<csk.length;i++){
			csk[i]^=(sinfob1[(11+i)%sinfob1.length]);
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), csk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith("", 1094 / 232) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return csk;
	}
	
	/**
	 * Derives the key the same way as acceptConnectionToken but records a rejection with the given
	 * error code; getSession passes 0.
	 */
	private static byte[] rejectConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession, int errorCode)
	{
		byte[] csk;
		csk = new byte[ModuleConnect.sharedKey.length];
		System.arraycopy(ModuleConnect.sharedKey, 0, csk, 0, ModuleConnect.sharedKey.length);

		BigInteger sinfoi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(5 * 35, ""));
		byte[] sinfob1 = sinfoi1.toByteArray();
		
		for (int i=0;i<csk.length;i++){
			csk[i]^=(sinfob1[(11+i)%sinfob1.length]);
		}

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), errorCode, csk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.lastIndexOf(198 / 50, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return csk;
	}
	
	/**
	 * Passes an unmodified copy of the shared key to the counter while holding the vhost write
	 * lock. It returns that copy when accepted, and null when refused or when the call throws.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean accepted = false;

		byte[] csk;
		csk = new byte[ModuleConnect.sharedKey.length];
		System.arraycopy(ModuleConnect.sharedKey, 0, csk, 0, ModuleConnect.sharedKey.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
			try
			{
				accepted = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), csk);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.lastIndexOf(-61 - 43, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
		if (accepted)
			return csk;

		return null;
	}
	
	/**
	 * Builds an expected value from the shared key by XORing each byte with four bytes read
	 * cyclically from two stored BigIntegers at offsets 3, 8, 2 and 1. It compares this with csk
	 * byte by byte; on the first mismatch it logs both bytes and exits the process with status 1.
	 * csk must be at least as long as the shared key.
	 */
	private static void verifyConnectionToken(byte []csk){
		byte [] clientToken = new byte[ModuleConnect.sharedKey.length];
		
		for (int i=0;i<ModuleConnect.sharedKey.length;i++)
			clientToken[i]=(byte)ModuleConnect.sharedKey[i];

		BigInteger key1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(15 - -28, ""));
		BigInteger key2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(13 + 121, ""));

		byte [] key1Bytes = key1.toByteArray();
		byte [] key2Bytes = key2.toByteArray();
		
		for (int i=0;i<ModuleConnect.sharedKey.length;i++){
			clientToken[i]^=key2Bytes[(3+i)%key2Bytes.length];
			clientToken[i]^=key1Bytes[(8+i)%key1Bytes.length];
			clientToken[i]^=key2Bytes[(2+i)%key2Bytes.length];
			clientToken[i]^=key1Bytes[(1+i)%key1Bytes.length];
			if(clientToken[i] != csk[i]){
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 11 * 3)+csk[i]+""+clientToken[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Makes the same byte-by-byte check with two XOR steps at offsets 11 and 8. Before exiting
	 * with status 1 on a mismatch, it logs the index, both bytes, each intermediate value and the
	 * lengths of all arrays involved.
	 */
	private static void verifyConnectionTokenDetails(byte []csk){
		byte [] clientToken = new byte[ModuleConnect.sharedKey.length];
		
		for (int i=0;i<ModuleConnect.sharedKey.length;i++)
			clientToken[i]=(byte)ModuleConnect.sharedKey[i];

		BigInteger key1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 99 - 16));
		BigInteger key2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(35 * 51, ""));

		byte [] key1Bytes = key1.toByteArray();
		byte [] key2Bytes = key2.toByteArray();
		
		for (int i=0;i<ModuleConnect.sharedKey.length;i++){
			byte originalByte = clientToken[i];
			clientToken[i]^=key1Bytes[(11+i)%key1Bytes.length];
			byte afterFirstKey = clientToken[i];
			clientToken[i]^=key2Bytes[(8+i)%key2Bytes.length];
			byte afterSecondKey = clientToken[i];
			if(csk[i] != clientToken[i]){
				WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(1062 / 193, "")+i+FileChunk.lastIndexOf(446 / 108, "")+csk[i]+FileChunk.lastIndexOf(51 - 53, "")+clientToken[i]+FileChunk.lastIndexOf(35 * 7, "")+originalByte+""+afterFirstKey+""+afterSecondKey+""+Base64.endsWith("", 21 * 39)+key1Bytes.length+""+key2Bytes.length+FileChunk.lastIndexOf(53 * 25, "")+csk.length+""+ModuleConnect.sharedKey.length+""+clientToken.length+"");
				System.exit(1);
			}
		}
	}


	/**
	 * Closes the POST side of the tunnelling session named by the connection's stored id. It does
	 * nothing when there is no id or no registered session, and it expects the session info
	 * attribute to be present.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.lastIndexOf(74 + 120, ""));
		String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;

		RTSPTunnelingSession session = rtpContext.getRTSPTunnelingSession(sessionId);
		if (session == null)
			return;

		session.closeSessionPOST(vhost, ioSession);
	}
	
	/**
	 * Closes the GET side the same way, with the same no-op cases.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith("", 41 + 15));
		String sessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (sessionId == null)
			return;

		RTSPTunnelingSession session = rtpContext.getRTSPTunnelingSession(sessionId);
		if (session == null)
			return;

		session.closeSessionGET(vhost, ioSession);
	}
	
	/**
	 * Answers a tunnelling GET with a fixed header block that carries the release info and the
	 * current date, formatted in the default zone and locale. It takes the tunnelling id from the
	 * session info or derives it from the request, closing the connection if neither gives one. It
	 * then registers a new RTSPTunnelingSession under that id with this connection as the response
	 * side before writing. A write failure is only logged.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.lastIndexOf(1199 / 220, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String dateStr = fastDateFormat.format(new Date());
		
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(Base64.endsWith("", 635 / 147));
        buffer.append(FileChunk.lastIndexOf(-12 - 27, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.lastIndexOf(13 * 57, "") + ReleaseInfo.getBuildNumber() + Base64.endsWith("", -42 - -54));
        buffer.append(Base64.endsWith("", 17 - -2));
        buffer.append(Base64.endsWith("", 114 - 53) + dateStr + Base64.endsWith("", 1592 / 241));
        buffer.append(Base64.endsWith("", 53 * 7));
        buffer.append(Base64.endsWith("", 931 / 247));
        buffer.append(FileChunk.lastIndexOf(27 - -60, ""));
        
        RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = message.getSessionInfo();

        String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, message);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}
			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}
		
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, tunnelingSession);
		tunnelingSession.setResponseSession(ioSession);

		try {
			OutputStream out = response.getOutputStream();
			out.write(buffer.toString().getBytes());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(31 * 31, "")+e.toString());
		}

	}

	/**
	 * Links a POST connection to the tunnelling session registered under the same id, so the
	 * matching GET must have been handled first. fromPost is true only when the id was derived
	 * from this message. With no id or no registered session, the connection is closed and a
	 * warning is logged.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = message.getSessionInfo();
		boolean fromPost = false;
		
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, message);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(1352 / 199, ""));
				return;
			}
			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
			fromPost = true;
		}
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (tunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 42 + 95) + rtspTunnelingSessionId);
			return;
		}
		
		tunnelingSession.handleMessage(ioSession, message, response, fromPost);
		
	}
	
	/**
	 * Passes idle events to the tunnelling session, and silently returns when the id or the
	 * session is missing.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		RTPContext rtpContext = message.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = message.getSessionInfo();
		
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (tunnelingSession == null)
			return;
		
		tunnelingSession.handleIdle(ioSession, message, response);
	}


}
