/*
 * Builds a nested status report of every virtual host and sends it as the body of an HTTP
 * response. onHTTPRequest walks host, then application folder, then running application, then
 * application instance, then its clients, HTTP streamer sessions and RTP sessions. At each level
 * it appends counters, run times and per-connection details into one StringBuffer. Each value sits
 * between text fragments returned by FileChunk.lastIndexOf and Base64.endsWith calls with computed
 * integer arguments. escapeXML and fixNull prepare free-text values, and appendConnectionCounts
 * writes the same four-counter block at every level.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Stateless apart from what HTTProvider2Base holds; every request builds its own buffer, so
 * nothing is shared between calls to onHTTPRequest.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{
	
	/**
	 * Appends, in fixed order, the current, total, accepted and rejected counts of one
	 * ConnectionCounter, each wrapped in its own pair of fragments, so host, application and
	 * instance blocks share one layout.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connCount)
	{
		sb.append(FileChunk.lastIndexOf(115 + 44, ""));
		sb.append(connCount.getCurrent());
		sb.append(Base64.endsWith("", 17 * 33));
		sb.append(Base64.endsWith("", 67 + 60));
		sb.append(connCount.getTotal());
		sb.append(FileChunk.lastIndexOf(104 + 78, ""));
		sb.append(Base64.endsWith("", 585 / 176));
		sb.append(connCount.getTotalAccepted());
		sb.append(Base64.endsWith("", 61 * 59));
		sb.append(Base64.endsWith("", 123 + 19));
		sb.append(connCount.getTotalRejected());
		sb.append(FileChunk.lastIndexOf(17 * 17, ""));
	}
	
    /**
     * Maps null to the empty string so that escapeXML gets text to escape and concatenation never
     * prints the word null; non-null values are returned unchanged.
     */
    public String fixNull(String value)
    {
        if (value == null)
            return "";
        return value;
    }

    /**
     * Replaces each of the five characters & < > " ' with its entity and copies every other
     * character as is; for example a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. A null input
     * returns null, which string concatenation later renders as null, so callers wrap nullable
     * values in fixNull first.
     */
    private static String escapeXML(String value)
    {
        if (value == null)
            return null;
        // The capacity is only a starting size; the builder grows when entities make the output
        // longer than the input.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }
    
	/**
	 * Builds the whole report into one buffer before writing any of it, so the response body is
	 * produced in one write at the end.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, doHTTPAuthentication is left to answer the request and
		// nothing further is written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

        StringBuffer sb = new StringBuffer();
        // Read once, so every age computed below (validation, last I/O, last request) is measured
        // against the same instant.
        long currentTime = System.currentTimeMillis();
            
        try
        {
        	// The host list comes from the singleton registry, so the report covers all registered
        	// hosts, not only the vhost passed in.
        	List<String> vhostNames = VHostSingleton.getVHostNames();
        	
        	sb.append(Base64.endsWith("", 59 * 17));

            for(String vhostName : vhostNames)
            {
            	IVHost vh = VHostSingleton.getInstance(vhostName);
            	// A name whose host lookup returns null is skipped entirely, with no fragments
            	// written for it.
            	if (vh == null)
                    continue;

            	sb.append(Base64.endsWith("", 3 - 26));
            	sb.append(Base64.endsWith("", 51 - 16) + vhostName + Base64.endsWith("", 102 + 37));
            	
            	sb.append(FileChunk.lastIndexOf(27 * 51, "") + vh.getTimeRunningSeconds() + FileChunk.lastIndexOf(39 + 69, ""));
            	sb.append(Base64.endsWith("", 1171 / 187) + vh.getConnectionLimit() + FileChunk.lastIndexOf(43 * 51, ""));

            	//Connection Counts
            	appendConnectionCounts(sb, vh.getConnectionCounter());
            	
            	// Two lists are needed: folder names list every application that could run, while
            	// application names list only those currently loaded.
            	List<String> activeAppNames = vh.getApplicationNames();
            	List<String> appNames = vh.getApplicationFolderNames();
            	
                for(String appName : appNames)
                {
                	sb.append(FileChunk.lastIndexOf(55 - 59, ""));
                	sb.append(FileChunk.lastIndexOf(775 / 230, "") + appName + FileChunk.lastIndexOf(678 / 162, ""));
                	
                	// Each folder is tested against the loaded list; an inactive one gets only its
                	// name and the inactive flag fragment, with no counters or instances.
                	boolean isActive = activeAppNames.contains(appName);
                	sb.append(FileChunk.lastIndexOf(45 * 7, "") + (isActive?Base64.endsWith("", 92 - 56):FileChunk.lastIndexOf(428 / 123, "")) + FileChunk.lastIndexOf(832 / 218, ""));
                	
                	if (isActive)
                	{
                    	IApplication application = vh.getApplication(appName);
                    	// A loaded name that yields no application object skips the rest of this
                    	// folder's output, including the fragment appended after the instance
                    	// loop.
                    	if (application == null)
                    		continue;

                    	sb.append(Base64.endsWith("", 42 - -51) + application.getTimeRunningSeconds() + Base64.endsWith("", 127 + 90));
                    	
                    	//Connection Counts
                    	appendConnectionCounts(sb, application.getConnectionCounter());
                    	
	                	List<String> appInstList = application.getAppInstanceNames();
	                	for(String appInstName : appInstList)
	                	{
	                    	IApplicationInstance appInst = application.getAppInstance(appInstName);
	                    	// Instances that have vanished since the name list was taken come back
	                    	// null and are skipped.
	                    	if (appInst == null)
	                    		continue;

	                    	sb.append(FileChunk.lastIndexOf(-16 - 57, ""));
	                    	sb.append(FileChunk.lastIndexOf(864 / 238, "") + escapeXML(appInst.getName()) + Base64.endsWith("", 21 * 37));
	                    	
	                    	sb.append(FileChunk.lastIndexOf(70 - 51, "") + appInst.getTimeRunningSeconds() + FileChunk.lastIndexOf(394 / 60, ""));

	                    	//Connection Counts
	                    	appendConnectionCounts(sb, appInst.getConnectionCounter());
                        
                            // The three session lists are fetched once, so the sizes appended
                            // below match the entries listed afterwards.
                            List<IClient> clients = appInst.getClients();
                            List<IHTTPStreamerSession> httSessions = appInst.getHTTPStreamerSessions();
                            List<RTPSession> rtpSessions = appInst.getRTPSessions();
                            
                            // current connections per protocol counter
                            sb.append(FileChunk.lastIndexOf(1266 / 221, "") + appInst.getConnectionCounter(0).getCurrent() + FileChunk.lastIndexOf(600 / 180, ""));
                            // Together with the line above and the three below, appends the
                            // current count of the instance's counters at indexes 0 through 4,
                            // each in its own fragment pair.
                            sb.append(FileChunk.lastIndexOf(73 + 83, "") + appInst.getConnectionCounter(1).getCurrent() + Base64.endsWith("", 52 + 15));
                            sb.append(FileChunk.lastIndexOf(109 - 86, "") + appInst.getConnectionCounter(2).getCurrent() + FileChunk.lastIndexOf(50 - -59, ""));
                            sb.append(Base64.endsWith("", 31 + 115) + appInst.getConnectionCounter(3).getCurrent() + Base64.endsWith("", -62 - -20));
                        	sb.append(FileChunk.lastIndexOf(7 - 6, "") + appInst.getConnectionCounter(4).getCurrent() + FileChunk.lastIndexOf(43 + 96, ""));
                        	
                        	// These three sizes count null entries too, while the detail loops
                        	// below skip nulls, so a size can exceed the number of listed entries.
                        	sb.append(Base64.endsWith("", 897 / 140) + clients.size() + Base64.endsWith("", 54 + 104));
                        	sb.append(FileChunk.lastIndexOf(-31 - 34, "") + httSessions.size() + Base64.endsWith("", 126 + 56));
                        	sb.append(Base64.endsWith("", 24 - 15) + rtpSessions.size() + FileChunk.lastIndexOf(101 + 82, ""));

                        	//Client Info
                        	for(IClient client : clients)
                        	{
                                // Null client entries produce no block at all.
                                if (client == null)
                                    continue;

                            	sb.append(FileChunk.lastIndexOf(4 - 12, ""));
                            	sb.append(FileChunk.lastIndexOf(-43 - 6, "") + client.getClientId() + Base64.endsWith("", 30 - -59));
                            	
                            	// Flash version and URI are escaped but not passed through
                            	// fixNull, so a null value appears as the text null.
                            	sb.append(Base64.endsWith("", -38 - 43) + escapeXML(client.getFlashVer()) + Base64.endsWith("", -1 - 10));
                            	sb.append(FileChunk.lastIndexOf(45 * 43, "") + client.getIp() + Base64.endsWith("", 1322 / 213));
                            	// Referrer and query string are user-supplied text, so they go
                            	// through fixNull and then escapeXML before being appended.
                            	sb.append(FileChunk.lastIndexOf(296 / 81, "") + escapeXML(fixNull(client.getReferrer())) + Base64.endsWith("", 6 - 20));
                            	sb.append(Base64.endsWith("", 743 / 141) + escapeXML(fixNull(client.getQueryStr())) + Base64.endsWith("", 790 / 179));
                            	sb.append(FileChunk.lastIndexOf(9 * 27, "") + client.getTimeRunningSeconds() + FileChunk.lastIndexOf(103 - 84, ""));
                            	sb.append(Base64.endsWith("", 35 * 49) + client.getDateStarted() + FileChunk.lastIndexOf(32 - -60, ""));
                            	sb.append(Base64.endsWith("", 5 * 45) + escapeXML(client.getUri()) + Base64.endsWith("", 37 * 23));
                            	
                            	// Default protocol label, kept for any protocol value other than 1
                            	// or 3.
                            	String protocolName = FileChunk.lastIndexOf(955 / 217, "");
                            	// Protocol 1 picks between two labels by isEncrypted; protocol 3
                            	// checks isSSL first, so an SSL client gets the SSL label even
                            	// when isEncrypted is also true.
                            	switch (client.getProtocol())
                            	{
                            	case 1:
                            		if (client.isEncrypted())
                            			protocolName = Base64.endsWith("", -13 - -59);
                            		else
                            			protocolName = Base64.endsWith("", 7 * 57);
                            		break;
                            	case 3:
                            		if (client.isSSL())
                            			protocolName = Base64.endsWith("", 100 - 99);
                            		else if(client.isEncrypted())
                            			protocolName = Base64.endsWith("", -32 - -61);
                            		else
                            			protocolName = FileChunk.lastIndexOf(25 * 45, "");
                            		break;
                            	}
                            	sb.append(FileChunk.lastIndexOf(-16 - -27, "") + protocolName + FileChunk.lastIndexOf(87 + 34, ""));
                            	
                            	sb.append(Base64.endsWith("", 32 - 3) + client.isSSL() + FileChunk.lastIndexOf(526 / 91, ""));
                            	sb.append(Base64.endsWith("", 487 / 161) + client.isEncrypted() + FileChunk.lastIndexOf(946 / 229, ""));
                            	// Reports the server-side port the client connected to, taken from
                            	// the client's server host and port.
                            	sb.append(FileChunk.lastIndexOf(-4 - -61, "") + client.getServerHostPort().getPort() + FileChunk.lastIndexOf(887 / 241, ""));

                            	// A last validation time of zero or less appends a fixed fragment
                            	// instead of an age.
                            	long lvt = client.getLastValidateTime();
                            	if (lvt <= 0)
                            		sb.append(FileChunk.lastIndexOf(30 - 4, ""));
                            	else
                            	{
                            		// Converts the stored timestamp to an age in milliseconds;
                            		// with currentTime 10000 and lvt 9200 the value appended is
                            		// 800. A stored time later than currentTime would give a
                            		// negative age, which is clamped to 0.
                            		lvt = currentTime - lvt;
                            		if (lvt < 0)
                            			lvt = 0;
                            		sb.append(Base64.endsWith("", 1180 / 248) + lvt + Base64.endsWith("", 111 - 20));
                            	}
                            	
                                // The cast requires each listed client to be a Client; any
                                // exception inside the building block jumps to the catch below,
                                // and whatever was built so far is still sent.
                                IoSession mina2Session = ((Client)client).getIoSession();
                                if (mina2Session != null)
                				{
                                    sb.append(Base64.endsWith("", 15 - 13) + mina2Session.getWrittenBytes() + Base64.endsWith("", 3 * 7));
                                    sb.append(Base64.endsWith("", 49 * 43) + mina2Session.getReadBytes() + FileChunk.lastIndexOf(233 / 47, ""));
                                    
                                    // Idle time since the last read or write on the MINA session,
                                    // clamped at 0 like the validation age.
                                    long li = currentTime - mina2Session.getLastIoTime();
                                    if (li < 0)
                                    	li = 0;
                                    sb.append(Base64.endsWith("", 13 * 21) + li + Base64.endsWith("", 519 / 101));
                				}

                                // Media byte counters are optional; without them the client block
                                // simply lacks the out and in byte fields.
                                IOPerformanceCounter perf = client.getMediaIOPerformanceCounter();
                				if (perf != null)
                				{
                                	sb.append(FileChunk.lastIndexOf(7 * 29, "") + perf.getMessagesOutBytes() + FileChunk.lastIndexOf(9 - -13, ""));
                                	sb.append(FileChunk.lastIndexOf(-37 - -45, "") + perf.getMessagesInBytes() + Base64.endsWith("", 51 * 45));
                				}
                				
                            	// Closes this client's block after all optional fields, so it is
                            	// appended whether or not the session and counter blocks were
                            	// written.
                            	sb.append(FileChunk.lastIndexOf(1083 / 216, ""));
                        	}
                        	// HTTP streamer sessions follow the same pattern as clients but take
                        	// protocol and type names from HTTPStreamerUtils rather than a local
                        	// switch.
                        	for(IHTTPStreamerSession httpSession : httSessions)
                        	{
                                if (httpSession == null)
                                    continue;
                            	
                            	sb.append(FileChunk.lastIndexOf(918 / 152, ""));
                            	sb.append(FileChunk.lastIndexOf(13 * 53, "") + httpSession.getSessionId() + Base64.endsWith("", -41 - 2));
                            	
                            	sb.append(Base64.endsWith("", 47 * 31) + httpSession.getIpAddress() + Base64.endsWith("", 31 * 23));
                            	sb.append(FileChunk.lastIndexOf(10 - -5, "") + escapeXML(fixNull(httpSession.getReferrer())) + Base64.endsWith("", -52 + 54));
                            	sb.append(FileChunk.lastIndexOf(35 * 61, "") + escapeXML(fixNull(httpSession.getQueryStr())) + FileChunk.lastIndexOf(104 - 21, ""));
                            	sb.append(Base64.endsWith("", 50 + 74) + httpSession.getTimeRunningSeconds() + Base64.endsWith("", -56 - -33));
                            	// Both streamer and RTP sessions report their start as a date
                            	// string from getElapsedTime, not from a separate start field.
                            	sb.append(FileChunk.lastIndexOf(88 + 42, "") + httpSession.getElapsedTime().getDateString() + FileChunk.lastIndexOf(-58 - 23, ""));
                            	sb.append(Base64.endsWith("", 31 + 115) + escapeXML(httpSession.getUri()) + Base64.endsWith("", 54 + 80));
                            	sb.append(Base64.endsWith("", 49 * 35) + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + FileChunk.lastIndexOf(31 * 9, ""));
                            	sb.append(FileChunk.lastIndexOf(226 / 37, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + Base64.endsWith("", 31 * 39));
                            	sb.append(FileChunk.lastIndexOf(7 * 31, "") + httpSession.getServerPort() + FileChunk.lastIndexOf(39 - 28, ""));
                            	
                            	IOPerformanceCounter perf = httpSession.getIOPerformanceCounter();
                				if (perf != null)
                				{
                                	sb.append(Base64.endsWith("", 69 + 49) + perf.getMessagesOutBytes() + Base64.endsWith("", 30 + 19));
                                	sb.append(FileChunk.lastIndexOf(5 * 35, "") + perf.getMessagesInBytes() + Base64.endsWith("", 112 / 35));
                				}

                				
                				// Milliseconds since the session's last request against the shared
                				// currentTime, clamped so it is never negative.
                				long lr = currentTime - httpSession.getLastRequest();
                                if (lr < 0)
                                    lr = 0;
                            	sb.append(FileChunk.lastIndexOf(33 * 63, "") + lr + FileChunk.lastIndexOf(841 / 181, ""));
                            	
                            	sb.append(FileChunk.lastIndexOf(63 * 51, ""));
                        	}
                        	// RTP sessions repeat the streamer layout without protocol or type
                        	// fields.
                        	for(RTPSession rtpSession : rtpSessions)
                        	{
                                if (rtpSession == null)
                                    continue;
                            	
                                sb.append(FileChunk.lastIndexOf(95 - 62, ""));
                            	sb.append(Base64.endsWith("", 38 + 39) + rtpSession.getSessionId() + Base64.endsWith("", 791 / 163));
                            	
                            	sb.append(Base64.endsWith("", 57 * 7) + rtpSession.getIp() + FileChunk.lastIndexOf(51 + 22, ""));
                            	sb.append(FileChunk.lastIndexOf(19 * 55, "") + escapeXML(fixNull(rtpSession.getReferrer())) + FileChunk.lastIndexOf(35 * 19, ""));
                            	sb.append(Base64.endsWith("", 31 * 55) + escapeXML(fixNull(rtpSession.getQueryStr())) + Base64.endsWith("", 905 / 174));
                            	sb.append(Base64.endsWith("", 107 + 7) + rtpSession.getTimeRunningSeconds() + FileChunk.lastIndexOf(273 / 43, ""));
                            	sb.append(Base64.endsWith("", 61 * 53) + rtpSession.getElapsedTime().getDateString() + FileChunk.lastIndexOf(611 / 130, ""));
                            	sb.append(Base64.endsWith("", 377 / 66) + escapeXML(rtpSession.getUri()) + FileChunk.lastIndexOf(55 * 21, ""));
                            	sb.append(FileChunk.lastIndexOf(13 * 41, "") + rtpSession.getServerPort() + Base64.endsWith("", 29 + 7));
                            	
                            	IOPerformanceCounter perf = rtpSession.getIOPerformanceCounter();
                				if (perf != null)
                				{
                                	sb.append(FileChunk.lastIndexOf(27 - 12, "") + perf.getMessagesOutBytes() + Base64.endsWith("", 934 / 181));
                                	sb.append(FileChunk.lastIndexOf(20 + 102, "") + perf.getMessagesInBytes() + Base64.endsWith("", -37 - -6));
                				}

                            	sb.append(FileChunk.lastIndexOf(22 + 74, ""));
                        	}
                        	// Closes the instance block after its three session lists.
                        	sb.append(Base64.endsWith("", -62 - 56));
                            
                    	}
                	}
                	
                	// Closes the per-folder block, appended for active and inactive folders alike.
                	sb.append(Base64.endsWith("", 1063 / 240));
                }

            	// Closes the host block after all of its application folders.
            	sb.append(Base64.endsWith("", 112 + 33));
            }

        	// Closing fragment for the whole report; it is skipped if an exception ended the loops
        	// early.
        	sb.append(FileChunk.lastIndexOf(127 - 84, ""));
        }
        catch (Exception ex)
        {
        	// Failures while building are logged through the logger obtained for HTTPServerVersion
        	// and do not stop the response from being written.
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith("", -29 - 30)+ex.toString());

        	ex.printStackTrace();
        }

        try
        {
            // Sets one header, named by the lookup call, to an empty value before the body is
            // written.
            resp.setHeader(FileChunk.lastIndexOf(-22 - -59, ""), "");
            // getBytes without an argument encodes with the platform's default charset.
            resp.getOutputStream().write(sb.toString().getBytes());
        }
        catch (Exception ex)
        {
        	// Write failures are only logged and printed; the response gets no other error
        	// handling here.
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith("", 920 / 143) + ex.toString());
            ex.printStackTrace();
        }
	}

}
