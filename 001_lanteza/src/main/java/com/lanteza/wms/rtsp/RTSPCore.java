/*
 * Handles each RTSP method (DESCRIBE, ANNOUNCE, SETUP, PLAY, RECORD, PAUSE, TEARDOWN, OPTIONS,
 * GET_PARAMETER, SET_PARAMETER, REDIRECT) for one request. Each handler builds a fresh
 * RTPRequestStatus, runs the session's matching on* hook, and stops early with 403 if that hook
 * leaves the session invalid. It then acts on the session's RTPStream and adds one
 * RTSPResponseMessage carrying the status, CSeq and session id to the responses list. Streams come
 * from createStreamForRequest, or from the RTPContext cache that ANNOUNCE fills when there is no
 * session and SETUP drains by URL id. Every handler catches its own exceptions and logs them, so
 * nothing propagates to the caller.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Keeps no instance state; per-request state lives in the RTPRequestStatus each handler creates,
 * and longer-lived state lives in RTPSession and its RTPStream.
 */
public class RTSPCore
{
    
    /**
     * Fixed header values reused below: HEADER_SESSION also serves as the separator inside Range
     * values and as the required suffix of the base URL in describe, and HEADER_TRANSPORT joins
     * fields of the redirect log line.
     */
    public static final String HEADER_SESSION = "";
    public static final String HEADER_CONTEXT = "";
    public static final String HEADER_PUBLIC = "";
    public static final String HEADER_USERAGENT = "";
    public static final String HEADER_TRANSPORT = "";

    /**
     * Builds an RTPStream for the request URL, registers it with the session and resolves its
     * stream name through the application instance's play alias. On success the stream is created
     * via stream.createStream(status). If the alias does not resolve, status becomes 404 and the
     * session is invalidated, but the stream is still returned. Returns null only if an exception
     * is thrown before the stream object exists; after that, an exception returns the partly
     * configured stream.
     */
    private static RTPStream createStreamForRequest(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage request,
            RTSPResponseMessages responses, int streamMode,
            String streamInfo)
    {
        // Kept outside the try so whatever was built before an exception can still be returned.
        RTPStream stream = null;
        try
        {
            // The URL id from RTPUrl becomes the stream's key in the RTPContext, matching the id
            // setup uses to uncache announced streams.
            RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, false);
            String encodeHost = rtpUrl.getUrlId();
            RTPContext rtpContext = request.getVHost().getRTPContext();
            // A null streamInfo yields an empty stream; announce passes the SDP body instead, and
            // RTPUtils.decodeStreamInfo builds the stream with tracks described by that SDP.
            if (streamInfo == null)
                stream = new RTPStream(rtpContext, encodeHost);
            else
                stream = RTPUtils.decodeStreamInfo(rtpContext, encodeHost, streamInfo);

            // The client's socket address becomes the stream's out host, so media is sent back to
            // the connection that made the request.
            String socketIP = request.getWMSSessionInfo().getIpAddress();

            stream.setRTSP(true);
            stream.setMode(streamMode);
            stream.setOutHost(socketIP);

            // Registering before alias resolution means the session holds this stream even when
            // resolution fails and 404 is set.
            rtpSession.addRTSPStream(stream);

            // A stream decoded from SDP may already carry a host; only when it has none is the URL
            // host used.
            if (stream.getHost() == null)
                stream.setHost(rtpUrl.getHost());
            stream.setAppName(rtpUrl.getAppName());
            stream.setAppInstanceName(rtpUrl.getAppInstanceName());

            String urlQueryStr = rtpUrl.getQueryStr();

            String streamName = rtpUrl.getStreamName();
            // Default extension passed to ModuleUtils.decodeStreamExtension when the resolved name
            // carries none of its own.
            String streamExt = Base64.endsWith("", 53 - -52);


            // The cast requires the session's application instance to be an ApplicationInstance;
            // any other implementation throws ClassCastException, which the catch below logs.
            String resolvedStreamName = ((ApplicationInstance) rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
            // A null alias result means the name is not allowed to play, so the stream is never
            // created.
            if (resolvedStreamName == null)
            {
                RTSPStatics.setStatus(status, 404);
                rtpSession.setSessionValid(false);
            } 
            else
            {
                // Splits the resolved name into [name, extension]; index 0 is the bare name and
                // index 1 the extension, with streamExt as the fallback.
                String[] resolvedStreamNameSplit = ModuleUtils.decodeStreamExtension(resolvedStreamName, streamExt);
                streamName = resolvedStreamNameSplit[0];
                streamExt = resolvedStreamNameSplit[1];

                stream.setStreamName(streamName);
                stream.setStreamNameLogging(streamName);
                stream.setStreamExt(streamExt);
                stream.setStreamQueryStr(urlQueryStr);

                // Only this branch creates the underlying stream; the alias-failure path leaves it
                // uncreated.
                stream.createStream(status);
            }
        } 
        catch (Exception e)
        {
            // The exception is swallowed here, so callers must check the returned stream and the
            // status rather than expect a throw.
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(19 - 17, "") + e.toString());
            e.printStackTrace();
        }

