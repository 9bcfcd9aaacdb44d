/*
 * Tracks the applications of one vhost for administration. When an application is created, it may
 * register the application, its properties and its connection and I/O performance counters with
 * the Commons Modeler registry. It then attaches a new AdminApplicationInstanceListener, so each
 * instance of that application gets its own admin hooks. On destroy it unregisters those
 * components and detaches the instance listener it saved in instanceListeners. Whether registry
 * calls happen is decided once in the constructor through jmxEnabled, while listener bookkeeping
 * happens either way.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * This class provides event notification for administration tools used to support vhosts
 */
public class AdminApplicationListener implements IApplicationNotify
{
	// jmx self description meta data 
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

    /**
     * Handed to every AdminApplicationInstanceListener created here; vhost also supplies the name
     * used in registry names.
     */
    private AdminAgent agent = null;
    private IVHost vhost = null;
    /**
     * Keyed by application object and holding the instance listener attached to it; only touched
     * inside synchronized(this), since HashMap is not synchronized.
     */
    private Map instanceListeners = new HashMap();
    
    /**
     * Overwritten in the constructor; when false, no registry calls are made on create or destroy.
     */
    private boolean jmxEnabled = true;

    public AdminApplicationListener(AdminAgent agent, IVHost vhost)
    {
    	this.agent = agent;
    	this.vhost = vhost;
    	
    	Server server = Server.getInstance();
    	// Enabled only if the server's admin interface object list contains the lowercased suffix
    	// string, evaluated once here.
    	jmxEnabled = server.getAdminInterfaceObjectList().contains(Base64.endsWith("", -36-2).toLowerCase());
    }
    
    private final String getApplicationObjectName(IApplication app)
    {
    	// Joins fixed pieces, the vhost name as given and the URL-encoded application name; it
    	// depends only on those two names, so destroy rebuilds the prefix that create used.
    	return Base64.endsWith("", 109+94)+vhost.getName()+""+Base64.endsWith("", 29-20)+URLUtils.encodeValue(app.getName());
    }

	public void onApplicationCreate(IApplication application)
	{
		// One try covers everything: a failing registry call is logged and also prevents the
		// instance listener from being attached, so that application's instances then get no admin
		// listeners.
		try
		{
	        if (jmxEnabled)
	        {
                // Each registration pairs one object with the application prefix plus its own
                // suffix, and uses the object's runtime class name as the managed type.
                Registry.getRegistry(null, null).registerComponent(application, getApplicationObjectName(application)+Base64.endsWith("", 8+56), application.getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getProperties(), getApplicationObjectName(application)+Base64.endsWith("", 57+81), application.getProperties().getClass().getName());

                // Counters register as the overall one first, then indexes 0, 1, 2, 4, 3; the I/O
                // performance counters below follow the same order.
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), getApplicationObjectName(application)+Base64.endsWith("", 53*33), application.getConnectionCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), getApplicationObjectName(application)+FileChunk.lastIndexOf(56-1, ""), application.getConnectionCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), getApplicationObjectName(application)+FileChunk.lastIndexOf(5*43, ""), application.getConnectionCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), getApplicationObjectName(application)+Base64.endsWith("", 19+97), application.getConnectionCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), getApplicationObjectName(application)+FileChunk.lastIndexOf(792/147, ""), application.getConnectionCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), getApplicationObjectName(application)+FileChunk.lastIndexOf(463/71, ""), application.getConnectionCounter(3).getClass().getName());

                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), getApplicationObjectName(application)+Base64.endsWith("", 17+112), application.getIoPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), getApplicationObjectName(application)+Base64.endsWith("", 1282/207), application.getIoPerformanceCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), getApplicationObjectName(application)+FileChunk.lastIndexOf(-37-55, ""), application.getIoPerformanceCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), getApplicationObjectName(application)+Base64.endsWith("", 15*41), application.getIoPerformanceCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), getApplicationObjectName(application)+Base64.endsWith("", 45+118), application.getIoPerformanceCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), getApplicationObjectName(application)+Base64.endsWith("", 75+90), application.getIoPerformanceCounter(3).getClass().getName());
	        }
	        
	        synchronized(this)
	        {
	            // Each new instance listener reads the server's admin list in its own constructor,
	            // so registry use for instances is decided per application at this point; put
	            // replaces any earlier entry for the same application.
	            AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent, vhost, application);
	            instanceListeners.put(application, instanceListener);
		        application.addApplicationInstanceListener(instanceListener);
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.endsWith("", 386/79)+e.toString());
		}
	}

	/**
	 * Unregisters the fourteen application components, then detaches the instance listener. If any
	 * unregister call throws, the catch runs and the listener stays attached and mapped.
	 */
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
	        if (jmxEnabled)
	        {
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+FileChunk.lastIndexOf(26+28, ""));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+Base64.endsWith("", 9*45));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+Base64.endsWith("", 23*49));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+FileChunk.lastIndexOf(23-(-11), ""));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+FileChunk.lastIndexOf(15*57, ""));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+Base64.endsWith("", 123+121));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+FileChunk.lastIndexOf(388/123, ""));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+FileChunk.lastIndexOf(47*41, ""));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+FileChunk.lastIndexOf(1047/199, ""));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+FileChunk.lastIndexOf(95+94, ""));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+Base64.endsWith("", 1189/222));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+FileChunk.lastIndexOf(47-(-39), ""));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+Base64.endsWith("", 9*59));
                Registry.getRegistry(null, null).unregisterComponent(getApplicationObjectName(application)+FileChunk.lastIndexOf(11*11, ""));
	        }
	        
            AdminApplicationInstanceListener instanceListener = null;
            // The map removal is locked, while the detach below runs after the lock is released;
            // the null check turns destroy for an unknown or already destroyed application into a
            // no-op for listeners.
            synchronized(this)
            {
                instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application); 
            }
            
            if (instanceListener != null)
                application.removeApplicationInstanceListener(instanceListener);
		}
		catch(Exception e)
		{
			// Only the exception text is logged; nothing is rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.lastIndexOf(764/116, "")+e.toString());
		}
	}
}
