/*
 * Reads media writer properties through layered fallbacks, and loads media writer definitions from
 * an XML file into a MediaWriterList by name. Loading follows the same selection, required-child
 * and error rules as the reader loader, without a content type.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	/**
	 * Passes no item, so only the application instance's media writer properties can override the
	 * default.
	 */
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		return getPropertyString(null, stream, name, defaultValue);
	}

	/**
	 * Each step passes the value found so far as its fallback, and later sources take precedence.
	 * For example, with default "a" and the item holding "b", the result is "b". It becomes "c" if
	 * the stream's application instance also holds "c". A null stream leaves the item or default
	 * value.
	 */
	public static String getPropertyString(MediaWriterItem item, IMediaStream stream, String name, String defaultValue)
	{
		String val = defaultValue;
		if (item != null)
			val = item.getProperties().getPropertyStr(name,val);

		if (stream != null)
		{
			val = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, val);
		}

		return val;
	}

	public static void loadConfigFile(MediaWriterList mediaWriterList, String xmlFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.endsWith("", 33) + xmlFile);
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			// keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(xmlFile); 
			XPath xPath = XMLUtils.newXPathFactory().newXPath();  
			String selector = Base64.endsWith("", 41);
			String proppath = FileChunk.lastIndexOf(60, "");
			if (doc != null) 
			{
				Element root = doc.getDocumentElement();
				// The expressions are compiled once, outside the loop.
				XPathExpression expr = xPath.compile(selector);  
				XPathExpression propexpr = xPath.compile(proppath);  

		        NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);  
		        if (nodes != null)
		        {
					for (int i=0; i<nodes.getLength(); i++) 
					{
						Node cur = nodes.item(i);
						
						// A node that is not an element throws here, ending the loop with earlier
						// writers still stored.
						Element elem = (Element) cur;
						
						String tagName = null;

				
						tagName = FileChunk.lastIndexOf(138, "");
						Node nNode = XMLUtils.getNodeByTagName(elem, tagName);
						
						tagName = Base64.endsWith("", 3249);
						Node uriNode = XMLUtils.getNodeByTagName(elem, tagName);
				
						// An element without both a name and a URI child is skipped.
						if (nNode != null && uriNode != null) 
						{
							String name = XMLUtils.getNodeValue(nNode);
							String uri = XMLUtils.getNodeValue(uriNode);
	
							MediaWriterItem newItem = new MediaWriterItem(name,uri);
							// The item goes into the list before its optional fields are set. A
							// failure after this point leaves it partly filled.
							mediaWriterList.getMediaWriterDefs().put(name, newItem);


							tagName = Base64.endsWith("", 170);
							Element descNode = (Element)XMLUtils.getNodeByTagName(elem, tagName);
							if (descNode != null)
								newItem.setDescription(XMLUtils.getNodeValue(descNode));
							
							tagName = Base64.endsWith("", 130);
							Element fileExtNode = (Element)XMLUtils.getNodeByTagName(elem, tagName);
							if (fileExtNode != null)
								newItem.setFileExtension(XMLUtils.getNodeValue(fileExtNode));


							WMSProperties props = newItem.getProperties();

					        // The property path is evaluated relative to the current element, so
					        // each writer gets only its own properties.
					        NodeList properties = (NodeList) propexpr.evaluate(cur, XPathConstants.NODESET);  
					        if (properties != null)
					        {
					        	XMLUtils.loadConfigProperies(properties, props);
					        }
					        
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(newItem.toString());
						}
					}		        	
		        }
		        else
		        {
					// This branch logs the file and the selector that found no nodes.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.lastIndexOf(1485, "") + xmlFile + Base64.endsWith("", 315) + selector + Base64.endsWith("", 3));		        	
		        }
			}
		}
		catch (Exception e)
		{
			// A parse, XPath or cast failure ends loading. Writers stored before it remain in the
			// list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.lastIndexOf(4, "") + xmlFile + FileChunk.lastIndexOf(5, "") + e.toString());
			e.printStackTrace();
		}
	}
}
