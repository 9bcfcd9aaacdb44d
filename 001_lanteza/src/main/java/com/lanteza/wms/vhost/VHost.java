/*
 * Runs one virtual host: it holds the host's loaded applications and connected clients, reads its
 * configuration at init, and tears everything down at shutdown. The applications map and the
 * client map are both guarded by one reentrant read-write lock, applicationLock, which outside
 * code can also take through getApplicationLock. Calls are expected in the order constructor,
 * setServer, init, runtime use, then shutdown. init starts a watchdog thread that repeatedly calls
 * doWatchdog to expire idle clients, drop applications that have no instances left, and roll up
 * I/O statistics. getApplication creates each application lazily and attaches connection and
 * license listeners, the inner classes, which forward counts into this host's counters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Apart from applicationLock, the class uses a separate monitor for each shared collection: the
 * acceptor map, the two listener sets, the HTTP streamer adapter map, the startup stream list and
 * each ID counter. Listener callbacks always run on a snapshot copy, outside those monitors.
 */
public class VHost implements IVHost
{
	/**
	 * Maps a client id to its client. Reads take applicationLock's read lock and changes take its
	 * write lock. getClient and reparentClient add entries; removeClient removes them.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>(); // clientId, Client

	/**
	 * Maps an application name to its Application. It is guarded by applicationLock, filled lazily
	 * by getApplication and emptied by destroyApplication. It is a raw map, so callers cast keys
	 * to String and values to Application.
	 */
	private Map applications = new HashMap();
	/**
	 * The NetConnection and MediaCaster ID counters start at 100 and are advanced under each
	 * counter's own monitor by getNextNetConnectionId and getNextMediaCasterId.
	 */
	private ClientID clientId = new ClientID(100);
	private NetConnectionID netConnectionId = new NetConnectionID(100);
	private MediaCasterID mediaCasterId = new MediaCasterID(100);

