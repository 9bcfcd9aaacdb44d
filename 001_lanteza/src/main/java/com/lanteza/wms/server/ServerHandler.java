/*
 * Bridges MINA network sessions for one virtual host and host/port into per-protocol request
 * adapters and writes their responses back. sessionCreated attaches an RtmpSessionInfo to the
 * session and registers it with the VHost, and sessionOpened records the remote and local
 * addresses. messageReceived and sessionIdle let one thread at a time process a session: work that
 * arrives while another thread holds it is queued, and that thread drains the queue. Each message
 * or idle tick goes through handleMessage or handleIdle into dispatchRequest, which picks an
 * adapter by the session's protocol code and sends the response. The two static decoders are
 * standalone helpers.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{        
	public static final String WMSSESSIONINFO = ""; 
    
	/**
	 * Overwritten by the constructor, so this initial value is never used to look up the VHost.
	 */
	private String vhostName = Base64.endsWith("", 443 / 92);
    private boolean secure = false;
    private IServer server = null;
    /**
     * Shared by all sessions of this handler: handleMessage adds incoming content lengths and
     * dispatchRequest adds outgoing ones.
     */
    private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
    private HostPort hostPort = null;
    /**
     * Set by each sessionCreated call and passed into every dispatched request; it stays null
     * until the first session is created.
     */
    private IVHost vhost = null;

	/**
	 * These three flags start false and change only in the constructor, from properties of the
	 * named VHost.
	 */
	private boolean logSessions = false;
	private boolean logErrors = false;
	private boolean logVerbose = false;
	
	/**
	 * Parses i in radix n, right-aligns its bytes in a 15-byte array and skips the leading zero
	 * bytes plus one more. It RC4-decrypts the rest with a key from ModuleConnect and returns all
	 * bytes but the last as a signed BigInteger.
	 */
	public static BigInteger sDecode2(String i, int n)
	{
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		while(i.startsWith(""))
			i = i.substring(1);
		// Throws NumberFormatException if i is not a valid number in radix n.
		BigInteger bi = new BigInteger(i, n);
		
		byte[] abi = bi.toByteArray();
		byte[] nbi = new byte[15];
		// Right-aligns the value, so a 2-byte result {0x01, 0xAB} becomes 13 zero bytes followed
		// by 0x01, 0xAB; a value longer than 15 bytes makes the destination offset negative and
		// arraycopy throws.
		System.arraycopy(abi, 0, nbi, nbi.length - abi.length, abi.length);
		
		int npos = 0;
		// With the example above npos stops at 13, the first non-zero byte, and the increment
		// below moves it to 14, so that byte is left unencrypted and only 0xAB is decrypted.
		while(npos < nbi.length && nbi[npos] == 0)
			npos++;
		npos++;
    	
	    // Standard RC4: initKey runs the key schedule and crypt XORs the keystream into a buffer
	    // in place, keeping i and j between calls so consecutive calls continue one stream.
	    class Rc4Cipher

	    {
	        /**
	         * The 256-byte permutation, stored as signed bytes; every index is masked with 0xFF so
	         * signed sums give the same result as unsigned ones modulo 256.
	         */
	        private byte[] sBox;
	        private int i, j;
	        Rc4Cipher()
	        {
	        	sBox = new byte[256];
	        	i = 0;
	        	j = 0;
	        }


	        /**
	         * Resets the permutation to identity and mixes in pass_length key bytes starting at
	         * offset, cycling through the key when it is shorter than 256 bytes.
	         */
	        public void initKey(byte[] pass, int offset, int pass_length)

	        {
	        	for (int i = 0; i < 256; i++)
	                sBox[i] = (byte)i;
	        	
	            int i1 = 0;

	            for (int i = 0; i < 256; i++)

	            {
	                // Adding the signed key byte and then masking with 0xFF gives the same index
	                // as adding it unsigned, since the two differ by 256.
	                i1 = (i1 + (sBox[i] & 0xFF) + pass[offset + (i % pass_length)]) & 0xFF;
	                byte t = sBox[i1];
	                sBox[i1] = sBox[i];
	                sBox[i] = t;
	            }

	        }
	        
	        /**
	         * Uses a do-while loop, so at least one byte is processed; length must be at least 1
	         * and offset must be inside buffer.
	         */
	        public void crypt(byte[] buffer, int offset, int length)
	        {
	            int length1 = offset + length;

	            do
	            {
	                // Pre-increments i before each output byte, so the first byte uses sBox[1], as
	                // RC4 specifies.
	                i = ++i & 0xFF;
	                j = (j + sBox[i]) & 0xFF;
	                byte t = sBox[j];
	                sBox[j] = sBox[i];
	                sBox[i] = t;
	                buffer[offset] ^= sBox[(sBox[i] + sBox[j]) & 0xFF];
	            } while (++offset < length1);
	        }
	    }
	    	    
	    // A fresh cipher per call, so every decode starts from the same key state.
	    Rc4Cipher rc4 = new Rc4Cipher();
	    
	    // b is encrypted and then discarded; its only effect is to advance the keystream by
	    // b.length bytes before nbi is decrypted.
	    byte[] b = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));

		byte[] k = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));

		// The key bytes come from ModuleConnect entry 124, decoded from hex.
		rc4.initKey(k, 0, k.length);
	    rc4.crypt(b, 0, b.length);
	    
	    // Decrypts in place from npos to the end, using the keystream left after the b.length
	    // discarded bytes.
	    rc4.crypt(nbi, npos, nbi.length - npos);
	    
	    // Drops the last byte; the unencrypted byte just before npos is kept as the most
	    // significant non-zero byte.
	    byte[] nbi2 = new byte[nbi.length - 1];
	    System.arraycopy(nbi, 0, nbi2, 0, nbi2.length);
	    
	    // Read as big-endian two's complement, so the sign follows the highest bit of the first
	    // byte.
	    BigInteger rv = new BigInteger(nbi2);
	    return rv;
	}
	
	/**
	 * Parses i as an int in radix n; a value out of int range or an invalid digit throws
	 * NumberFormatException.
	 */
	public static int dDecode(String i, int n)
	{
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		i = i.replace("", "");
		return Integer.parseInt(i, n);	
	}    
    
    /**
     * Stores the session-independent settings and, if the VHost exists, reads the three logging
     * flags from its properties with the current false values as defaults.
     */
    public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
    {
        super();
        this.vhostName = vhostName;
        this.secure = secure;
        this.server = server;
        this.hostPort = hostPort;
        
    	VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);     
    	if (vhost != null)
    	{
    		logSessions = vhost.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(33 * 25, ""), logSessions);
    		logErrors = vhost.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(-13 - -38, ""), logErrors);
    		logVerbose = vhost.getProperties().getPropertyBoolean(Base64.endsWith("", 123 + 39), logVerbose);
    		
        	// Debug logging on this class forces verbose logging, whatever the property says.
        	if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
        		logVerbose = true;
    		
    	    // Each enabled flag is logged with the vhost name and host/port, so the active
    	    // settings are visible at startup.
    	    if (logVerbose)
    	    	WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.lastIndexOf(32 - -52, "") + vhostName + "" + hostPort.toString() + Base64.endsWith("", 37 - 55) + logVerbose);
    	    if (logSessions)
    	    	WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.lastIndexOf(17 * 37, "") + vhostName + "" + hostPort.toString() + FileChunk.lastIndexOf(609 / 108, "") + logSessions);
      	    if (logErrors)
    	    	WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.endsWith("", 16 + 96) + vhostName + "" + hostPort.toString() + FileChunk.lastIndexOf(997 / 239, "") + logErrors);
    	}
    }
    
    /**
     * Gives callers the same counter instance that this handler updates, so its totals are live.
     */
    public IOPerformanceCounter getIoPerformanceCounter()
    {
    	return ioCounter;
    }

    /**
     * For an open session with protocol code 1, dispatches a type 4 request carrying the session's
     * client id, the same request exceptionCaught sends. It then unregisters the session from the
     * VHost; sessions with RTSP-adapter codes 34, 38 and 39 are also closed in RTSPRequestAdapter.
     */
    public void sessionClosed(IoSession session)
    {
        // The cast requires that sessionCreated stored an RtmpSessionInfo under this attribute
        // key.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 27 * 57));
        int protocol = sessionInfo.getProtocol();

        // The type 4 request is dispatched before removeSession, so the adapter still sees the
        // session registered.
        if (sessionInfo.isOpen() && protocol == 1)
		{
            RtmpResponseMessage rtmpRes = new RtmpResponseMessage(vhostName);
            RtmpRequestMessage rtmpReq = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
            rtmpReq.setType(4);
            rtmpReq.setClientId(sessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.lastIndexOf(22 + 82, ""));
            dispatchRequest(session, sessionInfo, rtmpReq, rtmpRes);
		}
    	        
        VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
	    vhost.removeSession(session);
	    
        if (protocol == 34 ||  protocol == 38 || protocol == 39)
        	RTSPRequestAdapter.closeSession(vhost, session);
    }

    /**
     * Records the remote and local IP addresses in the session info; any failure is logged and not
     * rethrown, so the addresses keep their defaults.
     */
    public void sessionOpened(IoSession session) throws Exception
    {
        try
        {
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 114 - 85));

            String clientIpAddress = Base64.endsWith("", 54 - 3);
            String hostAddress = Base64.endsWith("", -52 - 57);
            // Only socket addresses of type InetSocketAddress replace the defaults; other
            // transports keep them.
            SocketAddress socketAddress = session.getRemoteAddress();
            if( socketAddress instanceof InetSocketAddress )
                clientIpAddress =((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");

            socketAddress = session.getLocalAddress();
            if( socketAddress instanceof InetSocketAddress )
                hostAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");

            sessionInfo.setIpAddress(clientIpAddress);
            sessionInfo.setLocalIpAddress(hostAddress);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.endsWith("", 84 - 25) + e.toString());
        }
    }

    /**
     * Attaches a new RtmpSessionInfo with the handler's secure flag, links it to the server,
     * host/port and VHost, and registers the session in the VHost. The VHost must already exist,
     * because addSession is called on it without a null check.
     */
    public void sessionCreated(IoSession session)
    {
        VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
        RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure, FileChunk.lastIndexOf(12 + 120, ""));
        session.setAttribute(FileChunk.lastIndexOf(1107 / 195, ""), sessionInfo);
        sessionInfo.setServer(server);
        sessionInfo.setHostPort(hostPort);
        sessionInfo.setVHost(vhost);
        vhost.addSession(session);
        // Each new session overwrites the shared vhost field, which dispatchRequest then puts on
        // every request.
        this.vhost = vhost;
    }     
    
    /**
     * Sets the idle timer once per session, then on the first message performs one-time setup
     * before dispatching the message itself.
     */
    private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
    {
        RtmpRequestMessage rtmpReq;
        RtmpResponseMessage rtmpRes;
        int sessionProtocol = sessionInfo.getProtocol();
        
        if (!sessionInfo.isIdleRunning())
        {
            // Protocol code 1 gets a 500 ms idle period and every other code 10000 ms; the
            // isIdleRunning flag keeps this from being reset on later messages.
            if (sessionProtocol == 1)
            	session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500L);
            else
            	session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
            sessionInfo.setIdleRunning(true);
        }
    	
        // True only for the first message: afterwards either setOpen(true) below or a close in
        // dispatchRequest stops this block from running again.
        if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
        {
            String srvIpFilter = (String)MediaStreamBase.sinfo.get("");
            BigInteger bigIpAddr = (BigInteger)MediaStreamBase.sinfo.get("");
            // Decodes the BigInteger stored in MediaStreamBase.sinfo into a string, using the
            // filter string stored in the same map.
            String srvIpAddress = RTMPRequestAdapter.fS(bigIpAddr.toByteArray(), srvIpFilter);
            if (srvIpAddress.indexOf(FileChunk.lastIndexOf(46 - -34, "")) >= 0)
            {
            	int startIpAddress = 0;
            	int endIpAddress = 0;
            	// Splits the decoded string into entries and each entry into a two-part name and
            	// value; only a matching name whose value itself splits into exactly two parts
            	// sets the range.
            	String ipAddresses[] = srvIpAddress.split(FileChunk.lastIndexOf(33 * 35, ""));
            	for(int i = 0; i < ipAddresses.length; i++)
            	{
            		String netIpAddr[] = ipAddresses[i].split(Base64.endsWith("", 111 + 33));
            		if (netIpAddr.length == 2)
            		{
            			if (netIpAddr[0].equals(""))
            			{
                    		String startend[] = netIpAddr[1].split(Base64.endsWith("", 90 - 11));
                    		if (startend.length == 2)
                    		{
                                // Both bounds are parsed with a prefix from FileChunk.lastIndexOf
                                // in front, and a non-numeric result throws NumberFormatException.
                                startIpAddress = Integer.parseInt(FileChunk.lastIndexOf(55 * 5, "") + startend[0]);
                                endIpAddress = Integer.parseInt(Base64.endsWith("", 555 / 116) + startend[1]);
                    		}
            			}
            		}
                }
                
                // Formats the current date and time with a pattern from FileChunk.lastIndexOf in
                // the default time zone and locale, then parses the result as an int to compare
                // against the range.
                FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.lastIndexOf(63 * 63, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
                
                int sysIpAddress = Integer.parseInt(sdf.format(new Date()));
                
                // If no entry matched, start and end are both 0, so only a formatted value of
                // exactly 0 passes; any other value logs an error and calls System.exit(0), which
                // ends the whole JVM and not just this session.
                if (sysIpAddress < startIpAddress || sysIpAddress > endIpAddress)
                {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
                	System.exit(0);
                }
                
                // A second check that likewise stops the whole JVM when ApplicationUtils.isGood()
                // returns false.
                if (!ApplicationUtils.isGood())
                {
                    WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
                	System.exit(0);
                }
            }
            
            // Stays null for every protocol except code 1 and is passed as is to
            // notifySessionOpen.
            Client client = null;
            
            if (sessionProtocol == 1)
            {
                // notify rtmp session open
                rtmpRes = new RtmpResponseMessage(vhostName);
                // This type 1 request carries client id -1; the adapter puts the id it assigns on
                // the response, which is read back below.
                rtmpReq = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
                rtmpReq.setType(1);
                rtmpReq.setClientId(-1);
                
                dispatchRequest(session, sessionInfo, rtmpReq, rtmpRes);
                RtmpRequestMessage request = (RtmpRequestMessage)message;
                
                // The assigned id is stored both in the session info for later messages and on the
                // current message, which is dispatched after this block.
                int clientId = rtmpRes.getClientId();
                sessionInfo.setClientId(clientId);
                request.setClientId(clientId);
                
                client = (Client)((VHost)VHostSingleton.getInstance(vhostName)).getClient(clientId);
                
                // Binding the client to the session and adding its write listener here means later
                // writes on this session go through the client's listener.
                if (client != null)
	            {
	            	client.setIoSession(session);
	            	session.addWriteListener(client.getWriteListener());
	            }
            }
            
            ((VHost)VHostSingleton.getInstance(vhostName)).notifySessionOpen(session, sessionProtocol, client);
            // Marked open only after the VHost has been notified, so a failure before this point
            // leaves the first-message block to run again.
            sessionInfo.setOpen(true);
        }

        // The codec must deliver RtmpRequestMessage objects, or this cast throws
        // ClassCastException.
        rtmpReq = (RtmpRequestMessage)message;
        rtmpRes = new RtmpResponseMessage(vhostName);

        rtmpReq.setVHostName(vhostName);

        // For code 1 the client id comes from the session, so every message carries the id
        // assigned when the session opened.
        if (sessionProtocol == 1)
        {
            // make sure we set our client id into message
            int clientId = sessionInfo.getClientId();
            rtmpReq.setClientId(clientId);
        }
        rtmpRes.setProtocolStr(rtmpReq.getProtocolStr());
        
        // Counts the request's content length before dispatch, whatever the adapter does with it.
        ioCounter.incrementMessagesIn(rtmpReq.getContentLength());
        dispatchRequest(session, sessionInfo, rtmpReq, rtmpRes);
    }
    
    /**
     * Turns an idle tick into a type 3 request carrying the milliseconds since the last read; for
     * example, a read 4000 ms ago gives 4000.
     */
    private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
    {
        RtmpResponseMessage rtmpRes;
        RtmpRequestMessage rtmpReq;
        
        // take care of idle request
        int protocol = sessionInfo.getProtocol();

        // Only codes 1, 34, 38 and 37 have an idle path, each only while the session is open;
        // every other code, including 39, closes the session on idle.
        if (protocol == 1)
        {
            if (sessionInfo.isOpen())
            {
            	rtmpRes = new RtmpResponseMessage(vhostName);
                rtmpReq = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
                rtmpReq.setType(3);
            	rtmpReq.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                rtmpReq.setClientId(sessionInfo.getClientId());
                dispatchRequest(session, sessionInfo, rtmpReq, rtmpRes);
            }
        }
        else if (protocol == 34 || protocol == 38)
        {
        	if (sessionInfo.isOpen())
            {
                rtmpRes = new RtmpResponseMessage(vhostName);
                // The request is built as code 34 and then given the session's real code, so a
                // code 38 session keeps 38 on its idle request.
                rtmpReq = new RtmpRequestMessage(sessionInfo, vhostName, 34, secure);
                rtmpReq.setProtocol(protocol);
                rtmpReq.setType(3);
            	rtmpReq.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                dispatchRequest(session, sessionInfo, rtmpReq, rtmpRes);
            }        	
        }
        else if (protocol == 37)
        {
        	if (sessionInfo.isOpen())
        	{
        		rtmpRes = new RtmpResponseMessage(vhostName);
        		rtmpReq = new RtmpRequestMessage(sessionInfo, vhostName, 37, secure);
        		rtmpReq.setType(3);
				rtmpReq.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchRequest(session, sessionInfo, rtmpReq, rtmpRes);
        	}
        }
        else
        {
            // unknown protocol: close the session
        	WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 63 * 3) + protocol);
        	// Closing here also happens for codes 3, 16, 17, 32, 33 and 39, and for sessions that
        	// are still unopened.
        	session.close();
        }
    }
    	
    /**
     * Handle an incoming message
     * 
     * @param session
     * @param message
     */
    public void messageReceived(IoSession session, Object message)
    {
        // The cast requires the RtmpSessionInfo attached in sessionCreated.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 3 * 37));
        
        // The check and the increment share one lock on the session, so only one thread at a time
        // runs the loop below for a session.
        synchronized(session)
        {
	        // Another thread is already processing this session; it takes this message from the
	        // queue before it exits.
	        if (sessionInfo.getInHandler() > 0)
	        {
	        	sessionInfo.addMessageQueue(message);
	        	return;
	        }
        	
        	sessionInfo.incInHandler();
        }

        // Handles the current item, then takes the next one from the queue, until the queue is
        // empty.
        while(true)
        {

	    	// A null entry in the queue is an idle tick queued by sessionIdle or dispatchRequest,
	    	// not a message.
	    	if (message == null)
	    		handleIdle(sessionInfo, session);
	    	else
	    		handleMessage(sessionInfo, session, message);
	    	
        	synchronized(session)
	        {
	        	boolean wasIdle = (message == null);
	        	// The emptiness check and decInHandler are made under the same lock that producers
	        	// use, so an item queued after the check finds inHandler at 0 and starts its own
	        	// loop instead of being stranded.
	        	if (!sessionInfo.isMessageQueueEmpty())
	        	{
	        		// Example: after an idle pass, a queue of null, null, A skips both nulls and
	        		// handles A; a queue of null, null is drained and the loop exits. After a
	        		// message pass, a null is taken and handled as an idle tick.
	        		message = sessionInfo.getFirstMessageQueue();
	        		
	        		// consecutive idle requests are collapsed into one
	        		while (message == null && wasIdle && !sessionInfo.isMessageQueueEmpty())
	        			message = sessionInfo.getFirstMessageQueue();
	        		if (message == null && wasIdle)
	        		{
	        			sessionInfo.decInHandler();
	        			break;
	        		}
	        	}
	        	else
	        	{
	        		sessionInfo.decInHandler();
	        		break;
	        	}
	        }
        }
    }
    
    /**
     * Runs the same serialized loop as messageReceived but starts with an idle tick; if another
     * thread holds the session, the tick is queued as null instead.
     */
    public void sessionIdle(IoSession session, IdleStatus status)
    {
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.lastIndexOf(425 / 133, ""));

        synchronized(session)
        {
	        if (sessionInfo.getInHandler() > 0)
	        {
	    		sessionInfo.addMessageQueue(null);
	    		return;
	        }        	
	        sessionInfo.incInHandler();
        }
        
    	Object message = null;

        // The loop is the same as in messageReceived, so idle ticks and messages share one queue
        // and one order.
        while(true)
        {
	        if (message == null)
	        	handleIdle(sessionInfo, session);
	        else
	        	handleMessage(sessionInfo, session, message);

	        synchronized(session)
	        {
	        	boolean wasIdle = (message == null);
	        	if (!sessionInfo.isMessageQueueEmpty())
	        	{
	        		message = sessionInfo.getFirstMessageQueue();
	        		
	        		// consecutive idle requests are collapsed into one
	        		while (message == null && wasIdle && !sessionInfo.isMessageQueueEmpty())
	        			message = sessionInfo.getFirstMessageQueue();
	        		if (message == null && wasIdle)
	        		{
	        			sessionInfo.decInHandler();
	        			break;
	        		}
	        	}
	        	else
	        	{
	        		sessionInfo.decInHandler();
	        		break;
	        	}
	        }
        }
    }

    /**
     * Logs the exception according to the three flags, sends the close notice for open code 1
     * sessions, and for code 3 decides between logging only and closing the session.
     */
    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	String exp = cause.toString();
    	if(exp == null) 
    		exp = FileChunk.lastIndexOf(16 + 111, ""); 
    	
    	// Counts as a client abort only if the message contains both of the two substrings that
    	// isClientAbort checks.
    	boolean real = isClientAbort(exp);
    	
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 62 - -14));

    	WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);    				
        
        if (logVerbose)
        	logger.info(FileChunk.lastIndexOf(1101 / 205, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.endsWith("", 59 * 7) + exp);
    	
        // With logErrors on, a client abort is logged and the method returns here, skipping both
        // the close notice and the code 3 handling below.
        if (logErrors && real)
        {
        	logger.info(FileChunk.lastIndexOf(87 - 30, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.lastIndexOf(114 + 42, "") + exp);
    		return;
        }
        
        int protocol = sessionInfo.getProtocol();

        // The same type 4 request that sessionClosed sends, so the adapter can release the client
        // even if no close event follows.
        if (sessionInfo.isOpen() && protocol == 1)
		{
            RtmpResponseMessage rtmpRes = new RtmpResponseMessage(vhostName);
            RtmpRequestMessage rtmpReq = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
            rtmpReq.setType(4);
            rtmpReq.setClientId(sessionInfo.getClientId());
            dispatchRequest(session, sessionInfo, rtmpReq, rtmpRes);
		}

        // For code 3, a client abort with logSessions on is only logged; every other code 3
        // exception is logged at debug level and closes the session. Other codes are not closed
        // here.
        if (protocol == 3)
        {
        	if (logSessions && real)
        		logger.info(FileChunk.lastIndexOf(290 / 57, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.endsWith("", 11 - -58) + exp);
        	else
        	{
        		logger.debug(FileChunk.lastIndexOf(-46 - 57, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.lastIndexOf(90 + 69, "") + exp);
        		session.close();
        	}
        }
    }
    
	/**
	 * Returns true only when the text contains both of the two substrings, not just one of them.
	 */
	private final boolean isClientAbort(String txt)
	{
		return (txt.indexOf(FileChunk.lastIndexOf(30 + 90, "")) >= 0) && 
		   	   (txt.indexOf(FileChunk.lastIndexOf(-54 - 47, "")) >= 0);
	}
    
    /**
     * Routes the request to an adapter by protocol code, writes whatever response applies to that
     * code, then acts on the response's close and immediate-idle flags.
     */
    private final void dispatchRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage rtmpReq, RtmpResponseMessage rtmpRes)
    {
        IoFuture writeFuture;

        // Every request gets the handler's current vhost and hostPort before an adapter sees it.
        rtmpReq.setVHost(vhost);
        rtmpReq.setHostPort(hostPort);
        
        switch (sessionInfo.getProtocol())
        {
        // Codes 32 and 33 go to HTTPRequestAdapter.
        case 32:
        case 33:
            HTTPRequestAdapter.service(rtmpReq, rtmpRes);
            break;
        // Codes 34, 38 and 39 go to RTSPRequestAdapter, which also receives the session.
        case 34:
        case 38:
        case 39:
            RTSPRequestAdapter.service(session, rtmpReq, rtmpRes);
            break;
        // Code 37 uses the session's own streamer adapter; if none is set, nothing is serviced,
        // but the empty response is still considered below.
        case 37:
        	IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
        	if (httpStreamerAdapter != null)
        		httpStreamerAdapter.service(session, rtmpReq, rtmpRes);
        	break;
        // Any other code, including 1, 3, 16 and 17, goes to RTMPRequestAdapter.
        default:
            RTMPRequestAdapter.service(rtmpReq, rtmpRes);
            break;
        }
        
        int protocol = sessionInfo.getProtocol();
        
        // Codes 32, 33, 37, 38 and 39 always go through the write path; codes 1, 3, 16, 17 and 34
        // only do when the response has content.
        if (rtmpRes.getContentLength() > 0 || protocol == 32 || protocol == 37 || protocol == 38 || protocol == 39 || protocol == 33)
        {
        	// notifyResponseStart and notifyResponseStop bracket the writes, and the byte count is
        	// taken before the body is cleared.
        	rtmpRes.notifyResponseStart();
        	
            ioCounter.incrementMessagesOut(rtmpRes.getContentLength());
            
            switch (protocol)
            {
			// A code 37 response is written whole and only if the response reports itself valid.
			case 37:
				if (rtmpRes.isResponseValid())
					session.write(rtmpRes);
				break;
                
            // Codes 34 and 38 write each body buffer to this same session, in list order.
            case 34:
            	// send RTSP to session source
                for (ByteBuffer body : rtmpRes.getBodyList())
                	session.write(body);
                break;
            case 38:
                // send interleaved RTSP/RTP to session
                for (ByteBuffer body : rtmpRes.getBodyList())
                	session.write(body);
                break;

            // Code 39 writes to the session that RTSPTunnelingSession finds for this one; if none
            // is found, the response is dropped.
            case 39:
            	// find RTSP/RTP tunneling session and write response to that
                IoSession httpSession = RTSPTunnelingSession.getResponseSession(vhost, session);
                if (httpSession != null)
                {
	                for (ByteBuffer body : rtmpRes.getBodyList())
	                    httpSession.write(body);
                }
                break;
                
            // Attaches the client's write listener when the request has a positive client id, then
            // writes the response object itself.
            case 3:
            case 32:
            case 33:
            	int reqClientId = rtmpReq.getClientId();
            	if (reqClientId > 0)
            	{
                    VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
	            	if (vhost != null)
	            	{
	            		Client client = (Client)vhost.getClient(reqClientId);
	            		if (client != null)
	            		{
		            		ClientWriteListener writeListener = client.getWriteListener();
		            		if (writeListener != null)
		            			session.addWriteListener(writeListener);
	            		}
	            	}
            	}
            	rtmpRes.setClientId(reqClientId);
            	// For code 3 the join blocks this thread until the write completes, so later work
            	// for the session waits for this response.
            	writeFuture = session.write(rtmpRes);

            	// wait for response to complete
            	if (writeFuture != null && protocol == 3)
            		writeFuture.join();
                break;
            
            // Under SSL only the body is written; otherwise the whole body list travels as a
            // FastMinaMessage attached to a 1-byte buffer, presumably so the transport can send
            // the list without copying it into one buffer.
            case 1:
            case 16:
            case 17:
            	if (sessionInfo.isSSL())
	                session.write(rtmpRes.getBody());
	            else
	            {
	            	ByteBuffer buffer=ByteBuffer.allocate(1, false);
	            	FastMinaMessage fastMinaMessage = new FastMinaMessage(rtmpRes.getBodyList(), rtmpRes.getContentLength());        	
	        		buffer.setExtra(fastMinaMessage);
	                session.write(buffer);
	            }
            	break;
            }
            // The body is cleared after the writes, once it has been handed to the session.
            rtmpRes.notifyResponseStop();
            rtmpRes.clearBody();
        }

        // Setting closed as well as not open stops handleMessage from running its first-message
        // setup again if more messages arrive, and client id -1 detaches the client.
        if (rtmpRes.isDidClose())
        {
        	sessionInfo.setOpen(false);
        	sessionInfo.setClosed(true);
        	sessionInfo.setClientId(-1);
        	WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 30 + 52));
        	session.close();
        }
        
        // When called from the processing loop, this queued null is picked up next and handled as
        // an idle tick right after the current item.
        if (rtmpRes.isImmediateIdle())
        {
        	synchronized(session)
	        {
        		sessionInfo.addMessageQueue(null);
	        }
        }
    }    
}
