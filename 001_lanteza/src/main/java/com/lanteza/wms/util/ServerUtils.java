/*
 * Reads a server configuration XML file and applies its settings to an IServer. loadConfigFile
 * parses the file and sets the thread pool sizes, the command-interface host port, user agents,
 * admin interface names, properties and UDP port options. It hands the JMX remote element and each
 * listener element to the other three helpers. Each method catches its own exceptions and logs
 * them instead of throwing. An exception partway through loadConfigFile therefore leaves the
 * settings applied before it in place.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	
	/**
	 * Reads a class name from a child tag of parent, creates it by reflection and registers it as
	 * an IServerNotify listener on server. The class must have a no-argument constructor that
	 * newInstance can call. Any failure while loading, creating or casting the class ends in the
	 * empty handler below, so that listener is skipped without a log entry. A missing tag logs an
	 * error.
	 */
	public static void loadServerListener(IServer server, Element parent)
	{
		try
		{
			Node serverListenerNode = XMLUtils.getNodeByTagName(parent, Base64.endsWith("", 25 * 41));
			if (serverListenerNode != null)
			{
				String serverListenerClass = XMLUtils.getNodeValue(serverListenerNode).trim();
				// load the class
				try
				{
					Class listenerClass = Class.forName(serverListenerClass);
					if (listenerClass != null)
					{
						IServerNotify listener = (IServerNotify)listenerClass.newInstance();
						if (listener != null)
							server.addServerListener(listener);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.lastIndexOf(5 * 25, "")+serverListenerClass+FileChunk.lastIndexOf(-59 - -20, ""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.lastIndexOf(5 + 117, "")+serverListenerClass+Base64.endsWith("", 35 * 15));
				}
				catch(Exception e)
				{
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith("", 16 + 16));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.lastIndexOf(645 / 140, "")+e.toString());
			e.printStackTrace();
		}
	}
	 
	/**
	 * Works like loadServerListener, but casts the instance to IVHostNotify and registers it
	 * globally through VHostSingleton instead of on a server. Errors are logged under the
	 * VHostUtils logger.
	 */
	public static void loadVHostListener(Element parent)
	{
		try
		{
			Node serverListenerNode = XMLUtils.getNodeByTagName(parent, Base64.endsWith("", 1185 / 247));
			if (serverListenerNode != null)
			{
				String serverListenerClass = XMLUtils.getNodeValue(serverListenerNode).trim();
				// load the class
				try
				{
					Class listenerClass = Class.forName(serverListenerClass);
					if (listenerClass != null)
					{
						IVHostNotify listener = (IVHostNotify)listenerClass.newInstance();
						if (listener != null)
							VHostSingleton.addVHostListener(listener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(45 * 9, "")+serverListenerClass+FileChunk.lastIndexOf(-16 - 14, ""));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 23 * 39)+serverListenerClass+ FileChunk.lastIndexOf(17 - -45, ""));
				}
				catch(Exception e)
				{
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(31 - -10, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(13 + 74, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Copies JMX remote settings from the children of parent into jmxRemoteConfig. Each of the
	 * nine tags is optional, and a missing tag leaves the matching setting at its current value.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element parent)
	{
		try
		{
			Node enableJMXRemoteNode = XMLUtils.getNodeByTagName(parent, Base64.endsWith("", 18 - 10));
			Node IPAddressJMXRemoteNode = XMLUtils.getNodeByTagName(parent, Base64.endsWith("", 29 * 51));
			Node connectionPortJMXRemoteNode = XMLUtils.getNodeByTagName(parent, FileChunk.lastIndexOf(282 / 61, ""));
			Node registryPortJMXRemoteNode = XMLUtils.getNodeByTagName(parent, FileChunk.lastIndexOf(-51 - 25, ""));
			Node MBeanServerJMXRemoteNode = XMLUtils.getNodeByTagName(parent, Base64.endsWith("", 7 * 27));
			Node authenticateJMXRemoteNode = XMLUtils.getNodeByTagName(parent, Base64.endsWith("", -4 + 32));
			Node passwordFileJMXRemoteNode = XMLUtils.getNodeByTagName(parent, Base64.endsWith("", 42 - -53));
			Node accessFileJMXRemoteNode = XMLUtils.getNodeByTagName(parent, Base64.endsWith("", -61 - -5));
			Node sslJMXRemoteNode = XMLUtils.getNodeByTagName(parent, Base64.endsWith("", 125 - 64));
			if (enableJMXRemoteNode != null)
			{
				// The value is lowercased and tested with contains, so any text that includes the
				// expected token, in any letter case, enables the flag. The SSL and authenticate
				// flags follow the same rule.
				String isEnabled = XMLUtils.getNodeValue(enableJMXRemoteNode).toLowerCase();
				jmxRemoteConfig.setEnabled((isEnabled.contains(Base64.endsWith("", -9 + 122))));
			}
			
			// set SSL
			if(sslJMXRemoteNode != null)
			{
				String isSSL = XMLUtils.getNodeValue(sslJMXRemoteNode).toLowerCase();
				jmxRemoteConfig.setSSL((isSSL.contains(FileChunk.lastIndexOf(-45 - -12, ""))));
			}
			
			// set authentication
			if(authenticateJMXRemoteNode != null)
			{
				String isAuthenticate = XMLUtils.getNodeValue(authenticateJMXRemoteNode).toLowerCase();
				jmxRemoteConfig.setAuthenticate(isAuthenticate.contains(Base64.endsWith("", 3 * 39)));
			}
			
			// set RMI Connection Port
			if(connectionPortJMXRemoteNode != null)
			{
				String rmiConnectionPortStr = XMLUtils.getNodeValue(connectionPortJMXRemoteNode);
				// The current port is the fallback, so unparseable text such as "abc" is logged
				// and the port stays as it was rather than being zeroed.
				int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort(); 
				try
				{
					rmiConnectionPort = Integer.parseInt(rmiConnectionPortStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.lastIndexOf(35 * 17, "")+rmiConnectionPortStr);
				}
				jmxRemoteConfig.setRmiConnectionPort(rmiConnectionPort);
			}
			
			// set RMI Registry Port
			if(registryPortJMXRemoteNode != null)
			{
				String rmiRegisteryPortStr = XMLUtils.getNodeValue(registryPortJMXRemoteNode);
				int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					rmiRegistryPort = Integer.parseInt(rmiRegisteryPortStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.lastIndexOf(688 / 199, "") +rmiRegisteryPortStr);
				}
				jmxRemoteConfig.setRmiRegistryPort(rmiRegistryPort);
			}
			
			// set Password file
			if(passwordFileJMXRemoteNode != null)
			{
				String passwordFile = XMLUtils.getNodeValue(passwordFileJMXRemoteNode);
				// Environment variables in the file path are expanded before it is stored, and the
				// access file below is treated the same way.
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(passwordFile));
			}
			
			// set access file
			if(accessFileJMXRemoteNode != null)
			{
				String accessFile = XMLUtils.getNodeValue(accessFileJMXRemoteNode);
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(accessFile));
			}
			
			// set IP address
			if(MBeanServerJMXRemoteNode != null)
			{
				String MBeanServerPattern = XMLUtils.getNodeValue(MBeanServerJMXRemoteNode);
				if (MBeanServerPattern != null)
					MBeanServerPattern = SystemUtils.expandEnvironmentVariables(MBeanServerPattern);
				// The value of this tag is stored as the IP address setting.
				jmxRemoteConfig.setIpAddress(MBeanServerPattern);
			}
			
			// set RmiServerHostName
			if(IPAddressJMXRemoteNode != null)
			{
				String rmiServerHostName = XMLUtils.getNodeValue(IPAddressJMXRemoteNode);
				if (rmiServerHostName != null)
				{
					rmiServerHostName = SystemUtils.expandEnvironmentVariables(rmiServerHostName);
					// The host name is set only if it is still non-empty after expansion, so an
					// empty value keeps the previous one.
					if(rmiServerHostName.length() > 0)
					{
						jmxRemoteConfig.setRmiServerHostName(rmiServerHostName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.lastIndexOf(29 * 15, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Parses the file at configDir and applies its settings to server. If parsing fails, the catch
	 * logs the path and nothing is applied.
	 */
	static public void loadConfigFile(IServer server, String configDir)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(47 - 34, "")+configDir);
			
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes its argument as a URI.
			Document doc = builder.parse(configDir);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			
			XPath xpath = xpathFactory.newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
	
				if(XMLUtils.getXMLPropertyExists(xpath, Base64.endsWith("", 516 / 94), rootNode))
				{
					// When the combined thread-size property exists, it is split evenly between
					// the handler and transport pools using integer division. A value of 10 gives
					// 5 and 5, while 9 gives 4 and 4. If the value cannot be read as an int, the
					// default of 0 sets both pools to 0.
					int coreThreadSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(1333 / 197, ""), rootNode, 0);
					server.setCoreHandlerPoolSize(coreThreadSize/2);
					server.setCoreTransportPoolSize(coreThreadSize/2);
				}
				else
				{
					// Otherwise each pool is read from its own property, keeping its current size
					// when that property is absent.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(183 / 41, ""), rootNode, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(293 / 58, ""), rootNode, server.getCoreHandlerPoolSize()));
				}
				
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(rootNode, null, FileChunk.lastIndexOf(50 - 48, "")));

				XPathExpression xJMXRemote = xpath.compile(Base64.endsWith("", 96 - 41));
				// The cast to Server below requires a Server instance. Any other IServer throws a
				// ClassCastException into the outer catch, which skips every setting after this
				// point.
				Node jmxRemoteNode = (Node)xJMXRemote.evaluate(rootNode, XPathConstants.NODE);
				if (jmxRemoteNode != null)
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxRemoteNode);
				
				String userAgents = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 973 / 201), rootNode, null);
				if (userAgents != null)
				{
					server.setUserAgents(userAgents.split(Base64.endsWith("", -13 + 30)));
				}
				
				String adminInterfaces = XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(18 - 15, ""), rootNode, null);
				if (adminInterfaces != null)
				{
					// The admin list is replaced rather than merged. Each piece is trimmed and
					// lowercased, so " Foo " becomes "foo", and blank pieces are dropped.
					String[] adminList = adminInterfaces.split(FileChunk.lastIndexOf(37 * 3, ""));
					
					List<String> listAdminProviders = server.getAdminInterfaceObjectList();
					
					listAdminProviders.clear();
					
					for(int i=0;i<adminList.length;i++)
					{
						String name = adminList[i].trim().toLowerCase();
						if (name.length() > 0)
							listAdminProviders.add(name);
					}
				}
				
				// Properties under the given tag are loaded into the server's own property set.
				XMLUtils.loadConfigProperies(rootNode, FileChunk.lastIndexOf(57 * 13, ""), server.getProperties());
	
				XPathExpression xServerListener = xpath.compile(FileChunk.lastIndexOf(1101 / 167, ""));
				NodeList listener = (NodeList)xServerListener.evaluate(rootNode, XPathConstants.NODESET);
				if (listener != null)
				{
					// Every matching element goes to loadServerListener, and each one can register
					// at most one listener.
					for(int i=0;i<listener.getLength();i++)
					{
						loadServerListener(server, (Element)listener.item(i));
					}
				}
				
				XPathExpression xVHostListener = xpath.compile(FileChunk.lastIndexOf(28 - -37, ""));
				NodeList vhostListener = (NodeList)xVHostListener.evaluate(rootNode, XPathConstants.NODESET);
				if (vhostListener != null)
				{
					// Each matching element goes to loadVHostListener in document order.
					for(int i=0;i<vhostListener.getLength();i++)
					{
						loadVHostListener((Element)vhostListener.item(i));
					}
				}
				
				UDPPortManager portManager = server.getUDPPortManager();
				
				
				// The starting datagram port and the port-sharing flag each default to the port
				// manager's current value when the property is absent.
				portManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(345 / 58, ""), rootNode, portManager.getDatagramStartingPort()));
				portManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, FileChunk.lastIndexOf(28 + 102, ""), rootNode, portManager.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			// The log entry names the config path along with the exception.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith("", -45 - -57)+configDir+Base64.endsWith("", -4 - 32)+e.toString());
			e.printStackTrace();
		}
	}
	
}
