/*
 * Base for live-stream DVR recorders. It queues packet, start and reset notifications and replays
 * them on the virtual host's handler thread pool, leaving the actual work to subclasses through
 * the three internal methods. init sets the names, merges properties, reads the timeouts and batch
 * size, may start recording through a DVR manager found among the application's live stream
 * packetizers, and registers for idle callbacks. Idle callbacks drive checkTimeout, which removes
 * this recorder from the stream map when no touch arrives in time. runnerLock guards the queue and
 * running flag, timeoutLock guards the timeout state, and lock guards the DVR manager lookup.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Event type codes dispatched by run. An unknown type is skipped but still counts toward the
	 * batch limit.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	/**
	 * Default batch size before run yields the pool thread; init can override it from properties.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	private static final Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * 5 * 60 * 1000 = 300000 timer units, compared against differences of the timerCount passed to
	 * onIdle.
	 */
	protected int streamTimeout = 5 * 60 * 1000; 
	/**
	 * 1 * 60 * 1000 = 60000 units allowed between the first timeout check and the first touch.
	 */
	protected int streamStartupTimeout = 1 * 60 * 1000; 
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * The value -1 in these three fields means "not seen yet" and selects the first-time branches
	 * in onIdle and checkTimeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250; 
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	/**
	 * Cleared only by shutdown; read and written under timeoutLock.
	 */
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO queue drained by run. Every access holds runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * True while a run pass is scheduled or executing. It only changes under runnerLock, so at
	 * most one pass processes this recorder's events and their order is kept.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	protected IMediaStream stream = null;
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket aMFPacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	/**
	 * A string is built from MediaStreamBase.sinfo entries, and two derived keys must both occur
	 * in it or LicensingException is thrown. Any other exception inside, such as a missing entry
	 * or a failed cast, is rethrown as the same LicensingException, so no subclass instance exists
	 * unless both checks pass.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
		    String secKey=(String)MediaStreamBase.sinfo.get("");
		    String sinfo=RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),secKey);
		    String key=""+(String)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(25 * 55, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135));
		    if(sinfo.indexOf(key)<0) throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		    key=""+(String)MediaStreamBase.sinfo.get(Base64.endsWith("", 106 + 82))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141));
		    if(sinfo.indexOf(key)<0) throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
		    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * addRecorderEvent dereferences appInstance, so this must run before any packet, start or
	 * reset is posted.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		this.streamName = streamName;
		// The recording name starts equal to the stream name. setRecordingName can change it
		// afterwards, and the packetizer lookup uses the recording name.
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;

		this.dvrRecorderItem = dvrRecorderItem;

		// Problems found here are only logged; init continues even without a valid store or
		// storage directory.
		validateConfiguration();
		
		properties.putAll(dvrRecorderItem.getProperties());
		// The application instance's DVR properties are merged after the recorder item's, so where
		// both set a key the later putAll decides.
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(Base64.endsWith("", 47 * 53),Base64.endsWith("", 1080 / 209), getContextStr(), properties));

		// get properties
		streamTimeout = properties.getPropertyInt(Base64.endsWith("", 148 / 49),this.streamTimeout);
		// Each read falls back to the current field value, so an unset key keeps the default
		// declared above.
		streamStartupTimeout = properties.getPropertyInt(FileChunk.lastIndexOf(53 * 31, ""), this.streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.lastIndexOf(23 * 9, ""), this.checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.endsWith("", -8 - 31), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(FileChunk.lastIndexOf(17 - 6, ""), shouldStartRecordingOnStartup);

		// When the startup flag is false, no manager is looked up here and dvrManager stays null
		// until startRecording is called. Until then the isRecording/pause/resume/stop methods
		// return false.
		if(shouldStartRecordingOnStartup())
			startRecording();
		
		// Registration is what makes onIdle, and therefore the timeout check, run; shutdown undoes
		// it.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public IDvrStreamManager startRecording()
	{
		// The lookup never resets dvrManager to null, so a manager found on an earlier call
		// survives a later failed lookup. Null is returned only if none was ever found.
		createDvrManager();
		if(dvrManager != null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.lastIndexOf(45 - 9, ""), FileChunk.lastIndexOf(17 * 53, ""), getContextStr()));
		}
		return dvrManager;
	}
	
	/**
	 * Checks that a store name is set, that the virtual host defines that store, and that a
	 * storage directory is set. Each failure is logged as an error and nothing is thrown.
	 */
	private final void validateConfiguration()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		// validate store
		DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
		String storeName = appContext.getStoreName();
		if(StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(Base64.endsWith("", 991 / 187),FileChunk.lastIndexOf(635 / 96, ""), getContextStr()));
		}
		else
		{
			if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			{
				logger.error(String.format(Base64.endsWith("", -48 - 40),FileChunk.lastIndexOf(85 - 64, ""), getContextStr(), storeName));
			}
		}

		if(StringUtils.isEmpty(appContext.getStorageDir()))
		{
			logger.error(String.format(FileChunk.lastIndexOf(-37 - -45, ""),Base64.endsWith("", 60 - 28), getContextStr()));
		}
	}
	
	/**
	 * Splits the application's packetizer list on its separator, trims each piece and drops
	 * blanks, so three pieces with one blank give two names. A null list gives an empty result.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		String liveStreamPacketizerList = appInstance.getLiveStreamPacketizerList();
		if(liveStreamPacketizerList != null)
		{
			liveStreamPacketizerList = liveStreamPacketizerList.replace("", "").replace("", "");
			String[] lpNames = liveStreamPacketizerList.split(FileChunk.lastIndexOf(99 - 26, ""));
			for(int i=0; i<lpNames.length; i++)
			{
				String lpName = lpNames[i].trim();
				if(lpName.length()>0)
					packetizerNames.add(lpName);
			}
		}
		return packetizerNames;
	}

	/**
	 * Null until createDvrManager finds a packetizer that also implements IDvrStreamManager.
	 */
	protected IDvrStreamManager dvrManager;
	protected Object lock = new Object();
	
	protected void createDvrManager()
	{
	    // Before init these fields are null, so the lookup is skipped silently without the error
	    // log below.
	    if(appInstance == null || streamName == null || recordingStreamName == null)
	        return;
	        
        synchronized(lock)
        {
    		try
    		{
    			MediaStreamMap streams = appInstance.getStreams();
    		    LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();
    			ArrayList<String> lpNames = getLiveStreamPacketizerNames();
    			
    			// Names not defined on the virtual host are skipped. The loop does not stop at a
    			// match, so when several packetizers are DVR managers, the last one in list order
    			// is kept.
    			for(String lpName : lpNames)
    			{
    				// check that live stream packetizers exist
    				if(packetizerList.getLiveStreamPacketizerDef(lpName) == null)
    					continue;
    		        ILiveStreamPacketizer liveStreamPacketizer = null;
    		        // The packetizer is requested for the recording name, not the incoming stream
    		        // name.
    		        liveStreamPacketizer = streams.getLiveStreamPacketizer(recordingStreamName, lpName, true);
    				
    		        IDvrStreamManager dvrManager = null;
    		        if(liveStreamPacketizer instanceof IDvrStreamManager)
    		        	dvrManager = (IDvrStreamManager)liveStreamPacketizer;
    		        
    		        if(dvrManager == null)
    		            continue;
    		        
    			    this.dvrManager = dvrManager;
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
    			logger.error(FileChunk.lastIndexOf(11 + 54, ""), e);
    		}
        }
        
        if(this.dvrManager == null)
        {
	        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
	        logger.error(String.format(FileChunk.lastIndexOf(47 * 11, ""),FileChunk.lastIndexOf(18 + 113, ""), getContextStr()));
        }
	}
	
	@Override
	public void run()
	{
		int cnt = 0;
		boolean needSchedule = false;
		DvrRecorderEventHolder event = null;
		
		while(true)
		{
			if(event != null)
			{
				switch(event.type)
				{
				case EVENT_PACKET:
					internalHandlePacket(event.stream, event.packet);
					break;
				case EVENT_STARTSTREAM:
					internalStartStream(event.stream);
					break;
				case EVENT_RESETSTREAM:
					internalResetStream(event.stream);
					break;
				default:
					break;
				}
				
				cnt++;
			}

			synchronized(runnerLock)
			{	
				// The check comes before the next dequeue, so no event is lost, and a pass handles
				// up to maxEventsPerRun + 1 events. With the default 20, the 21st makes cnt 21 >
				// 20 and the pass yields.
				if(cnt > maxEventsPerRun)
				{
					// give other tasks a chance to run and re-schedule later
					isRunning = false;
					needSchedule = true;
					break;
				}
				
				if(events.size()>0)
					event = events.remove(0);
				else
				{
					// Clearing the flag in the same critical section that saw the queue empty
					// means an event added right afterwards schedules a fresh pass.
					isRunning = false;
					break;
				}
			}
		}
		
		if(needSchedule)
		{
			synchronized(runnerLock)
			{	
				// isRunning was cleared above, so if addRecorderEvent already scheduled a pass in
				// the gap, no second one is submitted.
				if(!isRunning)
				{
					isRunning = true;
					this.appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}

	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		synchronized(runnerLock)
		{	
			events.add(event);
			// Submits this object to the handler pool only when no pass is pending; otherwise the
			// running pass picks the event up.
			if(!isRunning)
			{
				isRunning = true;
				this.appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket aMFPacket)
	{
		this.addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, aMFPacket));
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		// The field is updated on the caller's thread, before the queued start event is handled.
		this.stream =stream;
		this.addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		this.stream =stream;
		this.addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	/**
	 * Builds a context string for log messages. The recording name is appended only when it
	 * differs from the stream name. If recordingStreamName is still null, equals throws, the
	 * exception is swallowed and the partial string built so far is returned.
	 */
	public String getContextStr()
	{
		String ret = "";
		try
		{
			if(appInstance != null)
			{
				ret = appInstance.getApplication().getName()+""+appInstance.getName();
			}
			ret = ret+""+streamName;
			if(!recordingStreamName.equals(streamName))
				ret = ret+""+recordingStreamName;
		}
		catch(Exception e)
		{
		}
		
		return ret;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void onIdle(long timerCount)
	{
		// The first call always checks; later calls check only once checkTimeoutInterval has
		// passed. With 250 and a last check at 1000, a call at 1200 is skipped and one at 1250
		// runs.
		if(lastCheckTime == -1 || (timerCount - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = timerCount;
			checkTimeout(timerCount);
		}
	}
	
	@Override
	public void shutdown()
	{
		// Clears the active flag, stops any recording and unregisters from idle callbacks; queued
		// events are left in place.
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		if(dvrManager != null)
			dvrManager.stopRecording();
		if(appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	@Override
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	@Override
	public void touch(long timerCount)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate  = timerCount;
		}
	}
	
	protected void checkTimeout(long timerCount)
	{
		boolean bTimeout = false;
		synchronized(timeoutLock)
		{
			// Before any touch, the first check records a start time and the startup timeout
			// counts from there, not from init. With 60000, a start at 1000 times out at a check
			// at 61001. After a touch, streamTimeout counts from the last touch.
			if(this.lastStreamUpdate == -1)
			{
				if(this.lastStreamStartTime == -1)
				{	
					lastStreamStartTime = timerCount;
				}
				else if((timerCount - this.lastStreamStartTime) > streamStartupTimeout)
				{	
					bTimeout = true;
				}
			}
			else if((timerCount - this.lastStreamUpdate) > streamTimeout)
			{
				bTimeout = true;
			}
		}
		if(bTimeout)
		{
			// Removal happens outside timeoutLock and uses the stream name, not the recording
			// name.
			this.appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	@Override
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	@Override
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout  = streamTimeout;
		}
	}
	
	@Override
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	@Override
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout  = streamStartupTimeout;
		}
	}

	@Override
	public int getDvrRecorderId()
	{
		return id;
	}

	@Override
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	@Override
	public boolean canRecordAudio()
	{
		return this.canRecordAudio;
	}

	@Override
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	@Override
	public boolean canRecordVideo()
	{
		return this.canRecordVideo;
	}
	
	@Override
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}
	
	@Override
	public boolean canRecordData()
	{
		return this.canRecordData;
	}
	
	@Override
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}


	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}

	public String getRecordingName()
	{
		return this.recordingStreamName;
	}

	/**
	 * With no manager this returns false instead of throwing.
	 */
	public boolean isRecording()
	{
		if(dvrManager == null)
			return false;
		return this.dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if(dvrManager == null)
			return false;
		return this.dvrManager.isRecordingPaused();
	}

	/**
	 * Returns true only when the manager hands back a store. With no manager, or a null store, it
	 * returns false; pause and resume below follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if(this.dvrManager != null)
		{
			dvrStreamStore = this.dvrManager.stopRecording();
		}
		
		return dvrStreamStore != null;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if(this.dvrManager != null)
		{
			dvrStreamStore = this.dvrManager.pauseRecording();
		}
		
		return dvrStreamStore != null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		if(this.dvrManager != null)
		{
			dvrStreamStore = this.dvrManager.resumeRecording();
		}
		
		return dvrStreamStore != null;
	}

	@Override
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}

	/**
	 * One queued notification. packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public DvrRecorderEventHolder(int type, IMediaStream stream, AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}
}
