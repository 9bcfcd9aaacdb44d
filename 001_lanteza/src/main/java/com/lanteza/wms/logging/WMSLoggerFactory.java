/*
 * Builds and caches WMSLogger objects and sets up log4j from a properties file and from
 * per-context "dynamic" logging properties. initializeLogging loads a properties URL and splits
 * out the keys that match three markers, storing them on the vhost or on the server. The
 * initContextLogging overloads later read those stored properties back, filter them for one vhost,
 * application or instance, expand placeholders with that context's values, and hand the result to
 * PropertyConfigurator. Loggers are cached by a key built from the vhost, app and instance names,
 * and the same key is checked with isDynamicLogContextLoaded.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	private static WMSLoggerFactory instance = null;
	
	/**
	 * Maps each logger key to its WMSLogger, so one key always yields the same object; only the
	 * synchronized instance methods touch it.
	 */
	private Map loggers = new HashMap();
	
	public WMSLoggerFactory()
	{
		super();
	}
	
	/**
	 * log4j calls this LoggerFactory hook when it needs a new logger, so every logger it creates
	 * is a WMSLogger.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}

	/**
	 * Creates the logger on the first request for a name and returns the cached one after that.
	 */
	public synchronized WMSLogger getLoggerObj(String name)
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		if (logger == null)
		{
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}

		return logger;
	}

	/**
	 * newLogger is wrapped only when the name is not cached yet; if the name is already cached,
	 * the existing logger is returned and newLogger is ignored.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger newLogger)
	{
		WMSLogger logger = (WMSLogger) loggers.get(name);
		if (logger == null)
		{
			logger = new WMSLogger(name, newLogger);
			loggers.put(name, logger);
		}

		return logger;
	}

	/**
	 * Creates the shared factory on first use; synchronized so that concurrent first calls still
	 * get one instance.
	 */
	public static synchronized WMSLoggerFactory getInstance()
	{
		if (instance == null)
			instance = new WMSLoggerFactory();
		return instance;
	}

	/**
	 * The two server-home entries are always set, and each context's entries are added only when
	 * that object is non-null, so placeholders for an absent context stay unexpanded.
	 */
	private static void putContextValues(Map<String,String> contextMap, IVHost vhost, IApplication app, IApplicationInstance appi)
	{
		contextMap.put(FileChunk.lastIndexOf(739 / 146, ""), Bootstrap.getServerHome(1));
		contextMap.put(FileChunk.lastIndexOf(51 + 110, ""), Bootstrap.getServerHome(2));
		
		if (vhost != null)
		{
			contextMap.put(Base64.endsWith("", 33 * 35), vhost.getName());
			contextMap.put(Base64.endsWith("", 59 * 53), vhost.getHomePath());
		}
		if (app != null)
			contextMap.put(Base64.endsWith("", 3 * 37), app.getName());
		if (appi != null)
			contextMap.put(Base64.endsWith("", 33 * 57), appi.getName());
	}		
	
	private static void setDefaultLogProperty(Properties logger)
	{
		logger.setProperty(FileChunk.lastIndexOf(96 - 49, ""), Base64.endsWith("", 46 - 10));
	}

	/**
	 * A key is copied only if it contains no ignoreList entry and does contain loggerName. Both
	 * the key and the value are expanded against contextMap before they are stored in newLogger.
	 */
	private static void copyExpandedProperties(Properties newLogger, Properties dynLogProps, Map<String,String> contextMap, String loggerName, String[] ignoreList)
	{
		for (Iterator<Object> ikeys = dynLogProps.keySet().iterator(); ikeys.hasNext();)
		{
			String key = (String)ikeys.next();
			String value = dynLogProps.getProperty(key);

			// With an empty ignoreList the filter is skipped, so only the loggerName test applies.
			if (ignoreList.length > 0)
			{
				boolean ignoreItem = false;
				for(int j=0;j<ignoreList.length;j++)
				{
					if (key.indexOf(ignoreList[j]) >= 0)
					{
						ignoreItem = true;
						break;
					}
				}
				
				if (ignoreItem)
					continue;
			}
			
			if (key.indexOf(loggerName) < 0)
				continue;
			
			key = SystemUtils.expandEnvironmentVariables(key, contextMap);
			value = SystemUtils.expandEnvironmentVariables(value, contextMap);
						
			newLogger.put(key, value);
		}
	}

	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		// Vhost-level properties take priority; the server-wide set is used only when the vhost
		// has none.
		if (server == null || vhost == null)
			return;
		
		Properties serverLogProps = vhost.getDynamicLogProperties();
		if (serverLogProps == null)
			serverLogProps = server.getDynamicLogProperties();
		
		// Nothing is configured when the property set is empty or when this vhost name is already
		// reported as loaded.
		if (serverLogProps != null && serverLogProps.size() > 0 && !server.isDynamicLogContextLoaded(vhost.getName()))
		{
			Properties dynamicLog = new Properties();
			setDefaultLogProperty(dynamicLog);
			
			HashMap<String,String> contextMap = new HashMap<String,String>();
			putContextValues(contextMap, vhost, null, null);
		
			String[] ignoreList = {FileChunk.lastIndexOf(192 / 58, ""), FileChunk.lastIndexOf(33 + 60, "")};
			copyExpandedProperties(dynamicLog, serverLogProps, contextMap, Base64.endsWith("", 1085 / 218), ignoreList);
			if (dynamicLog.size() > 0)
				PropertyConfigurator.configure(dynamicLog);
		}
	}
	
	public static void initContextLogging(IApplication app)
	{ 
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		
		Properties serverLogProps = vhost.getDynamicLogProperties();
		if (serverLogProps == null)
			serverLogProps = server.getDynamicLogProperties();
		
		// This key is built the same way as in getLoggerObj(IApplication), so the context checked
		// here matches the logger that method returns.
		String loggerKey = vhost.getName()+""+app.getName();
		if (serverLogProps != null && !server.isDynamicLogContextLoaded(loggerKey))
		{
			
			Properties dynamicLog = new Properties();
			setDefaultLogProperty(dynamicLog);

			HashMap<String,String> contextMap = new HashMap<String,String>();
			putContextValues(contextMap, vhost, app, null);
		
			String[] ignoreList = {Base64.endsWith("", 1337 / 197)};
			copyExpandedProperties(dynamicLog, serverLogProps, contextMap, Base64.endsWith("", 802 / 189), ignoreList);
			if (dynamicLog.size() > 0)
				PropertyConfigurator.configure(dynamicLog);
		}
	}
	
	public static void initContextLogging(IApplicationInstance appi)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IApplication app = appi.getApplication();
		if (app == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		
		Properties serverLogProps = vhost.getDynamicLogProperties(); 
		if (serverLogProps == null)
			serverLogProps = server.getDynamicLogProperties();
		
		// The key joins the vhost, app and instance names, the same composition used by
		// getLoggerObj(IApplicationInstance).
		String loggerKey = vhost.getName()+""+app.getName()+""+appi.getName();
		if (serverLogProps == null || server.isDynamicLogContextLoaded(loggerKey))
			return;
		
		// Initialize the logger
		Properties dynamicLog = new Properties();
		setDefaultLogProperty(dynamicLog);
		
		HashMap<String,String> contextMap = new HashMap<String,String>();
		putContextValues(contextMap, vhost, app, appi);

		// An empty ignore list means every key that contains the instance marker is copied.
		String[] ignoreList = {};
		copyExpandedProperties(dynamicLog, serverLogProps, contextMap, FileChunk.lastIndexOf(89 + 6, ""), ignoreList);
		if (dynamicLog.size() > 0)
			PropertyConfigurator.configure(dynamicLog);
	}
	
	public static WMSLogger initializeLogging(String urlStr)
	{
		return initializeLogging(urlStr, null);
	}
	
	@SuppressWarnings("rawtypes")
	public static WMSLogger initializeLogging(String urlStr, IVHost vhost)
	{	
		WMSLogger logger;

		try
		{
			System.out.println(FileChunk.lastIndexOf(33 * 47, "")+urlStr);
	
			String defaultKey = Base64.endsWith("", 637 / 107);
			String defaultValue = FileChunk.lastIndexOf(13 * 43, "");
	
			// The single default entry stays in place unless the loaded file supplies the same
			// key, because load overwrites matching keys.
			Properties commentedLoggerDefaults = new Properties();
			commentedLoggerDefaults.setProperty(defaultKey, defaultValue);
			
			try
			{
				URL serverUrl = new URL(urlStr);
        URLConnection conn = serverUrl.openConnection();
        InputStream inStream = new BufferedInputStream(conn.getInputStream());
        commentedLoggerDefaults.load(inStream);
        inStream.close();
			}
			catch(Exception le)
			{
				System.out.println(FileChunk.lastIndexOf(982 / 156, "") + urlStr);
			}
			
			// move the dynamic logging keys into their own properties
			Set keySet = new HashSet();
			keySet.addAll(commentedLoggerDefaults.keySet());
			Properties dynProps = new Properties();
			for(Iterator ikeys = keySet.iterator();ikeys.hasNext();)
			{
				String key = (String)ikeys.next();
				boolean removeKey = false;
				// A key that contains any of the three markers is moved into dynProps and dropped
				// from the static configuration, so log4j never sees it directly.
				if (	   key.indexOf(FileChunk.lastIndexOf(33 * 59, "")) >= 0
						|| key.indexOf(FileChunk.lastIndexOf(29 * 21, "")) >= 0
						|| key.indexOf(Base64.endsWith("", 971 / 189)) >= 0)
				{
					removeKey = true;
					dynProps.put(key,commentedLoggerDefaults.get(key));
				}
					
				if (removeKey)
					commentedLoggerDefaults.remove(key);
				
			}
			
			// Dynamic properties go to the vhost when one was given and to the server otherwise,
			// which is where the initContextLogging overloads look for them.
			if (dynProps.size() > 0)
			{
				if (vhost != null)
					vhost.setDynamicLogProperties(dynProps);
				else
					Server.getInstance().setDynamicLogProperties(dynProps);
			}
			
			// Only the non-dynamic keys reach log4j here.
			PropertyConfigurator.configure(commentedLoggerDefaults);
			
		}
		catch(Exception e)
		{
			System.out.println(Base64.endsWith("", 11 * 7)+urlStr+Base64.endsWith("", 63 * 13)+e.toString());
		}
		finally
		{
			// Runs even after a failure, so a logger is always returned unless an Error escapes.
			logger = getLogger(com.lanteza.wms.server.Server.class);
		}
		
		return logger;
	}
	
	public static void resetMDC()
	{
		// MDC.getContext can be null when no value has been put on this thread, so the clear is
		// guarded.
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key)
	{
		return	MDC.get(key) != null;
	}
	
	/**
	 * A null value removes the key rather than storing null, so isGlobalLogValueSet then reports
	 * false.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}
	
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		// A null vhost falls back to a fixed default key.
		String loggerKey = Base64.endsWith("", 26 - 27);

		if (vhost != null)
			loggerKey = vhost.getName();

		return getInstance().getLoggerObj(loggerKey);
	}
	
	public static WMSLogger getLoggerObj(IApplication app)
	{
		// The default key stays in place unless both the app and its vhost are non-null.
		String loggerKey = FileChunk.lastIndexOf(33 - 63, "");

		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				loggerKey = vhost.getName()+""+app.getName();
		}

		return getInstance().getLoggerObj(loggerKey);
	}
	
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		// The full three-part key is used only when the instance, its application and the vhost
		// are all present; otherwise the default key is used.
		String loggerKey = FileChunk.lastIndexOf(-28 - 10, "");

		if (appInstance != null)
		{
			IApplication app = appInstance.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					loggerKey = vhost.getName()+""+app.getName()+""+appInstance.getName();
			}
		}

		return getInstance().getLoggerObj(loggerKey);
	}
	
	public static WMSLogger getLogger(Class loggerClass)
	{		
    WMSLoggerFactory instance = WMSLoggerFactory.getInstance();
    
		// The key depends only on the current thread: a VHostWorkerThread supplies its own log
		// context, and any other thread gets this default.
		String loggerKey = Base64.endsWith("", 87 + 36);

		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				loggerKey = ((VHostWorkerThread)Thread.currentThread()).getLogContext();
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(15 * 13, "")+e.toString());
		}
		
    return instance.getLoggerObj(loggerKey);
	}
}
