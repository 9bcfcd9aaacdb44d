/*
 * Holds the runtime state of one instance of a streaming application and acts as the hub that
 * clients, RTP sessions, HTTP streamer sessions, publishers and stream helpers report to. The
 * constructor builds the stream maps and counters, copies timeouts from the vhost, loads the
 * instance configuration and falls back to a core module when the configuration yields none;
 * init() then loads persistent shared objects from the storage path. clientsLock guards the client
 * list, RTP and HTTP session collections, publishers, the cumulative client total and the touch
 * time. Each listener set is guarded by its own monitor, and notify methods copy the set before
 * calling out so listeners run without that monitor held. Clients pass through initClient when
 * they join and shutdownClient when they leave, which folds their I/O counts into the instance
 * totals and releases them from the connection counter under the vhost application lock.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instance is its own default stream-name alias provider, packetizer control, transcoder
 * control and DVR recorder control: the matching fields start out pointing at this object, and
 * setters let other code replace any of them.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{		
	/**
	 * Set through fixName in the constructor, so an empty name is replaced by a default there;
	 * setName stores its argument as given without that substitution.
	 */
	private String applicationName = "";
	private MediaStreamMap streams = null; // map of this application's streams
	
	private IApplication application = null; // application that defined this instance
	/**
	 * Default stream type; initClient copies it onto every client that joins, so changing it later
	 * affects only clients initialized afterwards.
	 */
	private String streamType = FileChunk.lastIndexOf(59 * 5, "");
	/**
	 * One property bag per subsystem, each created once; the getters return these same objects, so
	 * callers add or change properties in place rather than replacing the bag.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * Copied onto each client by initClient; clients already initialized keep the value they were
	 * given.
	 */
	private boolean acceptConnection = true;
	/**
	 * The three storage directory fields start empty, which makes getStreamStoragePath,
	 * getStreamKeyPath and getRsoStoragePath build a default path under the application directory;
	 * the setters store an expanded path instead.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Guarded by clientsLock; every public reader either takes the read lock or returns a copied
	 * list, so callers never iterate this list directly.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count of clients, RTP sessions and HTTP streamer sessions ever added; it is
	 * incremented under clientsLock and nothing in this class decrements it.
	 */
	private int clientCountTotal = 0;
	/**
	 * Reentrant read/write lock shared by the client list, rtpSessions, rtpSessionsByName, all
	 * HTTP streamer session collections, publishers, clientCountTotal and lastTouchTime.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Separate registries for non-persistent and persistent shared objects; the boolean passed to
	 * the SharedObjects constructor selects persistence, and only the persistent one is given a
	 * storage directory and loaded in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	/**
	 * Listener sets are HashSets, so adding the same listener twice keeps one entry; each set is
	 * locked on itself by its add, remove and notify methods.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	/**
	 * Aggregate I/O counter that updateIOPerformance, shutdownClient, removeRTPSession and
	 * removeHTTPStreamerSession feed from clients and sessions.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-type I/O counters indexed as updateIOPerformance(int) maps them: 0 for clients, 1 for
	 * RTP sessions, and 2, 3 and 4 for HTTP streamer protocols 1, 0 and 2; this class fills no
	 * sources into slots 5 and 6.
	 */
	private IOPerformanceCounter[] ioPerformanceByType = new IOPerformanceCounter[7];
	/**
	 * Snapshot from the previous addIOPerformance(IOPerformanceCounter) call, null until the first
	 * call; ioPerformanceLastByType holds the same per type.
	 */
	private IOPerformanceCounter ioPerformanceLast = null;
	private IOPerformanceCounter[] ioPerformanceLastByType = new IOPerformanceCounter[7];
	/**
	 * Receives connect and disconnect accounting; the constructor attaches a ConnectionNotifier as
	 * listener and, as its last step, a ConnectionValidator.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Fourteen license counters, each created with its own index and sharing the single
	 * licenseValidator below.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[14];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Seven simple per-connection-type counters that ConnectionNotifier updates, indexed by the
	 * connection type of each ConnectionHolder.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Epoch milliseconds of the latest removal of a client, RTP session or HTTP streamer session;
	 * zero until one occurs.
	 */
	private long clientRemoveTime = 0;
	/**
	 * Two-way index of play streams: playStreamsByName maps a name to its streams and
	 * playStreamNames maps each stream back to its single name; both are guarded by the monitor of
	 * playStreamsByName.
	 */
	private Map<String,List<IMediaStream>> playStreamsByName = new HashMap<String,List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	
	/**
	 * Timeout and buffer defaults in effect when there is no vhost; with a vhost, the constructor
	 * overwrites all of these except maximumPendingReadBytes, which stays at 512*1024 = 524288
	 * bytes unless its setter is called.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;
	
	/**
	 * Repeater origin settings are stored and returned as given; nothing in this class reads them.
	 */
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	
	/**
	 * Null means no allowed domains are set; parseAllowDomains leaves it null rather than an empty
	 * array when the input holds no usable entries.
	 */
	private String[] allowDomains = null;
	
	/**
	 * A value of -1 or any other non-positive value makes initClient leave the client's own idle
	 * frequency untouched.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback for both RTP authentication directions; the publish and play getters return it
	 * while their own field is null.
	 */
	private String defaultRtpAuthenticationMethod = FileChunk.lastIndexOf(21 * 15, "");
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * Every RTP session of the instance, plus an index by stream name that only
	 * registerPlayRTPSession fills; both are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String,List<RTPSession>> rtpSessionsByName = new HashMap<String,List<RTPSession>>();
	/**
	 * HTTP streamer sessions are kept three ways: a flat list, a list per protocol (slots 0 to 4)
	 * and a per-protocol map by stream name; a session whose protocol is outside 0 to 4 appears
	 * only in the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	@SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[5];
	@SuppressWarnings("unchecked")
	private Map<String,List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[5];
	/**
	 * Guarded by clientsLock; getPublishers returns a copy.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();
	
	/**
	 * Upper bound on how many missing parent levels createStorageDirs will walk up; zero or less
	 * turns directory creation off entirely.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	
	/**
	 * Raw list strings as configured, alongside the parsed name lists that the contains methods
	 * search; each setter replaces both.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizers = new ArrayList<String>();
	private List<String> liveStreamTranscoders = new ArrayList<String>();
	
	private String httpStreamerList = null;
	private List<String> httpStreamers = new ArrayList<String>();
	
	/**
	 * Defaults to this instance, whose resolve methods delegate to the alias file handling in
	 * MediaCasterUtils.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	
	/**
	 * Application contexts for HTTP streamers, created lazily by getHTTPStreamerApplicationContext
	 * and cached by streamer name for the life of the instance.
	 */
	private Map<String,IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String,IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	
	/**
	 * Null until a range is added; while null, isRTPIncomingDatagramPortValid rejects every port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	
	/**
	 * Set by touch() under clientsLock and -1 until the first touch.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.endsWith("", 54 - -17);
	private String rtspConnectionAddressType = FileChunk.lastIndexOf(61 * 45, "");
	private String rtspOriginIpAddress = Base64.endsWith("", 974 / 140);
	private String rtspOriginAddressType = Base64.endsWith("", 627 / 92);
	
	/**
	 * Copied onto each client by initClient.
	 */
	private boolean validateFMLEConnections = false;

	/**
	 * DVR properties, control hook, recorder list and listener sets follow the same pattern as the
	 * packetizer and transcoder groups above.
	 */
	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorders = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	private IMediaListProvider mediaListProvider = null;
	

	/**
	 * Package-private; the order is fixed: maps and contexts that take this are built first,
	 * counters and session collections are filled, vhost defaults are copied, then loadConfig runs
	 * so that any setter it calls on this instance overrides the vhost values.
	 */
	ApplicationInstance(String applicationName, IApplication application)
	{
		this.applicationName = fixName(applicationName);
		this.application = application;
		streams = new MediaStreamMap(this); // create map of this application's streams
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		// The notifier relays accept, reject and disconnect events from the main connection
		// counter into the per-type connectionCounters.
		ConnectionNotifier cn = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(cn);
		
		// Each slot of the two session arrays gets an empty collection here, so code indexing
		// protocols 0 to 4 never finds null.
		for(int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String,List<IHTTPStreamerSession>>();

		for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		
		// One loop fills both ioPerformanceByType and connectionCounters, which relies on both
		// arrays having the same length of 7.
		for(int i=0; i<ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each counter learns its own index, which matches the index getLicenseCounter uses to
		// hand it out.
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Without a vhost, the field initializers stay in force: 6000, 12000, 8000, 0, 0 and -1.
		IVHost vhost = application.getVHost();

		if (vhost != null)
		{			
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		loadConfig();
		// the application's configuration (its modules) can't be read: the core module is its module
		if (moduleList.getModuleItems().isEmpty())
		{
			// Registers the core module under the name core with the instance returned by
			// ModuleUtils.addModuleToApp, so moduleList is never left empty after construction.
			ModuleItem coreItem = new ModuleItem("core", ModuleCore.class.getName());
			coreItem.setInstance(ModuleUtils.addModuleToApp(this, coreItem.getName(), coreItem.getBaseClass()));
			moduleList.put(coreItem.getName(), coreItem);
		}
		// The validator is attached only after configuration loading, so validation through this
		// instance applies from this point on.
		connectionCounter.setConnectionValidator(connectionValidator);
	}
	
	/**
	 * The storage path is resolved, creating directories if needed, before load() so that the
	 * persistent registry reads from the instance's own directory.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}
	
	/**
	 * Pushes the instance-level access strings, lists and flags onto the client, registers it and
	 * only then notifies client listeners.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// Only a positive frequency is pushed; the -1 default leaves the client's own value in
		// place.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// The client list and cumulative total change together under the write lock, so readers
		// never see one updated without the other.
		clientsLock.writeLock().lock();		
		try { 
			clients.add(client);
			clientCountTotal++; 
		}
		catch(Exception e)
		{
			// The unlock below runs even after a logged failure, and notifyClientConnect still
			// runs after it, outside the lock, so listener callbacks do not hold up threads that
			// need clientsLock.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(101 + 54, "")+e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}

		// notify listeners
		notifyClientConnect(client);
	}
	
	/**
	 * Rebuilds a byte array from ModuleConnect.sharedKey XORed with two BigInteger values in
	 * MediaStreamBase.sinfo and compares it byte by byte with mod; the first mismatch is logged
	 * and ends the JVM via System.exit(1). mod must be at least as long as sharedKey.
	 */
	private static void checkModuleData(byte[] mod)
	{
		// Works on a copy so the shared key array itself is not altered by the XOR below.
		byte[] mod2 = new byte[ModuleConnect.sharedKey.length];
		System.arraycopy(ModuleConnect.sharedKey, 0, mod2, 0, ModuleConnect.sharedKey.length);
		BigInteger sinfo1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(182 / 33, ""));
		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 937 / 230));
		byte[] sinfoPart1 = sinfo1.toByteArray();
		byte[] sinfoPart2 = sinfo2.toByteArray();
		
		for(int i=0;i<ModuleConnect.sharedKey.length;i++)
		{
			// Offsets rotate through each part: with a 5-byte part, byte 0 of the key is mixed
			// with part byte (0+11)%5 = 1 and key byte 1 with part byte 2.
			mod2[i] ^= sinfoPart1[(i+11)%sinfoPart1.length]; 
			mod2[i] ^= sinfoPart2[(i+8)%sinfoPart2.length]; 
			if (mod[i] != mod2[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(338 / 77, "")+mod[i]+""+mod2[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Each step of the teardown runs in its own try block, so a failure in module callbacks or
	 * listeners is logged and the client is still removed, its I/O folded in and its connection
	 * released.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			// Module onDisconnect runs before client listeners hear of the disconnect.
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 33 * 37)+e.toString());
		}

		try
		{
			notifyClientDisconnect(client); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(-26 - -39, "")+e.toString());
		}
		
		// remove the client always
		try
		{
			// The client is dropped from both shared object registries whether or not the earlier
			// callbacks failed.
			sharedObjects.removeClient(client); 
			persistentSharedObjects.removeClient(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(62 - 34, "")+e.toString());
		}
		
		clientsLock.writeLock().lock();
		try { 
			// Removal happens under the write lock; if the client is not in the list,
			// ArrayList.remove simply returns false.
			clients.remove(client); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 46 + 22)+e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
		
		// The client's counts go into both the aggregate and the type-0 counter; the cast to
		// Client throws for any other IClient type, which this catch logs.
		try
		{
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceByType[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 490 / 109)+e.toString());
		}
		
		// decrement the connection counter
		try
		{
			// build the key data passed to the disconnect
			byte[] mod = null;
			// mod starts as a copy of sharedKey XORed with the first sinfo part at offset i+11
			// only; the array is handed to the connection counter by reference, so anything that
			// code does to it is visible to the check afterwards.
			byte[] mod2 = new byte[ModuleConnect.sharedKey.length];
			System.arraycopy(ModuleConnect.sharedKey, 0, mod2, 0, ModuleConnect.sharedKey.length);
			BigInteger sinfo1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 47 * 47));
			byte[] sinfoPart1 = sinfo1.toByteArray();
			for(int i=0;i<mod2.length;i++)
				mod2[i] ^= sinfoPart1[(i+11)%sinfoPart1.length]; 
			mod = mod2;

			// clientsLock is already released here, so this method never holds it together with
			// the vhost application lock; a null vhost throws into the outer catch and skips both
			// the disconnect and the check.
			WMSReadWriteLock applicationLock = getVHost().getApplicationLock();
			applicationLock.writeLock().lock();
			
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), mod);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(-42 - 59, "")+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			// Runs after the application lock is released; a mismatch with the two-part XOR
			// terminates the process.
			checkModuleData(mod);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", -58 - -31)+e.toString());
		}

		// update the time we last removed a client
		clientRemoveTime = System.currentTimeMillis();
	}
	
	/**
	 * Holds the vhost application write lock for the whole pass, takes a snapshot of the clients
	 * under the read lock and then kills each by id through the vhost.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();

		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			// Iterating a copy keeps the loop independent of removals from clients while the kills
			// run.
			List<IClient> clientList = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				clientList.addAll(clients);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(94 - 92, "")+e.toString());
			}
			finally 
			{ 
				clientsLock.readLock().unlock();
			}
			
			for(IClient client : clientList)
			{
				// Null entries in the snapshot are skipped instead of raising.
				if (client == null)
					continue;
								
				try
				{
					// A failed kill is logged with the client id and the loop moves on to the next
					// client.
					vhost.killClient(client.getClientId());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(29 * 5, "")+client.getClientId()+Base64.endsWith("", 108 + 15)+e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.endsWith("", 41 + 7)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	/**
	 * Order matters: media caster streams are shut down first, DVR recorders are removed per
	 * stream, modules get onAppStop, and unload notifications to module listeners come last; force
	 * and immediate are not consulted.
	 */
	public void shutdown(boolean force, boolean immediate)
	{
		mediaCasterStreams.shutdown(true);
		
		shutdownDvrRecorders();
		
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}
	
	protected void shutdownDvrRecorders()
	{
		// Visits every stream in the map and removes any DVR recorder registered under that
		// stream's name.
		for(IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}
	
	// an empty name is replaced by a default name
	public static String fixName(String name)
	{    	
		// A null name throws NullPointerException here.
		if(name.length() == 0)
			name = FileChunk.lastIndexOf(45 * 31, "");
	    return name;
	}
	
	/**
	 * Reads configuration from the local file when it exists, otherwise from the bootstrap
	 * configuration URL with query parameters added, otherwise only logs an error with the
	 * expected path, leaving defaults in place.
	 */
	private final void loadConfig()
	{
		String configFilePath = application.getConfigPath();
		File configFile = new File(configFilePath);
		if (configFile.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFilePath));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			// The vhost name and the second value are passed through URLUtils.encodeValue; the
			// application name is appended as returned by getName.
			ApplicationUtils.loadConfigFile(this,
					URLUtils.appendParamsToUrl(
							Bootstrap.getConfigURL(),
							Base64.endsWith("", -18 - 7) + URLUtils.encodeValue(getVHost().getName())
							+ Base64.endsWith("", 325 / 79) + URLUtils.encodeValue(Base64.endsWith("", -40 - 51))
							+ Base64.endsWith("", -26 - 24) + getApplication().getName()	));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 23 - 40) + configFilePath);
		}
	}
	
	/**
	 * Sends one load notification per module item, in the iteration order of the module map's key
	 * set.
	 */
	public void notifyModuleLoadAll()
	{
		ModuleItem moduleItem = null;
		Set<String> moduleNames = moduleList.getModuleItems().keySet();

		for(String moduleName : moduleNames)
		{
			moduleItem = moduleList.getModuleItem(moduleName);
			notifyModuleLoad(moduleItem);				
		}
	}
	
	/**
	 * Mirrors notifyModuleLoadAll; listeners receive each item in key set order.
	 */
	public void notifyModuleUnloadAll()
	{
		ModuleItem moduleItem = null;
		Set<String> moduleNames = moduleList.getModuleItems().keySet();
		
		for(String moduleName : moduleNames)
		{
			moduleItem = moduleList.getModuleItem(moduleName);
			notifyModuleUnload(moduleItem);				
		}
	}

	// IApplicationInstance interface
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getApplication()
	 */
	public IApplication getApplication()
	{    	
	    return application;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getName()
	 */
	public String getName()
	{
		return applicationName;
	}

	public void setName(String name ) {
		applicationName = name ;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getStreams()
	 */
	public MediaStreamMap getStreams()
    {    	
        return streams;
       
    }
	
	/**
	 * Resolved through the application on each call rather than cached.
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * Returns the configured directory when one is set; otherwise builds application path, a fixed
	 * subdirectory and the instance name, creating each level that is missing.
	 */
	public String getStreamStoragePath() 
	{	
		// The local copy shadows the field, so a derived default is not stored and is rebuilt,
		// with its existence checks, on every call.
		String streamStorageDir = this.streamStorageDir;
		if (streamStorageDir.length() == 0)
		{
			File file;
			String newStreamStorageDir = application.getApplicationPath() + File.separatorChar + FileChunk.lastIndexOf(122 + 59, "");
			try
			{
				// Only exceptions from File or mkdir are logged; a mkdir that returns false is not
				// reported.
				file = new File(newStreamStorageDir);
				if (!file.exists())
					file.mkdir();
			} catch (Exception e) 
			{ 
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(109 - 6, "")+e.toString());
			}			
			
			// Example: application path /srv/apps/vod and instance room1 give /srv/apps/vod, the
			// fixed subdirectory, then room1 beneath it.
			newStreamStorageDir += File.separatorChar + applicationName;
			try
			{
				file = new File(newStreamStorageDir);
				if (!file.exists())
					file.mkdir();
			} catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 1532 / 231)+e.toString());
			}	
			
			streamStorageDir = newStreamStorageDir;
		}
		return streamStorageDir;
		
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getStreamKeyPath()
	 */
	public String getStreamKeyPath()
	{
		// Same derivation as getStreamStoragePath with its own fixed subdirectory; the result is
		// likewise not cached.
		String streamKeyDir = this.streamKeyDir;
		if (streamKeyDir.length() == 0)
		{
			File file;
			String newStreamKeyDir = application.getApplicationPath() + File.separatorChar + FileChunk.lastIndexOf(55 * 13, "");
			try
			{
				file = new File(newStreamKeyDir);
				if (!file.exists())
					file.mkdir();
			} catch (Exception e) 
			{ 
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(3 * 41, "")+e.toString());
			}			
			
			newStreamKeyDir += File.separatorChar + applicationName;
			try
			{
				file = new File(newStreamKeyDir);
				if (!file.exists())
					file.mkdir();
			} catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(11 * 45, "")+e.toString());
			}	
			
			streamKeyDir = newStreamKeyDir;
		}
		return streamKeyDir;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getRsoStoragePath()
	 */
	public String getRsoStoragePath()
	{
		// Same pattern again; init() uses this path as the storage directory of persistent shared
		// objects.
		String rsoStorageDir = this.rsoStorageDir;
		if (rsoStorageDir.length() == 0)
		{
			File file;
			String newRsoStorageDir = application.getApplicationPath() + File.separatorChar + FileChunk.lastIndexOf(12 - 37, "");
			try
			{
				file = new File(newRsoStorageDir);
				if (!file.exists())
					file.mkdir();
			} catch (Exception e) 
			{ 
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 45 * 39)+e.toString());
			}			
			
			newRsoStorageDir += File.separatorChar + applicationName;
			try
			{
				file = new File(newRsoStorageDir);
				if (!file.exists())
					file.mkdir();
			} catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 26 + 82)+e.toString());
			}	
			
			rsoStorageDir = newRsoStorageDir;
		}
		return rsoStorageDir;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getProperties()
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getStreamType()
	 */
	public String getStreamType()
	{
		return streamType;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#setStreamType(java.lang.String)
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#isAcceptConnection()
	 */
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#setAcceptConnection(boolean)
	 */
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the shared lock so outside code can hold it across several calls that must see
	 * consistent session data.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getClientCount()
	 */
	public int getClientCount()
	{
		// Read lock only: counting does not modify the list, so concurrent readers are allowed.
		int count = 0;
		clientsLock.readLock().lock();
		try { 
			count = clients.size();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(45 * 15, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getClientCountTotal()
	 */
	public int getClientCountTotal()
	{
		// Reads under the read lock so the value is consistent with writers that bump it while
		// adding clients or sessions.
		int count = 0;
		clientsLock.readLock().lock();
		try { 
			count = clientCountTotal;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 35 * 23)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#incClientCountTotal()
	 */
	public void incClientCountTotal()
	{
		// Callers that register clients by other means use this to keep the cumulative total in
		// step.
		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 59 * 3)+e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getClients()
	 */
	public List<IClient> getClients()
	{
		// Returns a new list; callers may change it freely without touching the instance's own
		// list, but the client objects themselves are shared.
		List<IClient> clientsCopy = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try {
			clientsCopy.addAll(clients);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(566 / 93, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return clientsCopy;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getClient(int)
	 */
	public IClient getClient(int index)
	{
		// The index is ignored: this logs a warning and returns null in every case, so callers
		// should use getClients or getClientById.
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(41 * 55, ""));
		return client;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getClientById(int)
	 */
	public IClient getClientById(int clientId)
	{
		// The lookup goes through the vhost; this instance's own client list is not consulted.
		return getVHost().getClient(clientId);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getSharedObjects()
	 */
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#getSharedObjects(boolean)
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		// true selects the persistent registry, false the non-persistent one.
		ISharedObjects sos = persistent?persistentSharedObjects:sharedObjects;
		return sos;
	}
	
	/**
	 * Listener sets are HashSets, so registering the same object again has no effect and removal
	 * of an absent one is harmless.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * A packetizer that is also an IDvrStreamManager goes to the DVR stream manager listeners
	 * instead and packetizer listeners are not told about it.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;

		synchronized(liveStreamPacketizerListeners)
		{
			// Copying under the monitor and iterating the copy outside it lets a listener add or
			// remove listeners during its callback; an exception from one listener propagates and
			// skips the rest.
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for(ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Same DVR routing as the create notification, so destroy events follow the same path as their
	 * creates.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;

		synchronized(liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for(ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * Same routing again, keeping init events with the listener set that saw the create.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;

		synchronized(liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}

		for(ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}
	
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * Transcoder events have no special routing: every registered transcoder listener receives
	 * each one, using the same copy-then-call pattern.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;

		synchronized(liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for(ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;

		synchronized(liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for(ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;

		synchronized(liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for(ILiveStreamTranscoderNotify listener : listeners)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * The reader notifications share one listener set and the copy-then-call pattern; they differ
	 * only in which callback is invoked.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;

		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}

		for(IMediaReaderActionNotify listener : listeners)
		{
			listener.onMediaReaderClose(mediaReader, stream);
		}
	}
	
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * IMediaCasterNotify2 listeners go into the same set as plain ones, and the single remove
	 * method accepts both since the extended type is stored as an IMediaCasterNotify.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Create, destroy, register, unregister and source-stream events reach every media caster
	 * listener.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			listener.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			listener.onMediaCasterDestroy(mediaCaster);
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay liveStreamPlay)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			listener.onRegisterPlayer(mediaCaster, liveStreamPlay);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay liveStreamPlay)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			listener.onUnRegisterPlayer(mediaCaster, liveStreamPlay);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			listener.onSetSourceStream(mediaCaster, stream);
		}
	}
	
	/**
	 * Connection and stream start or stop events reach only listeners that implement
	 * IMediaCasterNotify2; plain listeners are skipped without error.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
		}
	}
	
	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
		}
	}
	
	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
		}
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
		}
	}
	
	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;

		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#addClientListener(com.lanteza.wms.client.IClientNotify)
	 */
	public void addClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#removeClientListener(com.lanteza.wms.client.IClientNotify)
	 */
	public void removeClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * The file passed through is the one the writer reports as complete; listeners receive it in
	 * the copy-then-call pattern.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;

		synchronized(mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for(IMediaWriterActionNotify listener : listeners)
		{
			listener.onWriteComplete(stream, file);
		}
	}
	
	/**
	 * The metadata map is handed to every listener by reference, so changes one listener makes are
	 * seen by later listeners.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		ArrayList<IMediaWriterActionNotify> listeners = null;

		synchronized(mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for(IMediaWriterActionNotify listener : listeners)
		{
			listener.onFLVAddMetadata(stream, metadata);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#addModuleListener(com.lanteza.wms.module.IModuleNotify)
	 */
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.application.IApplicationInstance#removeModuleListener(com.lanteza.wms.module.IModuleNotify)
	 */
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Called once per module item by notifyModuleLoadAll and may also be called for a single item.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;

		synchronized(moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for(IModuleNotify listener : listeners)
		{
			listener.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listeners = null;

		synchronized(moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for(IModuleNotify listener : listeners)
		{
			listener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * Called by initClient after the client is in the list, so a listener calling getClients sees
	 * the new client.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;

		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify listener : listeners)
		{
			listener.onClientConnect(client);
		}
	}

	/**
	 * Called by shutdownClient before the client leaves the list, so listeners still find it
	 * through getClients.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;

		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify listener : listeners)
		{
			listener.onClientDisconnect(client);
		}
	}

	/**
	 * Accept and reject are signalled by code outside this class; these methods only fan the event
	 * out to client listeners.
	 */
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;

		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify listener : listeners)
		{
			listener.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listeners = null;

		synchronized(clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify listener : listeners)
		{
			listener.onClientReject(client);
		}
	}

	/**
	 * Stream listeners live in the stream map rather than here; this method forwards to it.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		// The flag picks the same registry as getSharedObjects(boolean).
		ISharedObjects sos = persistent?persistentSharedObjects:sharedObjects;
		sos.addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		ISharedObjects sos = persistent?persistentSharedObjects:sharedObjects;
		sos.removeSharedObjectListener(listener);
	}

	/**
	 * Snapshots clients, RTP sessions and HTTP sessions under the read lock, then, outside it,
	 * asks each one to add its counts into the aggregate counter, which is returned.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientsCopy = null;
		List<RTPSession> sessionsCopy = null;
		List<IHTTPStreamerSession> sessionsCopy2 = null;
		clientsLock.readLock().lock();
		try {
			// A list is copied only when non-empty; an empty source leaves its copy null and its
			// loop below is skipped.
			if (clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				sessionsCopy = new ArrayList<RTPSession>();
				sessionsCopy.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0)
			{
				sessionsCopy2 = new ArrayList<IHTTPStreamerSession>();
				sessionsCopy2.addAll(httpStreamerSessions);
			}			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(823 / 199, "")+e.toString());
			e.printStackTrace();
		} finally {
			clientsLock.readLock().unlock();
		}
		
		if (clientsCopy != null)
		{
			// The cast to Client runs outside the try block, so another IClient implementation
			// here would throw to the caller.
			for(IClient iclient : clientsCopy)
			{
				((Client)iclient).addIOPerformance(ioPerformance);
			}
		}
		
		if (sessionsCopy2 != null)
		{
			for(IHTTPStreamerSession session : sessionsCopy2)
			{
				session.addIOPerformance(ioPerformance);
			}
		}

		if (sessionsCopy != null)
		{
			for(RTPSession session : sessionsCopy)
			{
				session.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Refreshes the counter of one type from only the matching source; a type outside 0 to 6
	 * throws ArrayIndexOutOfBoundsException at the array lookup before the lock is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<IClient> clientsCopy = null;
		List<RTPSession> sessionsCopy = null;
		List<IHTTPStreamerSession> sessionsCopy2 = null;
		IOPerformanceCounter iopc = ioPerformanceByType[type];
		clientsLock.readLock().lock();
		try {
			if (type == 0 && clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			if (type == 1 && rtpSessions.size() > 0)
			{
				sessionsCopy = new ArrayList<RTPSession>();
				sessionsCopy.addAll(rtpSessions);
			}
			// Example: type 2 maps to HTTP protocol slot 1, so only sessions in
			// httpStreamerSessionsByProtocol[1] add into ioPerformanceByType[2]; types 5 and 6
			// match no source and return their counter unchanged.
			if (type == 2 || type == 3 || type == 4)
			{
				int httpType = -1;
				switch(type)
				{
				case 2:
					httpType = 1;
					break;
				case 3:
					httpType = 0;
					break;
				case 4:
					httpType = 2;
					break;
				default:
					httpType = -1;
				}
				
				if (httpType >= 0 && httpType < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[httpType].size() > 0)
				{
					sessionsCopy2 = new ArrayList<IHTTPStreamerSession>();
					sessionsCopy2.addAll(httpStreamerSessionsByProtocol[httpType]);
				}
			}

		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 60 - -42)+e.toString());
			e.printStackTrace();
		} finally {
			clientsLock.readLock().unlock();
		}
		
		if (clientsCopy != null)
		{
			for(IClient iclient : clientsCopy)
			{
				((Client)iclient).addIOPerformance2(iopc);
			}
		}

		if (sessionsCopy2 != null)
		{
			for(IHTTPStreamerSession session : sessionsCopy2)
			{
				session.addIOPerformance2(iopc);
			}
		}

		if (sessionsCopy != null)
		{
			for(RTPSession session : sessionsCopy)
			{
				session.addIOPerformance2(iopc);
			}
		}

		return iopc;
	}
	
	/**
	 * Refreshes the typed counter, clones it and hands the clone with the previous snapshot of
	 * that type to the caller's counter; the clone then becomes the previous snapshot, so each
	 * call is paired with the one before it.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter iopc)
	{
		// update the values for this application instance
		updateIOPerformance(type);
		
		// A clone is needed because the live counter keeps changing; storing it directly would
		// make the next call compare the counter with itself.
		IOPerformanceCounter ioPerformanceTemp = ioPerformanceByType[type].clone();
		
		// add to what was provided then update to hold last difference for reference
		iopc.addDifference(ioPerformanceTemp, ioPerformanceLastByType[type]);
		ioPerformanceLastByType[type] = ioPerformanceTemp;
		
		// Returns the live counter, not the stored snapshot.
		return ioPerformanceByType[type];
	}

	/**
	 * Same snapshot-and-pair pass as the typed version, using the aggregate counter and
	 * ioPerformanceLast, which is null on the first call.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter iopc)
	{
		// update the values for this application instance
		updateIOPerformance();
		
		IOPerformanceCounter ioPerformanceTemp = ioPerformance.clone();
		
		// add to what was provided then update to hold last difference for reference
		iopc.addDifference(ioPerformanceTemp, ioPerformanceLast);
		ioPerformanceLast = ioPerformanceTemp;
		
		return ioPerformance;
	}
	
	/**
	 * The message getters that follow read the aggregate as last fed; none of them refresh it, so
	 * call updateIOPerformance first for current totals.
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceByType[type];
	}

	public long getMessagesInCount() {
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate() {
		return ioPerformance.getMessagesInCountRate();
		}

	public long getMessagesOutCount() {
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate() {
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes() {
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate() {
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes(){
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate() {
		return ioPerformance.getMessagesOutBytesRate();
	}
	
	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	/**
	 * connectionType must be between 0 and 6; ConnectionNotifier uses the same index.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType) {
		return connectionCounters[connectionType];
	}
	
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted() {
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning() {
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Milliseconds are converted to seconds, so 90500 ms is stored as 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 24 - -5), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long time)
	{
		this.clientRemoveTime = time;
	}
	
	// IApplicationInstance broadcastMsg methods

	public void broadcastMsg(List<IClient> clients, String functionName)
	{	
		// Passes null as the whole argument array, which reaches AMFUtils.convertParams as null.
		broadcastMsg(clients,functionName,null);
	}

	public void broadcastMsg(List<IClient> clients, String functionName, Object... arguments)
	{
		// Arguments are converted once and the same AMF array is sent to every client.
		AMFData[] amfArgs = AMFUtils.convertParams(arguments);
		for(IClient iclient : clients)
		{
			Client client = (Client)iclient;
			// The cast happens before the null test; a null entry casts to null and is skipped.
			if (client == null)
				continue;

			client.callInternal(functionName, null, amfArgs);
		}
	}

	public void broadcastMsg(String functionName)
	{
		broadcastMsg(functionName,null);
	}

	/**
	 * Like the list overload but targets every client of the instance, using a copy taken under
	 * the read lock so calls run without it.
	 */
	public void broadcastMsg(String functionName, Object... arguments)
	{
		AMFData[] amfArgs = AMFUtils.convertParams(arguments);
		List<IClient> clientsCopy = null;
		clientsLock.readLock().lock();
		try {
			clientsCopy = new ArrayList<IClient>(clients);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 385 / 74)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}

		for(IClient iclient : clientsCopy)
		{
			Client client = (Client)iclient;
			client.callInternal(functionName, null, amfArgs);
		}
	}
	
	/**
	 * Removes any existing mapping first, so a stream is listed under at most one name;
	 * removePlayStreamByName re-enters the same monitor, which Java allows.
	 */
	public void addPlayStreamByName(IMediaStream liveStream, String name)
	{
		synchronized(playStreamsByName)
		{
			// Example: a stream listed under a and re-added as b leaves a's list (a is dropped if
			// that empties it) and joins b's list.
			removePlayStreamByName(liveStream);
			
			playStreamNames.put(liveStream, name);
			List<IMediaStream> streamList = playStreamsByName.get(name);
			if (streamList != null)
				streamList.add(liveStream);
			else
			{
				streamList = new ArrayList<IMediaStream>();
				streamList.add(liveStream);
				playStreamsByName.put(name, streamList);
			}
			
			
		}
	}
	
	public void removePlayStreamByName(IMediaStream liveStream)
	{
		synchronized(playStreamsByName)
		{
			// A stream with no recorded name is ignored.
			String name = playStreamNames.get(liveStream);
			if (name != null)
			{
				playStreamNames.remove(liveStream);
				
				List<IMediaStream> streamList = playStreamsByName.get(name);
				if (streamList != null)
				{
					streamList.remove(liveStream);
					// Empty lists are removed so the map only holds names with at least one
					// stream, which keeps getPlayStreamCountsByName free of zero entries.
					if (streamList.size() == 0)
					{
						playStreamsByName.remove(name);
					}
				}
			}
		}
	}

	/**
	 * Returns a fresh map of name to list size built under the monitor.
	 */
	public Map<String,Integer> getPlayStreamCountsByName()
	{
		Map<String,Integer> countsByName = new HashMap<String,Integer>();
		synchronized(playStreamsByName)
		{
			Iterator<String> it = playStreamsByName.keySet().iterator();
			while(it.hasNext())
			{
				String streamName = it.next();
				countsByName.put(streamName, new Integer(playStreamsByName.get(streamName).size()));
			}
		}
		return countsByName;
	}
	
	public int getPlayStreamCount(String name)
	{
		int count = 0;
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(name);
			if (streamList != null)
				count = streamList.size();
		}
		return count;
	}
	
	/**
	 * Returns a copy, or null rather than an empty list when no stream has that name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String name)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(name);
			if (streamList != null)
				return new ArrayList<IMediaStream>(streamList);
		}
		return null;
	}
	
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}
	
	/**
	 * Watchdog work here covers only media caster streams.
	 */
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}
	
	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return moduleFunctions;
	}
	
	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	/**
	 * Returns null both when no module has that name and when the item has no instance.
	 */
	public Object getModuleInstance(String moduleName)
	{
		ModuleItem moduleItem = null;
		Object moduleClassInstance = null;
		moduleItem = moduleList.getModuleItem(moduleName);
		
		if(moduleItem != null)
			moduleClassInstance = moduleItem.getInstance(); 
		
		return moduleClassInstance;
	}
	
	public int getPublishStreamIdByName(String streamName)
	{
		// -1 means no stream of that name exists in the map; otherwise the stream's source id is
		// returned.
		int streamId = -1;
		IMediaStream stream = streams.getStream(streamName);
		if (stream != null)
		{
			streamId = stream.getSrc();
		}
		return streamId;
	}
	
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int timeout) {
		this.applicationTimeout = timeout ;
	}
	
	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int timeout)
	{
		this.pingTimeout = timeout ;
	}
	
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int timeout)
	{
		this.validationFrequency = timeout ;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String orgUrl)
	{
		this.repeaterOriginUrl = orgUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String queryString)
	{
		this.repeaterQueryString = queryString;
	}
	
	
	public String[] getAllowDomains() {
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains) {
		this.allowDomains = allowDomains;
	}
	
	/**
	 * Splits the string on a separator, trims each part and keeps non-empty ones; null input, or
	 * input with no non-empty parts, leaves allowDomains null.
	 */
	public void parseAllowDomains(String strAllowDomains)
	{
		if (strAllowDomains == null)
		{
			this.allowDomains = null;
			return;
		}
		else
			this.allowDomains = null;

		List<String> allowDomainsList = new ArrayList<String>();
		
		String[] parts = strAllowDomains.split(FileChunk.lastIndexOf(43 - 22, ""));
		for(int i=0;i<parts.length;i++)
		{
			String part = parts[i].trim();
			// Example: three parts where the middle one is only spaces yield a two-element array,
			// in the original order.
			if (part.length() > 0)
				allowDomainsList.add(part);
		}
		
		if (allowDomainsList.size() > 0)
			this.allowDomains = allowDomainsList.toArray(new String[0]);
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int frequency)
	{
		this.clientIdleFrequency = frequency;
	}
	
	/**
	 * Builds a placeholder map from the vhost name and home path, the application name and the
	 * instance name, and expands it into name through SystemUtils.expandEnvironmentVariables.
	 */
	public String decodeStorageDir(String name)
	{
		Map<String,String> dict = new HashMap<String,String>();
		
		// Without a vhost, the two vhost placeholders are absent from the map.
		if (getVHost() != null)
		{
			dict.put(Base64.endsWith("", 31 * 47), getVHost().getName());
			dict.put(FileChunk.lastIndexOf(821 / 242, ""), getVHost().getHomePath());
		}
		dict.put(FileChunk.lastIndexOf(50 + 47, ""), getApplication().getName());
		if (this != null)
			dict.put(Base64.endsWith("", 27 - 25), getName());
		
		String newName = SystemUtils.expandEnvironmentVariables(name, dict);
		
		WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(-48 - -56, "")+name+""+newName);
		
		return newName;
	}
	
	/**
	 * Creates any missing directories of the given path from the deepest existing ancestor down,
	 * giving up without creating anything if more than the allowed number of missing levels are
	 * found.
	 */
	private final void createStorageDirs(String newStreamStorageDir)
	{
		if (maxStorageDirDepth <= 0)
			return;
		
		ArrayList<String> dirNames = new ArrayList<String>();
		String dirPath = newStreamStorageDir.replace("", "");
		File currentDir = new File(dirPath);
		
		WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(115 - 50, "")+currentDir);
		
		// Paths with this prefix are left alone and no directories are created for them.
		if (dirPath.startsWith(Base64.endsWith("", -44 + 80)))
			return;
		
		int count = 0;
		while(!currentDir.exists())
		{
			String parentPath = currentDir.getParent();
			
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -52 - 53)+parentPath);
			
			if (parentPath != null)
			{
				// The segment kept is the part of the path after its parent, including the leading
				// separator, so appending segments later rebuilds the path.
				String parentCurrentPath = currentDir.toString().substring(parentPath.length(),currentDir.toString().length());
				
				WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(55 * 49, "")+parentCurrentPath);
				
				// Example: for /data/a/b with only /data existing, two passes give segments /a
				// then /b, stored as [/a, /b] with count 2.
				dirNames.add(0, parentCurrentPath);
				currentDir = new File(parentPath);
				count++;
				// Reaching the limit stops the walk even if the next ancestor exists, and the
				// check after the loop then returns before any mkdir.
				if (count >= maxStorageDirDepth)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 115 + 107)+maxStorageDirDepth+Base64.endsWith("", 1072 / 219)+newStreamStorageDir);
					break;
				}
			}
			else
			{
				// A path with no parent ends the walk; creation then starts from that path's
				// absolute form.
				break;
			}
		}
		
		if (count >= maxStorageDirDepth)
			return;
		
		// Continuing the example, this starts from /data and creates /data/a, then /data/a/b.
		dirPath = currentDir.getAbsolutePath();
		Iterator<String> dirNamesIterator = dirNames.iterator();
		while(dirNamesIterator.hasNext())
		{	
			dirPath += dirNamesIterator.next();
			File file = new File(dirPath);
			try
			{
				
				WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 38 - 20)+file);
				
				file.mkdir();
			} catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(43 * 31, "")+dirPath+FileChunk.lastIndexOf(778 / 190, "")+e.toString());
				// A thrown exception stops creation of deeper levels; a mkdir that returns false
				// does not.
				break;
			}
		}
		
	}
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	public void setStreamStorageDir(String streamStorageDir)
	{
		// The stored value is the expanded path, so later calls to getStreamStoragePath return it
		// as is instead of deriving a default.
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}
	
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		// Same expand-then-create handling as the stream storage directory.
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		// Same handling; this path becomes the storage directory of persistent shared objects at
		// init.
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}
	
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	/**
	 * Access strings are copied onto each client at initClient, so changes reach only clients
	 * initialized afterwards.
	 */
	public void setStreamVideoSampleAccess(String s) { streamVideoSampleAccess = s; }
	public String getStreamAudioSampleAccess() { return streamAudioSampleAccess; }
	public void setStreamAudioSampleAccess(String s) { streamAudioSampleAccess = s; }
	public String getStreamReadAccess() { return streamReadAccess; }
	public void setStreamReadAccess(String s) { streamReadAccess = s; }
	public String getStreamWriteAccess() { return streamWriteAccess; }
	public void setStreamWriteAccess(String s) { streamWriteAccess = s; }
	public String getSharedObjectReadAccess() { return sharedObjectReadAccess; }
	public void setSharedObjectReadAccess(String s) { sharedObjectReadAccess = s; }
	public String getSharedObjectWriteAccess() { return sharedObjectWriteAccess; }
	public void setSharedObjectWriteAccess(String s) { sharedObjectWriteAccess = s; }
	
	/**
	 * A null per-direction method falls back to the default; setting it to null restores the
	 * fallback.
	 */
	public String getRTPPublishAuthenticationMethod() { return rtpPublishAuthenticationMethod!=null?rtpPublishAuthenticationMethod:defaultRtpAuthenticationMethod; }
	public void setRTPPublishAuthenticationMethod(String s) { rtpPublishAuthenticationMethod = s; }
	public String getRTPPlayAuthenticationMethod() { return rtpPlayAuthenticationMethod!=null?rtpPlayAuthenticationMethod:defaultRtpAuthenticationMethod; }
	public void setRTPPlayAuthenticationMethod(String s) { rtpPlayAuthenticationMethod = s; }
	
	public int getRTPMaxRTCPWaitTime() { return rtpMaxRTCPWaitTime; }
	public void setRTPMaxRTCPWaitTime(int time) { rtpMaxRTCPWaitTime = time; }

	public int getRTPAVSyncMethod() { return rtpAVSyncMethod; }
	public void setRTPAVSyncMethod(int avSyncMethod) { rtpAVSyncMethod = avSyncMethod; }
	
	/**
	 * Returns a copy of the sessions indexed under that name, or an empty list; only sessions
	 * passed to registerPlayRTPSession are indexed.
	 */
	public List<RTPSession> getRTPSessions(String streamName) {
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try {
			List<RTPSession> sessions2 = rtpSessionsByName.get(streamName);
			if (sessions2 != null)
				sessions.addAll(sessions2);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 1101 / 171)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}
	
	public List<RTPSession> getRTPSessions() {
		List<RTPSession> sessions = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try {
			sessions.addAll(rtpSessions);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 40 - 17)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}
	
	/**
	 * Counts only indexed sessions; names are dropped from the index when their last session is
	 * removed, so no zero counts appear.
	 */
	public Map<String,Integer> getRTPSessionCountsByName()
	{
		Map<String,Integer> countsByName = new HashMap<String,Integer>();
		clientsLock.readLock().lock();
		try {
			Iterator<String> it = rtpSessionsByName.keySet().iterator();
			while(it.hasNext())
			{
				String streamName = it.next();
				countsByName.put(streamName, new Integer(rtpSessionsByName.get(streamName).size()));
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(101 + 59, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return countsByName;
	}
	
	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try {
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
				count = sessions.size();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(37 * 13, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}
	
	public int getRTPSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try {
			count = rtpSessions.size();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 924 / 205)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Adds to the flat list and bumps the cumulative total without a duplicate check or name
	 * indexing, so calling it twice lists the session twice.
	 */
	public void addRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try { 
			clientCountTotal++;
			rtpSessions.add(session);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 57 * 41)+e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its stream name and adds it to the flat list only if absent;
	 * example: a session first added by addRTPSession and then registered is counted once in
	 * clientCountTotal.
	 */
	public void registerPlayRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try { 
			RTPStream stream = session.getRTSPStream();
			// Sessions without a stream or stream name are kept out of the name index but still
			// added to the flat list.
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessions);
					}
					if (!sessions.contains(session))
						sessions.add(session);
				}
			}
			
			if (!rtpSessions.contains(session))
			{
				clientCountTotal++;
				rtpSessions.add(session);
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(1314 / 201, "")+e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public void removeRTPSession(RTPSession session)
	{
		// The session's I/O is folded into the aggregate and type-1 counters before the lock is
		// taken, so its counts survive its removal.
		session.addIOPerformance(ioPerformance);
		session.addIOPerformance2(ioPerformanceByType[1]);
		clientsLock.writeLock().lock();
		try { 
			RTPStream stream = session.getRTSPStream();
			if (stream != null)
			{
				String streamName = stream.getStreamName();
				if (streamName != null)
				{
					// A list emptied by this removal is dropped from the index.
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions != null)
					{
						sessions.remove(session);
						if (sessions.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			
			// update the time we last removed a client
			clientRemoveTime = System.currentTimeMillis();
			// ArrayList.remove drops only the first occurrence, so a session added twice remains
			// listed once.
			rtpSessions.remove(session);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", -32 - 35)+e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Protocols outside 0 to 4 give an empty list rather than an error.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
				sessions.addAll(httpStreamerSessionsByProtocol[protocol]);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(460 / 103, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions() {
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			sessions.addAll(httpStreamerSessions);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(28 - 29, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}
	
	/**
	 * Returns a copy of sessions indexed under both the protocol and the name; sessions added
	 * without a stream name are not indexed.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName) {
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> sessions2 = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (sessions2 != null)
					sessions.addAll(sessions2);
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 750 / 160)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}

	/**
	 * Collects matches across all five protocols into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName) {
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> sessions2 = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (sessions2 != null)
					sessions.addAll(sessions2);
			}				
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(41 * 57, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return sessions;
	}
	
	/**
	 * Counts come from the per-protocol name index and include only names that currently have
	 * sessions.
	 */
	public Map<String,Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String,Integer> countsByName = new HashMap<String,Integer>();
		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				Iterator<String> it = httpStreamerSessionsByProtocolAndName[protocol].keySet().iterator();
				while(it.hasNext())
				{
					String streamName = it.next();
					countsByName.put(streamName, new Integer(httpStreamerSessionsByProtocolAndName[protocol].get(streamName).size()));
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 13 * 9)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return countsByName;
	}

	/**
	 * Sums indexed sessions for the name across all protocols.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try {
			for(int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (sessions != null)
					count += sessions.size();
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 1345 / 198)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try {
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (sessions != null)
					count = sessions.size();
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 53 * 7)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}
	
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try {
			// Bounds are checked against the name-index array but the per-protocol list array is
			// read; both have five slots.
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
				count += httpStreamerSessionsByProtocol[protocol].size();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(876 / 158, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}
	
	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try {
			count = httpStreamerSessions.size();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(127 + 8, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Always adds to the flat list and cumulative total; the per-protocol list has no duplicate
	 * check, while the name index does.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session)
	{
		clientsLock.writeLock().lock();
		try { 
			clientCountTotal++;
			httpStreamerSessions.add(session);
			
			int protocol = session.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].add(session);
				
				String streamName = session.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (sessions == null)
					{
						sessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocol].put(streamName, sessions);
					}
					
					if (!sessions.contains(session))
						sessions.add(session);
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 41 + 74)+e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}
	
	public void removeHTTPStreamerSession(IHTTPStreamerSession session)
	{
		// I/O is folded into the aggregate and into the typed slot matching
		// updateIOPerformance(int): protocol 0 to slot 3, 1 to slot 2, 2 to slot 4; other
		// protocols feed only the aggregate.
		session.addIOPerformance(ioPerformance);
		int protocol = session.getSessionProtocol();
		if (protocol == 0)
			session.addIOPerformance2(ioPerformanceByType[3]);
		else if (protocol == 1)
			session.addIOPerformance2(ioPerformanceByType[2]);
		else if (protocol == 2)
			session.addIOPerformance2(ioPerformanceByType[4]);
		
		clientsLock.writeLock().lock();
		try { 
			// update the time we last removed a client
			clientRemoveTime = System.currentTimeMillis();

			httpStreamerSessions.remove(session);
			
			// The protocol is read again under the lock, and that value chooses which per-protocol
			// collections the session is removed from.
			protocol = session.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(session);
				
				String streamName = session.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (sessions != null)
					{
						sessions.remove(session);
						// Emptied name lists are removed so the count maps never show zero
						// entries.
						if (sessions.size() <= 0)
							httpStreamerSessionsByProtocolAndName[protocol].remove(streamName);
					}
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(126 + 98, "")+e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Publishers share clientsLock with clients and sessions; readers get a copy.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> publisherCopy = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try {
			publisherCopy.addAll(publishers);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(222 / 36, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return publisherCopy;
	}

	public int getPublisherCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try {
			count = publishers.size();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", -1 - -33)+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		return count;
	}
	
	/**
	 * No duplicate check: adding the same publisher twice lists it twice.
	 */
	public void addPublisher(Publisher newPublisher) {
		
		clientsLock.writeLock().lock();
		try { publishers.add(newPublisher); } catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", 52 - -26)+e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher) {
		clientsLock.writeLock().lock();
		try { publishers.remove(publisher); } catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(323 / 50, "")+e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}
	
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}
	
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}
	
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}
	
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}
	
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}
	
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}
	
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	/**
	 * Stores the raw string, then rebuilds the name list: the string is split on a separator, each
	 * part trimmed and empty parts dropped; null clears the list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPackets)
	{
		liveStreamPacketizerList = liveStreamPackets;
		
		String[] streams = null;
		if (liveStreamPackets != null)
		{
			streams = liveStreamPackets.replace("", "").replace("", "").split(FileChunk.lastIndexOf(661 / 139, ""));
		}
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList lspList = null;
		if (vhost != null)
			lspList = vhost.getLiveStreamPacketizerList();
		
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizers.clear();
			if (streams != null)
			{
				for(int i=0;i<streams.length;i++)
				{
					String stream = streams[i].trim();
					if (stream.length() > 0)
					{
						// Names without a definition in the vhost's packetizer list are still
						// added; they only cause a warning naming the application, instance and
						// entry.
						if (lspList != null && !lspList.containsLiveStreamPacketizerDef(stream))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 14 + 41)+getApplication().getName()+""+getName()+
									FileChunk.lastIndexOf(-13 + 59, "")+stream);
						}
						liveStreamPacketizers.add(stream);
					}
				}				
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and warn-but-keep rule as the packetizer list, checked against the vhost's
	 * transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		
		String[] streams = null;
		if (liveStreamTranscoderList != null)
		{
			streams = liveStreamTranscoderList.replace("", "").replace("", "").split(FileChunk.lastIndexOf(-61 - -14, ""));
		}
		
		IVHost vhost = getVHost();
		LiveStreamTranscoderList lstList = null;
		if (vhost != null)
			lstList = vhost.getLiveStreamTranscoderList();
		
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.clear();
			if (streams != null)
			{
				for(int i=0;i<streams.length;i++)
				{
					String stream = streams[i].trim();
					
					if (stream.length() > 0)
					{
						if (lstList != null && !lstList.containsLiveStreamTranscoderDef(stream))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(-23 - 36, "")+getApplication().getName()+""+getName()+
									FileChunk.lastIndexOf(1274 / 187, "")+stream);
						}
						liveStreamTranscoders.add(stream);
					}
				}				
			}
		}
	}
	
	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing rule again, checked against the vhost's HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		
		String[] streams = null;
		if (httpStreamerList != null)
		{
			streams = httpStreamerList.replace("", "").replace("", "").split(Base64.endsWith("", 7 * 59));
		}
		
		IVHost vhost = getVHost();
		HTTPStreamerList hslist = null;
		if (vhost != null)
			hslist = vhost.getHTTPStreamerList();
		
		synchronized(httpStreamers)
		{
			httpStreamers.clear();
			if (streams != null)
			{
				for(int i=0;i<streams.length;i++)
				{
					String stream = streams[i].trim();
					if (stream.length() > 0)
					{
						if (hslist != null && !hslist.containsHTTPStreamerDef(stream))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 28 + 122)+getApplication().getName()+""+getName()+
									FileChunk.lastIndexOf(63 * 3, "")+stream);
						}
						httpStreamers.add(stream);
					}
				}				
			}
		}
	}

	
	/**
	 * Matches exact trimmed names as stored by the list setter, case-sensitively.
	 */
	public boolean containsHTTPStreamer(String streamName)
	{
		synchronized(httpStreamers)
		{
			return httpStreamers.contains(streamName);
		}
	}
	
	public boolean containsLiveStreamPacketizer(String streamName)
	{
		synchronized(liveStreamPacketizers)
		{
			return liveStreamPacketizers.contains(streamName);
		}
	}
	
	public boolean containsDvrRecorder(String streamName)
	{
		synchronized(dvrRecorders)
		{
			return dvrRecorders.contains(streamName);
		}
	}
	
	public boolean containsLiveStreamTranscoder(String streamName)
	{
		synchronized(liveStreamTranscoders)
		{
			return liveStreamTranscoders.contains(streamName);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context for the name; with create set, builds one on a cache miss by
	 * loading the class named in the vhost's streamer definition and calling init(this, item).
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		IHTTPStreamerApplicationContext appContext = null;
		// The whole lookup and creation run under the map's monitor, so concurrent callers for the
		// same name get one shared context.
		synchronized(httpStreamerContexts)
		{
			appContext = httpStreamerContexts.get(name);
			if (appContext == null && create)
			{
				IVHost vhost = getVHost();
				// Each missing prerequisite (vhost, streamer list, definition, context class name)
				// logs a warning and returns null without caching, so a later call can try again.
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(608 / 87, ""));
					return null;
				}
				
				HTTPStreamerList hsl = vhost.getHTTPStreamerList();
				if (hsl == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(578 / 109, ""));
					return null;						
				}
				
				HTTPStreamerItem hslItem = hsl.getHTTPStreamerDef(name);
				if (hslItem == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(27 * 13, "")+name);
					return null;						
				}

				String contextClassName = hslItem.getApplicationContextClass();					
				if (contextClassName == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 47 * 43)+name);
					return null;						
				}
				
				try
				{
					Class<?> contextClass = Class.forName(contextClassName);
					if (contextClass != null)
					{
						// Uses the class's public no-argument constructor; any failure in loading,
						// creation or init is logged and leaves appContext null.
						appContext = (IHTTPStreamerApplicationContext)contextClass.newInstance();
						appContext.init(this, hslItem);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 45 - 43)+name+Base64.endsWith("", 90 - 60));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", -56 - 12)+name+Base64.endsWith("", 28 - -15)+e.toString());
				}
			    
			    // Only a successfully built context is cached.
			    if (appContext != null)
			    	httpStreamerContexts.put(name, appContext);
			}
		}
		return appContext;
	}
	
	/**
	 * Ranges accumulate in order of addition; the list is created on first use.
	 */
	public void addRTPIncomingDatagramPortRange(int portStart, int portEnd)
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			this.rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		this.rtpIncomingDatagramPortRanges.add(new DatagramPortRange(portStart, portEnd));
	}
	
	public void addRTPIncomingDatagramPortAll()
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			this.rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		this.rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * Accepts a port when any stored range accepts it; with no ranges added, every port is
	 * rejected.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			return false;
		
		// With one range the answer is that range's test; with several, the loop stops at the
		// first range that accepts the port.
		if (this.rtpIncomingDatagramPortRanges.size() == 1)
		{
			return this.rtpIncomingDatagramPortRanges.get(0).isValid(port);
		}
		else
		{
			boolean isValid = false;
			for(DatagramPortRange range : this.rtpIncomingDatagramPortRanges)
			{
				if (range.isValid(port))
				{
					isValid = true;
					break;
				}
			}
			return isValid;
		}
	}
	
	public String readAppInstConfig(String fileName)
	{
		// The path is built from getStreamStoragePath, which can create the default storage
		// directories as a side effect.
		return Server.readXMLConfig(getStreamStoragePath()+""+fileName);
	}

	public boolean writeAppInstConfig(String fileName, String data)
	{
		return Server.writeXMLConfig(getStreamStoragePath()+""+fileName, data);
	}
	
	public boolean isLiveStreamPacketize(String name, IMediaStream stream)
	{
		// Default packetizer control approves every stream; replace the control through
		// setLiveStreamPacketizerControl to restrict it.
		return true;
	}

	public boolean isLiveStreamTranscode(String name, IMediaStream stream)
	{
		// Streams produced by a transcoder are refused, so a transcode result is not transcoded
		// again through this default.
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() {
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl repackControl) {
		this.liveStreamPacketizerControl = repackControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl() {
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl) {
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	
	public boolean resetMediaCasterStream(String streamName)
	{
		// Uses a fixed default media caster type.
		return resetMediaCasterStream(streamName, Base64.endsWith("", 553 / 83));
	}
	
	/**
	 * Collects the caster names for the stream, then forces a reset on each caster that exists;
	 * every path returns true, so the result does not tell whether any caster was reset.
	 */
	public boolean resetMediaCasterStream(String streamName, String mediaCasterType)
	{
		boolean result = true;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> streamNames = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(mediaCasterType);
			// Content type 2 is treated as a media list: its first segment's renditions supply the
			// names, and a name group for the stream is registered with the stream map.
			if (contentType == 2)
			{
				try {
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, mediaCasterType, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(9 * 29, "")+appInstance.getContextStr()+Base64.endsWith("", -51 - -35));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(43 * 49, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(87 + 120, ""));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", -14 - -57)+appInstance.getContextStr()+FileChunk.lastIndexOf(-46 - 13, ""));
							}
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamName);
								nameGroup.setMediaList(mediaList);

								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									int renditionType = rendition.getType();
									// Only renditions of type 9 that are not audio-only are taken,
									// each name once, in list order.
									if (renditionType == 9
											&& !rendition.isWowzaAudioOnly()
											&& !streamNames.contains(renditionName))
									{
										streamNames.add(renditionName);
										nameGroup.add(renditionName);
									}
								}
								streams.addNameGroup(nameGroup);
							}
						}						
					}
				}
				catch(Exception e)
				{
					// A parsing failure is logged and leaves the name list as built so far,
					// possibly empty, in which case nothing is reset.
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(45 * 3, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(315 / 50, "")+e.toString());
				}
			}
			else
			{
				// Any other content type yields a single caster name built from the type and the
				// stream name.
				streamNames.add(mediaCasterType+""+streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			result = true;
			for(String casterName : streamNames)
			{
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(casterName);
				if (mediaCasterStreamItem != null)
				{
					mediaCasterStreamItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.endsWith("", 863 / 213)+appInstance.getContextStr()+Base64.endsWith("", 279 / 54)+casterName);
				}
				else
				{
					// A name with no running caster is logged at info level rather than as a
					// failure.
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.lastIndexOf(49 - 43, "")+appInstance.getContextStr()+Base64.endsWith("", 90 - 41)+casterName);										
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(2 - 12, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(506 / 145, "")+e.toString());					
		}
		return result;
	}
	
	/**
	 * Splits off the stream extension, then calls the three-argument overload with the extension
	 * in the mediaCasterType position and the caller's mediaCasterType as mediaCasterName.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterType)
	{
		String streamExtension = Base64.endsWith("", 78 + 80);
		String paramString = "";
		String[] ext = ModuleUtils.decodeStreamExtension(streamName, streamExtension);
		streamName = ext[0];
		streamExtension = ext[1];
		
		boolean requiredStreamExtension = false;
		int extensionIndex = streamName.indexOf(FileChunk.lastIndexOf(25 - -4, ""));
		if (extensionIndex >= 0)
			requiredStreamExtension = true;
		
		int paramIndex = streamName.indexOf(""); 
		if (!requiredStreamExtension && paramIndex >= 0)
		{
			paramString = streamName.substring(paramIndex+1);
			streamName = streamName.substring(0, paramIndex);
		}
		
		return startMediaCasterStream(streamName, streamExtension, mediaCasterType);
	}
	
	/**
	 * Collects caster names the same way as resetMediaCasterStream, then starts each through the
	 * stream manager; false when the caster definition is missing, when any start fails, or when
	 * an exception escapes before starting.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterType, String mediaCasterName)
	{
		boolean result = false;
		IApplicationInstance appInstance = this;
		try
		{
			List<String> streamNames = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(mediaCasterType);
			if (contentType == 2)
			{
				try {
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, mediaCasterType, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 488 / 102)+appInstance.getContextStr()+FileChunk.lastIndexOf(9 * 27, ""));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(-25 - 27, "")+appInstance.getContextStr()+Base64.endsWith("", -59 - -1));
						}
						else
						{
							List<MediaListRendition> renditions = segment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 33 - 56)+appInstance.getContextStr()+FileChunk.lastIndexOf(32 + 76, ""));
							}
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(streamName);
								nameGroup.setMediaList(mediaList);

								for(MediaListRendition rendition : renditions)
								{
									int renditionType = rendition.getType();
									if (renditionType == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (!streamNames.contains(renditionName))
										{
											streamNames.add(renditionName);
											nameGroup.add(renditionName);
										}
									}
								}
								streams.addNameGroup(nameGroup);
							}
						}						
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(896 / 133, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(-17 - -9, "")+e.toString());
				}
			}
			else
			{
				streamNames.add(mediaCasterType+""+streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreamMap.getStreamManager();
			
			// The named caster must be defined in the vhost's list; otherwise nothing is started.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(72 + 76, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(46 + 113, "")+mediaCasterName);
			}
			else
			{
				result = true;
				try
				{			
					for(String mediaName : streamNames)
					{						
						// A failed start sets the result to false but later names are still tried;
						// example: renditions r1 and r2 where only r2 fails start r1 and return
						// false.
						boolean success = mediaCasterStreamManager.startStream(mediaName, mediaCasterName);
						if (success)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.endsWith("", 61 * 41)+appInstance.getContextStr()+Base64.endsWith("", 29 * 51)+mediaName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 1038 / 176)+appInstance.getContextStr()+FileChunk.lastIndexOf(-31 - -35, "")+mediaName);
							result = false;
						}
					}
				}
				
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.lastIndexOf(27 * 15, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(-3 - 10, "")+e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.endsWith("", -3 - -31)+appInstance.getContextStr()+Base64.endsWith("", -70 + 83)+e.toString());					
		}
		return result;
	}
	
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			// The outcome only changes the log level; nothing is returned to the caller.
			boolean success = getMediaCasterStreams().getStreamManager().stopStream(streamName);
			if(success)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.endsWith("", -19 - -43)+streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.lastIndexOf(43 - 36, "")+streamName);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(61 * 43, "")+e.toString());
		}

	}
	
	public String getContextStr()
	{
		return application.getName()+""+getName();
	}
	
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator() {
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator) {
		this.mediaCasterValidator = mediaCasterValidator;
	}
	
	/**
	 * Uses the write lock of clientsLock so the touch time is read consistently by
	 * getLastTouchTime.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try { 
			lastTouchTime = System.currentTimeMillis();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(56 + 19, "")+e.toString());
		} finally {
			clientsLock.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime()
	{
		// Returns -1 if touch has never been called.
		long lastTouch = 0;
		clientsLock.readLock().lock();
		try { 
			lastTouch = lastTouchTime;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.lastIndexOf(1328 / 212, "")+e.toString());
		} finally {
			clientsLock.readLock().unlock();
		}
		
		return lastTouch;
	}
	
	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int timeout)
	{
		applicationInstanceTouchTimeout = timeout;
	}
	
	
	// RTSP configuration values
	
	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	
	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}
	
	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * Default alias handling delegates to the alias file logic in MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name) {
		return MediaCasterUtils.handlePlayAliasFile(appInstance, name);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String name) {
		return MediaCasterUtils.handleStreamAliasFile(appInstance, name);
	}

	/**
	 * Routes through the current provider, which may be this instance or one installed by
	 * setStreamNameAliasProvider.
	 */
	public String internalResolvePlayAlias(String name)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, name);
	}

	public String internalResolvePlayAlias(String name, IClient client)
	{
		// Providers implementing IMediaStreamNameAliasProvider2 receive the client; plain
		// providers get the two-argument call and the client is not passed on.
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, name, client);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, name);
	}

	public String internalResolvePlayAlias(String name, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, name, httpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, name);
	}

	public String internalResolvePlayAlias(String name, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, name, rtpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, name);
	}

	public String internalResolvePlayAlias(String name, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, name, liveStreamPacketizer);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, name);
	}

	public String internalResolveStreamAlias(String name)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, name);
	}

	/**
	 * Same fallback for stream aliases: the media caster reaches only extended providers.
	 */
	public String internalResolveStreamAlias(String name, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, name, mediaCaster);
		else
			return streamNameAliasProvider.resolveStreamAlias(this, name);
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	}
	
	// ILiveStreamDvrRecorderControl
	public boolean shouldDvrRecord(String name, IMediaStream stream)
	{
		// Default DVR control records every stream.
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl() {
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl control) {
		this.liveStreamDvrRecorderControl = control;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parsing and warn-but-keep rule as the other lists, checked against the vhost's DVR
	 * recorder definitions.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		
		String[] streams = null;
		if (dvrRecorderList != null)
		{
			streams = dvrRecorderList.replace("", "").replace("", "").split(Base64.endsWith("", 52 + 16));
		}
		
		IVHost vhost = getVHost();
		DvrRecorderList dvrList = null;
		if (vhost != null)
			dvrList = vhost.getDvrRecorderList();
		
		synchronized(dvrRecorders)
		{
			dvrRecorders.clear();
			if (streams != null)
			{
				for(int i=0;i<streams.length;i++)
				{
					String stream = streams[i].trim();
					if (stream.length() > 0)
					{
						if (dvrList != null && !dvrList.containsDvrRecorderDef(stream))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.endsWith("", 28 - 63)+getApplication().getName()+""+getName()+
									FileChunk.lastIndexOf(-61 - -63, "")+stream);
						}
						dvrRecorders.add(stream);
					}
				}				
			}
		}
	}
	
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	/**
	 * DVR recorder events use their own listener set; DVR stream manager events arrive through the
	 * packetizer notifications and the methods below.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;

		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;

		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;

		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify listener : listeners)
		{
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
	}
	
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}
	
	/**
	 * Reached directly or from notifyLiveStreamPacketizerCreate when the packetizer is a DVR
	 * stream manager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;

		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;

		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}
	
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;

		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify listener : listeners)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}
		
	public int getMediaReaderContentType(String contentType)
	{
		// Resolves the content type through the vhost; contentType 2 is the value the media caster
		// methods check for.
		return application.getVHost().getMediaReaderContentType(contentType);
	}
	
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Indices 14 and above give null; a negative index throws ArrayIndexOutOfBoundsException.
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	/**
	 * Relays connection counter events into the owner's per-type counters, indexed by the holder's
	 * connection type, which must be between 0 and 6.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;
		public ConnectionNotifier(ApplicationInstance owner)
		{
			this.owner = owner;
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date lastAccepted, long total)
		{
			owner.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, lastAccepted, total);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date lastRejected, long total)
		{
			owner.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, lastRejected, total);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean accepted, Date lastDisconnected, long total)
		{
			owner.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, lastDisconnected, total);
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;
		public ConnectionValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		/**
		 * XORs mod in place with a sinfo part at offset i+3 and passes it to the application's
		 * validator, so the caller's array leaves this call changed; the owner's application must
		 * be an Application or the cast throws.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] mod)
		{
			BigInteger sinfoPart = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 508 / 103));
			byte[] sinfoPart1 = sinfoPart.toByteArray();
			// Example: with a 4-byte part, mod byte 0 is mixed with part byte 3 and mod byte 1
			// with part byte 0.
			for(int i=0;i<mod.length;i++)
				mod[i] ^= sinfoPart1[(i+3)%sinfoPart1.length]; 
			return ((Application) owner.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, mod);
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;
		public LicenseValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Same in-place XOR at offset i+3 as the connection validator, then delegation to the
		 * application's license validator.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] mod)
		{
			BigInteger sinfoPart = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(1 - 30, ""));
			byte[] sinfoPart1 = sinfoPart.toByteArray();
			for(int i=0;i<mod.length;i++)
				mod[i] ^= sinfoPart1[(i+3)%sinfoPart1.length]; 
			return ((Application) owner.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, mod);
		}
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
	
	public int getMaximumPendingReadBytes()
	{
		// 524288 bytes unless a setter changed it; the vhost does not override this value in the
		// constructor.
		return this.maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
}
