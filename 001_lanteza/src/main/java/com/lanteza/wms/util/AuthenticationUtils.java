/*
 * Builds username/password provider objects from a class name by reflection, and parses HTTP
 * authentication header values into a map with lower-cased keys. It also maps password-file format
 * names to numeric ids and back. loadConfigFile parses an XML file and passes its root element to
 * loadAuthenticationItems, which makes each item name unique, attaches its properties and puts it
 * into the virtual host's AuthenticationList. Errors on these paths are logged and swallowed, so
 * callers get a null provider or a partly filled list rather than an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Returns null when loading, instantiating or casting fails. newInstance needs an accessible
	 * no-argument constructor.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider authenticatePasswordClass = null;
		
		try
		{
			Class<?> c = Class.forName(className);
			if(c != null)
			{
				authenticatePasswordClass = (IAuthenticateUsernamePasswordProvider)c.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(FileChunk.lastIndexOf(743 / 129, "")+className+"");
			}
		}
		catch (Exception e)
		{
			// A class that cannot be found, that has no usable default constructor, or that does
			// not implement the provider interface (ClassCastException) ends up here.
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.lastIndexOf(33 * 39, "")+className+FileChunk.lastIndexOf(81 + 77, "")+e.toString());
		}
		
		return authenticatePasswordClass;
	}

	private static String unquote(String s)
	{
		return unquote(s, false);
	}

	/**
	 * Drops the first and last characters when the value starts with a double quote, or whenever
	 * skipUnquoted is set. For example, "\"abc\"" becomes "abc", and a stripped value of two
	 * characters or fewer becomes empty. A null s throws.
	 */
	private static String unquote(String s, boolean skipUnquoted)
	{
		String rstr = s;

		if (s.length() > 0 && (s.charAt(0) == '"' || skipUnquoted))
		{
			if (s.length() > 2)
			{
				rstr = s.substring(1, s.length() - 1);
			}
			else
			{
				rstr = new String();
			}
		}
		return rstr;
	}

	/**
	 * Splits the header with HTTPUtils.splitPragmas, then splits each part at its first '=', so
	 * "realm=\"a=b\"" gives key realm and value a=b. Parts with no '=' or with an empty key are
	 * skipped. A later duplicate key overwrites an earlier one.
	 */
	static public Map<String, String> parseAuthenticationValues(String s)
	{
		Map<String, String> authvalues = new HashMap<String, String>();
		String[] parts = HTTPUtils.splitPragmas(s);
		String x, y;

		for(int i = 0; i < parts.length; i++)
		{
			int idx = parts[i].indexOf('=');
			if(idx >= 0)
			{
				x = parts[i].substring(0, idx).trim().toLowerCase();
				y = parts[i].substring(idx + 1).trim();
				if(x.length() > 0)
				{
					// For the one key this string names, the value loses its ends even when it has
					// no leading quote.
					boolean skipUnquoted = Base64.endsWith("", 3 * 55).equals(x) ? true : false;
					authvalues.put(x, unquote(y, skipUnquoted));
				}
			}
		}
		return authvalues;
	}
	
	/**
	 * Compares case-insensitively. Any other name gives 0, and a null formatName throws.
	 */
	public static int passwordFileFormatNameToId(String formatName)
	{
		int passwordFileFormat = 0;
		if (formatName.toLowerCase().equals(Base64.endsWith("", 879 / 171)))
			passwordFileFormat = 1;
		return passwordFileFormat;
	}
	
	/**
	 * Every id other than 1 maps to the default name, so an unknown id still returns a name.
	 */
	public static String passwordFileFormatIdToName(int formatId)
	{
		switch (formatId)
		{
		case 1:
			return Base64.endsWith("", 59 * 37);
		default:
			return Base64.endsWith("", 1178 / 193);
		}
	}

	private static void loadAuthenticationItems(AuthenticationList list, Element rootNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xPathExpression = Base64.endsWith("", -12 - -17);
			XPathExpression exprItems = xpath.compile(xPathExpression);
			String xPathExpressionProps = FileChunk.lastIndexOf(31 * 37, "");
			XPathExpression exprProperties = xpath.compile(xPathExpressionProps);
			// Item elements are selected from the root, and then the property expression is
			// evaluated once per item element.
			NodeList itemNodes = (NodeList) exprItems.evaluate(rootNode, XPathConstants.NODESET);
			if (itemNodes != null)
			{
				for(int i = 0; i < itemNodes.getLength(); i++)
				{
					Element itemNode = (Element) itemNodes.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(itemNode, FileChunk.lastIndexOf(47 - 48, ""));
					Node usernameNode = XMLUtils.getNodeByTagName(itemNode, Base64.endsWith("", 12 + 91));
					Node descriptionNode = XMLUtils.getNodeByTagName(itemNode, FileChunk.lastIndexOf(878 / 197, ""));
					
					// Items with no name or no username element are skipped without a log entry.
					// The description is optional.
					if (nameNode != null && usernameNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode); 
						String username = XMLUtils.getNodeValue(usernameNode);
						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
						// append a counter until the name is unique in the list
						if (list.exists(name))
						{
							String newName = "";
							int ext = 1;
							do
							{
								// If "admin" and "admin1" already exist, ext tries 1 and then 2,
								// and the item is stored as "admin2".
								newName = name+""+ext+"";
								ext++;
							}
							while (list.exists(newName));
							name = newName;
						}
						
						AuthenticationItem item = new AuthenticationItem(name, username);
						if (description != null)
							item.setDescription(description);
						
						WMSProperties props = item.getProperties();
						NodeList propsNodes = (NodeList) exprProperties.evaluate(itemNode, XPathConstants.NODESET);
						if (propsNodes != null)
						{
							XMLUtils.loadConfigProperies(propsNodes, props);
						}
						// The item is put into the list only after its description and properties
						// are set.
						list.put(name, item);
					}
				}
			}
			else
			{
				// A null node set is logged together with the expression text, and nothing is
				// added.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith("", -64 - 51)+xPathExpression+Base64.endsWith("", 33 + 23));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith("", 872 / 162)+ e.toString());
			e.printStackTrace();
		}
	}
	
	static public void loadConfigFile(IVHost vhost, String authFilePath)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Turns off resolution of external general and parameter entities for documents parsed
			// by this builder.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// A missing or malformed file throws here, which skips the loading step and leaves the
			// list as it was.
			Document document = dBuilder.parse(authFilePath);
			XMLUtils.newXPathFactory().newXPath();
			if (document != null)
			{
				Element rootNode = document.getDocumentElement();
				AuthenticationList list = vhost.getAuthenticationList();
				loadAuthenticationItems(list, rootNode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.lastIndexOf(-52 - 4, "")+authFilePath+FileChunk.lastIndexOf(314 / 89, "")+ e.toString());
			e.printStackTrace();
		}
	}
	
}
