/*
 * Holds the server-side state of one connected client and queues the messages sent back to it.
 * Incoming request data is queued under the ClientWorker monitor and drained by that worker on the
 * vhost thread pool. Outgoing calls, pings and shutdown markers are appended to the
 * ResponseFunctions list. Play and publish streams, shared objects and media-caster subscriptions
 * are tracked in lists and maps guarded by their own locks. shutdownClientInternal tears these
 * down in a fixed order: stop the worker, release subscriptions, stop RTP, close streams, detach
 * shared objects, then drop the IoSession.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client
	implements IClient
{
	/**
	 * Step by which nextConfirmBytesReceived grows: starting at 625500, one increment makes it
	 * 1251000.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;						// Default value for client BYTESRECEIVED
	/**
	 * Used by getValidationFrequency only when the client has neither an application instance nor
	 * a vhost; the three constants below are fallbacks in the same way.
	 */
	public final static int VALIDATIONFREQUENCY = 8000;
	public final static int MAXIMUMPENDINGWRITEBYTES = 0;
	public final static int MAXIMUMPENDINGREADBYTES = 524288;
	public final static int MAXIMUMSETBUFFERTIME = 0;
	public final static int SMALLCHUNKSIZE = 512;
	public final static int LARGECHUNKSIZE = 4096;
	
	private String flashVer = FileChunk.lastIndexOf(63 * 19, "");
	private int responseIndex = 0;
	private int lastRequestType = 0;
	/**
	 * Streams this client plays; guarded by synchronizing on the list itself, and each entry owns
	 * a triple of response slots in respAMFObjs.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Monitor for sendInProgress, so canSendData and doneSendData see one consistent flag.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;
	private IVHost vhost = null;
	
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	/**
	 * Extra key/value pairs stored by addAcceptConnectionAttribute; values are wrapped as AMF
	 * items.
	 */
	private Map<String,AMFData> acceptConnectionAttributes = new HashMap<String,AMFData>();
	private String streamType = FileChunk.lastIndexOf(19 * 33, "");
	private String ip = FileChunk.lastIndexOf(-37 - 39, "");
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	/**
	 * These caches are tri-state: 0 means not yet computed, a positive value means true and a
	 * negative value means false.
	 */
	private int flashVersionH264Cache = 0;		
	private int flashVersion90115Cache = 0;		
	private int flashVersion10Cache = 0;		
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;
	
	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Copy of bytes kept by setLeftOverData until clearLeftOverData; null means nothing is held.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	/**
	 * Starts with five null entries from the constructor.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Starting chunk sizes; setReceiveChunkSize and setSendChunkSize replace them.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Indices 0 to 4 are fixed slots, and each registered play stream then takes three consecutive
	 * entries starting at index 5.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the first index of its slot triple in respAMFObjs.
	 */
	private Map<IMediaStream,Integer> streamRespIndexes = new HashMap<IMediaStream,Integer>();
	/**
	 * Separate from respAMFObjs, but setObjectEncoding keeps its encoding in step with those
	 * objects.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Baseline snapshots of totalIOPerformance; there are two so addIOPerformance and
	 * addIOPerformance2 each measure deltas from their own previous call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter lastIOPerformance2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Byte threshold that moves up by CONFIRM_BYTESRECEIVED each time
	 * incrementNextConfirmBytesReceived is called.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	private long lastTouch = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * Queue of incoming RequestData, guarded by the clientWorker monitor rather than by its own
	 * lock.
	 */
	private List<RequestData> requestDataList = null;
	/**
	 * Runs on the vhost thread pool to drain requestDataList; its monitor also guards that list.
	 */
	private ClientWorker clientWorker = new ClientWorker(this);
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	/**
	 * Read and written only under immediateIdleLock.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	private int idleFrequency = 500;
	
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0L;
	/**
	 * Counter for incWaitingForIOCount and decWaitingForIOCount; any non-zero value means
	 * isWaitingForIO returns true.
	 */
	private int waitingForIOCount = 0;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference so getRTPStream and setRTPStream can be called from different
	 * threads without a lock.
	 */
	private AtomicReference<RTPStream> rtpStreamRef = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1L;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily on the first successful fcSubscribe; keyed by the stream name after any
	 * media-caster mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	/**
	 * Map from a long key to a stream, handed out as-is by getStreamCache.
	 */
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();	
	private boolean validateFMLEConnections = false;
	private long lastReqChunkCounter = 0L;
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;

	private long requestRTMPTSequence = 1L;

	/**
	 * Tracks media-caster items acquired for one stream name; refCount counts subscribe calls, and
	 * items holds each acquired item in order so unsubscribe can release the oldest.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Records the connect time used as the base for ping ids and timeouts, and reads the idle
	 * frequency from the vhost.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;

		requestDataList = new ArrayList<RequestData>();
		connectTime = System.currentTimeMillis();
		idleFrequency = vhost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);
		
		// Fills indices 0 to 4 of both lists with nulls so later set calls on those indices and
		// the stream slots from index 5 line up.
		for(int x=0; x<=4; x++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		// Only slots 3 and 4 get objects here; slots 0 to 2 stay null. Slot 4 is the one
		// callInternal names with setRetAMFNumber(4).
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another vhost and re-reads that vhost's idle frequency; the application
	 * instance is left unchanged.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}
	
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		// The cast means the instance passed in must be an ApplicationInstance, or initClient
		// throws ClassCastException.
		this.appInstance = appInstance;
		
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the worker to finish. If it is marked running but has no thread yet, it has not
	 * started, so clearing the flag is enough. Otherwise it polls every 100 ms; after more than
	 * 100 polls, about ten seconds, it logs the worker's stack and interrupts its thread.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;
		
		synchronized(clientWorker)
		{
			// Read under the worker's monitor so the running flag and thread are seen together.
			boolean running = clientWorker.isRunning();
			Thread thread = clientWorker.getThread();
			if (running && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.lastIndexOf(29 * 27, "")+getClientId());
				clientWorker.setRunning(false);				
				return;
			}
		}
		
		int counter =  0;
		while(clientWorker.isRunning())
		{
			try
			{
				Thread.currentThread().sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.lastIndexOf(-12 - 16, "")+e.toString());
			}

			// After the 101st poll the wait stops here whether or not the interrupt ends the
			// worker.
			if (++counter > 100)
			{
				Thread thread = clientWorker.getThread(); 
				if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith("", 15 * 27)+getClientId());

					StackTraceElement[] stackTraceElements = thread.getStackTrace();
					if (stackTraceElements != null)
					{
						for(int x=0; x<stackTraceElements.length; x++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith("", 57 * 55)+stackTraceElements[x].getClassName()+""+stackTraceElements[x].getMethodName()+FileChunk.lastIndexOf(230 / 35, "")+stackTraceElements[x].getLineNumber());
						}
					}
					
					try
					{
						thread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", -29 - -21)+e.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.endsWith("", 799 / 148)+getClientId());
				}
				
				break;
			}
		}		
	}
	
	@NoMBean
	public int getRequestDataSize()
	{
		int requestSize = 0;
		// Same monitor as addRequestData and getNextRequestData, so the size matches the queue at
		// one instant.
		synchronized(clientWorker)
		{
			requestSize = requestDataList.size();
		}
		return requestSize;
	}
	
	@NoMBean
	public void addRequestData(ByteBuffer data, int offset, int length, List reqFuncs)
	{
		synchronized(clientWorker)
		{
			requestDataList.add(new RequestData(data, offset, length, reqFuncs));
			
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}			
		}
	}

	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData reqData = null;
		
		synchronized(clientWorker)
		{
			if (requestDataList.size() > 0)
				reqData = requestDataList.remove(0);
		}
		
		return reqData;
	}
	
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;
		
		try
		{
			Integer respIndex = streamRespIndexes.get(stream);
			if (respIndex != null)
				index = respIndex.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 14 - 7)+e.toString());
		}
		
		return index;
	}
	
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj respAMFAudioObj = null;
		
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				respAMFAudioObj = respAMFObjs.get(index+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 389 / 64)+e.toString());
		}
		
		return respAMFAudioObj;
	}

	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj respAMFVideoObj = null;

		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				respAMFVideoObj = respAMFObjs.get(index+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 716 / 165)+e.toString());
		}
		
		return respAMFVideoObj;
	}
	
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj respAMFDataObj = null;

		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				respAMFDataObj = respAMFObjs.get(index+0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.lastIndexOf(105 + 26, "")+e.toString());
		}
		
		return respAMFDataObj;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	@NoMBean
	public int incResponseIndex()
	{
		int retIndex = responseIndex;
		responseIndex++;
		return retIndex;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	
	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter performanceCounter)
	{
		IOPerformanceCounter current = totalIOPerformance.clone();
		performanceCounter.addDifference(current, lastIOPerformance);
		lastIOPerformance = current;

		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter performanceCounter)
	{
		IOPerformanceCounter current = totalIOPerformance.clone();
		performanceCounter.addDifference(current, lastIOPerformance2);
		lastIOPerformance2 = current;

		return totalIOPerformance;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesIn(inc);
	}

	@NoMBean
	public long incrementTotalOutBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesOut(inc);
	}

	@NoMBean
	public long incrementMediaOutBytes(long inc, long cnt)
	{
		return mediaIOPerformance.incrementMessagesOut(inc, cnt);
	}

	@NoMBean
	public long incrementMediaLossBytes(long inc, long cnt)
	{
		return mediaIOPerformance.incrementMessagesLoss(inc, cnt);
	}

	@NoMBean
	public long incrementTotalLossBytes(long inc, long cnt)
	{
		return totalIOPerformance.incrementMessagesLoss(inc, cnt);
	}

	@NoMBean
	public long incrementMediaInBytes(long inc)
	{
		return mediaIOPerformance.incrementMessagesIn(inc);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Reuses the first freed triple from index 5 upward, or appends three new entries. Example:
	 * with 5 entries the loop runs not at all, so indices 5 to 7 are appended; a second stream
	 * gets 8 to 10; after the first is released, slot 5 is null and a new stream reuses 5.
	 */
	private final void allocateRespSlots(IMediaStream stream)
	{
		// A stream that already has slots keeps them, so adding it twice does not leak a second
		// triple.
		if (streamRespIndexes.containsKey(stream))
			return;
		
		int freeIndex = -1;
		boolean freeSet = false;
		// Stops at size-3 so a found index always has two more entries after it.
		for(int x=5; x<=respAMFObjs.size()-3; x+=3)
		{
			if (respAMFObjs.get(x) == null)
			{
				freeIndex = x;
				freeSet = true;
				break;
			}
		}
		
		if (!freeSet)
		{
			freeIndex = respAMFObjs.size();
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		streamRespIndexes.put(stream, new Integer(freeIndex));
		// New slot objects take the current objectEncoding, so they match objects already updated
		// by setObjectEncoding.
		respAMFObjs.set(freeIndex,   new AMFObj(freeIndex,   objectEncoding));
		respAMFObjs.set(freeIndex+1, new AMFObj(freeIndex+1, objectEncoding));
		respAMFObjs.set(freeIndex+2, new AMFObj(freeIndex+2, objectEncoding));
	}
	
	/**
	 * Nulls the triple so allocateRespSlots can reuse it, then drops the stream from the index
	 * map.
	 */
	private final void releaseRespSlots(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);		
			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);			
			}
			streamRespIndexes.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.lastIndexOf(35 * 9, "")+e.toString());
		}
	}

	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		// Slots are allocated under the playStreams lock, so a stream in the list always has its
		// triple.
		synchronized(playStreams)
		{
			playStreams.add(stream);
			
			allocateRespSlots(stream);
		}
	}

	@NoMBean
	public void getStreamSendDirectMessages()
	{
		// Casts each entry to MediaStream, so every publish stream must be that concrete class.
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator iter = publishStreams.iterator();
				while(iter.hasNext())
				{
					MediaStream stream = (MediaStream)iter.next();
					stream.processSendDirectMessages();
				}
			}
		}
	}

	@NoMBean
	public int getPlayResponse()
	{
		int playActiveCnt = 0;
		
		IMediaStreamPlay player;
		
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator iter = playStreams.iterator();
				while(iter.hasNext())
				{
					IMediaStream stream = (IMediaStream)iter.next();
					
					boolean hasAdded = false;
					player = stream.getPlayer();
					if (player != null && player.play())
						hasAdded = true;
					
					if (hasAdded)
					{
						respStreams.addStreamResponse(stream);
						playActiveCnt++;
					}
				}
			}
		}
		
		return playActiveCnt;
	}
	
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			// Slots are released even when the stream was not in the list.
			synchronized(playStreams)
			{
				int index = playStreams.indexOf(stream);
				if (index >= 0)
					playStreams.remove(index);

				releaseRespSlots(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", -59 - -64)+e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 40 - 26)+e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}
	
	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer linkInfo, RequestFunction requestFunction)
	{
		this.partialFunctions.put(linkInfo, requestFunction);
	}
	
	/**
	 * Shuts the stream down under the stream's own lock, then clears the reference so a later call
	 * does nothing.
	 */
	private final void stopRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}
	
	/**
	 * The worker is stopped first so no queued request runs while subscriptions, streams and
	 * shared objects are being released below.
	 */
	public void shutdownClientInternal()
	{
		// shutdown client
		stopClientWorker();
		
		fcUnSubscribeAll();
		
		// shutdown RTP stream
		stopRTPStream();
		
		removeOpenStreams();
		
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.lastIndexOf(-14 - -30, ""), "", 200,  getClientId()+"");
		
		detachSharedObjects();
		
		if (appInstance != null)
			appInstance.shutdownClient(this);
		
		// The session's write listeners are cleared before the reference is dropped, so the
		// session no longer calls back into this client.
		connected = false;
		
		respFunctions.clear();		
		
		if (ioSession != null)
			ioSession.clearWriteListeners();
		
		ioSession = null;
	}
	
	/**
	 * Queues a response function holding an empty byte array.
	 */
	public void shutdownClient()
	{
		byte[] shutdownData = new byte[]{};
		
		ResponseFunction shutdownFunc = new ResponseFunction(this);
		shutdownFunc.addBytes(shutdownData);
		
		getRespFunctions().add(shutdownFunc);
	}
	
	@NoMBean
	public void touch()
	{
		// Guarded by touchLock so getTouch never sees a partial write of the long value.
		synchronized(touchLock)
		{
			lastTouch = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch()
	{
		long touch = 0L;
		
		synchronized(touchLock)
		{
			touch = lastTouch;
		}
		
		return touch;
	}
	
	@NoMBean
	public void setIsConnected(boolean status)
	{
		connected = status;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendInProgress = false;
		}
	}
	
	/**
	 * Test-and-set under sendLock: the first caller gets true and claims the send, later callers
	 * get false until doneSendData clears the flag.
	 */
	public boolean canSendData()
	{
		boolean rc = false;
		synchronized(sendLock)
		{
			if (!sendInProgress)
			{
				sendInProgress = true;
				return true;
			}
		}
				
		return rc;
	}
	
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}
	
	@NoMBean
	public void setLeftOverData(byte[] buff, int offset, int len)
	{
		setLeftOverData(buff, offset, len, 0);
	}

	@NoMBean
	public void setLeftOverData(byte[] buff, int offset, int len, int missing)
	{
		leftOverData = new byte[len];
		leftOverMissing = missing;
		System.arraycopy(buff, offset, leftOverData, 0, len);
	}
		
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData == null ? false : true;
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}
	
	@NoMBean
	public void acceptConnection(String reason)
	{
		acceptConnection(new AMFDataItem(reason));
	}
	
	@NoMBean
	public void acceptConnection(AMFData reason)
	{
		acceptConnection = true;
		acceptConnectionObj = reason;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}
	
	@NoMBean
	public void rejectConnection(String reason)
	{
		rejectConnection(null, new AMFDataItem(reason));
	}

	@NoMBean
	public void rejectConnection(AMFData reason)
	{
		rejectConnection(null, reason);
	}

	@NoMBean
	public void rejectConnection(String description, String reason)
	{
		rejectConnection(description, new AMFDataItem(reason));
	}
	
	@NoMBean
	public void rejectConnection(String description, AMFData reason)
	{
		acceptConnection = false;
		if (reason != null)
			acceptConnectionObj = reason;
		if (description != null)
			acceptConnectionDescription = description;
	}

	@NoMBean
	public void redirectConnection(String redirectUrl)
	{
		redirectConnection(redirectUrl, null, (AMFData)null);		
	}
	
	@NoMBean
	public void redirectConnection(String redirectUrl, String description)
	{
		redirectConnection(redirectUrl, description, (AMFData)null);		
	}
	
	@NoMBean
	public void redirectConnection(String redirectUrl, String description, String reason)
	{
		redirectConnection(redirectUrl, description, new AMFDataItem(reason));		
	}
	
	@NoMBean
	public void redirectConnection(String redirectUrl, String description, AMFData reason)
	{
		acceptConnection = false;
		if (reason != null)
			acceptConnectionObj = reason;
		if (description != null)
			acceptConnectionDescription = description;
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		
		acceptConnectionExObj.put(FileChunk.lastIndexOf(82 + 99, ""), new AMFDataItem(redirectUrl));
		acceptConnectionExObj.put(FileChunk.lastIndexOf(47 - 42, ""), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}
	
	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	@NoMBean
	public void call(String methodName, IModuleCallResult resultListener, Object... params)
	{
		callInternal(methodName, resultListener, AMFUtils.convertParams(params));
	}

	public void call(String methodName)
	{
		callInternal(methodName, (IModuleCallResult)null, (AMFData[])null);
	}
	
	@NoMBean
	public void callInternal(String methodName, IModuleCallResult resultListener, AMFData[] params)
	{
		double callResult = 0.0;
		
		if (resultListener != null)
			callResult = (double)callResults.add(resultListener);
		
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.createDefaultMessage(methodName, callResult);
		respFunc.setRetAMFNumber(4);
		respFunc.setSrc(0);
		respFunc.setTimecode(0L);
		
		if (params != null)
			for(int x=0; x<params.length; x++)
				respFunc.addBody(params[x]);
		
		getRespFunctions().add(respFunc);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;
		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
		{
			return;
		}

		synchronized(stream)
		{
			if (stream.isOpen())
			{
				stream.close();

				// Publishing streams may queue record-stop and publish-stop messages; each flag is
				// cleared after sending so the message goes out at most once per stream.
				if (!stream.isPlay())
				{
					Object nextListener = null;
					double id = 0.0;
	
					// The client id is sent as a double in the status objects below.
					id = (double)getClientId();
	
					ResponseFunctions respFunctions = getRespFunctions();
					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.endsWith("", 1020 / 190), 0.0); 
						respFunction.setSrc(stream.getSrc());
		
						AMFDataObj obj = new AMFDataObj();
						obj.put(Base64.endsWith("", 9 * 5), new AMFDataItem(FileChunk.lastIndexOf(13 * 15, "")));
						obj.put(FileChunk.lastIndexOf(49 * 47, ""), new AMFDataItem(Base64.endsWith("", 59 * 15)));
						obj.put(FileChunk.lastIndexOf(37 - 5, ""), new AMFDataItem(FileChunk.lastIndexOf(376 / 59, "")+stream.getName()+""));
						obj.put(Base64.endsWith("", 475 / 85), new AMFDataItem(id));
						
						respFunction.addBody(obj);
		
						respFunctions.add(respFunction);
						
						stream.setSendRecordStopLogEvent(false);
					}
	
					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.endsWith("", -43 - -46), 0.0); 
						respFunction.setSrc(stream.getSrc());
	
						AMFDataObj respObj = new AMFDataObj();
						respObj.put(Base64.endsWith("", 14 + 88), new AMFDataItem(FileChunk.lastIndexOf(1316 / 250, "")));
						respObj.put(Base64.endsWith("", 3 * 25), new AMFDataItem(FileChunk.lastIndexOf(49 - -37, "")));
						respObj.put(Base64.endsWith("", 413 / 130), new AMFDataItem(stream.getName()+FileChunk.lastIndexOf(738 / 222, "")));
						respObj.put(FileChunk.lastIndexOf(105 + 30, ""), new AMFDataItem(id));
					
						respFunction.addBody(respObj);	
		
						respFunctions.add(respFunction);
						
						// Tells the stream map that this published stream is going away.
						streams.notifyPlayUnpublish(stream);
		
						stream.setSendPublishStopLogEvent(false);
					}
		
					// publish() and then stopPublishing() run for every non-play stream, whether
					// or not any stop message was queued above.
					stream.publish();
					
					stream.stopPublishing();
				}
				else
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}
				
				if (stream.isPlay())
				{
					// The play-stop log, notification and sendPlayStop happen only once, guarded
					// by the flag cleared just below.
					if (stream.isSendPlayStopLogEvent())
					{
		
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(662 / 153, ""), "", 200,  stream.getName());
	
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
		
						stream.sendPlayStop(0L, stream.getName());
					}
				}
				else
				{
					// Frees the stream name in the stream map so another publisher can use it.
					streams.clearStreamName(stream.getName(), stream);
					
					if (stream.isRecord())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(122 + 113, ""), "", 200,  stream.getName());
	
					}
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(502 / 84, ""), "", 200,  stream.getName());
		
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
					
				}
			}
		}
	}
	
	@NoMBean
	public void removeOpenStreams()
	{
		// Works on a copy so closeOpenStream and removeStream run without holding the
		// registeredStreams lock.
		List<IMediaStream> registeredStreamsTmp = new ArrayList<IMediaStream>();
		
		synchronized(registeredStreams)
		{
			registeredStreamsTmp.addAll(registeredStreams);
		}
		
		for (IMediaStream stream : registeredStreamsTmp)
		{
			if (stream == null)
				continue;
			
			closeOpenStream(stream);
			
			if (appInstance != null)
			{
				// Each stream is removed from the application's stream map by its source id after
				// it is closed.
				appInstance.getStreams().removeStream(this, stream.getSrc());
			}
		}	
	}
	
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObj)
	{
		// The contains check keeps each shared object in the list at most once.
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(sharedObj))
				sharedObjects.add(sharedObj);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObj)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(sharedObj))
				sharedObjects.remove(sharedObj);
		}
	}

	private final void detachSharedObjects()
	{
		// Copies the list first so removeClient runs outside the sharedObjects lock.
		List<ISharedObject> sharedObjectsTmp = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			sharedObjectsTmp.addAll(sharedObjects);
		}
		
		Iterator<ISharedObject> iter = sharedObjectsTmp.iterator();
		while(iter.hasNext())
		{
			ISharedObject sharedObj = iter.next();
			sharedObj.removeClient(this);
		}
	}
	
	@NoMBean
	public void getSharedObjectUpdates()
	{
		// Holds the lock during the whole loop; each entry is cast to SharedObject, so the list
		// must hold only that class.
		synchronized(sharedObjects)
		{
			Iterator<ISharedObject> iter = sharedObjects.iterator();
			while(iter.hasNext())
			{
				SharedObject sharedObj = (SharedObject)iter.next();
				sharedObj.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean	
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	
	@NoMBean
	public void updateLoggingDuration()
	{
		// Converts elapsed milliseconds to seconds: 2500 ms gives 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -21 - 25), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 46 - 39));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 59 * 43));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(117 + 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(1364 / 218, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(718 / 107, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 56 + 97));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 53 - 29));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(68 + 113, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 1243 / 194));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 717 / 157));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(48 + 104, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(246 / 49, ""));
	}

	@NoMBean
	public void updateLoggingValues()
	{
		
		// Application and instance names are set only when an instance is attached.
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-14 - 52, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(63 * 19, ""), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(40 - 54, ""), getVHost().getName());
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 191 / 31), getIp());
		
		// Protocol 3 uses one set of labels for SSL, encrypted and plain connections; every other
		// protocol value uses the other set.
		if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(174 / 33, ""), ssl?Base64.endsWith("", 1414 / 240):(encrypted?Base64.endsWith("", 70 + 64):Base64.endsWith("", 5 + 65)));
		else 
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 43 * 3), ssl?FileChunk.lastIndexOf(41 - 35, ""):(encrypted?FileChunk.lastIndexOf(26 - -35, ""):Base64.endsWith("", 29 * 51)));
		
		String uri = getUri();
		String queryStr = getQueryStr();		 
		// The logged value joins the query string to the URI only when the query string is
		// non-empty.
		if (queryStr.length() > 0)
			uri = uri + "" + queryStr;
		
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", FileChunk.lastIndexOf(45 * 25, ""));
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(121 + 119, ""), uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-52 - -53, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 3 * 25), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -56 - 9), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 43 * 41), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(637 / 179, ""), new Integer(getClientId()));

		// Server address and port are logged as null when no HostPort is set.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-24 - -10, ""), getServerHostPort()==null?null:getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(37 - -59, ""), getServerHostPort()==null?null:new Integer(getServerHostPort().getPort()));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(394 / 97, ""), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(61 * 39, ""), new Long(totalIOPerformance.getMessagesInBytes()));
		
	}
	
	@NoMBean
	public void setThreadContext()
	{
		// Only VHostWorkerThread threads record the current client; on other threads this does
		// nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
		}
	}

	@NoMBean
	public int ping(IModulePingResult pingListener)
	{
		int resultKey = 0;
		long resultID = System.currentTimeMillis() - connectTime;
		long result = resultID % 4294967296L;

		// Values of 2^31 and above become negative ints after the mask and cast.
		resultKey = (int)(result & 0x00000000ffffffffL);
		while(pingResults.exists(resultKey))
		{
			resultID++;
			result = resultID % 4294967296L;
			resultKey = (int)(result & 0x00000000ffffffffL);
		}

		ResponseFunction pingMessage = new ResponseFunction(this);
		pingMessage.addBytes(new byte[]{});
		
		// The ping message is queued before its result is registered, and the listener is stored
		// under the chosen key.
		getRespFunctions().add(pingMessage);
		
		pingResults.add(resultID, resultKey, pingListener);
		
		return resultKey;
	}

	@NoMBean
	public void handlePingResult(int resultKey, boolean isReset)
	{
		pingResults.handleResult(this, resultKey, isReset);
	}

	@NoMBean
	public void checkPingTimeout()
	{
		long messagesWaitingTotal = 0;
		if (ioSession != null)
			messagesWaitingTotal = ioSession.getMessageBytesWaiting();

		// Timeouts are checked only when no bytes are waiting to be written, so time spent behind
		// a write backlog does not count toward a timeout.
		if (messagesWaitingTotal == 0)
		{
			long currentTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, currentTime);
		}
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		// Setting the flag to true runs an idle pass at once instead of waiting for the next idle
		// tick.
		if (shutdownClient)
			doIdle();
	}

	public long getConnectTime()
	{
		return connectTime;
	}
	
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int callResultStartResultIndex)
	{
		callResults.setResultIndex(callResultStartResultIndex);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public File getStreamFile(String fileName)
	{
		return getStreamFile(fileName, FileChunk.lastIndexOf(86 + 63, ""), false);
	}

	public File getStreamFile(String fileName, String ext)
	{
		return getStreamFile(fileName, ext, false);
	}

	/**
	 * Builds a file under the stream storage path from a name that may contain directory parts.
	 * With matchCase and more than one part, missing intermediate directories are created one
	 * level at a time. Returns null when the final path resolves outside the storage path.
	 */
	public File getStreamFile(String fileName, String ext, boolean matchCase)
	{
		fileName = fileName.replace("", "");
		
		// Splits the name on a fixed separator string; every part except the last is a directory
		// level.
		String[] arrPaths = fileName.split(Base64.endsWith("", 33 * 23));

		// create the intermediate directories below the storage path
		if (matchCase && arrPaths.length > 1)
		{
			String fullPath = getAppInstance().getStreamStoragePath();
			
			for(int x=0; x<arrPaths.length-1; x++)
			{
				fullPath = fullPath + File.separatorChar + arrPaths[x];
				File filePath = new File(fullPath);
				// Stops creating directories at the first level that resolves outside the storage
				// path.
				if (!isInStoragePath(getAppInstance().getStreamStoragePath(), filePath))
					break;
				if (!filePath.exists())
				{
					try
					{
						// A failed mkdir is ignored; the file object is still returned.
						filePath.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}			
		}
		
		// The extension is appended as-is, so callers pass it with any dot it needs.
		String fullFileName = getAppInstance().getStreamStoragePath() + File.separatorChar + fileName + "" + ext;
		
		File file = new File(fullFileName);
		if (!isInStoragePath(getAppInstance().getStreamStoragePath(), file))
			return null;
		
		return file;
	}

	private boolean isInStoragePath(String storagePath, File file)
	{
		try
		{
			// A null storage path is treated as empty, which resolves against the working
			// directory.
			String base = new File((storagePath == null ? "" : storagePath) + File.separatorChar).getCanonicalPath();
			String path = file.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	@NoMBean
	public AMFObj getResponseAMFObj(int respIndex)
	{
		// Throws IndexOutOfBoundsException for an index beyond the list, and returns null for a
		// freed or unset slot.
		return respAMFObjs.get(respIndex);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	@NoMBean
	public HostPort getServerHostPort()
	{
		return this.serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort theHostPort)
	{
		this.serverHostPort = theHostPort;
	}

	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		boolean b;
		synchronized(immediateIdleLock)
		{
			b = immediateIdle;
		}
		return b;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	@NoMBean
	public boolean clearImmediateIdle()
	{
		// Reads and resets in one locked step, so only one caller sees a given true value.
		boolean b = false;
		synchronized(immediateIdleLock)
		{
			b = immediateIdle;
			immediateIdle = false;
		}
		return b;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	@NoMBean
	public void doIdle()
	{
		// Copies the session to a local so the session being cleared during shutdown cannot cause
		// a null dereference partway through.
		final IoSession tmpSes = ioSession;
		if (tmpSes != null)
		{
			touch();
			
			// get inhandler count
			RtmpSessionInfo sesInfo = (RtmpSessionInfo)tmpSes.getAttribute(Base64.endsWith("", 64 + 117));
			// When the session's in-handler count is above zero a null is queued to it; otherwise,
			// or with no session info, idle is fired through the filter chain.
			boolean wmsInHandlerIdle = false;
			if (sesInfo!=null)
			{
				// Locked on the session so the count check and the queue add happen together.
				synchronized(tmpSes)
				{
					if (sesInfo.getInHandler()>0)
					{
						// a null entry makes the handler pick up the next message set
						sesInfo.addMessageQueue(null);
					}
					else
					{
						wmsInHandlerIdle = true;
					}
				}
			}
			else
			{
				wmsInHandlerIdle = true;
			}

			if (wmsInHandlerIdle)
			{
				tmpSes.getFilterChain().fireSessionIdle(tmpSes, IdleStatus.BOTH_IDLE);
			}

			((BaseIoSession)tmpSes).increaseIdleCount(IdleStatus.BOTH_IDLE);
			
			touch();
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}


	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return this.writeListener;
	}


	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj value) 
	{
		this.acceptConnectionAttributes.put(key, value);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value) 
	{
		this.acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes() 
	{
		return this.acceptConnectionAttributes;
	}


	public long getTimebase()
	{
		return timebase;
	}


	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	public void incWaitingForIOCount()
	{
		waitingForIOCount++;
	}

	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}

	public boolean isWaitingForIO()
	{
		return waitingForIOCount != 0;
	}

	public String getRepeaterOriginUrl()
	{
		// A value set on the client wins; otherwise the application instance's value is used, and
		// null is returned when neither exists.
		String repeaterOriginUrl = this.repeaterOriginUrl;
		if (repeaterOriginUrl == null && appInstance != null)
		{
			repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
		}
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public int getPingTimeout()
	{
		// Precedence is application instance, then vhost, then a 12000 fallback; the four getters
		// below follow the same order with their class constants.
		if (appInstance != null)
			return appInstance.getPingTimeout();
		
		if (vhost != null)
			return vhost.getPingTimeout();
		
		return 12000;
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		
		if (vhost != null)
			return vhost.getValidationFrequency();
		
		return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		
		if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		
		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		
		if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		
		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		
		if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		
		return MAXIMUMSETBUFFERTIME;
	}
	
	public boolean isLiveRepeater()
	{
		// Compares the referrer to a fixed string once and caches 1 or -1.
		if (liveRepeaterCache == 0)
			liveRepeaterCache = referrer.equals(Base64.endsWith("", 601 / 152))?1:-1;
		return liveRepeaterCache > 0;
	}

	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Cache == 0)
		{
			// With an empty version array the compare loop never runs, so the result is 0 when the
			// version string has a second token and -1 otherwise; a 0 is stored as 1.
			flashVersionH264Cache = testFlashVersion(new int[]{});
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}
		return flashVersionH264Cache > 0;
	}
	
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			flashVersion90115Cache = testFlashVersion(new int[]{});
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		return flashVersion90115Cache > 0;
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			flashVersion10Cache = testFlashVersion(new int[]{});
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		return flashVersion10Cache > 0;
	}

	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String flashVer = getFlashVer();
			// When flashVer is null the cache stays 0, so the check is repeated on the next call
			// and false is returned.
			if (flashVer != null)
			{
				// Either of two fixed prefixes marks the client as true.
				if (flashVer.startsWith(FileChunk.lastIndexOf(584 / 141, "")) || flashVer.startsWith(FileChunk.lastIndexOf(67 + 20, "")))
					flashMediaLiveEncoderCache = 1;
				else
					flashMediaLiveEncoderCache = -1; 
			}
		}
		return flashMediaLiveEncoderCache > 0;
	}
	
	public int testFlashVersion(int[] versionArray)
	{
		int result = -1;
		String flashVersionStr = getFlashVer();
		if (flashVersionStr != null)
		{
			flashVersionStr = flashVersionStr.trim();
			if (flashVersionStr.length() > 0)
			{
				String[] strs = flashVersionStr.split(" ");
				if (strs.length >= 2)
				{
					flashVersionStr = strs[1].trim();
					if (flashVersionStr.length() > 0)
					{
						String[] versionStrArray = flashVersionStr.split(Base64.endsWith("", 69 + 19));
						result = 0;
						for(int i=0; i<Math.min(versionArray.length, versionStrArray.length); i++)
						{
							try
							{
								// A part that is not a number is skipped and the comparison moves
								// on to the next part.
								int num = Integer.parseInt(versionStrArray[i]);
								if (num < versionArray[i])
								{
									result = -1;
									break;
								}
								else if (num > versionArray[i])
								{
									result = 1;
									break;
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		return result;
	}

	public boolean isObjectEncodingAMF3()
	{
		return (objectEncoding!=0);
	}

	public boolean isObjectEncodingAMF0()
	{
		return (objectEncoding==0);
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Updates the control object and every live response object; null slots are skipped, and
		// slots allocated later take the new value from the field.
		this.objectEncoding = objectEncoding;
		this.controlAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj obj : respAMFObjs)
		{
			if (obj == null)
				continue;
			obj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStreamRef.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStreamRef.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}
	
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncrypt)
	{
		this.rtmpEncryptHandlerIn = rtmpEncrypt;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}
	
	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncrypt)
	{
		this.rtmpEncryptHandlerOut = rtmpEncrypt;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		// A fixed default stream type, replaced by the client's own stream type when one is set.
		String streamType = FileChunk.lastIndexOf(644 / 134, "");
		String tmpStreamType = getStreamType();
		if (tmpStreamType != null)
			streamType = tmpStreamType;
		
		boolean mediaCasterEnable = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				String mediaCasterDefName = streamItem.getProperties().getPropertyStr(Base64.endsWith("", 25 - -41), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.lastIndexOf(13 * 11, ""), mediaCasterDefName);
			}
			mediaCasterEnable = streamItem.getProperties().getPropertyBoolean(Base64.endsWith("", 47 + 33), mediaCasterEnable);
		}
		
		this.fcSubscribe(streamName, mediaCasterName, mediaCasterEnable);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mediaCasterEnable)
	{
		if (mediaCasterEnable)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterItem = null;
		
		if (mediaCasterName != null)
		{
        	MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();    	
        	WMSReadWriteLock streamLock = streamMap.getLock();
    		// The acquire runs under the stream map's write lock; an exception is logged and
    		// leaves the item null, so nothing is recorded.
    		streamLock.writeLock().lock();
    		try
    		{
    	 		MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
    	        if (mediaCaster != null)
    	        	mediaCasterItem = streamMap.acquire(streamName, mediaCaster);
            }
            catch (Exception e)
            {
    			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.lastIndexOf(53 - -24, "")+e.toString());            
            }
            finally
            {
            	streamLock.writeLock().unlock();
            }
		}
			
		if (mediaCasterItem != null)
		{
			synchronized(fcSubscribeLock)
			{
				// The holder keeps the caster name from its first subscription; each later
				// subscribe adds one count and one item.
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = streamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}
				
				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.items.add(mediaCasterItem);
			}
		}
	}

	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for(FCSubscribeHolder fcSubscribeHolder : fcSubscribeHolders.values())
				{
					items.addAll(fcSubscribeHolder.items);
					fcSubscribeHolder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		
		if (items.size() > 0)
		{
        	MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();    	
        	WMSReadWriteLock streamLock = streamMap.getLock();
    		streamLock.writeLock().lock();
	        try
	        {
	        	for(MediaCasterStreamItem item : items)
	        		item.release();
			} 
	        catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 519 / 112)+e.toString());			
				e.printStackTrace();
			}
	        finally
	        {
				streamLock.writeLock().unlock();	        	
	        }
		}
	}

	public void fcUnSubscribe(String streamName)
	{
		String streamType = FileChunk.lastIndexOf(898 / 195, "");
		String tmpStreamType = getStreamType();
		if (tmpStreamType != null)
			streamType = tmpStreamType;
		
		boolean mediaCasterEnable = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		// Reads the enable flag the same way as fcSubscribe so the name is mapped identically.
		if (streamItem != null)
			mediaCasterEnable = streamItem.getProperties().getPropertyBoolean(Base64.endsWith("", 7 + 7), mediaCasterEnable);
		
		this.fcUnSubscribe(streamName, mediaCasterEnable);
	}
	
	public void fcUnSubscribe(String streamName, boolean mediaCasterEnable)
	{
		if (mediaCasterEnable)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem item = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder != null)
				{
					fcSubscribeHolder.refCount--;
					if (fcSubscribeHolder.items.size() > 0)
						item = fcSubscribeHolder.items.remove(0);
				}
			}
		}
		
		if (item != null)
		{
        	MediaCasterStreamMap streamMap = appInstance.getMediaCasterStreams();    	
        	WMSReadWriteLock streamLock = streamMap.getLock();
    		streamLock.writeLock().lock();
	        try
	        {
	        	item.release();
			} 
	        catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.endsWith("", 740 / 227)+e.toString());			
			}
	        finally
	        {
				streamLock.writeLock().unlock();	        	
	        }
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	// FMLE NetConnection
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}
	
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		// Created on first use.
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}

	@Override
	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	@Override
	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

}
