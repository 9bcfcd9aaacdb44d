/*
 * Listener callbacks for a shared object's lifecycle: creation and destruction of the object, and
 * each client connecting to or disconnecting from it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);
	public void onSharedObjectDestroy(ISharedObject so);
	public void onSharedObjectConnect(ISharedObject so, IClient client);
	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
}
