/*
 * Plain state for one connection, filled in and read by the request decoder and the server
 * handler. The header fields describe the request being decoded and are reset between requests.
 * The message queue, the inHandler count and the pending request let one handler run while later
 * messages wait, and leftovers keep partial bytes. Some methods lock the object itself, the two
 * collections lock themselves, and the rest rely on the callers' locking.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per connection (IoSession) state of the server: detected protocol, the HTTP style header
 * being decoded, queued messages, leftovers and the sessions tied to the connection.
 */
public class RtmpSessionInfo
{
	/**
	 * Set once by the constructor; there is no setter.
	 */
	private boolean ssl = false;
	private String name = null;
	/**
	 * 0 until setProtocol is called.
	 */
	private int protocol = 0;
	/**
	 * -1 until setClientId is called.
	 */
	private int clientId = -1;

	private boolean gotHeader = false;
	/**
	 * The header and content lengths add up to getReqSize; both start at 0.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	/**
	 * Text fields start empty, except userAgent and protocolStr, which start as null.
	 */
	private String path = "";
	private String userAgent = null;
	private String protocolStr = null;
	private String contentType = "";
	private String accept = "";
	private String method = "";

	private IServer server = null;
	private HostPort hostPort = null;
	private IVHost vhost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String ipAddress = null;
	private String localIpAddress = null;

	/**
	 * Number of handlers running on this connection; it never goes below 0.
	 */
	private int inHandler = 0;
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * clearLeftover replaces this list instead of emptying it.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	/**
	 * These flags are plain fields, read and written without a lock of their own here.
	 */
	private boolean open = false;
	private boolean closed = false;
	private boolean closeOnIdle = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * Both are -1 until first set.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 0;

	public RtmpSessionInfo(boolean ssl, String name)
	{
		this.ssl = ssl;
		this.name = name;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	// header of the request being decoded

	public boolean gotHeader()
	{
		return gotHeader;
	}

	public void resetHeader()
	{
		// Back to no header and zero lengths: gotHeader is false and getReqSize is 0 until the
		// next setHeaderLength.
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
	}

	/** Size of the whole request: header and content */
	public int getReqSize()
	{
		return headerLength + contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		// Setting the header length is what marks the header as received; setContentLength
		// doesn't. With a 120-byte header and 300 bytes of content, getReqSize gives 420.
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	// where the connection arrived

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	// message handling (callers synchronize on the session)

	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		// The guard keeps an extra decrement from going negative, so at 0 the count stays 0.
		if (inHandler > 0)
			inHandler--;
	}

	/** Queues a message (null stands for an idle event) while another one is being handled */
	public void addMessageQueue(Object message)
	{
		// Appends at the tail, so getFirstMessageQueue hands messages out first in, first out.
		messageQueue.add(message);
	}

	public Object getFirstMessageQueue()
	{
		// Gives null both for an empty queue and for a queued idle event, so use
		// isMessageQueueEmpty to tell the two apart.
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		// Replaces any request that is already pending.
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// Read and cleared in one locked step, so two threads can't both take the same request.
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public synchronized void addLeftover(RtmpLeftover leftover)
	{
		// Kept in arrival order.
		leftovers.add(leftover);
	}

	public synchronized List<RtmpLeftover> getLeftovers()
	{
		// Returns the list itself, not a copy. clearLeftover swaps in a new list rather than
		// emptying this one, so a list obtained earlier keeps its entries.
		return leftovers;
	}

	public synchronized boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public synchronized void clearLeftover()
	{
		leftovers = new ArrayList<RtmpLeftover>();
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized (httpSessions)
		{
			// A session added twice is kept once.
			httpSessions.add(httpSession);
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized (httpSessions)
		{
			// A copy made under the lock, so callers can iterate it while other threads add
			// sessions.
			return new HashSet<IHTTPStreamerSession>(httpSessions);
		}
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// Keyed by interleaved channel number; putting the same channel again replaces its
			// handler.
			rtpInterleaveHandlers.put(new Integer(channel), handler);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// Null when no handler is set for that channel.
			return rtpInterleaveHandlers.get(new Integer(channel));
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}

	// state

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	// RTSP

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public String toString()
	{
		// Only the protocol, client id and IP address go into the text; a null address prints as
		// null.
		return "RtmpSessionInfo protocol:" + protocol + " clientId:" + clientId + " ip:" + ipAddress;
	}
}
