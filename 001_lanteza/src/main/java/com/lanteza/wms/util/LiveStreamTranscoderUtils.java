/*
 * Loads live stream transcoder definitions, plus a limit on concurrent transcodes, from an XML
 * configuration file into a virtual host's transcoder list. loadConfigFile parses the file and
 * passes its root and a fixed XPath to loadLiveStreamTranscoderList. That method first updates the
 * concurrent-transcode limit, then builds an item for each matched element through
 * loadLiveStreamTranscoderItem and stores the non-null items by name. Errors at each level are
 * logged and not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Returns an item carrying a name, a type, an optional description and its nested properties.
	 * It returns null when the name or type element is missing or when parsing throws.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element root)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 34));
			Node descNode = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(3, ""));
			Node typeNode = XMLUtils.getNodeByTagName(root, FileChunk.lastIndexOf(583, ""));
			XMLUtils.getNodeByTagName(root, Base64.endsWith("", -32));
			XMLUtils.getNodeByTagName(root, Base64.endsWith("", 132));


			// Compiled before the presence check, so a compile failure is caught and the method
			// returns null.
			XPathExpression pathExpr2 = XMLUtils.newXPathFactory().newXPath().compile(Base64.endsWith("", 285));

			if (typeNode != null && nameNode != null)
			{
				String liveStreamTranscoder = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descNode);
				String type = XMLUtils.getNodeValue(typeNode);

				liveStreamTranscoderItem = new LiveStreamTranscoderItem(liveStreamTranscoder, type);

				if (description != null)
					liveStreamTranscoderItem.setDescription(description);

				WMSProperties configProps_liveStreamTranscoder = liveStreamTranscoderItem.getProperties();
				// Evaluated relative to this element, so only this transcoder's own property
				// entries are merged into its WMSProperties.
				NodeList propertyList2 = (NodeList) pathExpr2.evaluate(root, XPathConstants.NODESET);

				if (propertyList2 != null)
					XMLUtils.loadConfigProperies(propertyList2, configProps_liveStreamTranscoder);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(3, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.lastIndexOf(3, "") + e.toString());
			e.printStackTrace();
		}

		return liveStreamTranscoderItem;
	}

	public static void loadLiveStreamTranscoderList(Element root, String xPathExp, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression pathExpr = xpath.compile(xPathExp);
			// The same list object receives both the concurrent limit and the item definitions.
			LiveStreamTranscoderList lstList = vhost.getLiveStreamTranscoderList();

            // Read against root, with the list's current limit passed in, and written back before
            // any items load. If this call throws, the catch is reached and no items are loaded at
            // all.
            int maximumConcurrentTranscodes = XMLUtils.getXMLPropertyInt(xpath,FileChunk.lastIndexOf(3,""), root, lstList.getMaximumConcurrentTranscodes());
            lstList.setMaximumConcurrentTranscodes(maximumConcurrentTranscodes);

			NodeList propertyList = (NodeList) pathExpr.evaluate(root, XPathConstants.NODESET);

			LiveStreamTranscoderItem item = null;

			if (propertyList != null)
			{
				for (int l = 0; l < propertyList.getLength(); l++)
				{
					// The cast assumes the XPath selects only elements. A non-element node throws
					// and ends the loop, keeping the items already stored.
					Element el = (Element) propertyList.item(l);
					item = loadLiveStreamTranscoderItem(vhost, el);
					// Keyed by getName(), so a later definition with the same name replaces the
					// earlier one.
					if (item != null)
						lstList.getLiveStreamTranscoderDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith("", 483) + e.toString());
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
			// parse treats the path as a URI string. A failure is logged with the path by the
			// catch below.
			document = db.parse(filePath);

			factory = XMLUtils.newXPathFactory();

			XPath xpath = factory.newXPath();
			if (document != null)
				loadLiveStreamTranscoderList(document.getDocumentElement(), Base64.endsWith("", 5), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.endsWith("", 2303) + filePath + FileChunk.lastIndexOf(1517, "") + e.toString());
			e.printStackTrace();
		}
	}

}
