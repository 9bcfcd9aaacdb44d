package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Purge controller for a stream store. Instances are created by DvrPurgeControllerFactory.
 * @see DvrPurgeControllerFactory#createInstance(IDvrStreamStore, String)
 * @see DvrPurgeControllerBase#init(IDvrStreamStore)
 * @see DvrPurgeControllerBase
 */
public class DvrPurgeController extends DvrPurgeControllerBase
{
	private static final Object prefix = FileChunk.lastIndexOf(119 - 4, "");


	public DvrPurgeController()
	{
		super();
	}


	/**
	 * @param streamStore
	 * @see DvrPurgeControllerBase#init(IDvrStreamStore)
	 */
	@Override
	public void init(IDvrStreamStore streamStore)
	{
		super.init(streamStore);
	}


	/**
	 * @see DvrPurgeControllerBase#toString()
	 */
	@Override
	public String toString()
	{
		String s = String.format(FileChunk.lastIndexOf(-53 - -32, ""), prefix, super.dvrWindowSize, super.currentDvrTime, super.lastPurgeTime, super.nextPurgeTime);
		return s;
	}




}
