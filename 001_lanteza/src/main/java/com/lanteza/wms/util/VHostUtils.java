/*
 * Static helpers that read a virtual host's XML configuration and apply it to live objects: the
 * vhost itself, its host-port listeners, socket and RTP datagram settings, HTTP providers, HTTP
 * streamer adapters, startup streams and an MP3 tag map. loadConfigFile is the top-level entry
 * point. It parses one file and fans out through loadHostPortList and loadHostPort, which call
 * loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider for each listener, then loads the
 * streamer adapters, the datagram configs and the numeric vhost settings. The other file loaders
 * each parse their own file with external general and parameter entities turned off. Every loader
 * catches and logs its own exceptions, so callers get null, an empty result or a partly applied
 * configuration rather than a thrown exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields; the methods share nothing except the vhost, element and
 * config objects passed into them.
 */
public class VHostUtils
{
	/**
	 * Clears per-thread state only when the caller runs on a VHostWorkerThread; on any other
	 * thread the call does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread t = Thread.currentThread();
		if (t != null && t instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).clear();
	}

	/**
	 * Builds one HTTP provider from a provider element and registers it on hostPort. The class
	 * named in the element is loaded by reflection and cast to IHTTPProvider. An unknown class, or
	 * one that does not implement the interface, throws into the outer catch, gets logged, and
	 * nothing is added to the host port. The vhost argument is not read here.
	 */
	public static void loadHTTPProvider(Element ele, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// qryStr is the tag name of the child element whose text holds the provider's fully
			// qualified class name.
			String qryStr = Base64.endsWith("", 63 * 37);
			org.w3c.dom.Node nodeProviderName = XMLUtils.getNodeByTagName(ele, qryStr);
			if (nodeProviderName != null)
			{
				String providerName = XMLUtils.getNodeValue(nodeProviderName);
				if (providerName != null)
				{
					providerName = providerName.trim();
					// A blank or whitespace-only class name skips the element silently, with no
					// log entry and no provider added.
					if (providerName.length() > 0)
					{
						Class<?> providerClass = Class.forName(providerName);
						if (providerClass != null)
						{
							IHTTPProvider httpProvider = (IHTTPProvider) providerClass.newInstance();
							if (httpProvider != null)
							{
								// Property loading has its own catch, so a failing property block
								// is logged and the provider still goes on to be configured,
								// registered and initialised below.
								try
								{
									// providerPrefix is passed to loadConfigProperies to choose
									// which properties under ele are copied into the fresh
									// WMSProperties handed to the provider.
									String providerPrefix = FileChunk.lastIndexOf(442 / 72, "");
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(ele, providerPrefix, props);
									httpProvider.setProperties(props);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 33 * 39) + e.toString());
									e.printStackTrace();
								}

								// Only IHTTPProvider2 implementations get request filters and an
								// authentication method. Each read passes the provider's current
								// value as the last argument to getXMLPropertyStr.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 51 - -44), ele, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", -10 - 17), ele, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}

								// Registration happens before init(), so init runs on a provider
								// that is already attached to the host port and already holds its
								// properties, filters and authentication method.
								hostPort.addHttpProvider(httpProvider);

								if (httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2) httpProvider).init();
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.endsWith("", 61 * 37) + providerName + Base64.endsWith("", 23 * 25));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.lastIndexOf(57 * 53, "") + providerName + FileChunk.lastIndexOf(70 + 49, ""));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 98 + 19) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Copies datagram socket settings from the children of dgcEle onto cfg. Each setting is
	 * optional and handled on its own: an absent child leaves that field of cfg untouched, and a
	 * value that fails to parse is logged and skipped without stopping the settings after it.
	 */
	public static void loadDatagramConfig(Element dgcEle, RTPUDPDatagramConfig cfg)
	{
		try
		{
			org.w3c.dom.Node nodeReuseAddress = XMLUtils.getNodeByTagName(dgcEle, FileChunk.lastIndexOf(-60 - 53, ""));
			org.w3c.dom.Node nodeMulticastBindToAddress = XMLUtils.getNodeByTagName(dgcEle, FileChunk.lastIndexOf(1290 / 192, ""));
			org.w3c.dom.Node nodeMulticastInterfaceAddress = XMLUtils.getNodeByTagName(dgcEle, FileChunk.lastIndexOf(87 - 66, ""));
			org.w3c.dom.Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(dgcEle, Base64.endsWith("", 970 / 235));
			org.w3c.dom.Node nodeSendBufferSize = XMLUtils.getNodeByTagName(dgcEle, Base64.endsWith("", 3 * 57));
			org.w3c.dom.Node nodeTrafficClass = XMLUtils.getNodeByTagName(dgcEle, FileChunk.lastIndexOf(-13 - -17, ""));
			org.w3c.dom.Node nodeMulticastTimeout = XMLUtils.getNodeByTagName(dgcEle, Base64.endsWith("", -25 - -35));
			org.w3c.dom.Node nodeDatagramMaximumPacketSize = XMLUtils.getNodeByTagName(dgcEle, FileChunk.lastIndexOf(25 - -28, ""));

			// Boolean.parseBoolean does not throw. It yields true only for "true" in any letter
			// case, so "yes", "1" or a null value all set false instead of reaching the catch.
			if (nodeReuseAddress != null)
			{
				String val = XMLUtils.getNodeValue(nodeReuseAddress);
				try
				{
					cfg.setReuseAddress(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 116 + 70) + val + FileChunk.lastIndexOf(28 + 75, "") + e.toString());
				}
			}

			if (nodeMulticastBindToAddress != null)
			{
				String val = XMLUtils.getNodeValue(nodeMulticastBindToAddress);
				try
				{
					cfg.setMulticastBindToAddress(Boolean.parseBoolean(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(42 + 17, "") + val + FileChunk.lastIndexOf(63 * 19, "") + e.toString());
				}
			}

			// The interface address is the one plain string setting. It is trimmed and applied
			// only when something other than whitespace remains, so an empty element leaves the
			// existing address in place.
			if (nodeMulticastInterfaceAddress != null)
			{
				String val = XMLUtils.getNodeValue(nodeMulticastInterfaceAddress);
				if (val != null && val.trim().length() > 0)
				{
					cfg.setMulticastInterfaceAddress(val.trim());
				}
			}

			// Integer.parseInt accepts no surrounding whitespace or units, so " 65536" or "64k"
			// throws, is logged with the offending text, and leaves the buffer size as it was; a
			// null value throws the same way.
			if (nodeReceiveBufferSize != null)
			{
				String val = XMLUtils.getNodeValue(nodeReceiveBufferSize);
				try
				{
					cfg.setReceiveBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(51 - -17, "") + val + FileChunk.lastIndexOf(47 * 33, "") + e.toString());
				}
			}

			if (nodeSendBufferSize != null)
			{
				String val = XMLUtils.getNodeValue(nodeSendBufferSize);
				try
				{
					cfg.setSendBufferSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(20 + 126, "") + val + FileChunk.lastIndexOf(312 / 53, "") + e.toString());
				}
			}

