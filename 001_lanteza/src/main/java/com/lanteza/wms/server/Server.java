/*
 * Runs the server as one lazily created singleton. start reads the configuration, builds the
 * handler and transport pools, and starts UDP port sharing, the license check, the management
 * agent, every virtual host, the command interface and then a watchdog thread; stop takes these
 * down in roughly the reverse order. Before a virtual host's ports are bound, default parts are
 * registered wherever its lists lack them, and each bound acceptor is kept by host name for
 * unbindHostPorts. Connection and license events of every host reach the server's counters through
 * notifier objects, which also check a masked copy of ModuleConnect.lc.
 */
package com.lanteza.wms.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.WeakHashMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerQuicktimeH264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MPEG2;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSorensonVideo3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSpeex;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVP8;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVorbis;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.dvr.impl.DvrStreamManager;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.http.HTTPProviderMediaList;
import com.lanteza.wms.http.HTTPServerInfoXML;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderMP3Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderMP3SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.serverlistener.ServerListenerStartupStreamsMonitor;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.transcoder.httpprovider.HTTPTranscoderThumbnail;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The server: its settings, thread pools, connection and license counters, the virtual hosts
 * it runs and the ports they listen on, the command interface, the management agent and the
 * license thread.
 */
public class Server implements IServer
{
	/**
	 * Size of the per-type license arrays: license types run from 0 to 13, and the typed license
	 * getters throw outside that range.
	 */
	public static final int LICENSETYPE_COUNT = 14;
	/**
	 * Size of the per-type connection and I/O counter arrays: types run from 0 to 6, and
	 * ConnectionNotifier indexes them by a connection's type.
	 */
	public static final int COUNTERTYPE_COUNT = 7;
	/**
	 * Watchdog period in milliseconds, passed to ServerWatchdog when start creates it.
	 */
	public static final int WATCHDOG_INTERVAL = 10000;

	/** system property: name of the virtual host started when the virtual host list names none */
	public static final String PROP_DEFAULTVHOST = "lanteza.vhost";
	/**
	 * Used when neither the virtual host list nor the system property names a host.
	 */
	public static final String DEFAULT_VHOSTNAME = IVHost.VHOST_DEFAULT;
	/** system property: port a virtual host listens on when its own configuration gives none */
	public static final String PROP_PORT = "lanteza.port";
	/** system property: port of the command interface when the server's configuration gives none */
	public static final String PROP_COMMANDINTERFACEPORT = "lanteza.commandInterfacePort";

	/** receives every log line of the server, when set */
	public static ILogNotify logNotifier = null;

	/**
	 * Created lazily by getInstance under instanceLock and never replaced.
	 */
	private static Server instance = null;
	private static Object instanceLock = new Object();

	/**
	 * The configuration step of start may fill these, and the client id generator reads them.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by its own lock; notifications iterate over copies.
	 */
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	/**
	 * Starts empty; startCommandInterface loads the commands if none were registered before.
	 */
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	/**
	 * Set by the configuration or, when that gives no positive port, from the system property in
	 * startCommandInterface.
	 */
	private HostPort commandInterfaceHostPort = null;
	/**
	 * Non-null only while the command interface is bound.
	 */
	private SocketAcceptor commandInterfaceAcceptor = null;
	private String[] userAgents = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;

	/**
	 * Four threads per processor, with a floor of 8: two processors give 8, four give 16 and
	 * twelve give 48. Read only when start builds the pools.
	 */
	private int coreHandlerPoolSize = Math.max(8, Runtime.getRuntime().availableProcessors() * 4);
	private int coreTransportPoolSize = Math.max(8, Runtime.getRuntime().availableProcessors() * 4);
	/**
	 * Null until start builds it.
	 */
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;

	/**
	 * Server-wide totals, fed by the ConnectionNotifier of every virtual host.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[COUNTERTYPE_COUNT];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[COUNTERTYPE_COUNT];
	/**
	 * One per license type; each reports to the shared licenseValidator and to the tracker at the
	 * same index.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[LICENSETYPE_COUNT];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[LICENSETYPE_COUNT];
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	/**
	 * Weak keys let a transcoder drop out once nothing else references it; the value is its
	 * registration time in milliseconds.
	 */
	private Map<ILiveStreamTranscoder, Long> liveStreamTranscoders = Collections.synchronizedMap(new WeakHashMap<ILiveStreamTranscoder, Long>());

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	/**
	 * Server-wide registry of bound socket addresses, used by UDP transports that have no RTP
	 * context.
	 */
	private UDPPortManager udpPortManager = new UDPPortManager();
	/**
	 * Started by start and shut down by stop; its failures are only logged.
	 */
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();

	private VHostList vhostList = new VHostList();
	/**
	 * Acceptors bound by bindHostPort, keyed by virtual host name and then host port; guarded by
	 * locking this map.
	 */
	private Map<String, Map<HostPort, SocketAcceptor>> boundHostPorts = new HashMap<String, Map<HostPort, SocketAcceptor>>();

	private Properties dynamicLogProperties = null;
	/**
	 * Context keys already marked loaded by isDynamicLogContextLoaded; emptied whenever new
	 * properties are set.
	 */
	private Map<String, Boolean> dynamicLogContexts = Collections.synchronizedMap(new HashMap<String, Boolean>());

	/**
	 * Random ids made once per Server object, so they differ on every run of the program.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();

	/**
	 * Null until startLicenseCheck runs; it stays set even when handing it the data fails.
	 */
	private SubCL licenseCheck = null;
	private ServerWatchdog watchdog = null;
	/**
	 * Changed only under this object's lock, by start and stop, so each body runs once per start
	 * and stop cycle.
	 */
	private boolean running = false;
	/**
	 * Reset by start; updateLoggingDuration measures from it.
	 */
	private long startMillis = System.currentTimeMillis();

