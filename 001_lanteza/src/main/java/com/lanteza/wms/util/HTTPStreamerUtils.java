/*
 * Builds HTTP streamer definitions from an XML configuration file and registers them on a virtual
 * host. loadConfigFile parses the file and passes the document root and a fixed XPath expression
 * to loadHTTPStreamerList. That method calls loadHTTStreamerItem on each matched element and
 * stores each non-null result in the host's streamer definitions map, keyed by name. Each of the
 * three methods catches Exception itself, logs it and does not rethrow, so callers see failures
 * only in the log.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerUtils
{
	/**
	 * Reads child elements of root by tag name and returns a filled item. It returns null when the
	 * name or type element is absent or when anything inside the try throws. Optional fields are
	 * set only when their element yields a value, so the item's own defaults stay in place
	 * otherwise.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element root)
	{
		HTTPStreamerItem httpStreamerItem = null;

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(-53, ""));
			Node descNode = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(54, ""));
			Node typeNode = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(-67, ""));
			Node guidNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 153));
			Node idleFrequency = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(18, ""));
			Node requestFilterNode = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(-13, ""));
			Node packetizerNode = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(2115, ""));
			Node repeaterNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 799));
			// Compiled before the presence check, so a compile failure goes to the outer catch and
			// the method returns null.
			XPathExpression pathExpr2 = XMLUtils.newXPathFactory().newXPath().compile(Base64.endsWith("", -4));

			// Only name and type are checked for presence; the other nodes are passed to
			// getNodeValue exactly as they were found.
			if (typeNode != null && nameNode != null)
			{
				String httpStreamer = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String type = XMLUtils.getNodeValue(typeNode);
				String guid = XMLUtils.getNodeValue(guidNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String liveStreamPacketizer = XMLUtils.getNodeValue(packetizerNode);
				String liveStreamRepeater = XMLUtils.getNodeValue(repeaterNode);
				String idleFreq = XMLUtils.getNodeValue(idleFrequency);

				httpStreamerItem = new HTTPStreamerItem(httpStreamer, type);
				// The guid value is stored as the item's application context class.
				if (guid != null)
					httpStreamerItem.setApplicationContextClass(guid);

				if (description != null)
					httpStreamerItem.setDescription(description);

				if (requestFilter != null)
					httpStreamerItem.setRequestFilter(requestFilter);
				
				if (liveStreamPacketizer != null)
					httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizer);
				if (liveStreamRepeater != null)
					httpStreamerItem.setLiveStreamRepeater(liveStreamRepeater);
				
				if (idleFreq != null)
				{
					// Starts at -1, so a value such as "abc" falls through the empty catch and
					// fails the positive check. Values such as "0" or "-5" are likewise ignored,
					// and the item keeps its default idle frequency.
					int iIdleFreq = -1;
					try
					{
						iIdleFreq = Integer.parseInt(idleFreq);
					}
					catch (Exception e)
					{
					}
					if (iIdleFreq > 0)
						httpStreamerItem.setIdleFrequency(iIdleFreq);
				}

				WMSProperties configProps_httpStreamer = httpStreamerItem.getProperties();
				// Evaluated against this element, not the whole document, so only property entries
				// under this streamer are merged into its WMSProperties.
				NodeList propertyList2 = (NodeList) pathExpr2.evaluate(root, XPathConstants.NODESET);

				if (propertyList2 != null)
					XMLUtils.loadConfigProperies(propertyList2, configProps_httpStreamer);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", 53));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.endsWith("", -11) + e.toString());
			e.printStackTrace();
		}

		return httpStreamerItem;
	}

	/**
	 * Elements whose load returns null are skipped. Items are keyed by getName(), so a later
	 * element with the same name replaces an earlier one.
	 */
	public static void loadHTTPStreamerList(Element root, String xPathExp, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression pathExpr = xpath.compile(xPathExp);

			NodeList propertyList = (NodeList) pathExpr.evaluate(root, XPathConstants.NODESET);

			HTTPStreamerItem item = null;

			if (propertyList != null)
			{
				for (int l = 0; l < propertyList.getLength(); l++)
				{
					// The cast assumes the XPath selects only elements. Any other node type throws
					// ClassCastException, which ends the loop in the catch and keeps the items
					// already put.
					Element el = (Element) propertyList.item(l);
					item = loadHTTStreamerItem(el);
					if (item != null)
						vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.lastIndexOf(1323, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			Document document;
			XPathFactory factory;

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// parse treats its argument as a URI string. A missing or malformed file throws, and
			// the catch below logs the failure together with the path.
			document = db.parse(filePath);

			factory = XMLUtils.newXPathFactory();

			XPath xpath = factory.newXPath();
			// parse returns a document or throws, so this check only guards the hand-off of the
			// root element.
			if (document != null)
				loadHTTPStreamerList(document.getDocumentElement(), FileChunk.lastIndexOf(190, ""), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.lastIndexOf(5, "") + filePath + FileChunk.lastIndexOf(135, "") + e.toString());
			e.printStackTrace();
		}
	}

}
