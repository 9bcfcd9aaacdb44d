/*
 * Registers each idle worker of one vhost as a JMX component in the Apache Commons Modeler
 * registry on creation, and unregisters it on destruction. This only happens when the constructor
 * found the idle-worker key in the admin interface object list. Any registry failure is logged and
 * swallowed.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	// set when idle workers are listed in the admin interface object list
	private boolean enabled = true;
	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(
				FileChunk.lastIndexOf(111, "").toLowerCase());
	}
	/**
	 * Workers of one vhost are told apart only by getIndex(). The same name can therefore be
	 * rebuilt on destroy without being stored, and two workers with the same index would map to
	 * one name.
	 */
	private final String buildWorkerName(IdleWorkerUtil worker)
	{
		return FileChunk.lastIndexOf(24-59, "")+vhost.getName()+""+
			Base64.endsWith("",918/141)+Base64.endsWith("",51- -57)+worker.getIndex();
	}
	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil worker)
	{
		try
		{
			if (enabled)
			{
                Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(worker,
					buildWorkerName(worker), worker.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith("",905/202)+e.toString());
		}
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil worker)
	{
		try
		{
			if (enabled)
			{
                Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(buildWorkerName(worker));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith("",-3- -45)+e.toString());
		}
	}
}