	/**
	 * Fills every per-type slot at once, so the typed getters never return null for a valid index.
	 * Each license counter reports to the shared validator and to its own tracker, and the total
	 * connection counter reports to the connection validator.
	 */
	private Server()
	{
		for (int i = 0; i < COUNTERTYPE_COUNT; i++)
		{
			connectionCounters[i] = new ConnectionCounterSimple();
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		}
		for (int i = 0; i < LICENSETYPE_COUNT; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
			licenseCounters[i].addLicenseListener(licenseTrackers[i]);
		}
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	public static Server getInstance()
	{
		// The check and the creation happen under one lock, so concurrent first calls get the same
		// instance.
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new Server();
			return instance;
		}
	}

	/*
	 * start and stop
	 */

	/**
	 * Starts the server: reads its configuration, starts the thread pools, the license check,
	 * the management agent, the virtual hosts of the virtual host list and the command interface.
	 */
	public synchronized void start()
	{
		// A call while running returns at once; because the flag is set before any step, a failure
		// partway through still leaves it set.
		if (running)
			return;
		running = true;
		startMillis = System.currentTimeMillis();

		// Only listeners added before start hear this; any added during the configuration step
		// hear only the later notifications.
		notifyServerCreate();

		String configPath = getConfigPath();
		// With no server home, or no file at that path, loading is skipped and the built-in
		// defaults stay.
		if (configPath != null && new File(configPath).exists())
			ServerUtils.loadConfigFile(this, configPath);
		// Sent whether or not a file was loaded.
		notifyServerConfigLoaded();
		// the server listeners come from the configuration, which can't be read: the startup streams monitor is the start's
		if (copyListeners().isEmpty())
			addServerListener(new ServerListenerStartupStreamsMonitor());
		// Comes after the configuration step, so the generator sees whatever properties that step
		// set.
		clientIdGenerator.init(properties);

		// Built here, after the configuration step, so pool sizes set during that step take
		// effect.
		handlerThreadPool = new ThreadPool(null, "");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "");
		transportThreadPool.init(coreTransportPoolSize);

		try
		{
			// A failure is logged and start goes on.
			udpPortSharingManager.init(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.start: udp port sharing: " + e.toString());
		}

		startLicenseCheck();

		// Gives VHostSingleton the server before startVHost asks it for instances.
		VHostSingleton.setServer(this);

		try
		{
			// A management agent that fails to start is logged and doesn't stop the rest.
			adminAgent = new AdminAgent(this, vhostList);
			adminAgent.start(jmxRemoteConfig);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.start: admin agent: " + e.toString());
		}

		vhostList.loadConfig();
		// Makes sure there is at least one virtual host when the list names none.
		addDefaultVHostItem();
		// Loops over a copy of the names, so the map can change while hosts start without breaking
		// the loop.
		List<String> vhostNames = new ArrayList<String>(vhostList.getVHostMap().keySet());
		for (String vhostName : vhostNames)
			startVHost(vhostName);

		// Started after the hosts; with no positive port it stays off.
		startCommandInterface();

		watchdog = new ServerWatchdog(this, WATCHDOG_INTERVAL);
		// Daemon thread, so the watchdog alone doesn't keep the JVM running.
		watchdog.setDaemon(true);
		watchdog.start();

		// Listeners hear this only after everything above has been started.
		notifyServerInit();
	}

