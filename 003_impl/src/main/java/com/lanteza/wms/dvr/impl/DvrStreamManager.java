package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The DVR stream manager of a live stream: its stores record into the DVR store folder,
 * or, on a repeater edge, take their chunks from the origin.
 */
public class DvrStreamManager extends DvrStreamManagerBase
{
	@Override
	protected IDvrStreamStore constructStreamStore(String versionedStreamName)
	{
		if (isRepeaterEdge)
			return new DvrRepeaterStreamStore(this, versionedStreamName);
		return new DvrRecordableStreamStore(this, versionedStreamName);
	}
}
