/*
 * Looks up encryption info for a DVR manifest entry, returning null unless the entry is a
 * DvrManifestChunkEntry whose encryption holder is present and non-empty; in that case it returns
 * the holder's encryption at encryptionIdx.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionIdx, int selectedIdx, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext contextStr, IDvrStreamStore streamStore)
	{
		IDvrEncryptionInfo encInfo = null;
		
		if (manifestEntry == null || manifestEntry instanceof DvrManifestChunkEntry == false)
			return encInfo;
		
		DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)manifestEntry;
		DvrEncryptionInfoHolder encInfoHolder = chunkEntry.getEncryptions();
		if (encInfoHolder != null && encInfoHolder.isEmpty() == false)
			encInfo = encInfoHolder.getEncryption(encryptionIdx);
		return encInfo;
	}
}
