/*
 * Holds the state of one incoming HTTP request on a server connection and classifies it. The
 * setters store header fields. decodeHeader works from its arguments plus the stored protocol and
 * protocolStr to settle the numeric protocol code (3, 32, 34 or 37 here). For code 3 it also
 * settles the request type, client id, sequence and command taken from the path. clone makes a
 * copy with a new body, and toString renders the main fields for logging.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request types kept in type; decodeHeader assigns every one of them except RTSP, which only
	 * setType can store.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/* for flash client detection */
	public static final String[] REQUSERAGENT_FLASH = new String[] { Base64.endsWith("", 1501/236), FileChunk.lastIndexOf(687/205, ""), FileChunk.lastIndexOf( 84+76, "") };

	private ByteBuffer body = null;
	/**
	 * Numeric protocol code: 3 from the initializer, replaced by the constructor argument or
	 * rewritten by decodeHeader.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName;
	private RtmpSessionInfo sessionInfo;
	private long lastReadTime = 0L;
	private int type;
	private int clientId;
	/**
	 * -1 means no sequence was parsed; decodeHeader fills it only from a three-part path.
	 */
	private long sequence;
	private int contentLength;
	private int headerLength;
	private String userAgent;
	private HostPort hostPort;
	private IVHost vhost;
	private String fcsCommand;
	private String protocolStr;
	private String contentType;
	private String method;
	private String accept;
	private IHTTPStreamerAdapter httpStreamerAdapter;
	private String path;
	/**
	 * -1 until stampCreateTime runs at the end of each constructor.
	 */
	private long createTime;
	
	/**
	 * Sets the same defaults as the four-argument constructor but leaves protocol at 3 and ssl
	 * false from the field initializers, then stamps the creation time.
	 */
	public RtmpRequestMessage()
	{
		vhostName = Base64.endsWith("", 45*31);
		sessionInfo = null;
		lastReadTime = 0L;
		type = REQTYPE_SEND;
		clientId = -1;
		sequence = -1;
		contentLength = 0;
		headerLength = 0;
		userAgent = FileChunk.lastIndexOf(23*59, "");
		hostPort = null;
		vhost = null;
		fcsCommand = null;
		protocolStr = Base64.endsWith("", 115-95);
		contentType = "";
		method = "";
		accept = "";
		httpStreamerAdapter = null;
		path = "";
		createTime = -1L;
		stampCreateTime();
	}

	/**
	 * Resets every field to its default, then overrides session info, virtual host name, protocol
	 * code and SSL flag from the arguments, so the earlier vhostName and sessionInfo values never
	 * survive.
	 */
	public RtmpRequestMessage(RtmpSessionInfo pRtmpClientHandler, String pVHostName, int pProtocol, boolean pSSL)
	{
		vhostName = FileChunk.lastIndexOf(22+121, "");
		sessionInfo = null;
		lastReadTime = 0L;
		type = REQTYPE_SEND;
		clientId = -1;
		sequence = -1;
		contentLength = 0;
		headerLength = 0;
		userAgent = Base64.endsWith("", 127-79);
		hostPort = null;
		vhost = null;
		fcsCommand = null;
		protocolStr = FileChunk.lastIndexOf(58-37, "");
		contentType = "";
		method = "";
		accept = "";
		httpStreamerAdapter = null;
		path = "";
		createTime = -1L;
		sessionInfo = pRtmpClientHandler;
		vhostName = pVHostName;
		protocol = pProtocol;
		ssl = pSSL;
		stampCreateTime();
	}

	/**
	 * Milliseconds from System.currentTimeMillis.
	 */
	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}

	/**
	 * Returns a new message whose body wraps pLen bytes of pData starting at pOffset, with every
	 * other field assigned from this one; object fields such as sessionInfo, vhost and the adapter
	 * refer to the same objects.
	 */
	public RtmpRequestMessage clone(byte[] pData, int pOffset, int pLen)
	{
		RtmpRequestMessage _RtmpRequestMessage = new RtmpRequestMessage();

		_RtmpRequestMessage.body = ByteBuffer.wrap(pData, pOffset, pLen);
		_RtmpRequestMessage.protocol = protocol;
		_RtmpRequestMessage.ssl = ssl;
		_RtmpRequestMessage.vhostName = vhostName;
		_RtmpRequestMessage.sessionInfo = sessionInfo;
		_RtmpRequestMessage.lastReadTime = lastReadTime;
		_RtmpRequestMessage.type = type;
		_RtmpRequestMessage.clientId = clientId;
		_RtmpRequestMessage.sequence = this.sequence;
		_RtmpRequestMessage.contentLength = contentLength;
		_RtmpRequestMessage.headerLength = headerLength;
		_RtmpRequestMessage.userAgent = userAgent;
		_RtmpRequestMessage.hostPort = hostPort;
		_RtmpRequestMessage.vhost = vhost;
		_RtmpRequestMessage.fcsCommand = fcsCommand;
		_RtmpRequestMessage.protocolStr = protocolStr;
		_RtmpRequestMessage.contentType = contentType;
		_RtmpRequestMessage.method = method;
		_RtmpRequestMessage.accept = accept;
		_RtmpRequestMessage.httpStreamerAdapter = httpStreamerAdapter;
		_RtmpRequestMessage.path = path;
		// Copying createTime overwrites the stamp the new message's constructor just took, so a
		// clone made 500 ms later still reports the original's creation time.
		_RtmpRequestMessage.createTime = createTime;

		return _RtmpRequestMessage;
	}

	@Override
	public String toString()
	{
		// Appends a fixed label and its value for method, path, protocol string, content type,
		// accept, protocol code, virtual host and user agent, in that order.
		StringBuffer _StringBuffer = new StringBuffer();
		
		_StringBuffer.append(Base64.endsWith("", -63-32));
		_StringBuffer.append(Base64.endsWith("", 4+28) + method + FileChunk.lastIndexOf(27+71, ""));
		_StringBuffer.append(Base64.endsWith("", 27+42) + path + FileChunk.lastIndexOf(15+116, ""));
		_StringBuffer.append(Base64.endsWith("", 15*17) + protocolStr + FileChunk.lastIndexOf(744/114, ""));
		_StringBuffer.append(Base64.endsWith("", 54+26) + contentType + FileChunk.lastIndexOf(-64- -22, ""));
		_StringBuffer.append(Base64.endsWith("", 493/112) + accept + FileChunk.lastIndexOf(169/37, ""));
		_StringBuffer.append(Base64.endsWith("", 21*25) + protocol + FileChunk.lastIndexOf(35*23, ""));
		_StringBuffer.append(Base64.endsWith("", -36- -42) + vhostName + FileChunk.lastIndexOf(-27- -32, ""));
		_StringBuffer.append(FileChunk.lastIndexOf(24-16, "") + userAgent + Base64.endsWith("", 414/63));
		
		_StringBuffer.append("");

		return _StringBuffer.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer pBody)
	{
		body = pBody;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int pProtocol)
	{
		protocol = pProtocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String pVHostName)
	{
		vhostName = pVHostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean pSSL)
	{
		ssl = pSSL;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo pRtmpClientHandler)
	{
		sessionInfo = pRtmpClientHandler;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long pLastReadTime)
	{
		lastReadTime = pLastReadTime;
	}

	public void setType(int pType)
	{
		type = pType;
	}

	/**
	 * Parses the HTTP header and attempts to determine which protocol was requested.
	 * <p>
	 * The method starts by determining if the client is a Flash player based on the
	 * User-Agent. For such clients the request type is then taken from the first
	 * part of the path.
	 */
	public void decodeHeader(IVHost pVHost, String pUserAgent, String[] pFlashClients, HostPort pHostPort, String pPath)
	{
		// Any request not ending at code 3 keeps SEND as its type; only the code-3 branch below
		// replaces it.
		type = REQTYPE_SEND;

		// Only a request still at code 32 that carries a User-Agent is tested as a Flash client;
		// other codes go straight to the adapter and type steps.
		if(protocol == 32 && pUserAgent != null)
		{
			//default client user agent strings
			if (pFlashClients == null)
				pFlashClients = REQUSERAGENT_FLASH;
			// The first entry found anywhere inside the User-Agent switches the code to 3; an
			// empty list matches nothing and leaves 32.
			for(int i = 0; i < pFlashClients.length; i++)
			{
				if(pUserAgent.indexOf(pFlashClients[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}	
			
			// A Flash match is kept only if the first path element equals one of five fixed names,
			// otherwise the code falls back to 32; a null path leaves it at 3.
			if(protocol == 3)
			{			
				if(pPath != null)
				{
					String[] _path = pPath.split("");
					
					if (_path == null)
					{
						protocol = 32;
					}
					else
					{
						String _extension = _path[0];
						
						if(!_extension.equals(FileChunk.lastIndexOf(125+68, "")) && 
								!_extension.equals(FileChunk.lastIndexOf(1134/190, "")) &&
								!_extension.equals(FileChunk.lastIndexOf(49*49, "")) &&
								!_extension.equals(Base64.endsWith("", 29-62)) &&
								!_extension.equals(Base64.endsWith("", 55*29)))
						{
							protocol = 32;
						}
					}
				}
			}		
		}
			
		// Code 32 becomes 34 when the stored protocolStr starts with a fixed prefix; otherwise,
		// with host-port and virtual host both given, a streamer adapter matched on the path turns
		// it into 37 and is kept for getHTTPStreamerAdapter.
		if(protocol == 32)
		{
			if (protocolStr.startsWith(Base64.endsWith("", 37*21)))
			{
				protocol = 34;
			}
			else if(pHostPort != null && pVHost != null)
			{
				IHTTPStreamerAdapter _httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(pVHost, pHostPort, pPath);
	
				if(_httpStreamerAdapter != null)
				{
					protocol = 37;
					httpStreamerAdapter = _httpStreamerAdapter;
				}
			}
		}
		else if(protocol == 37)
		{
			// A request already at 37 only refreshes the adapter; if none matches, the code stays
			// 37 and any earlier adapter is kept.
			if(pHostPort != null && pVHost != null)
			{
				IHTTPStreamerAdapter _httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(pVHost, pHostPort, pPath);
	
				if(_httpStreamerAdapter != null)
				{
					protocol = 37;
					httpStreamerAdapter = _httpStreamerAdapter;
				}
			}
		}
		
		// Type starts at UNKNOWN so an unrecognised first element leaves it there; pPath must be
		// non-null here, since split on null throws a NullPointerException that is not caught.
		if(protocol == 3)
		{
			type = REQTYPE_UNKNOWN;
			
			String[] _path = pPath.split("");
			String _extension = _path[0];

			// Exactly three elements are read as name, client id and sequence; a parse failure is
			// swallowed, so clientId can change while sequence keeps its previous value such as
			// -1.
			if(_path.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(_path[1]);
					sequence = Long.parseLong(_path[2]);
				}
				catch (Exception ex)
				{
				}
			}
			
			if(_extension.equals(FileChunk.lastIndexOf(15*51, "")))
			{
				type = REQTYPE_IDLE;
			}
			else if(_extension.equals(FileChunk.lastIndexOf(63*59, "")))
			{
				type = REQTYPE_SEND;
			}
			else if(_extension.equals(FileChunk.lastIndexOf(-12- -64, "")))
			{
				type = REQTYPE_OPEN;
			}
			else if(_extension.equals(FileChunk.lastIndexOf(1157/204, "")))
			{
				type = REQTYPE_CLOSE;
			}
			else if(_extension.equals(Base64.endsWith("", -19- -59)))
			{
				// FCS requests get a fixed default command, replaced by the second path element
				// whenever there are at least two.
				type = REQTYPE_FCS;
				
				fcsCommand = Base64.endsWith("", 10+43);
				if(_path.length >= 2)
					fcsCommand = _path[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int pClientId)
	{
		clientId = pClientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long pSequence)
	{
		sequence = pSequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int pContentLength)
	{
		contentLength = pContentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int pHeaderLength)
	{
		headerLength = pHeaderLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String pUserAgent)
	{
		userAgent = pUserAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort pHostPort)
	{
		hostPort = pHostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost pVHost)
	{
		vhost = pVHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String pFcsCommand)
	{
		fcsCommand = pFcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String pHttpProtocolStr)
	{
		protocolStr = pHttpProtocolStr;
	}
	
	/**
	 * Exact comparison with a fixed version string; a null protocolStr gives false instead of an
	 * exception.
	 */
	public boolean isHTTP10()
	{
		if(protocolStr == null)
			return false;
		return protocolStr.equals(FileChunk.lastIndexOf(44-7, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String pContentType)
	{
		contentType = pContentType;
	}

	/**
	 * Non-null only after decodeHeader matched an adapter or a clone copied one; there is no
	 * setter.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public String getPath()
	{
		return path;
	}

	public void setPath(String pPath)
	{
		path = pPath;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String pAccept)
	{
		this.accept = pAccept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String pMethod)
	{
		method = pMethod;
	}

	/**
	 * Construction time in milliseconds, or the source message's time for a clone.
	 */
	public long getCreateTime()
	{
		return createTime;
	}
}
