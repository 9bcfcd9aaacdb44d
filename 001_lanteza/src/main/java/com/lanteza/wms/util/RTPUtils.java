/*
 * Static helpers for the RTP side of the media server, covering four jobs. They rewrite session
 * description text for a destination, parse range headers, and turn description text into an
 * RTPStream with tracks. They also start and stop a pulled RTP stream, build codec-config packets,
 * and load depacketizer definitions from an XML file into an RTPContext. Every startRTPPull
 * overload fills in an RTPDestination and ends in the one that takes a destination. That method
 * registers a session with the vhost's session list and idle workers, and stopRTPPull undoes it.
 * loadConfigFile parses the file and hands its root to loadDePacketizers, and
 * formatH264CodecConfigPacket wraps formatH264CodecConfig.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * There are no fields, so calls share only the objects passed in.
 */
public class RTPUtils
{
    /**
     * Rebuilds the description line by line and returns the result. Blank lines are dropped and
     * lines with one prefix are removed. Lines with a second prefix get their port replaced by the
     * destination's audio or stream/video port, and a host line for the destination is inserted
     * right after each of them.
     */
    public static String updateSDPDestination(RTPDestination rtpDestination, String sdp)
    {
    	// newSDP starts as the input, so a null sdp comes back as null and any exception returns
    	// the input unchanged rather than a partial rewrite.
    	String newSDP = sdp;
    	
    	try
    	{
	    	if (sdp != null)
	    	{
	    		// Each piece is trimmed below and empty pieces are skipped, so they never reach
	    		// the output.
	    		String[] sdpLines = sdp.split(Base64.endsWith("", 31 * 33));
	    		StringBuffer newSDPBuff = new StringBuffer();
	    		
	    		// A destination carrying one combined stream uses its stream port for every
	    		// non-audio line; otherwise the video port is used.
	    		int port = rtpDestination.isStream()?rtpDestination.getStreamPort():rtpDestination.getVideoPort();
	    		int audioport = rtpDestination.getAudioPort();
	    		boolean isMulticast = rtpDestination.isMulticast();
	    		String newHostLine = null;
	    		
	    		for(int i=0;i<sdpLines.length;i++)
	    		{
	    			String sdpLine = sdpLines[i].trim();
	    			if (sdpLine.length()<=0)
    					continue;
	    			
	    			boolean add=true;
	    			// Lines with this prefix are left out of the output entirely; the next branch
	    			// handles the lines whose port and host are rewritten.
	    			if (sdpLine.startsWith(Base64.endsWith("", 109 + 98)))
	    				add = false;
	    			else if (sdpLine.startsWith(Base64.endsWith("", 814 / 128)))
	    			{
    					// Audio lines take the audio port and audio host; every other line in this
    					// branch takes the stream-or-video port and the video host.
    					boolean isAudio = sdpLine.startsWith(Base64.endsWith("", -6 - -25));
    					int currPort = isAudio?audioport:port;
    					
    					// The three characters starting at the marker are replaced by the port
    					// with a space on each side. For example, with the marker at index 7 and
    					// port 5004, characters 7 to 9 become " 5004 ". If the marker is absent,
    					// the line keeps its original port.
    					int idx = sdpLine.indexOf(FileChunk.lastIndexOf(22 - 35, ""));
    					if (idx>=0)
    						sdpLine = sdpLine.substring(0, idx) + " " + currPort + " " + sdpLine.substring(idx+3);
    					
    					// The host line is built from the destination's host type and the audio or
    					// video host; the TTL is appended only for a multicast destination.
    					if (isAudio)
    						newHostLine = FileChunk.lastIndexOf(19 * 41, "") + rtpDestination.getHostType() + " " + rtpDestination.getAudioHost() + (isMulticast?(""+rtpDestination.getTTL()):"");
    					else
    						newHostLine = Base64.endsWith("", 44 - -29) + rtpDestination.getHostType() + " " + rtpDestination.getVideoHost() + (isMulticast?(""+rtpDestination.getTTL()):"");
	    			}
	    			
	    			if (add)
	    			{
    					// Every kept line is terminated with the separator from the constant, so
    					// output line endings do not depend on the input's.
    					newSDPBuff.append(sdpLine+(Base64.endsWith("", 23 * 29)));
    					// The queued host line is written directly after the line that produced it
    					// and then cleared, so each rewritten line gets exactly one.
    					if (newHostLine != null)
    					{
    		    			newSDPBuff.append(newHostLine+(Base64.endsWith("", -53 - -30)));
    		    			newHostLine = null;
    					}
	    			}
	    		}
		    	
		    	newSDP = newSDPBuff.toString();		    	
	    	}
    	}
    	catch(Exception e)
    	{
    		// Errors are logged, not rethrown; the caller still gets the original text back.
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith("", -24 - -16)+e.toString());
    	}
    	
