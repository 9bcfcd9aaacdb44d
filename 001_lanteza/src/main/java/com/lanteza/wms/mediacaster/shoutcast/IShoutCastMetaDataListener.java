/*
 * Registration pair for metadata observers; removal reports its outcome as a boolean.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify metaDataListener);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify metaDataListener);
}
