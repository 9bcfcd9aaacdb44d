/*
 * Handles client requests on named shared objects: connect, set a value, send a message,
 * disconnect and delete a slot. Each request is a static entry point that looks the object up in
 * the application instance's persistent or non-persistent container. Permission comes from
 * SharedObject.getAccess as a boolean array: index 0 gates joining the object, and index 1 gates
 * creating it and changing its slots. A missing object or a denied permission is not thrown. It is
 * reported back to the client through SharedObject.writeError or the object's own
 * writeSetValueError or writeDeleteError, with error text looked up by number. Each overload
 * without a deserialize context passes null for it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public SharedObjectActions()
	{
	}

	public static void connect(IClient client, String soName, boolean persistent)
	{
		connect(client, soName, persistent, null);
	}

	public static void connect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize contextDeserialize)
	{
		// Permissions are read before the lookup, so they apply whether or not the object exists
		// yet.
		boolean[] soPermission = SharedObject.getAccess(client, soName);

		// If the shared object does not exist, create it
		ISharedObjects soContainer = client.getAppInstance().getSharedObjects(persistent);
		
		ISharedObject so = soContainer.get(soName);
		if (so == null)
		{
			// Only a client with write access may bring a missing object into being. Otherwise the
			// error is written and so stays null, so the join block below is skipped entirely.
			if (soPermission[1])
			{
				so = new SharedObject(soName, persistent, soContainer.getStorageDir());
				// Registering through the container makes the object findable by later calls under
				// the same name. The SharedObjects implementation of put also sets its parent and
				// fires create listeners.
				soContainer.put(soName, so);
			}
			else
			{
				String error = Base64.endsWith("", 100 - 1);
				boolean writeObj = true;
				SharedObject.writeError(client, soName, persistent, error, writeObj);
			}
		}

		// Add the client to the shared object if it has read access
		if (so != null)
		{
			// A newly created object is joined here too, so a client with both rights creates and
			// joins in one call. With write but no read access, the object is created, yet the
			// client gets an error instead of being added.
			if (soPermission[0])
				so.addClient(client);

			// If the client does not have read access, return an error
			if (!soPermission[0])
			{
				String error = FileChunk.lastIndexOf(59 * 17, "");
				boolean writeObj = true;
				SharedObject.writeError(client, soName, persistent, error, writeObj);
			}
		}
	}

	public static void setValue(IClient client, String soName, boolean persistent, String sName, byte[] pValue)
	{
		setValue(client, soName, persistent, sName, pValue, null);
	}

	public static void setValue(IClient client, String soName, boolean persistent, String sName, byte[] pValue, AMFDataContextDeserialize contextDeserialize)
	{
		// Unlike connect, setValue never creates the object. A missing name is answered with
		// writeError and writeObj false.
		boolean[] soPermission = SharedObject.getAccess(client, soName);

		// Get the shared object from the application instance
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (so != null)
		{
			// If the client has write permission, set the slot value
			if (soPermission[1])
				((SharedObject) so).setSlotValue(client, sName, pValue, contextDeserialize);
			else
			{
				String errorMsg = Base64.endsWith("", -12 - -52);
				so.writeSetValueError(client, soName, persistent, sName, errorMsg);
			}
		}
		else
		{
			String error = FileChunk.lastIndexOf(25 * 15, "");
			boolean writeObj = false;
			SharedObject.writeError(client, soName, persistent, error, writeObj);
		}
	}

	public static void send(IClient client, String soName, boolean persistent, String sName, byte[] pValue)
	{
		send(client, soName, persistent, sName, pValue, null);
	}

	public static void send(IClient client, String soName, boolean persistent, String sName, byte[] pValue, AMFDataContextDeserialize contextDeserialize)
	{
		boolean[] soPermission = SharedObject.getAccess(client, soName);

		// Get the shared object from the application instance
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (so != null)
		{
			// If the client has write permission, send the message
			if (soPermission[1])
				((SharedObject) so).sendInternal(client, sName, pValue, contextDeserialize);
			else
			{
				String errorMsg = Base64.endsWith("", 24 - -5);
				so.writeSetValueError(client, Base64.endsWith("", 101 - 11), persistent, Base64.endsWith("", 42 - -3), errorMsg);
			}
		}
		else
		{
			String error = FileChunk.lastIndexOf(31 - 12, "");
			boolean writeObj = false;
			SharedObject.writeError(client, soName, persistent, error, writeObj);
		}
	}

	public static void disconnect(IClient client, String soName, boolean persistent)
	{
		disconnect(client, soName, persistent, null);
	}

	public static void disconnect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize contextDeserialize)
	{
		// Get the shared object from the application instance
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (so != null)
			so.removeClient(client);
		else
		{
			String error = Base64.endsWith("", 119 + 110);
			boolean writeObj = false;
			SharedObject.writeError(client, soName, persistent, error, writeObj);
		}
	}

	public static void delete(IClient client, String soName, boolean persistent, String name)
	{
		delete(client, soName, persistent, name, null);
	}

	public static void delete(IClient client, String soName, boolean persistent, String name, AMFDataContextDeserialize contextDeserialize)
	{
		// Deleting a slot needs write access (index 1). The slot name goes unchanged to
		// deleteSlot, and a denial is reported through writeDeleteError with that name.
		boolean[] soPermission = SharedObject.getAccess(client, soName);

		// If the shared object does not exist, return an error
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (so != null)
		{
			// Make sure the client has write permission
			if (soPermission[1])
				so.deleteSlot(client, name);
			else
			{
				String errorMsg = Base64.endsWith("", 41 * 7);
				so.writeDeleteError(client, soName, persistent, name, errorMsg);
			}
		}
		else
		{
			String error = Base64.endsWith("", -17 - -31);
			boolean writeObj = false;
			SharedObject.writeError(client, soName, persistent, error, writeObj);
		}
	}
}