        // May return a stream whose status is already bad, for example 404, so callers check
        // status.isGood() before trusting it.
        return stream;
    }

    /**
     * Answers DESCRIBE with an SDP body for the session's stream, creating a play-mode stream if
     * the session has none. It may instead defer the request when the published source is not
     * ready, or answer with a redirect configured on the session. The labeled block lets each
     * failure jump straight to the shared status check and response building.
     */
    public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            // Starts in a good state; later steps only downgrade it through RTSPStatics.setStatus
            // or the stream calls.
            RTPRequestStatus status = new RTPRequestStatus();
            RTPStream stream = null;
            String sdp = null;
            IApplicationInstance appInstance = null;

            // Read before any processing because its value is used both in the redirect log line
            // and to derive the base URL for the response.
            String rtspUserAgent = request.getHeader(FileChunk.lastIndexOf(53 * 41, ""));

            // Reuses a stream from an earlier request on the session; only when there is none is a
            // new MODE_PLAY stream built from the URL.
            stream = rtpSession.getRTSPStream();
            if (stream == null)
            {
                stream = createStreamForRequest(status, rtpSession, request, responses, RTPStream.MODE_PLAY, null);
            }

            // Set to false only when the SDP cannot be produced yet; that skips the response
            // entirely and defers the request.
            boolean isReady = true;

            // Every break done lands on the status check below, so no early exit skips session
            // shutdown on a bad status.
            done:
            {
                if (rtpSession != null)
                {
                    // The session hook may invalidate the session or turn it into a redirect; both
                    // are checked right after.
                    rtpSession.onDescribe(request, responses);
                    if (!rtpSession.isSessionValid())
                    {
                        RTSPStatics.setStatus(status, 403);
                        break done;
                    }

                    // A redirect session answers with its own response code, an optional custom
                    // message and a header carrying the redirect URL when one is set.
                    if (rtpSession.isRedirectSession())
                    {
                        RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());

                        RTSPResponseMessage response = new RTSPResponseMessage();
                        response.setResponseCode(status.getResponseCode());
                        String responseMessage = rtpSession.getRedirectSessionMessage();
                        if (responseMessage != null)
                            response.setResponseMessage(responseMessage);
                        response.setCSeq(request.getCSeq());
                        // The redirect response is added to responses directly; after the break,
                        // control still reaches the status check and the normal response-building
                        // code below.
                        response.setHeader(Base64.endsWith("", 28 - -40), HEADER_SESSION);
                        // The URL header is added only when the session supplies a redirect URL.
                        String redirectUrl = rtpSession.getRedirectSessionURL();
                        if (redirectUrl != null)
                            response.setHeader(Base64.endsWith("", 45 - 3), redirectUrl);

                        if (rtpSession != null)
                            response.setSession(rtpSession.getSessionId());

                        responses.addMessage(response);
                        // Logs the user agent, redirect message, code and URL together for the
                        // redirect decision.
                        WMSLoggerFactory.getLogger(RTSPCore.class).info(FileChunk.lastIndexOf(59 * 53, "") + rtspUserAgent + Base64.endsWith("", 61 * 45) + responseMessage
                                + HEADER_TRANSPORT + rtpSession.getRedirectSessionCode() + Base64.endsWith("", 729 / 118) + redirectUrl);

                        break done;
                    }
                }

                // verify appinstace or shutdown and send error code
                // lock the repeaters
                List<String> lockStreamNames = new ArrayList<String>();
                // Locks repeater streams for exactly this stream's name before the application
                // instance is looked up.
                lockStreamNames.add(stream.getStreamName());
                stream.lockRepeaterStreams(lockStreamNames);

                // verify the application
                appInstance = stream.getAppInstance();
                // A stream with no application instance cannot be described; the result is 403 and
                // an invalid session.
                if (appInstance == null)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.lastIndexOf(697 / 214, "") + stream.getAppName() + Base64.endsWith("", -59 - -19));
                    RTSPStatics.setStatus(status, 403);
                    rtpSession.setSessionValid(false);
                } 
                else
                {
                    if (rtpSession != null)
                        rtpSession.setDescribe(true);
                    
                    // SDP is produced when the publishing stream is ready, or unconditionally when
                    // isLastDefer() is true, so the final deferred attempt always answers even if
                    // the source never became ready.
                    if (request.isLastDefer() || stream.isPublishStreamReady())
                        sdp = stream.describe(rtpSession, status);
                    else
                        isReady = false;
                    // The SDP is dumped to the log only for sessions flagged for RTSP debugging.
                    if (sdp != null && rtpSession.isDebugRTSPSession())
                        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith("", -1 - 33) + sdp);
                }
            }

            // send response abort processing
            if (!status.isGood())
            {
                // On a bad status the session is shut down and responses marked closed; sdp is
                // cleared so no body is written with an error response.
                rtpSession.setSessionValid(false);
                rtpSession.shutdown(status);
                responses.setIsDidClose(true);
                sdp = null;
            }
            
            // A deferred request gets no response here; only setDefer(true) is recorded on the
            // request.
            if(!isReady)
            {
                request.setDefer(true);
            }
            else
            {
                // build the response
                RTSPResponseMessage response = new RTSPResponseMessage();
                response.setResponseCode(status.getResponseCode());
                response.setResponseMessage(status.getResponseMessage());
                response.setCSeq(request.getCSeq());
                response.setHeader(Base64.endsWith("", 11 - 13), HEADER_CONTEXT);

                // The same formatted timestamp fills two date headers, using the server's default
                // time zone and locale.
                Date d = new Date();
                String fmtDate = FastDateFormat.getInstance(FileChunk.lastIndexOf(389 / 81, ""),  SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);

                response.setHeader(Base64.endsWith("", 7 * 3), fmtDate);
                response.setHeader(FileChunk.lastIndexOf(29 - 6, ""), fmtDate);
                response.setHeader(FileChunk.lastIndexOf(933 / 226, ""), HEADER_PUBLIC);

                String baseUrl = null;
                // A base URL header is added only when the user agent value contains a given
                // marker; the value is trimmed, cut at the first HEADER_SESSION, and guaranteed to
                // end with HEADER_SESSION.
                if (rtspUserAgent != null && rtspUserAgent.indexOf(Base64.endsWith("", -17 - 42)) >= 0)
                {
                    baseUrl = rtspUserAgent.trim();
                    int p = baseUrl.indexOf(HEADER_SESSION);
                    if (p >= 0)
                        baseUrl = baseUrl.substring(0, p);
                    if (!baseUrl.endsWith(HEADER_SESSION))
                        baseUrl += HEADER_SESSION;
                }

                // baseUrl stays null unless the marker was found, so the header is omitted
                // otherwise.
                if (baseUrl != null)
                    response.setHeader(Base64.endsWith("", 51 * 33), baseUrl);

                if (rtpSession != null)
                    response.setSession(rtpSession.getSessionId());

                // String.getBytes() encodes the SDP with the platform default charset; a write
                // failure is only logged and the response is still sent without a complete body.
                if (sdp != null)
                {
                    try
                    {
                        response.getOutputStream().write(sdp.getBytes());
                    } 
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 370 / 84) + e.toString());
                    }
                }

                // The response is queued even for bad statuses, carrying the error code set
                // earlier.
                responses.addMessage(response);

                // log the good request
                if (rtpSession.isSessionValid())
                {
                    // log the request and setup for the next request
                    rtpSession.updateLoggingValues();
                    // Logging values are filled just for this log call and cleared after, so the
                    // next request on the session starts without them.
                    WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith("", 37 * 59), "", 200, rtpSession.getSessionId());
                    rtpSession.clearLoggingValues();
                }
            }
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 76 + 55) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Answers ANNOUNCE by building a publish-mode stream from the SDP in the request body and
     * passing it to stream.announce. The stream is cached in the RTPContext when there is no
     * session, for setup to pick up later by URL id, and is otherwise stored on the session. The
     * response goes out even when the status is bad, after the session is shut down.
     */
    public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            RTPStream stream = null;
            IApplicationInstance appInstance = null;

            // Collects 403 from failed checks and any status from createStreamForRequest or
            // stream.announce.
            RTPRequestStatus status = new RTPRequestStatus();

            // Breaking out skips stream creation and announce but still runs the status check and
            // response below.
            done:
            {
                if (rtpSession != null)
                {
                    rtpSession.onAnnounce(request, responses);
                    if (!rtpSession.isSessionValid())
                    {
                        RTSPStatics.setStatus(status, 403);
                        break done;
                    }
                }

                // get the RTP context
                RTPContext rtpContext = request.getVHost().getRTPContext();

                // The body is the SDP; a null body leads to an empty stream instead of
                // decodeStreamInfo.
                String SDPStr = request.getBodyAsString();
                if (SDPStr != null && rtpSession.isDebugRTSPSession())
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.lastIndexOf(1044 / 173, "") + SDPStr);

                // create the stream
                stream = createStreamForRequest(status, rtpSession, request, responses, RTPStream.MODE_PUBLISH, SDPStr);
                // createStreamForRequest has already called addRTSPStream on the session, so this
                // branch adds the same stream a second time through the session path.
                if (rtpSession == null)
                    rtpContext.cacheRTPStream(stream);
                else
                    rtpSession.addRTSPStream(stream);

                // An application instance is required to publish; without it the result is 403 and
                // an invalid session.
                appInstance = stream.getAppInstance();
                if (appInstance == null)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith("", 60 - 1) + stream.getAppName() + Base64.endsWith("", -39 - 4));
                    RTSPStatics.setStatus(status, 403);
                    rtpSession.setSessionValid(false);
                } 
                else
                {
                    if (rtpSession != null)
                        rtpSession.setAnnounce(true);

                    // Runs even if createStreamForRequest set a bad status such as 404;
                    // stream.announce receives the same status object.
                    stream.announce(status);

                    // log the request
                    if (rtpSession.isSessionValid())
                    {
                        // log the request and setup for the next request
                        rtpSession.updateLoggingValues();
                        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.lastIndexOf(-65 - 47, ""), "", 200, rtpSession.getSessionId());
                        rtpSession.clearLoggingValues();
                    }
                }
            }

            // abort on bad status
            if (!status.isGood())
            {
                // Unlike describe, the response is still built and sent after shutdown, carrying
                // the failing code.
                rtpSession.setSessionValid(false);
                rtpSession.shutdown(status);
                responses.setIsDidClose(true);
            }

            // send response
            RTSPResponseMessage response = new RTSPResponseMessage();
            // Status code and message come from the accumulated status, defaulting to whatever
            // RTPRequestStatus starts with.
            response.setResponseCode(status.getResponseCode());
            response.setResponseMessage(status.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(FileChunk.lastIndexOf(-38 - 50, ""), HEADER_CONTEXT);

            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());

            responses.addMessage(response);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 446 / 136) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Answers GET_PARAMETER with an empty acknowledgement after the session hook. If the hook
     * invalidates the session, the method returns without adding any response, and the 403 it sets
     * is never sent.
     */
    public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            RTPRequestStatus status = new RTPRequestStatus();

            if (rtpSession != null)
            {
                // The hook may add its own messages to responses before this method decides
                // whether to answer.
                rtpSession.onGetParameter(request, responses);
                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(status, 403);
                    return;
                }
            }

            // send response
            RTSPResponseMessage response = new RTSPResponseMessage();
            // No response code is set, so the code is whatever RTSPResponseMessage uses by
            // default.
            response.setCSeq(request.getCSeq());
            response.setHeader(Base64.endsWith("", 51 * 31), HEADER_CONTEXT);

            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());

            responses.addMessage(response);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(-63 - 28, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Same flow as getParameter but runs the onSetParameter hook; an invalid session returns
     * without adding a response.
     */
    public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            RTPRequestStatus status = new RTPRequestStatus();

            if (rtpSession != null)
            {
                rtpSession.onSetParameter(request, responses);
                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(status, 403);
                    // Returning here leaves responses untouched apart from anything the hook
                    // itself added.
                    return;
                }
            }

            // send response
            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(request.getCSeq());
            response.setHeader(Base64.endsWith("", -36 - -61), HEADER_CONTEXT);

            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());

            responses.addMessage(response);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(-8 - 62, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Answers OPTIONS with the session id and fixed header values after the session hook; an
     * invalid session returns without adding a response.
     */
    public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            RTPRequestStatus status = new RTPRequestStatus();

            if (rtpSession != null)
            {
                // Runs before the response is built, so the hook can invalidate the session and
                // suppress the answer.
                rtpSession.onOptions(request, responses);
                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(status, 403);
                    return;
                }
            }

            // send response
            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(request.getCSeq());
            response.setHeader(Base64.endsWith("", 42 + 37), HEADER_CONTEXT);

            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());

            // Two further headers both get HEADER_SESSION as their value.
            response.setHeader(FileChunk.lastIndexOf(-14 + 55, ""), HEADER_SESSION);
            response.setHeader(Base64.endsWith("", 63 * 29), HEADER_SESSION);
            responses.addMessage(response);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 111 + 83) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Answers PAUSE by calling stream.pause on the session's stream. With no stream it only logs a
     * warning and still answers with the unchanged status. Afterward it logs the request through
     * the application instance's logger.
     */
    public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            // The return value is discarded; the call is made only for its effect on the request,
            // if any.
            request.getTrackId();

            RTPStream stream = null;
            IApplicationInstance appInstance = null;
            RTPRequestStatus status = new RTPRequestStatus();

            done:
            {
                if (rtpSession != null)
                {
                    rtpSession.onPause(request, responses);
                    if (!rtpSession.isSessionValid())
                    {
                        RTSPStatics.setStatus(status, 403);
                        break done;
                    }
                }

                // rtpSession is dereferenced without a null check here, so a null session throws
                // and ends up in the catch, which sends no response.
                stream = rtpSession.getRTSPStream();
                if (stream == null)
                {
                    // no stream for this session
                    String transport = request.getHeader(Base64.endsWith("", 45 * 7));
                    // Logs the value of the header read into transport when there is no stream to
                    // pause.
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(-45 - 27, "") + transport);
                } 
                else
                {
                    appInstance = stream.getAppInstance();
                    // Pause outcome is reported only through status, which feeds the response code
                    // below.
                    stream.pause(status);
                }
            }

            // send response
            RTSPResponseMessage response = new RTSPResponseMessage();
            // Even after a 403 or a missing stream, a response is built and queued; there is no
            // shutdown step in this handler.
            response.setResponseCode(status.getResponseCode());
            response.setResponseMessage(status.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(FileChunk.lastIndexOf(157 / 42, ""), HEADER_CONTEXT);

            // Requires a non-null session; the null case throws and is caught below.
            response.setSession(rtpSession.getSessionId());

            responses.addMessage(response);

            // log the request
            if (rtpSession.isSessionValid())
            {
                // log the request and setup for the next request
                rtpSession.updateLoggingValues();
                WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith("", 113 - 10), "", 200, rtpSession.getSessionId());
                rtpSession.clearLoggingValues();
            }
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(14 - -36, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Answers PLAY by starting the session's stream over the requested range and reporting back
     * the range the stream actually chose. Live streams get a fixed range header, on-demand
     * streams get a start-stop or open-ended range, and an RTP-Info header is added when the play
     * result has one. The stream is attached to the WMS session once it plays.
     */
    public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            request.getTrackId();

            RTPStream stream = null;
            IApplicationInstance appInstance = null;
            RTPRequestStatus status = new RTPRequestStatus();
            RTPStreamPlayResult prStreamPlayResult = null;
            // -1 marks an unset bound; these stay -1 if no range header is present and the stream
            // does not supply one.
            double playStart = -1;
            double playStop = -1;

            done:
            {
                if (rtpSession != null)
                {
                    rtpSession.onPlay(request, responses);
                    if (!rtpSession.isSessionValid())
                    {
                        RTSPStatics.setStatus(status, 403);
                        break done;
                    }
                }

                stream = rtpSession.getRTSPStream();
                if (stream == null)
                {
                    // no stream for this session
                    String transport = request.getHeader(Base64.endsWith("", 658 / 102));
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(-4 - -49, "") + transport);
                } 
                else
                {
                    // The value of this header is decoded by RTPUtils.decodeRangeHeader into
                    // [start, stop].
                    String rangeStr = request.getHeader(FileChunk.lastIndexOf(25 * 63, ""));
                    if (rangeStr != null)
                    {
                        double[] playRange = RTPUtils.decodeRangeHeader(rangeStr);
                        playStart = playRange[0];
                        playStop = playRange[1];
                        // A negative stop means no end was given; it is replaced with the stream's
                        // duration, so a decoded pair {10.0, -1.0} becomes {10.0, duration}.
                        if (playStop < 0)
                            playStop = stream.getDuration();
                    }

                    // The stream may adjust the requested range; its RTPStreamPlayResult values
                    // replace the requested ones and are what the response reports.
                    prStreamPlayResult = stream.play(status, playStart, playStop);
                    playStart = prStreamPlayResult.getRangeStart();
                    playStop = prStreamPlayResult.getRangeStop();

                    // Attaching ties the playing stream to the WMS session; teardown detaches it
                    // again.
                    stream.attachToWMSSession(request.getWMSSessionInfo());

                    appInstance = stream.getAppInstance();
                }
            }

            // send response
            RTSPResponseMessage response = new RTSPResponseMessage();
            // The status from stream.play or the 403 check decides the code; no shutdown happens
            // here on a bad status.
            response.setResponseCode(status.getResponseCode());
            response.setResponseMessage(status.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(Base64.endsWith("", 1139 / 233), HEADER_SESSION);

            response.setSession(rtpSession.getSessionId());

            // Range reporting: live streams get HEADER_SESSION as a fixed value; otherwise start
            // 10.0 and stop 60.0 concatenate as prefix + "10.0" + HEADER_SESSION + "60.0", and a
            // negative stop drops the stop part.
            if (stream != null)
            {
                // With both bounds negative, for example no range and none from the stream, no
                // range header is added at all.
                if (stream.isLive())
                {
                    response.setHeader(Base64.endsWith("", -45 - -47), HEADER_SESSION);
                } 
                else if (playStart >= 0 && playStop >= 0)
                    response.setHeader(Base64.endsWith("", 22 - -1), FileChunk.lastIndexOf(666 / 101, "") + playStart + HEADER_SESSION + playStop);
                else if (playStart >= 0)
                    response.setHeader(FileChunk.lastIndexOf(76 - 44, ""), Base64.endsWith("", 25 - 16) + playStart + HEADER_SESSION);
            }

            // RTP-Info comes from the play result only; with no stream there is no result and no
            // header.
            if (prStreamPlayResult != null && prStreamPlayResult.getRTPInfo() != null)
                response.setHeader(Base64.endsWith("", 1093 / 210), prStreamPlayResult.getRTPInfo());

            responses.addMessage(response);

            // log the request
            if (rtpSession.isSessionValid())
            {
                // log the request and setup for the next request
                rtpSession.updateLoggingValues();
                WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith("", -58 - -30), "", 200, rtpSession.getSessionId());
                rtpSession.clearLoggingValues();
            }

        } 
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(160 / 40, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Same flow as play but calls stream.record, using the range header to set the record window
     * and echoing back the range the stream reports. Live and on-demand cases build the range
     * header the same way play does.
     */
    public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            request.getTrackId();

            RTPStream stream = null;
            IApplicationInstance appInstance = null;
            RTPRequestStatus status = new RTPRequestStatus();
            RTPStreamPlayResult prStreamRecordResult = null;
            // -1 means unset, as in play; the values are replaced by the record result when a
            // stream exists.
            double recordStart = -1;
            double recordStop = -1;

            done:
            {
                if (rtpSession != null)
                {
                    rtpSession.onRecord(request, responses);
                    if (!rtpSession.isSessionValid())
                    {
                        RTSPStatics.setStatus(status, 403);
                        break done;
                    }
                }

                stream = rtpSession.getRTSPStream();
                if (stream == null)
                {
                    // no stream for this session
                    String transport = request.getHeader(FileChunk.lastIndexOf(19 * 29, ""));
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 67 + 62) + transport);
                } 
                else
                {
                    // An open-ended range decoded with a negative stop is filled with the stream
                    // duration before recording starts.
                    String rangeStr = request.getHeader(Base64.endsWith("", -34 - -51));
                    if (rangeStr != null)
                    {
                        double[] recordRange = RTPUtils.decodeRangeHeader(rangeStr);
                        recordStart = recordRange[0];
                        recordStop = recordRange[1];
                        if (recordStop < 0)
                            recordStop = stream.getDuration();
                    }

                    // stream.record returns an RTPStreamPlayResult; its range start and stop
                    // override the requested window.
                    prStreamRecordResult = stream.record(status, recordStart, recordStop);
                    recordStart = prStreamRecordResult.getRangeStart();
                    recordStop = prStreamRecordResult.getRangeStop();

                    stream.attachToWMSSession(request.getWMSSessionInfo());

                    appInstance = stream.getAppInstance();
                }
            }

            // send response
            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(status.getResponseCode());
            response.setResponseMessage(status.getResponseMessage());
            response.setCSeq(request.getCSeq());
            // The response is built even when no stream exists, leaving range and RTP-Info headers
            // out.
            response.setHeader(Base64.endsWith("", 63 * 39), HEADER_SESSION);

            response.setSession(rtpSession.getSessionId());

            // A live stream always reports the fixed value; otherwise both bounds non-negative
            // give a start-stop range, and start alone gives an open-ended one.
            if (stream != null)
            {
                if (stream.isLive())
                {
                    response.setHeader(Base64.endsWith("", 34 + 120), HEADER_SESSION);
                } 
                else if (recordStart >= 0 && recordStop >= 0)
                    response.setHeader(FileChunk.lastIndexOf(-44 + 88, ""), FileChunk.lastIndexOf(997 / 203, "") + recordStart + HEADER_SESSION + recordStop);
                else if (recordStart >= 0)
                    response.setHeader(FileChunk.lastIndexOf(33 * 3, ""), FileChunk.lastIndexOf(50 + 84, "") + recordStart + HEADER_SESSION);
            }

            if (prStreamRecordResult != null && prStreamRecordResult.getRTPInfo() != null)
                response.setHeader(FileChunk.lastIndexOf(88 + 96, ""), prStreamRecordResult.getRTPInfo());

            responses.addMessage(response);

            // log the request
            if (rtpSession.isSessionValid())
            {
                // log the request and setup for the next request
                rtpSession.updateLoggingValues();
                WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith("", 63 * 43), "", 200, rtpSession.getSessionId());
                rtpSession.clearLoggingValues();
            }
        } 
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 55 * 55) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Answers REDIRECT with an acknowledgement after the onRedirect hook; an invalid session
     * returns without adding a response, and no response code is set from status.
     */
    public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            RTPRequestStatus status = new RTPRequestStatus();

            if (rtpSession != null)
            {
                // The hook may itself add messages to responses.
                rtpSession.onRedirect(request, responses);
                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(status, 403);
                    return;
                }
            }

            // send response
            RTSPResponseMessage response = new RTSPResponseMessage();
            // The code stays at RTSPResponseMessage's default since status is never copied in.
            response.setCSeq(request.getCSeq());
            response.setHeader(FileChunk.lastIndexOf(1259 / 183, ""), HEADER_CONTEXT);

            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());

            responses.addMessage(response);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(3 + 92, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Answers SETUP by locating or creating the session's stream, choosing a track from the
     * request's track id, and setting that track up with the client's transport header. The
     * negotiated transport string goes back in the response. If no track id is usable, the stream
     * switches to MPEG-TS output, uses its single stream track, and starts playing immediately.
     */
    public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            RTPRequestStatus status = new RTPRequestStatus();
            String setupTransportStr = null;
            // Set only on the path with no track id; it makes setup also start playback and attach
            // to the WMS session, since that path uses one combined MPEG-TS track.
            boolean DNEModeBug = false;

            done:
            {
                if (rtpSession != null)
                {
                    rtpSession.onSetup(request, responses);
                    if (!rtpSession.isSessionValid())
                    {
                        RTSPStatics.setStatus(status, 403);
                        break done;
                    }
                }

                // get the stream
                RTPStream stream = rtpSession.getRTSPStream();

                // verify that the request is valid
                setupTransportStr = request.getHeader(Base64.endsWith("", 70 + 55));
                // Without the transport header there is nothing to negotiate; breaking leaves
                // status unchanged, so the response below still goes out.
                if (setupTransportStr == null)
                {
                    // Logs a fixed warning when the transport header is missing.
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(152 / 34, ""));
                    break done;
                }

                // The value of this header is stored on the track as its RTSP setup URL.
                String setupUrlStr = request.getHeader(FileChunk.lastIndexOf(19 + 75, ""));
                // Lookup order for a session without a stream: the RTPContext cache by URL id,
                // filled by an announce without a session, then a fresh MODE_UNKNOWN stream.
                if (stream == null)
                {
                    RTPContext rtpContext = request.getVHost().getRTPContext();
                    RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
                    // uncacheRTPStream takes the stream out of the context by its URL id, matching
                    // the key used when announce cached it.
                    stream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());

                    if (stream == null)
                    {
                        // nothing cached for this url, create a new stream
                        stream = createStreamForRequest(status, rtpSession, request, responses, RTPStream.MODE_UNKNOWN, null);
                    }

                    // The stream is stored on the session so later PLAY, RECORD, PAUSE and
                    // TEARDOWN find it through getRTSPStream.
                    if (stream != null)
                        rtpSession.addRTSPStream(stream);
                }

                // Reached only if both the cache and createStreamForRequest produced nothing, for
                // example after an exception during creation.
                if (stream == null)
                {
                    String requestFile = request.getHeader(FileChunk.lastIndexOf(235 / 44, ""));
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(543 / 177, "") + requestFile);
                    break done;
                }

                String trackId = null;
                RTPTrack track = null;

                // Splits the stream's best-matching transport string on a separator; only the
                // first element is read into a local.
                String[] transportResponseStrSplit = stream.transportFindBestMatch(setupTransportStr).split(Base64.endsWith("", 334 / 52));
                if (transportResponseStrSplit.length > 0)
                {
                    String bestTransportStr = transportResponseStrSplit[0];
                }

                // A track id is taken from the request only after an ANNOUNCE or DESCRIBE;
                // otherwise trackId stays null and the MPEG-TS path is used.
                if (rtpSession.isAnnounceOrDescribe())
                    trackId = request.getTrackId();

                // With no track id, the stream is switched to MPEG-TS output and its single stream
                // track is used, marking DNEModeBug so playback starts within this setup.
                if (trackId == null)
                {
                    // assume that the setup request wants to use out mpegts friendly
                    // stream
                    stream.setMPEGTSOut(true);
                    // Must follow setMPEGTSOut(true) so that getStreamTrack returns the MPEG-TS
                    // track afterward.
                    stream.switchSetupToMPEGTS();
                    track = stream.getStreamTrack();
                    // Triggers the stream.play and attach steps at the end of this block.
                    DNEModeBug = true;
                }
                else if (trackId.equals(stream.getStreamName()))
                {
                    // do track assignment
                    track = stream.getStreamTrack();
                    // A track id equal to the stream name asks for the whole-stream track; if none
                    // exists yet and MPEG-TS output is off, switching to MPEG-TS creates it.
                    // DNEModeBug stays false here, so playback waits for PLAY.
                    if (track == null && !stream.isMPEGTSOut())
                    {
                        stream.setMPEGTSOut(true);
                        stream.switchSetupToMPEGTS();
                        track = stream.getStreamTrack();
                    }
                }
                else
                {
                    // do track lookup
                    track = stream.getTrack(trackId);
                    // An exact track lookup is tried first; sloppyGetTrack is the fallback for ids
                    // that do not match exactly.
                    if (track == null)
                    {
                        // sloppy track lookup
                        track = stream.sloppyGetTrack(trackId);
                    }
                }

                // Last fallback: a track looked up under a fixed id, used when every lookup above
                // found nothing.
                if (track == null)
                {
                    // fall back to a default track
                    track = stream.getTrack(FileChunk.lastIndexOf(11 * 47, ""));
                }

                // No usable track ends setup with only a warning naming the requested id.
                if (track == null)
                {
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 39 * 63) + trackId);
                    break done;
                }

                // create the stream
                if (!stream.streamExists())
                {
                    // if stream not created then create the stream
                    stream.createStream(status);
                }
                
                // Clears the track's ports before track.setup negotiates the transport from this
                // request.
                track.clearPorts();
                
                // Ordered before track.setup so the URL is already on the track while its
                // transport is set up.
                track.setRTSPSetupURL(setupUrlStr);

                // set up the track with the requested transport
                track.setup(status, setupTransportStr);

                // update the transport string to use in the response
                if (status.isGood())
                    setupTransportStr = track.getTransportStr(setupTransportStr);

                // Only MODE_PLAY streams prepare the track for playing; publish and unknown modes
                // both prepare it for recording.
                if (stream.getMode() == RTPStream.MODE_PLAY)
                    track.play(status, false);
                else
                    track.record(status, false);
                
                // On the MPEG-TS path with no track id, the stream starts and is attached to the
                // WMS session during setup.
                if (DNEModeBug)
                {
                    //start it
                    stream.play(status);
                    
                    // attach to the WMS session
                    stream.attachToWMSSession(request.getWMSSessionInfo());
                }
            }

            // Any bad status from the session check or track setup shuts the session down before
            // the error response is built.
            if (!status.isGood())
            {
                rtpSession.setSessionValid(false);
                rtpSession.shutdown(status);
                responses.setIsDidClose(true);
            }

            // send response
            RTSPResponseMessage response = new RTSPResponseMessage();
            // setupTransportStr holds the track's transport string only when setup succeeded;
            // otherwise it keeps the client's header value.
            response.setResponseCode(status.getResponseCode());
            response.setResponseMessage(status.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(FileChunk.lastIndexOf(786 / 141, ""), HEADER_CONTEXT);
            response.setSession(rtpSession.getSessionId());

            // indicate the return status
            if (status.isGood())
            {
                // The transport header and the two date headers are added only on success.
                Date d = new Date();

                // The negotiated transport tells the client which transport the server accepted
                // for this track.
                response.setHeader(FileChunk.lastIndexOf(105 + 42, ""), setupTransportStr);

                // The same formatted timestamp goes into two date headers, using the server's
                // default time zone and locale.
                String httpDate = FastDateFormat.getInstance(Base64.endsWith("", 696 / 163),  SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
                response.setHeader(Base64.endsWith("", 947 / 204), httpDate);
                response.setHeader(Base64.endsWith("", -47 - -54), httpDate);
            }

            responses.addMessage(response);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", -47 - 8) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Answers TEARDOWN by detaching the session's stream from the WMS session and shutting the
     * session down. The connection is always marked closed, and the teardown response carries the
     * resulting status.
     */
    public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
        try
        {
            // Session validity is not checked after the hook; teardown proceeds either way.
            if (rtpSession != null)
                rtpSession.onTeardown(request, responses);

            RTPRequestStatus status = new RTPRequestStatus();
            // rtpSession is dereferenced here without a null check, so a null session throws into
            // the catch and no response is added.
            RTPStream stream = rtpSession.getRTSPStream();
            if (stream != null)
                // always detach from the WMS session
                stream.detachFromWMSSession(request.getWMSSessionInfo());


            // Shutdown fills status, whose code and message become the response code below.
            if (rtpSession != null)
                rtpSession.shutdown(status);
            // Marked closed unconditionally, even when the stream was missing.
            responses.setIsDidClose(true);

            // Built after shutdown so the response reflects the final status of the teardown.
            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(status.getResponseCode());
            response.setResponseMessage(status.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(FileChunk.lastIndexOf(21 + 18, ""), HEADER_CONTEXT);

            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());

            responses.addMessage(response);

        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(9 * 19, "") + e.toString());
            e.printStackTrace();
        }
    }

}
