/*
 * Exposes one channel's manifest entries, keyed by entry index.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

public interface IDvrChannelManifest
{
	public Map<Integer, DvrManifestEntry> getIndexMap();
}
