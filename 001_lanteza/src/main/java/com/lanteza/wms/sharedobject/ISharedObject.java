/*
 * Contract for a named shared object. It keeps its own list of connected clients, each wrapped in
 * a SharedObjectClient that tracks a sent version. Slots can be set or deleted, and a failed set
 * or delete request gets a per-client error reply.
 */
package com.lanteza.wms.sharedobject;

import java.util.List;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

public interface ISharedObject
{
	public String getName();
	public boolean isPersistent();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public List<SharedObjectClient> getClients();
	public void disconnect(IClient client);
	public void flush();
	public void setProperty(String name, AMFData slotValue);
	public void deleteSlot(IClient client, String name);
	public void writeSetValueError(IClient client, String name, boolean persistent, String slot, String msg);
	public void writeDeleteError(IClient client, String name, boolean persistent, String slot, String msg);
}