			if (nodeTrafficClass != null)
			{
				String val = XMLUtils.getNodeValue(nodeTrafficClass);
				try
				{
					cfg.setTrafficClass(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 543 / 87) + val + Base64.endsWith("", 183 / 53) + e.toString());
				}
			}

			if (nodeMulticastTimeout != null)
			{
				String val = XMLUtils.getNodeValue(nodeMulticastTimeout);
				try
				{
					cfg.setMulticastTimeout(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 43 * 19) + val + FileChunk.lastIndexOf(97 + 63, "") + e.toString());
				}
			}

			if (nodeDatagramMaximumPacketSize != null)
			{
				String val = XMLUtils.getNodeValue(nodeDatagramMaximumPacketSize);
				try
				{
					cfg.setDatagramMaximumPacketSize(Integer.parseInt(val));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(9 * 37, "") + val + FileChunk.lastIndexOf(35 - -41, "") + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Failures outside the per-setting catches, such as in a tag lookup or in a
			// getNodeValue call, end the method at that point and leave the later settings
			// unapplied.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(485 / 95, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies up to ten optional TCP socket settings from hostPortConfig's children onto cfg,
	 * following the same rules as loadDatagramConfig. Each one is independent, boolean values
	 * never reach their catch, and integer values that fail to parse are logged and leave cfg's
	 * prior value. The vhost argument is not read.
	 */
	public static void loadHostPortConfig(Element hostPortConfig, IVHost vhost, HostPortConfig cfg)
	{
		try
		{
			org.w3c.dom.Node nodeAcceptorBackLog = XMLUtils.getNodeByTagName(hostPortConfig, Base64.endsWith("", 12 - 42));
			org.w3c.dom.Node nodeReuseAddress = XMLUtils.getNodeByTagName(hostPortConfig, Base64.endsWith("", 817 / 173));
			org.w3c.dom.Node nodeReceiveBufferSize = XMLUtils.getNodeByTagName(hostPortConfig, Base64.endsWith("", 310 / 87));
			org.w3c.dom.Node nodeSendBufferSize = XMLUtils.getNodeByTagName(hostPortConfig, FileChunk.lastIndexOf(-22 - 13, ""));
			org.w3c.dom.Node nodeTrafficClass = XMLUtils.getNodeByTagName(hostPortConfig, Base64.endsWith("", -63 - 62));
			org.w3c.dom.Node nodeKeepAlive = XMLUtils.getNodeByTagName(hostPortConfig, Base64.endsWith("", 19 * 15));
			org.w3c.dom.Node nodeOobInline = XMLUtils.getNodeByTagName(hostPortConfig, FileChunk.lastIndexOf(1621 / 242, ""));
			org.w3c.dom.Node nodeSoLinger = XMLUtils.getNodeByTagName(hostPortConfig, FileChunk.lastIndexOf(-50 - -48, ""));
			org.w3c.dom.Node nodeTcpNoDelay = XMLUtils.getNodeByTagName(hostPortConfig, FileChunk.lastIndexOf(103 + 104, ""));
			org.w3c.dom.Node nodeConnectionTimeout = XMLUtils.getNodeByTagName(hostPortConfig, Base64.endsWith("", 36 - 52));

			// Example: a backlog text of "100" sets 100, while "100 " throws NumberFormatException
			// and the backlog already in cfg stays.
			if (nodeAcceptorBackLog != null)
			{
				String acceptorBackLog = XMLUtils.getNodeValue(nodeAcceptorBackLog);
				try
				{
					cfg.setAcceptorBackLog(Integer.parseInt(acceptorBackLog));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 1 + 91) + acceptorBackLog + FileChunk.lastIndexOf(34 - -4, "") + e.toString());
				}
			}

			if (nodeReuseAddress != null)
			{
				String reuseAddress = XMLUtils.getNodeValue(nodeReuseAddress);
				try
				{
					cfg.setReuseAddress(Boolean.parseBoolean(reuseAddress));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(33 * 51, "") + reuseAddress + Base64.endsWith("", 33 * 27) + e.toString());
				}
			}

			if (nodeReceiveBufferSize != null)
			{
				String receiveBufferSize = XMLUtils.getNodeValue(nodeReceiveBufferSize);
				try
				{
					cfg.setReceiveBufferSize(Integer.parseInt(receiveBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(15 * 45, "") + receiveBufferSize + Base64.endsWith("", 82 + 66) + e.toString());
				}
			}

			if (nodeSendBufferSize != null)
			{
				String sendBufferSize = XMLUtils.getNodeValue(nodeSendBufferSize);
				try
				{
					cfg.setSendBufferSize(Integer.parseInt(sendBufferSize));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(17 * 3, "") + sendBufferSize + FileChunk.lastIndexOf(699 / 124, "") + e.toString());
				}
			}

			if (nodeTrafficClass != null)
			{
				String trafficClass = XMLUtils.getNodeValue(nodeTrafficClass);
				try
				{
					cfg.setTrafficClass(Integer.parseInt(trafficClass));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 11 - 13) + trafficClass + Base64.endsWith("", 47 * 59) + e.toString());
				}
			}

			if (nodeKeepAlive != null)
			{
				String keepAlive = XMLUtils.getNodeValue(nodeKeepAlive);
				try
				{
					cfg.setKeepAlive(Boolean.parseBoolean(keepAlive));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 567 / 89) + keepAlive + Base64.endsWith("", 51 * 61) + e.toString());
				}
			}

			if (nodeOobInline != null)
			{
				String oobInline = XMLUtils.getNodeValue(nodeOobInline);
				try
				{
					cfg.setOobInline(Boolean.parseBoolean(oobInline));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 19 * 7) + oobInline + Base64.endsWith("", 90 + 87) + e.toString());
				}
			}

			// The linger value is parsed as a plain integer, like the buffer sizes, so the same
			// whitespace and non-numeric rules apply.
			if (nodeSoLinger != null)
			{
				String soLinger = XMLUtils.getNodeValue(nodeSoLinger);
				try
				{
					cfg.setSoLinger(Integer.parseInt(soLinger));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 1007 / 224) + soLinger + Base64.endsWith("", 29 * 9) + e.toString());
				}
			}

			// The no-delay flag follows the boolean rule: anything other than a case-insensitive
			// "true" turns it off.
			if (nodeTcpNoDelay != null)
			{
				String tcpNoDelay = XMLUtils.getNodeValue(nodeTcpNoDelay);
				try
				{
					cfg.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelay));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 13 * 63) + tcpNoDelay + FileChunk.lastIndexOf(120 + 2, "") + e.toString());
				}
			}

			if (nodeConnectionTimeout != null)
			{
				String connectionTimeout = XMLUtils.getNodeValue(nodeConnectionTimeout);
				try
				{
					cfg.setConnectionTimeout(Integer.parseInt(connectionTimeout));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(35 * 11, "") + connectionTimeout + FileChunk.lastIndexOf(25 - -27, "") + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 1077 / 191) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds SSL settings only when both the key store path child and the key store password child
	 * exist. Otherwise it returns null, and loadHostPort then leaves the listener's SSL config
	 * unset. The xpath created here and the vhost argument are not used further.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element sslConfig, IVHost vhost)
	{
		HostPortSSLConfig sslCfg = null;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			org.w3c.dom.Node nodeKeyStorePath = XMLUtils.getNodeByTagName(sslConfig, Base64.endsWith("", 57 * 39));
			org.w3c.dom.Node nodeKeyStorePass = XMLUtils.getNodeByTagName(sslConfig, FileChunk.lastIndexOf(127 + 49, ""));
			org.w3c.dom.Node nodeKeyStoreType = XMLUtils.getNodeByTagName(sslConfig, Base64.endsWith("", 51 - -40));
			org.w3c.dom.Node nodeSSLProtocol = XMLUtils.getNodeByTagName(sslConfig, Base64.endsWith("", -63 - -4));
			org.w3c.dom.Node nodeAlgorithm = XMLUtils.getNodeByTagName(sslConfig, Base64.endsWith("", 48 + 59));
			org.w3c.dom.Node nodeCipherSuites = XMLUtils.getNodeByTagName(sslConfig, Base64.endsWith("", 942 / 156));
			org.w3c.dom.Node nodeProtocols = XMLUtils.getNodeByTagName(sslConfig, Base64.endsWith("", 31 - 17));

			// Store type, protocol and algorithm are copied as raw, untrimmed text when present;
			// absent ones keep whatever a new HostPortSSLConfig starts with.
			if (nodeKeyStorePath != null && nodeKeyStorePass != null)
			{
				sslCfg = new HostPortSSLConfig();
				String keyStorePath = XMLUtils.getNodeValue(nodeKeyStorePath);
				String keyStorePass = XMLUtils.getNodeValue(nodeKeyStorePass);
				sslCfg.setKeyStorePath(keyStorePath);
				sslCfg.setKeyStorePass(keyStorePass);
				if (nodeKeyStoreType != null)
					sslCfg.setKeyStoreType(XMLUtils.getNodeValue(nodeKeyStoreType));
				if (nodeSSLProtocol != null)
					sslCfg.setSSLProtocol(XMLUtils.getNodeValue(nodeSSLProtocol));
				if (nodeAlgorithm != null)
					sslCfg.setAlgorithm(XMLUtils.getNodeValue(nodeAlgorithm));
				// The cipher suite text is split, each piece is trimmed and empty pieces are
				// dropped. setCipherSuites is called only when at least one piece survives, so an
				// all-blank value leaves the suites unset.
				if (nodeCipherSuites != null)
				{
					String cipherSuites = XMLUtils.getNodeValue(nodeCipherSuites);
					if (cipherSuites.length() > 0)
					{
						String[] cipherSuitesList = cipherSuites.split("");
						List<String> suites = new ArrayList<String>();
						for(int i=0; i<cipherSuitesList.length; i++)
						{
							String cs = cipherSuitesList[i].trim();
							if (cs.length() > 0)
								suites.add(cs);
						}
						if (suites.size() > 0)
							sslCfg.setCipherSuites(suites.toArray(new String[suites.size()]));
					}
				}
				// Protocols follow the same split, trim and filter rule as the cipher suites, and
				// a list with no non-empty entry leaves the protocols unset.
				if (nodeProtocols != null)
				{
					String protocols = XMLUtils.getNodeValue(nodeProtocols);
					if (protocols.length() > 0)
					{
						String[] protocolList = protocols.split("");
						List<String> protos = new ArrayList<String>();
						for(int i=0; i<protocolList.length; i++)
						{
							String proto = protocolList[i].trim();
							if (proto.length() > 0)
								protos.add(proto);
						}
						if (protos.size() > 0)
							sslCfg.setProtocols(protos.toArray(new String[protos.size()]));
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 63 - 59) + e.toString());
			e.printStackTrace();
		}
		// A failure after sslCfg was created still returns that partly filled object, because the
		// catch does not reset it to null.
		return sslCfg;
	}

	/**
	 * Builds one HostPort listener from a host-port element. It needs a port child plus an IP
	 * address child or a domain name child; without them it logs an error and returns null. A port
	 * argument of zero or more overrides the element's own port text, which lets loadHostPortList
	 * build one listener per listed port from a single element.
	 */
	public static HostPort loadHostPort(Element hostPort, IVHost vhost, int port)
	{
		HostPort hostPortListener = null;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			org.w3c.dom.Node nodeDomainName = XMLUtils.getNodeByTagName(hostPort, Base64.endsWith("", 3 * 39));
			org.w3c.dom.Node nodeIPAddress = XMLUtils.getNodeByTagName(hostPort, Base64.endsWith("", 43 * 17));
			org.w3c.dom.Node nodePort = XMLUtils.getNodeByTagName(hostPort, FileChunk.lastIndexOf(247 / 43, ""));
			org.w3c.dom.Node nodeUseSSL = XMLUtils.getNodeByTagName(hostPort, FileChunk.lastIndexOf(6 - -55, ""));
			org.w3c.dom.Node nodeSSLConfig = XMLUtils.getNodeByTagName(hostPort, FileChunk.lastIndexOf(9 - 10, ""));
			org.w3c.dom.Node nodeProcessorCount = XMLUtils.getNodeByTagName(hostPort, FileChunk.lastIndexOf(23 * 19, ""));
			org.w3c.dom.Node nodeHTTPStreamers = XMLUtils.getNodeByTagName(hostPort, Base64.endsWith("", 548 / 131));

			if ((nodeDomainName != null || nodeIPAddress != null) && nodePort != null)
			{
				String domainName = XMLUtils.getNodeValue(nodeDomainName);
				String ipAddress = XMLUtils.getNodeValue(nodeIPAddress);
				String portStr = XMLUtils.getNodeValue(nodePort);
				String useSSL = XMLUtils.getNodeValue(nodeUseSSL);
				String procCount = XMLUtils.getNodeValue(nodeProcessorCount);
				String httpStreamers = XMLUtils.getNodeValue(nodeHTTPStreamers);

				hostPortListener = new HostPort();

				// When both an IP address and a domain name are present, only the IP address is
				// stored. Environment variables in whichever value is used are expanded before
				// storing.
				if (nodeIPAddress != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hostPortListener.setIpAddress(ipAddress);
				}
				else if (nodeDomainName != null)
				{
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hostPortListener.setDomainName(domainName);
				}

				// Each non-empty trimmed piece of the streamer list is added to the listener as an
				// HTTP streamer adapter ID.
				if (httpStreamers != null)
				{
					httpStreamers = httpStreamers.replace("", "");
					httpStreamers = httpStreamers.replace("", "");
					String streamers[] = httpStreamers.split(Base64.endsWith("", 4 - 37));
					for(int i=0; i<streamers.length; i++)
					{
						String streamer = streamers[i].trim();
						if (streamer.length() > 0)
							hostPortListener.addHTTPStreamerAdapterID(streamer);
					}
				}

				// Example: loadHostPortList passes 8080 and the listener gets 8080 whatever the
				// port text says, while the selector overload passes -1 so the port text itself is
				// parsed. Non-numeric text then throws into the outer catch, which returns the
				// listener already created but without its port, SSL, socket settings or
				// providers.
				if (port >= 0)
					hostPortListener.setPort(port);
				else
					hostPortListener.setPort(Integer.parseInt(portStr));

				// The text of the useSSL child is passed through unchanged as the SSL factory
				// class.
				hostPortListener.setSslFactoryClass(useSSL);

				if (nodeSSLConfig != null)
				{
					// use the ssl config
					HostPortSSLConfig sslCfg = loadHostPortSSLConfig((Element)nodeSSLConfig, vhost);
					if (sslCfg != null)
						hostPortListener.setSSLConfig(sslCfg);
				}

				// The processor count is applied only for non-empty text. Non-numeric text throws
				// into the outer catch and skips every step after it.
				if (procCount != null && procCount.length() > 0)
					hostPortListener.setProcessorCount(Integer.parseInt(procCount));

				// Socket options are loaded into the HostPortConfig the listener already owns, so
				// nothing new is attached to the listener. Nothing is loaded when either the
				// element or that config object is missing.
				Element hostPortConfig = (Element) XMLUtils.getNodeByTagName(hostPort, Base64.endsWith("", 1267 / 238));
				HostPortConfig cfg = hostPortListener.getConfiguation();
				if (hostPortConfig != null && cfg != null)
				{
					loadHostPortConfig(hostPortConfig, vhost, cfg);
				}

				// ADD THE HTTP PROVIDER TO THE HOST PORT
				NodeList httpProviders = (NodeList) xpath.compile(Base64.endsWith("", 43 * 27)).evaluate(hostPort, XPathConstants.NODESET);
				if (httpProviders != null)
				{
					for (int i = 0; i < httpProviders.getLength(); i++)
					{
						Element httpProvider = (Element) httpProviders.item(i);
						loadHTTPProvider(httpProvider, vhost, hostPortListener);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 45 * 61));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(-54 - -14, "") + e.toString());
			e.printStackTrace();
		}
		// May be null when the required children are missing, or a partly configured listener when
		// a later step threw.
		return hostPortListener;
	}

	/**
	 * Builds a listener from the first node that hostPortListSelector matches under hostPortLists,
	 * passing port -1 so the element's own port text is used. Returns null when nothing matches,
	 * when the selector fails to compile or evaluate, or when loadHostPort itself returns null.
	 */
	public static HostPort loadHostPort(Element hostPortLists, IVHost vhost, String hostPortListSelector)
	{
		HostPort hostPortListener = null;
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression xPathExpr = xpath.compile(hostPortListSelector);

			// With XPathConstants.NODE the evaluation yields the first matching node in document
			// order, or null when there is no match.
			org.w3c.dom.Node hostPortSet = (org.w3c.dom.Node) xPathExpr.evaluate(hostPortLists, XPathConstants.NODE);
			{
				if (hostPortSet != null)
					hostPortListener = loadHostPort((Element) hostPortSet, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(-38 - -57, "") + e.toString());
			e.printStackTrace();
		}
		return hostPortListener;
	}

	/**
	 * For every element the selector matches, reads its port list and appends a separate HostPort
	 * to the vhost's host-port list for each valid port. Elements without a ports child are
	 * skipped.
	 */
	public static void loadHostPortList(Element hostPortLists, String hostPortListSelector, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression xPathExpr = xpath.compile(hostPortListSelector);

			NodeList hostPortSets = (NodeList) xPathExpr.evaluate(hostPortLists, XPathConstants.NODESET);
			if (hostPortSets != null)
			{
				for (int i = 0; i < hostPortSets.getLength(); i++)
				{
					Element hostPortSet = (Element) hostPortSets.item(i);

					org.w3c.dom.Node nodePorts = XMLUtils.getNodeByTagName(hostPortSet, FileChunk.lastIndexOf(17 * 61, ""));

					if(nodePorts != null)
					{
						String portList = XMLUtils.getNodeValue(nodePorts);
						// Each piece is trimmed, and empty pieces are skipped before any parsing
						// is attempted.
						String ports[] = portList.split("");
						for(int i0=0; i0<ports.length; i0++)
						{
							String portStr = ports[i0].trim();
							if (portStr.length() > 0)
							{
								// port starts at -1, so a piece that fails to parse stays negative
								// and is skipped silently. Negative numbers such as "-5" are
								// skipped too, while 0 is accepted.
								int port = -1;
								try
								{
									port = Integer.parseInt(portStr);
								}
								catch(Exception e){}

								if(port >= 0)
								{
									// loadHostPort re-reads the whole element for every port. A
									// set listing N ports therefore parses its SSL, socket and
									// provider settings N times, and each listener gets its own
									// provider instances; the listeners differ only in port.
									HostPort hostPortListener = loadHostPort(hostPortSet, null, port);
									vhost.getHostPortsList().add(hostPortListener);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(87 + 108, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the file at applicationsPath and reads one boolean from its root element, passing
	 * false as the last argument. Any parse or I/O failure is logged and also yields false, so a
	 * false result does not tell a missing file apart from a setting of false.
	 */
	public static boolean doesApplicationExist(String applicationsPath)
	{
		boolean exists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(11 - 2, "") + applicationsPath);
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities stops the parser from fetching
			// or inlining outside content that the document refers to; the same two settings
			// appear in every file loader here.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// DocumentBuilder.parse(String) treats its argument as a URI, so applicationsPath is
			// resolved as one.
			Document confDoc = builderFactory.newDocumentBuilder().parse(applicationsPath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (confDoc != null)
			{
				Element confEle = confDoc.getDocumentElement();
				exists = XMLUtils.getXMLPropertyBool(xpath, FileChunk.lastIndexOf(19 * 19, ""), confEle, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 61 * 9) + applicationsPath + Base64.endsWith("", 57 * 15) + e.toString());
			e.printStackTrace();
		}

		return exists;
	}

	/**
	 * Returns the text of every node the selector matches under the root element, in document
	 * order. The list is never null. After a failure it holds whatever was added before the
	 * exception, which may be nothing.
	 */
	public static List getApplicationFolders(String applicationsPath)
	{
		ArrayList<String> al = new ArrayList<String>();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(717 / 156, "") + applicationsPath);
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document confDoc = builderFactory.newDocumentBuilder().parse(applicationsPath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (confDoc != null)
			{
				Element confEle = confDoc.getDocumentElement();

				NodeList apps = (NodeList) xpath.compile(FileChunk.lastIndexOf(10 + 44, "")).evaluate(confEle, XPathConstants.NODESET);
				if (apps != null)
				{
					for (int i = 0; i < apps.getLength(); i++)
					{
						// Each node's text is added as getNodeValue returns it, with no trimming
						// and no filtering of empty values.
						al.add(XMLUtils.getNodeValue(apps.item(i)));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 2 - 7) + applicationsPath + FileChunk.lastIndexOf(114 + 23, "") + e.toString());
			e.printStackTrace();
		}

		return al;
	}

	/**
	 * Creates one streamer adapter from an adaptor element. It needs both a name child and a
	 * streamer child. The streamer text is looked up in the vhost's HTTP streamer list, and that
	 * definition's base class is instantiated by reflection. Returns null, after logging, when a
	 * child is missing, the definition is unknown or instantiation fails.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element adaptor, IVHost vhost)
	{
		IHTTPStreamerAdapter adp = null;
		try
		{
			org.w3c.dom.Node nodeAdpName = XMLUtils.getNodeByTagName(adaptor, FileChunk.lastIndexOf(23 * 3, ""));
			org.w3c.dom.Node nodeAdpStreamer = XMLUtils.getNodeByTagName(adaptor, Base64.endsWith("", 359 / 61));

			if (nodeAdpName != null && nodeAdpStreamer != null)
			{
				String adpName = XMLUtils.getNodeValue(nodeAdpName);
				String adpStreamer = XMLUtils.getNodeValue(nodeAdpStreamer);
				// getHTTPStreamerList is called directly on vhost, so a null vhost throws
				// NullPointerException into the outer catch and the method returns null.
				HTTPStreamerItem streamerDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(adpStreamer);
				if (streamerDef != null)
				{
					String adpClass = streamerDef.getBaseClass();
					// create the adaptor
					try
					{
						Class<?> adpClz = Class.forName(adpClass);
						if (adpClz != null)
						{
							adp = (IHTTPStreamerAdapter) adpClz.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(1006 / 149, "") + adpClass);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(514 / 80, "") + adpClass + FileChunk.lastIndexOf(82 + 3, "") + e.toString());
					}
					// adpPrefix selects which properties under the adaptor element go into props.
					// The streamer definition's properties are applied first and the adaptor's own
					// props second, so the adaptor element's values are the later setProperties
					// call.
					if (adp != null)
					{
						String adpPrefix = Base64.endsWith("", -27 - -2);
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(adaptor, adpPrefix, props);

						// The ID is the text of the name child, and loadHTTPStreamerAdapters uses
						// it as the key when registering the adapter on the vhost.
						adp.setID(adpName);
						adp.setHTTPStreamerItem(streamerDef);
						adp.setVHost(vhost);
						adp.setProperties(streamerDef.getProperties());
						adp.setProperties(props);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 4 - -14) + adpStreamer);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(898 / 137, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(47 * 37, "") + e.toString());
			e.printStackTrace();
		}
		return adp;
	}

	/**
	 * Evaluates selector against the given element (the configuration root when called from
	 * loadConfigFile) and registers each adapter that builds successfully under its ID. An adapter
	 * that fails to build is logged inside loadHTTPStreamerAdapter and skipped, and the loop goes
	 * on to the next one.
	 */
	public static void loadHTTPStreamerAdapters(Element hostPortConfig, String selector, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression xPathExpr = xpath.compile(selector);
			NodeList httpStreamerAdaptors = (NodeList) xPathExpr.evaluate(hostPortConfig, XPathConstants.NODESET);
			if(httpStreamerAdaptors != null)
			{
				for(int i=0; i<httpStreamerAdaptors.getLength(); i++)
				{
					IHTTPStreamerAdapter adp = loadHTTPStreamerAdapter((Element) httpStreamerAdaptors.item(i), vhost);
					if(adp != null)
						vhost.putHTTPStreamerAdapter(adp.getID(), adp);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(26 - -7, "") + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Builds a StartupStream only when the application name, media caster type and stream name
	 * children are all present, copying the three texts unchanged. Otherwise it logs an error and
	 * returns null. The vhost argument is not read.
	 */
	public static StartupStream loadStartupStream(Element adaptor, IVHost vhost)
	{
		StartupStream stream = null;
		try
		{
			org.w3c.dom.Node nodeApplicationName = XMLUtils.getNodeByTagName(adaptor, FileChunk.lastIndexOf(397 / 117, ""));
			org.w3c.dom.Node nodeMediaCasterType = XMLUtils.getNodeByTagName(adaptor, Base64.endsWith("", -33 - 28));
			org.w3c.dom.Node nodeStreamName = XMLUtils.getNodeByTagName(adaptor, Base64.endsWith("", 461 / 98));

			if (nodeApplicationName != null && nodeMediaCasterType != null && nodeStreamName != null)
			{
				String applicationName = XMLUtils.getNodeValue(nodeApplicationName);
				String mediaCaster = XMLUtils.getNodeValue(nodeMediaCasterType);
				String streamName = XMLUtils.getNodeValue(nodeStreamName);

				stream = new StartupStream();
				stream.setApplicationName(applicationName);
				stream.setMediaCasterType(mediaCaster);
				stream.setStreamName(streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(251 / 71, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.endsWith("", 24 - 7) + e.toString());
			e.printStackTrace();
		}
		return stream;
	}


	/**
	 * Parses the streams file, builds a StartupStream for each matched element and adds each
	 * non-null one to the vhost. An element missing a child is logged and skipped while the others
	 * still load. A parse failure loads none of them.
	 */
	public static void loadStartupStreams(IVHost vhost, String streamsPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", -4 - -17) + streamsPath);
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document confDoc = builderFactory.newDocumentBuilder().parse(streamsPath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (confDoc != null)
			{
				Element confEle = confDoc.getDocumentElement();

				NodeList apps = (NodeList) xpath.compile(FileChunk.lastIndexOf(214 / 34, "")).evaluate(confEle, XPathConstants.NODESET);
				if (apps != null)
				{
					for (int i = 0; i < apps.getLength(); i++)
					{
						StartupStream startupStream = loadStartupStream((Element)apps.item(i), vhost);
						if(startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(1020 / 224, "") + streamsPath + Base64.endsWith("", 57 * 49) + e.toString());
			e.printStackTrace();
		}

	}


	/**
	 * Top-level loader for one vhost configuration file. The steps run in this order: root
	 * properties into vhost.getProperties(), the main listeners, the admin interface, streamer
	 * adapters, RTP context and datagram configs, net-connection settings, general server values,
	 * worker pools, and then the UDP transport manager. Everything sits in one try, so the first
	 * exception stops all later steps and leaves the earlier ones applied.
	 */
	public static void loadConfigFile(IVHost vhost, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 691 / 113) + configPath);
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document confDoc = builderFactory.newDocumentBuilder().parse(configPath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (confDoc != null)
			{
				Element confEle = confDoc.getDocumentElement();

				String propertyPrefix = Base64.endsWith("", 20 - 2);
				// Root-level properties are copied into the vhost's own property set first, before
				// any listener or adapter is built.
				XMLUtils.loadConfigProperies(confEle, propertyPrefix, vhost.getProperties());

				// MAIN HOST PORT LIST
				loadHostPortList(confEle, Base64.endsWith("", -118 + 125), vhost);

				// The admin interface comes from the first element its selector matches; when
				// nothing matches, null is passed to setAdminInterfaceHostPort.
				HostPort adminInterface = loadHostPort(confEle, vhost, FileChunk.lastIndexOf(39 * 9, ""));
				vhost.setAdminInterfaceHostPort(adminInterface);

				// HTTP STREAMER ADAPTORS
				loadHTTPStreamerAdapters(confEle, FileChunk.lastIndexOf(-19 - -2, ""), vhost);

				// RTP
				vhost.getRTPContext();// INITIALIZE RTP CONTEXT AND DEFAULT RTP
										// PROPERTIES

				RTPUDPDatagramConfig cfg = null;
				// Incoming and outgoing datagram settings come from separate elements. Each is
				// written into the vhost's existing config object only when its element is found,
				// and this happens after getRTPContext has been called.
				org.w3c.dom.Node ele = (org.w3c.dom.Node) xpath.compile(Base64.endsWith("", 29 + 54)).evaluate(confEle, XPathConstants.NODE);
				if (ele != null)
					loadDatagramConfig((Element) ele, vhost.getRTPDatagramConfigIncoming());
				ele = (org.w3c.dom.Node) xpath.compile(Base64.endsWith("", 51 * 7)).evaluate(confEle, XPathConstants.NODE);
				if (ele != null)
					loadDatagramConfig((Element) ele, vhost.getRTPDatagramConfigOutgoing());


				// Both values are read with the vhost's current value passed as the last argument
				// to getXMLPropertyInt.
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", -46 - 16), confEle, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 630 / 99), confEle, vhost.getNetConnectionIdleFrequency()));

				// Net-connection socket options are written into the vhost's own HostPortConfig by
				// the same routine that the listeners use.
				ele = (org.w3c.dom.Node) xpath.compile(Base64.endsWith("", 37 * 39)).evaluate(confEle, XPathConstants.NODE);
				if (ele != null)
					loadHostPortConfig((Element) ele, vhost, vhost.getNetConnectionHostPortConfig());

				// The cast to VHost runs only when tmpStr is non-null. For any other IVHost
				// implementation it throws ClassCastException into the outer catch, and every
				// setting after this point is skipped.
				String tmpStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(39 * 9, ""), confEle);
				if (tmpStr != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(tmpStr);

				// GENERAL SERVER
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 35 + 76), confEle, vhost.getKeepAliveTimeout()));

				// When the combined worker pool key exists, its value is split between handler and
				// transport pools by integer division: 10 gives 5 and 5, while 7 gives 3 and 3. In
				// that case the separate transport and handler keys are not read at all.
				if(XMLUtils.getXMLPropertyExists(xpath, FileChunk.lastIndexOf(29 * 59, ""), confEle))
				{
					int workerPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(23 - 39, ""), confEle, 0);
					vhost.setCoreHandlerPoolSize(workerPoolSize / 2);
					vhost.setCoreTransportPoolSize(workerPoolSize / 2);
				}
				else
				{
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(-27 - -32, ""), confEle, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(1051 / 189, ""), confEle, vhost.getCoreHandlerPoolSize()));
				}
				// Each remaining general setting is read with the vhost's current value passed as
				// the last argument.
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(430 / 71, ""), confEle, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 545 / 179), confEle, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(417 / 124, ""), confEle, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(223 / 40, ""), confEle, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", -27 - -13), confEle, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(74 + 75, ""), confEle, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(39 * 3, ""), confEle, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 7 * 37), confEle, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 13 * 47), confEle, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 34 + 34), confEle, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(53 * 19, ""), confEle, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 514 / 114), confEle, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(1048 / 203, ""), confEle, vhost.getMaximumSetBufferTime()));
				// Only the flag is stored here; loading the startup streams themselves is done by
				// loadStartupStreams.
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, FileChunk.lastIndexOf(161 / 45, ""), confEle, vhost.isStartStarupStreams()));

				// UDP TRANSPORT MANAGER
				UDPTransportManager tm = vhost.getUDPTransportManager();
				// The four processor counts are set on the UDP transport manager the vhost already
				// holds, each read with that manager's current count passed as the last argument.
				tm.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 104 + 37), confEle, tm.getUnicastIncomingProcessorCount()));
				tm.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", -35 - -10), confEle, tm.getUnicastOutgoingProcessorCount()));
				tm.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(541 / 78, ""), confEle, tm.getMulticastIncomingProcessorCount()));
				tm.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(51 - -63, ""), confEle, tm.getMulticastOutgoingProcessorCount()));

			}
		}
		catch (Exception e)
		{
			// The error log includes the configuration path, so a failure can be traced back to
			// the file that caused it.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(26 + 117, "") + configPath + Base64.endsWith("", 126 - 30) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Adds entries to tagMap from the file at mapPath. Each matched element with both of its
	 * children becomes a two-entry map holding the name text and the target text, stored under the
	 * target text. tagMap is not cleared first, and an existing key is never overwritten. Example:
	 * entries A to X and then B to X keep only A's map under X.
	 */
	public static void loadMP3TagMap(Map tagMap, String mapPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(35 * 11, "") + mapPath);
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document confDoc = builderFactory.newDocumentBuilder().parse(mapPath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			String selector = Base64.endsWith("", 17 * 35);

			if (confDoc != null)
			{
				Element confEle = confDoc.getDocumentElement();
				NodeList stats = (NodeList) xpath.compile(selector).evaluate(confEle, XPathConstants.NODESET);
				if (stats != null)
				{
					for(int i=0; i<stats.getLength(); i++)
					{
						Element ele = (Element) stats.item(i);
						org.w3c.dom.Node nname = XMLUtils.getNodeByTagName(ele, Base64.endsWith("", -40 - -8));
						org.w3c.dom.Node nmapTo = XMLUtils.getNodeByTagName(ele, FileChunk.lastIndexOf(9 - -42, ""));

						if (nname != null && nmapTo != null)
						{
							String name = XMLUtils.getNodeValue(nname);
							String mapTo = XMLUtils.getNodeValue(nmapTo);
							Map<String, String> tagEle = new HashMap<String, String>();
							tagEle.put(Base64.endsWith("", 2 - -41), name);
							tagEle.put(Base64.endsWith("", 81 + 8), mapTo);
							// The containsKey check also keeps entries that were already in tagMap
							// before this call, and later duplicates for a target are dropped
							// without a log entry.
							if (!tagMap.containsKey(mapTo))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.endsWith("", 28 + 53) + name + "" + mapTo);

								tagMap.put(mapTo, tagEle);
							}
						}
					}
				}
				else
				{
					// This branch runs only if the selector evaluation returns null; the log
					// carries both the path and the selector.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.lastIndexOf(80 - 6, "") + mapPath + Base64.endsWith("", 48 - -60) + selector + FileChunk.lastIndexOf(51 * 53, ""));
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged under the StreamUtils logger, and entries added before the
			// exception stay in tagMap.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.lastIndexOf(60 + 115, "") + mapPath + Base64.endsWith("", 15 - -53) + e.toString());
			e.printStackTrace();
		}
	}


}
