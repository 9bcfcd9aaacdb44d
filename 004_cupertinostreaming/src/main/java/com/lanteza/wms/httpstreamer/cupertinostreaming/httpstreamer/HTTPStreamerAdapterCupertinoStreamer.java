/*
 * Serves segmented HTTP streaming requests that arrive as RTMP-style request messages:
 * availability probes, playlists, encryption keys and media chunks. service() is the entry point.
 * Type 3 messages act as a periodic tick that retries a parked request or manages idle and stalled
 * connections; every other message goes to serviceMsg, which picks a handler from a header and the
 * URI suffix. Each handler resolves the application context, the player session and the stream
 * name, then reads from a DVR stream store, a live packetizer or a per-session file index. When a
 * repeater source is not ready, the handler parks the request on the connection's RtmpSessionInfo
 * instead of answering 404, and a later tick replays it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * One adapter instance handles every request for its adapter name. Its configuration fields are
 * set once in init() and then only read, while per-request state lives in locals, in the
 * IHTTPStreamerSession objects and in the connection's RtmpSessionInfo attribute.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Every logger lookup in this class goes through this class object, so all messages, including
	 * the debug check in init(), share one logger.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Copied from the logger's debug level once in init(). A later change of log level does not
	 * switch the verbose request logging on or off.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may stay unanswered. On each tick, service() compares it with
	 * the age of the request measured from the request's creation time, not from the moment it was
	 * parked.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds for connections whose last request asked to close on idle. It is
	 * checked only while nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for other connections. It also serves as the stall limit: if the
	 * queued write backlog stays the same size for longer than this, service() closes the
	 * connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default content types for responses; init() may replace each one. onPlaylist uses the
	 * playlist type, onEncKey the key type, and onMediaFile picks the video, AAC or MP3 type from
	 * the chunk's stream mode.
	 */
	protected String playlistMimeType = Base64.endsWith("", 63 - 30);
	protected String videoMimeType = FileChunk.lastIndexOf(5 * 11, "");
	protected String audioAACMimeType = FileChunk.lastIndexOf(9 * 27, "");
	protected String audioMP3MimeType = Base64.endsWith("", 49 * 3);
	protected String keyMimeType = Base64.endsWith("", 33 * 59);

	/**
	 * Names of the query parameters this adapter reacts to. If the audio-only name is present at
	 * all, audio renditions are selected. The start and duration values are parsed as long numbers
	 * and passed to the file index.
	 */
	protected String audioOnlyQueryParameter = FileChunk.lastIndexOf(35 * 31, "");
	protected String playStartQueryParameter = FileChunk.lastIndexOf(707 / 147, "");
	protected String playDurationQueryParameter = Base64.endsWith("", 31 * 33);

	public HTTPStreamerAdapterCupertinoStreamer()
	{
	}

	/**
	 * The base init runs first, then the DVR player adapter is installed. The adapter must exist
	 * before the debug flags are read, because its own isDebug and isMbrDebug values serve as the
	 * defaults.
	 */
	@Override
	public void init()
	{
		super.init();

		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// Each property read passes the current value as the fallback, so a property that is
		// absent leaves the default from the field declaration or from the adapter in place.
		boolean dvrDebug = getProperties().getPropertyBoolean(Base64.endsWith("", 28 - 22),super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(dvrDebug);

		boolean mbrDvrDebug = getProperties().getPropertyBoolean(Base64.endsWith("", 57 * 5),super.dvrPlayerAdapter.isMbrDebug());
		super.dvrPlayerAdapter.setMbrDebug(mbrDvrDebug);
		
		// Content type overrides. A configured value replaces the default for every later response
		// of this adapter.
		playlistMimeType = getProperties().getPropertyStr(FileChunk.lastIndexOf(361 / 78, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.endsWith("", 75 + 34), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.endsWith("", 9 - -1), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.endsWith("", 73 + 113), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.lastIndexOf(32 - 34, ""), keyMimeType);

		// Timeout overrides in milliseconds. service() reads them on every tick, but only after
		// init() has run.
		requestTimeout = getProperties().getPropertyInt(FileChunk.lastIndexOf(831 / 187, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.lastIndexOf(652 / 140, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith("", 589 / 142), tcpKeepAliveTimeout);

		// Overrides for the query parameter names. Changing them also changes the names that
		// onPlaylist writes into playlists through placeholder replacement, so generated URLs and
		// the parsing of incoming requests stay in step.
		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.endsWith("", 21 + 62), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.lastIndexOf(116 - 103, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.lastIndexOf(-95 + 109, ""), playDurationQueryParameter);

		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}

	/**
	 * Reads two HTTP streamer properties in turn, and the second one wins when both are set. With
	 * neither set the result is 10000. With only the first set to 6000 the result is 6000. With
	 * the first at 6000 and the second at 4000 the result is 4000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();

		int chunkDurationTarget = props.getPropertyInt(Base64.endsWith("", 564 / 128), 10000);

		chunkDurationTarget = props.getPropertyInt(FileChunk.lastIndexOf(-45 + 65, ""), chunkDurationTarget);

		return chunkDurationTarget;
	}

	@Override
	public boolean canHandle(String uri)
	{
		// Cuts the URI at the found position, if any, before asking the base class. Only the path
		// part then takes part in the match, so query contents cannot change whether this adapter
		// takes the request.
		int queryPos = uri.indexOf("");
		if (queryPos >= 0)
			uri = uri.substring(0, queryPos);

		boolean res = super.canHandle(uri);

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.lastIndexOf(-29 - 11, "") + uri + Base64.endsWith("", 23 * 63) + res);

		return res;
	}

	/**
	 * Type 3 messages never reach serviceMsg directly. They either replay a parked request or run
	 * the connection's idle and stall checks, and in the latter case they also keep the player
	 * sessions alive. Any other type is dispatched at once.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp is taken per call and used for every timeout comparison and session touch
		// below, so all of them agree on the current time.
		long nowTS = System.currentTimeMillis();

		boolean isClosed = false;

		if (request.getType() == 3)
		{
			RtmpSessionInfo session_info = (RtmpSessionInfo) session.getAttribute(FileChunk.lastIndexOf(826 / 245, ""));

			// Taking the parked request also clears it. If the source is still not ready, the
			// handler parks it again through setPendingRequest, which the check below then sees.
			RtmpRequestMessage pendingRequest = session_info.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(nowTS, session, pendingRequest, response);

				// if we're still waiting for the request check timeout
				if (session_info.isPendingRequest() && (nowTS - pendingRequest.getCreateTime()) > requestTimeout)
				{
					// The retry also failed and the request is older than the timeout. The request
					// is dropped and the tick's response gets 404. Example: with requestTimeout
					// 8000 and a request created at t=1000, a failed retry at t=9500 gives an age
					// of 8500, which is over 8000, so 404.
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(53 * 7, "") + requestTimeout);
					session_info.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// close connection if nothing to write for client timeout seconds
				long idleTime = nowTS - session.getLastIoTime();

				// Bytes still queued for writing on the connection. Zero or less means the
				// connection has nothing to send, so only idle time matters.
				long curBytesScheduledToWrite = session.getScheduledWriteBytes();
				if (curBytesScheduledToWrite <= 0)
				{
					// -1 is the marker for no backlog being tracked. The next time bytes are
					// queued, the stall check starts a new timing window.
					session_info.setLastBytesToWriteBytes(-1);

					// The close-on-idle flag comes from the connection header of the most recent
					// request (see serviceMsg). Such connections are closed after the shorter
					// tcpTimeToLive, others after tcpKeepAliveTimeout.
					if(session_info.isCloseOnIdle())
					{
						if(idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						isClosed = true;
						session.close();
					}
				}
				else
				{
					// Stall detection. A new or changed backlog size restarts the window; an
					// unchanged size past tcpKeepAliveTimeout closes the connection. Example: 4096
					// bytes recorded at t=0 and still 4096 at t=3000 keeps it open; still 4096 at
					// t=5200 closes it. A drop to 2048 at t=3000 restarts the window from t=3000.
					long lastBytesToWriteBytes = session_info.getLastBytesToWriteBytes();
					long lastBytesToWriteStartTime = session_info.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != curBytesScheduledToWrite)
					{
						session_info.setLastBytesToWriteBytes(curBytesScheduledToWrite);
						session_info.setLastBytesToWriteTimecode(nowTS);
					}
					else
					{
						if ((nowTS - lastBytesToWriteStartTime) > tcpKeepAliveTimeout)
						{
							isClosed = true;
							session.close();
						}
					}
				}

				// While the connection stays open, every player session registered on it through
				// addHTTPSession is touched with the current time. The double cast through the raw
				// Set lets the collection be iterated as IHTTPStreamerSession elements.
				if (!isClosed)
				{
					for (IHTTPStreamerSession httpstreamersession : (Set<IHTTPStreamerSession>) (Set) session_info.getHTTPSession())
					{
						httpstreamersession.touch(nowTS);
					}
				}
			}
		}
		else
			serviceMsg(nowTS, session, request, response);
	}

	/**
	 * Main request handler for RTMP style requests.
	 */
	public void serviceMsg(long nowTS, IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response)
	{
		// Any exception in parsing or in a handler is logged and swallowed here. The response is
		// left in whatever state the handler reached, and no status code is added.
		try
		{
			RtmpSessionInfo session_info = (RtmpSessionInfo) session.getAttribute(FileChunk.lastIndexOf(968 / 246, ""));
			String requestURI = msg.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(FileChunk.lastIndexOf(25 + 57, "") + requestURI);

			// create objects to standardize request/response for rtmp style msgs
			HTTPStreamerRequest rtmpHttpRequest = new HTTPStreamerRequest(msg);
			HTTPStreamerResponse rtmpHttpResponse = new HTTPStreamerResponse(response);

			// get vhost
			IVHost vhost = msg.getVHost();

			// A request counts as an availability probe only when the header is present, is
			// non-empty after trimming, and the text after the found separator equals one fixed
			// value. Any other value falls through to the suffix dispatch below.
			boolean isCheckAvailability = false;
			String checkAvailabilityVal = rtmpHttpRequest.getHeader(Base64.endsWith("", 11 * 41));
			// The close-on-idle flag is written to the connection on every message, not only when
			// the header is present. A request without the header therefore resets it to false,
			// and later ticks in service() go back to the keep-alive limit.
			String connectionHeader = rtmpHttpRequest.getHeader(FileChunk.lastIndexOf(15 + 110, ""));
			boolean closeOnIdle = false;
			if (connectionHeader != null)
			{
				if (connectionHeader.equalsIgnoreCase(FileChunk.lastIndexOf(295 / 49, "")))
					closeOnIdle = true;
			}
			session_info.setCloseOnIdle(closeOnIdle);
			
			if (checkAvailabilityVal != null)
			{
				checkAvailabilityVal = checkAvailabilityVal.trim();
				if (checkAvailabilityVal.length() > 0)
				{
					int offset = checkAvailabilityVal.indexOf("");
					if (offset >= 0)
					{
						String frequencyStr = checkAvailabilityVal.substring(offset + 1);
						if (frequencyStr.equals(Base64.endsWith("", 45 * 9)))
						{
							isCheckAvailability = true;
						}
					}
				}
			}

			// The query part is cut off so that the suffix checks below test only the path.
			int queryPos = requestURI.indexOf("");
			if (queryPos >= 0)
				requestURI = requestURI.substring(0, queryPos);

			// Dispatch order matters: an availability probe wins over any suffix, then playlist
			// suffixes, then the key suffix, then media suffixes. A URI that matches none of them
			// gets no handler, and the response is left untouched.
			if (isCheckAvailability)
				onCheckAvailibility(nowTS, session, vhost, rtmpHttpRequest, rtmpHttpResponse);
			else if (requestURI.endsWith(Base64.endsWith("", 45 - 33)) || requestURI.endsWith(FileChunk.lastIndexOf(53 * 23, "")))
				onPlaylist(nowTS, session, vhost, rtmpHttpRequest, rtmpHttpResponse);
			else if (requestURI.endsWith(Base64.endsWith("", 103 - 52)))
				onEncKey(nowTS, session, vhost, rtmpHttpRequest, rtmpHttpResponse);
			else if (requestURI.endsWith(FileChunk.lastIndexOf(-52 - 9, "")) || requestURI.endsWith(Base64.endsWith("", 5 * 33)) || requestURI.endsWith(FileChunk.lastIndexOf(669 / 132, "")))
				onMediaFile(nowTS, session, vhost, rtmpHttpRequest, rtmpHttpResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 100 + 123) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers an availability probe without creating or registering a player session. It confirms
	 * that the source for the resolved stream exists (a file, a DVR stream manager or a live
	 * packetizer) and writes a short fixed body that depends on the source type. A repeater source
	 * that is not ready yet parks the request; every other failure ends with 404.
	 */
	public void onCheckAvailibility(long nowTS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean ok = false;
		boolean pendingRequest = false;
		RtmpSessionInfo session_info = (RtmpSessionInfo) session.getAttribute(FileChunk.lastIndexOf(5 + 60, ""));

		// The labeled do-while(false) is a single-pass block. Each break ok_exit jumps to the
		// status handling after the loop, where ok and pendingRequest decide between the body
		// already written, a parked request and a 404.
		ok_exit: do
		{
			try
			{
				// The full request URL comes from a request header, is URL-decoded, and is then
				// split into application, instance, stream name and query string by
				// CupertinoStreamingURL.
				String url = httpRequest.getHeader(Base64.endsWith("", 416 / 75));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(7 - -31, "") + url);

					CupertinoStreamingURL cpURL = new CupertinoStreamingURL(url, true);

					String appName = cpURL.getAppName();
					String appInstanceName = cpURL.getAppInstanceName();
					String streamName = cpURL.getStreamName();

					String queryStr = cpURL.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
					
					// The trailing true argument is passed here and in onPlaylist. onEncKey and
					// onMediaFile use the four-argument overload instead.
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 202 / 31) + url + Base64.endsWith("", 53 * 55) + appName + "" + appInstanceName);
						break ok_exit;
					}

					IApplicationInstance appInstance = appContext.getAppInstance();
					// The thread context is set before any stream, DVR or module lookup that
					// follows.
					setThreadContext(appInstance);
					
					boolean isStreamLive = isLive(appInstance);
					boolean isStreamRepeater = isRepeater(appInstance);
					boolean isDvrStreamRepeater = isDvrRepeater(appInstance);
					boolean isDvrRequest = isDvr(queryMap);
					// The DVR stream manager id depends on both the request's DVR flag and the
					// application's DVR repeater setting. The same two inputs choose which
					// repeater flag resolveStreamName receives.
					String dvrStreamManagerId = determineDvrId(isDvrRequest,isDvrStreamRepeater);
					// The inner call creates a throwaway session from the request, and the outer
					// call returns it unchanged because it is no longer null. Stream name
					// resolution therefore always gets a session, but one that is never registered
					// or validated.
					HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(createPhantomSessionIfNeeded(null,httpRequest),httpRequest),appInstance,isDvrRequest ? isDvrStreamRepeater : isStreamRepeater,streamName);
					if (streamParts.resolvedName != null)
					{
						String resStr = null;

						// Content type 2 marks the branch that, throughout this class, is served
						// from a per-session file index. Here the file only has to exist, whether
						// or not the request is for DVR.
						if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
						{
							if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamParts.streamExt, streamParts.resolvedName))
								break ok_exit;
							resStr = Base64.endsWith("", 51 * 5);
						}
						else
						{
							if (isDvrRequest)
							{
								// For a DVR repeater the repeat is started before the manager
								// lookup. A missing manager is then treated as not ready yet, so
								// the request is parked instead of answered with 404.
								if(isDvrStreamRepeater)
									startDvrRepeat(appContext,streamParts.repeaterName);
								
								String streamVersion = streamParts.resolvedName;

								// The last argument is true only for non-repeater DVR, and the
								// same call is made with true in the onPlaylist setup steps.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamManagerId,streamVersion,!isDvrStreamRepeater);
								if (dvrStreamManager == null)
								{
									if(isDvrStreamRepeater)
									{
										pendingRequest = true;
										break ok_exit;
									}
									
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(-48 - -37, ""),FileChunk.lastIndexOf(15 * 15, ""),url,streamVersion));
									break ok_exit;
								}

								resStr = FileChunk.lastIndexOf(7 - 21, "");

							}
							else
							{
								if (isStreamLive)
								{
									MediaStreamMap mediaStreamMap = appInstance.getStreams();
									
									// The live repeater is started before the packetizer lookup.
									// As with DVR, a missing packetizer on a repeater parks the
									// request; on a non-repeater it logs and ends in 404.
									if(isStreamRepeater)
										startLiveStreamRepeat(appContext,streamParts.repeaterName);
									
									ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if(isStreamRepeater)
										{
											pendingRequest = true;
											break ok_exit;
										}
										
										WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(635 / 127, "") + url + Base64.endsWith("", 96 + 9) + streamParts.resolvedName);
										break ok_exit;
									}

									resStr = FileChunk.lastIndexOf(522 / 129, "");
								}
								else
								{
									// A non-live, non-DVR stream is available exactly when its
									// file exists.
									if (!HTTPStreamerSessionCupertino.doesFileExist(appContext, streamName, streamParts.streamExt, streamParts.resolvedName))
										break ok_exit;
									resStr = FileChunk.lastIndexOf(32 - 11, "");
								}
							}
						}

						// Fixed headers are set before the body. The date header is set on every
						// successful probe.
						httpResponse.setHeader(Base64.endsWith("", 23 * 21), "");
						httpResponse.setHeader(FileChunk.lastIndexOf(91 + 32, ""), "");
						httpResponse.setHeader(Base64.endsWith("", 1107 / 171), getHTTPDate());

						OutputStream out = httpResponse.getOutputStream();
						// The body is encoded with the platform default charset.
						out.write(resStr.getBytes());

						ok = true;
						break ok_exit;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(738 / 112, "") + e.toString());
				e.printStackTrace();
			}
		} while (false);

		// ok is true only when the body was written. Otherwise a parked request is handed to the
		// connection so a later tick in service() can replay it through serviceMsg, and any other
		// failure becomes 404.
		if (!ok)
		{
			if (pendingRequest)
			{
				session_info.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}

	}
	
	/**
	 * Returns the given session unchanged when it is not null. Otherwise it returns a new
	 * HTTPStreamerSessionCupertino filled from the request, if one is given. The new session is
	 * not registered anywhere, so it only feeds resolveStreamName.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession,IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession retSession = httpStreamerSession;
		if (retSession == null)
		{
			retSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				retSession.extractHTTPRequestInfo(httpRequest);
		}
		return retSession;
	}
	
	/**
	 * Builds a real player session: it copies the request details, records the stream domain
	 * string that later domain checks accept, and then hands the session and the requested id to
	 * the base createSession overload. The returned session is the same object that was built
	 * here.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		// create a new player session
		IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionCupertino();
		httpStreamerSession.extractHTTPRequestInfo(httpRequest);
		
		httpStreamerSession.addStreamDomainStr(streamDomainStr);
		
		createSession(httpStreamerSession,appInstance,sessionId);
		
		return httpStreamerSession;
	}

	/**
	 * Builds and writes a playlist. It finds or creates the player session and sets up the DVR
	 * playlist request and multi-bitrate alignment for new DVR sessions. It then checks repeater
	 * readiness, validation, accept, redirect and stream domain, in that order, and takes the
	 * playlist from one of five sources: the file index, a generated top-level playlist for a
	 * brand-new session, the DVR adapter, the live packetizer, or the index again for other
	 * streams. Template placeholders are filled with per-request values before the bytes are
	 * written.
	 */
	public void onPlaylist(long nowTS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean ok = false;
		boolean pendingRequest = false;
		RtmpSessionInfo session_info = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 852 / 208));

		ok_exit: do
		{
			try
			{
				String url = httpRequest.getHeader(Base64.endsWith("", 19 * 43));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(17 - 22, "") + url);

					// Every later step uses the parsed parts of the decoded URL. The original
					// query string is kept whole for session id parsing and for markSessionValid.
					CupertinoStreamingURL cpURL = new CupertinoStreamingURL(url, true);

					String appName = cpURL.getAppName();
					String appInstanceName = cpURL.getAppInstanceName();
					String streamName = cpURL.getStreamName();
							
					String origQueryStr = cpURL.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(origQueryStr);
					// Only the presence of the key matters. Any value, even an empty one, selects
					// audio renditions from the index and the live packetizer.
					boolean isAudioRequest = queryMap.containsKey(audioOnlyQueryParameter);
					
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 95 + 34) + url + Base64.endsWith("", -33 - 58) + appName + "" + appInstanceName);
						break ok_exit;
					}

					HTTPStreamerApplicationContextCupertinoStreamer cpAppContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
					// The host for absolute playlist URLs is the configured domain if there is
					// one, otherwise the request's host header, otherwise empty. It is prefixed
					// with the configured protocol. With an empty host, the placeholder replaced
					// further down becomes empty text.
					String cpPlaylistHostDomain = cpAppContext.getPlaylistHostDomain();
					String httpHostHeader = httpRequest.getHeader(Base64.endsWith("", -37 - 1));
					String playlistHost = "";
					if(cpPlaylistHostDomain != null)
					{
						playlistHost = cpAppContext.getPlaylistHostProtocol() + cpPlaylistHostDomain;	
					}
					else if(httpHostHeader != null)
					{
						playlistHost = cpAppContext.getPlaylistHostProtocol() + httpHostHeader;
					}

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					// A session id in the query makes the handler reuse the registered session, so
					// later playlist and chunk requests share DVR state, counters and validation.
					String sessionId = parseSessionId(origQueryStr);
					IHTTPStreamerSession httpStreamerSession = null;
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

					if (sessionId != null)
						httpStreamerSession = httpStreamerContext.getSessions().getSession(sessionId);

					boolean createdNewSession = false;
					boolean doSessionSetup = false;
					// With no existing session, a new one is made and set up. If it ends up with
					// the id the client asked for, createdNewSession becomes false while
					// doSessionSetup stays true. That client does not receive the generated
					// top-level playlist and goes straight to the real playlist.
					if (httpStreamerSession == null)
					{
						createdNewSession = true;
						doSessionSetup = true;
						httpStreamerSession = createSession(httpRequest,appInstance,sessionId,streamDomainStr);
						if (sessionId != null && sessionId.equals(httpStreamerSession.getSessionId()))
						{
							createdNewSession = false;
						}
					}

					boolean isStreamLive = isLive(appInstance);
					boolean isStreamRepeater = isRepeater(appInstance);
					boolean isDvrStreamRepeater = isDvrRepeater(appInstance);
					boolean isDvrRequest = isDvr(queryMap);
					String dvrStreamManagerId = determineDvrId(isDvrRequest,isDvrStreamRepeater);
					
					IDvrStreamStore dvrStreamStore = null;
					DvrPlaylistRequest dvrPlaylistRequest = null;
					DvrMbrPlaylistAlignment mbrPlaylistAlignment = null;
					
					// Unlike the probe handler, the real session is passed here when it exists, so
					// name resolution sees this player's details.
					HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,httpRequest),appInstance,isDvrRequest ? isDvrStreamRepeater : isStreamRepeater,streamName);
					if (streamParts.resolvedName != null)
					{
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 41 * 59) + url + FileChunk.lastIndexOf(514 / 150, "") + appName + "" + appInstanceName);
							break ok_exit;
						}

						if(isDvrRequest)
						{
							// An existing session reuses the DVR playlist request and alignment
							// saved during its first playlist request. Only a session being set up
							// computes them.
							if(!doSessionSetup)
							{
								if(httpStreamerSession != null)
								{
									DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									if(dvrSessionInfo != null)
									{
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										mbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
									}
								}
							}
							else
							{
								// For an indexed multi-stream DVR request, each stream listed in
								// the index is looked up. Only streams with a store are kept, and
								// each kept store adds its bitrate at the same position, so the
								// two lists stay parallel. Example: names a, b, c with bitrates
								// 800000, 400000 and 200000, and no store for b, give stores [a,
								// c] and bitrates [800000, 200000].
								if(appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
								{
									HTTPStreamerSessionCupertino hsc = (HTTPStreamerSessionCupertino) httpStreamerSession;
									IHTTPStreamerCupertinoIndex cpIndex = hsc.getIndex(appContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName, 0, 0);
									
									List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
									List<Long> bitrateList = new ArrayList<Long>();
									
									if (cpIndex != null)
									{										
										List<Long> rawBitrateList = cpIndex.getStreamBitrates();
										List<String> streamNames = cpIndex.getStreamNames();

										for (int i = 0; i < streamNames.size(); i++)
										{
											String curStreamName = streamNames.get(i);
											long curBitrate = rawBitrateList.get(i);
											
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamManagerId,curStreamName,true);
											if(dvrStreamManager != null)
											{
												String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, curStreamName);
												IDvrStreamStore curDvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
												if(curDvrStreamStore != null)
												{
													dvrStreamStores.add(curDvrStreamStore);
													bitrateList.add(curBitrate);
												}
											}
										}
										
										// The playlist request and the alignment are built only
										// when at least one store was found. Otherwise both stay
										// null and the session is set up without a multi-bitrate
										// id.
										if(!dvrStreamStores.isEmpty())
										{
											if(dvrPlaylistRequest == null)
												dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryMap);
											if(mbrPlaylistAlignment == null)
												mbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(bitrateList, dvrStreamStores);
										}
									}
								}
								else
								{
									// Single-stream DVR uses the resolved name as the stream
									// version, lets the session fix the actual version, and builds
									// a playlist request only when a store exists.
									String streamVersion = streamParts.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamManagerId,streamVersion,true);
									if(dvrStreamManager != null)
									{
										streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamVersion);
										dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									}

									if (dvrStreamStore != null && dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryMap);
								}
							}
						}
						
						if(doSessionSetup)
						{
							// A new session records the stream extension and name. For DVR it also
							// records the manager id, the playlist request and the id of the
							// alignment, so later requests reuse them through getDvrSessionInfo
							// and getPlaylistAlignment.
							httpStreamerSession.setStreamExt(streamParts.streamExt);
							httpStreamerSession.setStreamName(streamParts.resolvedName);
							
							if(isDvrRequest)
							{
								String mbrPlaylistId = null;
								if(mbrPlaylistAlignment != null)
									mbrPlaylistId = mbrPlaylistAlignment.getId();
								
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStreamManagerId, null,dvrPlaylistRequest,mbrPlaylistId));
							}
						}

						// create querystr to pass to chunks
						queryMap.put(Base64.endsWith("", 61 - -42), httpStreamerSession.getSessionId());
						// The query map now holds the session id, so every URL that carries
						// queryStr brings the client back to this session. The chunk query is
						// built from the same map minus the DVR parameters.
						String queryStr = HTTPUtils.assembleQueryStr(queryMap);
						String queryChunkStr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(queryMap));

						// Registering the session on the connection lets the tick in service()
						// keep it alive while the connection stays open.
						session_info.addHTTPSession(httpStreamerSession);
						
						// Before validation, a DVR repeater must have both a stream manager and a
						// store, looked up with the last argument false. A missing one parks the
						// request so it can be retried once the repeated stream arrives.
						if(isDvrRequest && isDvrStreamRepeater && appInstance.getMediaReaderContentType(streamParts.streamExt) != 2)
						{
							if(isDvrStreamRepeater)
								startDvrRepeat(appContext,streamParts.repeaterName);
							
							String streamVersion = streamParts.resolvedName;

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamManagerId,streamVersion,false);
							if (dvrStreamManager == null)
							{
								if(isDvrStreamRepeater)
								{
									pendingRequest = true;
									break ok_exit;
								}
								
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 15 * 61),FileChunk.lastIndexOf(252 / 55, ""),url,streamVersion));
								break ok_exit;
							}
							
							streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamVersion);
							
							dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if(dvrStreamStore == null)
							{
								if(isDvrStreamRepeater)
								{
									pendingRequest = true;
									break ok_exit;
								}
								
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 649 / 98),FileChunk.lastIndexOf(33 * 55, ""),url,streamVersion));
								break ok_exit;
							}
						}
						else if(isStreamLive && isStreamRepeater && appInstance.getMediaReaderContentType(streamParts.streamExt) != 2)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();
							
							if(isStreamRepeater)
								startLiveStreamRepeat(appContext,streamParts.repeaterName);
							
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if(isStreamRepeater)
								{
									pendingRequest = true;
									break ok_exit;
								}
								
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 24 + 33) + url + FileChunk.lastIndexOf(44 - 21, "") + streamParts.resolvedName);
								break ok_exit;
							}
						}

						if (httpStreamerSession != null)
						{
							// Validation runs only once per session. The first time, it sets the
							// live packetizer and the session type, which onMediaFile later uses
							// to choose the chunk source.
							if (!httpStreamerSession.isValidated())
							{
								httpStreamerSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, origQueryStr, FileChunk.lastIndexOf(11 + 109, ""), httpStreamerSession, httpRequest.getRemoteAddr());
								httpStreamerSession.setSessionType(determineSessionType(isStreamLive,isDvrRequest));
							}

							httpStreamerSession.touch(nowTS);
						}

						// An unvalidated session is answered with 403. ok is set so the handling
						// after the loop does not overwrite the status with 404.
						if (!httpStreamerSession.isValidated())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(27 - 60, "") + url + Base64.endsWith("", 115 - 94));
							httpResponse.setResponseCode(403);
							ok = true;
							break ok_exit;
						}
		
						// Listeners hear about the new session only after it has passed
						// validation.
						if(doSessionSetup)
							notifySessionCreate(httpStreamerSession,appInstance);
						
						// The start and duration come from the session and may be overridden by
						// the query. A value that cannot be parsed is ignored. Example: a start of
						// "30000" sets n1 to 30000, while "abc" keeps the session's value.
						long n1=0;
						long n2=-1;
						
						if(httpStreamerSession != null)
						{
							n1 = httpStreamerSession.getPlayStart();
							n2 = httpStreamerSession.getPlayDuration();
						}
						
						String p1_str = queryMap.get(playStartQueryParameter);
						if(p1_str != null)
						{
							try
							{
								n1 = Long.parseLong(p1_str);
							}
							catch(Exception ignore) {}
						}
						
						String p2_str = queryMap.get(playDurationQueryParameter);
						if(p2_str != null)
						{
							try
							{
								n2 = Long.parseLong(p2_str);
							}
							catch(Exception ignore) {}
						}
						
						// Three checks run in this order: the session must be accepted, a redirect
						// is sent instead of a playlist, and the stream domain must be one
						// recorded for the session. Each ends the request with ok set, so its own
						// response stands.
						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", -52 - 28) + url + Base64.endsWith("", 42 + 49) + httpStreamerSession.getSessionId() + "");
							httpResponse.setResponseCode(403);
							ok = true;
							break ok_exit;
						}

						if ( httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(335 / 81, "") + url + FileChunk.lastIndexOf(49 + 78, "") + httpStreamerSession.getSessionId() + FileChunk.lastIndexOf(13 * 59, "") + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(httpResponse);
							ok = true;
							break ok_exit;
						}

						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(41 - -53, "") + url + Base64.endsWith("", 113 - 17) + httpStreamerSession.getSessionId() + Base64.endsWith("", 29 - 57) + streamDomainStr + Base64.endsWith("", 7 * 51) + httpStreamerSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							ok = true;
							break ok_exit;
						}
						
						String playlistStr = "";
						boolean replaceStrings = false;
						// Indexed content always comes from the index, whether the session is new
						// or not. The user query string is appended to both query strings, and
						// queryStr first gets a separator when it is non-empty.
						if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2)
						{
							// create the playlist path + querystr(with user info)
							String userQueryStr = httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (queryStr.length() > 0)
									queryStr += "";
								queryStr += userQueryStr;
								queryChunkStr += userQueryStr;
							}

							HTTPStreamerSessionCupertino hsc = (HTTPStreamerSessionCupertino) httpStreamerSession;
							// No index means nothing to serve, so the request ends with 404.
							IHTTPStreamerCupertinoIndex cpIndex = hsc.getIndex(appContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName, n1, n2);
							if (cpIndex == null)
								break ok_exit;

							playlistStr = cpIndex.getPlaylistStr(isAudioRequest);
							replaceStrings = true;

							if (httpStreamerSession != null)
							{
								// Adds the index's raw stream names to the session's accepted
								// domain strings, so requests for any rendition the index lists
								// can pass the domain check in onMediaFile.
								httpStreamerSession.addStreamDomainStrs(cpIndex.getStreamNamesRaw());

								// Repeater streams listed in the index are locked on the session
								// with the live or DVR packetizer and repeater, depending on the
								// request type.
								if (isStreamRepeater && !isDvrRequest)
									httpStreamerSession.lockRepeaterStreams(cpIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
								else if (isDvrRequest && isDvrStreamRepeater)
									httpStreamerSession.lockRepeaterStreams(cpIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
							}
						}
						else if (createdNewSession)
						{
							// create the playlist path + querystr(with user info)
							String userQueryStr = httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (queryStr.length() > 0)
									queryStr += "";
								queryStr += userQueryStr;
								queryChunkStr += userQueryStr;
							}

							String playlistPath = url;

							// The path is cut only when the separator is found after the first
							// character.
							int playlistPathPos = playlistPath.indexOf("");
							if (playlistPathPos > 0)
								playlistPath = playlistPath.substring(0, playlistPathPos);
							
							boolean isAutoCreateMultibitratePlaylist = cpAppContext.isAutoCreateMultibitratePlaylist();
							boolean isUseCalculatedVideoBitrate = cpAppContext.isUseCalculatedVideoBitrate();
							boolean isUseCalculatedAudioBitrate = cpAppContext.isUseCalculatedAudioBitrate();
							boolean isCalculatePlaylistBitrates = cpAppContext.isCalculatePlaylistBitrates();
							boolean isCalculateCodecs = cpAppContext.isCalculateCodecs();
							boolean isCalculateResolution = cpAppContext.isCalculateResolution();
							boolean isRelativePlaylistPlaylists = cpAppContext.isRelativePlaylistPlaylists();
							
							int defaultVideoBitrate = cpAppContext.getDefaultVideoBitrate();
							int defaultAudioBitrate = cpAppContext.getDefaultAudioBitrate();
							
							int calculatedVideoBitrate = defaultVideoBitrate;
							int calculatedAudioBitrate = defaultAudioBitrate;
							
							int maxCalulatedAudioBitrate = cpAppContext.getMaxCalulatedAudioBitrate();
							int maxCalulatedVideoBitrate = cpAppContext.getMaxCalulatedVideoBitrate();
							int calculatedBitrateAdjustmentFactor = cpAppContext.getBitrateAdjustmentFactor();
							
							String playlistCodec = "";
							String playlistCodecAudio = "";
							String playlistResolution = "";

							LiveStreamPacketizerCupertino lspc = null;
							boolean haveAudioOnlyRendition = false;
							IHTTPStreamerCupertinoIndex cpIndex = null;
							
							// Codec, resolution and bitrate details are collected only when auto
							// multi-bitrate or bitrate calculation is enabled. Otherwise the
							// configured defaults and empty attribute strings are used.
							if(isAutoCreateMultibitratePlaylist || isCalculatePlaylistBitrates)
							{
								// In this branch a missing DVR manager or store only marks the
								// request as pending or logs a warning, and does not exit. The
								// check after the metadata collection then parks pending requests;
								// a non-repeater goes on with default values.
								if(isDvrRequest)
								{
									if(isDvrStreamRepeater)
										startDvrRepeat(appContext,streamParts.repeaterName);
									
									String streamVersion = streamParts.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamManagerId,streamVersion,true);
									if(dvrStreamManager == null)
									{
										if(isDvrStreamRepeater)
											pendingRequest = true;
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 774 / 219),FileChunk.lastIndexOf(21 * 3, ""),url,streamVersion));
									}
									else
									{
										streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamVersion);
										
										dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
										if(dvrStreamStore == null)
										{
											if(isDvrStreamRepeater)
												pendingRequest = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(-3 - -27, ""),FileChunk.lastIndexOf(6 + 2, ""),url,streamVersion));
										}
										else
										{
											IDvrManifest manifest = dvrStreamStore.getManifest();
											
											// The playlist request is turned into the manifest's
											// time scale. The audio codec is read at the playlist
											// start, but the video codec entry at time zero.
											DvrPlaylistRequest usePlaylistRequset = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
											
											String codecsStr = null;
											String audioCodecsStr = null;
											String videoCodecsStr = null;
											String resolutionStr = null;

											// With auto multi-bitrate enabled this is always true.
											// Otherwise it is true only for a store that has audio
											// but no video.
											haveAudioOnlyRendition = cpAppContext.isAutoCreateMultibitratePlaylist() || (dvrStreamStore.hasAudio() && !dvrStreamStore.hasVideo());

											// AUDIO DATA
											if (dvrStreamStore.hasAudio())
											{
												DvrManifestCodecEntry manifestCodecEntry = manifest.getCodecEntryForTime(usePlaylistRequset.getPlaylistStart());
												if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
												{
													audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(manifestCodecEntry.getAudioCodec());
												}
											
												// Track code 8 is used for audio and 9 for video,
												// the same pairing getDvrCupertinoFragments uses
												// with hasAudio and hasVideo.
												calculatedAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, usePlaylistRequset.getPlaylistStart());
											}

											// VIDEO DATA
											if (dvrStreamStore.hasVideo())
											{
												DvrManifestCodecEntry manifestCodecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
												if (manifestCodecEntry != null && manifestCodecEntry instanceof DvrManifestCodecEntry)
												{
													MediaCodecInfoVideo mediaCodecInfoVideo = manifestCodecEntry.getVideoCodec();

													videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mediaCodecInfoVideo, false);
													resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(mediaCodecInfoVideo);
												}

												calculatedVideoBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, usePlaylistRequset.getPlaylistStart());
											}

											// combine codecs
											if (videoCodecsStr != null && audioCodecsStr != null)
												codecsStr = videoCodecsStr + Base64.endsWith("", 57 * 33) + audioCodecsStr;
											else if (videoCodecsStr != null)
												codecsStr = videoCodecsStr;
											else if (audioCodecsStr != null)
												codecsStr = audioCodecsStr;

											if (audioCodecsStr != null)
												playlistCodecAudio = FileChunk.lastIndexOf(282 / 60, "") + audioCodecsStr + "";
											if (codecsStr != null)
												playlistCodec = FileChunk.lastIndexOf(242 / 64, "") + codecsStr + "";
											if (resolutionStr != null)
												playlistResolution = FileChunk.lastIndexOf(60 - -23, "") + resolutionStr;
										}
									}
								}
								else if (isStreamLive)
								{
									MediaStreamMap mediaStreamMap = appInstance.getStreams();
									
									if(isStreamRepeater)
										startLiveStreamRepeat(appContext,streamParts.repeaterName);
									
									ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if(isStreamRepeater)
											pendingRequest = true;
										else	
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 45 * 7) + url + Base64.endsWith("", 56 + 65) + streamParts.resolvedName);
									}
									else
									{
										// For live streams the codec, resolution and audio-only
										// rendition details all come from the Cupertino
										// packetizer.
										lspc = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
										haveAudioOnlyRendition = lspc.isAudioOnlyRendition();
										
										String codecsStr = lspc.getCodecsStr();
										if (codecsStr != null)
											playlistCodec = Base64.endsWith("", 551 / 154) + codecsStr + "";

										String codecsAudioStr = lspc.getCodecsAudioStr();
										if (codecsAudioStr != null)
											playlistCodecAudio = Base64.endsWith("", 78 + 104) + codecsAudioStr + "";

										String resolutionStr = lspc.getResolutionStr();
										if (resolutionStr != null)
											playlistResolution = FileChunk.lastIndexOf(33 * 51, "") + resolutionStr;
									}
								}
								else
								{
									HTTPStreamerSessionCupertino hsc = (HTTPStreamerSessionCupertino) httpStreamerSession;
									cpIndex = hsc.getIndex(appContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName, n1, n2);
									
									if (cpIndex != null)
									{
										// For indexed files, an audio-only rendition is offered
										// only when the index has both audio and video bitrate.
										haveAudioOnlyRendition = (cpIndex.getAudioBitrate() > 0 && cpIndex.getVideoBitrate() > 0);
										
										String codecsStr = cpIndex.getCodecsStr();
										if (codecsStr != null)
											playlistCodec = FileChunk.lastIndexOf(213 / 43, "") + codecsStr + "";
	
										String codecsAudioStr = cpIndex.getCodecsAudioStr();
										if (codecsAudioStr != null)
											playlistCodecAudio = Base64.endsWith("", -7 + 52) + codecsAudioStr + "";
	
										String resolutionStr = cpIndex.getResolutionStr();
										if (resolutionStr != null)
											playlistResolution = Base64.endsWith("", 111 - 24) + resolutionStr;
									}
								}
							}

							// Any source marked not ready above parks the request, after the
							// metadata collection and before anything is written.
							if(pendingRequest)
								break ok_exit;
							
							// The source is chosen in order: live packetizer, then DVR, then
							// index. The value is scaled by the adjustment factor as a percentage
							// in long arithmetic and capped by a positive maximum. Example:
							// 1200000 with factor 110 gives 1320000, and a maximum of 1000000
							// lowers it to 1000000. A result of zero or less keeps the configured
							// default.
							if(isUseCalculatedVideoBitrate)
							{
								long calculatedBitrate = 0;
								if(lspc != null)
									calculatedBitrate = lspc.getCalculatedBitrate();
								else if(isDvrRequest)
									calculatedBitrate = calculatedVideoBitrate;
								else if(cpIndex != null)
									calculatedBitrate = cpIndex.getAudioBitrate()+cpIndex.getVideoBitrate()+cpIndex.getID3Bitrate(false);

								if(calculatedBitrate > 0)
									calculatedBitrate = (calculatedBitrate * calculatedBitrateAdjustmentFactor) / 100;
								
								if (calculatedBitrate > 0)
								{
									defaultVideoBitrate = (int) calculatedBitrate;
									if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
									{
										defaultVideoBitrate = maxCalulatedVideoBitrate;
									}
								}
							}
							
							// The audio bitrate follows the same steps. For indexed files it adds
							// the ID3 bitrate, called with true, to the audio bitrate, while the
							// video figure above adds the audio, video and ID3 bitrates, called
							// with false.
							if(isUseCalculatedAudioBitrate)
							{
								long calculatedBitrate = 0;
								if(lspc != null)
									calculatedBitrate = lspc.getCalculatedAudioBitrate();
								else if(isDvrRequest)
									calculatedBitrate = calculatedAudioBitrate;
								else if(cpIndex != null)
									calculatedBitrate = cpIndex.getAudioBitrate()+cpIndex.getID3Bitrate(true);

								if(calculatedBitrate > 0)
									calculatedBitrate = (calculatedBitrate * calculatedBitrateAdjustmentFactor) / 100;
								
								if (calculatedBitrate > 0)
								{
									defaultAudioBitrate = (int) calculatedBitrate;
									if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
									{
										defaultAudioBitrate = maxCalulatedAudioBitrate;
									}
								}
							}

							// Turning off codec or resolution calculation blanks those attributes
							// even if they were found above.
							if(!isCalculateCodecs)
							{
								playlistCodec = "";
								playlistCodecAudio = "";
							}
							
							if(!isCalculateResolution)
								playlistResolution = "";
							
							// The generated playlist has a header line, a stream-info line with
							// the video bitrate, codecs and resolution, and then a URL line. The
							// URL is a relative constant or host plus encoded path, followed by
							// the query with the session id.
							StringBuffer playlistBuf = new StringBuffer();
							playlistBuf.append(FileChunk.lastIndexOf(22 + 84, ""));
							playlistBuf.append(FileChunk.lastIndexOf(3 * 53, "") + defaultVideoBitrate + playlistCodec + playlistResolution + "\n");
							playlistBuf.append(
									(isRelativePlaylistPlaylists ? FileChunk.lastIndexOf(54 - -52, "") : playlistHost + "" + HTTPStreamerUtils.urlEncode(playlistPath)) + "" + queryStr + "\n");

							// The second entry is written only with auto multi-bitrate and an
							// audio-only rendition. It uses the audio bitrate and codecs, and its
							// URL carries the audio-only parameter, so the client's follow-up
							// request is recognised as audio-only.
							if (isAutoCreateMultibitratePlaylist && haveAudioOnlyRendition)
							{
								playlistBuf.append(Base64.endsWith("", 180 / 49) + defaultAudioBitrate + playlistCodecAudio + "\n");
								playlistBuf.append(
										(isRelativePlaylistPlaylists ? Base64.endsWith("", 6 - -5) : playlistHost + "" + HTTPStreamerUtils.urlEncode(playlistPath)) + "" + audioOnlyQueryParameter + "" + queryStr + "\n");
							}
							
							playlistStr = playlistBuf.toString();
						}
						else
						{
							// This branch serves the real playlist for an existing session, or for
							// a new session that kept its requested id.
							if(isDvrRequest)
							{
								if(isDvrStreamRepeater)
									startDvrRepeat(appContext,streamParts.repeaterName);
								
								String streamVersion = streamParts.resolvedName;

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamManagerId,streamVersion,true);
								if(dvrStreamManager == null)
								{
									if(isDvrStreamRepeater)
									{
										pendingRequest = true;
										break ok_exit;
									}
									
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(1138 / 236, ""),Base64.endsWith("", -59 - 39),url,streamVersion));
									break ok_exit;
								}
								
								streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamVersion);
								
								dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if(dvrStreamStore == null)
								{
									if(isDvrStreamRepeater)
									{
										pendingRequest = true;
										break ok_exit;
									}
									
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(29 + 83, ""),FileChunk.lastIndexOf(23 + 97, ""),url,streamVersion));
									break ok_exit;
								}

								// A store whose playlist is not ready parks the request even on
								// non-repeater DVR. The same happens below when the adapter
								// returns no bytes.
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									pendingRequest = true;
									break ok_exit;
								}
								
								// More than one aligned entry selects the multi-bitrate top-level
								// playlist; otherwise the single-rendition playlist is built,
								// still with the alignment passed in.
								boolean isMultiBitrateFormat = false;
								if(mbrPlaylistAlignment != null && mbrPlaylistAlignment.size() > 1)
									isMultiBitrateFormat = true;
								
								byte playlistData[] = null;
								if (isMultiBitrateFormat)
								{
									// multibitrate root playlist
									playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest, mbrPlaylistAlignment);
								}
								else
								{
									// sub-level playlist
									playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest, mbrPlaylistAlignment);
								}
								
								if(ArrayUtils.isEmpty(playlistData))
								{
									pendingRequest = true;
									break ok_exit;
								}
								
								// DVR playlist bytes are decoded with the default charset. Two
								// placeholders are replaced with the chunk query and the full
								// query before the common replacements below.
								playlistStr = new String(playlistData);

								playlistStr = playlistStr.replace(FileChunk.lastIndexOf(967 / 249, ""), queryChunkStr);
								playlistStr = playlistStr.replace(FileChunk.lastIndexOf(-18 - 5, ""), queryStr);

								replaceStrings = true;
							}
							else if (isStreamLive)
							{
								MediaStreamMap mediaStreamMap = appInstance.getStreams();
								
								if(isStreamRepeater)
									startLiveStreamRepeat(appContext,streamParts.repeaterName);
								
								ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if(isStreamRepeater)
									{
										pendingRequest = true;
										break ok_exit;
									}
									
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 357 / 110) + url + FileChunk.lastIndexOf(-4 - 31, "") + streamParts.resolvedName);
									break ok_exit;
								}

								// The playlist text is fetched before the emptiness check. An
								// empty live playlist parks the request rather than sending an
								// empty body.
								if (isAudioRequest)
									playlistStr = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistAudioStr();
								else
									playlistStr = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistStr();
								
								if (((LiveStreamPacketizerCupertino) liveStreamPacketizer).isEmptyPlaylist())
								{
									pendingRequest = true;
									break ok_exit;
								}

								replaceStrings = true;
							}
							else
							{
								HTTPStreamerSessionCupertino hsc = (HTTPStreamerSessionCupertino) httpStreamerSession;
								IHTTPStreamerCupertinoIndex cpIndex = hsc.getIndex(appContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName, n1, n2);
								if (cpIndex == null)
								{
									break ok_exit;
								}
																
								playlistStr = cpIndex.getPlaylistStr(isAudioRequest);
								
								replaceStrings = true;
							}
						}
						
						// Only a non-empty playlist is written. Template sources have their tokens
						// replaced with the host, the URL-encoded application, instance and stream
						// names, the two query strings, and the configured parameter names.
						if (playlistStr != null && playlistStr.length() > 0)
						{
							if (replaceStrings)
							{
								playlistStr = playlistStr.replace(Base64.endsWith("", -4 - 54), playlistHost);

								playlistStr = playlistStr.replace(Base64.endsWith("", 921 / 192), HTTPStreamerUtils.urlEncode(appName));
								playlistStr = playlistStr.replace(Base64.endsWith("", 5 * 51), HTTPStreamerUtils.urlEncode(appInstanceName));
								playlistStr = playlistStr.replace(FileChunk.lastIndexOf(6 + 105, ""), HTTPStreamerUtils.urlEncode(streamName)).replace(Base64.endsWith("", 22 + 9), queryChunkStr);
								playlistStr = playlistStr.replace(FileChunk.lastIndexOf(27 * 39, ""), queryStr);
								
								playlistStr = playlistStr.replace(Base64.endsWith("", 3 * 51), "" + audioOnlyQueryParameter);
								playlistStr = playlistStr.replace(FileChunk.lastIndexOf(127 + 57, ""), "" + playStartQueryParameter);
								playlistStr = playlistStr.replace(FileChunk.lastIndexOf(1263 / 207, ""), "" + playDurationQueryParameter);								
							}
							
							// Debug output goes to standard output, not to the logger.
							if (debugLog)
								System.out.println(playlistMimeType + FileChunk.lastIndexOf(14 + 55, "") + playlistStr);

							// Headers added by the user for this session go in first, then the
							// content type, a fixed header and the date.
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(httpResponse);
							httpResponse.setHeader(FileChunk.lastIndexOf(61 * 11, ""), playlistMimeType);
							httpResponse.setHeader(Base64.endsWith("", 5 * 33), "");
							httpResponse.setHeader(Base64.endsWith("", 43 * 7), getHTTPDate());

							OutputStream out = httpResponse.getOutputStream();
							byte[] playlistBytes = playlistStr.getBytes();
							out.write(playlistBytes);

							ok = true;

							// The session's output counter counts the playlist bytes plus the
							// response header size as one message.
							if (playlistBytes != null && httpStreamerSession != null)
							{
								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length + httpResponse.getHeaderSize(), 1);
							}

							break ok_exit;
						}

		    			// An empty or missing playlist parks the request for either kind of
		    			// repeater, and gives 404 otherwise.
		    			if(isStreamRepeater || isDvrStreamRepeater)
		            		pendingRequest = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 55 + 95) + e.toString());
				e.printStackTrace();
			}
		} while (false);

		if (!ok)
		{
			if (pendingRequest)
			{
				session_info.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}

	}

	/**
	 * Serves encryption key bytes. It never creates a session and uses only the one named by the
	 * session id. After validation and activity checks, it gets encryption info from the DVR
	 * branch, the live packetizer or the file index. Only info marked internal is served: module
	 * hooks run, the accept and redirect checks follow, and then the key bytes are written. Every
	 * other outcome ends with 404 or 403.
	 */
	public void onEncKey(long nowTS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean ok = false;
		boolean pendingRequest = false;
		RtmpSessionInfo session_info = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 41 - 61));

		ok_exit: do
		{
			try
			{
				String url = httpRequest.getHeader(Base64.endsWith("", 501 / 106));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(639 / 165, "") + url);

					CupertinoStreamingURL cpURL = new CupertinoStreamingURL(url, true);
					if (cpURL == null)
						break ok_exit;

					String appName = cpURL.getAppName();
					String appInstanceName = cpURL.getAppInstanceName();
					String streamName = cpURL.getStreamName();

					String origQueryStr = cpURL.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(origQueryStr);
					
					queryMap.containsKey(audioOnlyQueryParameter);

					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(-27 - 41, "") + url + Base64.endsWith("", 61 * 47) + appName + "" + appInstanceName);
						break ok_exit;
					}
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					getStreamDomainStr(appInstance, streamName);

					boolean isStreamLive = isLive(appInstance);
					boolean isStreamRepeater = isRepeater(appInstance);
					boolean isDvrStreamRepeater = isDvrRepeater(appInstance);

					boolean isDvrRequest = isDvr(queryMap);
					String dvrStreamManagerId = determineDvrId(isDvrRequest,isDvrStreamRepeater);
					
					// Only a session that is already registered can receive a key; this handler
					// never calls createSession.
					String sessionId = parseSessionId(origQueryStr);
					IHTTPStreamerSession httpStreamerSession = null;
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
					
					if (sessionId != null)
						httpStreamerSession = httpStreamerContext.getSessions().getSession(sessionId);
					
					HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,httpRequest),appInstance,isDvrRequest ? isDvrStreamRepeater : isStreamRepeater,streamName);
					if (streamParts.resolvedName != null)
					{
						boolean sessionIsActive = true;

						// A found session is validated if needed, touched and registered on the
						// connection. Its active state is read after the touch.
						if (httpStreamerSession != null)
						{
							if (!httpStreamerSession.isValidated())
							{
								markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, origQueryStr, FileChunk.lastIndexOf(31 * 61, ""), httpStreamerSession, httpRequest.getRemoteAddr());
							}
							httpStreamerSession.touch(nowTS);
							sessionIsActive = httpStreamerSession.isActive();
							session_info.addHTTPSession(httpStreamerSession);
						}

						if (!httpStreamerSession.isValidated())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 930 / 237) + url + Base64.endsWith("", 948 / 201));
							httpResponse.setResponseCode(403);
							ok = true;
							break ok_exit;
						}
						
						// An inactive session gets no key, and the request ends with 404.
						if (!sessionIsActive || httpStreamerSession == null)
							break ok_exit;
						
						// The start and duration are used only to open the file index in the last
						// branch below.
						long n1=0;
						long n2=-1;
						
						if(httpStreamerSession != null)
						{
							n1 = httpStreamerSession.getPlayStart();
							n2 = httpStreamerSession.getPlayDuration();
						}
						
						String p1_str = queryMap.get(playStartQueryParameter);
						if(p1_str != null)
						{
							try
							{
								n1 = Long.parseLong(p1_str);
							}
							catch(Exception ignore) {}
						}
						
						String p2_str = queryMap.get(playDurationQueryParameter);
						if(p2_str != null)
						{
							try
							{
								n2 = Long.parseLong(p2_str);
							}
							catch(Exception ignore) {}
						}

						queryMap.put(FileChunk.lastIndexOf(5 * 27, ""), httpStreamerSession.getSessionId());

						CupertinoEncInfo encInfo = null;
						
						// For DVR, the manager and store only have to exist, looked up with the
						// last argument false. The key info is built from a fixed string and
						// marked internal, so it goes on to the module hooks and is served.
						if(isDvrRequest)
						{
							String streamVersion = streamParts.resolvedName;

							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamManagerId,streamVersion,false);
							if(dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(883 / 242, "")+url+Base64.endsWith("", 45 * 33)+streamVersion);
								break ok_exit;
							}
							
							streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamVersion);
							
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if(dvrStreamStore == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(1093 / 180, "")+url+FileChunk.lastIndexOf(1 - -29, "")+streamVersion);
								break ok_exit;
							}
							
							String keyStr = Base64.endsWith("", 25 - -16);
							encInfo = new CupertinoEncInfo(keyStr,keyStr.getBytes(),FileChunk.lastIndexOf(-52 - 63, ""));
							encInfo.setInternal(true);
						}
						else if (isStreamLive)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 1339 / 223) + url + Base64.endsWith("", 68 + 38) + super.liveStreamPacketizer);
								break ok_exit;
							}

							// Live key info comes straight from the Cupertino packetizer. Whether
							// it is internal decides below whether the key is served.
							encInfo = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getEncryptionInfo();
						}
						else
						{
							IHTTPStreamerCupertinoIndex cpIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(appContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName, n1, n2);
							if (cpIndex == null)
							{
								break ok_exit;
							}

							encInfo = cpIndex.getEncInfo();
						}

						// The key request hook runs before the accept and redirect checks, so any
						// change it makes to the session's accept or redirect state applies to
						// this request.
						if (encInfo != null && encInfo.isInternal())
						{
							appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpStreamerSession, httpRequest, httpResponse);
							if (!httpStreamerSession.isAcceptSession())
							{
								// user not authorized
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 10 + 108) + url + Base64.endsWith("", 53 - 62));
								httpResponse.setResponseCode(403);
								ok = true;
								break ok_exit;
							}

							if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", -27 - -41) + url + Base64.endsWith("", 742 / 209) + httpStreamerSession.getSessionId() + Base64.endsWith("", 689 / 117) + httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(httpResponse);
								ok = true;
								break ok_exit;
							}

							// Null key bytes, or info that is not internal, give no body and end
							// with 404. The key data hook runs before the headers are set and the
							// bytes are written.
							byte[] encKey = encInfo.getEncKeyBytes();
							if (encKey != null)
							{
								appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpStreamerSession, httpRequest, httpResponse, encKey);

								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(httpResponse);
								httpResponse.setHeader(Base64.endsWith("", -21 - 23), keyMimeType);
								httpResponse.setHeader(FileChunk.lastIndexOf(102 + 37, ""), "");
								httpResponse.setHeader(Base64.endsWith("", 1006 / 162), getHTTPDate());

								OutputStream out = httpResponse.getOutputStream();
								out.write(encKey);

								if (encKey != null && httpStreamerSession != null)
								{
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length + httpResponse.getHeaderSize(), 1);
								}

								ok = true;
								break ok_exit;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(29 * 9, "") + e.toString());
				e.printStackTrace();
			}
		} while (false);

		if (!ok)
		{
			if (pendingRequest)
			{
				session_info.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}

	}

	/**
	 * Serves one media chunk. It finds or creates the session, validates it, and runs the domain,
	 * activity, accept and redirect checks. It then takes the chunk name from the URL and fetches
	 * the chunk by session type: 3 from the DVR store, 2 from the file index, and anything else
	 * from the live packetizer. The chunk's blocks are written in order, and the response's
	 * content type follows the chunk's stream mode. Unlike playlist requests, a missing source
	 * here never parks the request.
	 */
	public void onMediaFile(long nowTS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean ok = false;
		boolean pendingRequest = false;
		RtmpSessionInfo session_info = (RtmpSessionInfo) session.getAttribute(FileChunk.lastIndexOf(15 * 51, ""));
		int processedLen = 0;

		ok_exit: do
		{
			try
			{
				String url = httpRequest.getHeader(Base64.endsWith("", -36 - 42));
				if (url != null)
				{
					url = HTTPStreamerUtils.urlDecode(url);

					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", -38 - -2) + url);

					CupertinoStreamingURL cpURL = new CupertinoStreamingURL(url, true);

					String appName = cpURL.getAppName();
					String appInstanceName = cpURL.getAppInstanceName();
					String streamName = cpURL.getStreamName();

					String origQueryStr = cpURL.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(origQueryStr);
					boolean isAudioRequest = queryMap.containsKey(audioOnlyQueryParameter);
					
					IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(47 * 55, "") + url + Base64.endsWith("", 834 / 137) + appName + "" + appInstanceName);
						break ok_exit;
					}

					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isStreamLive = isLive(appInstance);
					boolean isStreamRepeater = isRepeater(appInstance);
					boolean isDvrStreamRepeater = isDvrRepeater(appInstance);

					boolean isDvrRequest = isDvr(queryMap);
					String dvrStreamManagerId = determineDvrId(isDvrRequest,isDvrStreamRepeater);
					
					String sessionId = parseSessionId(origQueryStr);
					IHTTPStreamerSession httpStreamerSession = null;
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

					if (sessionId != null)
						httpStreamerSession = httpStreamerContext.getSessions().getSession(sessionId);

					boolean createdNewSession = false;

					// A media request with an unknown session id gets a new session as well, so
					// players that skip the playlist can still be served.
					if (httpStreamerSession == null)
					{
						createdNewSession = true;
						// create a new session if requested sessionId is invalid.
						httpStreamerSession = createSession(httpRequest,appInstance,sessionId,streamDomainStr);
					}
					
					HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession,httpRequest),appInstance,isDvrRequest ? isDvrStreamRepeater : isStreamRepeater,streamName);
					if (streamParts.resolvedName != null)
					{						
						if (createdNewSession)
						{
							// A new session records the stream extension and name. For DVR it gets
							// session info without a playlist request or alignment, so
							// getDvrCupertinoFragments then gets whatever alignment the adapter
							// returns for this session.
							httpStreamerSession.setStreamExt(streamParts.streamExt);
							httpStreamerSession.setStreamName(streamParts.resolvedName);
							
							if(isDvrRequest)
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStreamManagerId));
						}

						boolean sessionIsActive = true;
						// A session type of zero means none was set, and it is worked out further
						// down from the live and DVR flags.
						int sessionType = 0;

						if (httpStreamerSession != null)
						{
							if (!httpStreamerSession.isValidated())
							{
								markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, origQueryStr, Base64.endsWith("", 101 - 70), httpStreamerSession, httpRequest.getRemoteAddr());
							}

							httpStreamerSession.touch(nowTS);
							sessionIsActive = httpStreamerSession.isActive();
							sessionType = httpStreamerSession.getSessionType();
							session_info.addHTTPSession(httpStreamerSession);
						}

						if (!httpStreamerSession.isValidated())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 89 + 82) + url + Base64.endsWith("", 45 - -63));
							httpResponse.setResponseCode(403);
							ok = true;
							break ok_exit;
						}

						// Listeners are told of a new session after validation but before the
						// domain check, so a session later refused for its domain has still been
						// announced.
						if (createdNewSession)
							notifySessionCreate(httpStreamerSession,appInstance);
						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 23 * 57) + url + Base64.endsWith("", 445 / 98) + streamDomainStr + Base64.endsWith("", 18 - 61) + httpStreamerSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							ok = true;
							break ok_exit;
						}

						// An inactive session gets no chunk, and the request ends with 404.
						if (!sessionIsActive)
							break ok_exit;

						if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 689 / 130) + url + Base64.endsWith("", 59 * 7));
							httpResponse.setResponseCode(403);
							ok = true;
							break ok_exit;
						}

						if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(7 * 27, "") + url + FileChunk.lastIndexOf(56 + 18, "") + httpStreamerSession.getSessionId() + Base64.endsWith("", 10 - -10) + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(httpResponse);
							ok = true;
							break ok_exit;
						}
						
						// The chunk name is the URL text after the last match of the first search,
						// cut before the first match of the second search. A URL with no match is
						// not served and ends with 404.
						int chunkIdx = url.lastIndexOf("");
						if (chunkIdx >= 0)
						{
							String chunkStr = url.substring(chunkIdx + 1);
							int offset = chunkStr.indexOf("");
							if (offset >= 0)
							{
								chunkStr = chunkStr.substring(0, offset);
							}

							if (sessionType == 0)
								sessionType = determineSessionType(isStreamLive,isDvrRequest);
							
							long n1=0;
							long n2=-1;
							
							if(httpStreamerSession != null)
							{
								n1 = httpStreamerSession.getPlayStart();
								n2 = httpStreamerSession.getPlayDuration();
							}
							
							String p1_str = queryMap.get(playStartQueryParameter);
							if(p1_str != null)
							{
								try
								{
									n1 = Long.parseLong(p1_str);
								}
								catch(Exception ignore) {}
							}
							
							String p2_str = queryMap.get(playDurationQueryParameter);
							if(p2_str != null)
							{
								try
								{
									n2 = Long.parseLong(p2_str);
								}
								catch(Exception ignore) {}
							}
							
							LiveStreamPacketizerCupertinoChunk chunk = null;
							// Type 3 reads from the DVR store, looked up with the last argument
							// false. The session's multi-bitrate alignment is passed on so that a
							// chunk index can be mapped to another rendition's store.
							if(sessionType == 3)
							{
								if(isDvrStreamRepeater)
									startDvrRepeat(appContext,streamParts.repeaterName);
								
								String streamVersion = streamParts.resolvedName;

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrStreamManagerId,streamVersion,false);
								if(dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 31 - 25),FileChunk.lastIndexOf(50 - 22, ""),url,streamVersion));
									break ok_exit;
								}
								
								streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamVersion);
								
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if(dvrStreamStore == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 63 + 122),Base64.endsWith("", -52 - 38),url,streamVersion));
									break ok_exit;
								}
								
								DvrMbrPlaylistAlignment mbrPlaylistAlignment = null;
								if(httpStreamerSession != null)
									mbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
								chunk = getDvrCupertinoFragments(appContext, dvrStreamStore, chunkStr, mbrPlaylistAlignment);
							}
							else if(sessionType == 2)
							{
								// Type 2 reads from the session's file index, opened with this
								// request's start and duration, and the chunk is recorded through
								// logVODChunk.
								IHTTPStreamerCupertinoIndex cpIndex = null;
								HTTPStreamerSessionCupertino hsc = (HTTPStreamerSessionCupertino) httpStreamerSession;
								cpIndex = hsc.getIndex(appContext, httpStreamerSession, streamName, streamParts.streamExt, streamParts.resolvedName, n1, n2);

								if (cpIndex == null)
									break ok_exit;

								chunk = cpIndex.getChunk(chunkStr, isAudioRequest);
								hsc.logVODChunk(chunk);
							}
							else
							{
								MediaStreamMap mediaStreamMap = appInstance.getStreams();
								
								if(isStreamRepeater)
									startLiveStreamRepeat(appContext,streamParts.repeaterName);
								
								ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 110 - 87) + url + Base64.endsWith("", 990 / 215) + streamParts.resolvedName);
									break ok_exit;
								}

								// Live chunks are looked up by file name in the audio or the full
								// rendition of the packetizer, and recorded through logLiveChunk.
								if (isAudioRequest)
									chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkAudioByFilename(chunkStr);
								else
									chunk = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkByFilename(chunkStr);
								
								HTTPStreamerSessionCupertino hsc = (HTTPStreamerSessionCupertino) httpStreamerSession;
								hsc.logLiveChunk(chunk);
							}

							// A chunk that is not found is answered with 404; it is never parked.
							if (chunk != null)
							{
								// The play log entry is written only for the first served chunk of
								// a session; checkAndSetPlayLogged returns true from then on.
								if (!httpStreamerSession.checkAndSetPlayLogged())
									WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.endsWith("", 57 * 35), "", 200, httpStreamerSession.getStreamName());

								// The video content type is the default. Only the MP3 and AAC
								// stream modes switch to the audio types.
								String mimeType = videoMimeType;
								switch (chunk.getStreamMode())
								{
									case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
										mimeType = audioMP3MimeType;
										break;
									case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
										mimeType = audioAACMimeType;
										break;
								}

								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(httpResponse);
								httpResponse.setHeader(FileChunk.lastIndexOf(33 * 21, ""), mimeType);
								// add cache control headers if chunk should be cached
								httpResponse.setHeader(FileChunk.lastIndexOf(699 / 135, ""), chunk.isCacheable() ? Base64.endsWith("", 1359 / 204) : FileChunk.lastIndexOf(43 * 33, ""));
								httpResponse.setHeader(Base64.endsWith("", 1080 / 196), getHTTPDate());

								OutputStream outputStream = httpResponse.getOutputStream();
								// When the output stream supports IFasterByteArrayWriteReference,
								// each block goes through its four-argument write with the true
								// flag; otherwise through the standard offset and length write.
								// processedLen adds up the block lengths. Example: blocks of 188,
								// 376 and 564 bytes give 1128.
								IFasterByteArrayWriteReference fasterWriter = null;
								if (outputStream instanceof IFasterByteArrayWriteReference)
									fasterWriter = (IFasterByteArrayWriteReference) outputStream;

								List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
								for (LiveStreamingCupertinoBlock block : blockList)
								{
									if (fasterWriter != null)
									{
										fasterWriter.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
									}
									else
									{
										outputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
									}

									processedLen += block.getLen();
								}

								if (debugLog)
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", -58 - -62) + processedLen);
								}

								// The stream's counter gets only the payload bytes, while the
								// session's counter also adds the response header size. Both count
								// the chunk as one message.
								if (httpStreamerSession != null)
								{
									IMediaStream stream = httpStreamerSession.getStream();
									if (stream != null)
										stream.getMediaIOPerformance().incrementMessagesOut(processedLen, 1);
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(processedLen + httpResponse.getHeaderSize(), 1);
								}

								ok = true;
								break ok_exit;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(42 + 104, "") + e.toString());
				e.printStackTrace();
			}
		} while (false);

		if (!ok)
		{
			if (pendingRequest)
			{
				session_info.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}
	
    /**
     * Maps a chunk file name to a chunk index. When the alignment has an entry for that store and
     * index, it uses the entry's actual store and index and passes its delta on as the start
     * timecode; otherwise it uses the given store and index with a start of zero. It reads the
     * video and audio manifest entries and chunks for whichever tracks the store has, and lets the
     * DVR adapter build one chunk from them. With no store the result is null. Example: index 12
     * aligned to store B at index 11 with delta d reads B at index 11 and passes d.
     */
    protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext,IDvrStreamStore dvrStreamStore,String chunkFileName,DvrMbrPlaylistAlignment dvrMbrPlaylistAlignment)
    {
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFileName);
		
		IDvrStreamStore targetDvrStreamStore = dvrStreamStore;
		int targetChunkIndex = chunkIndex;
		long targetStartTCNS = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		if(dvrMbrPlaylistAlignment != null)
			alignedEntry = dvrMbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);
		
		if(alignedEntry != null)
		{
			targetDvrStreamStore = alignedEntry.actualStore;
			// The aligned index is narrowed to int, which keeps only the low 32 bits of a larger
			// value.
			targetChunkIndex = (int) alignedEntry.actualStoreIndex;
			targetStartTCNS = alignedEntry.delta;
		}
		
		DvrChunk dvrVideoChunk = null;
		DvrChunk dvrAudioChunk = null;
		
		DvrManifestEntry inManifestVideoEntry = null;
		DvrManifestEntry inManifestAudioEntry = null;
		
		if(targetDvrStreamStore != null)
		{
			if(targetDvrStreamStore.hasVideo())
			{
				// Track code 9 is used when the store has video and 8 when it has audio. A missing
				// track leaves its entry and chunk null, and those nulls are passed to the
				// adapter.
				inManifestVideoEntry = targetDvrStreamStore.getRecordedEntryByIndex(9, targetChunkIndex);
				dvrVideoChunk = targetDvrStreamStore.getDvrChunkByIndex(9, targetChunkIndex);
			}
			
			if(targetDvrStreamStore.hasAudio())
			{
				inManifestAudioEntry = targetDvrStreamStore.getRecordedEntryByIndex(8, targetChunkIndex);
				dvrAudioChunk = targetDvrStreamStore.getDvrChunkByIndex(8, targetChunkIndex);
			}
			
			return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).convertDvrChunks(appContext, targetDvrStreamStore, inManifestVideoEntry, dvrVideoChunk, inManifestAudioEntry, dvrAudioChunk,targetStartTCNS);
		}
		
		return null;
    }
}
