/*
 * Loads the virtual host list into a VHostList. Each entry's name, config dir, connection limit
 * and properties are read outside any lock. Under the map's monitor, a new VHostItem is then
 * inserted or the existing one of that name is overwritten. vhostList is told of the creation or
 * update only after that monitor is released.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	/**
	 * Reads the virtual host list file (a path or a URL) into the list: each entry creates a
	 * VHostItem or updates the one of the same name, and marks it visited.
	 */
	public static void loadConfigFile(VHostList vhostList, String xmlFile)
	{
		WMSLoggerFactory.getLogger(VHostListUtils.class).debug("vhosts: " + xmlFile);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File file = new File(xmlFile);
			// An existing path is parsed as a file; any other string is handed to the parser as a
			// URI.
			Document doc = file.exists() ? factory.newDocumentBuilder().parse(file) : factory.newDocumentBuilder().parse(xmlFile);
			if (doc == null)
				return;

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile("");
			XPathExpression propexpr = xPath.compile(Base64.endsWith("", 29));
			Element root = doc.getDocumentElement();
			NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nodes == null)
				return;

			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element) nodes.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.endsWith("", 5));
				// Entries with no name or a blank name are skipped; names are trimmed, so " a "
				// and "a" refer to the same host.
				if (nameNode == null)
					continue;
				String name = XMLUtils.getNodeValue(nameNode);
				if (name == null || name.trim().length() == 0)
					continue;
				name = name.trim();

				String configDir = "";
				Node configDirNode = XMLUtils.getNodeByTagName(elem, "");
				if (configDirNode != null)
					configDir = XMLUtils.getNodeValue(configDirNode).trim();

				// A missing or unparsable limit leaves 0; a bad value is logged and the entry
				// still loads.
				int connectionLimit = 0;
				Node limitNode = XMLUtils.getNodeByTagName(elem, "");
				if (limitNode != null)
				{
					try
					{
						connectionLimit = Integer.parseInt(XMLUtils.getNodeValue(limitNode).trim());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostListUtils.class).warn("vhosts: connection limit: " + e.toString());
					}
				}

				// A fresh properties object per entry, so properties dropped from the file also
				// vanish from an existing item.
				WMSProperties props = new WMSProperties();
				NodeList properties = (NodeList) propexpr.evaluate(elem, XPathConstants.NODESET);
				if (properties != null)
					XMLUtils.loadConfigProperies(properties, props);

				VHostItem vhostItem = null;
				boolean isNew = false;
				// Lookup and insert share one monitor, so code that also locks the map sees the
				// create-or-update decision as one step.
				synchronized(vhostMap)
				{
					vhostItem = vhostMap.get(name);
					if (vhostItem == null)
					{
						vhostItem = new VHostItem();
						isNew = true;
					}
					vhostItem.setName(name);
					vhostItem.setConfigDir(configDir);
					vhostItem.setConnectionLimit(connectionLimit);
					vhostItem.setProperties(props);
					// Every item found in this file is marked visited, whether new or updated.
					vhostItem.setVisited(true);
					if (isNew)
						vhostMap.put(name, vhostItem);
				}

				if (isNew)
					vhostList.notifyVHostItemCreate(vhostItem);
				else
					vhostList.notifyVHostItemUpdate(vhostItem);
			}
		}
		catch (Exception e)
		{
			// Items handled before the exception keep their changes.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error("vhosts: " + xmlFile + ": " + e.toString());
		}
	}
}
