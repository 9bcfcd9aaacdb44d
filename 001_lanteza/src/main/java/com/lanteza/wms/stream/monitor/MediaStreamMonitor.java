/*
 * Tracks the health of one media stream by polling its play-packet list. Each monitor() call scans
 * only the packets added since the previous call. It compares each packet's absolute timecode with
 * the last one of the same track (audio, video or data) and checks the gap between the latest
 * audio and video timecodes. It then tests wall-clock timeouts for stream start, stream inactivity
 * and per-track start or inactivity. The outcome is a single integer health state, chosen by a
 * fixed order of checks. A stream must be attached with init or setStream before packets are seen,
 * reset returns everything to the not-started state, and counters, thresholds and the health state
 * are read and written under the lock object that getLock exposes.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor {

     /**
      * Public flag; init sets it to true when the class logger has debug enabled, and while it is
      * true every monitor call logs one summary line.
      */
     public boolean debugLog = false;

    /**
     * Health codes: 0 means healthy, 1 means not started, and each other code names the check that
     * failed in the latest monitor call that found a problem; healthStateToName turns a code into
     * display text.
     */
    public static final int MONITORSTATE_HEALTHY = 0;
    public static final int MONITORSTATE_NOTSTARTED = 1;
    public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
    public static final int MONITORSTATE_STREAMTIMEOUT = 3;
    public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
    public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
    public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
    public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
    public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
    public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
    public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
    public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
    public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
    public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
    public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
    
    //
    // Members
    //
    
    protected Object lock = new Object();
    
    /**
     * While this is null, monitor scans no packets, so a started stream drifts toward a stream
     * timeout.
     */
    protected IMediaStream stream = null;
    
    /**
     * Changed only by monitor and reset.
     */
    protected int healthState = MONITORSTATE_NOTSTARTED;
    
    // Timecode Based
    protected long lastSeq = -1;
    /**
     * Absolute timecode of the last packet seen per track; -1 means none since the last reset,
     * which skips the jump test for that track and keeps its start-timeout check active.
     */
    protected long lastVideoTC = -1;
    protected long lastAudioTC = -1;
    protected long lastDataTC = -1;
    // Timecode RealTime Based
    protected long lastVideoRT = -1;
    /**
     * Wall-clock time of the monitor call in which the track last had a packet; every packet in
     * one call gets the same stamp, so this is per call, not per packet.
     */
    protected long lastAudioRT = -1;
    protected long lastDataRT = -1;
    /**
     * Wall-clock time of the last monitor call that saw any new packet; the basis for the stream
     * inactivity timeout.
     */
    protected long lastNewPacketsRT = -1;

	/**
	 * Wall-clock time of the first monitor call since reset; every start timeout is measured from
	 * it.
	 */
	protected long firstMonitorTC = -1;
    protected long lastMonitorTC = -1;
    protected boolean isStreamStarted = false;
    
    /**
     * Cumulative until reset; each offending packet adds one, so one call can add several.
     */
    protected int audioOutOfToleranceCount = 0;
    protected int videoOutOfToleranceCount = 0;
    protected int dataOutOfToleranceCount = 0;
    protected int avSyncOutOfToleranceCount = 0;
    
    /**
     * Millisecond timeouts compared against System.currentTimeMillis differences; a value of zero
     * or less disables the check.
     */
    protected int streamMonitorStreamStartTimeout = 20000;
    protected int streamMonitorStreamTimeout = 12000;
    
    /**
     * Per-track timeouts default to 0, so they stay off until a setter gives a positive value.
     */
    protected int streamMonitorVideoStartTimeout = 0;
    protected int streamMonitorVideoTimeout = 0;
    protected int streamMonitorAudioStartTimeout = 0;
    protected int streamMonitorAudioTimeout = 0;
    
    /**
     * Allowed change in timecode between consecutive video packets, in ms. For example, packets at
     * 1000 then 4500 give 3500, which is above 3000 and counts as positive; a following 4000 gives
     * -500, which is not below -500 and passes. The enable flag only decides whether a breach
     * changes the health state.
     */
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;

    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;
    
    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;

    /**
     * Maximum allowed absolute gap between the latest video and audio timecodes, in ms.
     */
    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;
    
    /**
     * Stores the stream without taking the lock and reads the logger's debug setting once; it
     * never sets debugLog back to false.
     */
    public void init(IMediaStream stream)
    {
    	this.stream = stream;

    	if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
    		debugLog = true;
    }
    
	/**
	 * Callers can synchronize on this to read several values consistently, or to keep monitor from
	 * running during their own updates.
	 */
	public Object getLock() {
		return lock;
	}
    
    /**
     * Drops the stream reference only, without the lock; the health state, counters and timestamps
     * stay as they are.
     */
    public void close()
    {
    	stream = null;
    }

	/**
	 * Clears the sequence and per-track markers but not the counters, health state or monitor
	 * times. Both callers already hold the lock. Inside monitor this lets a rescan start from a
	 * fresh baseline instead of measuring a jump across lost packets.
	 */
	private final void resetLastTimestamps()
	{
		lastSeq = -1;
        lastVideoTC = -1;
        lastAudioTC = -1;
        lastDataTC = -1;
        lastVideoRT = -1;
        lastAudioRT = -1;
        lastDataRT = -1;
        lastNewPacketsRT = -1;
	}

	/**
	 * Logs before taking the lock, then restores the not-started state; the stream and every
	 * configured threshold are kept.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.lastIndexOf(103 + 96, "") + getStreamDescription() + "");
		
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
	    	
			resetLastTimestamps();
	        firstMonitorTC = -1;
	        lastMonitorTC = -1;
	        isStreamStarted = false;
	        
	        audioOutOfToleranceCount = 0;
	        videoOutOfToleranceCount = 0;
	        dataOutOfToleranceCount = 0;
	        avSyncOutOfToleranceCount = 0;	
		}
	}
	
	/**
	 * Returns the stream's context string, or fixed text when no stream is attached.
	 */
	private final String getStreamDescription()
	{
		return stream == null ? FileChunk.lastIndexOf(213 / 69, ""):stream.getContextStr();
	}
	
	/**
	 * Meant to be called periodically. The wall-clock bookkeeping at the top runs before the lock
	 * is taken; everything from the packet scan to the debug log runs under it.
	 */
	public void monitor()
	{
    	// Wall-clock time used for every timeout test and as the RT stamp for packets seen in this
    	// call.
    	long currentTC = System.currentTimeMillis();
    	long msToLastCheck = 0;
    	
    	// Used only in the debug log; it stays 0 on the first call after reset.
    	if (lastMonitorTC > 0)
    		msToLastCheck = (currentTC - lastMonitorTC);
    	
    	lastMonitorTC = currentTC;
    	if (firstMonitorTC < 0)
    		firstMonitorTC = currentTC;
		
		// Sequence range scanned in this call, kept only for the debug log.
		long firstPacketInQueueSeq = -1;
		long lastPacketInQueueSeq = -1;

		try
		{
			
			boolean hasPackets = false;
			
			boolean hasNewPackets = false;
	        boolean videoOutOfPosTolerance = false;
	        boolean audioOutOfPosTolerance = false;
	        boolean dataOutOfPosTolerance = false;
	        
	        boolean videoOutOfNegTolerance = false;
	        boolean audioOutOfNegTolerance = false;
	        boolean dataOutOfNegTolerance = false;
	        
	        boolean avSyncOutOfTolerance = false;
	        
	        int newPacketsSeen = 0;
	        
	        int newAudioPacketsSeen = 0;
	        int newVideoPacketsSeen = 0;
	        int newDataPacketsSeen = 0;

			long audioDiffTC = 0;
			long videoDiffTC = 0;
			long dataDiffTC = 0;

			synchronized (lock)
			{
				if (stream != null)
				{
					// The index arithmetic below relies on the list ending with the newest packet
					// and on sequence numbers rising by one per entry.
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int playPacketsCount = playPackets.size();
					    if (playPacketsCount > 0)
					    {
					    	hasPackets = true;
					    	
					    	AMFPacket lastPacketInQueue = playPackets.get(playPacketsCount - 1);
					    	
					    	// Finds where unseen packets begin. With 10 queued packets, the last
					    	// with seq 105, and lastSeq 102: 10 - (105 - 102) = 7, so indices 7 to
					    	// 9 (seqs 103 to 105) are scanned. With lastSeq 105 the result is 10
					    	// and nothing is scanned. With lastSeq below 0 the whole queue is
					    	// scanned.
					    	int firstSeqToCheck = lastSeq < 0?0:(int)(playPacketsCount - (lastPacketInQueue.getSeq() - lastSeq));
					    	// A negative index means the queue no longer holds the packet after
					    	// lastSeq. For example, lastSeq 80 with the above queue gives 10 - 25
					    	// = -15. The markers are cleared so the full rescan does not report
					    	// one large jump.
					    	if (firstSeqToCheck < 0)
					    	{
					    		resetLastTimestamps();
					    		firstSeqToCheck = 0;
					    	}
					    	
					    	for(int i = firstSeqToCheck;  i<playPacketsCount; i++)
					    	{
					            AMFPacket packet = playPackets.get(i);
					            
					            // Updated per packet so the next call resumes right after the
					            // newest packet scanned.
					            lastSeq = packet.getSeq();
					            newPacketsSeen++;
					            
					            int type = packet.getType();
					            long packetTC = packet.getAbsTimecode();						
					            
			            		if (firstPacketInQueueSeq < 0)
			        				firstPacketInQueueSeq = lastSeq;
		            			lastPacketInQueueSeq = lastSeq;
					            
					    		// Packets of any other type still count in newPacketsSeen but
					    		// leave every track's state alone.
					    		switch (type)
					    		{
			    		    		case 8: // audio
			    		    			// The first audio packet since a reset only sets the
			    		    			// baseline. audioDiffTC keeps the difference of the last
			    		    			// offending packet in this call.
			    		    			if (lastAudioTC >= 0)
			    		    			{
			    		    				if ((packetTC - lastAudioTC) > streamMonitorAudioTCPosTolerance)
			    		    				{
			    		    					audioOutOfPosTolerance = true;
			    		    					audioDiffTC = packetTC - lastAudioTC;
			    		    					audioOutOfToleranceCount++;
			    		    				}
			    		    				else if ((packetTC - lastAudioTC) < streamMonitorAudioTCNegTolerance)
			    		    				{
			    		    					audioOutOfNegTolerance = true;
			    		    					audioDiffTC = packetTC - lastAudioTC;
			    		    					audioOutOfToleranceCount++;
			    		    				}
			    		    			}
			    		    			
			    		    			// The baseline moves even after a breach, so a single jump
			    		    			// is counted once and not again on every later packet.
			    		    			lastAudioTC = packetTC;
			    		    			lastAudioRT = currentTC;
			    		    			
			    		    			newAudioPacketsSeen++;
			    		    			
			    		    			break;
			    	    				case 9: // video
					    	    		if (lastVideoTC >= 0)
					    	    		{
					    	                if ((packetTC - lastVideoTC) > streamMonitorVideoTCPosTolerance)
					    	                {
					    	                	videoOutOfPosTolerance = true;
					    	                	videoDiffTC = packetTC - lastVideoTC;
					    	                	videoOutOfToleranceCount++;
					    	                }
					    	                else if ((packetTC - lastVideoTC) < streamMonitorVideoTCNegTolerance)
					    	                {
					    	                	videoOutOfNegTolerance = true;
					    	                	videoDiffTC = packetTC - lastVideoTC;
					    	                	videoOutOfToleranceCount++;
					    	                }
					    	    		}
					    	    		
			    		    			lastVideoTC = packetTC;
			    		    			lastVideoRT = currentTC;
			    		    			
			    		    			newVideoPacketsSeen++;
					    	    		
			    		    			break;
				    	    			case 15: // data
					    	    		case 18: // data
					    	    			if (lastDataTC >= 0 )
					    	    			{
					    	                	if ((packetTC - lastDataTC) > streamMonitorDataTCPosTolerance)
					    	                	{
					    	                		dataOutOfPosTolerance = true;
					    	                		dataDiffTC = packetTC - lastDataTC;
					    	                		dataOutOfToleranceCount++;
					    	                	}
					    	                	else if ((packetTC - lastDataTC) < streamMonitorDataTCNegTolerance)
					    	                	{
					    	                		dataOutOfNegTolerance = true;
					    	                		dataDiffTC = packetTC - lastDataTC;
					    	                		dataOutOfToleranceCount++;
					    	                	}
					    	    			}
					    	    			
		    		    					lastDataTC = packetTC;
		    		    					lastDataRT = currentTC;
		    		    					
		    		    					newDataPacketsSeen++;
		    		    					
		    		    					break;
		    		    				default:
		    		    					break;
		    		    			}
					            
			                    // Checked after every audio or video packet once both tracks have
			                    // a baseline, using the latest timecode of each. For example,
			                    // video 10000 and audio 8000 give a gap of 2000, above 1500. Every
			                    // such packet adds to the counter while the gap lasts.
			                    if (lastVideoTC>=0 && lastAudioTC>=0)
			                    {
			                    	if (type==9 || type==8)
			                    	{
			                            if (Math.abs(lastVideoTC-lastAudioTC)>streamMonitorAVSyncTolerance)
			                            {
			                    			avSyncOutOfTolerance = true;
			                    			avSyncOutOfToleranceCount++;
			                            }
			                    	}
			                    }
			                    
			    		    }
					    	
					    	hasNewPackets = newPacketsSeen > 0;
					    }
					}
				}

	        	// -1 means no problem found yet. Timeout checks stop at the first hit. Tolerance
	        	// checks overwrite one another, so AV sync beats data, data beats audio and audio
	        	// beats video: with a video negative breach and an audio positive breach both
	        	// enabled, the result is AUDIOOUTOFPOSTOLERANCE.
	        	int newHealthState = -1;
	        	
	        	// until the stream starts we should only report startup timeout here.
	        	if (!isStreamStarted)
	        	{
					// Any queued packet marks the stream as started, even if it was already
					// scanned.
					if (hasPackets)
					{
						isStreamStarted = true;
					}
					else
					{
						// With the 20000 default and no packets, the first call made more than 20
						// s after firstMonitorTC reports a startup timeout.
						if ((currentTC - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
							newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
	        	}
	        	
	        	// once the stream has started, check for stream and track timeouts and timecode tolerances.
	        	if (isStreamStarted && newHealthState < 0)
	        	{
					// On the call that starts the stream, lastSeq was -1, so every queued packet
					// is new and this stamp is set before any inactivity test can use it.
					if (hasNewPackets)
					{
						lastNewPacketsRT = currentTC;
					}
					else
					{
						// Inactivity is measured from the last call that saw new packets, not from
						// the last packet's timecode.
						if ((currentTC - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
							newHealthState = MONITORSTATE_STREAMTIMEOUT;
					}

					if (newHealthState < 0)
					{
						// check if our first video timecode has arrived
						if (lastVideoTC < 0)
						{
							// Applies only while no video packet has arrived since reset; after
							// that, the inactivity test below, based on lastVideoRT, takes over.
							if (streamMonitorVideoStartTimeout > 0 && (currentTC - firstMonitorTC) > streamMonitorVideoStartTimeout)
							{
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
							}
						}
						else if (newVideoPacketsSeen<=0)
						{
							// Only tested in calls that brought no video packet.
							if (streamMonitorVideoTimeout > 0 && (currentTC - lastVideoRT) > streamMonitorVideoTimeout)
							{
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
							}
						}
						
						// Audio timeouts are checked only when video raised none, so a video
						// timeout hides an audio one in the same call.
						if (newHealthState < 0)
						{
							// check if our first audio timecode has arrived
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && (currentTC - firstMonitorTC) > streamMonitorAudioStartTimeout)
								{
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								}
							}
							else if (newAudioPacketsSeen<=0)
							{
								if (streamMonitorAudioTimeout > 0 && (currentTC - lastAudioRT) > streamMonitorAudioTimeout)
								{
									newHealthState = MONITORSTATE_AUDIOTIMEOUT;
								}
							}
								
		
							// Tolerance breaches matter only when no timeout was found, and only
							// for tracks whose enable flag is set.
							if (newHealthState < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoOutOfNegTolerance)
				                        newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
				                    else if (videoOutOfPosTolerance)
				                        newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
				                }
		
				                if (streamMonitorAudioTCToleranceEnable)
		                    	{
				                    if (audioOutOfNegTolerance)
				                        newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
				                    else if (audioOutOfPosTolerance)
				                        newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
		                    	}
		
				                if (streamMonitorDataTCToleranceEnable)
		                    	{
				                    if (dataOutOfNegTolerance)
				                        newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
				                    else if (dataOutOfPosTolerance)
				                        newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
		                    	}
		
				                if (streamMonitorAVSyncToleranceEnable)
		                    	{
				                    if (avSyncOutOfTolerance)
				                        newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
		                    	}
							}
						}
					}
	        	}
				
	        	// When no check fails, an earlier problem state is left as it is; only NOTSTARTED
	        	// turns into HEALTHY. A reported problem therefore persists until reset or until
	        	// another problem replaces it.
	        	if (newHealthState >= 0)
	        	{
	        		healthState = newHealthState;
	        	}
	        	else
	        	{
	        		// this signals healthy after the stream is up and running.
	        		if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
	        		{
	        			healthState = MONITORSTATE_HEALTHY;
	        		}
	        	}
	        	
				// One line per call: the stream description, the time since the last call, the
				// scanned sequence range, the health state, the new-packet counts per track, and
				// per-track counters, enable flags and last offending differences.
				if (debugLog)
				{
					StringBuffer buf = new StringBuffer();
					
					buf.append(FileChunk.lastIndexOf(-49 - -21, "") + getStreamDescription() + FileChunk.lastIndexOf(-56 - -22, ""));
					buf.append(FileChunk.lastIndexOf(58 - 3, "") + msToLastCheck);
					buf.append(Base64.endsWith("", 7 * 21)+firstPacketInQueueSeq+""+lastPacketInQueueSeq+""+lastSeq);
					buf.append(Base64.endsWith("", 11 * 47)+healthState);
					buf.append(Base64.endsWith("", 17 * 41)+newPacketsSeen+""+newAudioPacketsSeen+""+newVideoPacketsSeen+""+newDataPacketsSeen);
					buf.append(FileChunk.lastIndexOf(3 * 7, "")+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+audioDiffTC);
					buf.append(Base64.endsWith("", 73 + 96)+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+videoDiffTC);
					buf.append(FileChunk.lastIndexOf(-13 - -53, "")+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+dataDiffTC);
					buf.append(Base64.endsWith("", 65 - 46)+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
					
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(buf.toString());
				}

			}
		}
		catch(Exception e)
		{
			// Any exception is logged and swallowed. Whatever state was updated before it stays,
			// and the lock is released when the synchronized block exits.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.endsWith("", 23 + 118) + e.toString());
		}
	
	}
	
	/**
	 * Returns the state left by the latest monitor or reset call.
	 */
	public int getHealthState()
	{
		synchronized (lock)
		{
			return healthState;
		}
	}	
	
	/**
	 * Static lookup from code to display text; a code outside the listed ones returns the initial
	 * default text.
	 */
	public static String healthStateToName(int stateVal)
	{
	    String state = FileChunk.lastIndexOf(57 * 7, "");
	    switch(stateVal)
	    {
		    case MediaStreamMonitor.MONITORSTATE_HEALTHY:
		    	state = Base64.endsWith("", 1105 / 208);
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
		    	state = FileChunk.lastIndexOf(9 * 31, "");
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
		    	state = FileChunk.lastIndexOf(3 * 45, "");
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
		    	state = FileChunk.lastIndexOf(30 - -54, "");
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
		    	state = FileChunk.lastIndexOf(799 / 251, "");
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
		    	state = FileChunk.lastIndexOf(23 - -30, "");
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
		    	state = FileChunk.lastIndexOf(38 - -12, "");
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
		    	state = FileChunk.lastIndexOf(16 - -5, "");
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
		    	state = Base64.endsWith("", 1338 / 246);
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
		    	state = Base64.endsWith("", 830 / 135);
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
		    	state = Base64.endsWith("", 27 + 41);
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
		    	state = FileChunk.lastIndexOf(25 * 31, "");
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
		    	state = Base64.endsWith("", 957 / 254);
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
		    	state = FileChunk.lastIndexOf(67 + 84, "");
		    	break;
		    case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
		    	state = FileChunk.lastIndexOf(39 * 9, "");
		    	break;
		    default:
		    	break;
	    }
	    return state;
	}
	
	/**
	 * The new value takes effect on the next monitor call; zero or negative disables the check.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}
	public int getStreamMonitorStreamTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamTimeout;
		}
	}
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	/**
	 * Only decides whether a video breach changes the health state; counters and differences are
	 * recorded either way.
	 */
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable) 
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}
	
	/**
	 * A timecode step counts as a breach only when it is strictly greater than this value.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance) 
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}
	
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Holds a negative ms value; a step strictly below it counts as a breach.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance) 
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable) 
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance) 
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance) 
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable) 
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance) 
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance) 
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable) 
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Compared against the absolute gap, strictly greater than.
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance) 
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * -1 until the first monitor call after construction or reset.
	 */
	public long getFirstMonitorTC() 
	{
		synchronized (lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * The counters are cumulative since the last reset and do not depend on the enable flags.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return dataOutOfToleranceCount;
		}
	}
	
	public int getAvSyncOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init, this assigns under the lock; tracking state and counters are left untouched,
	 * and reset clears them.
	 */
	public void setStream(IMediaStream stream) 
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}
	/**
	 * Measured from the first monitor call since reset; 0 or less disables it.
	 */
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}
	
	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}
	/**
	 * Measured from the last call that saw a video packet; 0 or less disables it.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}
	/**
	 * Measured from the first monitor call since reset; 0 or less disables it.
	 */
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}
	/**
	 * Measured from the last call that saw an audio packet; 0 or less disables it.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
