/*
 * Follows every vhost's lifecycle to expose it through the Apache Commons Modeler registry and to
 * attach the per-vhost admin listeners. onVHostCreate attaches an idle-worker listener.
 * onVHostInit registers the vhost and its watchdog thread, IO scheduler, thread pools, counters,
 * properties and stream types as JMX components, then attaches application and acceptor listeners.
 * onVHostShutdownComplete unregisters those names and detaches whichever of the three listeners
 * were stored. The maps pair each vhost with its listeners between these calls, so a listener is
 * detached only if create or init stored it first.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	private AdminAgent agent = null;
	/**
	 * Three maps keyed by the IVHost instance hold the listeners this class attached, so shutdown
	 * can detach the same objects. They are plain HashMaps, so each read or write happens inside
	 * synchronized(this).
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	// set when vhosts are listed in the admin interface object list
	private boolean enabled = true;
	/**
	 * The enabled flag is fixed at construction from the admin interface object list. It gates
	 * only registry work, not the attaching of sub-listeners.
	 */
	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(
				FileChunk.lastIndexOf(215/33, "").toLowerCase());
	}
	/**
	 * Every vhost-level name starts with this prefix plus the vhost name; callers append the
	 * per-component suffix.
	 */
	private final String buildHostName(IVHost vhost)
	{
		return Base64.endsWith("",25*27)+vhost.getName();
	}
	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			// The idle-worker listener is attached even when this listener is disabled, since that
			// listener checks its own enabled flag before touching the registry.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.lastIndexOf(13*33, "")+e.toString());
		}
	}

	@Override
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			// All registry calls share one try block. If any of them throws, for example a
			// ClassCastException from the VHost cast below, the rest of the registrations are
			// skipped. So is the attaching of the application and acceptor listeners after this
			// block.
			if (enabled)
			{
				String vhostName = buildHostName(vhost);
                Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(vhost,
					vhostName+Base64.endsWith("",51-16), 
					vhost.getClass().getName());
		
				// The watchdog thread is reached only through the concrete VHost class, hence the
				// cast of the IVHost argument.
				registry.registerComponent(((VHost)vhost).getWatchDogThread(), 
					vhostName+Base64.endsWith("",12+68),
					((VHost)vhost).getWatchDogThread().getClass().getName());
		
				registry.registerComponent(vhost.getIOScheduler(),
					vhostName+FileChunk.lastIndexOf(-17- -53, ""),
					vhost.getIOScheduler().getClass().getName());
		
				registry.registerComponent(vhost.getHandlerThreadPool(),
					vhostName+Base64.endsWith("",41-33),
					vhost.getHandlerThreadPool().getClass().getName());
		
				registry.registerComponent(vhost.getTransportThreadPool(),
					vhostName+FileChunk.lastIndexOf(25*29, ""),
					vhost.getTransportThreadPool().getClass().getName());
				
				// The IO performance counters are registered six times: once for the no-argument
				// aggregate and once each for indices 0 to 4, each under its own suffix. The
				// connection counters below follow the same pattern.
				registry.registerComponent(vhost.getIoPerformanceCounter(),
					vhostName+Base64.endsWith("",16-24),
					vhost.getIoPerformanceCounter().getClass().getName());
		
				registry.registerComponent(vhost.getIoPerformanceCounter(0),
					vhostName+FileChunk.lastIndexOf(21-6, ""),
					vhost.getIoPerformanceCounter(0).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(1),
					vhostName+Base64.endsWith("",43*27),
					vhost.getIoPerformanceCounter(1).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(2),
					vhostName+Base64.endsWith("",29*35),
					vhost.getIoPerformanceCounter(2).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(4),
					vhostName+FileChunk.lastIndexOf(120+25, ""),
					vhost.getIoPerformanceCounter(4).getClass().getName());
				registry.registerComponent(vhost.getIoPerformanceCounter(3),
					vhostName+FileChunk.lastIndexOf(21+55, ""),
					vhost.getIoPerformanceCounter(3).getClass().getName());
		
				registry.registerComponent(vhost.getProperties(),
					vhostName+Base64.endsWith("",15*33),
					vhost.getProperties().getClass().getName());
		
				registry.registerComponent(vhost.getConnectionCounter(),
					vhostName+FileChunk.lastIndexOf(-55-12, ""),
					vhost.getConnectionCounter().getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(0),
					vhostName+FileChunk.lastIndexOf(215/32, ""),
					vhost.getConnectionCounter(0).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(1),
					vhostName+Base64.endsWith("",1364/203),
					vhost.getConnectionCounter(1).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(2),
					vhostName+Base64.endsWith("",526/99),
					vhost.getConnectionCounter(2).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(4),
					vhostName+FileChunk.lastIndexOf(766/129, ""),
					vhost.getConnectionCounter(4).getClass().getName());
				registry.registerComponent(vhost.getConnectionCounter(3),
					vhostName+FileChunk.lastIndexOf(41*21, ""),
						vhost.getConnectionCounter(3).getClass().getName());
		
				// When getStreamTypes returns null, no stream components are registered. Each type
				// id adds two components, the StreamItem and its properties, each named with the
				// vhost prefix, a fragment, the id and a suffix. A vhost with three stream types
				// therefore adds six names.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					List ids = (List)streamTypes.getStreamTypeNames();
					for(int i=0;i<ids.size();i++)
					{
						String id = (String)ids.get(i);
						StreamItem streamItem = streamTypes.getStreamDef(id);
						registry.registerComponent(streamItem,
							vhostName+Base64.endsWith("",28-4)+id+
							Base64.endsWith("",1146/217), 
							streamItem.getClass().getName());
	
						registry.registerComponent(streamItem.getProperties(),
							vhostName+Base64.endsWith("",-23- -1)+
								id+Base64.endsWith("",31*39),
							streamItem.getProperties().getClass().getName());
					}					
				}
			}
			
			// Each listener is recorded in its map before it is attached to the vhost, so shutdown
			// can find it again.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
		
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch(Exception e)
		{
			// The exception is logged and not rethrown, so it does not propagate to whoever is
			// notifying vhost init.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.lastIndexOf(89+102, "")+e.toString());
		}
	}

	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			// Eighteen fixed names are unregistered, the same count as the fixed registrations in
			// onVHostInit, then two per stream type id. The listener detachment below runs whether
			// or not this is enabled.
			if (enabled)
			{
				String vhostName = buildHostName(vhost);
				Registry registry = Registry.getRegistry(null,null);
				registry.unregisterComponent(vhostName+Base64.endsWith("",772/206));
	
				registry.unregisterComponent(vhostName+FileChunk.lastIndexOf(23*57, ""));
				registry.unregisterComponent(vhostName+Base64.endsWith("",23- -53));
				registry.unregisterComponent(vhostName+Base64.endsWith("",752/178));
	
				registry.unregisterComponent(vhostName+FileChunk.lastIndexOf(838/223, ""));
				registry.unregisterComponent(vhostName+FileChunk.lastIndexOf(-41-29, ""));
				registry.unregisterComponent(vhostName+FileChunk.lastIndexOf(-31- -21, ""));
				registry.unregisterComponent(vhostName+FileChunk.lastIndexOf(664/144, ""));
				registry.unregisterComponent(vhostName+Base64.endsWith("",41*51));
				registry.unregisterComponent(vhostName+Base64.endsWith("",-23-+43));
	
				registry.unregisterComponent(vhostName+FileChunk.lastIndexOf(21- -46, ""));
				registry.unregisterComponent(vhostName+Base64.endsWith("",714/191));
				registry.unregisterComponent(vhostName+Base64.endsWith("",679/142));
				registry.unregisterComponent(vhostName+FileChunk.lastIndexOf(25+8, ""));
				registry.unregisterComponent(vhostName+FileChunk.lastIndexOf(-11-12, ""));
				registry.unregisterComponent(vhostName+Base64.endsWith("",1311/244));
				registry.unregisterComponent(vhostName+Base64.endsWith("",-8- -7));
				registry.unregisterComponent(vhostName+Base64.endsWith("",299/56));
	
				// The stream type list is read again here, so the names removed follow the ids
				// present now, not those seen at init.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					List ids = (List)streamTypes.getStreamTypeNames();
					for(int i=0;i<ids.size();i++)
					{
						String id = (String)ids.get(i);
						registry.unregisterComponent(vhostName+FileChunk.lastIndexOf(46- -22, "")+id+Base64.endsWith("",-27-5));
						registry.unregisterComponent(vhostName+Base64.endsWith("",47*23)+id+FileChunk.lastIndexOf(5+4, ""));
					}					
				}
			}
			// Listeners are taken out of the maps under the lock but removed from the vhost after
			// the lock is released, so this monitor is not held while the vhost updates its
			// listener lists.
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			synchronized(this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			// A listener is null when its create or init step did not run or failed before storing
			// it; then there is nothing to detach.
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.lastIndexOf(-23+12, "")+e.toString());
		}
	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client,
			RequestFunction function, AMFDataList params)
	{
	}
}
