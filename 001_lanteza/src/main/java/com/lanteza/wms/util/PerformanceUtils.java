/*
 * Reads an XML configuration file into PerformanceTest entries stored in a PerformanceTestList.
 * Each node matched by the tests expression must have both a name and a class element. That node's
 * property nodes are loaded into the test's WMSProperties, and the test is put into the list under
 * its name. Any exception is logged and printed, and tests put before the failure remain in the
 * list.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils {

	public static void loadConfigFile(PerformanceTestList testList, File configFile)
	{
		try
		{
			// Keep the parser from resolving external entities and DTDs
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The features must be set on the factory before newDocumentBuilder, since the builder
			// is created from the factory's settings; a parser that rejects a feature throws here
			// and nothing is loaded.
			Document doc = factory.newDocumentBuilder().parse(configFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
            String testsStr=Base64.endsWith("", (17+1));
            String propertiesStr=Base64.endsWith("", (38-2));

			if (doc != null)
			{
			    Element root = doc.getDocumentElement();

			    // Both expressions are compiled once and reused for every test node.
			    XPathExpression expTests=xpath.compile(testsStr);
			    XPathExpression expProperties=xpath.compile(propertiesStr);
			        
			    NodeList testNodes=(NodeList) expTests.evaluate(root, XPathConstants.NODESET);
			    if (testNodes != null)
			    {
			    	for(int i=0; i<testNodes.getLength(); i++)
			    	{
			    		Node testNode = testNodes.item(i);
			    		// The cast assumes each match is an element; any other node type throws,
			    		// which stops loading at the catch below.
			    		Element testNodeEl=(Element)testNode;
			    		Node nameEl=XMLUtils.getNodeByTagName(testNodeEl, Base64.endsWith("", (-15+60)));
			    		Node classEl=XMLUtils.getNodeByTagName(testNodeEl, Base64.endsWith("", (50+15)));
			    		// A test node lacking either a name or a class element is skipped without
			    		// a log entry.
			    		if (nameEl != null && classEl != null)
			    		{
			    			String testName = XMLUtils.getNodeValue(nameEl);
			    			String testClass = XMLUtils.getNodeValue(classEl);
			    			PerformanceTest test = new PerformanceTest(testName, testClass);
			    			
			    			WMSProperties props = test.getProperties();
			    			
			    			// Evaluated with the current test node as context, so the properties
			    			// found belong to that test rather than to the whole document.
			    			NodeList propNodes=(NodeList) expProperties.evaluate(testNode, XPathConstants.NODESET);
			    				
			    			if (propNodes != null)
			    				XMLUtils.loadConfigProperies(propNodes, props);
			    			
			    			testList.put(testName, test);
			    		}
			    	}
				}
			    else
			    	WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.endsWith("", (37*25))+configFile+Base64.endsWith("", (581/119))+testsStr+Base64.endsWith("", (209/34)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.endsWith("", (63*11))+configFile+Base64.endsWith("", (41*11))+e.toString());
			e.printStackTrace();
		}
	}
	
}
