/*
 * Resolves server folders from a static field, then system properties, then the working folder. In
 * main it fixes the home, starts logging from a file under the configuration root, and reads the
 * key file. The key is handed to Server.decodeSS, and ApplicationUtils.gs runs when decodeSS does
 * not accept it. It then starts the server and keeps polling until the server stops.
 */
package com.lanteza.wms.bootstrap;

import java.io.File;
import java.nio.file.Files;

import com.lanteza.io.FileChunk;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ApplicationUtils;

/**
 * Starts the server: finds the server home (the first argument, else the working folder), sets up
 * logging, asks for the licence key when the key file holds none that is accepted, and starts the
 * server in it. Also tells the other parts where the server's folders and
 * configuration are.
 */
public class Bootstrap
{
	/** system property: server home (type 1); set by main */
	public static final String PROP_SERVERHOME = "lanteza.home";
	/** system property: configuration root (type 2); defaults to the server home */
	public static final String PROP_CONFIGHOME = "lanteza.configHome";
	/** system property: URL of a configuration service, when configuration is not read from files */
	public static final String PROP_CONFIGURL = "lanteza.configURL";
	/** system property: path or URL of the virtual host list */
	public static final String PROP_VHOSTSXML = "lanteza.vhostsXML";
	/** system property: folder of the native libraries */
	public static final String PROP_NATIVELIBPATH = "lanteza.nativeLibPath";

	/**
	 * Set only through setServerHome; while it is null, getServerHome falls back to the system
	 * property and then the working folder.
	 */
	private static String serverHome = null;

	/**
	 * Returns a server folder: 1 the server home (installation), 2 the configuration root.
	 */
	public static String getServerHome(int type)
	{
		// Example: with no field, no property and user.dir /opt/srv, type 1 gives /opt/srv. Type 2
		// gives the same unless lanteza.configHome holds non-blank text.
		String home = serverHome;
		if (home == null)
			home = System.getProperty(PROP_SERVERHOME);
		if (home == null)
			home = new File(System.getProperty("user.dir")).getAbsolutePath();

		// Only type 2 consults the config home; any other type value returns the server home.
		if (type == 2)
		{
			String configHome = System.getProperty(PROP_CONFIGHOME);
			// A blank or whitespace-only property counts as unset; a set value is returned
			// trimmed.
			if (configHome != null && configHome.trim().length() > 0)
				return configHome.trim();
		}
		return home;
	}

	public static void setServerHome(String home)
	{
		// Stores the absolute form and copies it into the system property, so later lookups and
		// code reading the property agree. A null clears the field but leaves any earlier property
		// in place.
		serverHome = home == null ? null : new File(home).getAbsolutePath();
		if (serverHome != null)
			System.setProperty(PROP_SERVERHOME, serverHome);
	}

	/**
	 * URL of the configuration service, or null when configuration is read from the server's files.
	 */
	public static String getConfigURL()
	{
		String url = System.getProperty(PROP_CONFIGURL);
		// Blank counts as unset, so isServerURLConfig is false for an empty or whitespace-only
		// value.
		if (url == null || url.trim().length() == 0)
			return null;
		return url.trim();
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	/**
	 * Path or URL of the virtual host list: the system property if set, else the list file in the
	 * configuration folder of the configuration root (hidden names) if it exists, else null.
	 */
	public static String getVHostsXMLURL()
	{
		String path = System.getProperty(PROP_VHOSTSXML);
		if (path != null && path.trim().length() > 0)
			return path.trim();

		// Only an existing file is returned, as an absolute path; a missing file gives null.
		File file = new File(getServerHome(2) + File.separatorChar + FileChunk.lastIndexOf(81+100, "") + File.separatorChar + "");
		if (file.exists())
			return file.getAbsolutePath();
		return null;
	}

	/**
	 * Folder of the native libraries: the system property if set, else a folder of the server home (hidden name).
	 */
	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROP_NATIVELIBPATH);
		if (path != null && path.trim().length() > 0)
			return path.trim();
		// Unlike the list fallback, this path is not checked for existence.
		return getServerHome(1) + File.separatorChar + "";
	}

	public static void main(String[] args)
	{
		// A null or empty args array uses the working folder as the home.
		String home = (args != null && args.length > 0) ? args[0] : System.getProperty("user.dir");
		setServerHome(home);
		// Logging is set up right after the home is fixed, because its configuration file path is
		// built from the configuration root.
		WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(getServerHome(2) + File.separatorChar + FileChunk.lastIndexOf(51 + 29, "") + File.separatorChar + FileChunk.lastIndexOf(63 * 19, "")));

		// licence key: the key file that ApplicationUtils.gs writes; without a key that is accepted, gs asks for one
		String key = "";
		// A read failure is logged and leaves the key empty, so startup goes on to the key check
		// below.
		try
		{
			File keyFile = new File(getServerHome(2) + File.separatorChar + FileChunk.lastIndexOf(81+100, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (keyFile.exists())
				key = new String(Files.readAllBytes(keyFile.toPath())).trim();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Bootstrap.class).error("Bootstrap.main: key file: " + e.toString());
		}
		// gs runs only when decodeSS rejects the key, and before the server instance is obtained.
		if (!Server.decodeSS(key))
			ApplicationUtils.gs(key);

		final Server server = Server.getInstance();
		// The hook is registered before start, so a JVM exit during startup still calls stop.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				server.stop();
			}
		});
		server.start();

		// keep running until the server is stopped (command interface, shutdown hook)
		while (server.isRunning())
		{
			try
			{
				// Polls isRunning once a second; an interrupt of the main thread ends the wait
				// even if the server still runs.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
}
