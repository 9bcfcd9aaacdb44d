/*
 * Mirrors a virtual host's acceptors into the commons-modeler JMX registry. onAcceptorCreate
 * registers each non-null object in the acceptor map under a name built from the host name, host
 * port and map key, and onAcceptorDestroy unregisters the names built the same way. Both do
 * nothing when the listener was disabled at construction or the map is null.
 */
package com.lanteza.wms.admin;

import java.util.Iterator;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.commons.modeler.Registry;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

/**
 * Registers the acceptors (listening host ports) of a virtual host with the management
 * registry while they exist.
 */
public class AdminAcceptorListener implements IAcceptorNotify
{
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Decided once here from the server's admin interface object list; a later change to that
		// list has no effect on this listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains("");
	}

	private final String buildAcceptorName(HostPort hostPort, Object key)
	{
		// ObjectName.quote escapes characters such as ':' or ',' in the host port and key. Create
		// and destroy must build identical names from identical inputs for unregistering to match.
		return AdminVHostListener.VHOST_OBJECTNAME + vhost.getName() + "" + ObjectName.quote(hostPort.toString()) + "" + ObjectName.quote(String.valueOf(key));
	}

	public void onAcceptorCreate(HostPort hostPort, Map acceptorMap)
	{
		if (!enabled || acceptorMap == null)
			return;
		try
		{
			Registry registry = Registry.getRegistry(null, null);
			for (Iterator iter = acceptorMap.keySet().iterator(); iter.hasNext();)
			{
				Object key = iter.next();
				Object obj = acceptorMap.get(key);
				if (obj != null)
					registry.registerComponent(obj, buildAcceptorName(hostPort, key), obj.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error("AdminAcceptorListener.onAcceptorCreate: " + e.toString());
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map acceptorMap)
	{
		if (!enabled || acceptorMap == null)
			return;
		try
		{
			Registry registry = Registry.getRegistry(null, null);
			for (Iterator iter = acceptorMap.keySet().iterator(); iter.hasNext();)
				registry.unregisterComponent(buildAcceptorName(hostPort, iter.next()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error("AdminAcceptorListener.onAcceptorDestroy: " + e.toString());
		}
	}
}
