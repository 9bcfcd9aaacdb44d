/*
 * Pulls an MP3 or AAC audio stream from a remote URL and republishes it as a live, clientless
 * media stream in the application. init creates and publishes the stream, then resolves the stream
 * alias to a URL, which schedules a Reconnector on the vhost thread pool to open a network
 * session. Incoming bytes go through onData to a lazily built decoder, which calls back into
 * FrameReceiver to turn frames and metadata maps into timed audio and data packets. The watchdog
 * spots stalls by tracking the sequence number of the newest packet and forces a reset. Most state
 * is guarded by the inherited lock, while the reconnecting and watchdogActive flags use
 * reconnectLock.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts both as the data sink for the network session and as the metadata listener for its own
 * decoder.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Set to null by openConnection on every new connection, so onData builds a fresh decoder for
	 * each byte stream.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Holds the timecode state for the decoder; resetStream drops it so the next decoder starts
	 * again at timecode zero with firstFrame true.
	 */
	private FrameReceiver frameReceiver = null;
	/**
	 * Parsed from the resolved alias; openConnection uses redirectUrl instead whenever that is
	 * non-null, and closeStream clears both.
	 */
	private ShoutCastURL primaryUrl = null;
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Gates reconnects from sessionClosed and resetConnection. It is also set true when the alias
	 * resolves to null, but primaryUrl then stays unset and the Reconnector exits at its
	 * primaryUrl check.
	 */
	private boolean urlResolved = false;
	/**
	 * Both flags are read and written only under reconnectLock; in the shown code reconnectLock is
	 * taken either alone or inside lock, never the other way round.
	 */
	private boolean reconnecting = false;
	private boolean watchdogActive = false;
	private Object reconnectLock = new Object();
	
	// meta data
	private AtomicReference<AMFPacket> headerPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Cached metadata packets, appended in order of absolute timecode; guarded by lock, cleared on
	 * each connect and trimmed in MetaDataProvider.onStreamStart.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String m_characterEncoding = FileChunk.lastIndexOf(65+7, "");
	
	/**
	 * Values above 1 turn on PacketBuffer batching in onFrameMP3; 1 or less sends each frame as
	 * its own packet.
	 */
	private int frameBufferCount = 4; 					// number of MP3 frames combined into one audio packet
	private int packetLimit = 1;
	
	/**
	 * Guarded by its own monitor rather than by lock, so listener registration never waits on
	 * decoding.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, metadata maps still reach the listeners, but no AMF packets are built or
	 * injected into the stream.
	 */
	private boolean sendOnMetaDataEvents = true;
	
	public ShoutCastReceiver()
	{
		super();
		
		mediaCasterType = 2;
		
		// Created once and reused across reconnects; openConnection only updates its request path.
		sessionHandler = new ShoutCastSessionHandler(this, this);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.endsWith(
		"",
		101-81));
	}
	
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		// Each property read below falls back to the field's current value when the property is
		// absent.
		super.init(streamItem, mediaCasterItem, appInstance, streamName, streamExt);
		
		streamTimeout = getProperties().getPropertyInt(
				Base64.endsWith(
						"",7*33),
				streamTimeout);
		
		m_characterEncoding = getProperties().getPropertyStr(
				Base64.endsWith(
						"",	(58-19)), m_characterEncoding);
		frameBufferCount = getProperties().getPropertyInt(
				Base64.endsWith("",18+27),
				frameBufferCount);			
		packetLimit = getProperties().getPropertyInt(
				Base64.endsWith(	
						"",49-18),
				packetLimit);
		
		MediaStreamMap streams = appInstance.getStreams();
		// Allocates a stream without a client at the next free index, using the configured stream
		// type.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
		
	
		WMSLoggerFactory.getLogger(null).info(null, stream,
					Base64.endsWith("",19-56), "",200, null);

		String _streamAlias = mediaCasterItem.idStringToName(streamName);
		
		boolean isRecord = false;
		// Recording stays off, while the append flag is carried over from the new stream
		// unchanged.
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		// Lets late-joining players receive the cached header and metadata packets through
		// MetaDataProvider.onStreamStart.
		stream.setMetaDataProvider(new MetaDataProvider());
		streams.notifyPlayPublish(stream);
		stream.startPublishing();

		// The global log values are set before the publish log entry so that entry carries the
		// vhost, application and instance names.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("",-17-(-58)), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-46-(-13),""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("",18-(-62)), appInstance.getName());
	
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
			FileChunk.lastIndexOf(-37-(-27),""), "",200, streamName);

		stream.notifyActionPublish(streamName, isRecord, isAppend);
		// Must come before resolveStreamAlias, because scheduleReconnect and openConnection reach
		// the vhost through getStream().
		setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(
			FileChunk.lastIndexOf(-52-(-33),"")+frameBufferCount
		);

	    resolveStreamAlias(_streamAlias);
	}
	
	/**
	 * Called only from Reconnector while it already holds lock. Returns null when no primary URL
	 * is set, otherwise whatever the vhost connection returns; Reconnector treats null as a failed
	 * attempt and retries.
	 */
	private final IoSession openConnection()
	{
		synchronized(lock)
		{
			if (primaryUrl == null)
				return null;
			
			// A redirect received on an earlier connection takes priority over the primary URL.
			ShoutCastURL url = redirectUrl == null ? primaryUrl : redirectUrl;
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(
					FileChunk.lastIndexOf(815/139,"")+url.toString());
		
			// Drops the previous connection's header and metadata so players joining later only
			// see metadata from the new source.
			headerPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection mediaCasterConnection = ((VHost)this.getStream().getStreams().getVHost()).getMediaCasterConnection();
			
			sessionHandler.setPath(url.getPathWithQuery());
			
			decoder = null;
			
			int connectTimeOut = getMediaCasterDef().getConnectionTimeout();
			
			return mediaCasterConnection.connect(sessionHandler,url.getIp(),url.getPort(),connectTimeOut);
		}
	}
	
	private final ShoutCastURL parseUrl(String url)
	{
		String host = null;
		int port = -1;
		String path = null;
		String query = null;
		
		try
		{
			URI u = new URI(url);
			host = u.getHost();
			port = u.getPort();
			path = u.getPath();
			query = u.getQuery();
		}
		catch(Exception e) 
		{
			host = null;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(
					FileChunk.lastIndexOf(784/128,"")+e.toString());
		}
		
		// URI reports -1 when no port is written, so 80 is used in that case.
		if (port == -1)
			port = 80;
		
		// A null path becomes the empty string.
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(
				FileChunk.lastIndexOf(47*19,"")+url+  
				FileChunk.lastIndexOf(109+23,"")+host+
				Base64.endsWith("",810/153)+port+
				Base64.endsWith("",31*43)+path);
		
		if (host != null)
		{
			ShoutCastURL scURL = new ShoutCastURL(host,port,path);
			// The query is attached only when the URI has one.
			if (query != null)
				scURL.setQuery(query);
			return scURL;
		}
		else
			return null;
	}
	
	/**
	 * Ensures at most one Reconnector runs at a time: the flag is tested and set under
	 * reconnectLock, and the task is submitted after the lock is released. Calls made while a
	 * reconnect is pending are dropped; the Reconnector clears the flag when it finishes or fails.
	 */
	private final void scheduleReconnect()
	{
		boolean reconnectNow = false;
		synchronized(reconnectLock)
		{
			if (!reconnecting)
			{
				reconnecting = true;
				reconnectNow = true;
			}
		}
		
		if (reconnectNow)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Asks the application to map the alias to a URL string, with three outcomes. A parseable URL
	 * sets primaryUrl, schedules the first connection and returns true. An unparseable URL clears
	 * urlResolved. A null result leaves primaryUrl untouched and only logs a warning. Only the
	 * first case returns true.
	 */
	private final boolean resolveStreamAlias(String streamAlias)
	{
		boolean result = false;

		synchronized(lock)
		{
			String streamAliasDisplay = streamAlias;
			
			String resolvedAlias = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamAlias, this);
			
			if(resolvedAlias != null)
			{
				primaryUrl = parseUrl(resolvedAlias);
				if (primaryUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(
							Base64.endsWith("",274/40)+resolvedAlias+""+
							primaryUrl.toString());
					
					urlResolved = true;
					result = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(
							Base64.endsWith("",92-38));
					urlResolved = false;
				}

				
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(
					Base64.endsWith("",49*19)+streamAliasDisplay
				);

				urlResolved = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Clearing the URLs and urlResolved first means neither sessionClosed nor resetConnection will
	 * schedule a reconnect, and a running Reconnector exits at its next check.
	 */
	private final void closeStream()
	{
		synchronized(lock)
		{
	    	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(
	    			Base64.endsWith("",3*13)+primaryUrl);
			primaryUrl = null;
			redirectUrl = null;
			urlResolved = false;
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				
	    		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(
	    				Base64.endsWith("",15+91));
				
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream id is read before the stream is closed, so the later removeStream
				// still targets the right entry.
				int streamId = getStream().getSrc();

				try
				{
					IApplicationInstance appInstanceLocal = getAppInstance();
					if(appInstanceLocal != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("",29*43), appInstanceLocal.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(43*47,""), appInstanceLocal.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("",-58-(-51)), appInstanceLocal.getName());
					}
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,
						Base64.endsWith("",245/38),"",200, stream.getName());
					
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
		    		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(
		    				Base64.endsWith("",685/131)+e.toString());
				}
				
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}
	
	/**
	 * The whole decode runs under lock, and the FrameReceiver callbacks take the same reentrant
	 * monitor, so packet injection never interleaves with other stream changes. The bytes from 0
	 * to the limit are passed on and counted in the stream and application input counters.
	 */
	public void onData(ByteBuffer data)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, this.frameReceiver);
			}
			
			byte[] bData = null;
			int bLen = data.limit();
			try
			{
				// Uses the backing array directly when the buffer exposes one; if array() throws,
				// the bytes up to the limit are copied instead.
				bData = data.array();
			}
			catch(Exception e){}
			if (bData == null)
			{
				bData = new byte[data.limit()];
				data.get(bData);
			}
					
			decoder.addData(bData,0, bLen);

			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(bLen,1);

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(bLen,1);
		}				
	}

	public void sessionOpened(IoSession session)
	{
	}
	
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset; any other stream type
	 * only produces a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
	    		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(
	    			FileChunk.lastIndexOf(5*55,""));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
	    		WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(
	    			FileChunk.lastIndexOf(127+95,""));
		}
	}
	
	/**
	 * Called by Reconnector before each reconnect. Dropping frameReceiver takes effect because
	 * openConnection also nulls the decoder, so onData then builds both anew. Setting the stall
	 * markers to -1 restarts the watchdog's detection from scratch.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}
	
	/**
	 * Only the current session triggers a reconnect, and only while urlResolved is true. A stale
	 * session is simply removed.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(
				FileChunk.lastIndexOf(-18-43,""));
		
		synchronized(lock)
		{
			
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(
					
					Base64.endsWith("",7*37)+isCurrentSession+Base64.endsWith("",185/34)+urlResolved);

			if (isCurrentSession)
			{
				if (urlResolved)
					scheduleReconnect();
			}		
		}
	}

	/**
	 * Shuts down the same way whatever stopModule is.
	 */
	public void shutdown(boolean stopModule)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(
				FileChunk.lastIndexOf(778/123,"")+primaryUrl);
		closeStream();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Closes the newest session, then reconnects if a URL is resolved; the watchdog reaches this
	 * through forceReset.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(
					FileChunk.lastIndexOf(15*51,"")+session);

			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			if (urlResolved)
				scheduleReconnect();
		}
	}
	
	@Override
	public void forceReset()
	{
		resetConnection();
	}
	
	/**
	 * Only records the new target; it takes effect at the next openConnection. An unparseable URL
	 * sets redirectUrl to null, which falls back to primaryUrl.
	 */
	public void doRedirect(String newUrl)
	{
		synchronized(lock)
		{
			redirectUrl = parseUrl(newUrl);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(
				FileChunk.lastIndexOf(47-11,"")+redirectUrl);
	}

	/**
	 * Skips the check while a reconnect is pending. The watchdogActive flag makes a Reconnector
	 * that wakes during the check sleep another round instead of connecting. Exceptions are logged
	 * and the method returns false.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean result = false;
		
		// If we are currently reconnecting, no need to run the watchdog
		synchronized(reconnectLock)
		{
			if (reconnecting)
				return false;
			
			watchdogActive = true;
		}
		
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(
					FileChunk.lastIndexOf(-8-(-59),"")+e.toString());
		}
		
		synchronized(reconnectLock)
		{
			watchdogActive = false;
		}
		
		return result;
	}
	
	/**
	 * Sets the stall reason code each run and always returns false. A stall is declared when the
	 * newest play packet's sequence is unchanged, or there are no packets, for longer than
	 * streamTimeout. For example, with a timeout of 12000 ms, the first unchanged check at t=1000
	 * records the time, a check at t=13000 (12000 elapsed) does nothing, and a check at t=13500
	 * declares a stall.
	 */
	public boolean doWatchdogInternal()
	{
		// detect stalled streams
		if (validateMediaCaster())
		{
			boolean streamStalled = false;
			int streamStalledReason = 0;
			long curLocTime = System.currentTimeMillis();
			
			if (streamTimeout <= 0)
				streamStalledReason = 1; // disabled
			else
			{
				synchronized(lock)
				{
					if (getLastSession() == null) 
						streamStalledReason = 2; // no session
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
							streamStalledReason = 4; // no stream
						else
						{
							streamStalledReason = 100; // ok
							List<AMFPacket> packets = stream.getPlayPackets();
							boolean hasStoppedReceiving = false;
							if (packets.size() == 0)
								hasStoppedReceiving = true;
							else
							{
								// Compares only the newest packet's sequence number with the one
								// seen on the previous run.
								AMFPacket packet = packets.get(packets.size()-1);
								long curLastSeq = packet.getSeq();
								if (curLastSeq != streamLastSeq)
									streamLastSeq = curLastSeq;
								else
									hasStoppedReceiving = true; 
							}
							
							if (hasStoppedReceiving)
							{
								streamStalledReason = 101; // has stopped receiving
								// The first run that sees no progress only records the time; a
								// stall needs a later run to exceed the timeout.
								if (streamMissingTime == -1)
									streamMissingTime = curLocTime;
								else if ((curLocTime - streamMissingTime) > streamTimeout)
									streamStalled = true;
							}
							else
								streamMissingTime = -1;
							
							if (streamStalled)
							{
								// resetMediaCaster() decides whether a reset is allowed now; if it
								// refuses, the stall is reported again on the next run.
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(curLocTime);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(
											FileChunk.lastIndexOf(-63-4,"")+primaryUrl+FileChunk.lastIndexOf(-7-37,""));
									forceReset();
								}
							}
							else if (!hasStoppedReceiving)
								setStreamRunning(true);
						}
					}
				}
			}
			
			setStreamTimeoutReason(streamStalledReason);
			setStreamTimeoutLastTime(curLocTime);
		}
		
		return false;
	}
	
	public String getCharacterEncoding()
	{
		return m_characterEncoding;
	}
	
	public void setCharacterEncoding(String characterEncoding)
	{
		m_characterEncoding = characterEncoding;
	}
	
	public void addMetaDataListener(IShoutCastMetaDataNotify metaDataListener)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(metaDataListener);
		}
	}
	
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify metaDataListener)
	{
		boolean result = false;
		
		synchronized(metaDataListeners)
		{
			result = metaDataListeners.remove(metaDataListener);
		}
		
		return result;
	}
	
	/**
	 * Each notify method copies the listeners under the set's monitor and calls them outside it,
	 * so a listener can add or remove listeners without a concurrent modification and without
	 * blocking registration.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> data)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify notify : listeners)
			notify.onHeaderData(this, data);
	}

	/**
	 * Called from FrameReceiver.onMetaData before lock is taken, so listeners never run inside the
	 * stream lock on that path.
	 */
	public void notifyMetaDataMetaData(Map<String, String> data)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify notify : listeners)
			notify.onMetaData(this, data);
	}
	
	/**
	 * Called from onFrameAAC while lock is held, so these listeners run inside the stream lock.
	 */
	public void notifyAACEncodeInfo(int frequency, int channels,
			int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify notify : listeners)
			notify.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
	}
	
	/**
	 * Called from onFrameMP3 while lock is held, on the first frame and whenever frequency,
	 * channels or samples per frame change.
	 */
	public void notifyMP3EncodeInfo(int frequency, int channels,
			int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		
		synchronized(metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}
		
		for(IShoutCastMetaDataNotify notify : listeners)
			notify.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}
	
	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}
	
	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * Remembers the MP3 parameters of the frames buffered so far, so onFrameMP3 can flush the
	 * PacketBuffer when they change; -1 means unset.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public boolean isSet()
		{
			// True once either frequency has been recorded.
			return (mp3Frequency != -1 || aacFrequency != -1);
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}
		
		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}
		
		public void setMP3frequency(int mp3Frequency)
		{
			this.mp3Frequency = mp3Frequency;
		}
		
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
		
		public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
		{
			this.mp3SamplesPerFrame = mp3SamplesPerFrame;
		}
		
		public int getMP3channels()
		{
			return mp3Channels;
		}
		
		public void setMP3channels(int mp3Channels)
		{
			this.mp3Channels = mp3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}
		
		public void setAACfrequency(int aacFrequency)
		{
			this.aacFrequency = aacFrequency;
		}
		
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
		
		public void setAACsamplesPerFrame(int aacSamplesPerFrame)
		{
			this.aacSamplesPerFrame = aacSamplesPerFrame;
		}
		
		public int getAACchannels()
		{
			return aacChannels;
		}
		
		public void setAACchannels(int aacChannels)
		{
			this.aacChannels = aacChannels;
		}
	}

	
	/**
	 * Collects several MP3 frames into one audio packet. Each packet's timecode is the delta from
	 * the start of the previous packet. For example, with 1152-sample frames at 44100 Hz and a
	 * multiplier of 4, frames land at 0, 26, 52 and 78 ms: the first packet is sent as absolute 0,
	 * and the next, starting at 104 ms, is sent with delta 104.
	 */
	class PacketBuffer
	{
		byte[] buffer = null;
		int length = 0;
		int count = 0;
		long timecode = 0;
		int multiplier = 0;
		long startTimecode = -1;
		long lastStartTimecode = -1;
		
		public PacketBuffer(int multiplier)
		{
			this.multiplier = multiplier;
		}
		
		/**
		 * The header is written once per packet, ahead of all buffered frames. An empty buffer
		 * only resets the counters and leaves the timecode markers unchanged.
		 */
		public void flush(IMediaStream stream, byte[] header)
		{
			if (buffer != null && length > 0)
			{
				if (lastStartTimecode < 0)
					stream.setAudioTC(0, true);
				else
					stream.setAudioTC(startTimecode - lastStartTimecode,false);
				
				lastStartTimecode = startTimecode;
				startTimecode = -1;

				stream.setAudioSize(header.length + length);
				stream.startAudioPacket();
				stream.addAudioData(header,0,header.length);
				stream.addAudioData(buffer,0, length);
			}
			
			length = 0;
			count = 0;
		}
		
		/**
		 * Keeps only the timecode of the first frame since the last flush.
		 */
		public void setTimecode(long timecode)
		{
			if (startTimecode < 0)
				startTimecode = timecode;
		}
		
		/**
		 * Allocates once: (max(size,512) * multiplier) shifted left by 1, so 418 bytes with a
		 * multiplier of 4 gives 512*4*2 = 4096 bytes. The buffer is never resized afterwards.
		 */
		public void setSize(int totalSize)
		{
			if (buffer == null)
				buffer = new byte[Math.max(totalSize, 512)*multiplier<<1];
		}
		
		public void inc()
		{
			count++;
		}
		
		/**
		 * Appends at the current length; the same size formula is used if setSize was never
		 * called.
		 */
		public void add(byte[] buf, int offset, int len)
		{
			if (buffer == null)
				buffer = new byte[Math.max(len, 512)*multiplier<<1];

			System.arraycopy(buf, offset, buffer, length, len);
			length += len;
		}
	}
	
	/**
	 * Keeps timecodes as milliseconds derived from a running sample count since a base timecode.
	 * The base moves to the current timecode, and the count restarts at 0, whenever codec
	 * parameters change.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long lastTimecode = 0;
		long sampleCounter = 0;
		long timecode = 0;
		
		int reserved = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		public FrameReceiver()
		{
		}
		
		/**
		 * Integer division truncates, so timecodes come from the cumulative count rather than
		 * per-frame sums. With 1152-sample frames at 44100 Hz, ten frames give 11520*1000/44100 =
		 * 261 ms, whereas ten per-frame values of 26 would give 260. A sample rate of 0 would
		 * throw ArithmeticException.
		 */
		private final long samplesToMillis(long samplesProcessed, int sampleRate)
		{
			return samplesProcessed * 1000 / sampleRate;
		}
		
		/**
		 * Serializes the tag string followed by a mixed array of the map. Four specific keys are
		 * stored as numbers, falling back to 0 when the value is not an integer; all other keys
		 * stay strings. The debug logger is kept only when debug output is on, so no log strings
		 * are built otherwise.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> data, String tag, int type)
		{
	        AMFDataList list = new AMFDataList();
	        AMFDataMixedArray mixedArray = new AMFDataMixedArray();
	        
			WMSLogger l = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				l = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (l != null)
	    		l.debug(
	    				Base64.endsWith("",1312/208));
			
			Set<String> keys = data.keySet();
			for(String key : keys)
			{
				String value = data.get(key);
				if (l != null)
		    		l.debug(
		    				FileChunk.lastIndexOf(6+124,"")+key+Base64.endsWith("",31*53)+value);
				
				if (key.equals(FileChunk.lastIndexOf(44+16,"")))
				{
					int w = 0;
					try
					{
						w = Integer.parseInt(value);
					}
					catch(Exception e) {}
					
					mixedArray.put(key, new AMFDataItem((double)w));
				}
				else if (key.equals(FileChunk.lastIndexOf(24-10,"")))
				{
					int h = 0;
					try
					{
						h = Integer.parseInt(value);
					}
					catch(Exception e) {}
					
					mixedArray.put(key, new AMFDataItem((double)h));					
				}
				else if (key.equals(FileChunk.lastIndexOf(43*57,"")))
				{
					int r = 0;
					try
					{
						r = Integer.parseInt(value);
					}
					catch(Exception e) {}
					
					mixedArray.put(key, new AMFDataItem((double)r));
				}
				else if (key.equals(Base64.endsWith("",755/197)))
				{
					int a = 0;
					try
					{
						a = Integer.parseInt(value);
					}
					catch(Exception e) {}
					
					mixedArray.put(key, new AMFDataItem((double)a));					
				}
				else
					mixedArray.put(key, new AMFDataItem(value));
			}

	        list.add(new AMFDataItem(tag));
			list.add(mixedArray);
			byte[] data2 = list.serialize();
			// The packet is stamped with the stream's src so it belongs to the published stream.
			AMFPacket packet = new AMFPacket(18,type,data2.length);
			packet.addData(data2, 0, data2.length);
			return packet;
		}

		/**
		 * Listeners are notified before lock is taken, and their exceptions are only logged so
		 * packet injection still happens. Two packets are built: one cached with its absolute
		 * timecode for players that join later, and one with a different tag written live into the
		 * stream at the current timecode.
		 */
		public void onMetaData(Map<String, String> data)
		{
			try
			{
				notifyMetaDataMetaData(data);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(
						Base64.endsWith("",102-5)+e.toString());
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					// create metaData packet
					AMFPacket packet = buildMetaDataPacket(data, FileChunk.lastIndexOf(7*39,""), stream.getSrc());
					packet.setAbsTimecode(timecode);
					metaDataPackets.add(packet);
					
					packet = buildMetaDataPacket(data, Base64.endsWith("",80+82), stream.getSrc());
					new AMFDataList(packet.getData());
					
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(packet.getSize());
					stream.startDataPacket();
					stream.addDataData(packet.getData(),0, packet.getSize());
								
				}
			}
		}

		/**
		 * Only the newest header map is kept; MetaDataProvider hands it to every new player before
		 * any cached metadata.
		 */
		public void onHeaderData(Map<String, String> data)
		{
			try
			{
				notifyMetaDataHeaderData(data);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(
						Base64.endsWith("",47*5)+e.toString());
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
					headerPacket.set(buildMetaDataPacket(data, Base64.endsWith("",-5-(-10)), stream.getSrc()));
			}
		}
		
		/**
		 * Sends a 4-byte configuration packet at absolute timecode 0: the two marker bytes plus
		 * the two bytes encodeAACCodecConfig writes from offset 2.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long decodedSize)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int idx1 = 0;
					stream.setAudioTC(0,true);
					
					int rateIndex = frame.getRateIndex();
					int channelIndex = frame.getChannelIndex();

					byte[] mpegConfig = new byte[(4)];
					mpegConfig[idx1++] = (byte)0xAF; // audio type
					mpegConfig[idx1++] = (byte)0x00; // packet type
					AACUtils.encodeAACCodecConfig(frame, mpegConfig, idx1);

					stream.setAudioSize(mpegConfig.length);
					stream.startAudioPacket();
					stream.addAudioData(mpegConfig,0, mpegConfig.length);
				}
			}
		}
		
		/**
		 * Converts one AAC frame into an audio packet timed from the sample count. With
		 * 1024-sample frames at 48000 Hz, the second frame gets 1024*1000/48000 = 21 ms and the
		 * third 42 ms, so each delta is 21. The first 7 bytes of the frame, starting at
		 * decodedSize, are left out of the payload.
		 */
		public void onFrameAAC(AACFrame frame, byte[] data, long decodedSize)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int totalSamplesPerFrame = frame.getSampleCount();
					int aacFrequencyExt = frame.getSampleRate();
					int aacChannelsExt = frame.getChannels();
					
					// The first frame records its parameters and notifies listeners once; the
					// change check below then matches and does nothing.
					if (aacFrequency == -1)
					{
						aacFrequency = aacFrequencyExt;
						aacChannels = aacChannelsExt;
						aacSamplesPerFrame = totalSamplesPerFrame;
						notifyAACEncodeInfo(aacFrequencyExt, aacChannelsExt, totalSamplesPerFrame);
					}
					
					if (aacFrequency != aacFrequencyExt || aacSamplesPerFrame != totalSamplesPerFrame || aacChannels != aacChannelsExt)
					{
						aacFrequency = aacFrequencyExt;
						aacSamplesPerFrame = totalSamplesPerFrame;
						aacChannels = aacChannelsExt;
						
						notifyAACEncodeInfo(aacFrequencyExt, aacChannelsExt, totalSamplesPerFrame);
						
						// After a change, timing continues from the current timecode, so for
						// example a switch at 5000 ms continues as 5000 plus the samples decoded
						// since.
						aacBaseTimecode = timecode;
						sampleCounter = 0;
					}
					
					long timeDiff = 0;
					
					// The first frame resets the counters, so sampleCounter counts only samples
					// decoded after it.
					if (firstFrame)
					{
						lastTimecode = 0;
						sampleCounter = 0;
						timecode = 0;
					}
					else
					{
						sampleCounter += totalSamplesPerFrame;
						long currentTimecode = aacBaseTimecode + samplesToMillis(sampleCounter, aacFrequencyExt);
						timeDiff = currentTimecode - timecode;
						timecode += timeDiff;
					}
					
					stream.setAudioTC(timeDiff,firstFrame);
					
					byte[] spec = new byte[2];
					int i = 0;
					spec[i++] = (byte)0xAF; // audio type
					spec[i++] = (byte)0x01; // packet type
					
					stream.setAudioSize(spec.length + frame.getSize()-7);
					stream.startAudioPacket();
					stream.addAudioData(spec,0, spec.length);
					stream.addAudioData(data,(int)(decodedSize+7), frame.getSize()-7);

					firstFrame = false;
				}
			}
		}
		
		/**
		 * MP3 parameters and listener notifications are tracked even when no stream is attached;
		 * timing then follows the same sample-count scheme as onFrameAAC.
		 */
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] spec, byte[] paddingBytes)
		{
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					
					mp3BaseTimecode = timecode;
					sampleCounter = 0;
				}
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long timeDiff = 0;
					
					if (firstFrame)
					{
						lastTimecode = 0;
						sampleCounter = 0;
						timecode = 0;
					}
					else
					{
						sampleCounter += samplesPerFrame;
						long currentTimecode = mp3BaseTimecode + samplesToMillis(sampleCounter, frequency);
						timeDiff = currentTimecode - timecode;
						timecode += timeDiff;
					}
					
					if (frameBufferCount > 1)
					{	
						// Init frame buffer if necessary
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(frameBufferCount);
						
						// packetInfo still holds the previous frame's parameters, so a mismatch
						// flushes the frames buffered under the old settings before this one is
						// added.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
							packetBuffer.flush(stream, spec);
						
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(data.length+paddingBytes.length);
						packetBuffer.add(data, 0, data.length);
						packetBuffer.add(paddingBytes, 0, paddingBytes.length);
						packetBuffer.inc();
						// Once frameBufferCount frames are buffered, they are sent as one packet.
						if (packetBuffer.count >= frameBufferCount)
							packetBuffer.flush(stream, spec);
							
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// Unbatched mode sends each frame with its own timecode delta, the header
						// bytes first and the padding last.
						stream.setAudioTC(timeDiff,firstFrame);
						stream.setAudioSize(data.length + spec.length + paddingBytes.length);
						stream.startAudioPacket();
						stream.addAudioData(spec,0, spec.length);
						stream.addAudioData(data,0, data.length);
						stream.addAudioData(paddingBytes,0, paddingBytes.length);
					}
					
					firstFrame = false;
				}
			}
		}
		
		/**
		 * Trims the stream under lock only when a stream is attached.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}
		}
	}
	
	/**
	 * Runs on the vhost thread pool until it connects, finds the URL gone, or fails. Every exit
	 * path clears the reconnecting flag so scheduleReconnect can start another.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver owner = null;
		
		public Reconnector(ShoutCastReceiver owner)
		{
			this.owner = owner;
		}
		
		public void run()
		{
			try
			{
				// Resetting the decoder state and timecodes first means the new connection's audio
				// starts again from timecode zero.
				resetStream();
				resetStreamTimecodes();
				
				setStreamRunning(false);
				
				while(true)
				{
					long curTime = System.currentTimeMillis();
					// Each round waits at least 100 ms, even when getReconnectDelay returns less.
					int delay = Math.max(getReconnectDelay(curTime), 100);
					
					WMSLoggerFactory.getLogger(null).debug(
							Base64.endsWith(
									"",
									77-13)+delay);
					
					if(delay > 0)
						Thread.sleep(delay);
					
					synchronized(reconnectLock)
					{
						// While the watchdog is running, this round is skipped and the loop sleeps
						// again.
						if (watchdogActive)
							continue;
					}
					
					// If stream is no longer enabled, don't reconnect
					boolean enabled = getMediaCasterStreamItem().isValid();
					long now = System.currentTimeMillis();
					setConnectLastAttempt(now);
					
					// Resets the stall timeout before each attempt so the watchdog does not count
					// the reconnect time as a stall.
					resetStreamTimeout();
						
					synchronized(lock)
					{
						// Stops retrying once closeStream cleared the URL, the alias did not
						// resolve, or the stream item is no longer valid.
						if (primaryUrl == null ||
							!urlResolved ||
							!enabled)
						{
							synchronized(reconnectLock)
							{
								reconnecting = false;
							}
							return;
						}
							
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						
						IoSession session = openConnection();
						if (session != null)
						{
							setConnectLastSuccess(now);
							addSession(session);
							// The flag is cleared before the success notification, so a session
							// closing right away can schedule a new reconnect.
							synchronized(reconnectLock)
							{
								reconnecting = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							return;
						}
						else
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
					}
				}	
			}
			catch(Exception e)
			{
				synchronized(reconnectLock)
				{
					reconnecting = false;
				}
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(
						Base64.endsWith(
								"",
								37*13)+e.toString());
			}
		}		
	}
	
	
	/**
	 * Supplies new players with the header packet and the newest cached metadata packet that is
	 * not later than clientId, then trims the cache from the front.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public MetaDataProvider()
		{
			
		}
		
		public void onStreamStart(List cache, long clientId)
		{
			// Read through the AtomicReference, outside lock.
			AMFPacket packet = headerPacket.get();
			if (packet != null)
				cache.add(packet);
			
			synchronized(lock)
			{
				AMFPacket metaDataPacket = null;
				long metaDataTC = -1;
				
				for(AMFPacket cachedPacket : metaDataPackets)
				{
					// Relies on the cache being in ascending absolute timecode order and stops at
					// the first later packet.
					if (clientId < cachedPacket.getAbsTimecode())
						break;
					
					metaDataPacket = cachedPacket;
					metaDataTC = cachedPacket.getAbsTimecode();					
				}
				
				if (metaDataPacket != null)
				{
					cache.add(metaDataPacket);
					
					// Removes packets from the front while they are more than 10 minutes older
					// than clientId, stopping at the chosen packet. For example, packets at 0,
					// 300000 and 700000 with clientId 720000: 700000 is chosen, 0 (720000 ms old)
					// is removed, and 300000 (420000 ms old) stops the trim.
					Iterator<AMFPacket> iter = metaDataPackets.iterator();
					while(iter.hasNext())
					{
						AMFPacket cachedPacket = iter.next();
						long clientAgeMS = clientId - cachedPacket.getAbsTimecode();
						
						if (cachedPacket.getAbsTimecode() == metaDataTC || clientAgeMS <= 1000*60*10 ) // 10 minutes
							break;
						
						iter.remove();
					}				
				}
			}
		}
	}

	/**
	 * Appends at the end, so callers must add packets in ascending absolute timecode order for
	 * onStreamStart's search to stay correct.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			metaDataPackets.add(packet);
		}
	}
	
	/**
	 * Replaces the header packet until the next openConnection or onHeaderData overwrites it.
	 */
	public void setHeaderMetaDataPacket(AMFPacket header)
	{
		synchronized(lock)
		{
			headerPacket.set(header);
		}
	}
}
