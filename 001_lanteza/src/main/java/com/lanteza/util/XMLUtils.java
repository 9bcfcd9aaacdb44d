/*
 * Reads settings out of DOM configuration trees in three ways: direct child look-up by tag name,
 * XPath look-ups that fall back to a default when nothing matches, and bulk loading of property
 * elements into WMSProperties. Every single-node XPath helper goes through evaluateNode, so an
 * expression error is only logged at debug level and never reaches the caller.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Look-ups in configuration XML documents.
 */
public class XMLUtils
{
	// child elements of a property element
	private static final String TAG_NAME = "";
	private static final String TAG_VALUE = "";
	private static final String TAG_TYPE = "";

	public static XPathFactory newXPathFactory()
	{
		// Returns a new factory on each call. XPath objects made from it are not thread-safe, so
		// one should not be shared across threads.
		return XPathFactory.newInstance();
	}

	/**
	 * The first child element of parent with the given tag name, or null.
	 */
	public static Node getNodeByTagName(Node parent, String tagName)
	{
		if (parent == null || tagName == null)
			return null;
		NodeList children = parent.getChildNodes();
		// Only direct children are checked, by exact, case-sensitive node name. Deeper descendants
		// and non-element nodes are skipped.
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}
		return null;
	}

	/**
	 * The text content of node ("" for an empty element), or null if node is null.
	 */
	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendants and is not trimmed here.
		String value = node.getTextContent();
		return value == null ? "" : value;
	}

	public static String getNodeValueByTagName(Node parent, String tagName)
	{
		return getNodeValue(getNodeByTagName(parent, tagName));
	}

	private static Node evaluateNode(XPath xpath, String expression, Node root)
	{
		try
		{
			// NODE gives the first match in document order. A malformed expression is logged at
			// debug level and reads the same as no match.
			return (Node)xpath.evaluate(expression, root, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Node root)
	{
		return evaluateNode(xpath, expression, root) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Node root)
	{
		return getXMLPropertyStr(xpath, expression, root, null);
	}

	/**
	 * The trimmed text of the node that expression selects under root, or defaultValue if it selects none.
	 */
	public static String getXMLPropertyStr(XPath xpath, String expression, Node root, String defaultValue)
	{
		Node node = evaluateNode(xpath, expression, root);
		if (node == null)
			return defaultValue;
		// A present but empty element gives "", not defaultValue.
		return getNodeValue(node).trim();
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Node root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, root, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		try
		{
			// The text is trimmed first, so " 42 " gives 42, while "4.2" or "0x10" fail to parse
			// and give defaultValue.
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Node root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, root, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Only "true" in any case gives true. Other non-empty text, such as "yes" or "1", gives
		// false rather than defaultValue.
		return value.equalsIgnoreCase("true");
	}

	/**
	 * Loads the property elements that expression selects under root into props.
	 */
	public static void loadConfigProperies(Node root, String expression, WMSProperties props)
	{
		try
		{
			// A fresh XPath is built on every call. A failing expression is logged at debug level
			// and leaves props unchanged.
			NodeList nodes = (NodeList)newXPathFactory().newXPath().evaluate(expression, root, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, props);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug(e.toString());
		}
	}

	/**
	 * Loads property elements (each with a name, a value and an optional type: one of four type names, else
	 * String) into props, each value as an object of its type. The tag and type names are hidden.
	 */
	public static void loadConfigProperies(NodeList nodes, WMSProperties props)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			String name = getNodeValueByTagName(node, TAG_NAME);
			// Entries whose name child is missing or blank are skipped. A missing value becomes an
			// empty string, and a missing type becomes an empty string as well.
			if (name == null || name.trim().length() == 0)
				continue;
			name = name.trim();
			String value = getNodeValueByTagName(node, TAG_VALUE);
			value = value == null ? "" : value.trim();
			String type = getNodeValueByTagName(node, TAG_TYPE);
			type = type == null ? "" : type.trim();
			try
			{
				if (type.equalsIgnoreCase(""))
					props.setProperty(name, Boolean.valueOf(value));
				else if (type.equalsIgnoreCase(""))
					props.setProperty(name, Integer.valueOf(value));
				else if (type.equalsIgnoreCase(""))
					props.setProperty(name, Long.valueOf(value));
				else if (type.equalsIgnoreCase(""))
					props.setProperty(name, Double.valueOf(value));
				else
					props.setProperty(name, value);
			}
			catch (NumberFormatException e)
			{
				// A number that does not parse for its declared type is logged as a warning with
				// its name and left unset, and the loop goes on with the next entry.
				WMSLoggerFactory.getLogger(XMLUtils.class).warn(name + " " + e.toString());
			}
		}
	}
}