	/**
	 * Times are in milliseconds. clientTimeout of 90000 means a client untouched for more than 90
	 * seconds is killed by checkClientTimeout.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250; // 250 MS by default
	private int rtpIdleFrequency = 1000; // 1000 MS by default
	private int netConnectionIdleFrequency = 3000; // 3000 MS by default
	private int applicationTimeout = 6 * 1000; // 6000 MS by default

	private int pingTimeout = 12000; // 12 seconds
	private int validationFrequency = 8000; // 8 seconds
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 512 * 1024; // 512k by default
	private int maximumSetBufferTime = 0;
	/**
	 * init reads these three idle-worker settings once, before it starts the workers. Changing
	 * them later through the setters does not reconfigure workers that are already running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;

	/**
	 * A pool size of zero or less makes init skip creating this host's own pool. The pool getters
	 * then fall back to the server-wide pools.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;

	/**
	 * Created and started by init and halted by shutdown. It drives doWatchdog.
	 */
	private VHostWatchdog watchDogThread = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Maps a HostPort to a two-entry map that holds the MINA acceptor and its handler. Guarded by
	 * synchronizing on the map itself.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();

	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Seven per-type I/O counters, indexed by counter type. The constructor fills this array and
	 * connectionCounters in one loop, so the two arrays must keep the same length.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[7];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Fourteen license counters, one per license type index. getApplication attaches one
	 * LicenseNotifier per index to each new application, and getLicenseCounter returns null for
	 * any type of 14 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[14];

	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];

	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer runningTimer = new ElapsedTimer();
	private int connectionLimit = 0;

	/**
	 * Filled from the MP3 tag configuration in loadConfigFiles. The field is public and has no
	 * lock of its own.
	 */
	public Map mp3TagMap = new HashMap();

	/**
	 * The single lock behind both the applications map and clientMap. It is reentrant, which lets
	 * shutdown and checkApplications call destroyApplication while already holding the write lock.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;

	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	private Class byteArrayOutputStreamClass = null;
	private String byteArrayOutputStreamBaseClassPath = "";

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);

	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	
	/**
	 * Taken from the Server singleton, so every host draws client ids from the same generator.
	 * removeClient hands each id back to it.
	 */
	private RandomIdGenerator clientIdGenerator = null;

	private Properties dynamicLogProperties = null;
	
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();

	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * addStartupStream appends under this list's monitor. startStartupStreams and
	 * stopStartupStreams iterate it without that monitor.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;


	/**
	 * Builds the per-host helpers in dependency order. Counters and validators must exist before
	 * loadWinMediaModule, because that step passes this host to outside code.
	 */
	public VHost(String name)
	{
		this.name = name;

		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();
		// This setter also tries Class.forName on the path right away. A failure is only logged,
		// and getOutputStream then returns null.
		setByteArrayOutputStreamBaseClassPath(Base64.endsWith("", 340 / 54));

		// One loop fills both seven-element arrays, ioPerformanceCounters and connectionCounters.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter learns its own index and shares the one licenseValidator instance.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Runs last in the constructor, so the optional module's initializer sees a fully built
		// host.
		loadWinMediaModule();
	}

	/**
	 * Loads an optional module by reflection. It instantiates the class, calls its one-argument
	 * initializer with this host, and then stores the instance and the Class in properties under
	 * two fixed keys. Every exception, including a missing class, is swallowed, so when the module
	 * is absent nothing is stored and later invokeWinMediaModule calls do nothing.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private final void loadWinMediaModule()
	{
		try
		{
			Class clazz = Class.forName(FileChunk.lastIndexOf(17 * 23, ""));
			if (clazz != null)
			{
				Object winmedia = clazz.newInstance();
				if (winmedia != null)
				{
					Method initialize = clazz.getMethod(FileChunk.lastIndexOf(1343 / 213, ""), IVHost.class);
					if (initialize != null)
					{
						initialize.invoke(winmedia, this);
						properties.put(FileChunk.lastIndexOf(7 * 57, ""), winmedia);
						properties.put(FileChunk.lastIndexOf(63 * 61, ""), clazz);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Looks up the module Class and instance stored in properties and calls the named no-argument
	 * method on the instance. If either entry is missing, or reflection fails for any reason, it
	 * returns silently, so the callers below never throw.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	private final void invokeWinMediaModule(String methodName)
	{
		try
		{
			Class wmClass = (Class) properties.get(Base64.endsWith("", 1473 / 226));
			if (wmClass != null)
			{
				Object winmedia = properties.get(Base64.endsWith("", 6 - -62));
				if (winmedia != null)
				{
					Method init = wmClass.getMethod(methodName);
					if (init != null)
					{
						init.invoke(winmedia);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * initWinMedia, startWinMedia and stopWinMedia each pass one fixed method name to
	 * invokeWinMediaModule. init calls initWinMedia at its end.
	 */
	@SuppressWarnings("unused")
	public void initWinMedia()
	{
		invokeWinMediaModule(Base64.endsWith("", 45 + 105));
	}

	@SuppressWarnings("unused")
	public void startWinMedia()
	{
		invokeWinMediaModule(Base64.endsWith("", -54 - 11));
	}

	@SuppressWarnings("unused")
	public void stopWinMedia()
	{
		invokeWinMediaModule(Base64.endsWith("", 2 + 8));
	}

	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	/**
	 * Brings the host up. It loads every config file, sets up logging, starts the watchdog, I/O
	 * scheduler, thread pools, idle workers and transports, and finally initialises the optional
	 * module. Setter calls made while the config is loading happen before the pool sizes and idle
	 * settings are read below.
	 */
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = normalizeHomePath(homePath);

		// Configuration is loaded before logging, so anything those loaders log goes through
		// whatever logging was set up before init.
		loadConfigFiles();
		initLogging();

		// The watchdog is a daemon thread, so it does not keep the JVM alive on its own. shutdown
		// calls halt on it.
		watchDogThread = new VHostWatchdog(this, 500);
		watchDogThread.setName(FileChunk.lastIndexOf(96 + 40, ""));
		watchDogThread.setDaemon(true);
		watchDogThread.start();

		// fileIOPoolSize is read here, after loadConfigFiles, so a value set during loading takes
		// effect.
		ioScheduler.init(fileIOPoolSize);

		// A pool is created only when its configured size is positive. Otherwise
		// getTransportThreadPool and getHandlerThreadPool return the Server's shared pools.
		if (coreTransportPoolSize > 0)
		{
			this.transportThreadPool = new ThreadPool(this, Base64.endsWith("", 21 * 39)+name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			this.handlerThreadPool = new ThreadPool(this, Base64.endsWith("", 59 * 13)+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// The idle workers are configured before start. Setters called after this point do not
		// reach the running workers.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		// The UDP transport manager receives this host before the RTP and HTTP streamer contexts
		// initialise, and those contexts run after all configuration has been applied.
		udpTransportManager.init(this);

		rtpContext.init();
		httpStreamerContext.init();

		initWinMedia();
	}
	
	/**
	 * Returns true only when the server is not configured from a URL and this host's home path
	 * names the same file as server home level 1. Comparing File objects compares abstract paths,
	 * so differently spelled paths to the same directory compare unequal.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;

		String serverHome = Bootstrap.getServerHome(1);
		if (new File(homePath).equals(new File(serverHome)))
			return true;

		return false;
	}

	/**
	 * Skips any host whose home path is the server home. Otherwise it prefers a logging config
	 * file under the home path and falls back to a URL built from the bootstrap config URL. With
	 * neither available, logging is left unchanged.
	 */
	private final void initLogging()
	{
		if (isHomePathAppPath())
			return;
		String appLoggingFile = homePath + File.separatorChar + FileChunk.lastIndexOf(51 + 29, "") + File.separatorChar + FileChunk.lastIndexOf(63 * 19, "");

		if (new File(appLoggingFile).exists())
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(appLoggingFile), this);
		else if (Bootstrap.getConfigURL() != null)
		{
			// The URL-encoded host name and a fixed config name are appended as query parameters
			// to the bootstrap config URL.
			String loggingURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.endsWith("", 362 / 107) + URLUtils.encodeValue(getName()) + FileChunk.lastIndexOf(-25 - 54, "") + URLUtils.encodeValue(Base64.endsWith("", 43 - -46)));
			WMSLoggerFactory.initializeLogging(loggingURL, this);
		}
	}

	/**
	 * Shuts the host down in a fixed order. It stops the RTP and HTTP streamer contexts and the
	 * idle workers first, so no new work arrives. Then, under the application write lock, it kills
	 * every client and force-destroys every application. Last it stops the watchdog, the pools and
	 * the I/O scheduler.
	 */
	public void shutdown()
	{
		List list = new ArrayList();
		String key;

		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		
		idleWorkers.halt();

		// The write lock is held across all client kills and application destroys, so no reader
		// sees a half-emptied host. Nested write-lock calls inside killClient and
		// destroyApplication succeed because the lock is reentrant.
		applicationLock.writeLock().lock();
		try
		{
			// The client ids are copied first because killClient removes entries from clientMap,
			// and iterating the live key set while it changes would fail.
			list.addAll(clientMap.keySet());
			Iterator listItr = list.iterator();
			while (listItr.hasNext())
				killClient(((Integer) listItr.next()).intValue());

			list.clear();

			// The application names are copied for the same reason, since destroyApplication
			// removes each one from applications.
			Iterator itr = applications.keySet().iterator();
			while (itr.hasNext())
			{
				key = (String) itr.next();
				list.add(new String(key)); // duplicate
			}

			listItr = list.iterator();
			while (listItr.hasNext())
			{
				key = (String) listItr.next();

				IApplication app = getApplication(key);
				// The thread's logging context is cleared before and after each destroy, so no
				// application's context carries over to the next one or to later log lines.
				VHostUtils.clearLoggingContext();
				if (app != null)
					destroyApplication(app, true);
				VHostUtils.clearLoggingContext();
			}

			list.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(-28 - 31, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		// The watchdog is halted only after the applications are gone, so a final watchdog pass
		// cannot find stale entries.
		watchDogThread.halt();

		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}

		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		// After this the scheduler field is null, so getIOScheduler returns null once shutdown has
		// run.
		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}

	/**
	 * Under the write lock, it shuts down every instance of the named application and then
	 * destroys the application without force. A name that is not loaded does nothing, and errors
	 * are only logged.
	 */
	public void shutdownApplication(String appName)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application app = (Application) applications.get(appName);
			if (app != null)
			{
				List<String> names = app.getAppInstanceNames();
				for (String name : names)
					app.shutdownAppInstance(name);
				destroyApplication(app, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 507 / 132) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}
		
	/**
	 * Returns true when the application and instance can be resolved. getApplication may create
	 * the application if its folder exists, and getAppInstance is what brings the instance up.
	 * Null names fall back to fixed default names. Everything runs under the write lock, and
	 * failures return false.
	 */
	public boolean startApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean retVal = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = FileChunk.lastIndexOf(25 * 21, "");
			if (applicationInstanceName == null)
				applicationInstanceName = Base64.endsWith("", -40 - 17);

			IApplication app = getApplication(applicationName);
			if (app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(applicationInstanceName);
				if (appInstance != null)
				{
					retVal=true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 126 - 38)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return retVal;
	}

	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName, null);
	}
	
	/**
	 * Works like startApplicationInstance but also touches the instance, which refreshes its
	 * activity time. Returns false if the application or instance cannot be resolved or an
	 * exception occurs.
	 */
	public boolean touchApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean retVal = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.endsWith("", -15 - -11);
			if (applicationInstanceName == null)
				applicationInstanceName = Base64.endsWith("", 405 / 66);
			
			IApplication app = getApplication(applicationName);
			if (app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(applicationInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					retVal=true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 29 - 34)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return retVal;
	}
	
	/**
	 * Collects application folder names from the local applications directory, adding only entries
	 * that exist and are directories. It then appends the names a remote config service reports
	 * when a bootstrap config URL is set. The result may contain the same name twice if both
	 * sources list it.
	 */
	public List getApplicationFolderNames()
	{
		List appList = new ArrayList();
		String appDir = getHomePath() + Base64.endsWith("", 1224 / 227);
		File dir = new File(appDir);
		if (dir.exists())
		{
			File file[] = dir.listFiles();
			for (int i = 0; i < file.length; i++)
			{
				File appFile = file[i];
				String name = appFile.getName();
				if (name.startsWith(""))
					continue;
				if (appFile.exists() && appFile.isDirectory())
					appList.add(appFile.getName());
			}
		}

		if (Bootstrap.getConfigURL() != null)
			appList.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.endsWith("", 15 * 7) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 79 + 33) + URLUtils.encodeValue(Base64.endsWith("", 41 * 19)))));

		return appList;
	}
	
	/**
	 * Lists only the applications that are currently loaded in memory, copied under the read lock.
	 * Folders that have not been loaded yet do not appear here.
	 */
	public List getApplicationNames()
	{
		List names = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			names.addAll(applications.keySet());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(36 + 5, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return names;
	}

	private final void destroyApplication(IApplication app, boolean force)
	{
		((Application) app).addIOPerformance(ioPerformanceCounter);
		// The application's I/O totals are folded into the host counter before it shuts down, so
		// its traffic still counts toward the host's total after it is gone. shutdown runs before
		// removal and outside this method's own lock, although callers such as shutdown and
		// checkApplications already hold the write lock.
		app.shutdown(force);

		applicationLock.writeLock().lock();
		try
		{
			String name = app.getName();
			applications.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", -34 - -55) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		// Listeners are notified after the write lock taken here is released, and only after the
		// application has left the map.
		notifyApplicationDestroy(app);
	}

	private final String normalizeHomePath(String homePath)
	{
		return homePath;
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	/**
	 * Loads each configuration section in a fixed order. For each one it uses the file under the
	 * home path if it exists, else a URL built from the bootstrap config URL with the host name
	 * and a fixed config name as parameters, and otherwise logs an error with the expected file
	 * path. HTTP streamer adapters are initialised last, once every section has loaded.
	 */
	private final void loadConfigFiles()
	{
		String configURL = Bootstrap.getConfigURL();
		
		// The stream types configuration comes first and fills streamTypes.
		String configFile = homePath + File.separatorChar + Base64.endsWith("", 51 * 39) + File.separatorChar + Base64.endsWith("", 1414 / 252);
		if (new File(configFile).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
		{
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, FileChunk.lastIndexOf(39 * 59, "") + URLUtils.encodeValue(getName()) + Base64.endsWith("", 74 + 102) + URLUtils.encodeValue(Base64.endsWith("", -36 - 58))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 707 / 110)+configFile);
		
		// Media reader definitions fill mediaReaders, which getMediaReaderContentType later
		// queries.
		configFile = homePath + File.separatorChar + FileChunk.lastIndexOf(386 / 73, "") + File.separatorChar + Base64.endsWith("", 53 - 42);
		if (new File(configFile).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, FileChunk.lastIndexOf(597 / 189, "") + URLUtils.encodeValue(getName()) + Base64.endsWith("", 36 + 86) + URLUtils.encodeValue(FileChunk.lastIndexOf(-47 - 55, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(31 * 35, "")+configFile);

		// Media writer definitions fill mediaWriters.
		configFile = homePath + File.separatorChar + FileChunk.lastIndexOf(8 + 16, "") + File.separatorChar + Base64.endsWith("", -57 - 31);
		if (new File(configFile).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, Base64.endsWith("", 51 * 45) + URLUtils.encodeValue(getName()) + FileChunk.lastIndexOf(18 + 4, "") + URLUtils.encodeValue(Base64.endsWith("", 289 / 54))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(839 / 172, "")+configFile);

		// mp3tag config
		configFile = homePath + File.separatorChar + FileChunk.lastIndexOf(80 + 110, "") + File.separatorChar + Base64.endsWith("", 37 * 57);
		if (new File(configFile).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, FileChunk.lastIndexOf(104 + 100, "") + URLUtils.encodeValue(getName()) + FileChunk.lastIndexOf(-63 - -2, "") + URLUtils.encodeValue(Base64.endsWith("", 103 + 9))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 135 / 39)+configFile);

		// httpstreamer config
		configFile = homePath + File.separatorChar + FileChunk.lastIndexOf(-23 - -38, "") + File.separatorChar + Base64.endsWith("", 35 * 41);
		// The HTTP streamer loader receives the whole host, so it can register adapters through
		// putHTTPStreamerAdapter before initHTTPStreamerAdapters runs.
		if (new File(configFile).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.endsWith("", 19 * 9) + URLUtils.encodeValue(getName()) + FileChunk.lastIndexOf(63 * 45, "") + URLUtils.encodeValue(Base64.endsWith("", 418 / 91))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(411 / 73, "")+configFile);

		// packetizer config
		configFile = homePath + File.separatorChar + Base64.endsWith("", -21 - 1) + File.separatorChar + FileChunk.lastIndexOf(7 * 9, "");
		if (new File(configFile).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			LiveStreamPacketizerUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configURL, Base64.endsWith("", 33 + 3) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 47 - 20) + URLUtils.encodeValue(Base64.endsWith("", 26 - -48))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(63 * 45, "")+configFile);

		// transcoder config
		configFile = homePath + File.separatorChar + Base64.endsWith("", 113 - 22) + File.separatorChar + FileChunk.lastIndexOf(1234 / 222, "");
		// Unlike most sections, the transcoder section has no error branch. If neither the file
		// nor a config URL exists, it is skipped silently.
		if (new File(configFile).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			LiveStreamTranscoderUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configURL, Base64.endsWith("", 15 * 45) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 49 - -12) + URLUtils.encodeValue(FileChunk.lastIndexOf(-33 - 56, ""))));

		// dvr config
		configFile = homePath + File.separatorChar + FileChunk.lastIndexOf(-96 + 105, "") + File.separatorChar + FileChunk.lastIndexOf(-8 - -62, "");
		// The DVR section is also skipped silently when neither source exists.
		if (new File(configFile).exists())
			DvrUtils.loadConfigFile(this,URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			DvrUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configURL, FileChunk.lastIndexOf(-14 - -47, "") + URLUtils.encodeValue(getName()) + Base64.endsWith("", 14 - -19) + URLUtils.encodeValue(FileChunk.lastIndexOf(10 + 1, ""))));
		
		// vhost config
		configFile = homePath + File.separatorChar + FileChunk.lastIndexOf(360 / 60, "") + File.separatorChar + FileChunk.lastIndexOf(13 * 3, "");
		// Host-level settings such as timeouts and pool sizes arrive through this loader's calls
		// on this host. That is why init reads those values only after loadConfigFiles returns.
		if (new File(configFile).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, FileChunk.lastIndexOf(830 / 163, "") + URLUtils.encodeValue(getName()) + FileChunk.lastIndexOf(29 * 41, "") + URLUtils.encodeValue(FileChunk.lastIndexOf(11 * 61, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 21 * 5)+configFile);

		// mediacaster config
		configFile = homePath + File.separatorChar + FileChunk.lastIndexOf(49 - -17, "") + File.separatorChar + Base64.endsWith("", 120 + 20);
		// The MediaCaster loader configures the host's media caster list and settings.
		// startStartupStreams checks its definitions before starting any stream.
		if (new File(configFile).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, FileChunk.lastIndexOf(-13 - -10, "") + URLUtils.encodeValue(getName()) + FileChunk.lastIndexOf(57 * 53, "") + URLUtils.encodeValue(FileChunk.lastIndexOf(47 + 71, ""))));		
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(-41 - -15, "")+configFile);

		// rtp config
		configFile = homePath + File.separatorChar + FileChunk.lastIndexOf(-49 - -20, "") + File.separatorChar + FileChunk.lastIndexOf(1173 / 220, "");
		// The RTP section is applied to the RTP context object rather than to the host.
		if (new File(configFile).exists())
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.appendParamsToUrl(configURL, Base64.endsWith("", 966 / 172) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 869 / 243) + URLUtils.encodeValue(Base64.endsWith("", 14 - -53))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 74 + 37)+configFile);
		

		// authentication
		configFile = homePath + File.separatorChar + Base64.endsWith("", 29 + 76) + File.separatorChar + FileChunk.lastIndexOf(722 / 143, "");
		// The authentication section fills the host's authentication list.
		if (new File(configFile).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.endsWith("", -12 - 38) + URLUtils.encodeValue(getName()) + Base64.endsWith("", 25 + 26) + URLUtils.encodeValue(Base64.endsWith("", 335 / 92))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 793 / 151)+configFile);

		// startup streams
		configFile = homePath + File.separatorChar + Base64.endsWith("", 33 * 15) + File.separatorChar + FileChunk.lastIndexOf(250 / 37, "");
		// Startup stream definitions are loaded here. They are only started later, by
		// startStartupStreams.
		if (new File(configFile).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(configFile));
		else if (configURL != null)
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, Base64.endsWith("", 47 * 5) + URLUtils.encodeValue(getName()) + FileChunk.lastIndexOf(43 * 13, "") + URLUtils.encodeValue(Base64.endsWith("", 1 + 122))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(987 / 149, "")+configFile);

		// Runs after every loader, so adapters registered during loading are all initialised
		// exactly once here.
		initHTTPStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * Each call returns the next value from the shared counter under that counter's monitor, so
	 * concurrent callers never get the same id.
	 */
	public int getNextNetConnectionId()
	{
		synchronized (netConnectionId)
		{
			return netConnectionId.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized (mediaCasterId)
		{
			return mediaCasterId.incMediaCasterID();
		}
	}

	/**
	 * A clientId of -1 with create set allocates a fresh id and registers a new Client under the
	 * write lock. A clientId of -1 without create returns null. Any other id is a read-locked
	 * lookup that returns null when the client is unknown.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient client = null;

		if (clientId == -1)
		{
			if (create)
			{
				// The id comes from the server-wide generator before the lock is taken, so
				// concurrent creations on different hosts never collide.
				int nextId = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, nextId);
					clientMap.put(new Integer(nextId), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(70 + 34, "") + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			// This lookup is not wrapped in try/finally, so an exception between lock and unlock
			// would leave the read lock held.
			applicationLock.readLock().lock();
			client = clientMap.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}

		return client;
	}

	/**
	 * Moves a client from its current host to this one. It removes the client from the old host's
	 * map under the old host's lock, then adds it under this host's lock. The two locks are never
	 * held together, which avoids lock-order deadlocks when two hosts move clients toward each
	 * other. Between the two steps the client is in neither map.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldVHost = (VHost) client.getVHost();
		oldVHost.applicationLock.writeLock().lock();

		// remove reference from old VHost
		int clientId = client.getClientId();
		try
		{
			oldVHost.clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", -13 - 63) + e.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}

		// add reference to new VHost
		applicationLock.writeLock().lock();
		try
		{
			// The client is pointed at this host before it is published in this host's map.
			client.reparentClient(this);
			clientMap.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 49 * 57) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Runs the watchdog of every loaded application, then destroys any application left with zero
	 * instances. The names are copied under the read lock so the watchdog calls run without it.
	 * For example, if an application's last instance timed out in doWatchdog, getInstanceCount
	 * returns 0 and the application is removed in the same pass.
	 */
	private final void checkApplications()
	{
		List list = null;

		applicationLock.readLock().lock();
		list = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();

		Iterator itr = list.iterator();
		while (itr.hasNext())
		{
			String appName = (String) itr.next();
			Application app = (Application) getApplication(appName);
			if (app != null)
			{
				VHostUtils.clearLoggingContext();
				// The application watchdog runs without any host lock held, so it can take longer
				// without blocking client lookups.
				app.doWatchdog();

				WMSReadWriteLock internalApplicationLock = this.getApplicationLock();
				// The instance count is checked under the write lock, so an instance cannot be
				// added between the check and the removal by code that also takes this lock.
				internalApplicationLock.writeLock().lock();
				try
				{
					if (app.getInstanceCount() == 0)
						destroyApplication(app, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 67 + 118) + e.toString());
				}
				finally
				{
					internalApplicationLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}

		list.clear();
	}

	/**
	 * Each periodic task has its own try block, so an exception in one still lets the next run.
	 * The order is client timeouts, application cleanup, I/O roll-up, UDP transport idle, then RTP
	 * watchdog.
	 */
	@NoMBean
	public void doWatchdog()
	{
		// This local switch is fixed at false. Setting it to true makes each stage log an info
		// line.
		boolean logWatchdog = false;

		try
		{
			if (logWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 12 - -4));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 31 * 45) + e.toString());
		}

		try
		{
			if (logWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 48 - 15));
			checkApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(-44 - 9, "") + e.toString());
		}

		try
		{
			// update ioPerformance
			if (logWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 41 * 29));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 8 + 23) + e.toString());
		}

		try
		{
			// udp transport
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 75 + 63) + e.toString());
		}

		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 33 * 17) + e.toString());
		}
	}

	/**
	 * Asks every loaded application to refresh its I/O statistics. The list is copied under the
	 * read lock, and the updates run without it.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		List appList = null;
		boolean logWatchdog = false;

		applicationLock.readLock().lock();
		appList = new ArrayList(applications.values());
		applicationLock.readLock().unlock();

		if (logWatchdog)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 35 * 55) + appList.size());
		for (Iterator itr = appList.iterator(); itr.hasNext();)
		{
			Application app = (Application) itr.next();
			if (logWatchdog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(928 / 237, "") + app.getName());
			app.updateIOPerformance();
		}
	}

	/**
	 * Kills clients that have been idle too long. Client ids are snapshot under the read lock and
	 * each client is looked up individually, so clients that leave during the scan are skipped.
	 * Clients that are waiting for I/O are never timed out.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		Client client = null;
		Integer clientId;
		long clientTouch;
		long current = System.currentTimeMillis();
		List lookup = null;
		List keyList = new ArrayList();

		applicationLock.readLock().lock();
		keyList.addAll(clientMap.keySet());
		applicationLock.readLock().unlock();
		for (Iterator iterator = keyList.iterator(); iterator.hasNext();)
		{
			clientId = (Integer) iterator.next();

			applicationLock.readLock().lock();
			client = (Client) clientMap.get(clientId);
			applicationLock.readLock().unlock();
			if (client == null)
				continue;
			clientTouch = client.getTouch();
			// Worked example: with clientTimeout 90000, a client last touched at 1000 and current
			// time 92000 has been idle 91000 ms, which is more than 90000, so it is queued for
			// killing. A touch of 0 never matches, because clientTouch must be positive.
			if ((!client.isWaitingForIO()) && (clientTouch > 0 && (current - clientTouch) > clientTimeout))
			{
				if (lookup == null)
					lookup = new ArrayList();
				lookup.add(clientId);
			}
			else if (clientTouch == 0)
			{
				// don't allow 0 touch time by setting it to now
				client.touch();
			}
		}

		// Kills run after the scan finishes, so killClient's changes to clientMap do not interfere
		// with the snapshot loop.
		if (lookup != null)
		{
			int id;
			Iterator itr = lookup.iterator();
			
			while (itr.hasNext())
			{
			    id = ((Integer)itr.next()).intValue();
				applicationLock.readLock().lock();
				// The client is looked up again by id because it may have left since the scan. The
				// kill still runs by id even if the client is gone, so its sessions are closed and
				// its id is released.
				client = (Client) clientMap.get(new Integer(id));
				applicationLock.readLock().unlock();
				try
				{
					// set up the thread context so logging has the client's context
					if (client != null)
					{
						client.setThreadContext();
					}
				}
				catch (Exception e) {}
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith("", 88 + 52) + id + Base64.endsWith("", 856 / 206), FileChunk.lastIndexOf(424 / 69, ""), "", 401, (client != null ? client.getClientId() : id) + "");
				killClient(id);
				try
				{
					// After each kill, a worker thread clears its per-thread state, so the killed
					// client's context does not stay on the thread.
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread) Thread.currentThread()).clear();
				}
				catch (Exception e) {}
			}
		}

	}

	/**
	 * Scans the open sessions for the first one whose session info carries the given RTSP session
	 * id and closes it. Sessions without session info are skipped. If none match, only the debug
	 * line is logged, and all errors are caught and logged.
	 */
	public void killRTSPSession(String rtspSessionId)
	{
		try
		{
			IoSession kill = null;
			List list = sessionMap.getSessions();
			IoSession session;
			RtmpSessionInfo info;
			String localRTSPSessionId;

			for (Iterator<IoSession> iter2 = list.iterator(); iter2.hasNext();)
			{
				session = iter2.next();
				info = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 69 + 1));
				if (info == null)
					continue;

				localRTSPSessionId = info.getRTSPSessionId();
				if (localRTSPSessionId != null && localRTSPSessionId.equals(rtspSessionId))
				{
					kill = session;
					break;
				}
			}

			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(53 - -25, "") + rtspSessionId);

			if (kill != null)
				kill.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 63 + 73) + e.toString());
		}
	}

	/**
	 * Closes and unregisters every session that belongs to the client, then removes the client
	 * itself. Matching sessions are collected first and closed afterwards. Each close, session
	 * removal and client removal has its own empty catch, so one failure never stops the later
	 * steps.
	 */
	public void killClient(int clientId)
	{
		IoSession session = null;
		Iterator iter = sessionMap.getSessions().iterator();
		List kill = new ArrayList();
		while (iter.hasNext())
		{
			session = (IoSession) iter.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 19 + 107));
			if (sessionInfo == null)
				continue;
			if (sessionInfo.getClientId() == clientId)
				kill.add(session);
		}

		Iterator iter2 = kill.iterator();
		while (iter2.hasNext())
		{
			session = (IoSession) iter2.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith("", -52 - -24) + clientId + "");
			{
				try
				{
					session.close();
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				removeSession(session);
			}
			catch (Exception e)
			{
			}
		}
		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith("", 7 * 57) + clientId + "" + kill.size() + "");
		try
		{
			// removeClient runs even when no session matched, so the client id is still released.
			removeClient(clientId);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Removes the client from the map under the write lock, then returns its id to the shared
	 * generator and shuts the client down outside the lock. The id is released even when the
	 * client was not in the map.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(34 - -58, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		clientIdGenerator.releaseId(clientId);

		// The client shutdown runs without the host lock, so it cannot block other lookups while
		// it runs.
		if (client != null)
			((Client) client).shutdownClientInternal();
	}

	public int getClientCount()
	{
		int cnt = 0;
		applicationLock.readLock().lock();
		cnt = clientMap.size();
		applicationLock.readLock().unlock();
		return cnt;
	}

	/**
	 * Reports whether the named application is currently loaded. It never loads one. An empty name
	 * returns false without taking the lock.
	 */
	public boolean isApplicationLoaded(String name)
	{
		if (name.length() == 0)
			return false;

		boolean retVal = false;
		applicationLock.readLock().lock();
		try
		{
			retVal = applications.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(-29 - -17, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return retVal;
	}
	
	/**
	 * Returns the named application, creating it on first use. An empty name returns null.
	 */
	@NoMBean
	public IApplication getApplication(String name)
	{
		IApplication app = null;
		if (name.length() == 0)
			return null;

		applicationLock.readLock().lock();
		try
		{
			// The first lookup uses the cheap read lock. Only a missing entry leads on to the
			// write-locked creation path.
			app = (IApplication) applications.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 1224 / 183));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (app == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				// Looked up again under the write lock, because another thread may have created
				// the application after the read lock was released. Without this second check two
				// Application objects could be made for one name.
				app = (IApplication) applications.get(name);
				if (app == null)
				{
					// An Application is created only when applicationExists finds a local
					// directory or a remote definition. Otherwise null is returned and nothing is
					// cached, so a later call checks again.
					boolean appExists = applicationExists(name);
					if (appExists)
					{
						app = new Application(name, this);
						applications.put(name, app);
						WMSLoggerFactory.initContextLogging(app);

						// Each new application gets one ConnectionNotifier and one LicenseNotifier
						// per license type, fourteen in all. Those notifiers feed this host's
						// connection and license counters.
						ConnectionNotifier processor = new ConnectionNotifier(this);
						app.getConnectionCounter().addConnectionListener(processor);

						for (int i = 0; i < licenseCounters.length; i++)
						{
							LicenseNotifier licenseProcessor = new LicenseNotifier(this);
							((Application) app).getLicenseCounter(i).addLicenseListener(licenseProcessor);
						}

						// Create listeners are notified while the write lock is still held, so
						// they see the application already registered.
						notifyApplicationCreate(app);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(37 - 40, ""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}

		return app;
	}

	/**
	 * True when the home path plus the applications subpath and the name is an existing directory.
	 * If not, and a bootstrap config URL is set, the remote config service is asked instead. Both
	 * checks can return false.
	 */
	public boolean applicationExists(String name)
	{
		String directory = getHomePath() + FileChunk.lastIndexOf(918 / 179, "") + name;
		File appDir = new File(directory);
		
		boolean appExists = (appDir.exists() && appDir.isDirectory());
		if (!appExists)
		{
			if (Bootstrap.getConfigURL() != null)
				appExists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), FileChunk.lastIndexOf(1 + 4, "") + URLUtils.encodeValue(getName()) + FileChunk.lastIndexOf(63 * 15, "") + URLUtils.encodeValue(FileChunk.lastIndexOf(974 / 147, "")) + Base64.endsWith("", 384 / 94) + name));
		}
		
		return appExists;
	}

	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int threadPoolSize)
	{
		this.coreTransportPoolSize = threadPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int theadPoolSize)
	{
		this.coreHandlerPoolSize = theadPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the Server's shared pool when this host made none, either because its size was
	 * not positive or because shutdown already cleared it.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		adminInterfaceHostPort = hostPort;
	}

	/**
	 * Registers an acceptor and its handler for a HostPort under two fixed keys and notifies
	 * acceptor listeners inside the same monitor. A second call for the same HostPort replaces the
	 * earlier entry.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor io, IoHandlerAdapter ioh)
	{
		synchronized (acceptors)
		{
			Map map = new HashMap();
			map.put(FileChunk.lastIndexOf(-17 - 61, ""), io);
			map.put(FileChunk.lastIndexOf(-28 - 36, ""), ioh);
			acceptors.put(hostPort, map);

			notifyAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * Removes the acceptor entry. Listeners are notified even when no entry existed, in which case
	 * they receive a null map.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (acceptors)
		{
			Map map = (Map) acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, map);
		}
	}

	/**
	 * Returns a shallow copy, so callers can iterate without holding the monitor. The nested
	 * per-HostPort maps are shared, not copied.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		Map map = null;

		synchronized (acceptors)
		{
			map = new HashMap(acceptors);
		}

		return map;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify notify)
	{
		idleWorkers.addIdleWorkerListener(notify);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify notify)
	{
		idleWorkers.removeIdleWorkerListener(notify);
	}

	@NoMBean
	public void addSession(Object session)
	{
		this.sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int clientId, IClient client)
	{
		this.sessionMap.notifySessionOpen(session, clientId, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		this.sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions()
	{
		return this.sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection connection)
	{
		this.netConnectionConnection = connection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the set's monitor and called outside it. A listener can therefore
	 * add or remove listeners during its callback without a ConcurrentModificationException, and a
	 * slow listener does not block registration. The other three notify methods follow the same
	 * pattern.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		IApplicationNotify listener;
		List list = null;
		synchronized (applicationListeners)
		{
			list = new ArrayList(applicationListeners);
		}

		for (Iterator<IApplicationNotify> iter = list.iterator(); iter.hasNext();)
		{
			listener = iter.next();
			listener.onApplicationCreate(app);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		IApplicationNotify listener;
		List list = null;
		synchronized (applicationListeners)
		{
			list = new ArrayList(applicationListeners);
		}

		for (Iterator<IApplicationNotify> iter = list.iterator(); iter.hasNext();)
		{
			listener = iter.next();
			listener.onApplicationDestroy(app);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorMap)
	{
		IAcceptorNotify listener;
		List list = null;
		synchronized (acceptorListeners)
		{
			list = new ArrayList(acceptorListeners);
		}

		for (Iterator<IAcceptorNotify> iter = list.iterator(); iter.hasNext();)
		{
			listener = iter.next();
			listener.onAcceptorCreate(hostPort, acceptorMap);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorMap)
	{
		IAcceptorNotify listener;
		List list = null;
		synchronized (acceptorListeners)
		{
			list = new ArrayList(acceptorListeners);
		}

		for (Iterator<IAcceptorNotify> iter = list.iterator(); iter.hasNext();)
		{
			listener = iter.next();
			listener.onAcceptorDestroy(hostPort, acceptorMap);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Adds each loaded application's I/O figures into the host-wide counter and returns that same
	 * counter object, not a copy. The application list is copied under the read lock.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List applicationList = null;
		applicationLock.readLock().lock();
		try
		{
			applicationList = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 377 / 54) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (applicationList != null)
		{
			for (int i = 0; i < applicationList.size(); i++)
			{
				Application app = (Application) applicationList.get(i);
				app.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * Does the same for one counter type. The type indexes the seven-element array, so values
	 * outside 0 to 6 throw ArrayIndexOutOfBoundsException.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int ioPerformanceCounterType)
	{
		List applicationList = null;
		applicationLock.readLock().lock();
		try
		{
			applicationList = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 813 / 245) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (applicationList != null)
		{
			for (int i = 0; i < applicationList.size(); i++)
			{
				Application app = (Application) applicationList.get(i);
				app.addIOPerformance(ioPerformanceCounterType, ioPerformanceCounters[ioPerformanceCounterType]);
			}
		}

		return ioPerformanceCounters[ioPerformanceCounterType];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int ioPerformanceCounterType)
	{
		return ioPerformanceCounters[ioPerformanceCounterType];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionCounterType)
	{
		return connectionCounters[connectionCounterType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	/**
	 * Publishes uptime in seconds as a global log value. For example, a timer reading of 125000 ms
	 * is stored as 125.0.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		Double value = new Double((double)runningTimer.getTime() / (double)1000);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -44 - -38), value);
	}
	
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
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

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int theadPoolSize)
	{
		this.netConnectionIdleFrequency = theadPoolSize;
	}

	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * Clears the cached class before loading the new one, so a failed load leaves the class null
	 * and getOutputStream returns null instead of streams of the old class.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		this.byteArrayOutputStreamClass = null;

		try
		{
			this.byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 9 - -13)+ byteArrayOutputStreamBaseClassPath + Base64.endsWith("", 33 * 43) + e.toString());
		}
	}

	/**
	 * Creates a new stream of the configured class for every call. It returns null when no class
	 * is loaded or instantiation fails, and that failure is logged.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream byteArrayOutputStream = null;

		try
		{
			if (byteArrayOutputStreamClass != null)
				byteArrayOutputStream = (IFasterByteArrayOutputStream) byteArrayOutputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(33 * 31, "") + e.toString());
		}
		return byteArrayOutputStream;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime; 
	}
	
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}
	
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Iterates a copy of the acceptor map and fully unbinds every HostPort. suspendAllHostPorts
	 * does the same but only suspends.
	 */
	public void unbindAllHostPorts()
	{
		Map hostPortsMap = getAcceptors();
		for (Iterator iterator = hostPortsMap.keySet().iterator(); iterator.hasNext();)
		{
			HostPort hostPort = (HostPort) iterator.next();
			closeHostPort(hostPort, false);
		}
	}

	public void suspendAllHostPorts()
	{
		Map hostPortsMap = getAcceptors();
		for (Iterator iterator = hostPortsMap.keySet().iterator(); iterator.hasNext();)
		{
			HostPort hostPort = (HostPort) iterator.next();
			closeHostPort(hostPort, true);
		}
	}
	
	/**
	 * True only if every registered HostPort reports suspended. With no acceptors at all, the loop
	 * never runs and the result is true.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
		
		Map hostPortsMap = getAcceptors();
		for (Iterator iterator = hostPortsMap.keySet().iterator(); iterator.hasNext();)
		{
			HostPort hostPort = (HostPort) iterator.next();
			if (!hostPort.isSuspended())
			{
				suspended = false;	
			}
		}
		
		return suspended;
	}

	/**
	 * The HostPort must already be registered through addAcceptor, since its acceptor map is read
	 * without a null check. For each bound address, it either unbinds or, when suspending,
	 * suspends. HTTP providers are then told about the unbind, and the port is marked suspended in
	 * both cases.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		Map map = (Map) acceptors.get(hostPort);
		IoAcceptor ioAcceptor = (IoAcceptor) map.get(FileChunk.lastIndexOf(27 * 63, ""));

		Set set = ioAcceptor.getManagedServiceAddresses();
		Iterator iterator = set.iterator();
		while (iterator.hasNext())
		{
			SocketAddress socketAddress = (SocketAddress) iterator.next();
			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.lastIndexOf(964 / 251, "") + (suspend ? FileChunk.lastIndexOf(27 * 55, "") : Base64.endsWith("", 451 / 89)) + "" + getName() + Base64.endsWith("", 31 * 23) + socketAddress);
			try
			{
				// Suspension applies only to a SocketAcceptor. When suspending any other acceptor
				// type, its addresses stay bound. Each address has its own try, so one failure
				// does not stop the rest.
				if (!suspend)
					ioAcceptor.unbind(socketAddress);
				else if (ioAcceptor instanceof SocketAcceptor)
				{
					SocketAcceptor mina22Acceptor = (SocketAcceptor) ioAcceptor;
					mina22Acceptor.suspend(socketAddress);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", -58 - -19) + (suspend ? Base64.endsWith("", 62 - 42) : FileChunk.lastIndexOf(-64 - -29, "")) + "" + getName() + Base64.endsWith("", 138 / 42) + socketAddress + FileChunk.lastIndexOf(5 * 39, "") + e.toString());
			}
		}

		// Every non-null HTTP provider on the port gets onUnbind, whether the port was unbound or
		// only suspended.
		List list = hostPort.getHttpProviders();
		if (list != null)
		{
			IHTTPProvider provider;
			Iterator itr = list.iterator();
			while (itr.hasNext())
			{
				provider = (IHTTPProvider) itr.next();
				if (provider == null)
					continue;
				provider.onUnbind(this, hostPort);
			}
		}
		// The flag is set even in unbind mode, which makes isSuspended treat unbound ports as
		// suspended.
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * The adapter map is keyed by context string and guarded by its own monitor. An unknown
	 * context returns null.
	 */
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String contextStr)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapter = httpStreamerAdapters.get(contextStr);
		}
		return httpStreamerAdapter;
	}

	public void putHTTPStreamerAdapter(String contextStr, IHTTPStreamerAdapter httpStreamerAdapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(contextStr, httpStreamerAdapter);
		}
	}

	/**
	 * Adapters are copied under the monitor and initialised outside it, so an adapter's init can
	 * call back into putHTTPStreamerAdapter or getHTTPStreamerAdapter without deadlocking.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> entries = new ArrayList<IHTTPStreamerAdapter>();
		synchronized (httpStreamerAdapters)
		{
			entries.addAll(httpStreamerAdapters.values());
		}
		
		for (IHTTPStreamerAdapter httpStreamerAdapter : entries)
		{
			httpStreamerAdapter.init();
		}
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List ids = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			ids.addAll(httpStreamerAdapters.keySet());
		}
		return ids;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	/**
	 * Only appends. The list is read without this monitor by the start and stop methods and by
	 * getStartupStreams.
	 */
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized (startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}
	
	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}
	
	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * For each configured startup stream, it resolves, and creates if needed, the application and
	 * instance, then works out which stream names to start. A media-list type yields the names
	 * from its first segment's renditions. Any other type yields one extension-plus-name entry. A
	 * null stream name is treated as a packetizer-only entry and starts nothing. The listed
	 * streams are then started through the instance's MediaCaster stream manager.
	 */
	public void startStartupStreams()
	{
		String applicationInstanceName;
		List<StartupStream> startupStreamsList = this.startupStreams;
		
		for (StartupStream startupStream : startupStreamsList)
		{
			String applicationIds = startupStream.getApplicationName();
			applicationInstanceName = Base64.endsWith("", 566 / 160);
			
			String mediacasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			int c_pos = applicationIds.indexOf("");
			if (c_pos >= 0)
			{
				applicationInstanceName = applicationIds.substring(c_pos+1);
				applicationIds = applicationIds.substring(0, c_pos);
			}

			IApplication app = null;
			IApplicationInstance appInstance = null;
			
			// The write lock is held while resolving, because getApplication and getAppInstance
			// can create objects. Stream starts happen after the lock is released.
			WMSReadWriteLock internalApplicationLock = this.getApplicationLock();
			internalApplicationLock.writeLock().lock();
			try
			{
				if ((app = getApplication(applicationIds)) != null && ((appInstance = app.getAppInstance(applicationInstanceName)) == null))
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(11 * 17, "")+applicationIds+""+applicationInstanceName);
				}
				else if (app == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(202 / 49, "")+applicationIds+Base64.endsWith("", 30 - 5));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(-41 - -47, "")+e.toString());
			}
			finally
			{
				internalApplicationLock.writeLock().unlock();
			}
			
			// A missing application or instance skips this entry. The warnings above have already
			// logged which one was missing.
			if (app==null || appInstance==null)
				continue;
			
			MediaStreamMap streams = appInstance.getStreams();
			
			boolean isLiveStreamPacketizerStream = false;
			String defStreamExt = Base64.endsWith("", 92 + 34);
			List<String> uniqueStreams = new ArrayList<String>();
			
			String netConnectionHostPort = "";
			
			if (streamName != null)
			{
				String streamNameOrig = streamName;
				// Play aliases are resolved before extension decoding, so an alias can map to a
				// name with a different extension.
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
			}
			
			if (streamName != null)
			{
				// decodeStreamExtension returns the bare name in element 0 and the extension in
				// element 1, using defStreamExt when the name carries none.
				String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, defStreamExt);
				streamName = streamExt[0];
				String streamExtension = streamExt[1];
				
				boolean isMediaListMode = streamName.indexOf(Base64.endsWith("", 88 - 61)) >= 0;
				int e_pos = streamName.indexOf("");
				if (!isMediaListMode && e_pos >= 0)
				{
					streamName.substring(e_pos+1);
					streamName = streamName.substring(0, e_pos);
				}
				
				int contentType  = appInstance.getMediaReaderContentType(streamExtension);
				
				// Content type 2, from the media reader definitions, marks a media-list source.
				// getMediaReaderContentType's default of 1 falls to the single-stream branch
				// below.
				if (contentType == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.endsWith("", 86 + 111)+appInstance.getContextStr()+Base64.endsWith("", 611 / 187)+streamExtension.toUpperCase()+Base64.endsWith("", 33 * 35));

						String mediaListPath = streamName;
						// Each failure stage logs a warning and adds nothing: no list, no first
						// segment, or a segment with no renditions. Exceptions are caught here, so
						// one bad list does not stop the other startup streams.
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaListPath, streamExtension, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(33 * 51, "")+appInstance.getContextStr()+Base64.endsWith("", -8 - 10));
						}
						else
						{
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(-50 - -58, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(439 / 121, ""));
							}
							else
							{
								List<MediaListRendition> renditions = mediaListSegment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 158 / 47)+appInstance.getContextStr()+FileChunk.lastIndexOf(-7 - 57, ""));
								}
								else
								{					
									MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
									mediaStreamMapGroup.setName(streamName);
									mediaStreamMapGroup.setMediaList(mediaList);
									
									for (MediaListRendition mediaListRendition : renditions)
									{
										// Only renditions of type 9 that are not audio-only are
										// started. uniqueStreams drops duplicate names, so a name
										// listed twice starts once.
										if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
										{
											String streamEntry = mediaListRendition.getName();
											if (!uniqueStreams.contains(streamEntry))
											{
												uniqueStreams.add(streamEntry);
												mediaStreamMapGroup.add(streamEntry);
											}
										}
									}
									
									// The name group is registered on the instance's stream map,
									// so the group can be addressed by the list's name.
									// stopStartupStreams removes it again.
									streams.addNameGroup(mediaStreamMapGroup);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.endsWith("", 105 - 41)+appInstance.getContextStr()+Base64.endsWith("", -12 - 48)+e.toString());
					}
				}
				else
				{
					// Outside media-list mode the single entry is the extension joined to the base
					// name, the form startStream receives.
					uniqueStreams.add(streamExtension + "" + streamName);
				}
			}
			else
			{
				isLiveStreamPacketizerStream = true;
			}
			
			if (!isLiveStreamPacketizerStream)
			{
				MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
	
				// If the configured MediaCaster type has no definition in this host's list, the
				// whole entry is skipped with a warning.
				if (getMediaCasterList().getMediaCasterDef(mediacasterType) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(-70 + 117, "")+appInstance.getContextStr()+Base64.endsWith("", 37 - 44) + mediacasterType);
				}
				else
				{
					try
					{
						for (String streamEntry : uniqueStreams)
						{
							// Each stream's start result is logged separately, so one failed start
							// does not stop the rest of this entry's streams.
							if (mediaCasterStreamManager.startStream(streamEntry, mediacasterType))
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.lastIndexOf(154 / 50, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(-29 - -1, "")+ streamEntry);
							else
								WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(20 - 42, "")+appInstance.getContextStr()+Base64.endsWith("", 322 / 68)+ streamEntry);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(47 * 9, "")+ appInstance.getContextStr() + "" + streamName + FileChunk.lastIndexOf(-31 - 24, "") + e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Reverses startStartupStreams for each entry. It uses isApplicationLoaded and
	 * isAppInstanceLoaded first, so stopping never creates an application or instance that is not
	 * already running. It rebuilds the same stream list, removes the media-list name group, and
	 * stops each stream.
	 */
	public void stopStartupStreams()
	{
		String applicationInstanceName;
		
		for (StartupStream startupStream : startupStreams)
		{
			String applicationIds = startupStream.getApplicationName();
			applicationInstanceName = Base64.endsWith("", 26 + 75);
			
			String mediacasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			int c_pos = applicationIds.indexOf("");
			if (c_pos >= 0)
			{
				applicationInstanceName = applicationIds.substring(c_pos+1);
				applicationIds = applicationIds.substring(0, c_pos);
			}

			IApplication app = null;
			IApplicationInstance appInstance = null;
			
			WMSReadWriteLock internalApplicationLock = this.getApplicationLock();
			internalApplicationLock.writeLock().lock();
			try
			{
				// Checking isApplicationLoaded before getApplication keeps getApplication's create
				// path from running here.
				if (isApplicationLoaded(applicationIds))
				{
					if ((app = getApplication(applicationIds)) != null && app.isAppInstanceLoaded(applicationInstanceName))
						appInstance = app.getAppInstance(applicationInstanceName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.lastIndexOf(15 - -8, "")+e.toString());
			}
			finally
			{
				internalApplicationLock.writeLock().unlock();
			}
			
			// An entry whose application or instance is not loaded is logged and skipped. The
			// other entries are still stopped.
			if (app==null || appInstance==null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(25 * 35, "")+applicationIds+""+applicationInstanceName+Base64.endsWith("", 10 - 8)+streamName);
				continue;
			}
				
			MediaStreamMap streams = appInstance.getStreams();
			
			boolean isLiveStreamPacketizerStream = false;
			String defStreamExt = FileChunk.lastIndexOf(11 + 69, "");
			List<String> uniqueStreams = new ArrayList<String>();
			
			String netConnectionHostPort = "";
			
			if (streamName != null)
			{
				String streamNameOrig = streamName;
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
			}
				
			if (streamName != null)
			{
				String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, defStreamExt);
				streamName = streamExt[0];
				String streamExtension = streamExt[1];
				
				boolean isMediaListMode = streamName.indexOf(Base64.endsWith("", 31 * 29)) >= 0;
				int e_pos = streamName.indexOf("");
				if (!isMediaListMode && e_pos >= 0)
				{
					streamName.substring(e_pos+1);
					streamName = streamName.substring(0, e_pos);
				}
				
				int contentType  = appInstance.getMediaReaderContentType(streamExtension);
				
				if (contentType == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.endsWith("", 116 + 56)+appInstance.getContextStr()+Base64.endsWith("", -12 - 61)+streamExtension.toUpperCase()+FileChunk.lastIndexOf(748 / 164, ""));

						String mediaListPath = streamName;
						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaListPath, streamExtension, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith("", 214 / 36)+appInstance.getContextStr()+Base64.endsWith("", 98 + 90));
						}
						else
						{
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith("", 31 * 63)+appInstance.getContextStr()+Base64.endsWith("", 400 / 89));
							}
							else
							{
								List<MediaListRendition> renditions = mediaListSegment.getRenditions();
								if (renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.lastIndexOf(-31 - 62, "")+appInstance.getContextStr()+Base64.endsWith("", 35 * 57));
								}
								else
								{					
									MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
									mediaStreamMapGroup.setName(streamName);
									mediaStreamMapGroup.setMediaList(mediaList);
									
									for (MediaListRendition mediaListRendition : renditions)
									{
										if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
										{
											String streamEntry = mediaListRendition.getName();
											if (!uniqueStreams.contains(streamEntry))
											{
												uniqueStreams.add(streamEntry);
												mediaStreamMapGroup.add(streamEntry);
											}
										}
									}
									
									// The group is rebuilt with the same name and renditions as at
									// start, so removeNameGroup can match it in the stream map.
									streams.removeNameGroup(mediaStreamMapGroup);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.endsWith("", -48 - 53)+appInstance.getContextStr()+FileChunk.lastIndexOf(6 - -13, "") + e.toString());
					}
				}
				else
				{
					uniqueStreams.add(streamExtension + "" + streamName);
				}
			}
			else
			{
				isLiveStreamPacketizerStream = true;
			}
			
			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
			// The stream manager is fetched for every resolved entry, but it is used only when
			// there are named streams to stop.
			if (!isLiveStreamPacketizerStream)
			{
				for (String streamEntry : uniqueStreams)
				{
					if (mediaCasterStreamManager.stopStream(streamEntry))
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.lastIndexOf(39 * 29, "")+applicationIds+""+applicationInstanceName+FileChunk.lastIndexOf(35 * 45, "")+ streamEntry);
					else
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 118 + 82)+applicationIds+""+applicationInstanceName+FileChunk.lastIndexOf(127 + 50, "")+ streamEntry);
				}
			}
		}
	}

	/**
	 * Lists the raw entry names of the applications directory on disk, without checking that each
	 * is a directory or consulting the remote config.
	 */
	public List getApplicationNamesStatic()
	{
		List names = new ArrayList();
		String appDir = getHomePath() + Base64.endsWith("", 5 * 47);
		String[] files = new File(appDir).list();
		for (String file : files)
		{
			
			if (!file.startsWith(""))
				names.add(file);
		}

		return names;
	}

	/**
	 * Creates a new application on disk. It refuses names that getApplicationFolderNames already
	 * reports, creates two directories, creates the application XML file, copies a template into
	 * it, and sets the source name and application type elements. Any step that fails makes it
	 * return false, and directories made before the failure are left in place.
	 */
	public boolean createApplication(String appName, String sourceName, String appType)
	{
		boolean retVal = true;

		List appList = getApplicationFolderNames();
		if (appList.contains(appName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 76 + 30) + appName + "");
			retVal = false;
		}
		else 
		{
			String appDir = getHomePath() + FileChunk.lastIndexOf(7 * 21, "") + appName + "";
			File file = new File(appDir);
			// mkdirs returns false when the directory already exists, so an existing folder that
			// the name check missed also makes this return false.
			if (file.mkdirs())
			{
				appDir = getHomePath() + Base64.endsWith("", 54 + 80) + appName + "";
				file = new File(appDir);
				if (file.mkdirs())
				{
					try
					{
						String appXMLName = getHomePath() + Base64.endsWith("", 13 * 49) + appName + FileChunk.lastIndexOf(15 * 53, "");
						File appXMLFile = new File(appXMLName);
						// createNewFile returns false when the file already exists, so an existing
						// XML file is never overwritten.
						if (appXMLFile.createNewFile())
						{
							FileUtils.copyFile2(new File(getHomePath() + FileChunk.lastIndexOf(39 * 43, "")), appXMLFile);
							updateXMLElementValue(appXMLName, FileChunk.lastIndexOf(51 * 63, ""), sourceName);
							if (appType == Base64.endsWith("", 1166 / 174))
								updateXMLElementValue(appXMLName, FileChunk.lastIndexOf(70 + 106, ""), "");
							else if (appType == FileChunk.lastIndexOf(53 * 27, ""))
								updateXMLElementValue(appXMLName, FileChunk.lastIndexOf(51 * 43, ""), "");
							else
								updateXMLElementValue(appXMLName, FileChunk.lastIndexOf(109 + 2, ""), appType);
						}
						else
						{
							retVal = false;
						}
					}
					catch (IOException e1)
					{
						retVal = false;
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(610 / 175, ""));
					}
				}
				else
				{
					retVal = false;
				}
			}
			else
			{
				retVal = false;
			}
			
		}

		return retVal;
	}

	/**
	 * Parses the XML file, requires exactly one element with the tag name, replaces the value of
	 * that element's first child node, and writes the document back. Parse or parser-setup
	 * failures log a warning and return false. A true result means the element was found and
	 * changed in memory. writeXmlFile reports no write errors.
	 */
	public static boolean updateXMLElementValue(String filename, String tagName, String tagValue)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		boolean retVal = false;

		// do not resolve external entities or DTDs
		try
		{
			// External general and parameter entities and external DTD loading are turned off
			// before parsing. If the parser does not support a feature, the exception is ignored
			// and parsing continues.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
		}

		try
		{
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 1245 / 180));
			return retVal;
		}

		Document doc = null;
		try
		{
			doc = builder.parse(filename);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(279 / 80, ""));
			return retVal;
		}
		catch (SAXException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.endsWith("", 59 * 59));
			return retVal;
		}

		doc.getDocumentElement().normalize();
		NodeList nodeLst = doc.getElementsByTagName(tagName);
		// Zero matches and more than one match are both treated as failure, so an ambiguous tag is
		// never changed.
		if (nodeLst.getLength() == 1)
			{
				Node docElement = nodeLst.item(0);
				// The element's first child is assumed to be its text node. An element with no
				// children would make getFirstChild return null, and the next line would then
				// throw.
				Node textNode = docElement.getFirstChild();
				String oldValue = textNode.getNodeValue();
				textNode.setNodeValue(tagValue);
				retVal = true;
				writeXmlFile(doc, filename);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(23 + 121, ""));
			}
		
		return retVal;
	}

	/**
	 * Writes the DOM back with the default identity Transformer, replacing the file's contents.
	 * Both transformer exceptions are swallowed, so a caller cannot tell whether the write
	 * succeeded.
	 */
	public static void writeXmlFile(Document doc, String filename)
	{
		try
		{

			// Prepare the DOM document for writing
			DOMSource source = new DOMSource(doc);

			// Prepare the output file
			File file = new File(filename);
			StreamResult result = new StreamResult(file);

			// Write the DOM document to the file
			TransformerFactory.newInstance().newTransformer().transform(source, result);
		}
		catch (TransformerConfigurationException e)
		{
		}
		catch (TransformerException e)
		{
		}

	}

	/**
	 * Deletes an application's two directories. The second is deleted only if the first was, so a
	 * partial failure leaves the second in place. Names not reported by getApplicationFolderNames
	 * only log a warning and return false.
	 */
	public boolean removeApplication(String appName)
	{
		boolean retVal = false;

		List appList = getApplicationFolderNames();
		if (appList.contains(appName))
		{
			File appDir = new File(getHomePath() + FileChunk.lastIndexOf(10 - -26, "") + appName + "");
			if (FileUtils.deleteDirectory(appDir))
			{
				appDir = new File(getHomePath() + Base64.endsWith("", 62 - -37) + appName + "");
				retVal = FileUtils.deleteDirectory(appDir);
			}
		}
		else 
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.lastIndexOf(157 / 44, "") + appName + "");

		return retVal;
	}

	/**
	 * Reads an XML file under the home path, with the given name appended to a fixed subpath.
	 * writeVHostConfig writes the same location.
	 */
	public String readVHostConfig(String appName) 
	{
		return Server.readXMLConfig(getHomePath() + FileChunk.lastIndexOf(113 - 90, "") + appName);
	}
	
	public boolean writeVHostConfig(String appName, String xmlContents)
	{
		return Server.writeXMLConfig(getHomePath() + Base64.endsWith("", 15 * 29) + appName, xmlContents);
	}
	
	public VHostWatchdog getWatchDogThread() {
		return watchDogThread;
	}
	
	/**
	 * Looks up the reader definition by lower-cased extension, so FLV and flv match the same
	 * entry. An extension with no definition gives content type 1.
	 */
	public int getMediaReaderContentType(String fileExtension)
	{
		int contentType = 1;
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(fileExtension.toLowerCase());
		if (mediaReaderItem != null)
			contentType = mediaReaderItem.getContentType();
		
		return contentType; 
	}

	/**
	 * Receives license events from one application's license counter and replays them onto this
	 * host's counter of the same type. expectedLC is the shared byte array XORed with the key
	 * bytes starting at offset 11. Each callback hands the host counter a copy of it, then checks
	 * the returned bytes with verifyIntegrity.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vHost = null;
		private byte expectedLC[] = null;

		public LicenseNotifier(VHost vHost)
		{
			this.vHost = vHost;

			// expectedLC is a private copy, so the XOR below never changes the shared array in
			// ModuleConnect.
			expectedLC = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedLC, 0, ModuleConnect.lc.length);
			byte k[] = ((java.math.BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(11 - 63, ""))).toByteArray();
			for ( int i = 0; i < expectedLC.length; i++ )
			{
				expectedLC[i] ^= k[(i+11) % k.length];
			}
		}

		/**
		 * XORs each returned byte with the key starting at offset 8 and requires it to equal
		 * expectedLC. At the first mismatch it logs both byte values and ends the whole JVM with
		 * System.exit(0).
		 */
		private final void verifyIntegrity(byte b[])
		{
			byte k[] = ((java.math.BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(31 + 44, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				b[i] ^= k[(i+8) % k.length];
				if (b[i] != expectedLC[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(-46 - 38, "") + b[i] + "" + expectedLC[i]);
					System.exit(0);
				}
			}
		}		
		
		/**
		 * The copy of expectedLC goes to the host counter together with the event, and the bytes
		 * it hands back are then verified. The reject and disconnect callbacks follow the same
		 * steps.
		 */
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date now, long remainingCount)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			vHost.getLicenseCounter(counter.getLicenseType()).incrementAccept(licenseHolder, now, remainingCount, b);
			verifyIntegrity(b);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int errorCode, Date now, long remainingCount)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			vHost.getLicenseCounter(counter.getLicenseType()).incrementReject(licenseHolder, errorCode, now, remainingCount, b);
			verifyIntegrity(b);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean success, Date now, long remainingCount)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			vHost.getLicenseCounter(counter.getLicenseType()).decrement(licenseHolder, success, now, remainingCount, b);
			verifyIntegrity(b);
		}
	}

	/**
	 * Validates a license request for this host. It transforms the user data in place, applies
	 * this host's own limit for license type 1, and then asks the server-wide validator. The
	 * request passes only if both agree.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vHost = null;

		public LicenseValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] userData)
		{
			byte k[] = ((java.math.BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(35 + 13, ""))).toByteArray();
			// userData is XORed in place with the key starting at offset 2, so the server
			// validator and the caller both see the transformed bytes.
			for (int i = 0; i < userData.length; i++)
			{
				userData[i] ^= k[(i+2) % k.length];
			}

			int licenseType = counter.getLicenseType();
			
			boolean isDisabled = false;
			long current = vHost.getLicenseCounter(licenseType).getCurrent();

			switch (licenseType)
			{
				// For license type 1, a positive transcoder maximum caps the concurrent count. For
				// example, with a maximum of 4 and a current count of 4, isDisabled becomes true
				// and the request is refused. A maximum of 0 means no limit here.
				case 1:
				{
					int max = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (max > 0 && current >= max)
					{
						isDisabled = true;
					}
				}
				break;

				default:					
					break;
			}
			
			// The server validator is called first and always runs. The host limit is then ANDed
			// in, so a refusal here still leaves the server-side call made.
			return ((com.lanteza.wms.server.Server) vHost.server).getLicenseValidator().validateLicense(counter, licenseHolder, userData) && !isDisabled; 
		}
		
	}
		
	/**
	 * Works like LicenseNotifier for connections. Each event updates this host's total connection
	 * counter, checked with the same byte-array round trip, and also the simple per-type counter
	 * picked by the holder's connection type.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vHost = null;
		private byte expectedLC[] = null;

		public ConnectionNotifier(VHost vHost)
		{
			this.vHost = vHost;

			expectedLC = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedLC, 0, ModuleConnect.lc.length);
			byte k[] = ((java.math.BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", -19 - 55))).toByteArray();
			for ( int i = 0; i < expectedLC.length; i++ )
			{
				expectedLC[i] ^= k[(i+11) % k.length];
			}
		}
		
		private final void verifyIntegrity(byte b[])
		{
			byte k[] = ((java.math.BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-12 - -57, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				b[i] ^= k[(i+8) % k.length];
				if (b[i] != expectedLC[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(16 + 88, "") + b[i] + "" + expectedLC[i]);
					System.exit(0);
				}
			}
		}
		
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date now, long c2sCurrent)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			vHost.connectionCounter.incrementAccept(connectionHolder, now, c2sCurrent, b);
			// The per-type counter is indexed by getConnectionType, so types must fall in 0 to 6
			// to fit the seven-element array.
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, now, c2sCurrent);
			verifyIntegrity(b);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int errorCode, Date now, long c2sCurrent)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);			
			vHost.connectionCounter.incrementReject(connectionHolder, errorCode, now, c2sCurrent, b);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, errorCode, now, c2sCurrent);
			verifyIntegrity(b);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean success, Date now, long c2sCurrent)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			vHost.connectionCounter.decrement(connectionHolder, success, now, c2sCurrent, b);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, success, now, c2sCurrent);
			verifyIntegrity(b);
		}
	}

	/**
	 * Validates a new connection. The user data is XORed in place with the key from offset 2, the
	 * server-wide validator is consulted, and then this host's connection limit is applied on top.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vHost = null;

		public ConnectionValidator(VHost vHost)
		{
			this.vHost = vHost;
		}

		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] userData)
		{
			byte k[] = ((java.math.BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 9 * 49))).toByteArray();
			for (int i = 0; i < userData.length; i++)
			{
				userData[i] ^= k[(i+2) % k.length];
			}

			// Server validation happens before the limit check, so it runs even for connections
			// the limit will refuse.
			boolean isValid = ((com.lanteza.wms.server.Server) vHost.server).getConnectionValidator().validateConnection(counter, connectionHolder, userData);

			boolean isDisabled = false;
			int max = vHost.getConnectionLimit();			
			// Worked example: with connectionLimit 100 and a current host count of 100, 100 >= 100
			// and the connection is refused. A limit of 0 or less disables this check.
			if (max > 0)
			{
				isDisabled = vHost.getConnectionCounter().getCurrent() >= max;
			}

			// When the limit refuses a connection, the admin server is told which client hit it,
			// and false is returned whatever the server validator said.
			if (isDisabled)
			{
				AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), Base64.endsWith("", 29 + 95));
				return false;
			}
			else
				return isValid;
		}
		
	}
	
	/**
	 * Returns the counter for license types 0 to 13 and null for anything higher. A negative type
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];


		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

}