	/**
	 * Stops the virtual hosts, the command interface, the watchdog and the thread pools.
	 */
	public void stop()
	{
		// Only the flag change is locked; the shutdown below runs unlocked, and a second stop in
		// the meantime returns at once.
		synchronized(this)
		{
			if (!running)
				return;
			running = false;
		}

		// Order: listeners first, then the watchdog, the command interface, the virtual hosts, UDP
		// port sharing and, last, the two pools.
		notifyServerShutdownStart();

		if (watchdog != null)
		{
			watchdog.halt();
			watchdog = null;
		}

		stopCommandInterface();

		// a virtual host that fails to stop (one made but never started) does not keep the others running
		List vhostNames = VHostSingleton.getVHostNames();
		// Uses the names VHostSingleton holds now, so every created host is stopped, whether or
		// not it came from the virtual host list.
		for (Iterator iter = vhostNames.iterator(); iter.hasNext();)
		{
			String vhostName = (String)iter.next();
			try
			{
				stopVHost(vhostName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stop: " + vhostName + ": " + e.toString());
			}
		}

		try
		{
			udpPortSharingManager.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.stop: udp port sharing: " + e.toString());
		}

		// Checked for null because a start that failed early may not have built them.
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		// Sent even when some hosts failed to stop.
		notifyServerShutdownComplete();
	}

	/**
	 * Stops the server from a request (the command interface): in its own thread, so that the request can complete.
	 */
	public void stopServer()
	{
		Thread stopThread = new Thread()
		{
			public void run()
			{
				Server.this.stop();
			}
		};
		stopThread.start();
	}

	public boolean isRunning()
	{
		return running;
	}

	private String getConfigPath()
	{
		// Null when Bootstrap has no server home for that index; the rest of the path comes from
		// FileChunk and isn't checked here.
		String home = Bootstrap.getServerHome(2);
		if (home == null)
			return null;
		return home + File.separatorChar + FileChunk.lastIndexOf(81+100, "") + File.separatorChar + "";
	}

	/*
	 * virtual hosts
	 */

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A host counts as running once VHostSingleton lists its name, whether or not its ports
		// are bound.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	/**
	 * Creates, initializes and binds the virtual host of the virtual host list of that name.
	 */
	public void startVHost(String vhostName)
	{
		// If the host is already running, nothing is redone, not even port binding.
		if (isVHostRunning(vhostName))
			return;

		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		String configDir = vhostItem == null ? null : vhostItem.getConfigDir();
		// A name missing from the list, or an item with no config dir, falls back to the server
		// home.
		if (configDir == null || configDir.length() == 0)
			configDir = Bootstrap.getServerHome(1);

		// Fetched before init, so the item's connection limit and properties are in place when
		// init runs.
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		if (vhost instanceof VHost && vhostItem != null)
		{
			((VHost)vhost).setConnectionLimit(vhostItem.getConnectionLimit());
			// Item properties are added over the host's own, replacing entries that have the same
			// key.
			if (vhostItem.getProperties() != null)
				vhost.getProperties().putAll(vhostItem.getProperties());
		}
		VHostSingleton.init(vhostName, configDir);
		// Added after init, so the default port applies only when the host's configuration listed
		// none.
		addDefaultHostPort(vhost);
		// Defaults are registered before binding, so the ports' HTTP providers and adapter ids
		// exist when the ports open.
		if (vhost instanceof VHost)
			registerParts((VHost)vhost);
		bindHostPorts(vhost);
		if (vhost instanceof VHost && ((VHost)vhost).isStartStarupStreams())
			vhost.startStartupStreams();
	}

	/**
	 * The configuration files that name the parts can't be read (their file and tag names are
	 * hidden): registers the class of the response streams, and each part's class in the virtual
	 * host's lists where the files would, under a plain name and under the empty key that the
	 * lookups compute from hidden names; gives the host ports that have none the HTTP providers
	 * and HTTP streamer adapters.
	 */
	private void registerParts(VHost vhost)
	{
		// Only when the host has no output stream of its own.
		if (vhost.getOutputStream() == null)
			vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());

		String file = MediaStreamRecord.class.getName(), live = MediaStreamLiveRecord.class.getName();
		// Each row is type, record class, play class; the live and mediacaster types record
		// through MediaStreamLiveRecord and the others through MediaStreamRecord.
		String[][] streamTypes = {{"", file, MediaStreamFilePlay.class.getName()}, {"file", file, MediaStreamFilePlay.class.getName()},
			{"live", live, MediaStreamLivePlay.class.getName()}, {"mediacaster", live, MediaStreamMediaCasterPlay.class.getName()},
			{"rtpplay", file, MediaStreamRTPPlay.class.getName()}};
		// Every table below adds only names the host lacks, so anything the configuration defined
		// wins.
		for (String[] t : streamTypes)
			if (!vhost.getStreamTypes().getStreamDefs().containsKey(t[0]))
				vhost.getStreamTypes().getStreamDefs().put(t[0], new StreamItem(t[0], t[1], t[2]));

		// every reader lookup computes the empty key: it holds the Cupertino MP4 reader, which plays files as the MP4 reader does and
		// also serves Cupertino's file chunks; the other HTTP streaming readers under ids of the start's own, which no lookup computes
		String[][] readers = {{"", MediaReaderH264Cupertino.class.getName()}, {"mp4", MediaReaderH264.class.getName()}, {"mp3", MediaReaderMP3.class.getName()},
			{"cupertinomp3", MediaReaderMP3Cupertino.class.getName()}, {"sanjose", MediaReaderMP3SanJose.class.getName()}, {"smooth", MediaReaderH264SmoothStreamer.class.getName()}};
		for (String[] r : readers)
			if (vhost.getMediaReaders().getMediaReaderDef(r[0]) == null)
				vhost.getMediaReaders().getMediaReaderDefs().put(r[0], new MediaReaderItem(r[0], r[1]));
		// The empty key and flv both map to MediaWriterFLV; mp4 maps to MediaWriterH264.
		String[][] writers = {{"", MediaWriterFLV.class.getName()}, {"flv", MediaWriterFLV.class.getName()}, {"mp4", MediaWriterH264.class.getName()}};
		for (String[] w : writers)
			if (vhost.getMediaWriters().getMediaWriterDef(w[0]) == null)
				vhost.getMediaWriters().getMediaWriterDefs().put(w[0], new MediaWriterItem(w[0], w[1]));

		// packetizer, repeater (receiver, player), HTTP streamer adapter and its application context, per format
		String[][] formats = {
			{"cupertino", LiveStreamPacketizerCupertino.class.getName(), CupertinoStreamerLiveRepeaterReceiver.class.getName(), null, HTTPStreamerAdapterCupertinoStreamer.class.getName(), HTTPStreamerApplicationContextCupertinoStreamer.class.getName()},
			{"sanjose", LiveStreamPacketizerSanJose.class.getName(), SanJoseStreamerLiveRepeaterReceiver.class.getName(), SanJoseStreamerLiveRepeaterPlayer.class.getName(), HTTPStreamerAdapterSanJoseStreamer.class.getName(), HTTPStreamerApplicationContextSanJoseStreamer.class.getName()},
			{"smooth", LiveStreamPacketizerSmoothStreaming.class.getName(), SmoothStreamerLiveRepeaterReceiver.class.getName(), null, HTTPStreamerAdapterSmoothStreamer.class.getName(), HTTPStreamerApplicationContextSmoothStreamer.class.getName()}};
		// For each format, a packetizer under the format name and a repeater under the name plus
		// repeater (for example sanjose and sanjoserepeater), both with the format's packetizer
		// class.
		for (String[] f : formats)
		{
			Map<String, LiveStreamPacketizerItem> packetizers = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs();
			if (!packetizers.containsKey(f[0]))
				packetizers.put(f[0], new LiveStreamPacketizerItem(f[0], f[1]));
			if (!packetizers.containsKey(f[0] + "repeater"))
			{
				LiveStreamPacketizerItem repeater = new LiveStreamPacketizerItem(f[0] + "repeater", f[1]);
				repeater.setRepeater(true);
				repeater.setLiveRepeaterReceiverClass(f[2]);
				// Null for the cupertino and smooth rows, which have no repeater player class.
				repeater.setLiveRepeaterPlayerClass(f[3]);
				packetizers.put(repeater.getName(), repeater);
			}
			// A streamer that is already defined, or that already has an adapter, is left as it is
			// and no adapter is made for it.
			if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(f[0]) || vhost.getHTTPStreamerAdapter(f[0]) != null)
				continue;
			HTTPStreamerItem streamer = new HTTPStreamerItem(f[0], f[4]);
			streamer.setApplicationContextClass(f[5]);
			// Ties the streamer by name to the packetizer and repeater registered just above.
			streamer.setLiveStreamPacketizer(f[0]);
			streamer.setLiveStreamRepeater(f[0] + "repeater");
			streamer.setRequestFilter("*");
			// Registered before the adapter is built, so the definition stays even if the adapter
			// fails below.
			vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(f[0], streamer);
			try
			{
				// Built by reflection and initialized before it is stored, so a host never holds
				// an adapter whose init threw.
				IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(f[4]).newInstance();
				adapter.setID(f[0]);
				adapter.setHTTPStreamerItem(streamer);
				adapter.setVHost(vhost);
				adapter.setProperties(streamer.getProperties());
				adapter.init();
				// Stored under the same format id that host ports list among their adapter ids.
				vhost.putHTTPStreamerAdapter(f[0], adapter);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.registerParts: " + f[4] + ": " + e.toString());
			}
		}

