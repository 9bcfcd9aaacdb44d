/*
 * Loads DVR recorder and DVR store definitions for a virtual host from an XML config file.
 * loadConfigFile parses the file and makes two passes over its root element, recorders first and
 * stores second. Each pass selects elements with an XPath expression and turns each one into an
 * item through loadDvrRecorderItem or loadDvrStoreItem. Each item takes its name, optional
 * description and properties from child nodes, and is put into the vhost's map keyed by name, so a
 * later element with the same name replaces an earlier one. An element that fails to load is
 * logged and yields null, which the pass skips.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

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

public class DvrUtils
{
	/**
	 * The logger key used by every log call in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	
	public static final String CLASSNAME = "";
	
	
	/**
	 * Returns null when the element has no name child, or when a lookup or XPath step throws. The
	 * description child may be absent.
	 */
	static public DvrStoreItem loadDvrStoreItem(Element element)
	{
		DvrStoreItem dvrStoreItem = null;
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, FileChunk.lastIndexOf(1239 / 220, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(element, FileChunk.lastIndexOf(493 / 122, ""));
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String xPathExpression = FileChunk.lastIndexOf(33 * 43, "");
			// The expression is compiled before the name check. If compiling fails, the error is
			// logged by the catch below rather than as a missing name.
			XPathExpression expr = xpath.compile(xPathExpression);
			
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode); 
				String description = XMLUtils.getNodeValue(descriptionNode);
				dvrStoreItem = new DvrStoreItem(name);
				if (description != null)
					dvrStoreItem.setDescription(description);
				WMSProperties props = dvrStoreItem.getProperties();

				// Evaluated with this element as the context node, and the results are loaded into
				// the item's own properties.
				NodeList propsNodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
				if (propsNodes != null)
					XMLUtils.loadConfigProperies(propsNodes, props);

				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.lastIndexOf(-65 - 56, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 455 / 79)+ e.toString());
			e.printStackTrace();
		}
		return dvrStoreItem;
	}
	
	/**
	 * Works like loadDvrStoreItem, but also needs a recorder child, whose value becomes the
	 * recorder name. If the name or the recorder child is missing, the method logs an error and
	 * returns null.
	 */
	static public DvrRecorderItem loadDvrRecorderItem(Element element)
	{
		DvrRecorderItem dvr = null;
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, FileChunk.lastIndexOf(106 + 125, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(element, FileChunk.lastIndexOf(334 / 53, ""));
			Node recorderNode = XMLUtils.getNodeByTagName(element, Base64.endsWith("", 93 - 75));
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String xPathExpression = Base64.endsWith("", 3 - 20);
			XPathExpression expr = xpath.compile(xPathExpression);
			
			if (nameNode != null && recorderNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode); 
				String description = XMLUtils.getNodeValue(descriptionNode);
				String recorderName = XMLUtils.getNodeValue(recorderNode);
				dvr = new DvrRecorderItem(name, recorderName);
				if (description != null)
					dvr.setDescription(description);
				WMSProperties props = dvr.getProperties();

				NodeList propsNodes = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
				if (propsNodes != null)
					XMLUtils.loadConfigProperies(propsNodes, props);

				WMSLoggerFactory.getLogger(CLASS).debug(dvr.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.lastIndexOf(99 - 20, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 61 * 31)+ e.toString());
			e.printStackTrace();
		}
		return dvr;
	}
	
	/**
	 * Any exception, including one from a bad xPathExpression supplied by the caller, stops the
	 * pass. Items already put into the map stay there.
	 */
	static public void loadDvrRecorderList(Element root, String xPathExpression, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xPathExpression);
			
			NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i = 0; i < nodes.getLength(); i++)
				{
					Element e = (Element) nodes.item(i);
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(e);
					// entries that failed to load are skipped
					if (dvrRecorderItem != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 386 / 79)+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pass as loadDvrRecorderList, but it fills the vhost's store definitions.
	 */
	static public void loadDVRStoreList(Element root, String xPathExpression, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xPathExpression);
			
			NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i = 0; i < nodes.getLength(); i++)
				{
					Element e = (Element) nodes.item(i);
					DvrStoreItem dvrStoreItem = loadDvrStoreItem(e);
					// entries that failed to load are skipped
					if (dvrStoreItem != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.lastIndexOf(107 - 68, "")+ e.toString());
			e.printStackTrace();
		}
	}
	
	static public void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// If parsing fails, both passes are skipped and the vhost maps are left unchanged.
			Document document = dBuilder.parse(configFilePath);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			if (document != null)
			{
				Element rootNode = document.getDocumentElement();
				loadDvrRecorderList(rootNode, FileChunk.lastIndexOf(75 + 112, ""), vhost);
				// Runs even if the recorder pass logged an error, because loadDvrRecorderList
				// catches its own exceptions.
				loadDVRStoreList(rootNode, Base64.endsWith("", 799 / 151), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", -23 - 13)+configFilePath+FileChunk.lastIndexOf(43 - 61, "")+ e.toString());
			e.printStackTrace();
		}
	}

}
