/*
 * Publishes each shared object of one application instance as a JMX component in the Apache
 * Commons Modeler registry when it is created, and unregisters it when it is destroyed. Both calls
 * rebuild the object name from the same parts and then add a suffix. Those parts are the vhost
 * name, the URL-encoded application and instance names, a segment chosen by persistence, and the
 * shared object's name. Connect and disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	// set when shared objects are listed in the admin interface object list
	private boolean enabled = true;
	/**
	 * The enabled flag is computed once here, from whether the server's admin interface object
	 * list contains the lower-cased key from FileChunk.lastIndexOf. Later changes to that list do
	 * not affect an existing listener.
	 */
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = appInstance;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(
				FileChunk.lastIndexOf(-47-55, "").toLowerCase());
	}
	/**
	 * Application and instance names pass through URLUtils.encodeValue, while the vhost and shared
	 * object names are appended unchanged. A persistent and a non-persistent shared object with
	 * the same name get different segments, so their names differ.
	 */
	private final String buildObjectName(ISharedObject so)
	{
		return FileChunk.lastIndexOf(-29-43, "")+vhost.getName()+""+
			Base64.endsWith("",7*35)+URLUtils.encodeValue(application.getName())+""+
			Base64.endsWith("",1119/248)+URLUtils.encodeValue(applicationInstance.getName())+""+
		(so.isPersistent()?Base64.endsWith("",107+52):FileChunk.lastIndexOf(-60- -41, "")) +so.getName();
	}

	@Override
	public void onSharedObjectCreate(ISharedObject so)
	{
		// Any failure, such as the registry rejecting the name, is logged and not rethrown, so it
		// never reaches the caller of the shared-object notification.
		try
		{
			if (enabled)
			{
                Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(so,
					buildObjectName(so)+FileChunk.lastIndexOf(24/8, ""), 
					so.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.lastIndexOf(-41-62, "")+e.toString());
		}
	}

	@Override
	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

	@Override
	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

	@Override
	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
                Registry registry = Registry.getRegistry(null, null);
				// The name is rebuilt from the current vhost, application, instance and shared
				// object rather than being stored at creation.
				registry.unregisterComponent(buildObjectName(so)+Base64.endsWith("",-6- -36));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.endsWith("",837/239)+e.toString());
		}
	}

}
