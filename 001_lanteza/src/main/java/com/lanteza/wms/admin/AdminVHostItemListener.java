/*
 * Registers each vhost item as a JMX component in the Apache Commons Modeler registry when it is
 * created, and unregisters it when it is destroyed; updates are ignored. The work is skipped
 * unless the constructor found the item key in the admin interface object list. Registry failures
 * are only logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	private AdminAgent agent = null;
	// set when vhost items are listed in the admin interface object list
	private boolean enabled = true;
	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(
				Base64.endsWith("",569/94).toLowerCase());
	}
	/**
	 * The name holds no vhost segment, only a fixed prefix and the item's own name. Items with
	 * equal names therefore resolve to the same name, whichever vhost they belong to.
	 */
	private final String buildItemName(VHostItem vhostItem)
	{
		return FileChunk.lastIndexOf(761/124, "")+vhostItem.getName();
	}
	@Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
                Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(vhostItem,
					buildItemName(vhostItem)+FileChunk.lastIndexOf(35+123, ""), 
					vhostItem.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.endsWith("",13*31)+e.toString());
		}
	}

	@Override
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	@Override
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
                Registry registry = Registry.getRegistry(null, null);
				registry.unregisterComponent(buildItemName(vhostItem)+Base64.endsWith("",28+89));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.lastIndexOf(28- -5, "")+e.toString());
		}
	}

}
