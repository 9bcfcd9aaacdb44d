/*
 * Handles startup and per-application configuration for the media server. gs runs once, early in
 * startup: it finds the server home directory, prompts on the console until Server.decodeSS
 * accepts a line, and saves that line to a file under the home directory, ending the process on
 * any fatal condition. loadConfigFile parses one application's XML configuration and pushes every
 * recognised value into the given IApplicationInstance and its transcoder and DVR contexts. It
 * calls loadModules and loadAccessSettings, which share its parsed root element. All three loaders
 * log exceptions and return rather than rethrow, so settings applied before a failure stay in
 * effect.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{
	public ApplicationUtils()
	{
	}

	/**
	 * Returns true only when the static MediaStreamBase.sinfo lookup yields a non-null value.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * previousInput is echoed back before the prompt when non-empty and is then replaced by each
	 * rejected line. The process exits without returning if the home directory is unknown or
	 * missing, if the target file exists but cannot be written, or if writing it fails.
	 */
	public static void gs(String previousInput)
	{
		String input = "";
		String serverHomeRoot = null;

		// Both failure branches below log the problem and end the JVM with status 0, so no code
		// after them runs without a valid, existing home directory.
		serverHomeRoot = Bootstrap.getServerHome(2);
		if (serverHomeRoot == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 37 - 1) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.endsWith("", -63 - 47));
			System.exit(0);
		}
		else if (!(new File(serverHomeRoot)).exists())
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(23*9, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.endsWith("", 47*51));
			System.exit(0);
		}

		// The target file sits one subdirectory below the home root, built with
		// File.separatorChar, so it resolves on any platform.
		String fullKeyPath = serverHomeRoot + File.separatorChar + FileChunk.lastIndexOf(81+100, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));

		File keyFile = new File(fullKeyPath);
		try
		{
			// A file that is missing is acceptable because PrintWriter creates it later. Only an
			// existing read-only file is fatal, and this is checked before the user is asked for
			// anything.
			if (keyFile.exists() && !keyFile.canWrite())
			{
				System.out.println(FileChunk.lastIndexOf(86-12, ""));
				System.out.println(Base64.endsWith("", 58 -(-58)) + keyFile.getPath());
				System.out.println(Base64.endsWith("", 15-29));
				// The ten-second pause keeps the console messages visible before the process
				// exits.
				Thread.sleep(10000);
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("",-59-(-61)));
				System.exit(0);
			}

			// Loops until Server.decodeSS accepts a line; the only normal way out is the break
			// below.
			while (true)
			{
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader buf = new BufferedReader(isr);
				// Shows the previously rejected line so the user can see what was not accepted.
				if (previousInput.length() > 0)
					System.out.println(Base64.endsWith("", 79 + 109) + previousInput);
				System.out.println(Base64.endsWith("", 70-16));
				System.out.println(Base64.endsWith("", 50+115));
				// At end of input readLine returns null, and the length() call then throws a
				// NullPointerException, which the catch below logs before the write step runs.
				input = buf.readLine();
				// Lines shorter than 35 characters are rejected without calling decodeSS, so a
				// 20-character entry just loops back to the prompt.
				if (input.length() < 35)
				{
					previousInput = input;
					continue;
				}
				if (Server.decodeSS(input))
					break;
				previousInput = input;
			}

		}
		catch (Exception e)
		{
			// Logging here does not stop the method; control falls through to the write step with
			// whatever input holds.
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 57) + e.toString());
		}

		try
		{
			// An empty input writes nothing, which leaves any existing file unchanged.
			if (input.length() > 0)
			{
				// PrintWriter(File) creates or truncates the file, so the file ends up with
				// exactly one line, the accepted input.
				PrintWriter pw = new PrintWriter(keyFile);
				pw.println(input);
				pw.close();
			}
		}
		catch (Exception e)
		{
			// A failed write is fatal: console messages, the same ten-second pause, a log entry,
			// then exit.
			System.out.println(Base64.endsWith("", 87));
			System.out.println(Base64.endsWith("", -25-36) + keyFile.getPath());
			System.out.println(FileChunk.lastIndexOf(758/137, ""));
			try
			{
				Thread.sleep(10000);
			}
			catch (Exception ignore)
			{
			}
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(7*55, ""));
			System.exit(0);
		}
	}

	/**
	 * Registers one module per element matched by a fixed XPath under rootEl. Each matched element
	 * needs name and class children; description and component are optional, and elements missing
	 * name or class are skipped. One try block wraps the whole loop, so an exception on one
	 * element stops the elements after it.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element rootEl)
	{
		String xp = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			xp = FileChunk.lastIndexOf(55*17, "");
			XPathExpression expr = xpath.compile(xp);
			// Evaluated as a NODESET relative to rootEl; every match is cast to Element, so a
			// non-element match throws and ends the loop via the catch.
			NodeList list = (NodeList) expr.evaluate(rootEl, XPathConstants.NODESET);
			if (list != null)
			{
				for (int i = 0; i < list.getLength(); i++)
				{
					Element el = (Element) list.item(i);
					Node moduleNameNode = XMLUtils.getNodeByTagName(el, FileChunk.lastIndexOf(197, ""));
					Node moduleClassNode = XMLUtils.getNodeByTagName(el, Base64.endsWith("", 405/86));
					Node moduleDescNode = XMLUtils.getNodeByTagName(el, FileChunk.lastIndexOf(55*53, ""));
					Node componentNode = XMLUtils.getNodeByTagName(el, Base64.endsWith("", 595/189));
					ModuleList moduleList = appInstance.getModuleList();

					if (moduleNameNode != null && moduleClassNode != null)
					{
						Object moduleInstance = null;
						String moduleName = XMLUtils.getNodeValue(moduleNameNode);
						String moduleClass = XMLUtils.getNodeValue(moduleClassNode);
						String moduleDesc = null;
						if (moduleDescNode != null)
							moduleDesc = XMLUtils.getNodeValue(moduleDescNode); 
						String moduleComponent = null;
						if (componentNode != null)
							moduleComponent = XMLUtils.getNodeValue(componentNode);

						// Duplicate names get the first free numeric suffix: if "live" and "live1"
						// are both taken, id goes 1, then 2, and the module is stored as "live2".
						if (moduleList.exists(moduleName))
						{
							int id = 1;
							String moduleNameID = "";
							while(true)
							{
								moduleNameID = moduleName + "" + id + "";
								if (moduleList.exists(moduleNameID))
								{
									id++;
									continue;
								}
								moduleName = moduleNameID; 
								break;
							}
						}

						// Only the plain module path returns an instance; for component modules
						// moduleInstance stays null and the item is stored without one.
						if (moduleComponent == null)
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, moduleComponent, moduleName, moduleClass);
						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
						if (moduleDesc != null)
							moduleItem.setDescription(moduleDesc);
						if (moduleComponent != null)
							moduleItem.setComponent(moduleComponent);
						moduleItem.setInstance(moduleInstance);
						// Registered under the possibly suffixed name, so later elements with the
						// same base name see it in exists().
						moduleList.put(moduleName, moduleItem);
					}
				}
			}
			else
			{
				// The log message includes the XPath text that produced no node list.
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.lastIndexOf(20+112, "") + xp + FileChunk.lastIndexOf(736/224, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.lastIndexOf(-6 - (-60), "") + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Reads up to six access settings from the single node that xps selects. Each setter is called
	 * only when its tag is present, so absent tags keep the instance's current value. A missing
	 * node leaves every access setting unchanged.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element rootEl,String xps)
	{

		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xps);
			Node n = (Node) expr.evaluate(rootEl, XPathConstants.NODE);
			if (n != null)
			{
				Element configEl = (Element) n;
				String accessStr = null;
				accessStr = XMLUtils.getNodeValueByTagName(configEl, FileChunk.lastIndexOf(-29-(-24), ""));
				if (accessStr != null)
					appInstance.setSharedObjectReadAccess(accessStr);
				accessStr = XMLUtils.getNodeValueByTagName(configEl, Base64.endsWith("", 97+91));
				if (accessStr != null)
					appInstance.setSharedObjectWriteAccess(accessStr);
				accessStr = XMLUtils.getNodeValueByTagName(configEl, FileChunk.lastIndexOf(78-63, ""));
				if (accessStr != null)
					appInstance.setStreamReadAccess(accessStr);
				accessStr = XMLUtils.getNodeValueByTagName(configEl, FileChunk.lastIndexOf(17 - 60, ""));
				if (accessStr != null)
					appInstance.setStreamWriteAccess(accessStr);
				accessStr = XMLUtils.getNodeValueByTagName(configEl, FileChunk.lastIndexOf(517/90, ""));
				if (accessStr != null)
					appInstance.setStreamAudioSampleAccess(accessStr);
				accessStr = XMLUtils.getNodeValueByTagName(configEl, Base64.endsWith("", 736/220));
				if (accessStr != null)
					appInstance.setStreamVideoSampleAccess(accessStr);

				// The debug check is made on the null-named logger, but the lines are written to
				// the class logger, and they show the values now held by appInstance, not just the
				// ones read here.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(120 + 110, "") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", -65 - 13) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(-47 - (-59), "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 1062/170) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(1431/227, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(50 + 81, "") + appInstance.getStreamVideoSampleAccess());
				}
			}

		}
		catch (Exception e)
		{
			// Errors, including a ClassCastException when the matched node is not an Element, are
			// logged and swallowed.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith("",529/118) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Applies the XML file at configFile to appInstance in a fixed order: property containers,
	 * modules, access settings, scalar settings, RTP ports and authentication, allowed domains,
	 * transcoder, then DVR. Any exception stops at that point, keeping what was already applied.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 1405/254) + configFile);

		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the config file
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats configFile as a URI, and a parse failure goes
			// straight to the catch, so nothing is applied.
			Document document = domBuilder.parse(configFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (document != null)
			{
				Element rootEl = document.getDocumentElement();
				// Each property block is loaded into the container the instance already holds, not
				// into a new one.
				XMLUtils.loadConfigProperies(rootEl, FileChunk.lastIndexOf(45 + 114, ""), appInstance.getProperties());
				XMLUtils.loadConfigProperies(rootEl, FileChunk.lastIndexOf(888/135, ""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(rootEl, Base64.endsWith("", 1547/246), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(rootEl, FileChunk.lastIndexOf(-47-9, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(rootEl, Base64.endsWith("", 112+106), appInstance.getMediaWriterProperties());
		
				XMLUtils.loadConfigProperies(rootEl, FileChunk.lastIndexOf(669/118, ""), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(rootEl, FileChunk.lastIndexOf(499/97, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(rootEl, FileChunk.lastIndexOf(35*33, ""), appInstance.getHTTPStreamerProperties());
				
				// Modules and access settings read from the same root element before the scalar
				// settings below.
				loadModules(appInstance, rootEl);
				loadAccessSettings(appInstance, rootEl,FileChunk.lastIndexOf(29*37, ""));


				// Every scalar getter/setter pair passes the instance's current value as the
				// fallback argument, so the value before loading serves as that setting's default.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", -20-29), rootEl, appInstance.getClientIdleFrequency()));

				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 37*43), rootEl, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 567), rootEl, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(-14-(-5), ""), rootEl, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 939/142), rootEl, appInstance.getLiveStreamTranscoderList()));

				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(-6 -30, ""), rootEl, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 33*51), rootEl, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(946/201, ""), rootEl, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", -9-(-64)), rootEl, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith("", -49-(-15)), rootEl, appInstance.isAcceptConnection()));

				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 262/47), rootEl, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(-29-(-60), ""), rootEl, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 58+26+5), rootEl, appInstance.getValidationFrequency()));

				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 1423/224), rootEl, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(43*55, ""), rootEl, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 49-(-59)), rootEl, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 13*53), rootEl, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(118+64, ""), rootEl, appInstance.getRepeaterQueryString()));

				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 53*35), rootEl, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(-11-9, ""), rootEl, appInstance.getRTPIdleFrequency()));

				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(55-(-35), ""), rootEl, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(1549/243, ""), rootEl, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(51*29, ""), rootEl, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 43*17), rootEl, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 773/148), rootEl, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 30-(-19)), rootEl, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 230/55), rootEl, appInstance.getRTSPOriginAddressType()));

				// A general authentication method is applied to both publish and play first; the
				// specific publish and play values read further down run afterwards and override
				// it.
				String authMeth = XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(39*61, ""), rootEl);
				if (authMeth != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authMeth);
					appInstance.setRTPPlayAuthenticationMethod(authMeth);
				}
				
				String ppath = Base64.endsWith("", 37*35);
				XPathExpression expr = xpath.compile(ppath);
				// No matching node at all means every incoming datagram port is allowed.
				Node pn = (Node) expr.evaluate(rootEl, XPathConstants.NODE);
				if (pn == null)
					appInstance.addRTPIncomingDatagramPortAll();
				else
				{
					String rtpIncomingPortStr = XMLUtils.getXMLPropertyStr(xpath, ppath, rootEl, null);
					if (rtpIncomingPortStr != null)
					{
						rtpIncomingPortStr = rtpIncomingPortStr.replace("", "");
						String[] parts = rtpIncomingPortStr.split(Base64.endsWith("",45*35));
						for(int p=0;p<parts.length;p++)
						{
							// Each part is trimmed, and blank parts, such as the one between two
							// adjacent separators, are skipped.
							String portRange = parts[p].trim();
							if (portRange.length() <= 0)		// ignore blank
								continue;
							if (portRange.equals(""))
								appInstance.addRTPIncomingDatagramPortAll();
							else
							{
								int ri = portRange.indexOf("");
								if (ri >= 0)					// port range
								{
									String r1 = portRange.substring(0, ri).trim();
									String r2 = portRange.substring(ri+1).trim();
									// Both ends start at -1, so a side that fails Integer.parseInt
									// leaves -1 and the range is dropped rather than half-applied.
									int port1 = -1;
									int port2 = -1;
									try
									{
										port1 = Integer.parseInt(r1);
									}
									catch(Exception ignore)
									{
									}
									try
									{
										port2 = Integer.parseInt(r2);
									}
									catch(Exception ignore)
									{
									}
									// The range is added only when both ends parsed to
									// non-negative numbers.
									if (port1 >= 0 && port2 >= 0)
										appInstance.addRTPIncomingDatagramPortRange(port1, port2);
								}
								else							// single port
								{
									int port = -1;
									try
									{
										port = Integer.parseInt(portRange);
									}
									catch(Exception ignore)
									{
									}
									// A single port p is stored as the range p to p.
									if (port >= 0)
										appInstance.addRTPIncomingDatagramPortRange(port, port);
								}
							}
						}
					}
				}
				
				// Runs after the general method above, so a specific publish or play value wins
				// over it.
				authMeth = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", -42-47), rootEl);
				if (authMeth != null)
					appInstance.setRTPPublishAuthenticationMethod(authMeth);
				authMeth = XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(47-9, ""), rootEl);
				if (authMeth != null)
					appInstance.setRTPPlayAuthenticationMethod(authMeth);

				// The text name is converted to an id by RTPStream.avSyncNameToId before it is
				// stored.
				String avsync = XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(45-(-10), ""), rootEl);
				if (avsync != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(avsync));

				// The raw value is logged before use; a blank or whitespace-only value is ignored.
				String allowDomains = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 36-(-24)), rootEl, null);
				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(-57 - (-40), "") + allowDomains);
					if (allowDomains.trim().length() > 0)
					{
						boolean allowDomainsEnabled = true;
						// When the system property is unset, domain parsing stays enabled. When it
						// is set, it is trimmed and lower-cased and compared with two accepted
						// values; any other value disables parsing and logs a warning with the
						// ignored list.
						String domainsEnabledStr = System.getProperty(Base64.endsWith("", 49-(-56)));
						if (domainsEnabledStr != null)
						{
							domainsEnabledStr = domainsEnabledStr.trim().toLowerCase();
							if (domainsEnabledStr.equals(FileChunk.lastIndexOf(55 - 56, ""))
									|| domainsEnabledStr.equals(Base64.endsWith("", 25*3)))
								allowDomainsEnabled = true;
							else
								allowDomainsEnabled = false;
						}

						if (allowDomainsEnabled)
							appInstance.parseAllowDomains(allowDomains);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.endsWith("", 61*25) + allowDomains);
					}
				}

				// The transcoder template name and its profile and template directories are set on
				// the instance's existing context object, each defaulting to its current value.
				LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
				transcoderAppContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 65-53), rootEl, transcoderAppContext.getTemplateName()));
				transcoderAppContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(22+25, ""), rootEl, transcoderAppContext.getProfileDir()));
				transcoderAppContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(11+16, ""), rootEl, transcoderAppContext.getTemplateDir()));

				XMLUtils.loadConfigProperies(rootEl, Base64.endsWith("", 32-(-58)), appInstance.getTranscoderProperties());

				// Existence of this node triggers only an error log naming the file; loading
				// continues.
				if(XMLUtils.getXMLPropertyExists(xpath, FileChunk.lastIndexOf(57*53, ""), rootEl))
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.lastIndexOf(9*51, "") + configFile + "");
				}

				// The DVR recorder list is set on the instance itself; the other DVR settings go
				// into the existing DVR context, then DVR properties are loaded.
				DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 63*49), rootEl, appInstance.getDvrRecorderList()));
				dvrAppContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(35*41, ""), rootEl, dvrAppContext.getStoreName()));
				dvrAppContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 3-22), rootEl, dvrAppContext.getStorageDir()));
				dvrAppContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 704/226), rootEl, dvrAppContext.getArchiveStrategy()));
				dvrAppContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, FileChunk.lastIndexOf(-55-(-54), ""), rootEl, dvrAppContext.getWindowDuration()));
				dvrAppContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(50-6, ""), rootEl, dvrAppContext.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(rootEl, Base64.endsWith("", -6-58), appInstance.getDvrProperties());
			}
		}
		catch (Exception e)
		{
			// The message names the file and the exception, and the stack trace is printed as
			// well; the method still returns normally.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.endsWith("", 542/155) + configFile + FileChunk.lastIndexOf(187/61, "") + e.toString());
			e.printStackTrace();
		}

	}

}
