/*
 * Registers a connected client's MBeans with the Commons Modeler registry and removes them when it
 * disconnects, so JMX tools can inspect each live client. The constructor decides once, from the
 * server's admin interface object list, whether the listener acts at all; both callbacks do
 * nothing when it is off. onClientConnect and onClientDisconnect build the same name prefix
 * through buildClientObjectName and append a per-object suffix. Their entries therefore match up
 * only while the vhost, application and instance names and the client id stay the same. Accept and
 * reject events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
    public static final String CLIENT_OBJECTNAME = "";
    public static final String CLIENT_FILTERNAME = ""; 

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent; 
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Evaluated only here, so a later change to the admin interface object list does not reach
		// this listener; the lookup key is lowercased before the contains test.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith("", 48 - -39).toLowerCase());
	}

	// JMX object name prefix for the given client
	private final String buildClientObjectName(IClient client)
	{
		// Joins fixed parts with the vhost name, the URL-encoded application and instance names,
		// and the client id; only the two application names pass through URLUtils.encodeValue.
		return  
			Base64.endsWith("", 15 * 27)+vhost.getName()+""+
			Base64.endsWith("", 126 - 69)+URLUtils.encodeValue(application.getName())+""+
			Base64.endsWith("", -19 + 54)+URLUtils.encodeValue(applicationInstance.getName())+""+
			Base64.endsWith("", 9 * 45)+client.getClientId();
	}
	
	@Override
	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// Registers the client, its total and media I/O counters and its properties, each
				// under the shared prefix plus its own suffix and typed by the object's runtime
				// class name.
				Registry.getRegistry(null, null).registerComponent(client, buildClientObjectName(client)+Base64.endsWith("", 84 - 66), client.getClass().getName());					
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client)+Base64.endsWith("", 1349 / 240), client.getTotalIOPerformanceCounter().getClass().getName());					
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client)+Base64.endsWith("", 12 + 118), client.getMediaIOPerformanceCounter().getClass().getName());					
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientObjectName(client)+FileChunk.lastIndexOf(15 * 29, ""), client.getProperties().getClass().getName());					
				// The cast throws for an IClient that is not a Client; that exception lands in the
				// catch below after the four registrations above have already been made.
				Client lclient = (Client)client;
				IoSession ioSession = lclient.getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null, null).registerComponent(ioSession, buildClientObjectName(client)+FileChunk.lastIndexOf(11 * 59, ""), ioSession.getClass().getName());					
			}
		}
		catch(Exception e)
		{
			// Any failure stops the remaining steps and is only logged, so the callback never
			// throws to its caller.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.endsWith("", 50 + 7)+e.toString());    		
		}
	}
	
	@Override
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (enabled)
			{
				// Entries are removed by name alone, so the prefix must be rebuilt from the same
				// names used at connect; the session entry is removed only while the client still
				// has a session.
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+FileChunk.lastIndexOf(291 / 97, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.endsWith("", 38 + 85));
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+FileChunk.lastIndexOf(47 + 93, ""));				
				Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.endsWith("", 193 / 64));				
				Client lclient = (Client)client;
				if (lclient.getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client)+Base64.endsWith("", -41 - -19));				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.lastIndexOf(53 * 37, "")+e.toString());    		
		}
	}

	@Override
	public void onClientAccept(IClient client) {
	}

	@Override
	public void onClientReject(IClient client) {
	}

}
