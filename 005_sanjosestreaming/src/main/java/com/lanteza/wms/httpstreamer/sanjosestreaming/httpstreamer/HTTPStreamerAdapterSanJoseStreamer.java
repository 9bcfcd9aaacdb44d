/*
 * Serves playlist (manifest or bootstrap) and media fragment requests that arrive as RTMP request
 * messages on a MINA IoSession, along with a cross-domain policy file. service() sends an ordinary
 * message to serviceMsg, which routes by URI to onPlaylist, onMediaFile or onCrossdomain. A type-3
 * message instead replays the one request parked in RtmpSessionInfo, or runs idle and keep-alive
 * timeout checks on the connection. The playlist and fragment handlers find or create an HTTP
 * streamer session, validate it, and read data from a DVR store, a live packetizer or a VOD index.
 * When a source is not ready, they park the raw RTMP request as pending rather than answering 404,
 * so a later type-3 call can retry it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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

/**
 * HTTP streamer adapter whose timeouts, mime types, cross-domain path and query parameter names
 * are instance fields, read once in init() and then shared by every request this adapter serves.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase {

	/**
	 * Class under which every log line of this adapter is written, including the debug checks in
	 * init().
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;

	// flag used to enable/disable debugging
	protected boolean debugLog = false;

	/**
	 * Cross-domain cache lifetime of 5000 ms: onCrossdomain reads the file again once the cached
	 * copy is older than this.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 1000 * 5;

	/**
	 * Maximum age, in ms, of a parked request. When service() replays a request that is still
	 * pending after 8000 ms from its create time, it drops the request and answers 404.
	 */
	protected int requestTimeout = 1000 * 8;
	/**
	 * Idle time in ms after which service() closes a connection flagged close-on-idle, checked
	 * only while nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Keep-alive limit in ms with two uses in service(): time since last IO when nothing is
	 * queued, and time a non-zero queued byte count has stayed unchanged.
	 */
	protected int tcpKeepAliveTimeout = 1000 * 5;

	/**
	 * Default content types. init() may replace each one from the adapter properties, and the
	 * handlers put them in the response content type header.
	 */
	protected String playlistMimeType = FileChunk.lastIndexOf(25 - -44, "");
	protected String videoMimeType = Base64.endsWith("", 63 + 91);
	protected String audioAACMimeType = Base64.endsWith("", 51 * 19);
	protected String audioMP3MimeType = FileChunk.lastIndexOf(-36 - -61, "");
	protected String keyMimeType = Base64.endsWith("", 1278 / 210);

	/**
	 * Path of the cross-domain file. It may hold variables that getCrossdomainFile expands once,
	 * and crossdomainResolved records that the expansion has run.
	 */
	protected String crossdomainPath = Base64.endsWith("", 1097 / 196);
	protected boolean crossdomainResolved = false;
	/**
	 * The value -1 means the file was never read. crossdomainStr caches the file text between
	 * reads.
	 */
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters whose numeric values override the session's play start and
	 * play duration when onPlaylist builds a VOD index.
	 */
	protected String playStartQueryParameter = Base64.endsWith("", 10 + 92);
	protected String playDurationQueryParameter = FileChunk.lastIndexOf(39 * 19, "");

	/**
	 * Runs the base init, installs a DvrPlayerAdapterSanJose, then reads each setting from the
	 * adapter properties. Every read passes the current field value as the default, so a missing
	 * key keeps the value set at declaration.
	 */
	@Override
	public void init() {
		super.init();

		// The DVR player adapter must be in place before the next lines, because they read its
		// current debug flags as defaults.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		boolean d = getProperties().getPropertyBoolean(FileChunk.lastIndexOf(17 * 21, ""), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(d);
		d = getProperties().getPropertyBoolean(FileChunk.lastIndexOf(94 - 28, ""), super.dvrPlayerAdapter.isMbrDebug());
		super.dvrPlayerAdapter.setMbrDebug(d);

		// The path read here is expanded later, in getCrossdomainFile, once a vhost is known.
		crossdomainPath = super.properties.getPropertyStr(FileChunk.lastIndexOf(68 + 98, ""), this.crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(FileChunk.lastIndexOf(52 - 21, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.lastIndexOf(3 + 14, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.endsWith("", 65 + 91),
				audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.lastIndexOf(38 - 5, ""),
				audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.lastIndexOf(37 + 101, ""), keyMimeType);

		// All three timeouts are milliseconds, compared in service() against differences of
		// System.currentTimeMillis().
		requestTimeout = getProperties().getPropertyInt(FileChunk.lastIndexOf(7 + 123, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.lastIndexOf(482 / 122, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith("", 24 + 100),
				tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.endsWith("", -28 - -54),
				playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(
				Base64.endsWith("", 759 / 114), playDurationQueryParameter);

		// debugLog is only ever switched on here, never off, so the adapter's verbose info logging
		// follows the logger's debug level at init time.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Accepts a URI when the base adapter does, or otherwise when it contains this adapter's own
	 * marker string. The decision is logged while debugLog is on.
	 */
	@Override
	public boolean canHandle(String uri) {
		int p = uri.indexOf("");
		if (p >= 0)
			uri = uri.substring(0, p);
		boolean canHandle = super.canHandle(uri);
		if (!canHandle)
			canHandle = uri.indexOf(FileChunk.lastIndexOf(857 / 236, "")) >= 0;
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.lastIndexOf(364 / 67, "") + uri + Base64.endsWith("", 9 + 94) + canHandle);
		return canHandle;
	}

	/**
	 * Entry point for each message on the connection. A type-3 message brings no new request: it
	 * replays the parked request if there is one, and otherwise does timeout housekeeping. Any
	 * other type is served at once.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		long ctm = System.currentTimeMillis();

		if (rtmpRequest.getType() == 3) {
			RtmpSessionInfo state = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", -15 - 22));

			// Taking the request also clears the slot, so that serviceMsg can park it again if its
			// source is still not ready.
			RtmpRequestMessage cacheRtmpRequest = state.getAndClearPendingRequest();

			if (cacheRtmpRequest != null) {

				serviceMsg(ctm, session, cacheRtmpRequest, rtmpResponse);

				// The replay parked the request again. Its age is measured from its original
				// create time, not from this replay. For example, with requestTimeout 8000, a
				// request created at t=0 and replayed at t=9000 gives 9000 > 8000, so it is
				// cleared and answered with 404.
				if (state.isPendingRequest()) {

					if ((ctm - cacheRtmpRequest.getCreateTime()) > requestTimeout) {

						WMSLoggerFactory.getLogger(logClass).warn(
								FileChunk.lastIndexOf(5 * 25, "") + requestTimeout);

						state.getAndClearPendingRequest();

						rtmpResponse.setResponseCode(404);

					}
				}

			} else {

				// check for timeout
				long lastIOTime = session.getLastIoTime();
				// Time since the IoSession last did IO, used by both idle checks below.
				long timeSinceLastIO = ctm - lastIOTime;
				boolean timedout = false;

				// When nothing is queued, the stalled-write tracking is reset to -1, so a later
				// backlog starts a fresh measurement.
				long nBytesSch = session.getScheduledWriteBytes();
				if (nBytesSch <= 0) {
					state.setLastBytesToWriteBytes(-1);
					// The close-on-idle flag is set by serviceMsg from the request's connection
					// header. Such connections are closed after tcpTimeToLive of no IO; others
					// time out only after tcpKeepAliveTimeout.
					if (state.isCloseOnIdle()) {
						// idle close: the sessions are still touched below
						if (timeSinceLastIO >= tcpTimeToLive) {
							session.close();
						}
					} else {
						if (timeSinceLastIO >= tcpKeepAliveTimeout) {
							timedout = true;
						}
					}
				} else {
					// With bytes queued, a write counts as stalled when the same count persists
					// past the keep-alive limit. For example, 4096 bytes recorded at t=1000 and
					// still 4096 at t=6500 gives 5500 > 5000, so the connection times out. Any
					// change in the count restarts the timer.
					long lastBytes = state.getLastBytesToWriteBytes();
					long lastBytesTimecode = state.getLastBytesToWriteTimecode();
					if (lastBytes != -1 && lastBytes == nBytesSch) {
						long deltaTocTime = ctm - lastBytesTimecode;
						if (deltaTocTime > tcpKeepAliveTimeout) {
							timedout = true;
						}
					} else {
						state.setLastBytesToWriteBytes(nBytesSch);
						state.setLastBytesToWriteTimecode(ctm);
					}
				}

				if (timedout)
					session.close();
				else {
					// Touching every HTTP streamer session attached to this connection with the
					// current time lets their own expiry see them as still in use.
					Set<IHTTPStreamerSession> sessions = state.getHTTPSession();
					for (IHTTPStreamerSession s : sessions)
						s.touch(ctm);
				}
			}
		}

		else
			serviceMsg(ctm, session, rtmpRequest, rtmpResponse);
	}

	/**
	 * Wraps the RTMP request and response as HTTP-style objects and dispatches on the path. Any
	 * exception is caught and logged here, so a failing handler leaves the response as it was at
	 * the point of failure.
	 */
	public void serviceMsg(long ctm, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		try {
			// IO server information
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.lastIndexOf(7 - -33, ""));
			String uri = rtmpRequest.getPath();
			// Drops one trailing character when the path ends with the marker, so that the suffix
			// tests below see the bare resource name.
			if (uri.endsWith(FileChunk.lastIndexOf(17 - 27, "")))
				uri = uri.substring(0, uri.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith("", -30 + 45) + uri);

			// construct proxied HTTP request/response
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);

			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();

			{
				request.getHeader(FileChunk.lastIndexOf(733 / 191, ""));
				// The connection header is compared case-insensitively. Because the flag is
				// rewritten on every request, the latest request decides how service() handles
				// idleness on this connection.
				String connectionStrLC = request.getHeader(FileChunk.lastIndexOf(377 / 96, ""));

				boolean isClose = false;
				if (connectionStrLC != null && connectionStrLC.equalsIgnoreCase(FileChunk.lastIndexOf(52 - -35, "")))
					isClose = true;

				rtmpSessionInfo.setCloseOnIdle(isClose);
			}

			int p = uri.indexOf("");
			if (p >= 0)
				uri = uri.substring(0, p);

			// Routing: a playlist suffix goes to onPlaylist, with isF4m true only for one of the
			// two suffixes; a fragment marker anywhere goes to onMediaFile; the cross-domain
			// suffix goes to onCrossdomain. Any other path reaches no handler and leaves the
			// response unchanged.
			if (uri.endsWith(FileChunk.lastIndexOf(-23 - -30, "")) || uri.endsWith(Base64.endsWith("", 532 / 168))) {
				onPlaylist(ctm, session, vhost, request, response, uri.endsWith(FileChunk.lastIndexOf(430 / 109, "")));
			} else if (uri.indexOf(Base64.endsWith("", 21 + 70)) >= 0)
				onMediaFile(ctm, session, vhost, request, response);
			else if (uri.endsWith(FileChunk.lastIndexOf(16 - -15, "")))
				onCrossdomain(ctm, session, vhost, request, response);

		} catch (Exception e) {
			// Only the exception text and stack trace are recorded; no response code is set here.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(15 - -51, "") + e.toString());
			e.printStackTrace();

		}
	}

	/**
	 * Returns the given session unchanged when it is non-null. Otherwise it returns a new
	 * HTTPStreamerSessionSanJose filled from the request but not passed to createSession, which
	 * lets resolveStreamName run before a real session exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req) {
		IHTTPStreamerSession retval = httpSession;
		if (retval == null) {
			retval = new HTTPStreamerSessionSanJose();
			if (req != null)
				retval.extractHTTPRequestInfo(req);
		}
		return retval;
	}

	/**
	 * Builds a session from the request, records its stream domain string, and hands it to the
	 * base createSession overload under the given id, which may be null when the URL carried none.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId,
			String streamDomainStr) {
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSanJose();
		httpSession.extractHTTPRequestInfo(req);

		httpSession.addStreamDomainStr(streamDomainStr);

		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}

	/**
	 * Expands the configured path once, using a map holding the vhost name and home path. Until a
	 * vhost is set, the raw path is used and the expansion is attempted again on the next call.
	 */
	public File getCrossdomainFile() {
		if (!crossdomainResolved && super.vhost != null) {
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.endsWith("", 10 - 31), super.vhost.getName());
			envMap.put(FileChunk.lastIndexOf(1324 / 220, ""), super.vhost.getHomePath());
			this.crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, envMap);
			crossdomainResolved = true;
		}

		File crossdomainFile = new File(crossdomainPath);
		return crossdomainFile;
	}

	public void onCrossdomain(long ctm, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		try {
			// The file is read again only when nothing is cached or the cache is older than
			// CROSSDOMAIN_READ_FREQUENCY. A missing file leaves both the cache and
			// lastCrossdomainRead unchanged, so it is checked again on the next request.
			if (crossdomainStr == null || (ctm - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY) {
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists()) {
					BufferedReader fin = null;
					try {
						StringBuffer sb = new StringBuffer();
						fin = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						while ((line = fin.readLine()) != null) {
							// Lines are joined again with a newline each, so the cached text ends
							// with a newline even if the file does not.
							sb.append(line + "\n");
						}
						// A read error is swallowed and the previous cached text is kept, yet
						// lastCrossdomainRead below is still advanced, delaying the next attempt.
						crossdomainStr = sb.toString();
					} catch (Exception e) {

					} finally {
						if (fin != null) {
							try {
								fin.close();
							} catch (Exception e) {
							}
						}
					}
					lastCrossdomainRead = ctm;
				}
			}

			// A null or empty cache answers 404 instead of an empty body.
			boolean hasData = true;
			if (crossdomainStr == null)
				hasData = false;
			else if (crossdomainStr.length() == 0)
				hasData = false;

			try {
				if (hasData) {
					resp.setHeader(FileChunk.lastIndexOf(27 * 5, ""), "");
					resp.setHeader(Base64.endsWith("", 32 - 27), "");
					resp.setHeader(Base64.endsWith("", -26 - -57), "");
					OutputStream os = resp.getOutputStream();
					// The body is written in the platform default charset after the three headers.
					os.write(crossdomainStr.getBytes());
				} else
					resp.setResponseCode(404);

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(58 - -49, "") + e.toString());

			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 1404 / 216) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers a manifest (isF4m) or bootstrap request for the URL taken from a request header, in
	 * two phases. For DVR and live-repeater cases, the first phase checks before any session
	 * exists that every store or packetizer is ready. The second phase finds or creates the
	 * session, validates it, builds the payload and writes it. Each labelled break leaves the try
	 * early; the tail then parks the request if isPendingRequest is set and otherwise answers 404.
	 */
	public void onPlaylist(long ctm, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean isF4m) {
		boolean isHandled = false;
		boolean isPendingRequest = false;

		// Needed after the try block to park the request when a source is not ready.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.endsWith("", 659 / 108));

		String entrySessionId = null;

		// Set during the readiness phase and reused when the new session's DvrSessionInfo is
		// built, so that later requests on the session see the same alignment and playlist
		// request.
		DvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		String dvrId = null;
		// Filled by determineDvrStreamVersion while no session exists. It is then handed to the
		// new DvrSessionInfo, so the session keeps the versions chosen here.
		Map<String, String> dvrStreamVersionMap = new HashMap<String, String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;

		handleRequest: try {

			String urlStr = req.getHeader(FileChunk.lastIndexOf(5 * 25, ""));
			if (urlStr != null) {
				urlStr = HTTPStreamerUtils.urlDecode(urlStr);
				if (urlStr.endsWith(FileChunk.lastIndexOf(19 * 63, "")))
					urlStr = urlStr.substring(0, urlStr.length() - 1);
				// The argument 1 here differs from the 2 that onMediaFile passes for fragment
				// URLs.
				SanJoseStreamingURL url = new SanJoseStreamingURL(urlStr, 1);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				req.getHeader(FileChunk.lastIndexOf(52 - -10, ""));
				String queryStr = url.getQueryStr();

				// The parsed map is assembled back into userQueryStr, which is later placed into
				// F4M playlists. The map itself also collects the session id and feeds
				// getDvrPlaylistRequest.
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				String userQueryStr = HTTPUtils.assembleQueryStr(queryParams);

				// stream name whose ABST delivery is tracked per session (live only)
				String abstStreamName = null;

				IHTTPStreamerApplicationContext httpStrAppCtx = null;
				String dbgStreamName = "" + urlStr + FileChunk.lastIndexOf(378 / 72, "") + appName + "" + appInstanceName;

				// A missing application context only logs a warning. Nothing is handled and
				// nothing is pending, so the tail answers 404.
				httpStrAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStrAppCtx == null) {
					WMSLoggerFactory.getLogger(logClass).warn(
							Base64.endsWith("", 713 / 197) + dbgStreamName + FileChunk.lastIndexOf(72 - 22, "") + appName + ""
									+ appInstanceName);
				} else {

					IApplicationInstance appInstance = httpStrAppCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					String bitrateStr = null;

					HTTPStreamerContext httpStrCtx = vhost.getHTTPStreamerContext();

					// Here a DVR request is decided from the query parameters, whereas onMediaFile
					// decides it from the URL path through isDvrUrl.
					boolean isLiveSession = isLive(appInstance);
					boolean isRepeaterSession = isRepeater(appInstance);
					boolean isDvrRepeaterSession = isDvrRepeater(appInstance);
					boolean isDvrRequest = isDvr(queryParams);
					dvrId = determineDvrId(isDvrRequest, isDvrRepeaterSession);

					IHTTPStreamerSession httpSession = null;

					// Bootstrap URLs carry a fragment id that holds a session id and optionally a
					// bitrate, so the existing session is looked up. F4M requests go on without a
					// session.
					if (!isF4m) {
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(urlStr, false);
						if (fragmentId != null) {
							entrySessionId = fragmentId.getSessionId();
							if (fragmentId.getBitrate() > 0)
								bitrateStr = "" + fragmentId.getBitrate();
							if (entrySessionId != null) {
								httpSession = httpStrCtx.getSessions().getSession(entrySessionId);
							}
						}
					}

					IHTTPStreamerSanJoseIndex dvrStreamIndex = null;

					// DVR readiness: every underlying stream store must exist, and its playlist
					// must be ready, before a session is made. Missing pieces set isPendingRequest
					// so that the request is retried.
					if (isDvrRequest) {

						HTTPStreamerStreamNameParts sessionStreamInfo = resolveStreamName(
								createPhantomSessionIfNeeded(null, req), appInstance, isDvrRequest ? isDvrRepeaterSession : isRepeaterSession,
								streamName);
						if (sessionStreamInfo.resolvedName == null)
							break handleRequest;

						// When the reader content type for the extension is 2, the resolved name
						// is an index listing several stream names, and each one is checked.
						// Otherwise a single resolved stream is checked.
						boolean isIndexLive = appInstance.getMediaReaderContentType(sessionStreamInfo.streamExt) == 2;

						if (isIndexLive) {

							if (httpSession != null)
								dvrStreamIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStrAppCtx, httpSession,
										streamName, sessionStreamInfo.streamExt, sessionStreamInfo.resolvedName);
							else
								dvrStreamIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStrAppCtx, null, streamName,
										sessionStreamInfo.streamExt, sessionStreamInfo.resolvedName);

							// An index with no bitrates ends the request without setting pending,
							// which gives 404.
							if (dvrStreamIndex == null || dvrStreamIndex.getBitrates().isEmpty())
								break handleRequest;

							Iterator baseStreamIter = dvrStreamIndex.getStreamNames().iterator();
							List<IDvrStreamStore> dvrStreams = new ArrayList<IDvrStreamStore>();
							// The loop continues past missing streams, so that the DVR repeaters
							// for every listed stream are started in one pass. A single gap is
							// enough to park the request.
							while (baseStreamIter.hasNext()) {
								String baseStreamName = (String) baseStreamIter.next();

								// initiate the DVR recording if it is a DVR repeater session
								if (isDvrRepeaterSession)
									startDvrRepeat(httpStrAppCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, baseStreamName));

								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId,
										baseStreamName, true);

								// check to see if recording session hasn't been found
								if (streamManager == null) {
									isPendingRequest = true;
									continue;
								}

								IDvrStreamStore dvrStreamStore = null;
								String dvrStreamVersion = null;
								// Without a session, the version is determined and recorded in
								// dvrStreamVersionMap. With a session, the version and the
								// playlist request stored in its DvrSessionInfo are reused.
								if (httpSession == null)
									dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMap, streamManager, baseStreamName);
								else {
									DvrSessionInfo dvrInfo = httpSession.getDvrSessionInfo();
									dvrStreamVersion = dvrInfo.getStreamVersionName(baseStreamName, false);
									dvrPlaylistRequest = dvrInfo.getPlaylistRequest();
								}

								dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);

								// check to see if the DVR stream was not found
								if (dvrStreamStore == null) {
									isPendingRequest = true;
									continue;
								}

								dvrStreams.add(dvrStreamStore);

							}

							// not all DVR streams are available yet
							if (isPendingRequest)
								break handleRequest;

							// The playlist request is built from all stores plus the query
							// parameters unless the session supplied one. A null result parks the
							// request.
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStrAppCtx, dvrStreams, queryParams);
							if (dvrPlaylistRequest == null) {
								isPendingRequest = true;
								break handleRequest;
							}

							// The multi-bitrate alignment is computed from the index bitrates and
							// the stores. It later feeds getMultiBitratePlaylistAbst and
							// getMultibitratePlaylistF4M, and its id is saved in a new session.
							if (dvrPlaylistAlignment == null)
								dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(dvrStreamIndex.getBitrates(), dvrStreams);

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreams, dvrPlaylistRequest)) {
								isPendingRequest = true;
								break handleRequest;
							}

						} else {

							// initiate the DVR recording if it is a DVR repeater session
							if (isDvrRepeaterSession)
								startDvrRepeat(httpStrAppCtx, sessionStreamInfo.repeaterName);

							// Single-stream DVR readiness mirrors the index loop, but any missing
							// piece breaks out at once instead of continuing.
							String baseStreamName = sessionStreamInfo.resolvedName;

							IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, baseStreamName,
									true);

							// check to see if recording session hasn't been found
							if (streamManager == null) {
								isPendingRequest = true;
								break handleRequest;
							}

							IDvrStreamStore dvrStreamStore = null;
							String dvrStreamVersion = null;
							if (httpSession == null)
								dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMap, streamManager, baseStreamName);
							else {
								DvrSessionInfo dvrInfo = httpSession.getDvrSessionInfo();
								dvrStreamVersion = dvrInfo.getStreamVersionName(baseStreamName, false);
								dvrPlaylistRequest = dvrInfo.getPlaylistRequest();
							}

							dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);

							// check to see if the DVR stream was not found
							if (dvrStreamStore == null) {
								isPendingRequest = true;
								break handleRequest;
							}

							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStrAppCtx, dvrStreamStore, queryParams);

							// wait until the playlist is ready
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
								isPendingRequest = true;
								break handleRequest;
							}
						}

					} else if (isRepeaterSession && isLiveSession) {

						MediaStreamMap streams = appInstance.getStreams();

						HTTPStreamerStreamNameParts sessionStreamInfo = resolveStreamName(
								createPhantomSessionIfNeeded(null, req), appInstance, isDvrRequest ? isDvrRepeaterSession : isRepeaterSession,
								streamName);
						if (sessionStreamInfo.resolvedName == null)
							break handleRequest;

						boolean isIndexLive = appInstance.getMediaReaderContentType(sessionStreamInfo.streamExt) == 2;

						if (isIndexLive) {
							if (httpSession != null)
								dvrStreamIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStrAppCtx, httpSession,
										streamName, sessionStreamInfo.streamExt, sessionStreamInfo.resolvedName);
							else
								dvrStreamIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStrAppCtx, null, streamName,
										sessionStreamInfo.streamExt, sessionStreamInfo.resolvedName);
							if (dvrStreamIndex == null)
								break handleRequest;
							Iterator baseStreamIter = dvrStreamIndex.getStreamNames().iterator();

							while (baseStreamIter.hasNext()) {
								String baseStreamName = (String) baseStreamIter.next();

								// initiate the live repeater if it is a live repeater
								if (isRepeaterSession)
									startLiveStreamRepeat(httpStrAppCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, baseStreamName));

								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(baseStreamName,
										super.liveStreamPacketizer, false);

								// check to see if the packetizer hasn't been found
								if (liveStreamPacketizer == null) {
									isPendingRequest = true;
									continue;
								}
								// A packetizer that is not ready sets pending, but the loop still
								// starts the repeaters for the remaining streams.
								if (!((LiveStreamPacketizerSanJose) liveStreamPacketizer).isPlaylistReady())
									isPendingRequest = true;
							}

							// not all packetizers are ready yet
							if (isPendingRequest)
								break handleRequest;

						} else {

							// initiate the live repeater if it is a live repeater
							if (isRepeaterSession)
								startLiveStreamRepeat(httpStrAppCtx, sessionStreamInfo.repeaterName);

							String baseStreamName = sessionStreamInfo.resolvedName;

							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(baseStreamName,
									super.liveStreamPacketizer, false);

							// check to see if the packetizer hasn't been found
							if (liveStreamPacketizer == null) {
								isPendingRequest = true;
								break handleRequest;
							}

							// wait until the packetizer's playlist is ready
							if (!((LiveStreamPacketizerSanJose) liveStreamPacketizer).isPlaylistReady()) {
								isPendingRequest = true;
								break handleRequest;
							}

						}

					}

					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(
								FileChunk.lastIndexOf(-46 - 51, "") + entrySessionId);

					// Second phase: a session is created when none was found, using the id from
					// the URL, which stays null for F4M requests.
					boolean isNewSession = false;
					if (httpSession == null) {
						isNewSession = true;

						httpSession = createSession(req, appInstance, entrySessionId, streamDomainStr);

					}

					// Resolved again with the real session, because the readiness phase resolved
					// against a throwaway phantom session.
					HTTPStreamerStreamNameParts sessionStreamInfo = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req),
							appInstance, isDvrRequest ? isDvrRepeaterSession : isRepeaterSession, streamName);
					if (sessionStreamInfo.resolvedName == null)
						break handleRequest;

					if (httpSession == null) {
						WMSLoggerFactory.getLogger(logClass).warn(
								Base64.endsWith("", 55 - 13) + urlStr + FileChunk.lastIndexOf(41 * 23, "") + appName + ""
										+ appInstanceName);
					} else {

						// A new session records the resolved stream. DVR sessions also get a
						// DvrSessionInfo built from the id, the version map, the playlist request
						// and the alignment id gathered above.
						if (isNewSession) {
							httpSession.setStreamExt(sessionStreamInfo.streamExt);
							httpSession.setStreamName(sessionStreamInfo.resolvedName);

							if (isDvrRequest) {
								String dvrPlaylistAlignmentId = null;
								if (dvrPlaylistAlignment != null)
									dvrPlaylistAlignmentId = dvrPlaylistAlignment.getId();
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersionMap,
										dvrPlaylistRequest, dvrPlaylistAlignmentId));
							}
						}

						// Putting the session id into queryParams lets the getDvrPlaylistRequest
						// calls below, which take queryParams, see it.
						queryParams.put(Base64.endsWith("", 17 + 56), httpSession.getSessionId());

						// Attaching the session to the connection makes service() touch it during
						// idle housekeeping.
						rtmpSessionInfo.addHTTPSession(httpSession);

						if (httpSession != null) {
							// Validation runs once per session. markSessionValid gets the stream,
							// the query string and the remote address, and the session type is
							// fixed from the live and DVR flags.
							if (!httpSession.isValidated()) {
								httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								markSessionValid(appInstance, sessionStreamInfo.resolvedName, sessionStreamInfo.streamExt, queryStr,
										FileChunk.lastIndexOf(707 / 113, ""), httpSession, req.getRemoteAddr());
								httpSession.setSessionType(determineSessionType(isLiveSession, isDvrRequest));
							}
							httpSession.touch(ctm);
						}

						// check for security validation
						if (!httpSession.isValidated()) {
							WMSLoggerFactory
									.getLogger(logClass)
									.warn(FileChunk.lastIndexOf(49 - 37, ""));
							resp.setResponseCode(403);
							isHandled = true;
						}

						else {
							// Listeners are notified only for new sessions that passed validation.
							// The checks that follow run in order: accept, redirect, stream
							// domain, then serve.
							if (isNewSession)
								notifySessionCreate(httpSession, appInstance);

							if (!httpSession.isAcceptSession()) {
								resp.setResponseCode(403);
								isHandled = true;
							}

							// check for session redirect
							else if (httpSession.isRedirectSession()) {
								WMSLoggerFactory.getLogger(logClass).info(
										Base64.endsWith("", 40 + 100) + urlStr
												+ FileChunk.lastIndexOf(438 / 94, "") + httpSession.getSessionId()
												+ FileChunk.lastIndexOf(15 * 63, "") + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(resp);
								isHandled = true;
							} else if (!httpSession.isValidStreamDomainStr(streamDomainStr)) {
								resp.setResponseCode(403);
								isHandled = true;
							} else {
								// check to see if custom URL tags are present
								// then we copy them to userQueryStr

								String urlTag = httpSession.getUserQueryStr();
								if (urlTag != null) {
									if (userQueryStr.length() > 0)
										userQueryStr += "";
									userQueryStr += urlTag;
								}

								// The play window starts from the session values and is overridden
								// by any query value that parses as a long; unparsable values are
								// ignored. For example, a start parameter of 30000 sets playStart
								// to 30000, while "abc" keeps the session value. Only the VOD
								// getIndex call uses the window.
								long playStart = httpSession == null ? 0L : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1L : httpSession.getPlayDuration();

								String playStartStr = queryParams.get(playStartQueryParameter);
								if (playStartStr != null)
									try {
										playStart = Long.parseLong(playStartStr);
									} catch (Exception e) {
									}
								String playDurationStr = queryParams.get(playDurationQueryParameter);
								if (playDurationStr != null)
									try {
										playDuration = Long.parseLong(playDurationStr);
									} catch (Exception e) {
									}

								String playlistStr = null;
								byte[] abst = null;

								// -1 and null mean no debug headers are sent. They are filled only
								// when the application context enables fragment request error
								// debugging.
								int abstBootstrapVersion = -1;
								long[] chunkRange = null;
								if (isDvrRequest) {
									boolean isIndexLive = appInstance.getMediaReaderContentType(sessionStreamInfo.streamExt) == 2;
									if (isIndexLive) {
										IHTTPStreamerSanJoseIndex streamIndex = ((HTTPStreamerSessionSanJose) httpSession)
												.getIndexLive(httpStrAppCtx, httpSession, streamName, sessionStreamInfo.streamExt,
														sessionStreamInfo.resolvedName);
										if (streamIndex == null)
											break handleRequest;

										// The index stream names are added as valid stream
										// domains, so the domain check accepts every bitrate.
										// Repeater streams are locked to this session.
										if (httpSession != null) {
											List<String> streamIndexNames = streamIndex.getStreamNames();
											httpSession.addStreamDomainStrs(streamIndexNames);
											if (isDvrRepeaterSession)
												httpSession.lockRepeaterStreams(streamIndexNames, super.dvrPacketizer, super.dvrRepeater,
														httpStrAppCtx.getStreamTypeStr());

										}

										// An F4M request needs a store for every indexed stream. A
										// gap parks the request for DVR repeaters; otherwise it is
										// logged, and any gap ends the request.
										if (isF4m) {
											DvrSessionInfo dvrInfo = httpSession.getDvrSessionInfo();
											DvrPlaylistRequest sessionPlaylistRequest = dvrInfo.getPlaylistRequest();

											Iterator baseStreamIter = streamIndex.getStreamNames().iterator();
											boolean foundAll = true;
											List<IDvrStreamStore> dvrStreams = new ArrayList<IDvrStreamStore>();
											while (baseStreamIter.hasNext()) {
												String baseStreamName = (String) baseStreamIter.next();

												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance,
														dvrId, baseStreamName, false);
												if (streamManager == null) {
													foundAll = false;
													if (isDvrRepeaterSession)
														isPendingRequest = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(
																String.format(FileChunk.lastIndexOf(19 + 53, ""),
																		FileChunk.lastIndexOf(96 / 32, ""), urlStr, baseStreamName));
													continue;
												}

												String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession,
														baseStreamName);

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);

												// check to see if the DVR
												// stream was not found
												if (dvrStreamStore == null) {
													foundAll = false;
													if (isDvrRepeaterSession)
														isPendingRequest = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(
																String.format(Base64.endsWith("", 6 + 55),
																		Base64.endsWith("", 15 - -46), urlStr, dvrStreamVersion));
													continue;
												}

												dvrStreams.add(dvrStreamStore);
											}

											if (!foundAll)
												break handleRequest;

											// The playlist request stored on the session takes
											// precedence. A newly built one is not stored back
											// here.
											if (sessionPlaylistRequest == null)
												sessionPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStrAppCtx,
														dvrStreams, queryParams);

											// wait until the playlist is ready
											if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreams, sessionPlaylistRequest)) {
												foundAll = false;
												isPendingRequest = true;
											}

											if (!foundAll)
												break handleRequest;

											// The multi-bitrate manifest uses the alignment
											// computed in the readiness phase. A null manifest
											// ends with 404.
											playlistStr = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultibitratePlaylistF4M(
													httpStrAppCtx, urlStr, appInstance, dvrInfo, sessionStreamInfo.resolvedName,
													streamIndex, sessionPlaylistRequest, dvrPlaylistAlignment);

											if (playlistStr == null) {
												WMSLoggerFactory.getLogger(logClass).warn(
														Base64.endsWith("", 59 * 3) + urlStr
																+ Base64.endsWith("", 56 - -34) + sessionStreamInfo.resolvedName);
												break handleRequest;
											}

										} else {

											// The bitrate from the URL picks one indexed stream.
											// When it maps to no stream, abst stays null and the
											// request later ends with 404, or is parked for
											// repeaters.
											String baseStreamName = streamIndex.bitrateStrToStreamName(bitrateStr);
											if (baseStreamName != null) {

												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance,
														dvrId, baseStreamName, false);

												if (streamManager == null) {
													if (isDvrRepeaterSession) {
														isPendingRequest = true;
														break handleRequest;
													}
													WMSLoggerFactory.getLogger(logClass).warn(
															String.format(Base64.endsWith("", 549 / 87),
																	FileChunk.lastIndexOf(376 / 86, ""), urlStr, baseStreamName));
													break handleRequest;
												}

												String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession,
														baseStreamName);

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);

												// check to see if the DVR
												// stream was not found
												if (dvrStreamStore == null) {
													if (isDvrRepeaterSession) {
														isPendingRequest = true;
														break handleRequest;
													}
													WMSLoggerFactory.getLogger(logClass).warn(
															String.format(FileChunk.lastIndexOf(22 - 49, ""),
																	FileChunk.lastIndexOf(99 + 37, ""), urlStr, dvrStreamVersion));
													break handleRequest;
												}

												// This uses the local dvrPlaylistRequest, taken from
												// the session or built during readiness, together
												// with the same alignment.
												abst = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(
														httpStrAppCtx, dvrStreamStore, dvrPlaylistRequest, dvrPlaylistAlignment);
											}
										}
									} else {

										// Single-stream DVR: store lookup as above, then the
										// playlist readiness check, then either an F4M string or
										// bootstrap bytes.
										String baseStreamName = sessionStreamInfo.resolvedName;

										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId,
												baseStreamName, false);

										if (streamManager == null) {
											if (isDvrRepeaterSession) {
												isPendingRequest = true;
												break handleRequest;
											}
											WMSLoggerFactory.getLogger(logClass).warn(
													String.format(Base64.endsWith("", 74 + 105),
															FileChunk.lastIndexOf(1 - 59, ""), urlStr, baseStreamName));
											break handleRequest;
										}

										String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, baseStreamName);

										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);

										// check to see if the DVR stream was not found
										if (dvrStreamStore == null) {
											if (isDvrRepeaterSession) {
												isPendingRequest = true;
												break handleRequest;
											}
											WMSLoggerFactory.getLogger(logClass).warn(
													String.format(FileChunk.lastIndexOf(-40 - -61, ""),
															FileChunk.lastIndexOf(58 - -7, ""), urlStr, dvrStreamVersion));
											break handleRequest;
										}

										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStrAppCtx,
													dvrStreamStore, queryParams);

										// wait until the playlist is ready
										if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
											isPendingRequest = true;
											break handleRequest;
										}

										if (isF4m) {
											playlistStr = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistF4M(httpStrAppCtx,
													dvrStreamStore, dvrPlaylistRequest);
											if (playlistStr == null) {
												WMSLoggerFactory
														.getLogger(logClass)
														.warn(Base64.endsWith("", 19 - -6) + urlStr
																+ Base64.endsWith("", 16 - 32) + dvrStreamVersion);
												break handleRequest;
											}
										} else {
											abst = ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).getPlaylistAbst(httpStrAppCtx,
													dvrStreamStore, dvrPlaylistRequest);

											if (abst == null) {
												WMSLoggerFactory
														.getLogger(logClass)
														.warn(FileChunk.lastIndexOf(-15 - -59, "") + urlStr
																+ Base64.endsWith("", 401 / 121) + dvrStreamVersion);

												break handleRequest;
											}
										}
									}
								}

								// live
								else if (isLiveSession) {

									MediaStreamMap streams = appInstance.getStreams();

									boolean isIndexLive = appInstance.getMediaReaderContentType(sessionStreamInfo.streamExt) == 2;
									if (isIndexLive) {
										IHTTPStreamerSanJoseIndex streamIndex = ((HTTPStreamerSessionSanJose) httpSession)
												.getIndexLive(httpStrAppCtx, httpSession, streamName, sessionStreamInfo.streamExt,
														sessionStreamInfo.resolvedName);
										if (streamIndex == null)
											break handleRequest;

										if (httpSession != null) {
											List<String> streamIndexNames = streamIndex.getStreamNames();
											httpSession.addStreamDomainStrs(streamIndexNames);
											if (isRepeaterSession)
												httpSession.lockRepeaterStreams(streamIndexNames, super.liveStreamPacketizer,
														super.liveStreamRepeater, httpStrAppCtx.getStreamTypeStr());

										}

										// An F4M request requires every indexed packetizer to
										// exist and to be ready. The manifest is built only from
										// the names and packetizers collected in this loop.
										if (isF4m) {
											Map<String, LiveStreamPacketizerSanJose> activeTransmuxers = new HashMap<String, LiveStreamPacketizerSanJose>();
											List<String> availStreamNames = new ArrayList<String>();

											Iterator<String> baseStreamIter = streamIndex.getStreamNames().iterator();
											boolean foundAll = true;
											while (baseStreamIter.hasNext()) {
												String baseStreamName = baseStreamIter.next();

												ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(baseStreamName,
														super.liveStreamPacketizer, false);

												if (liveStreamPacketizer == null) {
													foundAll = false;
													if (isRepeaterSession)
														isPendingRequest = true;
													else
														WMSLoggerFactory.getLogger(logClass).warn(
																FileChunk.lastIndexOf(30 - -44, "") + urlStr
																		+ FileChunk.lastIndexOf(7 - 48, "") + sessionStreamInfo.resolvedName);
													continue;
												}

												LiveStreamPacketizerSanJose activePacketizer = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
												if (!activePacketizer.isPlaylistReady()) {
													isPendingRequest = true;
													foundAll = false;
													continue;
												}

												activeTransmuxers.put(baseStreamName, activePacketizer);
												availStreamNames.add(baseStreamName);
											}

											if (!foundAll)
												break handleRequest;

											playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(
													sessionStreamInfo.resolvedName, streamIndex, availStreamNames, activeTransmuxers);

										} else {

											String baseStreamName = streamIndex.bitrateStrToStreamName(bitrateStr);
											if (baseStreamName != null) {

												// Remembering the name lets the session record,
												// after a successful write, that it has already had
												// a bootstrap for this stream.
												abstStreamName = baseStreamName;

												ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(baseStreamName,
														super.liveStreamPacketizer, false);

												if (liveStreamPacketizer == null) {
													if (isRepeaterSession) {
														isPendingRequest = true;
														break handleRequest;
													}
													WMSLoggerFactory.getLogger(logClass).warn(
															Base64.endsWith("", 1237 / 245) + urlStr
																	+ FileChunk.lastIndexOf(3 * 23, "") + sessionStreamInfo.resolvedName);
													break handleRequest;
												}

												LiveStreamPacketizerSanJose activeStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
												// The packetizer lock is held while the bootstrap
												// and the debug range and version are read, so they
												// come from one consistent packetizer state. When
												// isFirstABSTRequest reports true for the name,
												// start data is sent; otherwise full data is sent.
												Object lock = activeStreamPacketizerSanJose.getLock();
												boolean isFirstABSTRequestWithName = ((HTTPStreamerSessionSanJose) httpSession)
														.isFirstABSTRequest(abstStreamName);
												synchronized (lock) {
													abst = isFirstABSTRequestWithName ? activeStreamPacketizerSanJose.getABSTStartData()
															: activeStreamPacketizerSanJose.getABSTFullData();

													if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStrAppCtx)
															.isSanjoseDebugFragmentRequestErrors()) {
														chunkRange = activeStreamPacketizerSanJose.getChunkRange();
														abstBootstrapVersion = activeStreamPacketizerSanJose.getABSTBoostrapVersion();
													}
												}
											}
										}
									} else {

										// Single live stream: a missing packetizer parks the
										// request only for repeaters, and a packetizer that is not
										// ready always parks it.
										abstStreamName = sessionStreamInfo.resolvedName;

										ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(
												sessionStreamInfo.resolvedName, super.liveStreamPacketizer, false);

										if (liveStreamPacketizer == null) {
											if (isRepeaterSession) {
												isPendingRequest = true;
												break handleRequest;
											}
											WMSLoggerFactory.getLogger(logClass).warn(
													FileChunk.lastIndexOf(-58 - 23, "") + urlStr
															+ FileChunk.lastIndexOf(57 * 53, "") + sessionStreamInfo.resolvedName);
											break handleRequest;
										}

										LiveStreamPacketizerSanJose activeStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
										if (!activeStreamPacketizerSanJose.isPlaylistReady()) {
											isPendingRequest = true;
											break handleRequest;
										}

										if (isF4m)
											playlistStr = activeStreamPacketizerSanJose.getPlaylistStr();
										else {
											Object lock = activeStreamPacketizerSanJose.getLock();
											boolean isFirstABSTRequestWithName = ((HTTPStreamerSessionSanJose) httpSession)
													.isFirstABSTRequest(abstStreamName);
											synchronized (lock) {
												abst = isFirstABSTRequestWithName ? activeStreamPacketizerSanJose.getABSTStartData()
														: activeStreamPacketizerSanJose.getABSTFullData();

												if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStrAppCtx)
														.isSanjoseDebugFragmentRequestErrors()) {
													chunkRange = activeStreamPacketizerSanJose.getChunkRange();
													abstBootstrapVersion = activeStreamPacketizerSanJose.getABSTBoostrapVersion();
												}
											}
										}

									}
								} else // VOD
								{
									// VOD: the index is built with the play window. It serves the
									// manifest string for F4M requests, and otherwise the
									// bootstrap for the URL's bitrate.
									IHTTPStreamerSanJoseIndex streamIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndex(
											httpStrAppCtx, httpSession, streamName, sessionStreamInfo.streamExt,
											sessionStreamInfo.resolvedName, playStart, playDuration);

									if (streamIndex == null)
										break handleRequest;

									if (isF4m)
										playlistStr = streamIndex.getPlaylistStr();
									else {

										abst = streamIndex.getABSTData(bitrateStr);

									}
								}

								// Two placeholders in the F4M text are filled: one with the
								// encoded user query string (empty when there is none), the other
								// with this session's id.
								if (playlistStr != null && isF4m) {
									String userQueryStrEnc = userQueryStr.replace("", Base64.endsWith("", 71 + 112));
									playlistStr = playlistStr.replace(FileChunk.lastIndexOf(596 / 169, ""),
											userQueryStrEnc.length() > 0 ? "" + userQueryStrEnc : "");
									playlistStr = playlistStr.replace(Base64.endsWith("", 61 * 3),
											httpSession.getSessionId());
								}

								// A string payload becomes bytes sent with the playlist content
								// type. Raw bootstrap bytes get the other content type.
								String mimeType = "";
								if (playlistStr != null) {
									abst = playlistStr.getBytes();
									mimeType = Base64.endsWith("", 46 - 41);
								} else {
									mimeType = Base64.endsWith("", 124 - 87);
								}

								// No payload: repeater sessions are parked, since their sources
								// may still be starting; all others end with 404.
								if (abst == null) {

									if (isRepeaterSession || isDvrRepeaterSession)
										isPendingRequest = true;

									break handleRequest;
								}

								if (debugLog)
									WMSLoggerFactory.getLogger(logClass).info(
											mimeType + Base64.endsWith("", 42 - -14)
													+ DebugUtils.formatBytes(abst, 0, 32));

								if (httpSession != null)
									httpSession.addUserHTTPHeaders(resp);

								resp.setHeader(Base64.endsWith("", 23 * 55), mimeType);
								resp.setHeader(FileChunk.lastIndexOf(37 * 53, ""), "");
								resp.setHeader(FileChunk.lastIndexOf(446 / 141, ""), getHTTPDate());

								if (abstBootstrapVersion >= 0)
									resp.setHeader(Base64.endsWith("", 698 / 109), abstBootstrapVersion + "");

								// The debug range header carries both ends of the packetizer's
								// chunk range.
								if (chunkRange != null)
									resp.setHeader(Base64.endsWith("", 76 + 101), chunkRange[0] + "" + chunkRange[1]);

								OutputStream os = resp.getOutputStream();
								os.write(abst);
								isHandled = true;

								// Recorded only after the write and only for bootstrap requests,
								// so the next request for this stream name gets full data.
								if (!isF4m && abstStreamName != null)
									((HTTPStreamerSessionSanJose) httpSession).addFirstABSTRequest(abstStreamName);

								// Add to output counter
								if (abst != null && httpSession != null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut(abst.length + resp.getHeaderSize(), 1);
							}
						}
					}

				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 257 / 75) + e.toString());
			e.printStackTrace();

		}

		// Anything not handled is either parked for replay by service() or answered with 404.
		if (!isHandled)
			if (isPendingRequest) {
				// The cast recovers the original RTMP message from the wrapper built in
				// serviceMsg.
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			} else {
				resp.setResponseCode(404);
			}
	}

	/**
	 * Serves one media fragment. The session comes from the id in the fragment URL and is created
	 * if unknown. It is validated, then the chunk is taken from a DVR store, a VOD index or a live
	 * packetizer, depending on the session type, and streamed block by block. Nothing in this
	 * method sets isPendingRequest, so every failure ends with 404, except the 403 and redirect
	 * cases.
	 */
	public void onMediaFile(long ctm, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		boolean isHandled = false;
		boolean isPendingRequest = false;

		DvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.endsWith("", 11 + 81));
		Map<String, String> dvrStreamVersionMap = new HashMap<String, String>();

		// Total bytes written from the chunk's blocks, used for the IO counters.
		int dataLen = 0;

		handleRequest: try {

			String urlStr = req.getHeader(FileChunk.lastIndexOf(15 * 9, ""));
			if (urlStr != null) {
				urlStr = HTTPStreamerUtils.urlDecode(urlStr);

				if (debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(
							FileChunk.lastIndexOf(984 / 182, "") + urlStr);

				// The fragment URL is parsed with argument 2, unlike the 1 used in onPlaylist.
				SanJoseStreamingURL url = new SanJoseStreamingURL(urlStr, 2);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();

				String queryStr = url.getQueryStr();
				HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext httpStrAppCtx = null;

				httpStrAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (httpStrAppCtx == null) {
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(
							FileChunk.lastIndexOf(46 - 58, "") + urlStr + Base64.endsWith("", 718 / 205) + appName + "" + appInstanceName);
				} else {
					IApplicationInstance appInstance = httpStrAppCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLiveSession = isLive(appInstance);
					boolean isRepeaterSession = isRepeater(appInstance);
					boolean isDvrRepeaterSession = isDvrRepeater(appInstance);
					// Unlike onPlaylist, DVR is detected from the URL path rather than from the
					// query parameters.
					boolean isDvrRequest = isDvrUrl(urlStr);
					String dvrId = determineDvrId(isDvrRequest, isDvrRepeaterSession);

					// The URL is parsed with true, and the result is used without a null check.
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(urlStr, true);
					String entrySessionId = fragmentId.getSessionId();

					LiveStreamPacketizerSanJoseChunk inDataChunk = null;

					String bitrateStr = "";
					if (fragmentId.getBitrate() > 0)
						bitrateStr = "" + fragmentId.getBitrate();

					HTTPStreamerContext httpStrCtx = vhost.getHTTPStreamerContext();

					IHTTPStreamerSession httpSession = null;
					if (entrySessionId != null)
						httpSession = httpStrCtx.getSessions().getSession(entrySessionId);

					boolean isNewSession = false;
					if (httpSession == null) {
						isNewSession = true;

						httpSession = createSession(req, appInstance, entrySessionId, streamDomainStr);
					}

					HTTPStreamerStreamNameParts sessionStreamInfo = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req),
							appInstance, isDvrRequest ? isDvrRepeaterSession : isRepeaterSession, streamName);
					if (sessionStreamInfo.resolvedName == null)
						break handleRequest;

					if (isNewSession) {
						httpSession.setStreamExt(sessionStreamInfo.streamExt);
						httpSession.setStreamName(sessionStreamInfo.resolvedName);
						// This DvrSessionInfo holds only the application and the DVR id. Stream
						// versions and the alignment id are filled in lazily below.
						if (isDvrRequest)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
					}

					boolean isActive = true;
					int sessionType = 0;
					// An unvalidated session goes through markSessionValid, but unlike onPlaylist
					// no session type is set on it; that is computed locally below when the stored
					// type is 0.
					if (httpSession != null) {
						if (!httpSession.isValidated())
							markSessionValid(appInstance, sessionStreamInfo.resolvedName, sessionStreamInfo.streamExt, queryStr,
									FileChunk.lastIndexOf(6 + 5, ""), httpSession, req.getRemoteAddr());

						httpSession.touch(ctm);
						// An inactive session skips all serving branches, so the request ends with
						// 404.
						isActive = httpSession.isActive();
						sessionType = httpSession.getSessionType();
						rtmpSessionInfo.addHTTPSession(httpSession);
					}

					// check for security validation
					if (!httpSession.isValidated()) {
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(
								FileChunk.lastIndexOf(814 / 172, ""));
						resp.setResponseCode(403);
						isHandled = true;
					}

					else {
						if (isNewSession)
							notifySessionCreate(httpSession, appInstance);

						// check for the correct stream domain
						boolean invalidStreamDomain = !httpSession.isValidStreamDomainStr(streamDomainStr);

						if (invalidStreamDomain) {
							resp.setResponseCode(403);
							isHandled = true;
						} else {
							if (isActive) {
								if (httpSession != null && !httpSession.isAcceptSession()) {
									resp.setResponseCode(403);
									isHandled = true;
								} else {
									// check for session redirect
									if (httpSession.isRedirectSession()) {
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(
												Base64.endsWith("", 35 * 31) + urlStr
														+ Base64.endsWith("", 25 * 13) + httpSession.getSessionId()
														+ Base64.endsWith("", 113 + 37) + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(resp);
										isHandled = true;
									} else {
										// The play window comes from the fragment id and is used
										// only by the VOD index lookup.
										long playStart = fragmentId.getPlayStart();
										long playDuration = fragmentId.getPlayDuration();

										int p = urlStr.lastIndexOf("");
										if (p >= 0) {
											String id = urlStr.substring(p + 1);
											p = id.indexOf("");
											if (p >= 0)
												id = id.substring(0, p);

											// A stored type of 0 means none has been set yet, so
											// the type is derived from the live and DVR flags for
											// this request only.
											if (sessionType == 0)
												sessionType = determineSessionType(isLiveSession, isDvrRequest);

											long[] chunkRange = null;
											// Type 3 reads from DVR stores and type 2 from the VOD
											// index; any other type reads from live packetizers.
											if (sessionType == 3) {

												DvrSessionInfo dvrInfo = httpSession.getDvrSessionInfo();

												String baseStreamName = "";
												IHTTPStreamerSanJoseIndex streamIndex = null;
												boolean isIndexLive = appInstance.getMediaReaderContentType(sessionStreamInfo.streamExt) == 2;
												if (isIndexLive) {

													streamIndex = ((HTTPStreamerSessionSanJose) httpSession).getIndexLive(httpStrAppCtx,
															httpSession, streamName, sessionStreamInfo.streamExt,
															sessionStreamInfo.resolvedName);

													if (streamIndex == null)
														break handleRequest;

													// The alignment id is cached in DvrSessionInfo. When
													// it is absent, it is derived from the stores. When
													// the manager no longer holds an alignment for the
													// id, one is rebuilt from bitrates and stores and
													// its new id is stored, so later fragments reuse it.
													if (dvrInfo != null) {
														String dvrPlaylistAlignmentId = dvrInfo.getPlaylistAlignmentId();
														if (dvrPlaylistAlignmentId == null) {
															List<IDvrStreamStore> dvrStreams = getDvrStores(appInstance, dvrId, httpSession,
																	streamIndex);

															dvrPlaylistAlignmentId = DvrMbrAlignmentManager.determineId(dvrStreams);
															dvrInfo.setPlaylistAlignmentId(dvrPlaylistAlignmentId);
														}
														dvrPlaylistAlignment = DvrMbrAlignmentManager
																.getDvrMbrPlaylistAlignment(dvrPlaylistAlignmentId);

														if (dvrPlaylistAlignment == null) {
															List<IDvrStreamStore> dvrStreams = getDvrStores(appInstance, dvrId, httpSession,
																	streamIndex);
															dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(
																	streamIndex.getBitrates(), dvrStreams);
															if (dvrPlaylistAlignment != null)
																dvrInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
														}
													}

													// Maps the URL's bitrate to one indexed stream. A
													// null result skips the store lookup and leaves the
													// chunk null.
													baseStreamName = streamIndex.bitrateStrToStreamName(bitrateStr);
												} else {
													baseStreamName = sessionStreamInfo.resolvedName;
												}

												IDvrStreamStore dvrStreamStore = null;
												if (baseStreamName != null) {
													IDvrStreamManager streamManager = DvrStreamManagerUtils
															.getStreamManager(appInstance, dvrId, baseStreamName, false);

													if (streamManager == null) {
														WMSLoggerFactory
																.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass)
																.warn(String.format(
																		Base64.endsWith("", 78 - 77),
																		Base64.endsWith("", 63 - 57), urlStr, baseStreamName));
														break handleRequest;
													}
													String dvrStreamVersion = null;
													// With no version recorded for this stream, one is
													// determined and stored in the session. Otherwise
													// the base stream name itself is passed to
													// getStreamStore as the version.
													if (!dvrInfo.hasStreamVersion(baseStreamName)) {
														dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersionMap, streamManager,
																baseStreamName);
														dvrInfo.putStreamVersionMapping(baseStreamName, dvrStreamVersion);
													} else
														dvrStreamVersion = baseStreamName;

													dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);

													if (dvrStreamStore == null) {
														WMSLoggerFactory
																.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass)
																.warn(String
																		.format(Base64.endsWith("", 732 / 148),
																				Base64.endsWith("", 49 * 31), urlStr, dvrStreamVersion));
														break handleRequest;
													}

													// The fragment index is mapped through the alignment
													// before the chunk is read.
													inDataChunk = getAlignedDvrChunk(httpStrAppCtx, dvrStreamStore, fragmentId.getFragmentId(), dvrPlaylistAlignment);
												}

												// A missing chunk is only logged; with isHandled
												// still false, the request ends with 404.
												if (inDataChunk == null)
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(
															String.format(
																	FileChunk.lastIndexOf(-50 + 92, ""),
																	FileChunk.lastIndexOf(-5 - 33, ""),
																	fragmentId.getFragmentId(), urlStr, baseStreamName));
											} else if (sessionType == 2) {
												IHTTPStreamerSanJoseIndex streamIndex = httpSession == null ? null
														: ((HTTPStreamerSessionSanJose) httpSession).getIndex(httpStrAppCtx, httpSession,
																streamName, sessionStreamInfo.streamExt, sessionStreamInfo.resolvedName,
																playStart, playDuration);

												if (streamIndex == null)
													break handleRequest;

												// The chunk is selected by the numeric bitrate and
												// fragment index from the URL, and is logged on the
												// session.
												inDataChunk = streamIndex.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
												((HTTPStreamerSessionSanJose) httpSession).logVODChunk(inDataChunk);

											} else {
												MediaStreamMap streams = appInstance.getStreams();

												ILiveStreamPacketizer liveStreamPacketizer = null;

												boolean isIndexLive = appInstance.getMediaReaderContentType(sessionStreamInfo.streamExt) == 2;
												if (isIndexLive) {
													IHTTPStreamerSanJoseIndex streamIndex = ((HTTPStreamerSessionSanJose) httpSession)
															.getIndexLive(httpStrAppCtx, httpSession, streamName, sessionStreamInfo.streamExt,
																	sessionStreamInfo.resolvedName);
													// bitrateStr stays empty when the URL bitrate is 0
													// or below, and that is what is passed to the
													// mapping.
													String baseStreamName = streamIndex.bitrateStrToStreamName(bitrateStr);
													if (baseStreamName != null) {
														liveStreamPacketizer = streams.getLiveStreamPacketizer(baseStreamName,
																super.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null) {
															WMSLoggerFactory
																	.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass)
																	.warn(FileChunk.lastIndexOf(-35 + 126, "") + urlStr
																			+ FileChunk.lastIndexOf(196 / 48, "") + sessionStreamInfo.resolvedName);
															break handleRequest;
														}
													}

												} else {
													liveStreamPacketizer = streams.getLiveStreamPacketizer(sessionStreamInfo.resolvedName,
															super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null) {
														WMSLoggerFactory
																.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass)
																.warn(Base64.endsWith("", 255 / 66) + urlStr
																		+ FileChunk.lastIndexOf(73 + 65, "") + sessionStreamInfo.resolvedName);
														break handleRequest;
													}
												}

												if (liveStreamPacketizer != null) {

													// The packetizer's chunk range is read only when
													// debugging is on. It later becomes a response
													// header, or a log line when the chunk is missing.
													if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStrAppCtx)
															.isSanjoseDebugFragmentRequestErrors())
														chunkRange = ((LiveStreamPacketizerSanJose) liveStreamPacketizer).getChunkRange();

													inDataChunk = ((LiveStreamPacketizerSanJose) liveStreamPacketizer)
															.getChunkByIndex(fragmentId.getFragmentId());

													if (inDataChunk != null)
														((HTTPStreamerSessionSanJose) httpSession).logLiveChunk(inDataChunk);
													else if (((HTTPStreamerApplicationContextSanJoseStreamer) httpStrAppCtx)
															.isSanjoseDebugFragmentRequestErrors() && chunkRange != null) {
														WMSLoggerFactory.getLogger(ModuleCore.class).info(
																Base64.endsWith("", 18 + 116) + appInstance.getContextStr() + ""
																		+ streamName + Base64.endsWith("", 45 - 55)
																		+ fragmentId.getFragmentId() + Base64.endsWith("", 61 - 46)
																		+ chunkRange[0] + "" + chunkRange[1]);
													}
												}
											}

											if (inDataChunk != null) {

												// checkAndSetPlayLogged returns false only for the
												// first call, so the play event is logged once per
												// session.
												if (!httpSession.checkAndSetPlayLogged()) {
													WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass)
															.info(null, httpSession.getStream(),
																	FileChunk.lastIndexOf(884 / 240, ""), "", 200,
																	httpSession.getStreamName());
												}

												String mimeType = Base64.endsWith("", 1007 / 188);

												if (httpSession != null)
													httpSession.addUserHTTPHeaders(resp);

												resp.setHeader(FileChunk.lastIndexOf(72 - 10, ""), mimeType);
												// The cache header value depends on whether the
												// chunk is cacheable.
												resp.setHeader(Base64.endsWith("", 13 * 17),
														inDataChunk.isCacheable() ? FileChunk.lastIndexOf(1398 / 205, "")
																: FileChunk.lastIndexOf(772 / 118, ""));
												resp.setHeader(FileChunk.lastIndexOf(63 - 12, ""), getHTTPDate());

												if (chunkRange != null)
													resp.setHeader(FileChunk.lastIndexOf(18 + 14, ""), "" + chunkRange[0] + chunkRange[1]);

												OutputStream os = resp.getOutputStream();

												// Streams that support the fast interface receive
												// each block slice with the extra true flag. Other
												// streams get an ordinary write of the same offset
												// and length.
												IFasterByteArrayWriteReference fastWriteOS = null;
												if (os instanceof IFasterByteArrayWriteReference)
													fastWriteOS = (IFasterByteArrayWriteReference) os;

												List<LiveStreamingSanJoseBlock> blocks = inDataChunk.getBlockList();
												for (LiveStreamingSanJoseBlock block : blocks) {
													if (fastWriteOS != null)
														fastWriteOS.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
													else
														os.write(block.getBuffer(), block.getOffset(), block.getLen());

													// For example, blocks of 1000 and 500 bytes give
													// dataLen 1500. The stream counter adds 1500, and
													// the session counter adds 1500 plus the header
													// size, each as one message.
													dataLen += block.getLen();
												}

												if (httpSession != null) {
													IMediaStream httpStream = httpSession.getStream();
													if (httpStream != null) {
														httpStream.getMediaIOPerformance().incrementMessagesOut(dataLen, 1);
													}

													httpSession.getIOPerformanceCounter().incrementMessagesOut(dataLen + resp.getHeaderSize(), 1);
												}

												isHandled = true;
											}

										}
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).error(
					FileChunk.lastIndexOf(6 + 17, "") + e.toString());
			e.printStackTrace();
		}

		// Same tail as onPlaylist, but isPendingRequest is never set in this method, so an
		// unhandled request here gets 404.
		if (!isHandled)
			if (isPendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
				resp.setResponseCode(404);
	}

	/**
	 * Looks up the requested fragment through the alignment. When the alignment has an entry for
	 * this store and index, the entry's store, index and timecode delta are used; otherwise the
	 * requested store and index are used with delta 0. For example, fragment 12 aligned to index
	 * 10 with delta 40 reads index 10, but passes 12 and 40 to convertDvrChunks. The long id is
	 * narrowed to int.
	 */
	private final LiveStreamPacketizerSanJoseChunk getAlignedDvrChunk(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore,
			long fragmentId, DvrMbrPlaylistAlignment dvrPlaylistAlignment) {

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.endsWith("", 193 / 44), Base64.endsWith("", 21 * 19), fragmentId));

		IDvrStreamStore actualStreamStore = dvrStreamStore;
		int actualChunkIndex = (int) fragmentId;
		long actualTimecodeDelta = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		if (dvrPlaylistAlignment != null)
			alignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, fragmentId);

		if (alignedEntry != null) {
			actualStreamStore = alignedEntry.actualStore;
			actualChunkIndex = (int) alignedEntry.actualStoreIndex;
			actualTimecodeDelta = alignedEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
		// Video (type 9) and audio (type 8) are read only when the store has that track. A missing
		// entry or chunk is logged, and null is passed on.
		if (actualStreamStore != null) {

			// 9: video packets
			if (actualStreamStore.hasVideo()) {
				videoEntry = actualStreamStore.getRecordedEntryByIndex(9, actualChunkIndex);
				if (videoEntry == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(
							Base64.endsWith("", 1632 / 241) + actualChunkIndex);

				videoChunk = actualStreamStore.getDvrChunkByIndex(9, actualChunkIndex);
				if (videoChunk == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(
							Base64.endsWith("", 978 / 169) + actualChunkIndex);

			}

			// 8: audio packets
			if (actualStreamStore.hasAudio()) {
				audioEntry = actualStreamStore.getRecordedEntryByIndex(8, actualChunkIndex);
				if (audioEntry == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(
							FileChunk.lastIndexOf(57 * 37, "") + actualChunkIndex);

				audioChunk = actualStreamStore.getDvrChunkByIndex(8, actualChunkIndex);
				if (audioChunk == null)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).warn(
							FileChunk.lastIndexOf(20 + 17, "") + actualChunkIndex);

			}
		}

		// The chunk is converted under the requested fragment id, not the aligned index, together
		// with the delta.
		return (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter).convertDvrChunks(appCtx, ((int) fragmentId), videoEntry, videoChunk,
				audioEntry, audioChunk, actualTimecodeDelta);
	}

	/**
	 * Takes the URL up to the position lastIndexOf returns and splits it with a pattern. It
	 * upper-cases the last segment and reports whether that segment begins with the DVR marker.
	 * When the search finds nothing, the result is false.
	 */
	private final boolean isDvrUrl(String urlStr) {
		int p = urlStr.lastIndexOf("");
		if (p >= 0) {
			urlStr = urlStr.substring(0, p);
			String[] parts = urlStr.split(FileChunk.lastIndexOf(103 - 78, ""));
			if (parts.length >= 1) {
				urlStr = parts[parts.length - 1].toUpperCase();
				return urlStr.startsWith(Base64.endsWith("", 405 / 81));
			}
		}

		return false;
	}
}
