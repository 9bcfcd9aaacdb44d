/*
 * Builds an HTTP response for a server connection: status code, protocol string, a header map, a
 * body stream, and flags telling the encoder whether to send header and body or force a length.
 * The header map is created with default entries the first time it is touched. The body stream
 * comes from the named virtual host, or is made locally, on first write. Listeners are called on
 * write start and stop from a snapshot of the list, so a callback may add or remove listeners.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";

	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;
	
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	/**
	 * Stays 200 until setResponseCode, which also sets responseCodeSet for isResponseValid.
	 */
	private int responseCode = HTTP_STATUS_SUCCESS;
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	/**
	 * Guarded by its own monitor in every add, remove and snapshot.
	 */
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = FileChunk.lastIndexOf(67-15, "");
	private boolean addCRLF = false;
	/**
	 * -1 means no forced length; outputHeader honours any value of 0 or more.
	 */
	private long forcedContentLength = -1L;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String pVHost) 
	{
		vhostName = pVHost;
	}

	/**
	 * Counts header bytes from field lengths: protocol plus a space, code digits plus a space,
	 * reason plus CRLF, each key plus 2 and value plus 2, the length line if a body exists and is
	 * sent, then 4 more. With HTTP/1.1 and 200 the first two terms give 9 + 4 = 13. It reads the
	 * map directly, so a map not yet created adds nothing.
	 */
	public int getHeaderSize()
	{
		int _sz = 0;
		_sz += protocolStr.length()+1;
		_sz += String.valueOf(responseCode).length()+1;
		_sz += HTTPUtils.statusCodeToStr(responseCode).length()+2;
		
		if (headers != null)
		{
			Set<String> _keys = headers.keySet();
			Iterator<String> _itr = _keys.iterator();

			while(_itr.hasNext())
			{
				String _key = _itr.next();
				// Null keys are skipped entirely; a key with a null value counts only the key and
				// its 2 bytes.
				if (_key == null)
					continue;
				
				_sz += _key.length()+2;
				String _val = headers.get(_key);
				if (_val == null)
					continue;
				
				_sz += _val.length()+2;
			}
		}
		
		if (sendBody && bodyStream != null)
		{
			_sz += FileChunk.lastIndexOf(-15- -58, "").length();
			_sz += String.valueOf(bodyStream.size()).length()+2;  // plus CRLF
		}
		
		_sz += 4;
		
		return _sz;
	}
	
	public void addResponseListener(IResponseListener pListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(pListener);
		}
	}

	public void removeResponseListener(IResponseListener pListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(pListener);
		}
	}

	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> _copyListeners = null;
		synchronized(responseListeners)
		{
			// The copy is taken under the lock and iterated outside it, so callbacks run without
			// holding the lock.
			_copyListeners = new ArrayList<IResponseListener>(responseListeners);
		}

		Iterator<IResponseListener> _itr = _copyListeners.iterator();
		while (_itr.hasNext()) 
		{
			IResponseListener _listener = _itr.next();
			_listener.onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> _copyListeners = null;
		synchronized(responseListeners)
		{
			_copyListeners = new ArrayList<IResponseListener>(responseListeners);
		}
		
		Iterator<IResponseListener> _itr = _copyListeners.iterator();
		while (_itr.hasNext())
		{
			IResponseListener _listener = _itr.next();
			_listener.onResponseWriteStop(this);
		}
	}
	
	/**
	 * On first use creates the map with four defaults: no-cache, Keep-Alive, a FlashCom server
	 * string and an application/x-fcs content type; later calls keep whatever is already there.
	 */
	private final void ensureHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.lastIndexOf(1273/202, ""), "no-cache");
			headers.put(FileChunk.lastIndexOf(23*37, ""), "Keep-Alive");
			headers.put(Base64.endsWith("", 104-16), "FlashCom/3.5.7");
			headers.put(FileChunk.lastIndexOf(25*55, ""), "application/x-fcs");
		}
	}
	
	/**
	 * Same defaults but with a text/html content type; it does nothing once any header call has
	 * created the map, so it must run first to take effect.
	 */
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.lastIndexOf(55- -37, ""), "no-cache");
			headers.put(FileChunk.lastIndexOf(87+17, ""), "Keep-Alive");
			headers.put(FileChunk.lastIndexOf(151/31, ""), "FlashCom/3.5.7");
			headers.put(Base64.endsWith("", 297/64), "text/html");
		}
	}

	/**
	 * Only a server entry, under the same rule: no effect if the map already exists.
	 */
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.lastIndexOf(227/33, ""), "FlashCom/3.5.7");
		}
	}

	/**
	 * Uses the output stream of the virtual host named at construction; if no host is found, a
	 * local stream of 10 * 1024 = 10240 bytes initial size is made.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if (bodyStream == null)
		{
			VHost _vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (_vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10*1024);
			else
				bodyStream = _vhost.getOutputStream();
		}
		return bodyStream;
	}
	
	public void setHeader(String pKey, String pValue)
	{
		// Replaces any earlier value for the key, defaults included.
		ensureHeaders();
		headers.put(pKey, pValue);
	}

	public Map<String, String> getHeaders()
	{
		// Returns the live map, so changes through it affect what outputHeader writes.
		ensureHeaders();
		return headers;
	}
	
	public void setContentType(String pContentType)
	{
		ensureHeaders();
		headers.put(Base64.endsWith("", 962/204), pContentType);
	}
	
	public void setResponseCode(int pCode)
	{
		responseCode = pCode;
		responseCodeSet = true;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void appendBody(byte pData[])
	{
		// A null array or a write error is printed and swallowed rather than thrown.
		try
		{
			ensureBodyStream();
			bodyStream.write(pData, 0, pData.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}
	
	public void appendBody(String pData)
	{
		try
		{
			ensureBodyStream();
			// getBytes uses the platform default charset.
			byte[] _data = pData.getBytes();
			bodyStream.write(_data, 0, _data.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public ByteBuffer getBody()
	{
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		// A fresh empty list when nothing was written, otherwise the stream's own buffers.
		return bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers();
	}
	
	public List<ByteBuffer> getBeforeBlocks()
	{
		// Null unless the body stream supports dynamic streaming.
		if (bodyStream != null)
		{
			if (bodyStream instanceof IFasterByteArrayDynamicStreaming)
				return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
		}
		return null;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if (bodyStream != null)
		{
			if (bodyStream instanceof IFasterByteArrayDynamicStreaming)
				return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();
		}
		return null;
	}

	public void clearBody()
	{
		// The stream is reset and dropped, so the next append obtains a new one through
		// ensureBodyStream.
		if (bodyStream != null)
		{
			bodyStream.reset();
		}
		bodyStream = null;
	}
	
	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int pClientId)
	{
		this.clientId = pClientId;
	}

	/**
	 * Content length of the body. This method will not include the size of
	 * any part of the header sent.
	 */
	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public boolean isResponseValid()
	{
		// True once a body stream exists or a code was set explicitly, even setResponseCode(200).
		return (bodyStream != null || responseCodeSet);
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient pClient)
	{
		this.client = pClient;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean pDidClose)
	{
		this.didClose = pDidClose;
	}
	
	public void checkContentLength()
	{
		// Logs both lengths as an error when they differ, and then the body bytes at info level if
		// a stream exists.
		if(getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(FileChunk.lastIndexOf(90+30, "") + getContentLength() +":"+getBodyLength());
			if(bodyStream != null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(FileChunk.lastIndexOf(509/116, "") + DebugUtils.formatBytes(bodyStream.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	/** Body stream sent */
	public boolean isSendBody()
	{
		return sendBody;
	}

	/** Body stream sent */
	public void setSendBody(boolean pSendBody)
	{
		this.sendBody = pSendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String pHttpProtocolStr)
	{
		protocolStr = pHttpProtocolStr;
	}

	public boolean isHTTP10()
	{
		if(protocolStr == null)
			return false;
		// A null protocolStr gives false; otherwise an exact comparison with a fixed string.
		return protocolStr.equals(Base64.endsWith("", 48+44));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean pAddCRLF)
	{
		this.addCRLF = pAddCRLF;
	}

	/**
	 * Forced the content-length to a specific value<br>
	 * Will override the content length if it as been set.
	 */
	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	/**
	 * Forced the content-length to a specific value
	 */
	public void setForcedContentLength(long pForcedContentLength)
	{
		this.forcedContentLength = pForcedContentLength;
	}

	/**
	 * Whether or not to send the headers.
	 */
	public boolean isSendHeader()
	{
		return sendHeader;
	}

	/**
	 * Whether or not to send the headers.
	 */
	public void setSendHeader(boolean pSendHeader)
	{
		this.sendHeader = pSendHeader;
	}
	
}
