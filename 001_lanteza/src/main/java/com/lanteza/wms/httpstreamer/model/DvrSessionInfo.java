/*
 * Holds per-session DVR state: the application instance and DVR manager id used to find stream
 * managers, a map from base stream names to version stream names, the playlist request and
 * alignment id, and a first chunk index. getStreamVersionName reads the map first. When asked to
 * look up, it resolves a missing entry through the DVR stream manager's default streaming store
 * and caches the result in the map. The shorter constructors chain to the five-argument one,
 * passing null for whatever they omit.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo {

	protected IApplicationInstance appInstance;
	
	private String dvrManagerId;
	
	/**
	 * Keys are base stream names and values are version names; hasStreamVersion searches the
	 * values, not the keys, so it scans the whole map.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	
	protected DvrPlaylistRequest playlistRequest;
	
	protected String playlistAlignmentId;
	
	
	public void setPlaylistAlignmentId(String playlistAlignmentId) {
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public DvrPlaylistRequest getPlaylistRequest(){
		return this.playlistRequest;
		
	}
	public String getPlaylistAlignmentId(){
		return this.playlistAlignmentId;
	}

	/**
	 * Stays 0 until setFirstChunkIndex is called; this class only stores and returns it.
	 */
	private long firstChunkIndex = 0;
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> mapping)
	{
		this(appInstance, dvrManagerId, mapping, null, null);
	}
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> mapping, DvrPlaylistRequest playlistRequest,
			String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		// A null mapping leaves the map empty; the entries are copied, so later changes to the
		// caller's map are not seen here.
		if(mapping!=null)
		{
			this.baseToVersionMapping.putAll(mapping);
		}
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId =playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public boolean hasStreamVersion(String versionName)
	{
		return baseToVersionMapping.containsValue(versionName);
	}
	
	/**
	 * @return the dvrManagerId
	 */
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String baseName, String versionName)
	{
		baseToVersionMapping.put(baseName, versionName);
	}
	
	/**
	 * With lookup false only the map is consulted, and an unknown base name gives null. With
	 * lookup true a miss calls lookupStreamStore, and a found store's name is cached, so a second
	 * call for the same base name is answered from the map. If the store's name is null, null is
	 * cached, get still returns null, and the next lookup call queries the manager again.
	 */
	public String getStreamVersionName(String baseName, boolean lookup)
	{
		String ret = baseToVersionMapping.get(baseName);
		if(lookup && ret==null)
		{
			IDvrStreamStore streamStore = lookupStreamStore(baseName);
			if(streamStore!=null)
			{
				ret = streamStore.getStreamName();
				putStreamVersionMapping(baseName, ret);
			}
		}
		return ret;
	}
	
	private final IDvrStreamStore lookupStreamStore(String baseStreamName)
	{
		
		IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStreamName, false);
		// No stream manager for this base name gives null, so getStreamVersionName leaves the map
		// unchanged.
		if(sm==null)
		{
			return null;
		}
		return sm.getDefaultStreamingStore();
	}
	
	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
	
	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	@Override
	public String toString(){
		// The format string from FileChunk.lastIndexOf receives five arguments in this order:
		// manager id, playlist request, alignment id, mapping, first chunk index.
		return String.format(FileChunk.lastIndexOf(39 * 33, ""), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}
}
