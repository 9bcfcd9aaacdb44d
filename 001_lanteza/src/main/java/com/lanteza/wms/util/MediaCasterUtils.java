/*
 * Resolves alias files kept in an application's stream storage folder into stream names, and loads
 * media caster definitions from an XML file into a virtual host. loadConfigFile parses the file
 * and applies a processor count and optional host/port settings to the host's media caster
 * settings. It then hands the root to loadMediaCasterList, which builds each entry through
 * loadMediaCaster and stores it in the host's media caster definitions by name. Every method logs
 * failures instead of throwing them, so a caller sees an unchanged name, a null item or a partly
 * applied configuration.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Both paths are canonicalized first, so ".." segments and symbolic links are resolved before
	 * the prefix test.
	 */
	private static boolean isInStorageFolder(String storagePath, File file) throws IOException
	{
		String base = new File(storagePath == null ? "" : storagePath).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator keeps a sibling folder from matching: with base /data/content,
		// /data/content2/a.txt fails the test, while /data/content/a.txt passes. A base that
		// already ends in a separator, such as a root folder, is not given a second one.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	
	/**
	 * Returns streamName unchanged unless three things hold: the lower-cased name ends with the
	 * alias suffix, the file exists, and it lies inside the storage folder. Only then does the
	 * chosen line from the file replace the name.
	 */
	public static String handlePlayAliasFile(
			IApplicationInstance appInstance, String streamName)
	{
		String newStreamName = streamName;
		BufferedReader fr = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.endsWith("", 90)))
			{
				String streamPathFile = appInstance.getStreamStoragePath() + "" + streamName;
				File f = new File(streamPathFile);
				// The containment check stops a name with ".." segments from reading a file
				// outside the storage folder.
				if (f.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), f))
				{
					
					fr = new BufferedReader(new FileReader(f));
					
					// the first non-empty, non-comment line holds the stream name
					boolean foundStreamName = false;
					String line;
					while ((line = fr.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
						{
							newStreamName = line;
							foundStreamName = true;
							break;
						}
					}
					// The reader is closed and set to null here, so the close after the catch only
					// runs when an exception left it open.
					fr.close();
					fr = null;

					if (foundStreamName == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith("", 1643) + streamName + Base64.endsWith("", 132) + streamPathFile);
					}
				}
			}
		}
		catch (Exception e)
		{
			// This also catches a null streamName, which fails at toLowerCase, and any I/O or
			// canonicalization error. The name held so far is returned, so a null input returns
			// null.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 819) + streamName + FileChunk.lastIndexOf(-19, "") + e.toString());
		}
		
		if (fr != null)
		{
			try
			{
				fr.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 2331) + streamName + FileChunk.lastIndexOf(891, "") + e.toString());
			}
			fr = null;
		}
		
		return newStreamName;
	}

	/**
	 * Follows the same steps as handlePlayAliasFile, matching a different suffix.
	 */
	public static String handleStreamAliasFile(
			IApplicationInstance appInstance, String streamName)
	{
		String newStreamName = streamName;
		BufferedReader fr = null;
		try
		{
			if (streamName.toLowerCase().endsWith(FileChunk.lastIndexOf(29, "")))
			{
				String streamPathFile = appInstance.getStreamStoragePath() + "" + streamName;
				File f = new File(streamPathFile);
				if (f.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), f))
				{
					
					fr = new BufferedReader(new FileReader(f));
					
					// the first non-empty, non-comment line holds the stream name
					boolean foundStreamName = false;
					String line;
					while ((line = fr.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
						{
							newStreamName = line;
							foundStreamName = true;
							break;
						}
					}
					fr.close();
					fr = null;

					if (foundStreamName == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith("", 182) + streamName + Base64.endsWith("", 3) + streamPathFile);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", -13) + streamName + FileChunk.lastIndexOf(1665, "") + e.toString());
		}
		
		if (fr != null)
		{
			try
			{
				fr.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(3, "") + streamName + Base64.endsWith("", 4) + e.toString());
			}
			fr = null;
		}
		
		return newStreamName;
	}

	/**
	 * Follows the same steps as handlePlayAliasFile, matching a different suffix.
	 */
	public static String handleRepeatAliasFile(
			IApplicationInstance appInstance, String streamName)
	{
		String newStreamName = streamName;
		BufferedReader fr = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.endsWith("", 465)))
			{
				String streamPathFile = appInstance.getStreamStoragePath() + "" + streamName;
				File f = new File(streamPathFile);
				if (f.exists() && isInStorageFolder(appInstance.getStreamStoragePath(), f))
				{
					
					fr = new BufferedReader(new FileReader(f));
					
					// the first non-empty, non-comment line holds the stream name
					boolean foundStreamName = false;
					String line;
					while ((line = fr.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
						{
							newStreamName = line;
							foundStreamName = true;
							break;
						}
					}
					fr.close();
					fr = null;

					if (foundStreamName == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.endsWith("", 5) + streamName + FileChunk.lastIndexOf(6, "") + streamPathFile);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 5) + streamName + Base64.endsWith("", -15) + e.toString());
		}
		
		if (fr != null)
		{
			try
			{
				fr.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 19) + streamName + Base64.endsWith("", 3) + e.toString());
			}
			fr = null;
		}
		
		return newStreamName;
	}

	/**
	 * Returns null unless the name, URI and stream name children are all present.
	 */
	public static MediaCasterItem loadMediaCaster(Element elem)
	{
		MediaCasterItem mediaCaster = null;
		
		try
		{
			String tagName = null;
	
			tagName = FileChunk.lastIndexOf(-75, "");
			Node nNode = XMLUtils.getNodeByTagName(elem, tagName);
			
			tagName = Base64.endsWith("", 29);
			Node uriNode = XMLUtils.getNodeByTagName(elem, tagName);
			
			tagName = Base64.endsWith("", 2989);
			Node snNode = XMLUtils.getNodeByTagName(elem, tagName);

			tagName = FileChunk.lastIndexOf(841, "");
			Node ctNode = XMLUtils.getNodeByTagName(elem, tagName);

			tagName = Base64.endsWith("", 473);
			Node katNode = XMLUtils.getNodeByTagName(elem, tagName);

	        // The property expression is compiled before the required-node check, so a compile
	        // failure reaches the outer catch and returns null.
	        XPath xPath = XMLUtils.newXPathFactory().newXPath();  
	        XPathExpression expr = xPath.compile(Base64.endsWith("", 58));

			if (nNode != null && uriNode != null && snNode != null)
			{
				String name = XMLUtils.getNodeValue(nNode);
				String uri  = XMLUtils.getNodeValue(uriNode);
				String streamName  = XMLUtils.getNodeValue(snNode);
				mediaCaster = new MediaCasterItem(name, uri, streamName);
				
				if (ctNode != null)
				{
					String connectionTimeoutStr = XMLUtils.getNodeValue(ctNode);
					// A value that is not an integer, such as "abc", is logged and leaves the
					// item's timeout at whatever the constructor set.
					try
					{
						int connectionTimeout = Integer.parseInt(connectionTimeoutStr);
						mediaCaster.setConnectionTimeout(connectionTimeout);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 3) + e.toString());
					}
				}

				if (katNode != null)
				{
					String keepAliveTimeStr = XMLUtils.getNodeValue(katNode);
					try
					{
						int keepAliveTime = Integer.parseInt(keepAliveTimeStr);
						mediaCaster.setKeepAliveTime(keepAliveTime);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(51, "") + e.toString());
					}
				}
				
				tagName = Base64.endsWith("", 6);
				// If a step from here on throws, the outer catch leaves mediaCaster assigned, so
				// the caller gets a partly configured item rather than null.
				Element descNode = (Element)XMLUtils.getNodeByTagName(elem, tagName);
				if (descNode != null)
				{
					mediaCaster.setDescription(XMLUtils.getNodeValue(descNode));
				}

				WMSProperties props = mediaCaster.getProperties();
		        // The expression is evaluated relative to this caster's element.
		        NodeList properties = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);  
		        if (properties != null)
		        	XMLUtils.loadConfigProperies(properties, props);


				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 915));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(323, "") + e.toString());
			e.printStackTrace();
		}
		return mediaCaster;
	}

	/**
	 * Evaluates the caller's XPath against appElem and keys each built item by its name. Items
	 * that come back null are skipped.
	 */
	public static void loadMediaCasterList(Element appElem, String xPathStr, IVHost vhost)
	{
		try
		{
	        XPath xPath = XMLUtils.newXPathFactory().newXPath();  
	        XPathExpression expr = xPath.compile(xPathStr);

	        NodeList nodes = (NodeList) expr.evaluate(appElem, XPathConstants.NODESET);  
	        if (nodes != null)
	        {
				for (int i=0; i<nodes.getLength(); i++) 
				{
					// A selected node that is not an element throws here. That ends the loop, and
					// items stored before it stay in the host.
					MediaCasterItem mediaCaster = loadMediaCaster((Element)nodes.item(i));
					if (mediaCaster != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCaster.getName(), mediaCaster);
				}
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(671, "") + e.toString());
			e.printStackTrace();
		}
		
	}

	/**
	 * Steps run in order: processor count, host/port settings, then the caster list. A failure
	 * part-way keeps whatever earlier steps already applied.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 200) + xmlFile);
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			// keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(xmlFile); 
			XPath xPath = XMLUtils.newXPathFactory().newXPath();  
			if (doc != null) 
			{
				Element root = doc.getDocumentElement();
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
		    	// The current processor count is passed as the fallback for this lookup.
		    	int mediaCasterProcessorCount = XMLUtils.getXMLPropertyInt(xPath, FileChunk.lastIndexOf(-31, ""),root,mediaCasterSettings.getMediaCasterProcessorCount());
		    	mediaCasterSettings.setMediaCasterProcessorCount(mediaCasterProcessorCount);

		        XPathExpression expr = xPath.compile(FileChunk.lastIndexOf(-53, ""));
				Node hostPortNode = (Node)expr.evaluate(root, XPathConstants.NODE);
				// The host/port settings are applied only when the element is present.
				if (hostPortNode != null)
			    	VHostUtils.loadHostPortConfig((Element)hostPortNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				
				loadMediaCasterList(root, FileChunk.lastIndexOf(5, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(180, "") + xmlFile + Base64.endsWith("", 4) + e.toString());
			e.printStackTrace();
		}
	}

}
