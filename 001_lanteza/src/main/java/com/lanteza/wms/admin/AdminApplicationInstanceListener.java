/*
 * Attaches administration hooks to each instance of one application as it is created, and removes
 * them when the instance is destroyed. On creation it may first register the instance with the
 * Commons Modeler registry, along with its properties, connection counters, I/O performance
 * counters and stream manager, under names built by getInstanceObjectName. It then creates one
 * client, media stream, shared object, module and media caster listener for that instance and
 * attaches them. Five maps keyed by instance remember those listeners, so
 * onApplicationInstanceDestroy detaches exactly the objects that were attached. Registry use is
 * gated by jmxEnabled, which is fixed in the constructor.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object serves a single application of a single vhost, both fixed at construction, and
 * receives the create and destroy events for every instance of that application.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
    	// jmx self description meta data 
    	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
    	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
        
        /**
         * Context handed unchanged to every per-instance listener built in
         * onApplicationInstanceCreate; vhost and application also supply name parts for
         * getInstanceObjectName.
         */
        private AdminAgent agent = null;
        private IVHost vhost = null;
        private IApplication application = null;
        /**
         * Each of the five maps is keyed by the instance object and holds the listener attached to
         * it, so destroy can detach that same object; HashMap is not synchronized, so every read
         * and write here happens inside synchronized(this).
         */
        private Map clientListeners = new HashMap();
        private Map mediaStreamListeners = new HashMap();
        private Map sharedObjectListeners = new HashMap();
        private Map moduleListeners = new HashMap();
        private Map mediaCasterListeners = new HashMap();
        
        /**
         * Overwritten once in the constructor; when false, create and destroy make no registry
         * calls but still attach and remove the listeners.
         */
        private boolean jmxEnabled = true;
        
        public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
        {
        	this.agent = agent;
        	this.vhost = vhost;
        	this.application = application;
        	Server server = Server.getInstance();
        	
        	// Registration is on only when the server's admin interface object list contains the
        	// lowercased suffix string from Base64.endsWith; the check runs once, so later changes
        	// to that list do not affect this object.
        	jmxEnabled = server.getAdminInterfaceObjectList().contains(Base64.endsWith("", 13*9).toLowerCase());
        }
        
        /**
         * Joins fixed pieces with the vhost name, the application name and the instance name; only
         * the instance name passes through URLUtils.encodeValue, so the other two are inserted as
         * given. The result depends only on those three names, so destroy rebuilds the same prefix
         * that create registered under.
         */
        private final String getInstanceObjectName(IApplicationInstance instance)
        {
            return (FileChunk.lastIndexOf(31*45, "") + 
                    vhost.getName() + "" + Base64.endsWith("", 37*45) +    
                    application.getName() + "" + FileChunk.lastIndexOf(-8+92, "") + 
                    URLUtils.encodeValue(instance.getName()));
        }
        
        
        /**
         * The whole body is one try block: an exception from any registry call is logged and also
         * skips attaching the listeners below, so that instance gets no admin listeners.
         */
        public void onApplicationInstanceCreate(IApplicationInstance instance)
		{
			try
			{
		        if (jmxEnabled)
		        {
                    // Each call registers one object under the instance prefix plus its own
                    // suffix, with the object's runtime class name as the managed type;
                    // getRegistry(null, null) returns the default shared registry.
                    Registry.getRegistry(null, null).registerComponent(instance, getInstanceObjectName(instance)+Base64.endsWith("", 672/192), instance.getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getProperties(), getInstanceObjectName(instance)+Base64.endsWith("", 606/146), instance.getProperties().getClass().getName());

                    // The overall connection counter comes first, then the indexed ones in the
                    // order 0, 1, 2, 4, 3, each under a separate suffix.
                    Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(), getInstanceObjectName(instance)+Base64.endsWith("", 43*13), instance.getConnectionCounter().getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(0), getInstanceObjectName(instance)+Base64.endsWith("", 48+87), instance.getConnectionCounter(0).getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(1), getInstanceObjectName(instance)+Base64.endsWith("", 483/84), instance.getConnectionCounter(1).getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(2), getInstanceObjectName(instance)+Base64.endsWith("", 666/192), instance.getConnectionCounter(2).getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(4), getInstanceObjectName(instance)+Base64.endsWith("", 22+20), instance.getConnectionCounter(4).getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(3), getInstanceObjectName(instance)+Base64.endsWith("", 23*29), instance.getConnectionCounter(3).getClass().getName());

                    // The I/O performance counters follow the same pattern: the overall counter,
                    // then indexes 0, 1, 2, 4, 3.
                    Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(), getInstanceObjectName(instance)+FileChunk.lastIndexOf(-21-(-53), ""), instance.getIOPerformanceCounter().getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(0), getInstanceObjectName(instance)+FileChunk.lastIndexOf(3*23, ""), instance.getIOPerformanceCounter(0).getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(1), getInstanceObjectName(instance)+FileChunk.lastIndexOf(-34-(-4), ""), instance.getIOPerformanceCounter(1).getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(2), getInstanceObjectName(instance)+Base64.endsWith("", 19*57), instance.getIOPerformanceCounter(2).getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(4), getInstanceObjectName(instance)+Base64.endsWith("", 106+80), instance.getIOPerformanceCounter(4).getClass().getName());
                    Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(3), getInstanceObjectName(instance)+Base64.endsWith("", 27+17), instance.getIOPerformanceCounter(3).getClass().getName());
		            
                    // The stream manager is reached through the instance's media caster streams
                    // and gets its own suffix.
                    Registry.getRegistry(null, null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), getInstanceObjectName(instance)+FileChunk.lastIndexOf(-40-(-7), ""), instance.getMediaCasterStreams().getStreamManager().getClass().getName());
		        }
		        
		        // Creating, storing and attaching all happen under the lock, so a destroy running
		        // at the same time waits and then finds either none or all of the entries.
		        synchronized(this)
		        {
		            AdminClientListener clientListener = new AdminClientListener(agent, vhost, application, instance);
		            // put replaces any earlier entry for the same instance object, so only the
		            // latest listener is remembered for removal.
		            clientListeners.put(instance, clientListener);
			        instance.addClientListener(clientListener);
			        
                    AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent, vhost, application, instance);
			        mediaStreamListeners.put(instance, mediaStreamListener);
			        instance.addMediaStreamListener(mediaStreamListener);
			        
                    AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent, vhost, application, instance);
			        sharedObjectListeners.put(instance, sharedObjectListener);
			        // The same shared object listener is added twice, once with each flag value;
			        // destroy removes both registrations.
			        instance.addSharedObjectListener(sharedObjectListener, false);
                    instance.addSharedObjectListener(sharedObjectListener, true);

                    AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, instance);
			        moduleListeners.put(instance, moduleListener);
			        instance.addModuleListener(moduleListener);

                    AdminMediaCasterListener adminMediaCasterListener = new AdminMediaCasterListener(agent, vhost, application, instance);
			        mediaCasterListeners.put(instance, adminMediaCasterListener);
			        instance.addMediaCasterListener(adminMediaCasterListener);
                }
			}
			catch(Exception e)
			{
				// Only the exception text is logged and nothing is rethrown to the caller.
				WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.endsWith("", 41*61)+e.toString());
			}
		}

		/**
		 * Unregisters the managed components, then forgets and detaches the per-instance
		 * listeners. For an instance that never completed create, the maps hold no entries, and
		 * the null checks below skip those removals.
		 */
		public void onApplicationInstanceDestroy(IApplicationInstance instance)
		{
			try
			{
		        if (jmxEnabled)
		        {
                    // Fifteen unregister calls, each for the instance prefix plus one suffix
                    // string; an exception from any of them jumps to the catch and skips the
                    // listener removal below, leaving the map entries in place.
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + Base64.endsWith("", -55-16));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + FileChunk.lastIndexOf(122-89, ""));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + FileChunk.lastIndexOf(37*33, ""));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + Base64.endsWith("", 51-(-51)));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + FileChunk.lastIndexOf(51-45, ""));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + Base64.endsWith("", 39*21));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + FileChunk.lastIndexOf(191/40, ""));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + FileChunk.lastIndexOf(37*53, ""));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + Base64.endsWith("", 1464/223));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + Base64.endsWith("", 412/71));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + FileChunk.lastIndexOf(35*21, ""));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + Base64.endsWith("", 11*59));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + Base64.endsWith("", 15-(-50)));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + Base64.endsWith("", -26-(-11)));
                    Registry.getRegistry(null, null).unregisterComponent(getInstanceObjectName(instance) + Base64.endsWith("", 1025/153));
		        }

		        // Listeners are taken out of the maps under the lock, but the instance's remove
		        // methods run after the lock is released, so they are called without holding this
		        // object's monitor.
		        AdminClientListener clientListener = null;
	            AdminMediaStreamListener mediaStreamListener = null;
	            AdminSharedObjectListener sharedObjectListener = null;
	            AdminModuleListener moduleListener = null;
	            AdminMediaCasterListener mediaCasterListener = null;

	            synchronized(this)
	            {
                    clientListener = (AdminClientListener)clientListeners.remove(instance);
                    mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(instance);
                    sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(instance);
                    moduleListener = (AdminModuleListener)moduleListeners.remove(instance);	    
                    mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(instance);	    
	            }
	            
                // A missing entry, for example after a failed create or a second destroy of the
                // same instance, yields null here, so repeated destroys leave the instance's
                // listeners untouched.
                if (clientListener != null)
                    instance.removeClientListener(clientListener);

                if (mediaStreamListener != null)
                    instance.removeMediaStreamListener(mediaStreamListener);

                if (moduleListener != null)
                    instance.removeModuleListener(moduleListener);

                if (mediaCasterListener != null)
                    instance.removeMediaCasterListener(mediaCasterListener);
                
                if (sharedObjectListener != null)
                {
                    // Both flag variants are removed, matching the two adds in create.
                    instance.removeSharedObjectListener(sharedObjectListener, false);
                    instance.removeSharedObjectListener(sharedObjectListener, true);
                }
			}
			catch(Exception e)
			{
				// Failures are logged with the exception text only; the caller sees no exception.
				WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.endsWith("", 32-31)+e.toString());
			}
		}
}
