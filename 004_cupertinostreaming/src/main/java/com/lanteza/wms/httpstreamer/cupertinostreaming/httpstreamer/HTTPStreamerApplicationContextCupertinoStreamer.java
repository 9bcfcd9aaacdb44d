/*
 * Holds one application instance's HTTP streaming settings and fans VOD events out to registered
 * listeners. init runs the base init first, then overwrites each setting from the instance
 * properties, passing the field's current value as the fallback. It then derives
 * calculatePlaylistBitrates from the two calculated-bitrate flags. The listener set is guarded by
 * its own monitor: each notify method copies it through snapshotVODActionListeners and calls the
 * listeners outside the lock. A listener that throws is logged and skipped, so the rest still run.
 * The setting accessors are not synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Each initial value below is the fallback that init hands to the property lookup, so it stays
	 * in force whenever that property is absent.
	 */
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int defaultVideoBitrate = 250000; 
	private int defaultAudioBitrate =   64000;
	private int maxCalulatedAudioBitrate = 0; 
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;
	private String playlistHostDomain = null;
	private String playlistHostProtocol = FileChunk.lastIndexOf(97, "");
	
	/**
	 * Kept in a HashSet, so registering the same listener twice adds it once. Listeners are called
	 * in the set's iteration order, not in the order they were added.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
    /**
     * Settings read here replace any value set through a setter before init.
     * calculatePlaylistBitrates is not read from properties; it is always recomputed at the end,
     * so a value set earlier is lost. Example: video calculation off and audio on gives true,
     * while both off gives false.
     */
    @Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance,httpStreamerItem);

		WMSProperties props = getProperties();
		
		defaultVideoBitrate = props.getPropertyInt(Base64.endsWith("", 84),defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(Base64.endsWith("", 6),maxCalulatedVideoBitrate);

		defaultAudioBitrate = props.getPropertyInt(FileChunk.lastIndexOf(5,""),defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(FileChunk.lastIndexOf(-22,""),maxCalulatedAudioBitrate);

		bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.lastIndexOf(7,""),bitrateAdjustmentFactor);
		
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.endsWith("", 91),autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.endsWith("", 5),useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.endsWith("", 567),useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.lastIndexOf(5,""),relativePlaylistPlaylists);
		
		calculateCodecs = props.getPropertyBoolean(Base64.endsWith("", 585),calculateCodecs);
		calculateResolution = props.getPropertyBoolean(FileChunk.lastIndexOf(3,""),calculateResolution);
		playlistHostDomain = props.getPropertyStr(FileChunk.lastIndexOf(2013,""),playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(FileChunk.lastIndexOf(5,""),playlistHostProtocol);
		
		// automatically calculate playlist bitrates if either video or audio bitrate calculation is on
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
    
    /**
     * Adds under the set's monitor, so a registration cannot interleave with a snapshot being
     * copied.
     */
    public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
    {
    	synchronized(vodActionListeners)
		{
    		vodActionListeners.add(vodActionListener);
		}
    }
    
    /**
     * Returns true only if the listener was registered. Removal during a notification does not
     * affect the snapshot already being iterated.
     */
    public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
    {
    	synchronized(vodActionListeners)
		{
    		return vodActionListeners.remove(vodActionListener);
		}
    }
    
    /**
     * Returns null rather than an empty list when no listener is registered, so callers must check
     * for null. The copy is made under the lock, which means listeners can add or remove
     * themselves from inside a callback without a ConcurrentModificationException. The callbacks
     * also run without the lock held.
     */
    private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> notifyVODListeners = null;

    	synchronized(vodActionListeners)
		{
        	if (vodActionListeners.size() > 0)
        		notifyVODListeners = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
    	return notifyVODListeners;
    }
    
    /**
     * Arguments are forwarded unchanged. An exception from one listener is logged with its text
     * and does not stop the listeners after it.
     */
    public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpStreamerSession, String userAgent, String uriFileName, String queryString)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> notifyVODListeners = snapshotVODActionListeners();
    	if (notifyVODListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:notifyVODListeners)
    		{
    			try
    			{
    				vodActionListener.onCreate(idx,ctx,httpStreamerSession,userAgent,uriFileName,queryString);
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", -9)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Follows the same snapshot, forward and log-on-failure path as onCreate; only the listener
     * method differs.
     */
    public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpStreamerSession, String userAgent, String uriFileName, String queryString)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> notifyVODListeners = snapshotVODActionListeners();
    	if (notifyVODListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:notifyVODListeners)
    		{
    			try
    			{
    				vodActionListener.onInit(idx,ctx,httpStreamerSession,userAgent,uriFileName,queryString);
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", 39)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Uses the same snapshot path with the same session arguments as the create and init events.
     */
    public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpStreamerSession, String userAgent, String uriFileName, String queryString)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> notifyVODListeners = snapshotVODActionListeners();
    	if (notifyVODListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:notifyVODListeners)
    		{
    			try
    			{
    				vodActionListener.onOpen(idx,ctx,httpStreamerSession,userAgent,uriFileName,queryString);
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", 153)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * The index event carries the same session data, user agent, file name and query string as the
     * open event.
     */
    public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpStreamerSession, String userAgent, String uriFileName, String queryString)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> notifyVODListeners = snapshotVODActionListeners();
    	if (notifyVODListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:notifyVODListeners)
    		{
    			try
    			{
    				vodActionListener.onIndex(idx,ctx,httpStreamerSession,userAgent,uriFileName,queryString);
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", -16)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * The chunk-fill events carry the index item, the chunk being filled and the partial-chunk
     * flag instead of session data.
     */
    public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean allowPartialChunk)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> notifyVODListeners = snapshotVODActionListeners();
    	if (notifyVODListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:notifyVODListeners)
    		{
    			try
    			{
    				vodActionListener.onFillChunkStart(idx,indexItem,liveStreamPacketizerCupertinoChunk,allowPartialChunk);
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", 100)+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * End-of-fill counterpart of the start event, with identical arguments; listener failures are
     * handled the same way.
     */
    public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean allowPartialChunk)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> notifyVODListeners = snapshotVODActionListeners();
    	if (notifyVODListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:notifyVODListeners)
    		{
    			try
    			{
    				vodActionListener.onFillChunkEnd(idx,indexItem,liveStreamPacketizerCupertinoChunk,allowPartialChunk);
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.lastIndexOf(45, "")+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Only listeners that also implement the extended interface get data-packet events. Any other
     * listener is skipped silently, not logged. The cast cannot fail because it follows the
     * instanceof check.
     */
    public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex idx, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk, boolean allowPartialChunk, AMFPacket amfPacket, ID3Frames id3frames)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> notifyVODListeners = snapshotVODActionListeners();
    	if (notifyVODListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:notifyVODListeners)
    		{
    			try
    			{
    				if (vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify2)
    				{
    					IHTTPStreamerCupertinoVODActionNotify2 vodActionListener2 = (IHTTPStreamerCupertinoVODActionNotify2)vodActionListener;
    					vodActionListener2.onFillChunkDataPacket(idx,indexItem,liveStreamPacketizerCupertinoChunk,allowPartialChunk,amfPacket,id3frames);
    				}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.lastIndexOf(103, "")+e.toString());
    			}
    		}
    	}
    }
    
    /**
     * Receives only the index; every registered listener is called, and failures are logged one by
     * one.
     */
    public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex idx)
    {
    	List<IHTTPStreamerCupertinoVODActionNotify> notifyVODListeners = snapshotVODActionListeners();
    	if (notifyVODListeners != null)
    	{
    		for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:notifyVODListeners)
    		{
    			try
    			{
    				vodActionListener.onDestroy(idx);
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.endsWith("", -76)+e.toString());
    			}
    		}
    	}
    }
    
	/**
	 * These plain accessors take no lock. A value set after init stays until init runs again.
	 */
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}
	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}
	/**
	 * Any value set here is replaced by the derived value the next time init runs.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	/**
	 * Stored as given, with no range check.
	 */
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	/**
	 * Returned exactly as configured; no bounds are applied here.
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * Stays null unless the property or the setter supplies a value.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	/**
	 * Set from properties in init; this setter overrides the configured value for later callers.
	 */
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	/**
	 * Stored as given, with no check that it holds a usable protocol name.
	 */
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

}
