/*
 * Registry of shared objects by key, with ISharedObjectNotify listeners, a removeClient that takes
 * a client rather than a key, a storage directory setting and a load step.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public ISharedObject get(String key);
	public void put(String key, ISharedObject so);
	public void removeClient(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
