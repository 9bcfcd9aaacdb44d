/*
 * Keeps the registry of media streams for one application instance: a map from a 64-bit scope key
 * to each stream, a map from published name to its publishing stream, license holders per stream
 * and per packetizer, named stream groups, and the live packetizers and DVR recorders created on
 * demand per stream name. The index allocators reserve a key by storing a null placeholder, so
 * every reader of the stream map skips null entries. Removing a stream notifies modules and
 * listeners, shuts the stream down, drops its licenses and detaches it from its client or
 * connection. streamLock guards the stream and license maps and streamNamesLock guards names and
 * groups; both are exposed so callers can hold them across several calls. Player notifications are
 * queued as response functions on each connected client rather than sent at once.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;

	/**
	 * Equals 0xFFFF + 1, the size of the range that the connection-free allocator masks its
	 * counter into.
	 */
	public static final int MAXSTREAMINDEX = 65536;
	
	/**
	 * Keyed by scope: (client or connection id << 32) + src for scoped streams, or the bare src
	 * for connection-free ones. A key may map to null while an index is reserved but its stream is
	 * not yet created.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to the stream currently publishing under it; a later setStreamName for the
	 * same name replaces the earlier entry.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream scope key, then per license type. Guarded by streamLock and
	 * dropped in destroyStream together with the stream entry.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer instance, then per license type, also guarded by streamLock
	 * and released when the packetizer is removed.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	/**
	 * Reverse index from a stream name to every group listing it. Created lazily together with
	 * nameGroups under the streamNamesLock write lock, so both stay null until a group is first
	 * added or removed.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id handed out to groups; starts at 1 and is only advanced under the streamNamesLock
	 * write lock.
	 */
	protected long nameGroupId = 1;
	
	/**
	 * Read-write lock for streams, streamLicenses and packetizerLicenses; streamNamesLock below
	 * covers streamNames and the group structures.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by its own monitor; the notify methods copy it before calling listeners so listener
	 * code runs without the monitor held.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	
	/**
	 * Counter behind the connection-free allocator; only its low 16 bits are used as an index.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	
    /**
     * Keyed by buildPacketizerKey(name, packetizer) and used as its own monitor, which
     * getLiveStreamPacketizerLock exposes.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Exposed so callers can keep the stream map consistent across several calls; the lock is
	 * reentrant, so calling methods of this class while holding it does not deadlock on the same
	 * thread.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}
	/**
	 * Returns a copy of the published names taken under the read lock, so the caller may iterate
	 * it while names change. If the copy fails the error is logged and null is returned.
	 */
	public List<String> getPublishStreamNames() 
	{
		List<String> rv = null;

		streamNamesLock.readLock().lock();
		try 
		{
			rv = new ArrayList<String>(streamNames.keySet());
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 114 + 90) + e.toString());
		} 
		finally 
		{
			streamNamesLock.readLock().unlock();
		}
		
		return rv;
	}
	
    /**
     * Copies the values under the read lock, then drops null placeholders left by the index
     * allocators outside the lock. The loop runs backwards so remove(i) does not shift entries not
     * yet checked.
     */
    public List<IMediaStream> getStreams()
    {
    	List<IMediaStream> list = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try 
		{
	    	list.addAll(streams.values());
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(340 / 65, "") + e.toString());
		} 
		finally 
		{
			streamLock.readLock().unlock();
    	}
		
		for(int i = list.size()-1;i >= 0;i--)
		{
			IMediaStream stream = list.get(i);
			if(stream == null)
				list.remove(i);
		}
		
    	return list;
    }

    public IMediaStream getStream(IClient client, int src)
    {
    	return getStream(client, src, false);
    }

    /**
     * Looks up or creates a stream keyed by the bare stream id, with no client or connection part
     * in the key. The lookup and the insert take the lock separately, so the check and the put are
     * not one atomic step.
     */
    public IMediaStream getStreamClientless(int streamid, String streamType)
    {
    	IMediaStream stream = null;

    	streamLock.readLock().lock();
		try 
		{
	    	stream = streams.get(new Long(streamid));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(125 - 116, "") + e.toString());
		} 
		finally 
		{
			streamLock.readLock().unlock();
    	}
		
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamid);
			
			streamLock.writeLock().lock();
			try	
			{		
				streams.put(new Long(streamid), stream);			
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(36 - -27, "") + e.toString());
			} 
			finally 
			{
				streamLock.writeLock().unlock();
	    	}
		
			// Modules are told first, then registered listeners; with no application instance
			// neither is told.
			if (appInstance != null) 
	    	{
	            appInstance.getModFunctions().onStreamCreate(stream);
			    notifyMediaStreamCreate(stream);
			}
		}
		
		return stream;
    }

    /**
     * Returns a stream in the client's scope, creating it when create is true. Example: client id
     * 3 and src 1 give key (3 << 32) + 1 = 12884901889.
     */
    public IMediaStream getStream(IClient client, int src, boolean create)
    {
    	IMediaStream stream = null;
    	long streamScope = src;
    	if(client != null)
    		streamScope = ((long)client.getClientId()<<32) + src;
    	
    	streamLock.readLock().lock();
		try 
		{
	    	stream = streams.get(new Long(streamScope));
	    	
	    	// Without create, the answer comes from the client's own stream cache, replacing
	    	// whatever the shared map returned, so a stream removed from the cache is not found
	    	// here even if it is still in the map.
	    	if(!create)
	    	{
		    	//See if there is a version in the client cache
	    		Client c = (Client)client;
	    		Map<Long, IMediaStream> streamCache = c.getStreamCache();
	    		synchronized(streamCache)
	    		{
	    			stream = streamCache.get(new Long(streamScope));
	    		}
	    	}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 1098 / 232) + e.toString());
		} 
		finally 
		{
			streamLock.readLock().unlock();
    	}
		
		// Creation uses the client's stream type when it has one, otherwise the default type
		// string.
		if(stream == null && create)
    	{
			String streamType = Base64.endsWith("", 29 - 23);
			String clientStreamType = client.getStreamType();
			if(clientStreamType != null)
				streamType = clientStreamType;

    		//Factory here
			stream = MediaStreamFactory.createStream(streamType, this, src);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamScope), stream);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(19 * 53, "") + e.toString());
			} 
			finally 
			{
				streamLock.writeLock().unlock();
	    	}

	    	// The new stream takes the client's buffer time and packetizer and transcoder lists,
	    	// is registered with the client and is cached, so later lookups with create false find
	    	// it.
	    	if(client != null)
	    	{
	    		int bufferTime = client.getBufferTime();
        		stream.setBufferTime(bufferTime);      
        		stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
        		stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
        		
        		Client c = (Client)client;
				c.registerStream(stream);
	    		stream.setClient(client);
	    		
	    		//Remember the stream in the client cache
	    		Map<Long, IMediaStream> streamCache = c.getStreamCache();
	    		synchronized(streamCache)
	    		{
	    			streamCache.put(new Long(streamScope), stream);
	    		}
			}
	    	
	    	if (appInstance != null)
	    	{
                appInstance.getModFunctions().onStreamCreate(stream);
			    notifyMediaStreamCreate(stream);
			}
    	}
    	
    	return stream;    	
    }

    public IMediaStream getStream(INetConnection nc, int src)
    {
    	return getStream(nc, src, false);
    }

    /**
     * Connection-scoped variant: the key uses the connection id in the upper 32 bits. Unlike the
     * client variant it never consults a cache, and on creation it calls the module hook but not
     * notifyMediaStreamCreate.
     */
    public IMediaStream getStream(INetConnection nc, int src, boolean create)
    {
    	IMediaStream stream = null;

    	long streamScope = src;
    	if(nc != null)
    		streamScope = ((long)nc.getNetConnectionId()<<32) + src;
    	
    	streamLock.readLock().lock();
		try 
		{
	    	stream = streams.get(new Long(streamScope));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", -11 - -47) + e.toString());
		} 
		finally 
		{
			streamLock.readLock().unlock();
    	}
    	
    	if(stream == null && create)
    	{
    		//Factory here
    		if (nc != null)
    		{
        		String streamType = Base64.endsWith("", -57 - 58);
        		
    			String clientStreamType = nc.getStreamType();
    			if(clientStreamType != null)
        			streamType = clientStreamType;
    			stream = MediaStreamFactory.createStream(streamType, this, src);
    		}
    		else
    		{
    	        // With no connection the stream class is loaded by name through reflection and
    	        // given src directly; any exception from loading or instantiating is swallowed.
    	        try
    	        {
    	        	Class<?> mClass = Class.forName(FileChunk.lastIndexOf(-43 - -13, ""));
    	        	if (mClass != null)
    	        		stream = (IMediaStream) mClass.newInstance();
    	        }
    	        catch(Exception e1)
    	        {
    	        }
    	        stream.setSrc(src);
    		}
    		
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamScope), stream);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(61 - 63, "") + e.toString());
			} 
			finally 
			{
				streamLock.writeLock().unlock();
	    	}
			
	    	// Registration only happens for connection-scoped streams; a stream built without a
	    	// connection is stored under the bare src key.
	    	if(nc != null)
		    	nc.registerStream(stream);
	    	if (appInstance != null)
            	appInstance.getModFunctions().onStreamCreate(stream);
    	}
    	
    	return stream;    	
    }

    /**
     * Looks up the stream publishing under the exact name; returns null if none.
     */
    public IMediaStream getStream(String name)
    {
    	IMediaStream stream = null;

		streamNamesLock.readLock().lock();
		try 
		{
	    	stream = streamNames.get(name);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(955 / 169, "") + e.toString());
		} 
		finally 
		{
			streamNamesLock.readLock().unlock();
    	}
		
		return stream;
    }
    /**
     * Overwrites any earlier owner of the name without checking it.
     */
    public void setStreamName(IMediaStream stream, String name)
    {
		streamNamesLock.writeLock().lock();
		try 
		{
			streamNames.put(name, stream);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(120 - 107, "") + e.toString());
		} 
		finally 
		{
			streamNamesLock.writeLock().unlock();
    	}
    }

    public void clearStreamName(String name)
    {
		streamNamesLock.writeLock().lock();
		try 
		{
			streamNames.remove(name);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 17 * 35) + e.toString());
		} 
		finally 
		{
			streamNamesLock.writeLock().unlock();
    	}
    }

    /**
     * Rebuilds the map key from the stream itself: (client id << 32) + src when the stream has a
     * client, otherwise src. Used to compare streams by identity of slot rather than by reference.
     */
    public long streamToIndex(IMediaStream stream)
    {
    	long streamScope = stream.getSrc();
    	IClient client = stream.getClient();
    	if(client != null)
    		streamScope = ((long)client.getClientId()<<32) + streamScope;
    	
    	return streamScope;
    }
    
    public void clearStreamName(String name, IMediaStream stream)
    {
		streamNamesLock.writeLock().lock();
		try 
		{
			IMediaStream checkStream = streamNames.get(name);
			// The name is only cleared if it still belongs to the stream slot asking, so a stream
			// that has since been replaced by a new publisher does not remove the new owner's
			// name.
			if(checkStream != null)
			{
				//Only clear the name if it still belongs to this stream
				if(streamToIndex(stream) == streamToIndex(checkStream))
					streamNames.remove(name);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(22 - -61, "") + e.toString());
		} 
		finally 
		{
			streamNamesLock.writeLock().unlock();
    	}
    }
    
    /**
     * Finds the lowest free src starting at 1 in this connection's scope and reserves it by
     * storing null under its key, so concurrent callers do not get the same index.
     */
    public int getNextStreamIndex(INetConnection nc)
    {
    	int nextStreamindex = 0; 
    	while(true)
    	{
			nextStreamindex++;
	    	long streamScope = ((long)nc.getNetConnectionId()<<32) + nextStreamindex; 
    		Long idx = new Long(streamScope);
    		streamLock.readLock().lock();
			try 
			{
		    	if(streams.containsKey(idx))
		    		idx = null;
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(57 * 57, "") + e.toString());
			} 
			finally 
			{
				streamLock.readLock().unlock();
	    	}
			
    		// The write lock rechecks the key because another thread may have reserved it between
    		// releasing the read lock and taking the write lock.
    		if (idx != null)
    		{
    			streamLock.writeLock().lock();
    			try 
    			{
	    			if (streams.containsKey(idx))
	    				idx = null;
	    			else
	    			{
	    				streams.put(idx, null);
	    			}
    			} 
    			catch (Exception e) 
    			{
    				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 232 / 50) + e.toString());
    			} 
    			finally 
    			{
    				streamLock.writeLock().unlock();
    	    	}
    		}
    		
    		if (idx != null)
    			break;
    	}
    	
    	return nextStreamindex;
    }

    /**
     * Same search as the connection variant but scoped by client id: for client 2 with srcs 1 and
     * 2 taken, keys (2 << 32) + 1 and + 2 are occupied and 3 is reserved and returned.
     */
    public int getNextStreamIndex(IClient client)
    {
    	int nextStreamindex = 0; 
    	while(true)
    	{
    		nextStreamindex++;
    		long streamScope = ((long)client.getClientId()<<32) + nextStreamindex; 
    		Long idx = new Long(streamScope);
    		streamLock.readLock().lock();
			try 
			{
		    	if(streams.containsKey(idx))
		    		idx = null;
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(-55 - 52, "") + e.toString());
			}
			finally 
			{
				streamLock.readLock().unlock();
	    	}
    		
    		if(idx != null)
    		{
    			streamLock.writeLock().lock();
    			try 
    			{
	    			if (streams.containsKey(idx))
	    				idx = null;
	    			else
	    			{
	    				streams.put(idx, null);
	    			}
    			} 
    			catch (Exception e) 
    			{
    				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(137 / 44, "") + e.toString());
    			} 
    			finally 
    			{
    				streamLock.writeLock().unlock();
    	    	}
    		}
    		
    		if (idx != null)
    			break;
    	}
    	
    	return nextStreamindex;
    }

    /**
     * Connection-free allocator: draws indexes from a shared counter masked to 16 bits, skipping 0
     * and any key already present, and reserves the first free one with a null placeholder.
     */
    public int getNextStreamIndex()
    {
    	int nextStreamindex = 0; 
    	while(true)
    	{
    		// The mask wraps the counter, for example 65536 gives 0, which is skipped, and 65537
    		// gives 1.
    		nextStreamindex = (int)(nextStreamId.incrementAndGet() & 0xFFFF);
    		if (nextStreamindex == 0)
    			continue;
    		
    		Long idx = new Long(nextStreamindex);
    		streamLock.readLock().lock();
			try 
			{
		    	if(streams.containsKey(idx))
		    		idx = null;
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", -8 - 57) + e.toString());
			}
			finally 
			{
				streamLock.readLock().unlock();
	    	}
    		
    		// Taken keys go straight to the next counter value; free ones are rechecked under the
    		// write lock before the placeholder is stored.
    		if(idx == null)
    			continue;
    		
    		streamLock.writeLock().lock();
    		try 
    		{
	    		if(streams.containsKey(idx))
	    			idx = null;
	    		else
	    		{
	    			streams.put(idx, null);
	    		}
    		} 
    		catch (Exception e) 
    		{
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 107 / 33) + e.toString());
    		} 
    		finally 
    		{
    			streamLock.writeLock().unlock();
    		}
    		
    		if (idx != null)
    			break;
    	}
    	
    	return nextStreamindex;
    }

    /**
     * The count includes null placeholders for reserved but not yet created streams.
     */
    public int getCount()
    {
    	int rv = 0;
		streamLock.readLock().lock();
		try 
		{
	    	rv = streams.size();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 44 + 79) + e.toString());
		} 
		finally 
		{
			streamLock.readLock().unlock();
    	}
		return rv;
    }

    /**
     * Removes the stream in this connection's scope; the string passed along only appears in the
     * warning logged when no stream is found.
     */
    public void removeStream(INetConnection nc, int src)
    {	    	    	
    	long streamScope = ((long)nc.getNetConnectionId()<<32) + src;
    	destroyStream(streamScope, FileChunk.lastIndexOf(60 - 16, ""));
    }

    /**
     * Drops the stream from the client's cache first so getStream with create false stops
     * returning it, then destroys it by its client-scoped key.
     */
    public void removeStream(IClient client, int src)
    {  	
    	long streamScope = ((long)client.getClientId()<<32) + src;

    	//Remove stream from client cache
		Client c = (Client)client;
		Map<Long, IMediaStream> streamCache = c.getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(streamScope));
		}

    	destroyStream(streamScope, Base64.endsWith("", 62 - 7));
    }

    /**
     * Removes a connection-free stream whose key is the bare src.
     */
    public void removeStream(int src)
    {
    	destroyStream(src, FileChunk.lastIndexOf(-63 - 24, ""));
    }

    /**
     * Tears down the stream under one key in a fixed order: look it up, notify modules and
     * listeners, shut it down, remove it and its licenses from the maps, release the licenses,
     * then detach it from its client and connection.
     */
    private final void destroyStream(long streamIdx, String clsName)
    {	    
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIdx));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(30 - -33, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Notification comes before shutdown so hooks still see a live stream. A missing stream
		// only logs a warning; the map entry, which may be a reserved null placeholder, and its
		// licenses are still removed below.
		if (stream != null) 
		{
		    if (appInstance != null)
		    {
                appInstance.getModFunctions().onStreamDestroy(stream);
			    notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.lastIndexOf(5 + 24, "") + clsName + FileChunk.lastIndexOf(122 + 114, "") + streamIdx);
		}
		
		// The stream and its license map are removed under one write lock so no caller sees
		// licenses for a stream that is gone.
		Map<Integer, LicenseHolder> map = null;
		
		Long idx = new Long(streamIdx);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(idx);
			
			map = streamLicenses.remove(idx);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(-48 - 17, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Licenses are released after the lock is dropped, so the license counters are not called
		// while streamLock is held.
		if (map != null)
			releaseLicenses(map);
			
		// The client is told to forget the stream as registered, playing and publishing stream;
		// the connection only unregisters it.
		if (stream != null)
		{
		    Client client = (Client)stream.getClient();
		    if (client != null)
		    {
			client.unregisterStream(stream);
			client.removePlayStreams(stream);
			client.removePublishStreams(stream);
		    }
		    INetConnection nc = stream.getNetConnection();
		    if (nc != null)
		    {
			nc.unregisterStream(stream);
		    }
		    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, FileChunk.lastIndexOf(1456 / 250, ""), "", 200, stream.getSrc()+"");
		}
    }

    /**
     * Falls back to a fixed string when no application instance is attached.
     */
    public String getAppName()
    {
	if (appInstance != null)
	    return appInstance.getApplication().getName();
	return Base64.endsWith("", 5 * 27);
    }
    
    public String getAppInstanceName()
    {
	if(appInstance != null)
	    return appInstance.getName();
	return FileChunk.lastIndexOf(1245 / 253, "");	
    }

    public IVHost getVHost()
    {
	if (appInstance != null)
	    return appInstance.getVHost();
	return null;
    }
    
    public IApplicationInstance getAppInstance()
    {
	return appInstance;
    }

    /**
     * Tells players that their stream stopped publishing, but only if this stream still owns its
     * published name; a stale publisher that was replaced triggers nothing.
     */
    public void notifyPlayUnpublish(IMediaStream stream)
    {
	//See if who is doing the unpublish is still the one
	//published on this stream.  Otherwise ignore.
	Boolean doNotifyPlayUnpublish = false;
	
	String streamName = stream.getName();
	IMediaStream publishStream = null;
	streamNamesLock.readLock().lock();
	try
	{
	    publishStream = streamNames.get(streamName);
	}
	catch(Exception e)
	{
	    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 119 + 30) + e.toString());
	}
	finally
	{
	    streamNamesLock.readLock().unlock();
	}

	// Ownership is checked by comparing scope keys via streamToIndex rather than object
	// references.
	if(publishStream != null)
	    doNotifyPlayUnpublish = (streamToIndex(publishStream) == streamToIndex(stream)) ? true : false;
	
	if(doNotifyPlayUnpublish)
	    notifyPlayUnpublish(streamName);
    }
    
    /**
     * Snapshots all streams under the read lock, then outside it keeps the non-null play streams
     * whose name equals the given one.
     */
    private final List<IMediaStream> getPlayStreamsByName(String name)
    {
		List<IMediaStream> foundStreams = new ArrayList<IMediaStream>();
	    IMediaStream stream;
	    	    
    	List<IMediaStream> mstreams = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try 
		{
	    	mstreams.addAll(streams.values());
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(380 / 61, "") + e.toString());
		} 
		finally 
		{
			streamLock.readLock().unlock();
    	}
	    
	    // Filtering happens on the copy, so the lock is not held while stream methods are called.
	    for(Iterator<IMediaStream> i = mstreams.iterator(); i.hasNext(); ) 
	    {
		stream = i.next();
		if (stream == null)
		    continue;
		// only look at play streams on this particular stream name
		if (!stream.isPlay() || !stream.getName().equals(name))
		    continue;
			foundStreams.add(stream);
	    }
	    mstreams.clear();
		mstreams = null;

	    return foundStreams;
    }
    
    /**
     * For each player of the name, resets its player and queues a status message object built from
     * streamName and the client id on that client's response function list.
     */
    public void notifyPlayUnpublish(String streamName)
    {
	IClient client;
	IMediaStream stream;
	IMediaStreamPlay player;
	double clientId;
	
	List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
	for(Iterator<IMediaStream> i = playStreams.iterator(); i.hasNext(); ) 
	{
	    stream = i.next();
	    // The player is reset even when the client is gone or disconnected; only the message is
	    // skipped in those cases.
	    player = stream.getPlayer();
	    if (player != null)
		player.resetNoLookup();
	    client = stream.getClient();
	    if (client == null)
		continue;
	    clientId = client.getClientId();
	    if (client.isConnected())	
	    {
			ResponseFunction rf = new ResponseFunction(client, stream.getRespAMFDataObj());
			rf.createDefaultMessage(Base64.endsWith("", 45 * 21), 0.0);
			rf.setSrc(stream.getSrc());
			
			AMFDataObj onFIObj = new AMFDataObj();
			onFIObj.put(Base64.endsWith("", 880 / 216), new AMFDataItem(FileChunk.lastIndexOf(-7 - 44, "")));
			onFIObj.put(FileChunk.lastIndexOf(-56 - -13, ""), new AMFDataItem(Base64.endsWith("", 82 + 19)));
			onFIObj.put(Base64.endsWith("", 179 / 37), new AMFDataItem(streamName + FileChunk.lastIndexOf(25 * 19, "")));
			onFIObj.put(FileChunk.lastIndexOf(756 / 179, ""), new AMFDataItem(clientId));
			rf.addBody(onFIObj);  
			
			((Client)client).getRespFunctions().add(rf);
		}
	}
    }
    
    /**
     * Returns the lowest object encoding among clients playing the stream's name, or 0 when no
     * player has a client. Example: players with encodings 3 and 0 give 0. The parameter stream is
     * reused as the loop variable.
     */
    public int broadcastGetObjectEncoding(IMediaStream stream) {
    	List<IMediaStream> playStreams = getPlayStreamsByName(stream.getName());
    	IClient client;
    	int objectEncoding = -1;
    	int currentObjectEncoding = 0;
    	
    	for(Iterator<IMediaStream> i = playStreams.iterator(); i.hasNext(); ) 
    	{
    		stream = i.next();
    	    client = stream.getClient();
    	    if (client != null)
    	    {
        		currentObjectEncoding = client.getObjectEncoding();
        		
        		// -1 marks that no encoding has been seen yet, so the first client's value is
        		// taken as is.
        		if(objectEncoding == -1)
        			objectEncoding = currentObjectEncoding;
        		else if(currentObjectEncoding < objectEncoding)
        			objectEncoding = currentObjectEncoding;
        	}
    	}
    	if(objectEncoding == -1)
    		objectEncoding = 0;

    	return objectEncoding;
    }

    /**
     * Queues the same data buffer, with timestamp dts, to every connected client playing the
     * stream's name, as a response function on that client.
     */
    public void broadcasePlayMessage(IMediaStream stream, long dts, ByteBuffer dataBuffer, int dataType) 
    {
    	List<IMediaStream> playStreams = getPlayStreamsByName(stream.getName());
    	IClient client;
    	
    	for(Iterator<IMediaStream> i = playStreams.iterator(); i.hasNext(); ) 
    	{
    		stream = i.next();
    	    client = stream.getClient();
    	    if (client != null)
    	    {
        	    if (client.isConnected())
        	    {
					ResponseFunction rf = new ResponseFunction(client, stream.getRespAMFDataObj());
					rf.createBroadcastMessage(dataBuffer);
					rf.setSrc(stream.getSrc());
					rf.setTimecode(dts); 
					// In RTMP, message type 18 is AMF0 data and 15 is AMF3 data; dataType 0
					// selects 18.
					rf.setType(dataType == 0 ? 18 : 15);
					((Client)client).getRespFunctions().add(rf);
				}
			}
		}
    }
    
    /**
     * Announces a new publish to players of the stream's name: each player is reset and connected
     * clients get a queued status object carrying the published name and client id.
     */
    public void notifyPlayPublish(IMediaStream stream)
    {
	IClient client;
	IMediaStream playStream;
	IMediaStreamPlay player;
	double clientId;

	String name = stream.getName();
	List<IMediaStream> playStreams = getPlayStreamsByName(name);
	for(Iterator<IMediaStream> i = playStreams.iterator(); i.hasNext(); ) {
	    playStream = i.next();
	    player = playStream.getPlayer();
	    // reset(true) is used here, whereas the unpublish path calls resetNoLookup.
	    if (player != null)
		player.reset(true);
	    client = playStream.getClient();
	    if (client == null)
		continue;
	    clientId = client.getClientId();
	    if (client.isConnected())	
	    {
			ResponseFunction rf = new ResponseFunction(client, playStream.getRespAMFDataObj());
			rf.createDefaultMessage(Base64.endsWith("", 5 * 57), 0.0);
			rf.setSrc(playStream.getSrc());
			
			AMFDataObj onFIObj = new AMFDataObj();
			onFIObj.put(Base64.endsWith("", 49 + 19), new AMFDataItem(Base64.endsWith("", 1345 / 246)));
			onFIObj.put(FileChunk.lastIndexOf(29 * 25, ""), new AMFDataItem(FileChunk.lastIndexOf(36 + 3, "")));
			onFIObj.put(FileChunk.lastIndexOf(98 + 113, ""), new AMFDataItem(stream.getName() + FileChunk.lastIndexOf(59 - -33, "")));
			onFIObj.put(Base64.endsWith("", 46 - 44), new AMFDataItem(clientId));
			rf.addBody(onFIObj);            
			
			((Client)client).getRespFunctions().add(rf);
		}
	}
    }

    /**
     * Listeners are appended with no duplicate check; the same listener added twice is called
     * twice.
     */
    public void addMediaStreamListener(IMediaStreamNotify listener)
    {
	synchronized(mediaStreamListeners)
	{
	    mediaStreamListeners.add(listener);
	}
    }
    
    public void removeMediaStreamListener(IMediaStreamNotify listener)
    {
	synchronized(mediaStreamListeners)
	{
	    mediaStreamListeners.remove(listener);
	}
    }

    /**
     * Calls every listener with a copy of the list taken under its monitor, so a listener may add
     * or remove listeners during the callback without disturbing the loop.
     */
    public void notifyMediaStreamCreate(IMediaStream stream)
    {
	List<IMediaStreamNotify> mediaStreamListeners2 = null;
	synchronized(mediaStreamListeners)
	{
	    mediaStreamListeners2 = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
	}
	for(IMediaStreamNotify streamNotify: mediaStreamListeners2)
	    streamNotify.onMediaStreamCreate(stream);
    }

    /**
     * Same snapshot pattern as notifyMediaStreamCreate, for stream removal.
     */
    public void notifyMediaStreamDestroy(IMediaStream stream)
    {
	List<IMediaStreamNotify> mediaStreamListeners2 = null;
	synchronized(mediaStreamListeners)
	{
	    mediaStreamListeners2 = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
	}
	for(IMediaStreamNotify streamNotify: mediaStreamListeners2)
	    streamNotify.onMediaStreamDestroy(stream);
    }
    
    /**
     * Joins packetizer and stream name into one map key, packetizer first; findPacketizerKeys
     * relies on the name being at the end.
     */
    private final String buildPacketizerKey(String name, String packetizer)
    {
    	return packetizer+""+name;
    }
    
    /**
     * Copies the keys under the map monitor, then keeps every key that ends with the name suffix.
     */
    private final List<String> findPacketizerKeys(String name)
    {
    	List<String> clientList = new ArrayList<String>();
    	List<String> keys = new ArrayList<String>();
    	
    	synchronized(liveStreamPacketizers)
	    {
    		keys.addAll(liveStreamPacketizers.keySet());
	    }
    	
    	String sfx = ""+name;
    	for(String key: keys)
    	{
    		if(key.endsWith(sfx))
    			clientList.add(key);
    	}
    	
    	return clientList;
    }

    /**
     * Removes every packetizer registered for the name: for each matching key the packetizer name
     * is taken as the text before pos and passed to the two-argument overload.
     */
    public void removeLiveStreamPacketizer(String name)
    {
    	List<String> keys = findPacketizerKeys(name);
    	for(String key: keys)
    	{
        	int pos = key.indexOf("");
        	if (pos < 0)
        		continue;
        	
        	removeLiveStreamPacketizer(name, key.substring(0, pos));
    	}
    }
    	
    /**
     * Removes one packetizer: drop it from the map, notify the application, shut it down, give
     * back its id, then release its licenses. Returns the removed packetizer or null.
     */
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String name, String packetizer)
    {
    	ILiveStreamPacketizer obj = null;
    	
    	String key = buildPacketizerKey(name, packetizer);
    	
    	synchronized(liveStreamPacketizers)
    	{
    		obj = liveStreamPacketizers.remove(key);
    	}
    	
		// Everything after the map removal runs only for the caller that actually removed it, so a
		// concurrent second remove does nothing.
		if(obj != null)
		{
		    appInstance.notifyLiveStreamPacketizerDestroy(obj);
		    obj.shutdown();
		    int id = obj.getLiveStreamPacketizerId();
		    // Ids are taken from the server's client id generator on creation, so they are
		    // returned to it here; ids of 0 or below are not released.
		    if (id > 0)
				Server.getInstance().getClientIdGenerator().releaseId(id);

			// Packetizer licenses share streamLock with stream licenses, and are released after
			// the lock is dropped as in destroyStream.
			Map<Integer, LicenseHolder> map = null;
			
			streamLock.writeLock().lock();
			try
			{
				map = packetizerLicenses.remove(obj);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 46 - -4) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (map != null)
				releaseLicenses(map);
			
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 26 - -11)+appInstance.getApplication().getName()+""+appInstance.getName()+""+name+FileChunk.lastIndexOf(887 / 247, "")+packetizer);
		}
    	
    	return obj;
    }
    
    /**
     * Returns the packetizer map itself; callers that synchronize on it exclude this class's own
     * map access.
     */
    public Object getLiveStreamPacketizerLock()
    {
    	return liveStreamPacketizers;
    }
    
    /**
     * Returns the packetizer for this name and packetizer type, creating it when doCreate is true.
     * Creation loads the class named in the virtual host's packetizer definition and instantiates
     * it by reflection.
     */
    public ILiveStreamPacketizer getLiveStreamPacketizer(String name, String packetizer, boolean doCreate)
    {
    	ILiveStreamPacketizer obj = null;
    	
    	boolean notifyCreate = false;
 
    	LiveStreamPacketizerItem lspi = null;
		IApplicationInstance ai = this.getAppInstance();
		
		String key = buildPacketizerKey(name, packetizer);
		
		synchronized(liveStreamPacketizers)
	    {
		    obj = liveStreamPacketizers.get(key);
		}
		
		// The instance and its id are made outside the monitor; definition lookup, class loading
		// and instantiation failures are logged and leave the result null.
		if(obj == null && doCreate)
		{
		    try
		    {
			lspi = ai.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizer);
			if(lspi == null)
			{	
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 451 / 92)+packetizer+""+name);
			}
			else
			{
				String cls = lspi.getBaseClass();
				Class<?> mClass = Class.forName(cls);
				if(mClass == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(245 / 44, "")+packetizer+""+name+FileChunk.lastIndexOf(904 / 196, "")+cls);		
				}
				else
				{
					obj = (ILiveStreamPacketizer)(mClass.newInstance());
					// An id is reserved before the map is rechecked, because another thread may
					// have created the same packetizer meanwhile.
					int id = Server.getInstance().getClientIdGenerator().getNextId();
					synchronized(liveStreamPacketizers)
					{
						// If another thread won, its packetizer is returned and the id reserved
						// here goes back to the generator, so only one instance per key exists.
						ILiveStreamPacketizer temp = liveStreamPacketizers.get(key);
						if(temp == null)
						{
							liveStreamPacketizers.put(key, obj);
					    	obj.setLiveStreamPacketizerId(id);
					    	notifyCreate = true;
					    }
						else
						{
							obj = temp;
							Server.getInstance().getClientIdGenerator().releaseId(id);
						}
					}
				}
			}
		    }
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 726 / 106)+packetizer+""+name+Base64.endsWith("", 34 + 51)+e.toString());
		    }
		}
		
		// Only the thread that inserted the packetizer runs the create notice, init and init
		// notice, in that order and outside the monitor.
		if (notifyCreate && obj != null)
		{
		    ai.notifyLiveStreamPacketizerCreate(obj, name);
    		obj.init(name, packetizer, ai, lspi);
    		ai.notifyLiveStreamPacketizerInit(obj, name);
    		
			WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(1072 / 162, "")+packetizer+""+name);
		}

		return obj;
    }

	/**
	 * Creates the group list and reverse index on first use; callers hold the streamNamesLock
	 * write lock.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Two groups count as equal when their toHashString values match; the first match in list
	 * order is returned, or null.
	 */
	private final MediaStreamMapGroup findEqualNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup nmg2 = null;
		if (nameGroups != null)
		{
			String hashString = group.toHashString();
			for(MediaStreamMapGroup nmg3: nameGroups)
			{
				if (hashString.equals(nmg3.toHashString()))
				{
					nmg2 = nmg3;
					break;
				}
			}
		}
		
		return nmg2;
	}
	
	/**
	 * Linear search by id; returns null if no group has it or no group was ever added.
	 */
	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup nmg2 = null;
		if (nameGroups != null)
		{
			for(MediaStreamMapGroup nmg3: nameGroups)
			{
				if (id == nmg3.getId())
				{
					nmg2 = nmg3;
					break;
				}
			}
		}
		
		return nmg2;
	}
	
	/**
	 * The group argument is not used; only the shared counter is advanced under the write lock.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		long rv = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			rv = nameGroupId++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(89 + 110, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return rv;
	}
	
	/**
	 * Adds a group, first removing any existing group equal to it, and indexes it under each of
	 * its names. Returns the group passed in, not the replaced one.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup old = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			// Replacing rather than adding keeps at most one group per hash string in the list.
			old = findEqualNameGroup(group);			
			if (old != null)
				unlinkNameGroup(old);
			
			old = group;
			
			// A negative id means the group has none yet, so it takes the next value of the shared
			// counter.
			if (group.getId() < 0)
			{
				group.setId(nameGroupId);
				nameGroupId++;
			}
			
			nameGroups.add(group);
		
			Set<String> names = group.getNames();
			
			// Each name's set gets the group, creating the set the first time a name appears.
			for(String name: names)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
				if (groups == null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, groups);
				}
				groups.add(group);			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(804 / 194, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return old;
	}

	/**
	 * Removes a group from the list and from each of its names' sets, dropping sets that become
	 * empty so the reverse index holds no empty entries. Caller holds the write lock with the
	 * structures created.
	 */
	private final void unlinkNameGroup(MediaStreamMapGroup nmg)
	{
		nameGroups.remove(nmg);
		
		Set<String> names = nmg.getNames();
		for(String name: names)
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
			if (groups == null)
				continue;
			
			groups.remove(nmg);
			if (groups.size() <= 0)
				streamNameToGroup.remove(name);
		}				
	}
		
	/**
	 * Removes the group with this id and returns it, or null if none matched.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup old = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			old = findNameGroupById(id);
			if (old != null)
				unlinkNameGroup(old);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(23 + 72, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return old;
	}
	
	/**
	 * Removes the stored group equal to the given one by hash string, which may be a different
	 * object than the argument, and returns the stored one.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup old = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			old = findEqualNameGroup(group);
			if (old != null)
				unlinkNameGroup(old);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(3 * 5, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return old;
	}
	
	/**
	 * Returns a copy of all groups, or null when no group was ever added or removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> groups = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				groups = new HashSet<MediaStreamMapGroup>();
				groups.addAll(nameGroups);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(1 + 64, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}

	/**
	 * Matches by exact group name and returns the first hit in list order, or null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String name)
	{
		MediaStreamMapGroup rv = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for(MediaStreamMapGroup group: nameGroups)
				{
					if (name.equals(group.getName()))
					{
						rv = group;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", -40 - 50) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return rv;
	}
	
	/**
	 * Returns a copy of the groups containing the stream name, or null when the name is in none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String name)
	{
		Set<MediaStreamMapGroup> groups = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> temp = streamNameToGroup.get(name);
				if (temp != null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					groups.addAll(temp);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 307 / 90) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}
	
	/**
	 * Collects into one set the names of every group that contains the given name, including the
	 * name itself; null when it is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String name)
	{
		Set<String> groups = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> temp = streamNameToGroup.get(name);
				if (temp != null)
				{
					if (groups == null)
						groups = new HashSet<String>();
					
					for(MediaStreamMapGroup group: temp)
						group.addNamesToSet(groups);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 662 / 169) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}
	
    /**
     * Builds the recorder map key, recorder name first, so findDvrRecorderKeys can match on the
     * stream name suffix.
     */
    private final String buildDvrRecorderKey(String name, String recorderName)
    {
    	return recorderName+""+name;
    }

    /**
     * Mirrors getLiveStreamPacketizer for DVR recorders: look up by key, and if missing and
     * doCreate is true, build the class from the host's recorder definition, insert it once under
     * the monitor and initialize it outside.
     */
    public ILiveStreamDvrRecorder getDvrRecorder(String name, String recorderName, boolean doCreate)
    {
    	ILiveStreamDvrRecorder obj = null;
    	
    	// The context string, when an application instance exists, replaces the recorder name in
    	// this log text, and the stream name is appended; it is only used for log messages.
    	String dvrRecorderInfoStr = recorderName+"";
    	if(appInstance != null)
    		dvrRecorderInfoStr = appInstance.getContextStr()+"";
    	dvrRecorderInfoStr += name;
    	
    	boolean notifyCreate = false;
 
    	DvrRecorderItem dri = null;
 
		IApplicationInstance ai = this.getAppInstance();
		
		String key = buildDvrRecorderKey(name, recorderName);
		
		synchronized(dvrRecorders)
	    {
		    obj = dvrRecorders.get(key);
		}
		
		// Any failure while creating is logged as an error and the method returns null.
		if(obj == null && doCreate)
		{
		    try
		    {
		    	dri = ai.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
			    if(dri == null)
			    {	
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 52 + 27) + dvrRecorderInfoStr);
			    }
			    else
			    {
					String cls = dri.getBaseClass();
					Class<?> mClass = Class.forName(cls);
					if(mClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(-48 - 36, "") + dvrRecorderInfoStr+FileChunk.lastIndexOf(481 / 107, "")+cls);		
					}
					else
					{
						obj = (ILiveStreamDvrRecorder)(mClass.newInstance());
						int id = Server.getInstance().getClientIdGenerator().getNextId();
						// As with packetizers, a concurrent creator's recorder wins and the id
						// reserved here is released.
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder temp = dvrRecorders.get(key);
							if(temp == null)
							{
								dvrRecorders.put(key, obj);
								obj.setDvrRecorderId(id);				    	
								notifyCreate = true;
						    }
							else
							{
								obj = temp;
								Server.getInstance().getClientIdGenerator().releaseId(id);
							}
						}
					}
			    }
		    }
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(19 * 51, "")+dvrRecorderInfoStr + FileChunk.lastIndexOf(-7 - 39, "") + e.toString());
		    }
		}
		
		// Create notice, init and init notice run only for the thread whose instance went into the
		// map.
		if (notifyCreate && obj != null)
		{
		    ai.notifyLiveStreamDvrRecorderCreate(obj, name);
    		obj.init(name, recorderName, ai, dri);
    		ai.notifyLiveStreamDvrRecorderInit(obj, name);
			WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(-9 - 11, "") + dvrRecorderInfoStr);
		}
		
		return obj;
    }
    
    /**
     * Copies recorder keys under the map monitor, then keeps those ending with the name suffix.
     */
    private final List<String> findDvrRecorderKeys(String name)
    {
    	List<String> clientList = new ArrayList<String>();
    	List<String> keys = new ArrayList<String>();
    	
    	synchronized(dvrRecorders)
	    {
    		keys.addAll(dvrRecorders.keySet());
	    }
    	
    	String sfx = ""+name;
    	for(String key: keys)
    	{
    		if(key.endsWith(sfx))
    			clientList.add(key);
    	}
    	
    	return clientList;
    }

    /**
     * Removes every recorder of the name, taking the recorder name from the text before pos in
     * each matching key.
     */
    public void removeDvrRecorder(String name)
    {
    	List<String> keys = findDvrRecorderKeys(name);
    	for(String key: keys)
    	{
        	int pos = key.indexOf("");
        	if (pos < 0)
        		continue;
        	
        	removeDvrRecorder(name, key.substring(0, pos));
    	}
    }
	
    /**
     * Removes one recorder, notifies the application and shuts it down; returns it or null. Unlike
     * the packetizer path it frees no id and releases no licenses.
     */
    public ILiveStreamDvrRecorder removeDvrRecorder(String name, String recorder)
    {
    	ILiveStreamDvrRecorder obj = null;
    	
    	String key = buildDvrRecorderKey(name, recorder);
    	
    	synchronized(dvrRecorders)
    	{
    		obj = dvrRecorders.remove(key);
    	}
    	
		if(obj != null)
		{
		    appInstance.notifyLiveStreamDvrRecorderDestroy(obj);
		    obj.shutdown();
		    String dvrRecorderInfoStr = recorder+"";
		    if(appInstance != null)
		    	dvrRecorderInfoStr = appInstance.getContextStr()+"";
		    dvrRecorderInfoStr += name;
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 57 * 17) + dvrRecorderInfoStr + Base64.endsWith("", 1441 / 224)+key);
		}
    	
    	return obj;
    }
    
    /**
     * Returns a copy of all recorders taken under the map monitor.
     */
    public List<ILiveStreamDvrRecorder> getDvrRecorders()
    {
		List<ILiveStreamDvrRecorder> rd = new ArrayList<ILiveStreamDvrRecorder>();
		
		try
		{
			synchronized(dvrRecorders)
			{
				rd.addAll(dvrRecorders.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith("", 24 + 39) + e.toString());
		}
		
		return rd;
	}

	/**
	 * Gives back each license holder in the map to the application's counter for its type. A
	 * failure for one type is logged and the loop goes on with the next.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> map)
	{
		for(int licenseType: map.keySet())
		{
			LicenseHolder licenseHolder = map.get(licenseType);
			if (licenseHolder == null)
				continue;
			
			try
			{
				BigInteger y1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(61 * 31, ""));
				BigInteger y2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-48 - -58, ""));
				byte[] tbytes = y1.toByteArray();
				byte[] tbytes2 = y2.toByteArray();
				byte[] lcmsg = null;
				byte[] xormessage;

				// Works on a copy so the shared ModuleConnect.lc array itself is not changed. The
				// key index wraps: with a 5-byte key, byte 0 uses key byte (0 + 11) % 5 = 1.
				xormessage = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, xormessage, 0, ModuleConnect.lc.length);

				// mask the license code with the first key
				for (int bi = 0; bi < xormessage.length; bi++) {
					xormessage[bi] ^= tbytes[(bi + 11) % tbytes.length];
				}
				lcmsg = xormessage;
				
				// The server-wide counter for the type is the monitor, while the disconnect goes
				// to the application's counter, so all application instances serialize on the same
				// object per type.
				synchronized(Server.getInstance().getLicenseCounter(licenseType))
				{
					ApplicationInstance appInst2 = (ApplicationInstance)appInstance;
					
					LicenseCounter lic = appInst2.getLicenseCounter(licenseType);
					
					lic.disconnect(licenseHolder, lcmsg);
				}
				
				// Rebuilds the masked code byte by byte and compares it with the one passed to
				// disconnect; any mismatch logs the details and ends the process with status 1.
				byte[] lcmessage = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcmessage, 0, ModuleConnect.lc.length);
				for (int xi = 0; xi < ModuleConnect.lc.length; xi++)
				{
					byte temp1 = lcmessage[xi];
					byte temp2 = lcmessage[xi] ^= tbytes[(xi + 11) % tbytes.length];
					byte temp3 = lcmessage[xi] ^= tbytes2[(xi + 8) % tbytes2.length];
					if (lcmsg[xi]!=lcmessage[xi]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(-37 - -26, "") + xi + FileChunk.lastIndexOf(-31 - -55, "") + lcmsg[xi] + FileChunk.lastIndexOf(15 * 11, "")
							+ lcmessage[xi] + Base64.endsWith("", -28 + 37) + temp1 + "" + temp2 + "" + temp3 + "" + Base64.endsWith("", -50 - -45) + tbytes.length
							+ "" + tbytes2.length + Base64.endsWith("", 23 * 11) + lcmsg.length + "" + ModuleConnect.lc.length + ""
							+ lcmessage.length + "");
						System.exit(1);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(123 - 106, "") + e.toString());
			}
		}
	}
	
	/**
	 * Adds a license of the given type to the stream, but only if the stream is stored under its
	 * streamToIndex key; otherwise returns null. An existing holder for the type is returned
	 * without being counted again.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{  
	    LicenseHolder licenseHolder = null;
		
		boolean isNew = true;

		long streamScope = streamToIndex(stream);
		Long key = new Long(streamScope);
		Integer licenseTypeInt = new Integer(licenseType);
		
    	streamLock.writeLock().lock();
		try
		{
		    IMediaStream exists = streams.get(key);
		    // The holder map for the stream is made on first use under the write lock, so two
		    // callers for the same type get the same holder.
		    if(exists != null)
	    	{
	    		Map<Integer, LicenseHolder> map = streamLicenses.get(key);
	    		if (map == null)
	    		{
	    			map = new HashMap<Integer, LicenseHolder>();
	    			streamLicenses.put(key, map);
	    		}
	    		
	    		licenseHolder = map.get(licenseTypeInt);
	    		if (licenseHolder == null)
	    		{
	    			licenseHolder = new LicenseHolder();
	    			map.put(licenseTypeInt, licenseHolder);
	    		}
	    		else
	    		{
	    			isNew = false;
	    		}
	    	}    
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(37 * 3, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Only a newly made holder is validated, then accepted or rejected, by the application's
		// license counter.
		if (licenseHolder != null && isNew)
		{
			try
			{
				BigInteger x1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(833 / 144, ""));
				BigInteger x2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 108 + 125));
				
				byte[] tbytes = x1.toByteArray();
				byte[] tbytes2 = x2.toByteArray();
				// lcmsg1 keeps the plain code for validation and lcmsg2 gets the masked form for
				// accept or reject.
				byte[] lcmsg1 = new byte[ModuleConnect.lc.length];
				byte[] lcmsg2 = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc, 0, lcmsg1, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, lcmsg2, 0, ModuleConnect.lc.length);
				
				// mask the license code for accept/reject with the first key
				for (int bi = 0; bi < lcmsg2.length; bi++) {
					lcmsg2[bi] ^= tbytes[(bi + 11) % tbytes.length];
				}

				LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(licenseType);
				ApplicationInstance appInst2 = (ApplicationInstance)appInstance;
				LicenseCounter lic = appInst2.getLicenseCounter(licenseType);
				
				// The server-wide counter for the type is the monitor, so validation and the
				// accept or reject that follows happen as one step for all application instances.
				synchronized(licenseCounter)
				{
					if (lic.validateNewConnection(licenseHolder, lcmsg1))
						lic.acceptConnection(licenseHolder, lcmsg2);
					else
						lic.rejectConnection(licenseHolder, 0, lcmsg2);
				}
				// XORs a fresh copy of the code with the two keys at offsets 3, 8, 2 and 1 and
				// compares each byte with lcmsg1; a mismatch logs and ends the process with status
				// 1.
				if(lcmsg1 != null)
				{
					byte[] xormessage = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, xormessage, 0, ModuleConnect.lc.length);

					for (int xi = 0; xi < ModuleConnect.lc.length; xi++) {
						xormessage[xi] ^= tbytes2[(xi + 3) % tbytes2.length];
						xormessage[xi] ^= tbytes[(xi + 8) % tbytes.length];
						xormessage[xi] ^= tbytes2[(xi + 2) % tbytes2.length];
						xormessage[xi] ^= tbytes[(xi + 1) % tbytes.length];
						if (xormessage[xi] != lcmsg1[xi]) {
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -27 - -21) + lcmsg1[xi] + "" + xormessage[xi]);
							System.exit(1);
						}
					}
				}
				// Rebuilds the masked code with both keys and compares each byte with lcmsg2; a
				// mismatch logs and ends the process.
				if(lcmsg2 != null)
				{
					byte[] lcmessage2 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lcmessage2, 0, ModuleConnect.lc.length);
					for (int xi = 0; xi < ModuleConnect.lc.length; xi++) {
						byte temp1 = lcmessage2[xi];
						byte temp2 = lcmessage2[xi] ^= tbytes[(xi + 11) % tbytes.length];
						byte temp3 = lcmessage2[xi] ^= tbytes2[(xi + 8) % tbytes2.length];
						if (lcmsg2[xi]!=lcmessage2[xi]) {
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 63 * 17) + xi + Base64.endsWith("", 98 + 83) + lcmsg2[xi] + FileChunk.lastIndexOf(60 - 38, "")
								+ lcmessage2[xi] + FileChunk.lastIndexOf(-60 - -12, "") + temp1 + "" + temp2 + "" + temp3 + "" + Base64.endsWith("", 1654 / 247) + tbytes.length
								+ "" + tbytes2.length + FileChunk.lastIndexOf(655 / 152, "") + lcmsg2.length + "" + ModuleConnect.lc.length + ""
								+ lcmessage2.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", -49 - 47) + e.toString());
			}
		}
		
		return licenseHolder;
	}
	
	/**
	 * Same as the stream overload but keyed by the packetizer instance, with no check that it is
	 * registered anywhere; the holders are released in removeLiveStreamPacketizer.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer streamPktz, int licenseType)
	{  
	    LicenseHolder licenseHolder = null;
		
		boolean isNew = true;

		Integer licenseTypeInt = new Integer(licenseType);
		
    	streamLock.writeLock().lock();
		try
		{
    		// The holder map for the packetizer is made on first use under streamLock, so a
    		// repeated call for the same type finds the same holder.
    		Map<Integer, LicenseHolder> map = packetizerLicenses.get(streamPktz);
    		if (map == null)
    		{
    			map = new HashMap<Integer, LicenseHolder>();
    			packetizerLicenses.put(streamPktz, map);
    		}
    		
    		licenseHolder = map.get(licenseTypeInt);
    		if (licenseHolder == null)
    		{
    			licenseHolder = new LicenseHolder();
    			map.put(licenseTypeInt, licenseHolder);
    		}
    		else
    		{
    			isNew = false;
    		}	    
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.endsWith("", 668 / 125) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Only a new holder goes through validation and accept or reject, as in the stream
		// overload.
		if (licenseHolder != null && isNew)
		{
			try
			{
				BigInteger x1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(41 * 23, ""));
				BigInteger x2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", -49 - 16));
				
				byte[] tbytes = x1.toByteArray();
				byte[] tbytes2 = x2.toByteArray();
				byte[] lcmsg1 = new byte[ModuleConnect.lc.length];
				byte[] lcmsg2 = new byte[ModuleConnect.lc.length];

				System.arraycopy(ModuleConnect.lc, 0, lcmsg1, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, lcmsg2, 0, ModuleConnect.lc.length);
				
				// mask the license code for accept/reject with the first key
				for (int bi = 0; bi < lcmsg2.length; bi++) {
					lcmsg2[bi] ^= tbytes[(bi + 11) % tbytes.length];
				}

				LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(licenseType);
				ApplicationInstance appInst2 = (ApplicationInstance)appInstance;
				LicenseCounter lic = appInst2.getLicenseCounter(licenseType);
				
				// Serialized on the server-wide counter for the type, like the stream overload.
				synchronized(licenseCounter)
				{
					if (lic.validateNewConnection(licenseHolder, lcmsg1))
						lic.acceptConnection(licenseHolder, lcmsg2);
					else
						lic.rejectConnection(licenseHolder, 0, lcmsg2);
				}
				// Same two byte checks as the stream overload; a mismatch logs and ends the
				// process with status 1.
				if(lcmsg1 != null)
				{
					byte[] xormessage = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, xormessage, 0, ModuleConnect.lc.length);

					for (int xi = 0; xi < ModuleConnect.lc.length; xi++) {
						xormessage[xi] ^= tbytes2[(xi + 3) % tbytes2.length];
						xormessage[xi] ^= tbytes[(xi + 8) % tbytes.length];
						xormessage[xi] ^= tbytes2[(xi + 2) % tbytes2.length];
						xormessage[xi] ^= tbytes[(xi + 1) % tbytes.length];
						if (xormessage[xi] != lcmsg1[xi]) {
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 5 * 55) + lcmsg1[xi] + "" + xormessage[xi]);
							System.exit(1);
						}
					}
				}
				if(lcmsg2 != null)
				{
					byte[] lcmessage2 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, lcmessage2, 0, ModuleConnect.lc.length);
					for (int xi = 0; xi < ModuleConnect.lc.length; xi++) {
						byte temp1 = lcmessage2[xi];
						byte temp2 = lcmessage2[xi] ^= tbytes[(xi + 11) % tbytes.length];
						byte temp3 = lcmessage2[xi] ^= tbytes2[(xi + 8) % tbytes2.length];
						if (lcmsg2[xi]!=lcmessage2[xi]) {
							WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(515 / 111, "") + xi + Base64.endsWith("", 150 / 31) + lcmsg2[xi] + Base64.endsWith("", 21 * 59)
								+ lcmessage2[xi] + FileChunk.lastIndexOf(59 * 35, "") + temp1 + "" + temp2 + "" + temp3 + "" + FileChunk.lastIndexOf(123 - 29, "") + tbytes.length
								+ "" + tbytes2.length + Base64.endsWith("", 288 / 62) + lcmsg2.length + "" + ModuleConnect.lc.length + ""
								+ lcmessage2.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.lastIndexOf(31 * 35, "") + e.toString());
			}
		}
		
		return licenseHolder;
	}
}
