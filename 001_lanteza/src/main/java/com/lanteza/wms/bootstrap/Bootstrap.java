package com.lanteza.wms.bootstrap;

import java.io.File;

import com.lanteza.wms.server.Server;

/**
 * Starts the server: finds the server home (the first argument, else the working folder) and
 * starts the server in it. Also tells the other parts where the server's folders and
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

	private static String serverHome = null;

	/**
	 * Returns a server folder: 1 the server home (installation), 2 the configuration root.
	 */
	public static String getServerHome(int type)
	{
		String home = serverHome;
		if (home == null)
			home = System.getProperty(PROP_SERVERHOME);
		if (home == null)
			home = new File(System.getProperty("user.dir")).getAbsolutePath();

		if (type == 2)
		{
			String configHome = System.getProperty(PROP_CONFIGHOME);
			if (configHome != null && configHome.trim().length() > 0)
				return configHome.trim();
		}
		return home;
	}

	public static void setServerHome(String home)
	{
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
		if (url == null || url.trim().length() == 0)
			return null;
		return url.trim();
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	/**
	 * Path or URL of the virtual host list: the system property if set, else the file
	 * conf/VHosts.xml of the configuration root if it exists, else null.
	 */
	public static String getVHostsXMLURL()
	{
		String path = System.getProperty(PROP_VHOSTSXML);
		if (path != null && path.trim().length() > 0)
			return path.trim();

		File file = new File(getServerHome(2) + File.separatorChar + "conf" + File.separatorChar + "VHosts.xml");
		if (file.exists())
			return file.getAbsolutePath();
		return null;
	}

	/**
	 * Folder of the native libraries: the system property if set, else lib-native of the server home.
	 */
	public static String getNativeLibPath()
	{
		String path = System.getProperty(PROP_NATIVELIBPATH);
		if (path != null && path.trim().length() > 0)
			return path.trim();
		return getServerHome(1) + File.separatorChar + "lib-native";
	}

	public static void main(String[] args)
	{
		String home = (args != null && args.length > 0) ? args[0] : System.getProperty("user.dir");
		setServerHome(home);

		final Server server = Server.getInstance();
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
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}
}
