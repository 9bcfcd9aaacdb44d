/*
 * Contract for one virtual host of the media server: it exposes the host's clients, applications,
 * host ports, thread pools, timeouts and per-feature lists through getter and setter pairs. The
 * feature lists cover media readers and writers, media casters, HTTP streamers, packetizers,
 * transcoders, DVR recorders and DVR stores. Integer constants define shared index spaces: license
 * counters and per-protocol connection counters each run from 0 up to a *_TOTAL count. Codec, file
 * format and content type codes give callers one common numbering for classifying media. The
 * host's lifecycle is bracketed by init, which takes a configuration name, and shutdown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	static public final String VHOST_DEFAULT = "_defaultVHost_";
	
	/**
	 * License counter indices run from 0 to 13 without gaps, so each one can index an array sized
	 * by LICENSECOUNTER_TOTAL; adding a counter means taking the next free index and raising the
	 * total to match.
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public static final int LICENSECOUNTER_TOTAL = 14;

	/**
	 * Connection counter indices are dense from 0 to 6, and COUNTER_TOTAL is 7, so the total can
	 * size arrays indexed by these values.
	 */
	public static final int COUNTER_RTMP = 0;
	public static final int COUNTER_RTP = 1;
	public static final int COUNTER_HTTPCUPERTINO = 2;
	public static final int COUNTER_HTTPSMOOTH = 3;
	public static final int COUNTER_HTTPSANJOSE = 4;
	public static final int COUNTER_HTTPWEBM = 5;
	public static final int COUNTER_HTTPDVRCHUNKS = 6;
	public static final int COUNTER_TOTAL = 7;
	
	/**
	 * Video codec ids start at 2, leaving 0 and 1 unused here, and UNKNOWN is -1 so it cannot
	 * collide with any assigned id.
	 */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	public static final int CODEC_VIDEO_SPARK = 2;
	public static final int CODEC_VIDEO_SCREEN = 3;
	public static final int CODEC_VIDEO_VP6 = 4;
	public static final int CODEC_VIDEO_VP6A = 5;
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_VIDEO_H263 = 9;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	/**
	 * Audio ids use the same -1 for unknown as the video set; ids 12 to 14 are unassigned and
	 * MP3_8 sits at 15.
	 */
	public static final int CODEC_AUDIO_UNKNOWN = -1;
	public static final int CODEC_AUDIO_PCM_BE = 0;
	public static final int CODEC_AUDIO_PCM_SWF = 1;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_PCM_LE = 3;
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	public static final int CODEC_AUDIO_RESERVED = 9;
	/**
	 * VORBIS and RESERVED both equal 9, so a switch over these constants can hold only one of
	 * them, and a value of 9 cannot tell them apart.
	 */
	public static final int CODEC_AUDIO_VORBIS = 9;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_AUDIO_SPEEX = 11;
	public static final int CODEC_AUDIO_MP3_8 = 15;	
	
	public static final int CODEC_STREAM_UNKNOWN = -1;
	public static final int CODEC_STREAM_MP2T = 0;
	
	/**
	 * File format codes skip 0, so an int field left at its default reads as neither FLV nor MP4.
	 */
	public static final int FILEFORMAT_UNKNOWN = -1;
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;
	
	/**
	 * Content type bytes leave gaps such as 0x02 and 0x07, and several names alias one value: DATA
	 * and DATA0 are 0x12, SHAREDOBJECTS and SHAREDOBJECTS0 are 0x13, FUNCTION and FUNCTION0 are
	 * 0x14. The suffix-3 forms 0x0F, 0x10 and 0x11 are distinct values, and 0x7F is the largest
	 * positive value a byte holds.
	 */
	public static final byte CONTENTTYPE_UKNOWN = 0x00;
	public static final byte CONTENTTYPE_SETCHUNKSIZE = 0x01;
	public static final byte CONTENTTYPE_WATCHDOG = 0x03;
	public static final byte CONTENTTYPE_BUFFERSIZE = 0x04;
	public static final byte CONTENTTYPE_ACKBANDWIDTH = 0x05;
	public static final byte CONTENTTYPE_SETBANDWIDTH = 0x06;
    public static final byte CONTENTTYPE_AUDIO = 0x08;
    public static final byte CONTENTTYPE_VIDEO = 0x09;
    public static final byte CONTENTTYPE_DATA = 0x12;
    public static final byte CONTENTTYPE_DATA0 = 0x12;
    public static final byte CONTENTTYPE_DATA3 = 0x0F;
    public static final byte CONTENTTYPE_SHAREDOBJECTS = 0x13;
    public static final byte CONTENTTYPE_SHAREDOBJECTS0 = 0x13;
    public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 0x10;
    public static final byte CONTENTTYPE_FUNCTION = 0x14;
    public static final byte CONTENTTYPE_FUNCTION0 = 0x14;
    public static final byte CONTENTTYPE_MEDIACHUNK = 0x16;
    public static final byte CONTENTTYPE_FUNCTION3 = 0x11;
    public static final byte CONTENTTYPE_PLAYCALLBACK = 0x7F;
    
    public static final String ACCEPTORS_ACCEPTOR = "acceptor";
    public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";
    
	/**
	 * Lifecycle pair; init takes a configuration name of the same kind that readVHostConfig and
	 * writeVHostConfig accept.
	 */
	public void init(String vhostConfigName);
	public void shutdown();
	
	public StreamList getStreamTypes();
	
	public String getProperty(String name);
	public int getClientTimeout();
	public int getNextNetConnectionId();
	
	/**
	 * The two-argument overload adds a checkGet flag; both overloads identify a client by the same
	 * int id that removeClient and killClient take.
	 */
	public IClient getClient(int clientId);
	public IClient getClient(int clientId, boolean checkGet);
	public void removeClient(int clientId);
	public void killClient(int clientId);
	public void killRTSPSession(String rtspSessionId);
	
	public IApplication getApplication(String appName);
	public boolean isApplicationLoaded(String appName);
	
	public String getHomePath();
	public WMSProperties getProperties();
	
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int tpsize);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int tpsize);
	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int tpsize);
	
	public void setClientTimeout(int timeout);

	public HostPortList getHostPortsList();
	
	@NoMBean
	public ThreadPool getThreadPool();
	@NoMBean
	public ThreadPool getTransportThreadPool();
	@NoMBean
	public ThreadPool getHandlerThreadPool();
	
	public String getName();
	
	public void setAdminInterfaceHostPort(HostPort hostPort);
	
	public int getClientCount();
	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int processorCount);
	
	public void addApplicationListener(IApplicationNotify listener);
	public void removeApplicationListener(IApplicationNotify listener);

	public void addAcceptorListener(IAcceptorNotify listener);
	public void removeAcceptorListener(IAcceptorNotify listener);

	public IOScheduler getIOScheduler();
	
	/**
	 * The int overloads pick a single counter by index, alongside the no-argument forms.
	 */
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int httpCounterIndex);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();

	public int getConnectionLimit();
	
	public MediaReaderList getMediaReaders();
	public MediaWriterList getMediaWriters();

	public Map getMp3TagMap();
	
	public void updateLoggingDuration();
	
	public int getApplicationTimeout();
	public void setApplicationTimeout(int ioTimeout);
	
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);

	public int getValidationFrequency();
	public void setValidationFrequency(int controlFrequency);
	
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maxBytes);

	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maxBytes);

	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maxTime);
	
	/**
	 * The lock object is handed out rather than wrapped, so callers take and release it themselves
	 * and must pair every lock with an unlock, even on exceptions.
	 */
	public WMSReadWriteLock getApplicationLock();
	
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);
	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int rtpIdleFrequency);
	
	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
	
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int idleFrequency);
	
	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int idleWorkers);
	
	/**
	 * VHostSessionIdleHTTP reads this value on every idle check: 0 or less turns off its idle
	 * firing, and a positive value is compared with the time elapsed since the session's last
	 * activity.
	 */
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int keepAliveTimeout);
	
	public void addIdleWorkerListener(IIdleWorkerNotify notify);
	public void removeIdleWorkerListener(IIdleWorkerNotify notify);
	
	public HostPortConfig getNetConnectionHostPortConfig();
	public MediaCasterSettings getMediaCasterSettings();
	public MediaCasterList getMediaCasterList();
	public List getApplicationNames();
	public List getApplicationFolderNames();
	public boolean applicationExists(String ApplicationName);
	public RTPContext getRTPContext();
	public HTTPStreamerContext getHTTPStreamerContext();
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	public AuthenticationList getAuthenticationList();
	public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int minimumWaitTime);
	
	public IdleWorkersUtil getIdleWorkers();
	public boolean isShuttingDown();
	public void setShuttingDown(boolean shuttingDown);

	public void reparentClient(IClient client);
	
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties logProperties);
	
	public void shutdownApplication(String applicationName);
	public void unbindAllHostPorts();
	public void suspendAllHostPorts();
	public void closeHostPort(HostPort hostPort, boolean suspend);
	public boolean isSuspended();
	
	/**
	 * Each touch and start call has a single-name overload and one that also names an instance,
	 * and both report their outcome as a boolean.
	 */
	public boolean touchApplicationInstance(String appName);
	public boolean touchApplicationInstance(String appName, String instanceName);
	public boolean startApplicationInstance(String appName);
	public boolean startApplicationInstance(String appName, String instanceName);

	public UDPTransportManager getUDPTransportManager();
	public HTTPStreamerList getHTTPStreamerList();
	/**
	 * put and get share the streamerName key, so a second put with the same name targets the same
	 * entry.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String streamerName);
	public void putHTTPStreamerAdapter(String streamerName, IHTTPStreamerAdapter httpAdapter);
	public List<String> getHTTPStreamerAdapterIDs();
	
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	/**
	 * Startup streams are StartupStream records holding an application name, a media caster type
	 * and a stream name; addStartupStream grows the list, and setStartStarupStreams sets the flag
	 * that isStartStarupStreams reads.
	 */
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStarupStreams);
	public void startStartupStreams();
	public void stopStartupStreams();
	
	/**
	 * createApplication takes a name, a type and a class string and, like removeApplication,
	 * reports its result as a boolean.
	 */
	public boolean createApplication(String appName, String appType, String appClass);
	public boolean removeApplication(String appName);
	
	/**
	 * Configuration text moves as one String: readVHostConfig returns it, and writeVHostConfig
	 * takes it under the same config name and returns a boolean.
	 */
	public String readVHostConfig(String vhostConfigName);
	public boolean writeVHostConfig(String vhostConfigName, String vhostConfig);
	
	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();

	/**
	 * Maps a media reader type name to an int content type code.
	 */
	public int getMediaReaderContentType(String readerType);
}