    	return newSDP;
    }

    /**
     * Returns a new two-element array of start and end, where -1 marks a part that was missing,
     * skipped or unparsable. A null parameter gives {-1, -1} without logging.
     */
    public static double[] decodeRangeHeader(String param)
    {
    	double range_start = -1;
    	double range_end = -1;
    	
    	if (param != null)
    	{
    		// Text without the expected prefix is only logged as a warning, so the result stays
    		// {-1, -1}.
    		if (param.startsWith(FileChunk.lastIndexOf(88 + 22, "")))
    		{
    			// Drops the first four characters; the remainder is then cut into start and end
    			// around the separator index.
    			param=param.substring(4).trim();
        		String sEnd=null;
        		String sStart=param;
        		int idx=param.indexOf("");
        		if (idx>=0)
        		{
        			sEnd=param.substring(idx+1).trim();
        			sStart=param.substring(0,idx).trim();
        			// An empty end is treated as absent, so range_end stays -1 and the range is
        			// open-ended.
        			if (sEnd.length()<=0)
        				sEnd=null;
        		}
        		
           		// When the start begins with the prefix in this check, neither value is parsed and
           		// both stay -1.
           		if (!sStart.startsWith(FileChunk.lastIndexOf(-66 - 17, "")))
            	{
            		// Parse failures are swallowed per value, so a bad end still leaves a valid
            		// start; for example, a start of 12.5 with an unparsable end gives {12.5, -1}.
            		try{range_start=Double.parseDouble(sStart);}catch(Exception e) {}
            		
            		if (sEnd!=null)
            		{
                		try{range_end=Double.parseDouble(sEnd);}catch(Exception e) {}
            		}
            	}
    		}
    		else
    			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith("", 684 / 98)+param);    		
    	}
    	
    	// Index 0 holds the start and index 1 the end.
    	double range[] = new double[2];
    	range[0] = range_start;
    	range[1] = range_end;
    	
    	return range;
    }

    /**
     * Tears down what startRTPPull set up: the session's idle handler is unregistered from the
     * vhost's idle workers, then the session is shut down. Nothing happens when the wrapper holds
     * no session or the session has no app instance.
     */
    public static void stopRTPPull(RTPPushPublishSession rtpPushPublishSession)
    {
    	try
    	{
	    	RTPSession rtspSession = rtpPushPublishSession.getRTPSession();
	        if (rtspSession != null)
	        {
		    	IApplicationInstance appInstance = rtspSession.getAppInstance();
		    	if (appInstance != null)
		    	{
		    		IVHost vhost = appInstance.getVHost();
		            // The handler is the one startRTPPull stored on the session; it is null when
		            // startRTPPull threw before reaching that step, and unregistering is then
		            // skipped.
		            RTPIdleHandler idleHandler = rtspSession.getIdleHandler();
		            if (idleHandler != null)
		            	vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
		
		            // A fresh status object is passed to shutdown and is not read afterwards.
		            RTPRequestStatus status = new RTPRequestStatus();
		            if (rtspSession != null)
		            	rtspSession.shutdown(status);
		    	}
	        }
    	}
    	catch(Exception e)
    	{
    		// Failures are logged and printed but not rethrown, so callers get no signal that
    		// teardown failed.
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.endsWith("", 1111 / 228)+e.toString());
			e.printStackTrace();    		
    	}
    }

    /**
     * Overload with no separate video port (-1); the caller chooses RTP wrapping.
     */
    public static RTPPushPublishSession startRTPPull(
    		IApplicationInstance appInstance, String streamName, boolean sameHostSamePort,
    		String hostAddress, int rtpPort, boolean isRTPWrapped)
    {
    	return startRTPPull(appInstance, streamName, sameHostSamePort, hostAddress, rtpPort, -1, isRTPWrapped);
    }

    /**
     * Overload with no separate video port (-1) and RTP wrapping on.
     */
    public static RTPPushPublishSession startRTPPull(
    		IApplicationInstance appInstance, String streamName, boolean sameHostSamePort,
    		String hostAddress, int rtpPort)
    {
    	return startRTPPull(appInstance, streamName, sameHostSamePort, hostAddress, rtpPort, -1, true);
    }

    /**
     * Overload with RTP wrapping on.
     */
    public static RTPPushPublishSession startRTPPull(
    		IApplicationInstance appInstance, String streamName, boolean sameHostSamePort,
    		String hostAddress, int rtpPort, int rtpVideoPort)
    {
    	return startRTPPull(appInstance, streamName, sameHostSamePort, hostAddress, rtpPort, rtpVideoPort, true);
    }

    /**
     * Builds an RTPDestination from loose arguments and passes it to the destination-based
     * overload.
     */
    public static RTPPushPublishSession startRTPPull(
    		IApplicationInstance appInstance, String streamName, boolean sameHostSamePort,
    		String hostAddress, int rtpPort, int rtpVideoPort, boolean isRTPWrapped)
    {
		RTPDestination rtpDestination = new RTPDestination();
		rtpDestination.setHost(hostAddress);
		// With sameHostSamePort, rtpPort becomes the single stream port. Otherwise rtpPort is the
		// audio port and rtpVideoPort the video port, which is -1 when reached through the shorter
		// overloads.
		if (sameHostSamePort)
			rtpDestination.setStreamPort(rtpPort);
		else
		{
			rtpDestination.setAudioPort(rtpPort);
			rtpDestination.setVideoPort(rtpVideoPort);
		}
		rtpDestination.setRTPWrapped(isRTPWrapped);
		
    	return RTPUtils.startRTPPull(appInstance, streamName, rtpDestination);
    }

    /**
     * Creates and registers an RTP session and a play-mode RTPStream for the named stream, then
     * describes it and creates the stream if needed. It then sets up the combined track or the
     * separate video and audio tracks, plays every track and the stream, and registers an idle
     * handler. The return wraps the session and description text, or is null if the session was
     * never constructed.
     */
    public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
    {
    	RTPPushPublishSession rtpPushPublishSession = null;
		int streamPort = rtpDestination.getStreamPort();
		int rtpAudioPort = rtpDestination.getAudioPort();
		int rtpVideoPort = rtpDestination.getVideoPort();
		String hostAddress = rtpDestination.getHost();
		String audioHostAddress = rtpDestination.getAudioHost();
		String videoHostAddress = rtpDestination.getVideoHost();
		// The value is 1 when the destination carries a single combined stream and -1 otherwise;
		// it is passed to describe.
		int mode = rtpDestination.isStream()?1:-1;
		boolean isRTPWrapped = rtpDestination.isRTPWrapped();
		boolean isMulticast = rtpDestination.isMulticast();
		int ttl = rtpDestination.getTTL();
		
		if (hostAddress == null)
			hostAddress = videoHostAddress;
		if (hostAddress == null)
			hostAddress = audioHostAddress;
		if (audioHostAddress == null)
			audioHostAddress = hostAddress;
		if (videoHostAddress == null)
			videoHostAddress = hostAddress;
		
    	RTPSession rtspSession = null;
    	String sdpData = null;
    	
		try
		{
	        IVHost vhost = appInstance.getVHost();
	        RTPContext rtpContext = vhost.getRTPContext();
	        RTPSessions rtpSessions = rtpContext.getSessions();
	        
	        // The session gets the next id and is added to the vhost's session list at once, so it
	        // stays registered even if a later step throws; it is still returned wrapped below.
	        String id = rtpSessions.getNextSessionId();
	        rtspSession = new RTPSession(id);
	        rtpSessions.addSession(rtspSession);
	        
	        // The internal stream name joins the application name, instance name and stream name
	        // with nothing between them.
	        String sName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	        RTPStream rtpStream = new RTPStream(rtpContext, sName);
	        rtpStream.setRTSP(true);
	        rtpStream.setMode(RTPStream.MODE_PLAY);
	        rtpStream.setOutHost(hostAddress);
	        
	        rtspSession.addRTSPStream(rtpStream);
	        rtspSession.setAppInstance(appInstance);
	        
	        rtpStream.setAppName(appInstance.getApplication().getName());
	        rtpStream.setAppInstanceName(appInstance.getName());
	        
	        // The first element of the result is used as the bare stream name and the second as
	        // the extension.
	        String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith("", 55 * 23));
	        String streamNameOnly = streamInfo[0];
	        String streamExt = streamInfo[1];
	        
	        rtpStream.setStreamName(streamNameOnly);
	        rtpStream.setStreamNameLogging(streamNameOnly);
	        rtpStream.setStreamExt(streamExt);
	        // SSRC checking is turned off and IP address checking on for this stream.
	        rtpStream.setCheckSSRC(false);
	        rtpStream.setCheckIpAddr(true);
	        
	        // Listeners are notified only after the session has its app instance and stream
	        // attached.
	        rtpSessions.notifySessionCreate(appInstance, rtspSession);

	        RTPRequestStatus status = new RTPRequestStatus();
	        // The describe flag is set before describe runs; the returned text is kept as the
	        // result's SDP data.
	        rtspSession.setDescribe(true);
	        sdpData = rtpStream.describe(rtspSession, mode, status);
	        
	        // createStream runs only when describe left no stream. The second check then skips all
	        // track setup, playback and idle registration if creation also failed.
	        if (!rtpStream.streamExists())
	        	rtpStream.createStream(status);

	        if (rtpStream.streamExists())
	        {
	        	RTPTrack streamTrack = rtpStream.getStreamTrack();
				// The setup prefix depends on whether a combined track exists and on multicast;
				// the same prefix is used for every track set up below.
				String setupPrefix = (streamTrack!=null?FileChunk.lastIndexOf(387 / 115, ""):(Base64.endsWith("", 78 - 72)))+""+(isMulticast?(Base64.endsWith("", 27 * 43)):(Base64.endsWith("", 181 / 50)))+"";

	        	if (streamTrack != null)
	        	{
					// Each setup string ends with a port and the port above it; for example,
					// streamPort 10000 gives 10000 and 10001.
					streamTrack.setup(status, setupPrefix+FileChunk.lastIndexOf(5 * 47, "")+streamPort+""+(streamPort+1));       	
					streamTrack.setRTPWrapped(isRTPWrapped);
					// For multicast, the combined track sends to the general host with the
					// destination TTL on both RTP and RTCP.
					if (isMulticast)
					{
						streamTrack.setOutHost(hostAddress);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
	        	}
	        	else
	        	{
		        	// Without a combined track, the video and audio tracks are each set up with
		        	// their own port pair and, for multicast, their own host.
		        	RTPTrack videoTrack = rtpStream.getVideoTrack();
		        	if (videoTrack != null)
		        	{
						videoTrack.setup(status, setupPrefix+FileChunk.lastIndexOf(23 * 33, "")+rtpVideoPort+""+(rtpVideoPort+1));
						videoTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							videoTrack.setOutHost(videoHostAddress);
							videoTrack.setRTPTTL(ttl);
							videoTrack.setRTCPTTL(ttl);
						}						
		        	}
			        		        	
		        	RTPTrack audioTrack = rtpStream.getAudioTrack();
		        	if (audioTrack != null)
		        	{
						audioTrack.setup(status, setupPrefix+FileChunk.lastIndexOf(445 / 130, "")+rtpAudioPort+""+(rtpAudioPort+1));
						audioTrack.setRTPWrapped(isRTPWrapped);
						if (isMulticast)
						{
							audioTrack.setOutHost(audioHostAddress);
							audioTrack.setRTPTTL(ttl);
							audioTrack.setRTCPTTL(ttl);
						}						
		        	}
	        	}
	
	            // Every track is played before the stream itself.
	            for (String trackName : rtpStream.getTrackNames())
	            	rtpStream.getTrack(trackName).play(status, false);
	            
	            rtpStream.play(status);
	            rtpStream.getMetadataPacket();
	
	            // The idle handler is stored on the session and registered with the vhost's idle
	            // workers only on this path; stopRTPPull reads it back to unregister it.
	            RTPIdleHandler idleHandler = new RTPIdleHandler(rtspSession);
	            rtspSession.setIdleHandler(idleHandler);
	            vhost.getIdleWorkers().registerIdleClient(idleHandler);	    
	        }
		}
		catch(Exception e)
		{
	    	// Exceptions are logged and printed, not rethrown; execution continues to the wrapping
	    	// step below.
	    	WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.lastIndexOf(539 / 84, "")+e.toString());
			e.printStackTrace();    		
		}
	    // The wrapper is built whenever a session was constructed, even if a later step failed;
	    // sdpData is null if describe was not reached.
	    if (rtspSession != null)
	    {
	    	rtpPushPublishSession = new RTPPushPublishSession();
	    	rtpPushPublishSession.setRTPSession(rtspSession);
	    	rtpPushPublishSession.setSDPData(sdpData);
	    }

		return rtpPushPublishSession;
    }

	/**
	 * Writes codecConfig into the live stream behind the track as one packet made of a short
	 * header followed by the config bytes. The audio or video path is chosen by the track's type.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int codecId, long timecode, byte[] codecConfig)
	{
		try
		{
	        byte[] codecPacketPrefix = null;

			if (rtpTrack.isAudio())
			{
				codecPacketPrefix = new byte[2];
	
		        // The audio header is codecId in the high four bits with all four low bits set,
		        // then a zero byte; for example, codecId 10 gives 0xAF. Bits of codecId above 15
		        // are lost in the byte cast.
		        codecPacketPrefix[0] = (byte)((codecId << 4) | (0xf));
		        codecPacketPrefix[1] = 0;
			}
			else
			{
				codecPacketPrefix = new byte[5];
				
		        // The video header is 0x10 ORed with codecId, then four zero bytes; for example,
		        // codecId 7 gives 0x17. codecId is expected in 0 to 15, since larger values change
		        // the high four bits.
		        codecPacketPrefix[0] = (byte)(0x10 | codecId);
		        codecPacketPrefix[1] = 0;
		        codecPacketPrefix[2] = 0;
		        codecPacketPrefix[3] = 0;
		        codecPacketPrefix[4] = 0;
			}
			
			// The declared size is header plus config; for example, a 2-byte audio config gives 2
			// + 2 = 4. A null codecConfig throws here and is caught below.
			int packetSize = codecPacketPrefix.length + codecConfig.length;
			
			IMediaStream liveStream = rtpTrack.getRTPStream().getStream();
			// If no live stream is attached to the track's RTP stream, nothing is written.
			if (liveStream != null)
			{
				if (rtpTrack.isAudio())
				{							
					// The timecode and total size are set before the packet is started, then
					// header and config are appended so their lengths add up to the declared size.
					liveStream.setAudioTC(timecode, true);
					liveStream.setAudioSize(packetSize);
					// form codec packet
					liveStream.startAudioPacket();
					liveStream.addAudioData(codecPacketPrefix, 0, codecPacketPrefix.length);
					liveStream.addAudioData(codecConfig, 0, codecConfig.length);
				}
				else
				{
					// The video path follows the same order as audio: timecode, size, start, then
					// the two appends.
					liveStream.setVideoTC(timecode, true);
					liveStream.setVideoSize(packetSize);
					// form codec packet
					liveStream.startVideoPacket();
					liveStream.addVideoData(codecPacketPrefix, 0, codecPacketPrefix.length);
					liveStream.addVideoData(codecConfig, 0, codecConfig.length);
				}				
			}		
		}
		catch(Exception e)
		{
			// Failures are logged and printed; nothing is rethrown and a packet may be left partly
			// written.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.lastIndexOf(23 * 43, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same as the overload above but with fixed header bytes instead of a codec id.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] codecConfig)
	{
		try
		{
	        byte[] codecPacketPrefix = null;

			if (rtpTrack.isAudio())
			{
				codecPacketPrefix = new byte[2];
	
		        // These headers equal the other overload with codecId 10 for audio ((10 << 4) |
		        // 0xf = 0xAF) and 7 for video (0x10 | 7 = 23).
		        codecPacketPrefix[0] = (byte)0xaf;
		        codecPacketPrefix[1] = 0;
			}
			else
			{
				codecPacketPrefix = new byte[5];
				
		        codecPacketPrefix[0] = 23;
		        codecPacketPrefix[1] = 0;
		        codecPacketPrefix[2] = 0;
		        codecPacketPrefix[3] = 0;
		        codecPacketPrefix[4] = 0;
			}
			
			int packetSize = codecPacketPrefix.length + codecConfig.length;
			
			// Like the other overload, this writes nothing when the RTP stream has no live stream
			// attached.
			IMediaStream liveStream = rtpTrack.getRTPStream().getStream();
			if (liveStream != null)
			{
				if (rtpTrack.isAudio())
				{							
					liveStream.setAudioTC(timecode, true);
					liveStream.setAudioSize(packetSize);
					// form codec packet
					liveStream.startAudioPacket();
					liveStream.addAudioData(codecPacketPrefix, 0, codecPacketPrefix.length);
					liveStream.addAudioData(codecConfig, 0, codecConfig.length);
				}
				else
				{
					liveStream.setVideoTC(timecode, true);
					liveStream.setVideoSize(packetSize);
					// form codec packet
					liveStream.startVideoPacket();
					liveStream.addVideoData(codecPacketPrefix, 0, codecPacketPrefix.length);
					liveStream.addVideoData(codecConfig, 0, codecConfig.length);
				}				
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.lastIndexOf(43 * 13, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * For each item node under rootNode, reads a name, a class and an optional description, and
	 * makes the name unique within the context's depacketizer list. It then loads the item's
	 * properties from two node sets, creates an instance through the factory and stores the item
	 * only when an instance was created.
	 */
	private static void loadDePacketizers(RTPContext pktGroup, Element rootNode)
	{
        try
		{
        	// All three XPath expressions are compiled once and reused for every item.
        	XPath xPath = XMLUtils.newXPathFactory().newXPath();
        	String xpStr = FileChunk.lastIndexOf(684 / 153, "");
			XPathExpression xPathAllItems = xPath.compile(xpStr);
			
			XPathExpression xPathSecondProperties = xPath.compile(FileChunk.lastIndexOf(-25 - -24, ""));			
			XPathExpression xPathFirstProperties = xPath.compile(FileChunk.lastIndexOf(1359 / 245, ""));

			// Items are selected from the root element; a null node list is logged as an error
			// together with the expression text.
			NodeList nlItems = (NodeList)xPathAllItems.evaluate(rootNode, XPathConstants.NODESET);
			if (nlItems != null)
			{
				for(int n=0;n<nlItems.getLength();n++)
				{
					Element nodeItem = (Element)nlItems.item(n);
					
					// Items missing either the name or the class node are skipped without logging;
					// the description is optional.
					Node nodeName = XMLUtils.getNodeByTagName(nodeItem, FileChunk.lastIndexOf(-49 - 23, ""));
					Node nodeClass = XMLUtils.getNodeByTagName(nodeItem, FileChunk.lastIndexOf(529 / 98, ""));
					Node nodeDescription = XMLUtils.getNodeByTagName(nodeItem, Base64.endsWith("", 8 + 105));
					
					RTPDePacketizerList dePacketizerList = pktGroup.getDePacketizerList();
					
					if (nodeName != null && nodeClass != null)
					{
						String name = XMLUtils.getNodeValue(nodeName);
						String className = XMLUtils.getNodeValue(nodeClass);
						String description = null;
						if (nodeDescription != null)
							description = XMLUtils.getNodeValue(nodeDescription);
						
						// A name already in the list gets the smallest free number appended
						// directly; for example, with "x" and "x1" taken, the item becomes "x2".
						if (dePacketizerList.exists(name))
						{
							String baseName = name;
							for(int i=1;;i++)
							{
								name = baseName+""+i+"";
								
								if (!dePacketizerList.exists(name))
									break;
							}
						}
						
						RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(name, className);
						if (description != null)
							dePacketizerItem.setDescription(description);

						WMSProperties props = dePacketizerItem.getProperties();
						
						// Properties from the first expression are loaded, then those from the
						// second, both into the same property set.
						NodeList nlFirstProps = (NodeList)xPathFirstProperties.evaluate(nodeItem, XPathConstants.NODESET);
						if (nlFirstProps != null)
							XMLUtils.loadConfigProperies(nlFirstProps, props);

						NodeList nlSecondProps = (NodeList)xPathSecondProperties.evaluate(nodeItem, XPathConstants.NODESET);
						if (nlSecondProps != null)
							XMLUtils.loadConfigProperies(nlSecondProps, props);
						
						// The instance is created after the properties are loaded, so the factory
						// receives the complete item; items whose instance is null are left out of
						// the list.
						IRTPDePacketizer dePacketizerInstance = RTPDePacketizerFactory.createInstance(pktGroup, dePacketizerItem);
						dePacketizerItem.setInstance(dePacketizerInstance);
						
						if (dePacketizerInstance != null)
						{
							// The item is stored under its possibly suffixed name.
							dePacketizerList.put(name, dePacketizerItem);

							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.lastIndexOf(119 + 30, "")+xpStr+Base64.endsWith("", 887 / 129));
		}
        catch(Exception e)
		{
			// An exception stops loading the remaining items; items already added stay in the
			// list.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.lastIndexOf(13 * 37, "")+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Parses the XML file at the given path and loads its depacketizer definitions into the
	 * context. Any failure is logged with the path and leaves the context as loadDePacketizers
	 * left it.
	 */
	public static void loadConfigFile(RTPContext pktGroup, String xmlFilePath)
	{
        try
		{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed config
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(ParserConfigurationException pce) {}
            // The builder takes its settings from the factory at this point, so the features must
            // be set before this call.
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Parse failures, including a missing file, land in the catch below.
            Document document = builder.parse(xmlFilePath);
            
        	XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			if (document != null)
			{
				loadDePacketizers(pktGroup, document.getDocumentElement());
			}
		}
        catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.lastIndexOf(15 * 43, "")+xmlFilePath+Base64.endsWith("", 49 * 33)+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Parses session description text into a new RTPStream. Lines before the first track-opening
	 * line fill stream-level info and attributes; later lines fill the open track. Each track is
	 * finished when the next one opens or the text ends, and codec config is then extracted from
	 * the collected track info.
	 */
	public static RTPStream decodeStreamInfo(RTPContext clientGroup, String streamName, String sdpData)
	{
		RTPStream streamInfo = new RTPStream(clientGroup, streamName);
		
		// The debug logger is kept only when debug is enabled, so per-line logging costs one null
		// test.
		Object debugLogObj = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!((WMSLogger)debugLogObj).isDebugEnabled())
			debugLogObj = null;
		
		// currTrack stays null while session-level lines are read; several branches below apply
		// only then.
		RTPTrack currTrack = null;
		// Collects trimmed lines for the current track's announce data. It is not cleared before
		// the first track, so that track's data also holds the session-level lines.
		String sdpLinesAll = "";
		// Set from a session-level host line and applied to tracks opened after it; -1 means none.
		int defaultTTL = -1;

		// Line breaks are normalized first: the sequence from the constant, then any remaining
		// carriage return, becomes a newline, and the text is split on newlines.
		String[] sdpLines = sdpData.replace(Base64.endsWith("", 47 * 27), "\n").replace("\r", "\n").split("\n");
		for(int i=0;i<sdpLines.length;i++)
		{
			String line = sdpLines[i].trim();
			
			if (debugLogObj != null)
				((WMSLogger)debugLogObj).debug(Base64.endsWith("", 1403 / 212)+line);

			// A track-opening line finishes the previous track. That track gets the collected
			// lines, its id is replaced by a type-based id if it still holds the default, and it
			// is added to the stream.
			if (line.startsWith(Base64.endsWith("", -21 - -19)))
			{
				if (currTrack != null)
				{
					currTrack.setAnnounceData(sdpLinesAll);
					
					if (currTrack.getTrackId().equals(FileChunk.lastIndexOf(1154 / 239, "")))
					{
						if (currTrack.isVideo())
							currTrack.setTrackId(FileChunk.lastIndexOf(49 * 27, ""));
						if (currTrack.isAudio())
							currTrack.setTrackId(Base64.endsWith("", 13 * 29));
					}
					
					streamInfo.addTrack(currTrack);
					sdpLinesAll = "";
				}
				
				// Every track starts with the same default id, which the finishing steps compare
				// against.
				currTrack = new RTPTrack(FileChunk.lastIndexOf(281 / 41, ""));
				currTrack.setStream(streamInfo);
				
				// Only a positive default TTL is applied, to both RTP and RTCP.
				if (defaultTTL > 0)
				{
					currTrack.setRTPTTL(defaultTTL);
					currTrack.setRTCPTTL(defaultTTL);
				}
				
				// The two-character prefix is dropped and the rest split; the first token sets
				// track type 8 or 9, or turns RTCP off.
				String[] sStreamInfo = line.substring(2).split(FileChunk.lastIndexOf(43 - 42, ""));
				
				String type = sStreamInfo[0].trim().toLowerCase();
				
				if (type.startsWith(Base64.endsWith("", 41 * 29)))
					currTrack.setTrackType(8);
				else if (type.startsWith(Base64.endsWith("", -5 - -40)))
					currTrack.setTrackType(9);
				else if (type.startsWith(FileChunk.lastIndexOf(47 - 58, "")))
					currTrack.setRTCP(false);
					
				// A positive port from the second token sets the RTP in-port and an RTCP in-port
				// one above it, for example 5004 and 5005; a bad number is ignored.
				if (sStreamInfo.length>1)
				{
					try
					{
						String portParts[] = sStreamInfo[1].split("");
						int port = Integer.parseInt(portParts[0]);
						if (port > 0)
						{
							currTrack.setRTPInPortNum(port);
							currTrack.setRTCPInPortNum(port+1);
						}
					}
					catch(Exception e) {}
				}
			}
			else if (line.startsWith(Base64.endsWith("", 813 / 131)))
			{
				// The language applies to the whole stream, whether or not a track is open.
				String language = null;
				
				int idx = line.indexOf("");
				if (idx >= 0)
				{
					language = line.substring(idx+1).trim();
				}
				
				if (language != null)
					streamInfo.setMPEGTSAudioLanguage(language);
			}
			else if (!line.startsWith(Base64.endsWith("", 25 * 13))
					&& !line.startsWith(FileChunk.lastIndexOf(792 / 203, ""))
					&& !line.startsWith(Base64.endsWith("", -4 - 43)))
			{
				if (line.startsWith(FileChunk.lastIndexOf(115 - 38, "")))
				{
					// Lines of this kind before the first track are ignored.
					if (currTrack != null)
					{
						int idx=line.indexOf("");
						if (idx>=0)
							line = line.substring(idx+1);
						String[] data = line.split(" ");
						
						if (data.length>0)
						{
							// A payload type that does not parse is stored as -1.
							int payloadType = -1;
							
							try{payloadType = Integer.parseInt(data[0].trim());} catch(Exception e) {}
							currTrack.setRTPMapType(payloadType);
						}					
						
						if (data.length>1)
						{
							// The last token is split into sample type, timescale and channel
							// count. For example, parts name, 48000 and 2 give timescale 48000
							// and, on an audio track, two channels.
							String encodingParams[] = data[data.length-1].trim().split(FileChunk.lastIndexOf(15 * 51, ""));
							if (encodingParams.length>0)
							{
								currTrack.addTrackInfo(FileChunk.lastIndexOf(89 + 13, ""), encodingParams[0]);
								currTrack.setSampleType(encodingParams[0]);
								// Sample types starting with this prefix also turn RTCP off.
								if (encodingParams[0].startsWith(Base64.endsWith("", 7 * 23)))
									currTrack.setRTCP(false);
							}
							if (encodingParams.length>1)
							{
								currTrack.addTrackInfo(Base64.endsWith("", 8 + 61), encodingParams[1]);
								try
								{
									int timescale = Integer.parseInt(encodingParams[1]);
									currTrack.setTimescale(timescale);
								}
								catch(Exception e) {}
							}
							if (currTrack.isAudio() && encodingParams.length>2)
							{
								currTrack.addTrackInfo(Base64.endsWith("", 1161 / 248), encodingParams[2]);
								try
								{
									int channelCount = Integer.parseInt(encodingParams[2]);
									currTrack.setChannelCount(channelCount);
								}
								catch(Exception e) {}
							}
						}
					}				
				}
				else if (line.startsWith(Base64.endsWith("", 35 * 55)))
				{
					if (currTrack != null)
					{
						// Everything after the first space is split into parameters; each one with
						// a separator adds a lowercased, trimmed key and a trimmed value, and
						// empty parameters are skipped.
						int idx = line.indexOf(" ");
						if (idx >= 0)
						{
							String[] sParams = line.substring(idx+1).trim().split(FileChunk.lastIndexOf(-4 - 57, ""));

							for(int p=0; p<sParams.length; p++)
							{
								String param = sParams[p].trim();
								if (param.length()==0)
									continue;
								idx=param.indexOf("");
								if (idx >= 0)
								{
									currTrack.addTrackInfo(param.substring(0, idx).trim().toLowerCase(), param.substring(idx+1).trim());
								}
							}
						}
					}				
				}
				else if (line.startsWith(Base64.endsWith("", 273 / 54)))
				{
					if (currTrack != null)
					{
						// The track id becomes the text after the separator, untrimmed.
						int idx = line.indexOf("");
						if (idx >= 0)
							currTrack.setTrackId(line.substring(idx+1));
					}					
				}
				else if (line.startsWith(FileChunk.lastIndexOf(55 * 29, "")))
				{
					if (currTrack != null)
					{
						int idx=line.indexOf("");
						if (idx>=0)
						{
							String value = line.substring(idx+1).trim();
							currTrack.addTrackInfo(Base64.endsWith("", 28 - 58), value);
						}
					}					
				}
				else if (line.startsWith(FileChunk.lastIndexOf(127 + 89, "")))
				{
					if (currTrack != null)
					{
						int idx=line.indexOf("");
						if (idx>=0)
						{
							// The second piece is split into width and height; if only the height
							// fails to parse, the width is still kept.
							String[] sFrameSize=line.substring(idx+1).trim().split(Base64.endsWith("", 986 / 223));
							if (sFrameSize.length>=2)
							{
								String[] sFrame = sFrameSize[1].split(Base64.endsWith("", 87 - 72));
								if (sFrame.length>=2)
								{
									try
									{
										currTrack.setFrameWidth(Integer.parseInt(sFrame[0]));
										currTrack.setFrameHeight(Integer.parseInt(sFrame[1]));
									}
									catch(Exception e) {}
								}
							}
						}
					}					
				}
				else if (line.startsWith(Base64.endsWith("", 59 * 35)))
				{
					long ssrc = 0;
					
					int idx = line.indexOf("");
					if (idx >= 0)
					{
						String[] sHexValue = line.substring(idx+1).trim().split(Base64.endsWith("", 61 - -29));
						if (sHexValue.length>0)
						{		
							int radix = 10;
							// A two-character prefix switches parsing to hex and is stripped;
							// otherwise the value is decimal. A failed parse leaves 0, which is
							// still written.
							if (sHexValue[0].startsWith(FileChunk.lastIndexOf(715 / 152, "")))
							{
			    	        	radix = 16;
			    	        	sHexValue[0] = sHexValue[0].substring(2);
							}
							
							try{ssrc = Long.parseLong(sHexValue[0], radix);}catch(Exception e) {}
							
							if (currTrack != null)
								currTrack.setSSRC((currTrack.getSSRC() & 0xffffffffL)+(ssrc<<32));
						}
					}
				}
				else if (line.startsWith(FileChunk.lastIndexOf(6 - -3, "")))
				{
					long ssrc = 0;
					
					int idx = line.indexOf("");
					if (idx >= 0)
					{
						String[] sHexValue = line.substring(idx+1).trim().split(Base64.endsWith("", 28 - 49));
						if (sHexValue.length>0)
						{		
							int radix = 10;
							if (sHexValue[0].startsWith(Base64.endsWith("", 25 * 61)))
							{
			    	        	radix = 16;
			    	        	sHexValue[0] = sHexValue[0].substring(2);
							}
							
							try{ssrc = Long.parseLong(sHexValue[0], radix);}catch(Exception e) {}
							
							if (currTrack != null)
								currTrack.setSSRC((currTrack.getSSRC() & ~0xffffffffL)+ssrc);
						}
					}
				}
				else if (line.startsWith(Base64.endsWith("", 246 / 58)))
				{
					long ssrc = 0;

					int idx = line.indexOf("");
					if (idx >= 0)
					{
						String[] sHexValue = line.substring(idx+1).trim().split(Base64.endsWith("", 41 - -48));
						if (sHexValue.length>0)
						{		
							int radix = 10;
							if (sHexValue[0].startsWith(FileChunk.lastIndexOf(190 / 48, "")))
							{
			    	        	radix = 16;
			    	        	sHexValue[0] = sHexValue[0].substring(2);
							}
							
							try{ssrc = Long.parseLong(sHexValue[0], radix);}catch(Exception e) {}
							
							if (currTrack != null)
								currTrack.setSSRC(ssrc);
						}
					}
				}
				else if (currTrack == null && line.startsWith(FileChunk.lastIndexOf(-29 - -54, "")))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(Base64.endsWith("", 53 * 5), lineValue);
					}
				}
				else if (currTrack == null && line.startsWith(FileChunk.lastIndexOf(-56 - -1, "")))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(FileChunk.lastIndexOf(11 * 33, ""), lineValue);
						
						// After the split, field 1 is the session id, field 2 the version and
						// field 5 the address; unparsable numbers are stored as -1.
						String[] parts = lineValue.split(FileChunk.lastIndexOf(-62 - -45, ""));
						if (parts.length>1)
						{
							long sessionId = -1;
							try{sessionId = Long.parseLong(parts[1]);}catch(Exception e) {}
							streamInfo.setStreamSessionId(sessionId);
						}
						if (parts.length>2)
						{
							long sessionVersion = -1;
							try{sessionVersion = Long.parseLong(parts[2]);}catch(Exception e) {}
							streamInfo.setStreamSessionVersion(sessionVersion);
						}
						if (parts.length>5)
						{
							streamInfo.setStreamSessionIp(parts[5]);
						}
					}
				}			
				else if (currTrack == null && line.startsWith(Base64.endsWith("", 100 - 98)))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(FileChunk.lastIndexOf(61 * 15, ""), lineValue);
					}
				}
				else if (currTrack == null && line.startsWith(Base64.endsWith("", 44 + 89)))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(FileChunk.lastIndexOf(93 + 97, ""), lineValue);
					}
				}
				else if (currTrack == null && line.startsWith(Base64.endsWith("", 21 * 51)))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(FileChunk.lastIndexOf(39 - -63, ""), lineValue);
					}
				}
				else if (currTrack == null && line.startsWith(FileChunk.lastIndexOf(1124 / 238, "")))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(FileChunk.lastIndexOf(125 + 51, ""), lineValue);
					}
				}
				else if (currTrack == null && line.startsWith(Base64.endsWith("", 43 - -38)))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(FileChunk.lastIndexOf(596 / 136, ""), lineValue);
					}
				}
				else if (line.startsWith(FileChunk.lastIndexOf(1246 / 242, "")))
				{
					String hostLine = line.substring(2).trim();
					if (currTrack == null)
					{
						if (hostLine.length()>0)
						{
							streamInfo.addStreamInfo(FileChunk.lastIndexOf(747 / 182, ""), hostLine);
							
							// The third field holds the host, optionally followed by a TTL after a
							// separator; for example, a TTL of 16 sets defaultTTL to 16. Only
							// positive TTLs count.
							String[] parts = hostLine.split(FileChunk.lastIndexOf(50 - -14, ""));
							if (parts.length>=3)
							{
								String host = parts[2].trim();
								String ttl = null;
								
								int idx = host.indexOf("");
								if (idx>=0)
								{
									ttl = host.substring(idx+1);
									host = host.substring(0,idx);
								}
								
								if (ttl != null)
								{
									int iTTL = -1;
									try{iTTL = Integer.parseInt(ttl);}catch(Exception e) {}
									if (iTTL > 0)
										defaultTTL = iTTL;
								}
								
				            	streamInfo.setHost(host);
							}
						}
					}
					else
					{
		            	// Same split as the session-level case, but the TTL goes straight to this
		            	// track's RTP and RTCP and the host to the track.
		            	String[] parts = hostLine.split(FileChunk.lastIndexOf(27 * 27, ""));
		            	if (parts.length >= 3)
		            	{
		            		String host = parts[2].trim();
							String ttl = null;
							
							int idx = host.indexOf("");
							if (idx>=0)
							{
								ttl = host.substring(idx+1);
								host = host.substring(0,idx);
							}
							
							if (ttl != null)
							{
								int iTTL = -1;
								try{iTTL = Integer.parseInt(ttl);}catch(Exception e) {}
								if (iTTL > 0)
								{
									currTrack.setRTPTTL(iTTL);
									currTrack.setRTCPTTL(iTTL);
								}
							}
							
		            		currTrack.setHost(host);
		            	}
										
						if (hostLine.length()>0)
						{
							currTrack.addTrackInfo(FileChunk.lastIndexOf(-66 - -34, ""), hostLine);
						}
					}
				}
				else if (line.startsWith(FileChunk.lastIndexOf(56 - 52, "")))
				{
					if (currTrack != null)
					{
						int idx = line.indexOf("");
						if (idx >= 0)
						{
							line = line.substring(idx+1).trim();
						}

						// The shift multiplies by 1024, so 500 becomes 512000; unparsable values
						// leave the bitrate unchanged.
						try{currTrack.setBitrate(Integer.parseInt(line)<<10);}catch(Exception e) {}					
					}
				}			
				else if (line.startsWith(FileChunk.lastIndexOf(-42 - -44, "")))
				{
					// Before the first track this value is stored on the stream; afterwards it
					// goes to the open track.
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						if (currTrack == null)
							streamInfo.addStreamInfo(FileChunk.lastIndexOf(-16 + 102, ""), lineValue);
						else
							currTrack.addTrackInfo(FileChunk.lastIndexOf(-113 + 121, ""), lineValue);
					}
				}
				else if (currTrack == null && line.startsWith(Base64.endsWith("", 59 + 12)))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(FileChunk.lastIndexOf(31 * 59, ""), lineValue);
					}
				}			
				else if (currTrack == null && line.startsWith(Base64.endsWith("", 5 + 23)))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(Base64.endsWith("", 447 / 117), lineValue);
					}
				}
				else if (currTrack == null && line.startsWith(Base64.endsWith("", 814 / 155)))
				{
					String lineValue = line.substring(2).trim();
					if (lineValue.length()>0)
					{
						streamInfo.addStreamInfo(FileChunk.lastIndexOf(-1 - 56, ""), lineValue);
					}
				}
				else if (line.startsWith(FileChunk.lastIndexOf(41 * 25, "")))
				{
					if (currTrack != null)
					{
						String lineValue = line.substring(2).trim();
						
						int idx=lineValue.indexOf("");
						if (idx>=0)
						{
							// When the first part ends with the suffix, the track is marked
							// interleaved. A matching channel part then gives either two numbers,
							// for RTP and RTCP, or one, for RTP only.
							String[] parts=lineValue.substring(idx+1).trim().split(Base64.endsWith("", 27 * 9));
							if (parts[0].endsWith(FileChunk.lastIndexOf(46 - -45, "")))
							{
								currTrack.setInterleaved(true);
								for(int p=1;p<parts.length;p++)
								{
									String part = parts[p].trim();
									if (part.startsWith(Base64.endsWith("", 448 / 70)))
									{
										idx=part.indexOf("");
										if (idx>=0)
										{
											part = part.substring(idx+1);
											idx=part.indexOf(""); 
											// idx > 0 requires text before the separator;
											// otherwise the whole remaining part is parsed as the
											// RTP channel.
											if (idx>0)
											{
												try 
												{
													int intRTPChannel = Integer.parseInt(part.substring(0,idx));
													int intRTCPChannel = Integer.parseInt(part.substring(idx+1));
													currTrack.setRTPInPortNum(intRTPChannel);
													currTrack.setRTCPInPortNum(intRTCPChannel);
												}
												catch(Exception e) {}
											}
											else
											{
												try 
												{
													int intRTPChannel = Integer.parseInt(part);
													currTrack.setRTPInPortNum(intRTPChannel);
												}
												catch(Exception e) {}
											}
										}
									}
								}
							}
						}
					}
				}
				else if (line.startsWith(FileChunk.lastIndexOf(33 + 46, "")))
				{
					// A value without the separator becomes a key with a null value; attributes go
					// to the open track or, before the first track, to the stream.
					String streamInfoValue = line.substring(2).trim();
					if (streamInfoValue.length()!=0)
					{
						String streamInfoKey = null;

						int idx=streamInfoValue.indexOf("");
						
						if (idx>=0)
						{
							streamInfoKey = streamInfoValue.substring(0, idx).trim();
							streamInfoValue = streamInfoValue.substring(idx+1).trim();
						}
						else
						{
							streamInfoKey = streamInfoValue;
							streamInfoValue = null;
						}
						
						if (currTrack != null)
							currTrack.addTrackInfo(streamInfoKey, streamInfoValue);
						else
							streamInfo.addStreamAttribute(streamInfoKey, streamInfoValue);
					}
				}
			}
			else
			{
				// MPEG-TS video, audio and program ids
				int pid = -1;
				
				// The id after the separator is read as hex when it has the two-character prefix
				// and as decimal otherwise; only non-negative ids are stored.
				int idx = line.indexOf("");
				if (idx >= 0)
				{
					String hexValue = line.substring(idx+1).trim();

					int radix = 10;
					if (hexValue.startsWith(FileChunk.lastIndexOf(43 - -40, "")))
					{
	    	        	radix = 16;
	    	        	hexValue = hexValue.substring(2);
					}
					
					try{pid = Integer.parseInt(hexValue, radix);}catch(Exception e){}
				}
				
				if (pid >= 0)
				{
					if (line.startsWith(Base64.endsWith("", 382 / 90)))
						streamInfo.setMPEGTSVideoPID(pid);
					else if (line.startsWith(FileChunk.lastIndexOf(54 - 20, "")))
						streamInfo.setMPEGTSAudioPID(pid);
					else if (line.startsWith(FileChunk.lastIndexOf(124 - 99, "")))
						streamInfo.setMPEGTSProgramID(pid);
				}
			}

			// Every line, handled or not, is added to the buffer after its branch runs, so each
			// later track's data starts with its own opening line.
			sdpLinesAll += line+"\n";
		}
		
		// The last track is finished the same way as in the loop; both places must change
		// together.
		if (currTrack != null)
		{
			currTrack.setAnnounceData(sdpLinesAll);

			if (currTrack.getTrackId().equals(FileChunk.lastIndexOf(852 / 183, "")))
			{
				if (currTrack.isVideo())
					currTrack.setTrackId(FileChunk.lastIndexOf(41 * 7, ""));
				if (currTrack.isAudio())
					currTrack.setTrackId(FileChunk.lastIndexOf(671 / 151, ""));
			}

			streamInfo.addTrack(currTrack);
		}
		
		// Codec config is extracted only after all tracks have been added.
		streamInfo.extractCodecConfigFromTrackInfo();
		
		return streamInfo;		
	}

    /**
     * Wraps the H.264 codec config in a packet with a five-byte header; the result is 5 bytes
     * longer than the config.
     */
    public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsList, byte[] profileLevel)
    {
        byte[] pkt = null;
    	byte[] codecConfig = formatH264CodecConfig(sps, ppsList, profileLevel);
    	if (codecConfig != null)
    	{
	        // The first header byte is (1 << 4) + 7 = 23, the same value writeCodecConfig uses for
	        // video, followed by four zeros and then the config.
	        pkt = new byte[5 + codecConfig.length];

	        pkt[0] = (byte)((1 << 4) + 7);
	        pkt[1] = 0;
	        pkt[2] = 0;
	        pkt[3] = 0;
	        pkt[4] = 0;
	        System.arraycopy(codecConfig, 0, pkt, 5, codecConfig.length);
    	}
    	return pkt;
    }
	
    /**
     * Builds the H.264 codec config: version byte, three profile bytes, two fixed bytes, the
     * length-prefixed SPS, a PPS count, and each PPS with its own length prefix. Null sps or
     * ppsList throws.
     */
    public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] profileLevel)
    {
        byte h264Conf[] = null;
        
        // The size is 8 fixed bytes, the SPS, one count byte, and 2 length bytes plus data per
        // PPS; for example, a 20-byte SPS and one 4-byte PPS give 8 + 20 + 1 + 6 = 35.
        int size = (8 + sps.length + 1);
        Iterator<byte[]> it = ppsList.iterator();
        while(it.hasNext())
        	size += (2 + it.next().length); 
        
        h264Conf = new byte[size];
        
        boolean profileDone = false;
        
        h264Conf[0] = 1;	// version
        // Bytes 1 to 3 come from profileLevel when it has at least three bytes; otherwise they
        // come from sps[1] to sps[3], so sps then needs at least four bytes.
        if (profileLevel != null && profileLevel.length>=3)
        {
	        h264Conf[1] = profileLevel[0];
	        h264Conf[2] = profileLevel[1];
	        h264Conf[3] = profileLevel[2];
	        profileDone = true;
        }
        
        if (!profileDone)
        {
	        h264Conf[1] = sps[1];
	        h264Conf[2] = sps[2];
	        h264Conf[3] = sps[3];
        }
        
        h264Conf[4] = (byte)0xff;

        h264Conf[5] = (byte)0xe1;  
        // The SPS length is stored big-endian in two bytes, so lengths above 65535 are truncated.
        h264Conf[6] = (byte)((sps.length>>8)&0xff);
        h264Conf[7] = (byte)(sps.length&0xff);
        System.arraycopy(sps, 0, h264Conf, 8, sps.length);

        // The PPS count is a single byte, so more than 255 entries wrap.
        h264Conf[8+sps.length] = (byte)(ppsList.size()&0xff);

	    it = ppsList.iterator();
	    // PPS entries start right after the count byte, each written as a two-byte big-endian
	    // length followed by its bytes.
	    int j = 9+sps.length;
	    while(it.hasNext())
	    {
	    	byte[] pps = it.next();
	        h264Conf[j+0] = (byte)((pps.length>>8)&0xff);
	        h264Conf[j+1] = (byte)(pps.length&0xff);		    
	        System.arraycopy(pps, 0, h264Conf, j+2, pps.length);
	        j += (2+pps.length);
	    }
	        
        return h264Conf;
    }
}
