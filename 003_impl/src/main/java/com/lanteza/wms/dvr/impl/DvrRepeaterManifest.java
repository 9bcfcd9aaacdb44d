/*
 * Keeps a DvrInternalManifest with no persistence and overrides only toString. The store supplies
 * the context string at construction and the stream name that toString appends.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

/**
 * Manifest of a repeater (edge) stream store. It lives in memory only: its entries come from the
 * origin server and its chunks are read from the origin on demand.
 */
public class DvrRepeaterManifest extends DvrInternalManifest
{
	private IDvrStreamStore store = null;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super();
		this.store = store;
		if (store != null)
			setContextStr(store.getContextStr());
	}

	public String toString()
	{
		return "DvrRepeaterManifest:" + super.toString() + (store == null ? "" : " " + store.getStreamName());
	}
}
