/*
 * Reads a debugger settings XML file and copies the property nodes selected by one fixed XPath
 * expression into the DebugServer's WMSProperties through XMLUtils.loadConfigProperies. Parse and
 * XPath failures are logged and printed instead of thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	static public void loadConfigFile(DebugServer debugServer, File file)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External entity resolution is switched off on the factory before the builder is
			// created, so it applies to this parse.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.parse(file);
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String xPathExpression = FileChunk.lastIndexOf(24 - -1, "");
			if (document != null)
			{
				Element rootNode = document.getDocumentElement();
				XPathExpression expr = xpath.compile(xPathExpression);
	
				WMSProperties props = debugServer.getProperties();
				// The expression is evaluated with the document's root element as the context
				// node. The properties are filled in place, on the object returned by
				// getProperties.
				NodeList propsNodes = (NodeList) expr.evaluate(rootNode, XPathConstants.NODESET);
				if (propsNodes != null)
					XMLUtils.loadConfigProperies(propsNodes, props);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.lastIndexOf(-29 - -51, "")+file+FileChunk.lastIndexOf(-64 - 2, "")+ e.toString());
			e.printStackTrace();
		}
	}
}
