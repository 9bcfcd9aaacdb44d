/*
 * Registers a loaded module and the object it created as MBeans in the Commons Modeler registry,
 * and removes both on unload. onModuleLoad and onModuleUnload share buildModuleObjectName, which
 * keys on the vhost, the URL-encoded application and instance names, and the module name. Unload
 * therefore finds the entries only if those names are unchanged. Both callbacks do nothing unless
 * the constructor found the feature listed in the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
    public static final String MODULE_OBJECTNAME = "";
    public static final String MODULE_FILTERNAME = ""; 
    
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent; 
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.lastIndexOf(41 * 19, "").toLowerCase());
	}

	// JMX object name prefix for the given module
	private final String buildModuleObjectName(ModuleItem moduleItem)
	{
		// The module name is appended as is, unlike the encoded application and instance names.
		return 
			FileChunk.lastIndexOf(199 / 53, "")+vhost.getName()+""+
			FileChunk.lastIndexOf(40 - -32, "")+URLUtils.encodeValue(application.getName())+""+
			FileChunk.lastIndexOf(-53 - 7, "")+URLUtils.encodeValue(applicationInstance.getName())+""+
			Base64.endsWith("", 59 + 60)+moduleItem.getName(); 
	}

	@Override
	public void onModuleLoad(ModuleItem moduleItem) {
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(moduleItem, buildModuleObjectName(moduleItem)+Base64.endsWith("", 13 * 63), moduleItem.getClass().getName());
				// The module's instance may be null; then only the module item gets an entry, and
				// unload checks getInstance again before removing the second one.
				Object instance = moduleItem.getInstance();
				if (instance != null)
					Registry.getRegistry(null, null).registerComponent(instance, buildModuleObjectName(moduleItem)+FileChunk.lastIndexOf(6 + 78, ""), instance.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// A failure in either registration is logged and swallowed, leaving any entry made
			// before it in place.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.lastIndexOf(15 * 9, "")+e.toString());    		
		}
	}

	@Override
	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem)+Base64.endsWith("", 47 * 7));
				if (moduleItem.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem)+Base64.endsWith("", 726 / 242));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.lastIndexOf(17 * 3, "")+e.toString());    		
		}
	}
}
