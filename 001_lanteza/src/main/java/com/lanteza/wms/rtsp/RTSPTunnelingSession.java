/*
 * Ties one response connection to any number of request connections that carry base64-encoded RTSP
 * requests in their bodies. handleMessage buffers incomplete base64 per request connection,
 * decodes it in 4-byte units and checks for one complete header plus body. It then rebuilds that
 * request as an RtmpRequestMessage and hands it to RTSPRequestAdapter in the response connection's
 * context. All mutable state is guarded by one lock object. Nothing is forwarded until
 * setResponseSession has been called. closeSessionGET detaches the response connection and shuts
 * down the linked RTP session, doing that shutdown outside the lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards every mutable field below; it is also exposed through getLock and taken by the static
	 * getResponseSession, so outside code can hold it across several calls.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	/**
	 * Null before setResponseSession and again after closeSessionGET or shutdown; while null,
	 * handleMessage discards incoming bodies.
	 */
	private IoSession responseSession = null;
	/**
	 * One entry per request connection, created on its first message and removed by
	 * closeSessionPOST or cleared by shutdown.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the matching response connection, then holds the
	 * wall-clock time in milliseconds.
	 */
	private long closeTime = -1;
	
	class RequestSession
	{
		IoSession session = null;
		/**
		 * Trailing base64 bytes not yet decoded, prepended to the next body on the same
		 * connection; null when nothing is pending.
		 */
		byte partialBase64[] = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
	
	/**
	 * Follows a chain: connection attribute, session info, tunneling id, tunneling session in the
	 * vhost's RTP context, then its response connection; any missing link yields null.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession ioSession)
	{
		IoSession responseSession = null;
		
		RtmpSessionInfo info = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.lastIndexOf(-41 - -32, ""));
		if (info != null)
		{
			String tunnelingSessionId = info.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null)
			{
				RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
				if (tunnelingSession != null)
				{
					synchronized(tunnelingSession.lock)
					{
						responseSession = tunnelingSession.getResponseSession();
					}
				}
			}
		}
		
		return responseSession;
	}
	
	/**
	 * Builds a lookup key from the remote address text plus one header value from the request
	 * body; returns null when that header is missing or the body has no parseable header.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage message)
	{
		// Default prefix used when the remote address is not an InetSocketAddress.
		String rtsp_session_id = Base64.endsWith("", 179/47);
		SocketAddress sa = session.getRemoteAddress();
		if (sa instanceof InetSocketAddress)
		{
			InetSocketAddress isa = (InetSocketAddress) sa;
			rtsp_session_id = isa.getAddress().toString().replace("", "");
		}
		
		String rtsp_cookie = null;
		
		byte[] byteArray = message.getBody().array();
		if (byteArray != null)
		{
			int headerInfo[] = RTSPRequestMessage.quickParseHeader(byteArray, 0, byteArray.length);
			// A zero or negative header length means no complete header was found, so no cookie is
			// read.
			if (headerInfo != null && headerInfo[0] > 0)
			{
				Map map = RTSPRequestMessage.fullParseHeader(byteArray, 0, headerInfo[0]);
				if (map != null)
				{
					String tmp = (String)map.get(FileChunk.lastIndexOf(7*13, ""));
					if (tmp != null)
						rtsp_cookie = tmp;
				}						
			}
		}
				
		if (rtsp_cookie == null)
			return null;
		
		return rtsp_session_id + "" + rtsp_cookie;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = tunnelingSessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}
	/**
	 * Overwrites any previous response connection without closing it.
	 */
	public void setResponseSession(IoSession ioSession)
	{
		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(63*5, "") + tunnelingSessionId+"");
		
		synchronized(lock)
		{
			responseSession = ioSession;
		}
	}
	
	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}
	
	public void handleMessage(IoSession requestSession, RtmpRequestMessage message, RtmpResponseMessage response, boolean base64InURL)
	{
		synchronized(lock)
		{
			// Registration happens even when no response connection exists yet, so
			// closeSessionPOST can still find the entry.
			RequestSession request = requestSessions.get(requestSession);
			if (request == null)
			{
				request = new RequestSession(requestSession);
				requestSessions.put(requestSession, request);
				
				WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(58+86, "")+tunnelingSessionId+"");
			}
			
			if (responseSession != null)
			{
				byte[] byteArray = message.getBody().array();
				
				int offset = 0;
				int length = message.getContentLength();
				
				// skip the header; the base64 data follows it
				if (base64InURL)
				{
					// If the header cannot be parsed, offset stays 0 and the whole body is treated
					// as base64.
					int headerInfo[]= RTSPRequestMessage.quickParseHeader(byteArray, 0, byteArray.length);
					if (headerInfo != null)
					{
						offset = headerInfo[0]; 
						length = length - offset;
					}
				}
				
				// Clamp to what the array really holds, e.g. content length 500, array 300, offset
				// 100 gives available 200, so length becomes 200.
				int available = byteArray.length - offset;
				if (length > available)
					length = available;
				
				// A negative length, where the header is longer than the declared content, skips
				// all processing.
				if (length >= 0)
				{			
					if (request.partialBase64 != null)
					{
						// combine partial base64 from previous request along with the current request body
						byte newByteArray[] = new byte[length+request.partialBase64.length];
						
						int idx = 0;
						
						// E.g. 3 leftover bytes plus 10 new ones give a 13-byte array read from
						// offset 0.
						System.arraycopy(request.partialBase64, 0, newByteArray, idx, request.partialBase64.length);
						idx = idx + request.partialBase64.length;

						System.arraycopy(byteArray, offset, newByteArray, idx, length);
						length = length + idx;
						
						offset = 0;
						byteArray = newByteArray;
						request.partialBase64 = null;
					}
					
					if (length > 0)
					{
						// decode only a multiple of 4 bytes
						int uasbytelen = length - (length % 4);
						
						// For 13 bytes, uasbytelen is 12; the remaining 1 byte is kept through the
						// partial-buffer logic below.
						if (uasbytelen > 0)
						{
							byte[] decodedByteArray = null;
							try
							{
								decodedByteArray = Base64.decode(new String(byteArray, offset, uasbytelen));
							}
							catch(Exception e1)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", -52 - -22)+tunnelingSessionId+Base64.endsWith("", 613/194)+e1.toString());
							}
							
							// On a decode exception this stays null and this round's bytes are not
							// kept.
							if (decodedByteArray != null)
							{		
								int byteArraySize = decodedByteArray.length;
								int headerInfo[] = RTSPRequestMessage.quickParseHeader(decodedByteArray, 0, byteArraySize);
								
								boolean hasFullheader = false;
								if (headerInfo != null)
								{
									// The decoded size is cut to exactly one header plus body;
									// decoded bytes past that are not forwarded in this call.
									if (byteArraySize >= headerInfo[0]+headerInfo[1])
									{
										byteArraySize = headerInfo[0]+headerInfo[1];
										hasFullheader = true;
									}
								}
								
								if (!hasFullheader)
								{
									// keep track of bytes for next round
									System.out.println(Base64.endsWith("", -50 - -37)+length);
						    	
							    	// The whole length is kept, not just the undecoded tail, so
							    	// the next round decodes from the start of the request again.
							    	request.partialBase64 = new byte[length];
							    	System.arraycopy(byteArray, offset, request.partialBase64, 0, request.partialBase64.length);									
								}
								else
								{
									// number of base64 bytes that encode the complete request
									int returnLength = (byteArraySize/3)<<2;
									// Base64 length for the request, e.g. 100 decoded bytes gives
									// 33*4 = 132, plus 4 for the remainder = 136 characters.
									if ((byteArraySize % 3) > 0)
										returnLength = returnLength + 4;
	
									// Base64 past the first request is saved, so only one request
									// is forwarded per call even if the body held several.
									if (returnLength < length)
									{
										// keep track of bytes for next round
										request.partialBase64 = new byte[length-returnLength];
										System.arraycopy(byteArray, offset+returnLength, request.partialBase64, 0, request.partialBase64.length);
									}
	
									try
									{	 
										// repackage and process the outbound request from the tunnelling client									
										IVHost vhost = rtpContext.getVHost();
								    	// Using the response connection's session info makes the
								    	// request run in that connection's context rather than the
								    	// posting one.
								    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(FileChunk.lastIndexOf(57*13, ""));
				
								    	RtmpRequestMessage newRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vhost.getName(), (byte)34, false);
								    	newRequestMessage.setVHost(vhost);
								    	newRequestMessage.setBody(ByteBuffer.wrap(decodedByteArray, 0, byteArraySize));
								    	
								    	RTSPRequestAdapter.decodeMessage(responseSession, newRequestMessage, response);
								    	
			    				    	String sessionId = rtmpSessionInfo.getRTSPSessionId();
								    	// The first RTSP session id seen is kept for good;
								    	// closeSessionGET uses it to find the RTP session.
								    	if (rtspSessionId == null && sessionId != null)
								    		rtspSessionId = sessionId;
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 572/92)+tunnelingSessionId+FileChunk.lastIndexOf(92+122, "")+e.toString());
									}
								}
							}
						}
						else
						{
							// fewer than 4 bytes: keep them for next round
							request.partialBase64 = new byte[length];
							System.arraycopy(byteArray, offset, request.partialBase64, 0, length);
						}
					}
				}
			}
		}
	}
	
	/**
	 * A no-op when no response connection is attached.
	 */
	public void handleIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, message, response);
			}
		}
	}
	
	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		boolean found = false;
		
		synchronized(lock)
		{
			// Only the currently attached response connection can close the tunnel; a call with
			// any other connection just logs found=false.
			if (responseSession == ioSession)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = this.rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();
				found = true;
			}
		}
		
		// shutdown the associated rtp session outside the lock
		try
		{
			// The RTP session is shut down outside the lock, so the adapter's shutdown work never
			// runs while this object's lock is held.
			if (rtpSessions != null && rtpSession != null && rtpSession.isConnected())
			{
				rtpContext.shutdownRTPSession(rtpSession);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 1074/208)+tunnelingSessionId+Base64.endsWith("", 1264/254)+e.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(-25 - -61, "")+tunnelingSessionId+Base64.endsWith("", -33 - -23)+found);
	}
	
	/**
	 * Drops the connection's entry and any pending partial base64; the IoSession itself is not
	 * closed here.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		RequestSession session = null;
		synchronized(lock)
		{
			session = requestSessions.remove(ioSession);
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(-60-32, "")+tunnelingSessionId+Base64.endsWith("", 34+29)+(session!=null));
	}
	
	public void closeAllPOSTSessions()
	{
		// The set is copied under the lock and closed outside it, so a failed close is logged and
		// the loop goes on; the entries themselves stay in the map.
		List<RequestSession> sessions = new ArrayList<RequestSession>();
		synchronized(lock)
		{
			sessions.addAll(requestSessions.values());
		}
		
		for(RequestSession session : sessions)
		{
			try
			{
				session.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(77+18, "")+tunnelingSessionId+FileChunk.lastIndexOf(11*49, "")+e.toString());
			}
		}
	}
	
	/**
	 * Forgets all connections without closing any of them, and closeTime is not changed.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}

		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", -6 - -31)+tunnelingSessionId+"");
	}
}
