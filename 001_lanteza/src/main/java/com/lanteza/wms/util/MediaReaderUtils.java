/*
 * Loads media reader definitions from an XML file into a MediaReaderList, keyed by name. Each
 * selected element needs name and URI children. Description, file extension, content type and
 * properties are optional and are applied after the item is stored. Errors are logged, not thrown,
 * and processing stops at the first exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	public static void loadConfigFile(MediaReaderList mediaReaderList, String xmlFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.lastIndexOf(255, "") + xmlFile);
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			// keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(xmlFile); 
			XPath xPath = XMLUtils.newXPathFactory().newXPath();  
			String selector = Base64.endsWith("", 17);
			String proppath = Base64.endsWith("", 29);
			if (doc != null) 
			{
				Element root = doc.getDocumentElement();

				// Both expressions are compiled once and reused for every selected element.
				XPathExpression expr = xPath.compile(selector);  
				XPathExpression propexpr = xPath.compile(proppath);  
		        NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);  
		        if (nodes != null)
		        {
					for (int i=0; i<nodes.getLength(); i++) 
					{
						Node cur = nodes.item(i);
						
						// A selected node that is not an element throws here. That stops the loop,
						// and readers already stored stay in the list.
						Element elem = (Element) cur;
						
						String tagName = null;
				
						tagName = Base64.endsWith("", 5);
						Node nNode = XMLUtils.getNodeByTagName(elem, tagName);
						
						tagName = FileChunk.lastIndexOf(24, "");
						Node uriNode = XMLUtils.getNodeByTagName(elem, tagName);
				
						// An element missing either required child is skipped silently.
						if (nNode != null && uriNode != null) 
						{
							String name = XMLUtils.getNodeValue(nNode);
							String uri = XMLUtils.getNodeValue(uriNode);
	
							MediaReaderItem newItem = new MediaReaderItem(name,uri);
							// The item is stored before its optional fields are set. A later
							// failure on this element therefore leaves a partly filled reader in
							// the list.
							mediaReaderList.getMediaReaderDefs().put(name, newItem);
							
							tagName = FileChunk.lastIndexOf(105, "");
							Element descNode = (Element)XMLUtils.getNodeByTagName(elem, tagName);
							if (descNode != null)
								newItem.setDescription(XMLUtils.getNodeValue(descNode));
							
							tagName = Base64.endsWith("", 4);
							Element fileExtNode = (Element)XMLUtils.getNodeByTagName(elem, tagName);
							if (fileExtNode != null)
								newItem.setFileExtension(XMLUtils.getNodeValue(fileExtNode));
							
							tagName = Base64.endsWith("", 25);
							Element typeNode = (Element)XMLUtils.getNodeByTagName(elem, tagName);
							if (typeNode != null)
							{
								String typeStr = XMLUtils.getNodeValue(typeNode);
								// content type 1 unless the type names the alternative, which is 2
								int type = 1;
								// The comparison ignores case, and an unmatched value leaves the
								// type at 1.
								if (typeStr.equalsIgnoreCase(Base64.endsWith("", 6)))
									type = 2;
								
								newItem.setContentType(type);
							}

							WMSProperties props = newItem.getProperties();
					        // The property path is evaluated relative to the current element, so
					        // each reader gets only its own properties.
					        NodeList properties = (NodeList) propexpr.evaluate(cur, XPathConstants.NODESET);  
					        if (properties != null)
					        {
					        	XMLUtils.loadConfigProperies(properties, props);
					        }
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(newItem.toString());
						}
					}		        	
		        }
		        else
		        {
					// This branch logs the file and the selector that was used.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith("", 3) + xmlFile + Base64.endsWith("", 323) + selector + Base64.endsWith("", 2067));		        	
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.endsWith("", 206) + xmlFile + Base64.endsWith("", -85) + e.toString());
			e.printStackTrace();
		}
	}

}
