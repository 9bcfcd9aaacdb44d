/*
 * An ILogNotify listener that turns cumulative byte and duration totals into per-entry increments.
 * Each onLog call first clears five global log values. For two categories it then reads running
 * totals from WMSLoggerFactory's global values and compares them with the totals last remembered
 * under the same key. It publishes the differences as new global values, and a terminating event
 * forgets the key. The first entry for a key only records the baseline and publishes zeros. Any
 * exception, including a missing or wrongly typed global value, is swallowed silently, skipping
 * the rest of that call.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{

    public static final String FD_cs_bytes_inc = "";
    public static final String FD_sc_bytes_inc= "";
    public static final String FD_cs_stream_bytes_inc = "";
    public static final String FD_sc_stream_bytes_inc= "";
    public static final String FD_x_duration_inc= "";

    /**
     * Client totals are keyed by protocol plus client id, and stream totals by protocol, id and
     * stream source. Entries live until their terminating event is logged.
     */
    Map<String, ClientLogInfo> clientInfos = new HashMap<String, ClientLogInfo>();
    Map<String, StreamLogInfo> streamInfos = new HashMap<String, StreamLogInfo>();

    /**
     * Each setter stores the new total and returns how much it grew since the last call, clamped
     * to zero. For example, stored 1000 and new 1500 returns 500; a later 200 returns 0 and stores
     * 200, so the next increment is measured from 200.
     */
    class ClientLogInfo
    {
        long csBytes = 0;
        long scBytes = 0;
        double duration = 0;

        public ClientLogInfo(long csBytes, long scBytes, double duration)
        {
            this.csBytes = csBytes;
            this.scBytes = scBytes;
            this.duration = duration;
        }

        public long setCSBytes(long csBytes)
        {
            long diff = csBytes - this.csBytes;
            this.csBytes = csBytes;
            if (diff < 0)
                diff = 0;
            return diff;
        }

        public long setSCBytes(long scBytes)
        {
            long diff = scBytes - this.scBytes;
            this.scBytes = scBytes;
            if (diff < 0)
                diff = 0;
            return diff;
        }

        public double setDuration(double duration)
        {
            double diff = duration - this.duration;
            this.duration = duration;
            if (diff < 0.0)
                diff = 0.0;
            // Rounded to three decimals: 12.3456 - 10.0 = 2.3456, Math.round(2345.6) = 2346,
            // giving 2.346.
            return Math.round(diff * 1000.0) / 1000.0;
        }
    }

    /**
     * Same difference-and-clamp logic as ClientLogInfo, applied to one stream's counters.
     */
    class StreamLogInfo
    {
        long csBytes = 0;
        long scBytes = 0;
        double duration = 0;

        public StreamLogInfo(long csBytes, long scBytes, double duration)
        {
            this.csBytes = csBytes;
            this.scBytes = scBytes;
            this.duration = duration;
        }

        public long setStreamCSBytes(long csBytes)
        {
            long diff = csBytes - this.csBytes;
            this.csBytes = csBytes;
            if (diff < 0)
                diff = 0;
            return diff;
        }

        public long setStreamSCBytes(long scBytes)
        {
            long diff = scBytes - this.scBytes;
            this.scBytes = scBytes;
            if (diff < 0)
                diff = 0;
            return diff;
        }

        public double setDuration(double duration)
        {
            double diff = duration - this.duration;
            this.duration = duration;
            if (diff < 0.0)
                diff = 0.0;
            return Math.round(diff * 1000.0) / 1000.0;
        }
    }

    public LogNotifyCalculateIncremental()
    {
    }

    @Override
    public void onLog(Level logLevel, String message, IMediaStream stream, String category, String eventDesc, int streamId, String userData)
    {
    	try
    	{
	        // These five removals happen on every call, whatever the category.
	        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 33*5));
	        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 31-24));
	        WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 119-47));
	        WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(54-52, ""));
	    	WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(-7- -42, ""));

	    	// A null category throws here, and the outer catch swallows it.
	    	if (category.equals(FileChunk.lastIndexOf(61-36, ""))) 
	    	{
	    		
	    		String protocol = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.lastIndexOf(7*61, ""));
	    		// Unboxing or casting a missing or wrongly typed value throws, so nothing further
	    		// is published for this entry.
	    		String id = (((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 320/47))).toString());
	    		String key = protocol + "" + id;
	    		
	    		long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 98-95));
	    		long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 292/93));
	    		double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 87+126));		
	    		
	    		ClientLogInfo clinfo = clientInfos.get(key);
	    		
	    		long diffCSBytes = 0;
	    		long diffSCBytes = 0;
	    		double diffPlayDuration = 0.0;
	    				
	    		// The first sighting only records the baseline and publishes zero increments.
	    		if (clinfo == null)
	    		{
	    			clinfo = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
	    			clientInfos.put(key, clinfo);
	    		}
	    		else
	    		{		
	    			diffCSBytes = clinfo.setCSBytes(cs_bytes);
	    			diffSCBytes = clinfo.setSCBytes(sc_bytes);
	    			diffPlayDuration = clinfo.setDuration(x_duration);	
	    		}
	    		
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(1554/223, ""), new Long(diffCSBytes));
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(56-26, ""), new Long(diffSCBytes));
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(72+77, ""), new Double(diffPlayDuration));
	    		
	    		// Removing the entry means a later session reusing the key starts from a fresh
	    		// baseline instead of a stale total.
	    		if (eventDesc.equals(Base64.endsWith("", 73+64)))
	    			clientInfos.remove(key);
	    	}
	    	else if (category.equals(Base64.endsWith("", 879/160))) 
	    	{
	    		
	    		// Unlike the client branch, this one tolerates a missing protocol, a missing id
	    		// and a null stream, using default strings. Concatenating a null getSrc() with ""
	    		// gives the text "null".
	    		String protocol = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.lastIndexOf(253/74, ""));
	    		if (protocol == null)
	    			protocol = Base64.endsWith("", 161/32);
	    		String id = Base64.endsWith("", 51*5);
	    		if (WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 53*19)) != null)
	    			id = (((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 70-41))).toString());			
	    		String streamUri = FileChunk.lastIndexOf(23*3, "");
	    		if (stream != null)
	    			streamUri = (stream.getSrc() + "");

	    		String key = protocol + "" + id + "" + streamUri;
	    		
	    		// These three values are still unboxed without a null check.
	    		long cs_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 801/154));
	    		long sc_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 11*49));
	    		double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.lastIndexOf(260/81, ""));		
	    		
	    		StreamLogInfo streamInfo = streamInfos.get(key);	    		
	    		
	    		long diffCSStreamBytes = 0;
	    		long diffSCStreamBytes = 0;
	    		double diffPlayDuration = 0.0;
	    				
	    		if (streamInfo == null)
	    		{
	    			streamInfo = new StreamLogInfo(cs_stream_bytes, sc_stream_bytes, x_duration);
	    			streamInfos.put(key, streamInfo);
	    		}
	    		else 		
	    		{
	    			diffCSStreamBytes = streamInfo.setStreamCSBytes(cs_stream_bytes);
	    			diffSCStreamBytes = streamInfo.setStreamSCBytes(sc_stream_bytes);    			
	    			diffPlayDuration = streamInfo.setDuration(x_duration);
	    		}
	    		
	    		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(52+73, ""), new Long(diffCSStreamBytes));
	    		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 862/245), new Long(diffSCStreamBytes));
	    		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 122-53), new Double(diffPlayDuration));
	    	
	    		// A terminating stream event drops this key's totals.
	    		if (eventDesc.equals(FileChunk.lastIndexOf(120+47, "")))
	    			streamInfos.remove(key);
	    	}
    	}
    	catch (Exception e)
    	{
    		
    	}

    }

}
