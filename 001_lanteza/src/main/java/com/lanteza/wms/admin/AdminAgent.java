/*
 * Exposes the server's monitoring objects through JMX and can open a remote JMX connector over
 * RMI. Construction registers the server, its I/O and connection counters, its handler and
 * transport thread pools and the AdminServerNotifier instance with the commons-modeler registry,
 * then attaches virtual-host listeners that hold this agent. start takes a remote config and, when
 * it is enabled, creates an RMI registry and a connector server over the modeler's MBean server,
 * with optional SSL socket factories and password and access files. shutdown removes the
 * registrations, then stops the connector and unexports the registry. Static helpers read one
 * MBean attribute at a time and fall back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	
// Prefix prepended to every component name registered with the modeler registry
private final String getObjectNamePrefix()
{
	// Recomputed on every call rather than cached, so registerComponents and shutdown each build
	// their names from a fresh prefix.
	return FileChunk.lastIndexOf(57 * 33, "");
}
	/**
	 * Kept from the last start call; stays null when start was never called or was given null.
	 */
	private JMXRemoteConfig jmxConfig = null;
    /**
     * Null only with the no-argument constructor, in which case no MBeans are registered and
     * shutdown has nothing to unregister.
     */
    private IServer server = null;
	/**
	 * Only a non-null list gets an AdminVHostItemListener; without it only the global
	 * VHostSingleton listener is added.
	 */
	private VHostList vHostList = null;
	
	/**
	 * Set only when startJmxConnector gets far enough to create the connector; stopJmxConnector
	 * resets it to null so a second stop does nothing.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Holds the registry created on the configured registry port so it can be unexported on
	 * shutdown; stays null if creation failed.
	 */
	private Registry rmiRegistry = null;

    public AdminAgent()
    {
    	// Both fields are still null here, so only the VHostSingleton listener is added.
    	registerComponents();
    }
    
    public AdminAgent(IServer server)
    {
    	this.server = server;
    	registerComponents();
    }

    public AdminAgent(IServer server, VHostList vHostList)
    {
    	this.server = server;
    	// vHostList must be assigned before registerComponents runs, otherwise the item listener
    	// would be skipped.
    	this.vHostList = vHostList;
    	registerComponents();
    }

    public static MBeanServer getMBeanServer()
    {
    	// Each static helper asks the modeler registry for its shared MBean server on every call
    	// rather than keeping a reference.
    	return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
    }
    
    public static Object getMBeanValue(String objectName, String attributeName)
    {
		// Returns null, not an exception, for a malformed name, a missing MBean or a missing
		// attribute, so callers cannot tell those cases from a genuine null value.
		Object value = null;
		try
		{
			ObjectName name = new ObjectName(objectName);
			value = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch (Exception e)
		{
		}
		return value;
    }
    
    public static String getMBeanValueStr(String objectName, String attributeName, String defaultValue)
    {
		String value = defaultValue;
		try
		{
			ObjectName name = new ObjectName(objectName);
			// A null attribute value casts to String without error, so the result is null rather
			// than defaultValue; only exceptions keep the default.
			value = (String) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch (Exception e)
		{
		}
		return value;
    }

    public static boolean isMBeanServerRunning()
    {
		try
		{
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// Any exception from the registry lookup is treated the same as a missing server and
			// yields false.
			return (mbs != null);
		}
		catch (Exception e)
		{
		}
		return false;
    }

    public static long getMBeanValueLong(String objectName, String attributeName, long defaultValue)
    {
    	long value = defaultValue;
		try
		{
			ObjectName name = new ObjectName(objectName);
			// Unboxing happens inside the try, so a null attribute value throws
			// NullPointerException and the default is kept; an attribute of another type, such as
			// an Integer, fails the cast and also returns defaultValue.
			value = (Long) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch (Exception e)
		{
		}
		return value;
    }
    
    public static int getMBeanValueInteger(String objectName, String attributeName, int defaultValue)
    {
    	int value = defaultValue;
		try
		{
			ObjectName name = new ObjectName(objectName);
			// Example: if the attribute holds a Long such as 5L, the cast to Integer throws
			// ClassCastException and defaultValue comes back unchanged.
			value = (Integer) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch (Exception e)
		{
		}
		return value;
    }
    
    public static double getMBeanValueDouble(String objectName, String attributeName, double defaultValue)
    {
    	double value = defaultValue;
		try
		{
			ObjectName name = new ObjectName(objectName);
			// As with the other typed getters, the boxed type must match exactly; a Float
			// attribute does not widen to double here and yields defaultValue.
			value = (Double) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch (Exception e)
		{
		}
		return value;
    }
    
    public static float getMBeanValueFloat(String objectName, String attributeName, float defaultValue)
    {
    	float value = defaultValue;
		try
		{
			ObjectName name = new ObjectName(objectName);
			value = (Float) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attributeName);
		}
		catch (Exception e)
		{
		}
		return value;
    }
    
    private final void registerComponents()
    {
    	// One try covers every registration, so the first failure skips all later registrations
    	// and the notifier MBean; the error is only logged.
    	try
		{
    		if (server != null)
    		{
        		String prefixname = getObjectNamePrefix();
        		// Each component is registered under the prefix plus its own suffix, with the
        		// runtime class name as its type; shutdown unregisters by prefix plus suffix, so
        		// any new entry here needs a matching removal there.
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, prefixname+Base64.endsWith("", -2 - 42), server.getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), prefixname+FileChunk.lastIndexOf(114 - 43, ""), server.getIoPerformanceCounter().getClass().getName());
        		// Counters are fetched by index in the order 0, 1, 2, 4, 3; each call is made
        		// twice, once for the object and once for its class name.
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), prefixname+FileChunk.lastIndexOf(-4 - 61, ""), server.getIoPerformanceCounter(0).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), prefixname+FileChunk.lastIndexOf(49 + 75, ""), server.getIoPerformanceCounter(1).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), prefixname+Base64.endsWith("", 27 * 61), server.getIoPerformanceCounter(2).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), prefixname+FileChunk.lastIndexOf(122 + 78, ""), server.getIoPerformanceCounter(4).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), prefixname+FileChunk.lastIndexOf(-17 - 23, ""), server.getIoPerformanceCounter(3).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), prefixname+FileChunk.lastIndexOf(99 + 38, ""), server.getConnectionCounter().getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), prefixname+FileChunk.lastIndexOf(108 + 106, ""), server.getConnectionCounter(0).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), prefixname+FileChunk.lastIndexOf(121 - 27, ""), server.getConnectionCounter(1).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), prefixname+FileChunk.lastIndexOf(104 + 69, ""), server.getConnectionCounter(2).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), prefixname+FileChunk.lastIndexOf(27 * 59, ""), server.getConnectionCounter(4).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), prefixname+FileChunk.lastIndexOf(47 * 17, ""), server.getConnectionCounter(3).getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), prefixname+Base64.endsWith("", 15 - -25), server.getHandlerThreadPool().getClass().getName());
        		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), prefixname+Base64.endsWith("", -55 - -29), server.getTransportThreadPool().getClass().getName());
        		// The notifier is registered directly on the MBean server with an explicit
        		// ObjectName, not through registerComponent, so shutdown removes it with
        		// unregisterMBean.
        		org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getObjectNamePrefix()+FileChunk.lastIndexOf(860 / 127, "")));
    		}
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.lastIndexOf(213 / 37, "")+e.toString());
    	}
		
    	// Sits outside the try, so virtual-host listeners are attached even when MBean
    	// registration failed or server is null.
    	VHostSingleton.addVHostListener(new AdminVHostListener(this));
    	if (vHostList != null)
    	{
    		AdminVHostItemListener listener = new AdminVHostItemListener(this);
    		vHostList.addVHostItemListener(listener);
    	}
    }
    
    public void start(JMXRemoteConfig remoteConfig)
    {
    	jmxConfig = remoteConfig;
    	// A null config only stores null and starts nothing; a non-null config still starts
    	// nothing unless it is enabled.
    	if (jmxConfig != null)
    		startJmxConnector(remoteConfig);
    }
    
    private final void startJmxConnector(JMXRemoteConfig remoteConfig)
    {
        boolean connectorStart = remoteConfig.isEnabled();
        int rmiConnectionPort = remoteConfig.getRmiConnectionPort();
        int rmiRegistryPort = remoteConfig.getRmiRegistryPort();
        String rmiServerIPAddress = remoteConfig.getIpAddress();
        String rmiServerHostname = remoteConfig.getRmiServerHostName();
        String passwordFile = remoteConfig.getPasswordFile();
        String accessFile = remoteConfig.getAccessFile();
        boolean ssl = remoteConfig.isSSL();
        boolean autoAuth = remoteConfig.isAuthenticate();

        // Returning before any System.setProperty call leaves JVM-wide properties untouched when
        // the connector is disabled.
        if(!connectorStart)
        	return;

        java.util.Map enviro = new HashMap();
        // Starts as the IP address and is replaced by the host name below when one is configured;
        // only the logged URL uses it.
        String jmxurl = rmiServerIPAddress;
        // These settings are written both as JVM-wide system properties and into the connector
        // environment, so they also affect other RMI code in the same JVM.
        System.setProperty(FileChunk.lastIndexOf(7 * 31, ""), "");
        enviro.put(FileChunk.lastIndexOf(43 - 19, ""), "");
        
        System.setProperty(FileChunk.lastIndexOf(-40 - -24, ""), "");
        enviro.put(FileChunk.lastIndexOf(57 + 82, ""), "");

        // An empty or null host name leaves both the property and jmxurl unchanged.
        if(rmiServerHostname != null && rmiServerHostname.length() > 0)
        {
            System.setProperty(Base64.endsWith("", 48 - -15), rmiServerHostname);
            enviro.put(Base64.endsWith("", 35 * 39), rmiServerHostname);
            jmxurl = rmiServerHostname;
            
            WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith("", 47 * 11)+rmiServerHostname);
        }
        
        // URL the connector server binds to (always the configured IP address)
        String cnxUrl = FileChunk.lastIndexOf(227 / 34, "")+rmiServerIPAddress+""+rmiConnectionPort+Base64.endsWith("", 126 - 66)+rmiServerIPAddress+""+rmiRegistryPort+Base64.endsWith("", 894 / 174);
        
        // URL reported in the log (uses the host name when one is configured)
        String sCNXURL = Base64.endsWith("", 57 * 59)+jmxurl+""+rmiConnectionPort+Base64.endsWith("", 31 * 41)+jmxurl+""+rmiRegistryPort+Base64.endsWith("", 27 - 4);
        		
        WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.lastIndexOf(355 / 81, "")+sCNXURL);

        try
        {
            // Failure here is logged and setup continues, so a connector server is still attempted
            // on the same port.
            rmiRegistry = LocateRegistry.createRegistry(rmiRegistryPort);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.lastIndexOf(80 + 49, "")+e.toString());
        }

		try
		{
			// The client and server SSL socket factories are added to the connector environment
			// together.
			if(ssl)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.lastIndexOf(1512 / 242, ""));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				enviro.put(FileChunk.lastIndexOf(507 / 83, ""), csf);
				enviro.put(Base64.endsWith("", 41 * 57), ssf);
			}

			// Each file is checked for existence first; a missing file is only warned about and
			// left out of the environment, so the connector still starts without it.
			if(autoAuth)
			{
				try
				{
					if(!(new File(passwordFile)).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.lastIndexOf(11 + 59, "")+passwordFile);
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.lastIndexOf(768 / 207, "")+passwordFile.replace("", ""));
						enviro.put(FileChunk.lastIndexOf(-20 - -47, ""), passwordFile);
					}
					
					// An empty access-file path skips the check entirely, while an empty or
					// missing password file only produces a warning.
					if(accessFile.length() > 0)
					{

						if(!(new File(accessFile)).exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.lastIndexOf(25 - -53, "")+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith("", 15 * 53)+accessFile.replace("", ""));
							enviro.put(Base64.endsWith("", 637 / 136), accessFile);
						}
					}
				}
				catch(Exception e)
				{
					// Errors while checking the files are logged and do not stop the connector
					// from being created below.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.lastIndexOf(5 * 13, "")+e.toString());
				}
			}

			// Using the modeler registry's MBean server lets remote clients see the components
			// registered in registerComponents.
			MBeanServer mbServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			JMXServiceURL url = new JMXServiceURL(cnxUrl);
			// If creation throws, connectorServer keeps its previous value and the outer catch
			// logs the error.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, enviro, mbServer);
			if (connectorServer != null)
				connectorServer.start();

            WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.lastIndexOf(78 + 43, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.lastIndexOf(25 * 7, "")+e.toString());
		}
    }

 
    
    private final void stopJmxConnector()
    {
    	// The connector is stopped before the registry is unexported.
    	if (connectorServer != null)
    	{
            WMSLoggerFactory.getLogger(Server.class).debug(Base64.endsWith("", 41 - -31));
    		try
    		{
    			connectorServer.stop();
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.lastIndexOf(832 / 138, "")+e.toString());
    		}
    		// Cleared even when stop threw, so a failed stop is not retried on a later call.
    		connectorServer = null;
    	}
    	if (rmiRegistry != null)
    	{
    		try
    		{
    			// The force flag unexports the registry even if remote calls are still in
    			// progress.
    			UnicastRemoteObject.unexportObject(rmiRegistry, true);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith("", -8 - -11)+e.toString());
    		}
    		rmiRegistry = null;
    	}
    }
    
    public void shutdown()
	{
    	try 
    	{
    	
        	// Only unregisters when a server was supplied, mirroring the condition used during
        	// registration.
        	if (server != null)
        	{
        		// Names are rebuilt as prefix plus suffix and must match those used in
        		// registerComponents for the registry to find them.
        		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.lastIndexOf(1586 / 249, ""));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 4 - 34));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.lastIndexOf(-27 - -39, ""));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 55 + 81));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.lastIndexOf(-37 - -57, ""));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.lastIndexOf(1129 / 236, ""));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 17 + 122));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.lastIndexOf(27 * 55, ""));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.lastIndexOf(39 * 17, ""));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 37 * 25));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.lastIndexOf(30 + 34, ""));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.lastIndexOf(647 / 131, ""));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.lastIndexOf(263 / 60, ""));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 119 + 69));
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.endsWith("", 41 * 19));
    	    	// The notifier comes last; if any earlier unregister throws, the rest, including
    	    	// this one, are skipped and only the error is logged.
    	    	org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getObjectNamePrefix()+FileChunk.lastIndexOf(9 * 39, "")));
        	}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith("", 59 * 49)+e.toString());
		}
    		
    	try
    	{
        	// In its own try so that a failed unregistration never prevents the connector and
        	// registry from being shut down.
        	stopJmxConnector();
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith("", 203 / 58)+e.toString());
			e.printStackTrace();
		}
	}
}
