/*
 * Shared base for DVR player adapters that picks the stream store a request plays, clamps and
 * snaps start times, and checks that a manifest has entries for a playlist request. It also pulls
 * manifest entries for live or recorded windows, estimates bitrate from chunk sizes, and lays
 * entries out along a DvrMbr playlist alignment as shifted entries. Building a DvrPlaylistRequest
 * is handed to a delegate chosen from the application's DVR properties. Most helpers return null,
 * false, zero or an empty result when a store, manifest, request or session is missing. Store type
 * 9 is passed for stores with video and 8 for audio-only stores.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;
	/**
	 * Passed as the first format argument to the warnings logged by isPlaylistReady.
	 */
	private static final Object logPrefix = FileChunk.lastIndexOf(125 + 86, "");

	protected boolean debug = false;
	
	/**
	 * When set, dvrEntriesToShiftedEntries logs each aligner item before it works and each shifted
	 * entry it produced.
	 */
	protected boolean debugDvrShifted = false;
	
	/**
	 * Returns the stream name of the first store found in this order: the store for
	 * requestVersion, then the default streaming store, then the highest versioned store. Returns
	 * null if the manager is null or none of these exists.
	 */
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String requestVersion)
	{
		String version = null;
		IDvrStreamStore streamStore = null;
		
		if(dvrStreamManager == null)
			return version;
		
		// The requested name is only looked up when parseVersionedStreamForVersion returns a value
		// above -1; otherwise the fallbacks are tried.
		if(DvrStreamManagerUtils.parseVersionedStreamForVersion(requestVersion) > -1)
		{
			streamStore = dvrStreamManager.getStreamStore(requestVersion);
		}
		
		if(streamStore == null)
			streamStore = dvrStreamManager.getDefaultStreamingStore();

		if(streamStore == null)
			streamStore = dvrStreamManager.getHighestVersionedStore();

		if(streamStore != null)
			version = streamStore.getStreamName();

		return version;
	}

	/**
	 * Chooses store type 8 only when the store has audio and no video, and 9 in every other case,
	 * then applies the storage-window clamp and snap below.
	 */
	protected long determineDvrStartTime(long time, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore==null)
			return time;
		
		int muxedStoreType = 9;
		if(!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			muxedStoreType = 8;
		
		return determineDvrStartTime(muxedStoreType, time, dvrStreamStore);
		
	}

	/**
	 * Uses the same type choice but only snaps to the closest start time, with no storage-window
	 * clamp.
	 */
	protected long determineDvrEndTime(long time, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore==null)
			return time;
		
		int muxedStoreType = 9;
		if(!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			muxedStoreType = 8;
		
		return dvrStreamStore.getClosestStartTime(muxedStoreType, time);
		
	}

	/**
	 * Raises time to a lower bound derived from the storage window, then snaps it to the closest
	 * entry start for the given store type; a window of zero or less skips the clamp.
	 */
	protected long determineDvrStartTime(int muxedStoreType, long time, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore==null)
			return time;
		
		IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
		
		int storageWindowS = dvrStreamManager.getDvrStorageWindowSeconds();
		if (storageWindowS  > 0)
		{
			long now = dvrStreamStore.getPurgeController().getCurrentTime()/1000L;
			// The lower bound is floored at zero so an early clock never yields a negative start
			// time.
			long minStartTime = (now - (storageWindowS*1000));
			if (minStartTime < 0)
				minStartTime = 0;
			
			if (time < minStartTime)
				time = minStartTime;
		}
		
		return dvrStreamStore.getClosestStartTime(muxedStoreType, time);
	}
	
	/**
	 * Ready means the manifest reports at least one entry for the request's window. A null store,
	 * manager or manifest gives false.
	 */
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		if (dvrStreamStore == null)
			return false;

		IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
		if (dvrStreamManager == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(542 / 166, ""), logPrefix, dvrStreamStore));
			return false;
		}
		
		IDvrManifest manifest = dvrStreamStore.getManifest();
		if (manifest == null)
			return false;
		
		boolean result = true;
		int maxEntries = 0;
		
		// A missing request is logged and replaced by a default one, which has end 0 and therefore
		// counts as live.
		if (request == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(47 * 23, ""), logPrefix));
			request = new DvrPlaylistRequest();
		}
		
		// Start and end are converted into the manifest's DVR time scale; if the conversion yields
		// null, a default request is used instead.
		DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
		if (scaledRequest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 1705 / 251), logPrefix));
			scaledRequest = new DvrPlaylistRequest();
		}

		long start = scaledRequest.getPlaylistStart();
		long end = scaledRequest.getPlaylistEnd();
		
		// Unlike determineDvrStartTime, any store without video is treated as type 8 here, even if
		// it also has no audio.
		int storeType = 9;
		if (!dvrStreamStore.hasVideo())
			storeType = 8;
		
		// Liveness is taken from the caller's request, while the bounds come from the scaled copy.
		// Live requests count entries from start, and recorded requests count entries between
		// start and end.
		if (request.isLiveRequest())
			maxEntries = manifest.getNumberLiveEntries(storeType, start);
		else
			maxEntries = manifest.getNumberRecordedEntries(storeType, start, end);

		if (maxEntries <= 0)
			result = false;
		
		return result;
	}	

	/**
	 * Every store must be ready; a null or empty list is not ready, and the loop stops at the
	 * first store that fails.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(dvrStreamStores))
			return false;
		
		for(IDvrStreamStore store : dvrStreamStores)
		{
			if (!isPlaylistReady(store, request))
				return false;
		}
		
		return true;
	}	

	/**
	 * Span from the first entry's start to the last entry's stop, e.g. first.start 1000 and
	 * last.stop 7000 give 6000. Null lists and lists with fewer than two entries give 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> listSrtEntries)
	{
		long duration = 0;
		
		if(null != listSrtEntries)
		{
			 int size = listSrtEntries.size();
			 
			 if(size > 1)
			 {
				 DvrMbrShiftedEntry first = listSrtEntries.get(0);
				 DvrMbrShiftedEntry last = listSrtEntries.get(size-1);
				 duration = last.stop - first.start;
			 }
		}
		
		return duration;
	}
	
	/**
	 * Estimates bitrate from up to five recorded entries fetched at wallclock. The store must be
	 * non-null, since its manifest is read without a check.
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int muxedStoreType, long wallclock)
	{
		IDvrManifest manifest = dvrStreamStore.getManifest();
		
		int maxEntries = 5;
		List<DvrManifestEntry> entries = manifest.getRecordedEntriesWithLimit(muxedStoreType, wallclock, maxEntries);
		return calcBitrate(entries);
	}

	/**
	 * Bits per second from total bytes over total milliseconds: 750000 bytes over 6000 ms gives
	 * 750000*8*1000/6000 = 1000000. Returns 0 for an empty list or zero total duration.
	 */
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bitrate = 0;
		
		if (entries==null || entries.isEmpty())
			return 0;
		
		long fileSize = 0;
		long durationMS = 0;
		for(DvrManifestEntry entry : entries)
		{
			// Only chunk entries add size and duration; other entry kinds are ignored.
			if (entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunk = (DvrManifestChunkEntry)entry;
				fileSize += chunk.getDvrArtifact().size;
				durationMS += chunk.getDuration();
			}
		}
		
		if (durationMS > 0)
			bitrate = (int) (fileSize * 8 * 1000 / durationMS);
		
		return bitrate;
	}
	
	/**
	 * Picks type 9 for stores with video and 8 for audio-only stores; a store with neither returns
	 * null.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request, boolean bufferServiceMode)
	{
		if(dvrStreamStore == null)
			return null;
		
		List<DvrManifestEntry> entries = null;
		if(dvrStreamStore.hasVideo())
			entries = getEntries(9, dvrStreamStore, request, bufferServiceMode);
		else if(dvrStreamStore.hasAudio())
			entries = getEntries(8, dvrStreamStore, request, bufferServiceMode);
		
		return entries; 
		
	}
	
	/**
	 * With a null request, all live entries from time 0 are returned.
	 */
	protected List<DvrManifestEntry> getEntries(int muxedStoreType, IDvrStreamStore dvrSourceStreamStore, DvrPlaylistRequest request, boolean bufferServiceMode)
	{
		if (dvrSourceStreamStore == null)
			return null;
		
		IDvrManifest manifest = dvrSourceStreamStore.getManifest();
		
		if (request == null)
			return manifest.getLiveEntries(muxedStoreType, 0);
		
		// A request is served live only if the request itself is live and the store is still live;
		// otherwise recorded entries are returned.
		boolean isLiveRequest = (request.isLiveRequest() && dvrSourceStreamStore.isLive());
		DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrSourceStreamStore.getManifest().getTimeMap(), request);
		
		long start = scaledRequest.getPlaylistStart();

		// In buffer service mode the manifest widens the start (and below, the end) before entries
		// are fetched.
		if (bufferServiceMode)
		{
			start = manifest.expandStartTime(muxedStoreType, start);
		}
		
		if (isLiveRequest)
			return manifest.getLiveEntries(muxedStoreType, start);
		else
		{
			if (scaledRequest.hasSpecifiedEnd())
			{
				long end = scaledRequest.getPlaylistEnd();
				if (bufferServiceMode)
				{
					end = manifest.expandEndTime(muxedStoreType, end);
				}
				return manifest.getRecordedEntries(muxedStoreType, start, end);
			}
			else
				return manifest.getRecordedEntries(muxedStoreType, start);
		}
	}

	/**
	 * Never returns null: a missing context, application instance or property set yields an empty
	 * WMSProperties.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpApplicationContext)
	{
		WMSProperties dvrProperties = new WMSProperties();
		
		if(httpApplicationContext == null)
			return dvrProperties;
		
		IApplicationInstance appInstance = httpApplicationContext.getAppInstance();
		if (appInstance == null)
			return dvrProperties;
		
		dvrProperties = appInstance.getDvrProperties();
		
		if(dvrProperties == null)
			dvrProperties = new WMSProperties();
		
		return dvrProperties;

	}
	
	/**
	 * Uses the base delegate unless the DVR properties name a delegate class. If the factory
	 * returns null, an empty default request is returned.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpApplicationContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryParameters)
	{		
		DvrBasePlaylistRequestDelegate requestDelegate = new DvrBasePlaylistRequestDelegate();
		
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		WMSProperties dvrProperties = getDvrProperties(httpApplicationContext);  
		
		String delegateClassName = dvrProperties.getPropertyStr(Base64.endsWith("", 264 / 61), "");  
		
		if (!StringUtils.isEmpty(delegateClassName))
			requestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);  
			
		if(null != requestDelegate)
		{
			dvrPlaylistRequest = requestDelegate.getDvrPlaylistRequest(httpApplicationContext, dvrStreamStore, queryParameters);
		}
		return dvrPlaylistRequest; 		

	}


	/**
	 * Same delegate selection as the single-store overload, but the delegate builds the request
	 * from a list of aligned stores.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpApplicationContext, List<IDvrStreamStore> alignedStores, Map<String, String> queryParameters)
	{		
		DvrBasePlaylistRequestDelegate requestDelegate = new DvrBasePlaylistRequestDelegate();
		
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		WMSProperties dvrProperties = getDvrProperties(httpApplicationContext);		
		
		String delegateClassName = dvrProperties.getPropertyStr(Base64.endsWith("", 862 / 157), "");  
		
		if (!StringUtils.isEmpty(delegateClassName))
			requestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName); 
				
		if(null != requestDelegate)
		{
			dvrPlaylistRequest = requestDelegate.getDvrPlaylistRequest(httpApplicationContext, alignedStores, queryParameters);
		}
		return dvrPlaylistRequest; 		
		
	}
	
	public boolean isDebug()
	{
		return debug;
	}
	
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean isMbrDebug()
	{
		return this.debugDvrShifted;
	}

	public void setMbrDebug(boolean debugDvrShifted)
	{
		this.debugDvrShifted = debugDvrShifted;
	}

	/**
	 * Returns the stream manager's encryption delegate, or null when the store or its manager is
	 * missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		if (dvrStreamStore != null)
		{
			IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
			if (dvrManager != null)
			{
				delegate = dvrManager.getEncryptionDelegate();
			}
		}
		
		return delegate;
	}
	
	
	/**
	 * Without an alignment entry, each manifest entry is copied with its own index and timecodes.
	 * With one, each aligner item maps a playlist index to a store index and a DVR start time.
	 * Entries are pulled from the store and given back-to-back start and stop times that begin at
	 * the item's dvrStart. From the passed entries, only the first one's type and the last one's
	 * index are used in that case. An empty entry list gives an empty result.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries( IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest request, DvrPlaylistAlignmentEntry playlistAlignEntry)
	{
		List<DvrMbrShiftedEntry> results = new ArrayList<>();
		int size = entries.size();
		
		if(size > 0)
		{
			DvrManifestEntry first = entries.get( 0);
			DvrManifestEntry last = entries.get( size - 1);
			int mediaType = first.type;
			int endStoreIndex = last.getIndex();
			
			if (playlistAlignEntry != null)
			{
				// With no request, packet-time checks run against start time 0, so no entry is
				// dropped by the time-scale check.
				IDvrConstants.DvrTimeScale clock = IDvrConstants.DvrTimeScale.PACKET_TIME;
				long startTime = 0;
				if(null != request)
				{
					clock = request.getTimeScale();
					startTime = request.getPlaylistStart();
				}
				
				DvrPlaylistAlignmentEntry.AlignerItem[] currentPlaylist = playlistAlignEntry.getStoreItems().toArray(new DvrPlaylistAlignmentEntry.AlignerItem[] {});
				if(debugDvrShifted)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

					for (DvrPlaylistAlignmentEntry.AlignerItem item : currentPlaylist)
					{
						logger.info(FileChunk.lastIndexOf(13 - -41, "")+item);
					}

				}
				
				if (currentPlaylist.length > 0)
				{
					long currIndex;
					for (int i = 0; i < currentPlaylist.length; i++)
					{
						DvrPlaylistAlignmentEntry.AlignerItem item = currentPlaylist[i];
						// handle any media store directed playlist substitutions
						if (item.altEntry != null)
						{
							DvrMbrAlternateEntry altEntry = item.altEntry;
							DvrManifestEntry dvrEntry = altEntry.store.getRecordedEntryByIndex(mediaType, altEntry.entry.getIndex());

							if (dvrEntry != null)
							{
								// Time scale check
								if (!isEntryInTimeScale(clock, startTime, dvrEntry))
								{
									continue;
								}

								long shiftedStart = item.dvrStart;
								long shiftedStop = shiftedStart + dvrEntry.getDuration();
								results.add(new DvrMbrShiftedEntry(altEntry.store, dvrEntry, item.playlistIndex, shiftedStart, shiftedStop));
							}
							else
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(String.format(FileChunk.lastIndexOf(380 / 112, ""), altEntry));
							}
						}
						else
						{
							// If this is the last item in the playlist, pull the entries out one by one since
							// we have no definite range to grab
							if (i == currentPlaylist.length - 1)
							{
								long outDvrStart = item.dvrStart;
								currIndex = item.playlistIndex;
								for (int j = (int) item.storeIndex; j < endStoreIndex; j++)
								{
									DvrManifestEntry dvrEntry = store.getRecordedEntryByIndex(mediaType, j);
									if (dvrEntry != null)
									{
										// Time scale check
										if (!isEntryInTimeScale(clock, startTime, dvrEntry))
										{
											// Skipped entries still advance the playlist index so
											// later entries keep their alignment, but they do not
											// advance the running start time.
											currIndex++;
											continue;
										}

										long shiftedStop = outDvrStart + dvrEntry.getDuration();
										results.add(new DvrMbrShiftedEntry(store, dvrEntry, currIndex, outDvrStart, shiftedStop));
										outDvrStart = shiftedStop;
									}
									currIndex++;
								}
								currIndex++;
							}
							else
							{
								// See how many entries between next item's playlist index and current item's
								// and pull those
								long entryCount = currentPlaylist[i+1].playlistIndex - item.playlistIndex;
								long outDvrStart = item.dvrStart;
								currIndex = item.playlistIndex;
								for (int j = 0; j < entryCount; j++)
								{
									try
									{
										DvrManifestEntry dvrEntry = store.getRecordedEntryByIndex(mediaType, (int) (item.storeIndex + j));
										if (dvrEntry != null)
										{
											// Time scale check
											if (!isEntryInTimeScale(clock, startTime, dvrEntry))
											{
												currIndex++;
												continue;
											}

											long shiftedStop = outDvrStart + dvrEntry.getDuration();
											results.add(new DvrMbrShiftedEntry(store, dvrEntry, currIndex, outDvrStart, shiftedStop));
											outDvrStart = shiftedStop;
										}
										currIndex++;
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}

							}
						}
					}
				}
				
				if(debugDvrShifted)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

					for (DvrMbrShiftedEntry item : results)
					{
						logger.info(FileChunk.lastIndexOf(549 / 109, "")+item);
					}
				
				}
			}
			else
			{
				for(int i = 0 ; i < size; i++)
				{
					DvrManifestEntry entry = entries.get( i);
					long start = entry.getStartTimecode();
					long stop = entry.getStopTimecode();
					
					long index = entry.getIndex();
					
					results.add(new DvrMbrShiftedEntry(store, entry, index, start, stop));
				}
			}
		}
		
		return results;
		
	}
	
	/**
	 * Keeps an entry unless its time falls more than the tolerance before time: 100 for packet
	 * time and 1000 for UTC time. For example, with time 5000, a packetTime of 4950 is kept (5050
	 * is not below 5000) and 4800 is dropped. Other time scales always keep the entry.
	 */
	private final boolean isEntryInTimeScale(IDvrConstants.DvrTimeScale scale, long time, DvrManifestEntry entry)
	{
		if (entry == null)
		{
			return false;
		}
		
		if (scale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			long delta = 100;
			if ((entry.packetTime + delta) < time)
				return false;
		}
		else if (scale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			long delta = 1000;
			if ((entry.utcTime + delta) < time)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Looks up the alignment by the session's playlist alignment id; returns null without a
	 * session or DVR session info.
	 */
	public DvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;
		
		DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();
		if (sessionInfo == null)
			return null;
		
		return DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(sessionInfo.getPlaylistAlignmentId());
	}
}
