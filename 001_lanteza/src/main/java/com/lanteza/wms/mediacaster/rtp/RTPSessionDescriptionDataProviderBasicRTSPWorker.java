/*
 * A single lock guards all connection state, and every outgoing request passes through
 * sendRequest. sendRequest adds the session and authorization headers, files the request under its
 * CSeq and in a FIFO queue, and stamps the send time. Incoming bytes collect in inBuffer until
 * onMessage can cut a whole response, which handleResponse pairs with its request and routes by
 * command. Calls must come in order: doConnect, then onOpen from the network layer, then
 * sessionStart once the RTP side is bound, after which each successful track reply sends the next
 * request of the chain.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

// RTSP client side of a media caster that pulls an rtsp:// stream: DESCRIBE for the session
// description, then SETUP of every track on the ports the RTP session bound and PLAY, keep-alives
// while it runs and TEARDOWN at the end. Answers Basic and Digest authentication challenges with the
// user and password of the URL. Method, header and parameter names are the hidden ones of the server's
// RTSP code (RTSPRequestMessage, RTSPCore, AuthenticateDigest) where it names the same, else "".
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	public static final int DEFAULT_RTSPPORT = 554;
	// authentication scheme and transport parameter names (hidden)
	private static final String SCHEME_DIGEST = "";
	private static final String SCHEME_BASIC = "";
	private static final String TRANSPORT_SERVERPORT = "";
	public static final int DEFAULT_KEEPALIVEINTERVAL = 30000;
	/**
	 * Seconds both directions may stay silent before MINA reports idle and onIdle attempts a
	 * keep-alive.
	 */
	public static final int IDLE_TIMEOUT = 10;

	private RTPSessionDescriptionDataProviderBasic provider = null;
	private IApplicationInstance appInstance = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;

	/**
	 * Every public entry point takes this lock, so network callbacks and caster calls never
	 * interleave their changes to the fields below.
	 */
	private Object lock = new Object();
	private IoSession session = null;
	private boolean closed = false;

	private String url = null;
	private String host = null;
	private int port = DEFAULT_RTSPPORT;
	private String username = null;
	private String password = null;
	private String baseUrl = null;

	/**
	 * Next CSeq to assign. newRequest and the 401 retry take it and advance it, so numbers start
	 * at 1 and only grow.
	 */
	private int cseq = 1;
	/**
	 * Requests awaiting a reply, oldest first, used when a response's CSeq matches nothing;
	 * requestsByCSeq holds the same requests by number, and findRequest always removes from both.
	 */
	private LinkedList<RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new LinkedList<RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	private Map<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> requestsByCSeq = new HashMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Bytes already received that do not yet form a complete response or interleaved frame.
	 */
	private ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();

	private String sdpData = null;
	private String rtspSessionId = null;
	private int keepAliveInterval = DEFAULT_KEEPALIVEINTERVAL;
	/**
	 * Stays -1 until the first send, which lets sendKeepAlive send without waiting.
	 */
	private long lastRequestTime = -1;

	/**
	 * Set by parseChallenge on a 401; once set, every later request carries an authorization
	 * header.
	 */
	private String authScheme = null;
	private String authRealm = null;
	private String authNonce = null;
	private String authOpaque = null;

	private RTPSession rtpSession = null;
	/**
	 * Tracks still to be set up, taken from the front one at a time as each successful track reply
	 * arrives.
	 */
	private List<RTPTrack> setupTracks = new ArrayList<RTPTrack>();
	private boolean playing = false;

	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
	}

	private final String getAppName()
	{
		if (appInstance == null || appInstance.getApplication() == null)
			return "";
		return appInstance.getApplication().getName();
	}

	// opens the RTSP connection; the DESCRIBE request goes out once it is open
	public boolean doConnect(String rtspUrl, int connectTimeout)
	{
		try
		{
			// The URI constructor throws on malformed text; that exception and any decoding
			// failure log and return false before any connection is tried.
			URI uri = new URI(rtspUrl);
			String userInfo = uri.getRawUserInfo();
			synchronized(lock)
			{
				this.host = uri.getHost();
				// getPort is -1 when the URL names no port, so DEFAULT_RTSPPORT applies.
				this.port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_RTSPPORT;
				// User info is split at the first colon, so a password may itself contain colons;
				// without a colon the whole part is the user name and the password is empty. Both
				// are percent-decoded as UTF-8, for example user%40x:p%3Aw gives user@x and p:w.
				if (userInfo != null)
				{
					int idx = userInfo.indexOf(':');
					this.username = java.net.URLDecoder.decode(idx >= 0 ? userInfo.substring(0, idx) : userInfo, "UTF-8");
					this.password = idx >= 0 ? java.net.URLDecoder.decode(userInfo.substring(idx + 1), "UTF-8") : "";
				}
				// the URL as sent to the server carries no credentials
				this.url = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getRawPath() == null ? null : uri.getPath(), uri.getQuery(), null).toString();
				this.baseUrl = this.url;
				// Clearing closed lets a worker that was closed connect again.
				this.closed = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTSPWorker.doConnect: bad URL: " + e.toString());
			return false;
		}

		// A URL without a host part stops here, before any connection attempt.
		if (host == null)
			return false;

		IoSession ioSession = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance().connect(handler, host, port, connectTimeout, null);
		if (ioSession == null)
			return false;

		synchronized(lock)
		{
			// onOpen may already have stored the session from the connector's callback; whichever
			// value is stored first is kept.
			if (this.session == null)
				this.session = ioSession;
		}
		return ioSession.isConnected();
	}

	public String getSDPData()
	{
		synchronized(lock)
		{
			return sdpData;
		}
	}

	// the RTP session is bound: set up each track on its local ports, then play
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			this.rtpSession = rtpSession;
			this.setupTracks.clear();
			this.playing = false;

			// A null session or stream leaves setupTracks empty, so no track requests are ever
			// sent.
			RTPStream rtpStream = rtpSession == null ? null : rtpSession.getRTSPStream();
			if (rtpStream == null)
				return;

			// The out host defaults to the server's numeric address; a failed lookup keeps the
			// host name as given.
			if (rtpStream.getOutHost() == null && host != null)
				rtpStream.setOutHost(resolveHostAddress(host));

			for (String trackName : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				if (track != null)
					setupTracks.add(track);
			}
			// Sends only the first request of the chain; handleResponse sends each following one
			// as replies arrive.
			sendNextSetupOrPlay();
		}
	}

	private final String resolveHostAddress(String host)
	{
		try
		{
			return java.net.InetAddress.getByName(host).getHostAddress();
		}
		catch (Exception e)
		{
			return host;
		}
	}

	// called from the media caster's idle: keeps the RTSP session alive
	public void doIdle()
	{
		synchronized(lock)
		{
			sendKeepAlive();
		}
	}

	public void close()
	{
		IoSession ioSession = null;
		synchronized(lock)
		{
			// A second close returns at once, so the final request and the socket close happen at
			// most once per connection.
			if (closed)
				return;
			closed = true;
			ioSession = this.session;
			// The final request goes out only while connected and once the server has issued a
			// session id.
			if (ioSession != null && ioSession.isConnected() && rtspSessionId != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = newRequest(Base64.endsWith("", 35 * 33), baseUrl);
				sendRequest(ioSession, request);
			}
			// State is dropped inside the lock, while the socket close below runs after the lock
			// is released.
			this.session = null;
			this.rtpSession = null;
			this.setupTracks.clear();
			this.pendingRequests.clear();
			this.requestsByCSeq.clear();
		}
		if (ioSession != null)
			ioSession.close();
	}

	public void onOpen(IoSession ioSession)
	{
		// Registered under the application name before locking; onClose removes it under the same
		// name.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(getAppName(), ioSession);
		ioSession.setIdleTime(org.apache.mina.common.IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);
		synchronized(lock)
		{
			this.session = ioSession;
			// This first request targets the credential-free url; later requests use baseUrl,
			// which its reply may replace.
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = newRequest(Base64.endsWith("", 58 - 15), url);
			request.addHeader("", "");
			sendRequest(ioSession, request);
		}
	}

	public void onClose(IoSession ioSession)
	{
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(getAppName(), ioSession);
		synchronized(lock)
		{
			if (this.session == ioSession)
				this.session = null;
		}
	}

	public void onIdle(IoSession ioSession)
	{
		synchronized(lock)
		{
			sendKeepAlive();
		}
	}

	public void onMessage(IoSession ioSession, ByteBuffer message)
	{
		synchronized(lock)
		{
			// The whole ByteBuffer is drained into inBuffer, and parsing rescans everything
			// buffered from the start.
			byte[] bytes = new byte[message.remaining()];
			message.get(bytes);
			inBuffer.write(bytes, 0, bytes.length);

			byte[] data = inBuffer.toByteArray();
			int pos = 0;
			while (pos < data.length)
			{
				// Interleaved frames are a marker byte, a channel byte and a two-byte big-endian
				// length, for example a length of 0x01 0x00 gives frameLen 4 + 256 = 260; a frame
				// not yet fully buffered stops the loop.
				if (data[pos] == '$')
				{
					// interleaved binary data: not requested, skipped
					if (data.length - pos < 4)
						break;
					int frameLen = 4 + (((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF));
					if (data.length - pos < frameLen)
						break;
					pos += frameLen;
					continue;
				}

				// A length of zero or less, or one beyond the buffered bytes, stops the loop and
				// leaves the bytes for the next call.
				int len = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, pos, data.length - pos);
				if (len <= 0 || len > data.length - pos)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext(appInstance == null ? "" : appInstance.getContextStr());
				response.parseMessage(data, pos, len);
				pos += len;

				// A failing handler is logged and parsing goes on with the next response.
				try
				{
					handleResponse(ioSession, response);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error("RTSPWorker.onMessage: " + e.toString());
				}
			}

			// Only the unconsumed tail is kept: 100 buffered bytes with 60 consumed leaves 40 for
			// the next call.
			inBuffer.reset();
			if (pos < data.length)
				inBuffer.write(data, pos, data.length - pos);
		}
	}

	private final RTPSessionDescriptionDataProviderBasicRTSPRequest findRequest(RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = requestsByCSeq.remove(new Integer(response.getCSeq()));
		if (request != null)
		{
			pendingRequests.remove(request);
			return request;
		}
		// responses come in request order
		if (!pendingRequests.isEmpty())
		{
			// The fallback pairs the response with the oldest request and drops that request's
			// CSeq entry, so the map and the list stay in step.
			request = pendingRequests.removeFirst();
			requestsByCSeq.values().remove(request);
		}
		return request;
	}

	private final void handleResponse(IoSession ioSession, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		// A response that matches no pending request is ignored.
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = findRequest(response);
		if (request == null)
			return;
		request.setHandled(true);

		int status = response.getStatus();
		String command = request.getCommand();

		// A 401 is retried once with credentials, and the retry's auth flag prevents a second
		// retry. A rejected retry, a URL without a user name or an unusable challenge closes the
		// connection.
		if (status == 401)
		{
			if (!request.isAuthResponse() && username != null && parseChallenge(response))
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest retry = request.clone();
				retry.setAuthResponse(true);
				// The retry gets a fresh CSeq, which sendRequest then files as cseq - 1.
				retry.setCSeq(cseq++);
				sendRequest(ioSession, retry);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTSPWorker: " + command + " " + request.getTarget() + ": authentication failed");
				ioSession.close();
			}
			return;
		}

		if (status < 200 || status >= 300)
		{
			// Failures of the command sendKeepAlive sends and of one other command are tolerated;
			// every other non-2xx status closes the connection.
			if (Base64.endsWith("", 90 + 125).equals(command) || Base64.endsWith("", -53 - -17).equals(command))
				return;
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn("RTSPWorker: " + command + " " + request.getTarget() + ": status " + status);
			ioSession.close();
			return;
		}

		// Session id and timeout are taken from every successful reply before it is dispatched.
		updateSession(response);

		// Reply to the request onOpen sends: the first of two headers that is present and
		// non-blank replaces baseUrl, and the body becomes the text getSDPData returns.
		if (Base64.endsWith("", 58 - 15).equals(command))
		{
			String contentBase = response.getHeader(Base64.endsWith("", 51 * 33));
			if (contentBase == null)
				contentBase = response.getHeader("");
			if (contentBase != null && contentBase.trim().length() > 0)
				baseUrl = contentBase.trim();
			sdpData = response.getBodyAsString();
		}
		else if (FileChunk.lastIndexOf(211 / 54, "").equals(command))
		{
			// Reply to a track request: records the server ports for the track it named, then
			// sends the next request of the chain.
			applyTransport(request.getTrackId(), response.getHeader(FileChunk.lastIndexOf(105 + 42, "")));
			sendNextSetupOrPlay();
		}
		else if (Base64.endsWith("", 21 - -50).equals(command))
		{
			// Reply to the request sent when no tracks remain; playing stops sendNextSetupOrPlay
			// from sending it again.
			playing = true;
		}
	}

	private final void updateSession(RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		// A null id leaves all state alone, and an empty id keeps the previous one but still lets
		// the timeout update.
		String sessionId = response.getSessionId();
		if (sessionId == null)
			return;
		if (sessionId.length() > 0)
			rtspSessionId = sessionId;
		int timeout = response.getSessionTimeout();
		// For example, a timeout of 60 gives a keepAliveInterval of 30, which sendKeepAlive
		// compares with elapsed milliseconds.
		if (timeout > 0)
			keepAliveInterval = timeout / 2;
	}

	// takes the server ports the track's RTP and RTCP are sent from out of the SETUP answer
	private final void applyTransport(String trackId, String transport)
	{
		if (transport == null || trackId == null)
			return;
		RTPTrack track = null;
		// Tracks are looked up by id in the live RTP session, because setupTracks has already
		// dropped the one this reply answers.
		for (RTPTrack setupTrack : getSessionTracks())
		{
			if (trackId.equals(setupTrack.getTrackId()))
			{
				track = setupTrack;
				break;
			}
		}
		if (track == null)
			return;

		// Each semicolon-separated parameter is trimmed and checked for the port prefix. A value
		// of 6970-6971 sets RTP 6970 and RTCP 6971, and a lone 6970 sets RTCP to 6971.
		String[] params = transport.split(";");
		for (int i = 0; i < params.length; i++)
		{
			String param = params[i].trim();
			if (param.toLowerCase().startsWith(TRANSPORT_SERVERPORT))
			{
				String[] ports = param.substring(TRANSPORT_SERVERPORT.length()).split("-");
				try
				{
					// A malformed number leaves the track's ports unchanged.
					int rtpPort = Integer.parseInt(ports[0].trim());
					int rtcpPort = ports.length > 1 ? Integer.parseInt(ports[1].trim()) : rtpPort + 1;
					track.setRTPOutPortNum(rtpPort);
					track.setRTCPOutPortNum(rtcpPort);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Builds a fresh list on each call and skips names with no track; the list is empty when there
	 * is no session or stream.
	 */
	private final List<RTPTrack> getSessionTracks()
	{
		List<RTPTrack> tracks = new ArrayList<RTPTrack>();
		RTPStream rtpStream = rtpSession == null ? null : rtpSession.getRTSPStream();
		if (rtpStream != null)
		{
			for (String trackName : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(trackName);
				if (track != null)
					tracks.add(track);
			}
		}
		return tracks;
	}

	private final void sendNextSetupOrPlay()
	{
		// Nothing is sent after close or before a session exists, which ends the chain.
		IoSession ioSession = this.session;
		if (ioSession == null || closed)
			return;

		if (!setupTracks.isEmpty())
		{
			// Removes one track per call, so tracks are set up in getTrackNames order, one reply
			// at a time.
			RTPTrack track = setupTracks.remove(0);
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = newRequest(FileChunk.lastIndexOf(211 / 54, ""), buildTrackUrl(track.getTrackId()));
			int rtpPort = track.getRTPInPortNum();
			int rtcpPort = track.getRTCPInPortNum();
			// A missing RTCP port defaults to RTP + 1, so an RTP port of 6000 is sent as
			// 6000-6001.
			if (rtcpPort <= 0)
				rtcpPort = rtpPort + 1;
			request.addHeader(Base64.endsWith("", 70 + 55), "" + rtpPort + "-" + rtcpPort);
			// The track id travels with the request so that handleResponse can pass it to
			// applyTransport.
			request.setTrackId(track.getTrackId());
			sendRequest(ioSession, request);
		}
		else if (rtpSession != null && !playing)
		{
			// Sent only once the tracks are exhausted, a session exists and playing is still
			// false.
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = newRequest(Base64.endsWith("", 21 - -50), baseUrl);
			request.addHeader(FileChunk.lastIndexOf(25 * 63, ""), "");
			sendRequest(ioSession, request);
		}
	}

	private final String buildTrackUrl(String control)
	{
		if (control == null || control.length() == 0 || control.equals("*"))
			return baseUrl;
		if (control.toLowerCase().startsWith("rtsp://"))
			return control;
		if (baseUrl.endsWith("/"))
			return baseUrl + control;
		return baseUrl + "/" + control;
	}

	private final void sendKeepAlive()
	{
		IoSession ioSession = this.session;
		// Needs an open, unclosed session and a server-issued session id.
		if (ioSession == null || closed || rtspSessionId == null)
			return;
		// Any request resets the clock in sendRequest, not only keep-alives. With an interval of
		// 30000 and the last request sent 10000 ms ago, nothing is sent.
		if (lastRequestTime > 0 && (System.currentTimeMillis() - lastRequestTime) < keepAliveInterval)
			return;
		sendRequest(ioSession, newRequest(Base64.endsWith("", 90 + 125), baseUrl));
	}

	private final RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest(String command, String target)
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		request.setCommand(command);
		request.setTarget(target);
		// The CSeq is used up here even if the request is never sent.
		request.setCSeq(cseq++);
		return request;
	}

	private final void sendRequest(IoSession ioSession, RTPSessionDescriptionDataProviderBasicRTSPRequest request)
	{
		// A request dropped here is neither filed in the maps nor timed.
		if (ioSession == null || !ioSession.isConnected())
			return;

		// The session header is added only once a session id is known, and authorization only for
		// the 401 retry or once a scheme is known.
		if (rtspSessionId != null)
			request.addHeader(FileChunk.lastIndexOf(-55 - 46, ""), rtspSessionId);
		if (request.isAuthResponse() || authScheme != null)
		{
			String authorization = buildAuthorization(request.getCommand(), request.getTarget());
			if (authorization != null)
				request.addHeader(Base64.endsWith("", -9 - -19), authorization);
		}

		// The provider's hook runs after all headers are added, just before the bytes are built.
		provider.rtspMessageHook(request);

		byte[] data = request.getMessage();
		// A null message means nothing is sent or tracked.
		if (data == null)
			return;

		// Assumes the request took the most recent CSeq. newRequest and the 401 retry both number
		// it just before this call, so the request is filed under its own number.
		int requestCSeq = cseq - 1;
		requestsByCSeq.put(new Integer(requestCSeq), request);
		pendingRequests.add(request);
		lastRequestTime = System.currentTimeMillis();
		ioSession.write(ByteBuffer.wrap(data));
	}

	// reads the WWW-Authenticate challenge; Digest is preferred over Basic
	private final boolean parseChallenge(RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		List<String> challenges = response.getHeaderList(FileChunk.lastIndexOf(77 + 46, ""));
		if (challenges == null || challenges.isEmpty())
			return false;

		String basic = null;
		String digest = null;
		// When several challenges match the same scheme, the last one wins.
		for (String challenge : challenges)
		{
			String c = challenge.trim();
			if (c.toLowerCase().startsWith(SCHEME_DIGEST))
				digest = c;
			else if (c.toLowerCase().startsWith(SCHEME_BASIC))
				basic = c;
		}

		// The first scheme is usable only with a nonce; the second is accepted with or without a
		// realm.
		if (digest != null)
		{
			authScheme = SCHEME_DIGEST;
			Map<String, String> params = parseAuthParams(digest.substring(SCHEME_DIGEST.length()));
			authRealm = params.get(Base64.endsWith("", 47 - -39));
			authNonce = params.get(Base64.endsWith("", 14 - 36));
			authOpaque = params.get("");
			return authNonce != null;
		}
		if (basic != null)
		{
			authScheme = SCHEME_BASIC;
			authRealm = parseAuthParams(basic.substring(SCHEME_BASIC.length())).get(Base64.endsWith("", 47 - -39));
			return true;
		}
		return false;
	}

	private final Map<String, String> parseAuthParams(String str)
	{
		Map<String, String> params = new HashMap<String, String>();
		int pos = 0;
		int len = str.length();
		// Keys are trimmed and lower-cased, so realm="a b", nonce=xyz yields realm -> "a b" and
		// nonce -> "xyz".
		while (pos < len)
		{
			while (pos < len && (str.charAt(pos) == ',' || Character.isWhitespace(str.charAt(pos))))
				pos++;
			int eq = str.indexOf('=', pos);
			// Text with no further '=' ends the scan.
			if (eq < 0)
				break;
			String key = str.substring(pos, eq).trim().toLowerCase();
			pos = eq + 1;
			String value = null;
			// Quoted values run to the next quote, or to the end if none closes them; unquoted
			// values run to the next comma and are trimmed.
			if (pos < len && str.charAt(pos) == '"')
			{
				int end = str.indexOf('"', pos + 1);
				if (end < 0)
					end = len;
				value = str.substring(pos + 1, end);
				pos = end + 1;
			}
			else
			{
				int end = str.indexOf(',', pos);
				if (end < 0)
					end = len;
				value = str.substring(pos, end).trim();
				pos = end;
			}
			params.put(key, value);
		}
		return params;
	}

	private final String buildAuthorization(String method, String uri)
	{
		if (authScheme == null || username == null)
			return null;
		// A missing password is sent as empty.
		String pwd = password == null ? "" : password;
		// The user and password pair is Base64-encoded with the platform charset; for example
		// "u:p" encodes to dTpw.
		if (authScheme.equals(SCHEME_BASIC))
			return SCHEME_BASIC + Base64.encodeBytes((username + ":" + pwd).getBytes());

		// Hashes are chained: ha1 from user, realm and password, ha2 from method and target, then
		// the response from ha1, nonce and ha2, each joined by colons.
		String ha1 = md5Hex(username + ":" + (authRealm == null ? "" : authRealm) + ":" + pwd);
		String ha2 = md5Hex(method + ":" + uri);
		String responseHash = md5Hex(ha1 + ":" + authNonce + ":" + ha2);
		StringBuffer sb = new StringBuffer();
		sb.append(SCHEME_DIGEST).append(username);
		sb.append(authRealm == null ? "" : authRealm);
		sb.append(authNonce).append(uri).append(responseHash);
		if (authOpaque != null)
			sb.append(authOpaque);
		return sb.toString();
	}

	private static final String md5Hex(String value)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// ISO-8859-1 turns each char below 256 into one byte. The result is lowercase hex, 32
			// characters for MD5.
			byte[] digest = md.digest(value.getBytes("ISO-8859-1"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
			{
				// Single hex digits are padded, so byte 0x0A gives "0a".
				String hex = Integer.toHexString(digest[i] & 0xFF);
				if (hex.length() < 2)
					sb.append('0');
				sb.append(hex);
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			// Any failure yields an empty string instead of an exception.
			return "";
		}
	}
}