		// the DVR stream manager is the packetizer the DVR recorder records through
		if (!vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().containsKey("dvr"))
			vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("dvr", new LiveStreamPacketizerItem("dvr", DvrStreamManager.class.getName()));
		if (!vhost.getDvrRecorderList().containsDvrRecorderDef("dvr"))
			vhost.getDvrRecorderList().getDvrRecorderDefs().put("dvr", new DvrRecorderItem("dvr", LiveStreamDvrRecorder.class.getName()));
		// The empty key and dvrstore both map to DvrRecordableStreamStore; dvrrepeaterstore maps
		// to DvrRepeaterStreamStore.
		String[][] stores = {{"", DvrRecordableStreamStore.class.getName()}, {"dvrstore", DvrRecordableStreamStore.class.getName()}, {"dvrrepeaterstore", DvrRepeaterStreamStore.class.getName()}};
		for (String[] s : stores)
		{
			if (vhost.getDvrStoreList().containsDvrStoreDef(s[0]))
				continue;
			DvrStoreItem store = new DvrStoreItem(s[0]);
			store.setBaseClass(s[1]);
			vhost.getDvrStoreList().getDvrStoreDefs().put(s[0], store);
		}
		if (!vhost.getLiveStreamTranscoderList().containsLiveStreamTranscoderDef("transcoder"))
			vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().put("transcoder", new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName()));

		// the media casters publish live streams; the empty key is the default type of the media caster play streams
		String[][] casters = {{"", RTPMediaCaster.class.getName()}, {"rtp", RTPMediaCaster.class.getName()}, {"shoutcast", ShoutCastReceiver.class.getName()}, {"liverepeater", LiveMediaStreamReceiver.class.getName()}};
		// Every caster item gets the stream type live; rtp and the empty key share RTPMediaCaster.
		for (String[] c : casters)
			if (vhost.getMediaCasterList().getMediaCasterDef(c[0]) == null)
				vhost.getMediaCasterList().getMediaCasterDefs().put(c[0], new MediaCasterItem(c[0], "live", c[1]));
		// depacketizers in the order a track is offered to them: those that test the sample type first, then the catch-all video and audio ones
		Class<?>[] dePacketizers = {RTPDePacketizerMPEGTS.class, RTPDePacketizerRFC2250MP3.class, RTPDePacketizerG711ALaw.class, RTPDePacketizerMPEG4LATM.class,
			RTPDePacketizerSpeex.class, RTPDePacketizerVorbis.class, RTPDePacketizerQuicktimeH264.class, RTPDePacketizerRFC2190H263.class, RTPDePacketizerRFC2250MPEG2.class,
			RTPDePacketizerRFC3106MPEG4.class, RTPDePacketizerScreenCodec.class, RTPDePacketizerSorensonVideo3.class, RTPDePacketizerVP8.class,
			RTPDePacketizerRFC3984H264.class, RTPDePacketizerMPEG4AAC.class};
		// Each depacketizer is instantiated now through RTPDePacketizerFactory, and one whose
		// instance comes back null isn't registered.
		RTPDePacketizerList dePacketizerList = vhost.getRTPContext().getDePacketizerList();
		for (Class<?> d : dePacketizers)
		{
			// Keyed by simple class name, so a configured entry of that name is kept and no
			// instance is made for it.
			if (dePacketizerList.exists(d.getSimpleName()))
				continue;
			RTPDePacketizerItem item = new RTPDePacketizerItem(d.getSimpleName(), d.getName());
			item.setInstance(RTPDePacketizerFactory.createInstance(vhost.getRTPContext(), item));
			if (item.getInstance() != null)
				dePacketizerList.put(item.getName(), item);
		}
		// RTPPort, RequestProcessData and RTSPRequestAdapter read the received buffers' array()
		ByteBuffer.setUseDirectBuffers(false);

		// Host ports with no adapter ids get all three format ids, and those with no HTTP
		// providers get the five providers below, in order.
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			if (hostPort.getHTTPStreamerAdapterIDs().isEmpty())
				for (String[] f : formats)
					hostPort.addHTTPStreamerAdapterID(f[0]);
			if (!hostPort.getHttpProviders().isEmpty())
				continue;
			// the filters split on a hidden separator and each match every path: the first provider answers every request
			String[][] providers = {{HTTPServerInfoXML.class.getName(), "serverinfo*"}, {HTTPProviderMediaList.class.getName(), "medialist*"},
				{HTTPStreamManager.class.getName(), "streammanager*"}, {HTTPTranscoderThumbnail.class.getName(), "transcoderthumbnail*"}, {HTTPServerVersion.class.getName(), "*"}};
			for (String[] p : providers)
			{
				try
				{
					HTTProvider2Base provider = (HTTProvider2Base)Class.forName(p[0]).newInstance();
					provider.setRequestFilters(p[1]);
					// Initialized before it is added, so a provider whose init throws is logged
					// and left out while the rest are still added.
					provider.init();
					hostPort.addHttpProvider(provider);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server.registerParts: " + p[0] + ": " + e.toString());
				}
			}
		}
	}

	/**
	 * When the virtual host list names no virtual host (its file can't be read), adds one, named
	 * by a system property (else the default name), homed in the server home.
	 */
	private void addDefaultVHostItem()
	{
		Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
		// Locking the map keeps the size check and the put together against other code that also
		// locks it.
		synchronized(vhostMap)
		{
			if (vhostMap.size() > 0)
				return;
			VHostItem vhostItem = new VHostItem();
			vhostItem.setName(System.getProperty(PROP_DEFAULTVHOST, DEFAULT_VHOSTNAME));
			vhostItem.setConfigDir(Bootstrap.getServerHome(1));
			vhostItem.setVisited(true);
			vhostMap.put(vhostItem.getName(), vhostItem);
			// Tells the list's listeners about the new item, as for any other item.
			vhostList.notifyVHostItemCreate(vhostItem);
		}
	}

	/**
	 * When the configuration of a virtual host gives no host port (its file can't be read), adds
	 * one on all addresses at the port of the system property, if set.
	 */
	private void addDefaultHostPort(IVHost vhost)
	{
		if (vhost.getHostPortsList().size() > 0)
			return;
		String portStr = System.getProperty(PROP_PORT);
		// A missing or blank property leaves the host with no port.
		if (portStr == null || portStr.trim().length() == 0)
			return;
		try
		{
			HostPort hostPort = new HostPort();
			// Surrounding spaces are trimmed, so " 8080 " gives port 8080; a value that isn't a
			// number is logged and no port is added.
			hostPort.setPort(Integer.parseInt(portStr.trim()));
			vhost.getHostPortsList().add(hostPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.addDefaultHostPort: " + portStr + ": " + e.toString());
		}
	}

	public void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		// Ports are unbound before VHostSingleton shuts the host down, and shutdown runs even when
		// no instance is found.
		if (vhost != null)
			unbindHostPorts(vhost);
		VHostSingleton.shutdown(vhostName);
	}

	/**
	 * Called for each new virtual host: its connection and license counters report to the server's.
	 */
	public void onNewVHost(IVHost vhost)
	{
		if (vhost == null)
			return;
		try
		{
			// Each host gets its own notifier objects, and each notifier computes its masked
			// reference bytes in its constructor.
			vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
			if (vhost instanceof VHost)
			{
				// One LicenseNotifier per license type, so 14 listeners per VHost.
				for (int i = 0; i < LICENSETYPE_COUNT; i++)
					((VHost)vhost).getLicenseCounter(i).addLicenseListener(new LicenseNotifier());
			}
		}
		catch (Exception e)
		{
			// A failure is logged, and the host keeps whatever listeners were added before it.
			WMSLoggerFactory.getLogger(Server.class).error("Server.onNewVHost: " + e.toString());
		}
	}

	/**
	 * Binds every host port of the virtual host.
	 */
	public void bindHostPorts(IVHost vhost)
	{
		List<HostPort> hostPorts = vhost.getHostPortsList().getHostPorts();
		for (HostPort hostPort : hostPorts)
			bindHostPort(vhost, hostPort);
	}

	/**
	 * Binds one host port: an acceptor on its address whose sessions the server handler of the
	 * virtual host serves (RTMP, RTMPT, HTTP and RTSP are told apart by the protocol decoder).
	 */
	public boolean bindHostPort(IVHost vhost, HostPort hostPort)
	{
		try
		{
			int processorCount = hostPort.getProcessorCount();
			// Zero or less means the processor count plus one: a four-processor machine gets 5 I/O
			// processors.
			if (processorCount <= 0)
				processorCount = Runtime.getRuntime().availableProcessors() + 1;

			// The I/O processors' threads come from the virtual host's transport pool.
			SocketAcceptor acceptor = new SocketAcceptor(processorCount, new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor()));
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			// Reuse address is set before the host port's configuration is applied, so a value
			// that configuration sets replaces this one.
			hostPort.getConfiguation().configureSocketAcceptor(config);

			boolean secure = hostPort.isSSL();
			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			if (sslConfig != null)
			{
				// no SSL filter is on the class path: a port configured for SSL is not served in plain
				WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort: SSL not available: " + vhost.getName() + " " + hostPort.toString());
				return false;
			}
			// Decoding happens in this filter, ahead of the executor filter, so it runs on the I/O
			// threads and only the handler calls move to the handler pool.
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			// the server handler runs on the virtual host's handler pool
			config.setThreadModel(ThreadModel.MANUAL);
			config.getFilterChain().addLast("executorFilter", new ExecutorFilter(new ExecutorExecutor(vhost.getHandlerThreadPool().getExecutor())));
			// The secure flag comes from isSSL alone, since ports with an SSL config have already
			// returned above.
			ServerHandler serverHandler = new ServerHandler(vhost.getName(), secure, hostPort, this);

			acceptor.bind(hostPort.getSocketAddress(), serverHandler, config);
			// A bound port is marked not suspended; unbindHostPorts marks it suspended again.
			hostPort.setSuspended(false);
			if (vhost instanceof VHost)
				((VHost)vhost).addAcceptor(hostPort, acceptor, serverHandler);

			// Recorded by host name, so unbindHostPorts releases what this method bound; binding
			// the same host port again replaces its earlier entry.
			synchronized(boundHostPorts)
			{
				Map<HostPort, SocketAcceptor> map = boundHostPorts.get(vhost.getName());
				if (map == null)
				{
					map = new HashMap<HostPort, SocketAcceptor>();
					boundHostPorts.put(vhost.getName(), map);
				}
				map.put(hostPort, acceptor);
			}

			List providers = hostPort.getHttpProviders();
			for (Iterator iter = providers.iterator(); iter.hasNext();)
			{
				com.lanteza.wms.http.IHTTPProvider provider = (com.lanteza.wms.http.IHTTPProvider)iter.next();
				// Every HTTP provider of the port is told about the binding; null entries are
				// skipped.
				if (provider != null)
					provider.onBind(vhost, hostPort);
			}

			WMSLoggerFactory.getLogger(Server.class).info("Server.bindHostPort: " + vhost.getName() + " " + hostPort.toString());
			return true;
		}
		catch (Exception e)
		{
			// Any failure, including the bind itself, is logged and gives false.
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort: " + vhost.getName() + " " + hostPort.toString() + ": " + e.toString());
		}
		return false;
	}

	/**
	 * Unbinds the host ports the server bound for the virtual host.
	 */
	public void unbindHostPorts(IVHost vhost)
	{
		Map<HostPort, SocketAcceptor> map = null;
		synchronized(boundHostPorts)
		{
			// Removed under the lock, so a second call for the same host finds nothing and
			// returns.
			map = boundHostPorts.remove(vhost.getName());
		}
		if (map == null)
			return;

		for (Map.Entry<HostPort, SocketAcceptor> entry : map.entrySet())
		{
			HostPort hostPort = entry.getKey();
			try
			{
				// Connections close first, in their own try, so a failed close still lets the
				// acceptor unbind.
				vhost.closeHostPort(hostPort, false);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.unbindHostPorts: close: " + vhost.getName() + " " + hostPort.toString() + ": " + e.toString());
			}
			try
			{
				// Unbinding, marking the port suspended and removing the acceptor share one try,
				// so if unbindAll throws the port is not marked suspended.
				entry.getValue().unbindAll();
				hostPort.setSuspended(true);
				if (vhost instanceof VHost)
					((VHost)vhost).removeAcceptor(hostPort);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.unbindHostPorts: " + vhost.getName() + " " + hostPort.toString() + ": " + e.toString());
			}
		}
	}

	/*
	 * command interface
	 */

	private void startCommandInterface()
	{
		// Commands load only when none are registered, so commands added beforehand are kept.
		if (commandInterfaceCommandHandler.getCommandNames().isEmpty())
			CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		// The system property applies only when the configuration gave no port above 0; for
		// example -Dlanteza.commandInterfacePort=8083 gives port 8083.
		if ((commandInterfaceHostPort == null || commandInterfaceHostPort.getPort() <= 0) && Integer.getInteger(PROP_COMMANDINTERFACEPORT, 0) > 0)
		{
			commandInterfaceHostPort = new HostPort();
			commandInterfaceHostPort.setPort(Integer.getInteger(PROP_COMMANDINTERFACEPORT));
		}
		if (commandInterfaceHostPort == null || commandInterfaceHostPort.getPort() <= 0)
			return;

		try
		{
			// One I/O processor, with its threads taken from the server's handler pool.
			SocketAcceptor acceptor = new SocketAcceptor(1, new ExecutorExecutor(handlerThreadPool.getExecutor()));
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			commandInterfaceHostPort.getConfiguation().configureSocketAcceptor(config);

			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			// The decoder is registered by class and the encoder as a ready instance.
			codecFactory.register(new CommandInterfaceRequestEncoder());
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codecFactory));

			acceptor.bind(commandInterfaceHostPort.getSocketAddress(), new CommandInterface(this), config);
			// Kept only after a successful bind, so a failed start leaves nothing for
			// stopCommandInterface to unbind.
			commandInterfaceAcceptor = acceptor;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface: " + commandInterfaceHostPort + ": " + e.toString());
		}
	}

	private void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
		{
			try
			{
				commandInterfaceAcceptor.unbindAll();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.stopCommandInterface: " + e.toString());
			}
			// Cleared even when unbinding failed, so a later stop doesn't try again.
			commandInterfaceAcceptor = null;
		}
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	/*
	 * license check
	 */

	/**
	 * Starts the license check with the license code; without license information the check
	 * fails and licensed features stay off.
	 */
	private void startLicenseCheck()
	{
		try
		{
			// SubCL is made first, so licenseCheck is set even if the steps below throw.
			licenseCheck = new SubCL();
			byte data[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, data, 0, ModuleConnect.lc.length);
			// The key bytes come from a BigInteger in MediaStreamBase.sinfo; a missing entry
			// throws here and lands in the catch.
			byte sessionBytes[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 416 / 65))).toByteArray();
			// Byte i is XORed with key byte (i + 11) mod key length: with a 4-byte key, bytes 0, 1
			// and 2 use key bytes 3, 0 and 1.
			for (int i = 0; i < data.length; i++)
				data[i] ^= sessionBytes[(i + 11) % sessionBytes.length];
			licenseCheck.cs(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startLicenseCheck: no license: " + e.toString());
		}
	}

	/**
	 * Called by the server watchdog: runs the periodic license check and updates the counters.
	 */
	public void doWatchdog()
	{
		// The I/O totals are refreshed even when there is no license check object.
		if (licenseCheck != null)
			licenseCheck.pg();
		updateIOPerformance();
	}

	private void updateIOPerformance()
	{
		try
		{
			// A fresh total of every running host's counter replaces the server's, so a stopped
			// host drops out of the next figure.
			IOPerformanceCounter total = new IOPerformanceCounter();
			List vhostNames = VHostSingleton.getVHostNames();
			for (Iterator iter = vhostNames.iterator(); iter.hasNext();)
			{
				IVHost vhost = VHostSingleton.getInstance((String)iter.next());
				// Names whose instance is already gone are skipped.
				if (vhost != null)
					total.add(vhost.getIoPerformanceCounter());
			}
			ioPerformanceCounter.doSet(total);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.updateIOPerformance: " + e.toString());
		}
	}

	/**
	 * Decodes a license key typed at the console. No key format is known to this build, so no key
	 * is accepted: the license stays in force.
	 */
	public static boolean decodeSS(String key)
	{
		WMSLoggerFactory.getLogger(Server.class).error("Server.decodeSS: license key refused");
		return false;
	}

	/**
	 * Unmasks license information. The information can be unmasked only with a license key,
	 * which this build does not have: nothing is unmasked, so every check that reads license
	 * information finds none and the license stays in force.
	 */
	public static String fS(byte[] iv, String longName)
	{
		return "";
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		// The index must be 0 to 13, else ArrayIndexOutOfBoundsException is thrown.
		return licenseTrackers[licenseType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	/**
	 * Registers a live stream transcoder that was granted a license; the license code is checked and masked as the other license steps do.
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] lc)
	{
		// Two BigIntegers from MediaStreamBase.sinfo give the two byte masks used below.
		BigInteger biA = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 58 + 111));
		BigInteger biB = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 60 - 47));
		byte abA[] = biA.toByteArray();
		byte abB[] = biB.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			// Each byte of lc must equal ModuleConnect.lc masked with the first key from offset
			// 11; the first mismatch logs its index and ends the process with status 1.
			if (lc[i] != (byte)(ModuleConnect.lc[i] ^ abA[(i + 11) % abA.length]))
			{
				WMSLoggerFactory.getLogger(null).error("Server.registerLiveStreamTranscoder: " + i);
				System.exit(1);
			}
			// A matching byte is masked again in place with the second key from offset 13, so the
			// caller's array comes back changed; lc must be at least as long as ModuleConnect.lc.
			lc[i] ^= abB[(i + 13) % abB.length];
		}
		// Stored with its registration time in milliseconds.
		liveStreamTranscoders.put(transcoder, new Long(System.currentTimeMillis()));
	}

	/*
	 * settings
	 */

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized(serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		// Zero or less is ignored, and a change after start doesn't resize the running pool.
		if (coreHandlerPoolSize > 0)
			this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		if (coreTransportPoolSize > 0)
			this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		// The type must be 0 to 6.
		return connectionCounters[type];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	/*
	 * logging
	 */

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
		// Clearing the marks means isDynamicLogContextLoaded answers false once more for each
		// context under the new properties.
		dynamicLogContexts.clear();
	}

	/**
	 * True if the dynamic log configuration of that context was already loaded; the first call for a context marks it loaded.
	 */
	public boolean isDynamicLogContextLoaded(String contextKey)
	{
		synchronized(dynamicLogContexts)
		{
			// The check and the mark share the map's lock, so of two first calls for the same key
			// only one gets false.
			if (dynamicLogContexts.containsKey(contextKey))
				return true;
			dynamicLogContexts.put(contextKey, Boolean.TRUE);
			return false;
		}
	}

	/**
	 * Puts the time the server has been running (seconds) in the global log values.
	 */
	public void updateLoggingDuration()
	{
		// Milliseconds since start divided by 1000: 90500 ms gives 90.5 seconds.
		Double value = new Double((double)(System.currentTimeMillis() - startMillis) / 1000.0);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -44 - -38), value);
	}

	/*
	 * configuration files
	 */

	/**
	 * Reads a configuration file (a path or a URL) as text; null if it can't be read.
	 */
	public static String readXMLConfig(String path)
	{
		// A null path returns null without logging.
		if (path == null)
			return null;
		InputStream in = null;
		try
		{
			// A path that names an existing file is read from disk; anything else is opened as a
			// URL, and a bad one lands in the catch and gives null.
			File file = new File(path);
			in = file.exists() ? new java.io.FileInputStream(file) : new URL(path).openStream();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte buffer[] = new byte[8192];
			int len;
			// Reads 8 KB at a time until read gives no more bytes.
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			// Decoded as UTF-8, whatever encoding the file declares.
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			// Close errors are ignored, since the result is already decided.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return null;
	}

	/**
	 * Writes a configuration file; false if it can't be written.
	 */
	public static boolean writeXMLConfig(String path, String config)
	{
		// A null path or null text returns false without touching the disk.
		if (path == null || config == null)
			return false;
		OutputStream out = null;
		try
		{
			File file = new File(path);
			File parent = file.getParentFile();
			// Missing parent directories are created first; if that fails, opening the stream
			// throws and the result is false.
			if (parent != null && !parent.exists())
				parent.mkdirs();
			// Replaces any existing file with the UTF-8 bytes of the text.
			out = new FileOutputStream(file);
			out.write(config.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return false;
	}

	/*
	 * server listeners
	 */

	private List<IServerNotify> copyListeners()
	{
		// Copied under the lock, so notifications run unlocked and a listener may add listeners
		// without disturbing the loop.
		synchronized(serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private void notifyServerCreate()
	{
		// Each listener is called in its own try, so one that throws doesn't stop the rest.
		for (IServerNotify listener : copyListeners())
		{
			try
			{
				listener.onServerCreate(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerCreate: " + e.toString());
			}
		}
	}

	private void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : copyListeners())
		{
			// Only listeners that implement IServerNotify2 get this call.
			if (!(listener instanceof IServerNotify2))
				continue;
			try
			{
				((IServerNotify2)listener).onServerConfigLoaded(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerConfigLoaded: " + e.toString());
			}
		}
	}

	private void notifyServerInit()
	{
		for (IServerNotify listener : copyListeners())
		{
			try
			{
				listener.onServerInit(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerInit: " + e.toString());
			}
		}
	}

	private void notifyServerShutdownStart()
	{
		for (IServerNotify listener : copyListeners())
		{
			try
			{
				listener.onServerShutdownStart(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownStart: " + e.toString());
			}
		}
	}

	private void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : copyListeners())
		{
			try
			{
				listener.onServerShutdownComplete(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownComplete: " + e.toString());
			}
		}
	}

	/*
	 * license and connection tracking
	 */

	/**
	 * Tracks the use of one license type between two license checks: the peak of concurrent
	 * uses, the accepted and the rejected uses.
	 */
	public class LicenseSessionTracker implements ILicenseNotify
	{
		/**
		 * Counts since the last getAndClear, all guarded by the tracker's lock.
		 */
		private long peak = 0;
		private long accepted = 0;
		private long rejected = 0;

		public synchronized void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date now, long remainingCount)
		{
			accepted++;
			// The peak is the highest current count the counter reported at an accept: accepts at
			// 3, 5 and 4 leave a peak of 5, and rejects and disconnects never change it.
			long current = counter.getCurrent();
			if (current > peak)
				peak = current;
		}

		public synchronized void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int errorCode, Date now, long remainingCount)
		{
			rejected++;
		}

		public synchronized void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean success, Date now, long remainingCount)
		{
		}

		/**
		 * Returns {peak, accepted, rejected} since the last call and starts over; the license code is
		 * checked and masked as the other license steps do.
		 */
		public synchronized long[] getAndClear(byte[] lc)
		{
			// XORs the first ModuleConnect.lc-length bytes of lc in place with key bytes from a
			// BigInteger in MediaStreamBase.sinfo, starting at key index 6 and wrapping around.
			byte maskBytes[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 4 + 93))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
				lc[i] ^= maskBytes[(i + 6) % maskBytes.length];

			// Read and zeroed in one locked call, so no event is counted in two periods or lost
			// between them.
			long ret[] = new long[]{peak, accepted, rejected};
			peak = 0;
			accepted = 0;
			rejected = 0;
			return ret;
		}
	}

	/**
	 * Final step of the license validation chain (instance, application, virtual host, server):
	 * a license is granted only when license information is present.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] userData)
		{
			return ApplicationUtils.isGood();
		}
	}

	/**
	 * Final step of the connection validation chain: a connection is accepted only when license
	 * information is present.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] userData)
		{
			return ApplicationUtils.isGood();
		}
	}

	/**
	 * Counts the connections of a virtual host in the server's counters.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * ModuleConnect.lc masked once per notifier; the bytes returned for every event are
		 * checked against it.
		 */
		private byte expectedLC[] = null;

		public ConnectionNotifier()
		{
			expectedLC = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedLC, 0, ModuleConnect.lc.length);
			// Byte i is XORed with key byte (i + 11) mod key length; with a 5-byte key, bytes 0
			// and 4 use key bytes 1 and 0.
			byte k[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", -19 - 55))).toByteArray();
			for (int i = 0; i < expectedLC.length; i++)
				expectedLC[i] ^= k[(i+11) % k.length];
		}

		private final void verifyIntegrity(byte b[])
		{
			// Unmasks b with a second key from offset 8 and compares it byte by byte; the first
			// mismatch logs its index and ends the process with status 0.
			byte k[] = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-12 - -57, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				b[i] ^= k[(i+8) % k.length];
				if (b[i] != expectedLC[i])
				{
					WMSLoggerFactory.getLogger(null).error("Server.ConnectionNotifier: " + i);
					System.exit(0);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date now, long c2sCurrent)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			// Only the total counter gets the bytes, and verifyIntegrity expects them back in a
			// form that gives expectedLC after one more mask.
			connectionCounter.incrementAccept(connectionHolder, now, c2sCurrent, b);
			// The per-type counter, indexed by connection type, is updated before the check and
			// gets no bytes.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, now, c2sCurrent);
			verifyIntegrity(b);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int errorCode, Date now, long c2sCurrent)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			connectionCounter.incrementReject(connectionHolder, errorCode, now, c2sCurrent, b);
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, errorCode, now, c2sCurrent);
			verifyIntegrity(b);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean success, Date now, long c2sCurrent)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			connectionCounter.decrement(connectionHolder, success, now, c2sCurrent, b);
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, success, now, c2sCurrent);
			verifyIntegrity(b);
		}
	}

	/**
	 * Counts the licenses of a virtual host in the server's license counters.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		/**
		 * Same scheme as ConnectionNotifier, with its own key lookups; the reference is masked
		 * once per notifier.
		 */
		private byte expectedLC[] = null;

		public LicenseNotifier()
		{
			expectedLC = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedLC, 0, ModuleConnect.lc.length);
			byte k[] = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(11 - 63, ""))).toByteArray();
			for (int i = 0; i < expectedLC.length; i++)
				expectedLC[i] ^= k[(i+11) % k.length];
		}

		private final void verifyIntegrity(byte b[])
		{
			byte k[] = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(31 + 44, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				b[i] ^= k[(i+8) % k.length];
				if (b[i] != expectedLC[i])
				{
					WMSLoggerFactory.getLogger(null).error("Server.LicenseNotifier: " + i);
					System.exit(0);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date now, long remainingCount)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			// The license type of the reporting counter picks the server counter at the same
			// index, 0 to 13.
			licenseCounters[counter.getLicenseType()].incrementAccept(licenseHolder, now, remainingCount, b);
			verifyIntegrity(b);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int errorCode, Date now, long remainingCount)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			licenseCounters[counter.getLicenseType()].incrementReject(licenseHolder, errorCode, now, remainingCount, b);
			verifyIntegrity(b);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean success, Date now, long remainingCount)
		{
			byte b[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedLC, 0, b, 0, ModuleConnect.lc.length);
			licenseCounters[counter.getLicenseType()].decrement(licenseHolder, success, now, remainingCount, b);
			verifyIntegrity(b);
		}
	}
}
