/*
 * Holds the string and integer constants that name log fields, categories, events, protocols and
 * status codes, plus three arrays (FD_ALL, CAT_ALL, EVT_ALL) whose elements are computed by static
 * calls when the class initializes. There are no methods or instance state; callers read the
 * fields directly. The string literals and int values are compile-time constants that the compiler
 * copies into callers, so editing one means recompiling the code that uses it, while the array
 * contents are produced at runtime.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WMSLoggerIDs {
    /**
     * Log field keys: each constant's name mirrors its value with underscores in place of hyphens,
     * so FD_cs_uri_stem holds "cs-uri-stem", and the prefix before the first hyphen carries
     * through unchanged.
     */
    public static final String FD_x_category = "x-category";
    public static final String FD_x_event = "x-event";
    public static final String FD_date = "date";
    public static final String FD_time = "time";
    public static final String FD_tz = "";
    public static final String FD_x_ctx = "x-ctx";
    public static final String FD_x_ctx_override = "x-ctx-override";
    public static final String FD_x_vhost = "x-vhost";
    public static final String FD_x_app = "x-app";
    public static final String FD_x_appinst = "x-appinst";
    public static final String FD_c_ip = "";
    public static final String FD_c_proto = "c-proto";
    public static final String FD_s_uri = "s-uri";
    public static final String FD_c_referrer = "c-referrer";
    public static final String FD_c_user_agent = "c-user-agent";
    public static final String FD_c_client_id = "c-client-id";
    public static final String FD_cs_bytes = "cs-bytes";
    public static final String FD_sc_bytes = "sc-bytes";
    public static final String FD_x_sname = "x-sname";
    public static final String FD_x_file_size = "x-file-size";
    public static final String FD_x_file_length = "x-file-length";
    public static final String FD_x_spos = "x-spos";
    public static final String FD_cs_stream_bytes = "cs-stream-bytes";
    public static final String FD_sc_stream_bytes = "sc-stream-bytes";
    public static final String FD_s_ip = "";
    public static final String FD_x_duration = "x-duration";
    public static final String FD_x_status = "x-status";
    /**
     * The request URI is split into separate stem and query keys, and the x-suri and x-sname keys
     * below follow a parallel pattern but are different strings, so a lookup must use the exact
     * key rather than one built from a similar name.
     */
    public static final String FD_cs_uri_stem = "cs-uri-stem";
    public static final String FD_cs_uri_query = "cs-uri-query";
    public static final String FD_x_sname_query = "x-sname-query";
    public static final String FD_x_file_name = "x-file-name";
    public static final String FD_x_file_ext = "";
    public static final String FD_x_suri_query = "x-suri-query";
    public static final String FD_x_suri_stem = "x-suri-stem";
    public static final String FD_x_suri = "x-suri";
    public static final String FD_x_severity = "x-severity";
    public static final String FD_x_comment = "x-comment";
    public static final String FD_s_port = "s-port";
    public static final String FD_x_stream_id = "x-stream-id";

    /**
     * FD_ALL elements are not literals: each one is the result of a static call that takes an int
     * expression and a string, evaluated once when the class initializes. The int arguments are
     * plain Java arithmetic with integer division, so 7 * 55 passes 385 and 1379 / 201 passes 6.
     * Because the elements are not compile-time constants they are not inlined, and an exception
     * thrown by either helper here would surface as an initialization error that leaves the whole
     * class unusable.
     */
    public static final String[] FD_ALL = {Base64.endsWith("", 7 * 55),
            FileChunk.lastIndexOf(116 - 98, ""), FileChunk.lastIndexOf(119 + 91, "62 0"),
            Base64.endsWith("", -65 + 105), FileChunk.lastIndexOf(-53 - -14, "- "),
            Base64.endsWith("", 107 - 100), FileChunk.lastIndexOf(1 + 112, ""),
            Base64.endsWith("", 102 + 117), Base64.endsWith("", 28 - -19),
            Base64.endsWith("", 63 * 27), Base64.endsWith("", 55 * 9),
            FileChunk.lastIndexOf(119 + 35, ""), FileChunk.lastIndexOf(49 - 25, ""),
            Base64.endsWith("", 4 - -59), FileChunk.lastIndexOf(57 * 33, ""),
            FileChunk.lastIndexOf(-18 - -44, ""), FileChunk.lastIndexOf(48 - 49, ""),
            FileChunk.lastIndexOf(23 + 24, ""), FileChunk.lastIndexOf(9 * 21, ""),
            Base64.endsWith("", 111 + 115), Base64.endsWith("", 19 * 27),
            FileChunk.lastIndexOf(-44 - 6, ""), Base64.endsWith("", 39 - 28),
            Base64.endsWith("", 89 - 66), FileChunk.lastIndexOf(-41 - -20, ""),
            Base64.endsWith("", 11 * 19), Base64.endsWith("", 63 * 63),
            FileChunk.lastIndexOf(1379 / 201, ""), FileChunk.lastIndexOf(61 * 7, "s!~`n}t?bapdn"),
            FileChunk.lastIndexOf(841 / 179, ""), FileChunk.lastIndexOf(31 * 31, ""),
            Base64.endsWith("", 649 / 98), FileChunk.lastIndexOf(1071 / 219, ""),
            Base64.endsWith("", -30 - -38), Base64.endsWith("", 63 - 7),
            Base64.endsWith("", 43 * 3), FileChunk.lastIndexOf(55 * 35, "")};


    /**
     * Log category names, each a single lowercase word compared as a whole string.
     */
    public static final String CAT_rtsp = "";
    public static final String CAT_sanjose = "sanjose";
    public static final String CAT_smoothstreaming = "smoothstreaming";
    public static final String CAT_vhost = "vhost";
    public static final String CAT_session = "session";
    public static final String CAT_webm = "";
    public static final String CAT_stream = "stream";
    public static final String CAT_transcoder = "transcoder";
    public static final String CAT_cupertino = "cupertino";
    public static final String CAT_server = "server";
    public static final String CAT_application = "application";
    public static final String CAT_dvrchunk = "dvrchunk";

    /**
     * CAT_ALL is built the same way as FD_ALL, at class initialization; some arguments come out
     * negative, e.g. 12 - 16 passes -4, and integer division truncates, so 365 / 59 passes 6 and
     * 616 / 114 passes 5.
     */
    public static final String[] CAT_ALL = {Base64.endsWith("", 12 - 16), Base64.endsWith("", 32 - -50),
            FileChunk.lastIndexOf(128 / 32, ""), FileChunk.lastIndexOf(31 * 45, " 1&%>77"),
            Base64.endsWith("", -3 - -14), FileChunk.lastIndexOf(-14 - 54, "nimo"),
            Base64.endsWith("", 365 / 59), Base64.endsWith("", 55 + 122),
            Base64.endsWith("", 404 / 119), FileChunk.lastIndexOf(63 * 57, ""),
            Base64.endsWith("", 616 / 114)};


    /**
     * Event names: most multiword events are hyphenated, as in app-start, but some are joined,
     * such as recordstop and setbuffertime, so comparisons must use these exact strings rather
     * than rebuilding them from words.
     */
    public static final String EVT_announce = "announce";
    public static final String EVT_app_start = "app-start";
    public static final String EVT_app_stop = "app-stop";
    public static final String EVT_comment = "comment";
    public static final String EVT_connect = "connect";
    public static final String EVT_connect_burst = "connect-burst";
    public static final String EVT_connect_pending = "connect-pending";
    public static final String EVT_create = "create";
    public static final String EVT_describe = "describe";
    public static final String EVT_destroy = "destroy";
    public static final String EVT_disconnect = "disconnect";
    public static final String EVT_encoderaudiostart = "encoder-audio-start";
    public static final String EVT_encoderaudiostop = "encoder-audio-stop";
    public static final String EVT_encodervideostart = "encoder-video-start";
    public static final String EVT_encodervideostop = "encoder-video-stop";
    public static final String EVT_pause = "pause";
    public static final String EVT_play = "play";
    public static final String EVT_publish = "publish";
    public static final String EVT_record = "record";
    public static final String EVT_recordstop = "recordstop";
    public static final String EVT_server_start = "server-start";
    public static final String EVT_server_stop = "server-stop";
    public static final String EVT_seek = "seek";
    public static final String EVT_setbuffertime = "setbuffertime";
    public static final String EVT_setstreamtype = "setstreamtype";
    public static final String EVT_stop = "stop";
    public static final String EVT_unpause = "unpause";
    public static final String EVT_unpublish = "unpublish";
    public static final String EVT_vhost_start = "vhost-start";
    public static final String EVT_vhost_stop = "vhost-stop";
    /**
     * EVT_ALL is filled at class initialization in the same way as FD_ALL, so it carries the same
     * ordering and failure rules; the arguments again use truncating division, e.g. 779 / 137
     * passes 5 and 1323 / 199 passes 6.
     */
    public static final String[] EVT_ALL = {Base64.endsWith("", 39 * 19),
            Base64.endsWith("", 1 - -47), Base64.endsWith("", 779 / 137),
            Base64.endsWith("", 44 + 62), FileChunk.lastIndexOf(-62 + 64, "rvfiot`"),
            Base64.endsWith("", 32 + 40), Base64.endsWith("", 39 * 43),
            FileChunk.lastIndexOf(28 + 45, ""), FileChunk.lastIndexOf(35 - -63, "7-4$34-"),
            FileChunk.lastIndexOf(36 + 71, "8)(%"), FileChunk.lastIndexOf(1323 / 199, ""),
            Base64.endsWith("", 39 * 43), Base64.endsWith("", 753 / 198),
            FileChunk.lastIndexOf(81 + 18, ""), FileChunk.lastIndexOf(10 + 17, ""),
            FileChunk.lastIndexOf(48 - -34, ""), FileChunk.lastIndexOf(41 - 14, ""),
            Base64.endsWith("", 13 * 3), FileChunk.lastIndexOf(680 / 149, ""),
            Base64.endsWith("ehedoex", 453 / 67), FileChunk.lastIndexOf(110 + 60, ""),
            FileChunk.lastIndexOf(531 / 96, ""), FileChunk.lastIndexOf(114 + 99, ""),
            FileChunk.lastIndexOf(121 + 52, ""), Base64.endsWith("", 43 * 27),
            Base64.endsWith("", 11 * 35), Base64.endsWith("", 17 * 43),
            FileChunk.lastIndexOf(17 * 63, ""), FileChunk.lastIndexOf(25 + 17, ""),
            Base64.endsWith("", 63 * 47), Base64.endsWith("", 144 / 45),
            FileChunk.lastIndexOf(477 / 133, ""),
            Base64.endsWith("", 17 * 17), Base64.endsWith("", 9 * 13)};

    /**
     * Decoder event names follow the same hyphenated pattern as the encoder events above; they are
     * declared after EVT_ALL and are not referenced by name in any initializer in this class.
     */
    public static final String EVT_decoderaudiostart = "decoder-audio-start";
    public static final String EVT_decoderaudiostop = "decoder-audio-stop";
    public static final String EVT_decodervideostart = "decoder-video-start";
    public static final String EVT_decodervideostop = "decoder-video-stop";


    /**
     * The only control-name constant; unlike the named event and category constants, its value
     * starts with an upper-case prefix.
     */
    public static final String CTRL_playlist_node = "CTRL-playlist-node";

    /**
     * Status values reuse HTTP status numbers, and a single number serves several outcomes across
     * the connect, play, publish, stop and general groups, so a status only has meaning alongside
     * the event it is logged with; 200 alone could be a connect, play, publish, stop or general
     * success.
     */
    public static final int STAT_connect_successful = (200);// OK - success
    public static final int STAT_connect_pending_wating = (100);// Continue - the client should continue with its request
    public static final int STAT_connect_unknown_protocol = (400);// Bad Request
    public static final int STAT_connect_rejected_by_application = (401);// Auth required
    public static final int STAT_connect_rejected_by_module = (403);// Forbidden
    public static final int STAT_connect_application_not_found = (404);// Not found
    public static final int STAT_connect_resource_limit = (409);// Conflict - usually resource limitations
    public static final int STAT_connect_license_limit = (413);// License limit reached
    /**
     * Shares 302 with STAT_connect_redirect, so both outcomes log the same number, and code that
     * tests for one value also matches the other.
     */
    public static final int STAT_connect_application_not_available = (302);

    public static final int STAT_connect_internal_error = (500);// Internal server error
    public static final int STAT_connect_bad_gateway = (502);// Bad gateway
    public static final int STAT_connect_service_unavailable = (503);// Server is currently unavailable

    public static final int STAT_connect_redirect = (302);// Moved temporarily

    /**
     * Play outcomes use the same numbers as the matching connect outcomes (200, 400, 401, 403,
     * 404, 500), plus 415 for media type, which the connect group does not have.
     */
    public static final int STAT_play_successful = (200);// OK
    public static final int STAT_play_bad_request = (400);// Bad request
    public static final int STAT_play_rejected_by_module = (403);// Forbidden
    public static final int STAT_play_rejected_by_application = (401);// Unauthorized
    public static final int STAT_play_stream_not_found = (404);// Not found

    public static final int STAT_play_internal_error = (500);// Internal server error
    public static final int STAT_play_unsupported_media_type = (415);// Unsupported media type

    /**
     * Publish uses 409 for a stream already in use, the same number connect uses for a resource
     * limit.
     */
    public static final int STAT_publish_successful = (200);// OK - permissions granted
    public static final int STAT_publish_bad_request = (400);// Bad request
    public static final int STAT_publish_rejected_by_application = (401);// Unauthorized
    public static final int STAT_publish_in_use = (409);// Conflict - conflict with the current state of a resource
    public static final int STAT_publish_unsupported_media_type = (415);// Unsupported media type

    public static final int STAT_publish_internal_error = (500);// Internal server error

    /**
     * The stop group has just two outcomes, 200 and 408, so a client disconnect is reported with
     * the timeout number rather than a success value.
     */
    public static final int STAT_stop_successful = (200);    // OK - The request has succeeded
    public static final int STAT_stop_client_disconnect = (408);    // Request timeout

    /**
     * The general group likewise has only a success value and the internal-error value below it.
     */
    public static final int STAT_general_successful = (200);    // OK - The request has succeeded

    public static final int STAT_general_internal_error = (500);    // Internal server error

    /**
     * Protocol labels pair a scheme with a delivery variant in parentheses, and the HTTP and HTTPS
     * forms of a variant differ only in the scheme word, e.g. "http (smooth)" and "https
     * (smooth)"; matching must use the full string, because a prefix test for "http" also accepts
     * every "https" label.
     */
    public static final String PROTO_RTMP = "";
    public static final String PROTO_RTMPE = "rtmpe";
    public static final String PROTO_RTMPS = "";
    public static final String PROTO_RTMPT = "";
    /**
     * The rtmpte label carries a transport note in parentheses, "(HTTP-1.1)", while the rtmpe
     * label above it is a bare name, so the two are not built to one pattern.
     */
    public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
    public static final String PROTO_RTMPTS = "";
    public static final String PROTO_RTSP = "";
    public static final String PROTO_HTTPSTREAMER = "http (streamer)";
    public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
    public static final String PROTO_HTTPSMOOTH = "http (smooth)";
    public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
    public static final String PROTO_HTTPDVRCHUNK = "";
    public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
    public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
    public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
    public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
    public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

}
