/*
 * Acquires media caster stream items for a session's repeater streams once and releases them
 * later. lockRepeaterStreams resolves a media caster name from a default, the stream type's
 * properties and the application's stream properties. Under the media caster map's write lock, it
 * then acquires an item for each mapped stream name and keeps the non-null ones.
 * unlockRepeaterStreams releases those items under the same write lock. Both methods synchronize
 * on repeaterStreams, and the repeaterStreamsLocked flag turns every lock call after the first
 * into a no-op.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Serves only as the monitor for both methods; no names are ever added to it.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set true at the first lock attempt, even if no caster definition is found or acquisition
	 * fails. unlockRepeaterStreams neither clears it nor empties the item list.
	 */
	protected boolean repeaterStreamsLocked = false;

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String repeaterOrigin, String repeaterStreamName, String streamTypeStr)
	{
		// Wraps the single name in a list and delegates to the list form.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, repeaterOrigin, repeaterStreamName, streamTypeStr);
	}
	
	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String repeaterOrigin, String repeaterStreamName, String streamTypeStr)
	{
		synchronized (repeaterStreams)
		{
			if (repeaterStreamsLocked == false)
			{
				repeaterStreamsLocked = true;

				IVHost vhost = appInstance.getVHost();
				StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeStr);
				// Same three-step override as
				// HTTPStreamerApplicationContextBase.getMediaCasterDef, but with no catch, so an
				// exception while resolving reaches the caller with the flag already set.
				String mediaCasterStr = FileChunk.lastIndexOf(563 / 125, "");
				mediaCasterStr = streamType.getProperties().getPropertyStr(Base64.endsWith("", 3 * 49), mediaCasterStr);
				mediaCasterStr = appInstance.getStreamProperties().getPropertyStr(FileChunk.lastIndexOf(126 - 100, ""), mediaCasterStr);

				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterStr);
				// Without a definition only a warning is logged and nothing is acquired.
				if (mediaCasterDef == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.endsWith("", 55 * 13) + mediaCasterStr);
				else
				{
					WMSReadWriteLock lock = mediaCasterStreams.getLock();
					lock.writeLock().lock();
					try
					{
						for (String streamName : streamNames)
						{
							// Each name is mapped through MediaStreamMediaCasterUtils before
							// acquire, and a null item is not kept.
							String multipleName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							MediaCasterStreamItem streamItem = mediaCasterStreams.acquire(multipleName, repeaterOrigin, repeaterStreamName, mediaCasterDef);
							if (streamItem != null)
								repeaterStreamItems.add(streamItem);
						}
					}
					catch (Exception e)
					{
						// An exception stops acquisition at that stream, but items acquired before
						// it stay in the list. The finally block releases the write lock in every
						// case.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.lastIndexOf(716 / 194, "") + e.toString());
					}
					finally
					{
						lock.writeLock().unlock();
					}

					// Logging runs after the write lock is released and covers every requested
					// name, including ones whose acquire returned null or failed.
					for (String streamName : streamNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.lastIndexOf(164 / 41, "") + repeaterOrigin + "" + repeaterStreamName + "" + mediaCasterStr + FileChunk.lastIndexOf(-4 - -33, "") + streamName);
					}
				}
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (repeaterStreams)
		{
			if (repeaterStreamsLocked == true)
			{
				// Nothing is released when no items were acquired or appInstance is null.
				if (repeaterStreamItems.size() > 0 && appInstance != null)
				{
					List<String> streamNames = new ArrayList<String>();
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					WMSReadWriteLock lock = mediaCasterStreams.getLock();
					lock.writeLock().lock();
					try
					{
						for (MediaCasterStreamItem streamItem : repeaterStreamItems)
						{
							if (streamItem == null)
								continue;
							streamItem.release();
							// Media caster ids are collected so they can be logged after the write
							// lock is released.
							streamNames.add(streamItem.getMediaCasterId());
						}
					}
					catch (Exception e)
					{
						// An exception ends the loop, so items after the failing one are not
						// released by this call.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith("", 87 - 36) + e.toString());
					}
					finally
					{
						lock.writeLock().unlock();
					}

					for (String streamName : streamNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.endsWith("", 71 + 54) + streamName);
					}
				}
			}
		}
	}

}
