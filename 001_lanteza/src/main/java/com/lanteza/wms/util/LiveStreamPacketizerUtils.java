/*
 * Loads live stream packetizer definitions from an XML configuration file into a virtual host's
 * packetizer map. loadConfigFile parses the file and passes its root and a fixed XPath to
 * loadLiveStreamPacketizerList. That method turns each matched element into an item through
 * loadLiveStreamPacketizerItem and stores the non-null results by name. Failures at each level are
 * logged and swallowed, so a caller may end up with a partly filled map and no error beyond the
 * log.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * Returns an item built from the element's child tags. It returns null if the name or type
	 * element is missing or anything inside the try throws. The player, receiver, repeater and
	 * description settings are applied only when their values are present.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element root)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(1935, ""));
			// 840/174 and 766/162 are integer divisions, and each evaluates to 4 before the
			// lookup.
			Node descNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 840/174));
			Node typeNode = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(766/162, ""));
			Node isRepeatertNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 1705));
			Node playerNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 23));
			Node receiverNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 185));

			// Compiled before the presence check, so a compile failure reaches the catch and the
			// method returns null.
			XPathExpression pathExpr2 = XMLUtils.newXPathFactory().newXPath().compile(Base64.endsWith("", -66));

			if (typeNode != null && nameNode != null)
			{
				String liveStreamPacketizer = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String type = XMLUtils.getNodeValue(typeNode);
				String isRepeater = XMLUtils.getNodeValue(isRepeatertNode);
				String player = XMLUtils.getNodeValue(playerNode);
				String receiver = XMLUtils.getNodeValue(receiverNode);

				liveStreamPacketizerItem = new LiveStreamPacketizerItem(liveStreamPacketizer, type);

				if (player != null)
					liveStreamPacketizerItem.setLiveRepeaterPlayerClass(player);
				if (receiver != null)
					liveStreamPacketizerItem.setLiveRepeaterReceiverClass(receiver);
				// The repeater flag is set only when its element has a value; otherwise the item
				// keeps its default.
				if (isRepeater != null)
					liveStreamPacketizerItem.setRepeater(isRepeater.toLowerCase().startsWith("") || isRepeater.toLowerCase().startsWith(""));
				
				if (description != null)
					liveStreamPacketizerItem.setDescription(description);

				WMSProperties configProps_liveStreamPacketizer = liveStreamPacketizerItem.getProperties();
				// Evaluated against this element, so only property entries under this packetizer
				// are merged into its WMSProperties.
				NodeList propertyList2 = (NodeList) pathExpr2.evaluate(root, XPathConstants.NODESET);

				if (propertyList2 != null)
					XMLUtils.loadConfigProperies(propertyList2, configProps_liveStreamPacketizer);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamPacketizerItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(42,""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(6,"") + e.toString());
			e.printStackTrace();
		}

		return liveStreamPacketizerItem;
	}

	/**
	 * Null items are skipped. Items are stored under getName(), so a repeated name overwrites the
	 * earlier definition.
	 */
	public static void loadLiveStreamPacketizerList(Element root, String xPathExp, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression pathExpr = xpath.compile(xPathExp);

			NodeList propertyList = (NodeList) pathExpr.evaluate(root, XPathConstants.NODESET);

			LiveStreamPacketizerItem item = null;

			if (propertyList != null)
			{
				for (int l = 0; l < propertyList.getLength(); l++)
				{
					// The cast assumes the XPath selects only elements. Any other node throws
					// ClassCastException, which stops the loop while keeping the items already
					// stored.
					Element el = (Element) propertyList.item(l);
					item = loadLiveStreamPacketizerItem(el);
					if (item != null)
						vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith("", 667) + e.toString());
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
			// parse takes the path as a URI string. An unreadable or malformed file throws, and
			// the catch below logs it with the path.
			document = db.parse(filePath);

			factory = XMLUtils.newXPathFactory();

			XPath xpath = factory.newXPath();
			// parse either returns a document or throws, so this check only guards the root
			// hand-off.
			if (document != null)
				loadLiveStreamPacketizerList(document.getDocumentElement(), FileChunk.lastIndexOf(168, ""), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.lastIndexOf(8, "") + filePath + FileChunk.lastIndexOf(29, "") + e.toString());
			e.printStackTrace();
		}
	}

}
