/*
 * Builds a MediaList from a media list file for a stream. parseMediaList finds the file with
 * getMediaListFile, parses it with a DOM builder and hands the root's matching children to
 * loadMeta for list properties or to loadBody for segments. loadBody recurses through grouping
 * elements, and toRendition turns each media element into a rendition using parseInt and
 * parseClock for numeric attributes. Tags are compared through localName, so prefixes and letter
 * case do not matter. Any failure is logged and gives null, never a partial list.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a media list (a SMIL file in the application instance's content folder) into a
 * MediaList: each switch element of the body is a segment whose media elements are its
 * renditions; a media element outside a switch is a segment of its own. The tag, attribute and
 * parameter names are hidden strings, as where MediaList writes SMIL.
 */
public class MediaListUtils
{
	/**
	 * Returns null when appInstance or streamName is null, when no file is found, or when parsing
	 * throws.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		if (appInstance == null || streamName == null)
			return null;

		File file = getMediaListFile(appInstance, streamName, streamExt);
		if (file == null || !file.exists())
		{
			// The log shows the file path, or the stream name when no path could be built.
			WMSLoggerFactory.getLogger(MediaListUtils.class).warn("medialist: not found: " + (file == null ? streamName : file.getPath()));
			return null;
		}

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed list
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(file);
			if (doc == null)
				return null;

			MediaList mediaList = new MediaList();
			mediaList.setName(streamName);

			Element root = doc.getDocumentElement();
			NodeList children = root.getChildNodes();
			// Only direct children of the root are examined.
			for (int i = 0; i < children.getLength(); i++)
			{
				Node node = children.item(i);
				if (!(node instanceof Element))
					continue;
				Element elem = (Element)node;
				String tag = localName(elem);
				if (tag.equals(""))
					loadMeta(mediaList, elem);
				else if (tag.equals(""))
					loadBody(mediaList, elem);
			}
			return mediaList;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("medialist: " + file.getPath() + ": " + e.toString());
		}
		return null;
	}

	/**
	 * Appends the extension unless the name already ends with it in any letter case: show with
	 * smil gives show.smil, and Show.SMIL stays as it is. An absolute name is used as is; a
	 * relative one is resolved under the stream storage path, and a null storage path gives null.
	 */
	private static File getMediaListFile(IApplicationInstance appInstance, String streamName, String streamExt)
	{
		String name = streamName;
		if (streamExt != null && streamExt.length() > 0 && !name.toLowerCase().endsWith("." + streamExt.toLowerCase()))
			name += "." + streamExt;

		File file = new File(name);
		if (!file.isAbsolute())
		{
			String storagePath = appInstance.getStreamStoragePath();
			if (storagePath == null)
				return null;
			file = new File(storagePath, name);
		}
		return file;
	}

	/**
	 * The builder here is not namespace aware, so getLocalName is null and the tag name is used
	 * with any prefix cut off: smil:Video gives video.
	 */
	private static String localName(Element elem)
	{
		String tag = elem.getLocalName();
		if (tag == null)
			tag = elem.getTagName();
		int pos = tag.indexOf(':');
		if (pos >= 0)
			tag = tag.substring(pos + 1);
		return tag.toLowerCase();
	}

	/**
	 * DOM returns absent attributes as empty strings, so entries without a name are skipped and a
	 * missing value is stored as empty.
	 */
	private static void loadMeta(MediaList mediaList, Element head)
	{
		NodeList children = head.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (!(node instanceof Element))
				continue;
			Element elem = (Element)node;
			if (!localName(elem).equals(""))
				continue;
			String name = elem.getAttribute("");
			if (name.length() > 0)
				mediaList.getProperties(true).setProperty(name, elem.getAttribute(""));
		}
	}

	/**
	 * Children are walked in document order, so segments keep file order. A grouping child becomes
	 * one segment holding its media children as renditions, with other children dropped. A bare
	 * media element becomes a segment of its own, and any other element is searched recursively.
	 */
	private static void loadBody(MediaList mediaList, Element parent)
	{
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			if (!(node instanceof Element))
				continue;
			Element elem = (Element)node;
			String tag = localName(elem);
			if (tag.equals(""))
			{
				MediaListSegment segment = new MediaListSegment();
				// The segment is added before its children are read, so a group with no media
				// children still yields an empty segment.
				mediaList.addSegment(segment);
				NodeList items = elem.getChildNodes();
				for (int j = 0; j < items.getLength(); j++)
				{
					Node item = items.item(j);
					if (item instanceof Element && isMediaElement((Element)item))
						segment.addRendition(toRendition((Element)item));
				}
			}
			else if (isMediaElement(elem))
			{
				MediaListSegment segment = new MediaListSegment();
				mediaList.addSegment(segment);
				segment.addRendition(toRendition(elem));
			}
			else
			{
				// grouping elements (seq, par...) hold the segments in order
				loadBody(mediaList, elem);
			}
		}
	}

	private static boolean isMediaElement(Element elem)
	{
		String tag = localName(elem);
		return tag.equals("");
	}

	private static MediaListRendition toRendition(Element elem)
	{
		MediaListRendition rendition = new MediaListRendition();
		rendition.setType(localName(elem).equals("") ? 8 : 9);

		String src = elem.getAttribute("");
		if (src.length() > 0)
			rendition.setName(src);

		// The second attribute is read only when the first is absent or not an integer; the
		// bitrate is set only when positive.
		int bitrate = parseInt(elem.getAttribute(""), -1);
		if (bitrate < 0)
			bitrate = parseInt(elem.getAttribute(""), -1);
		if (bitrate > 0)
			rendition.setBitrateTotal(bitrate);

		int width = parseInt(elem.getAttribute(""), 0);
		int height = parseInt(elem.getAttribute(""), 0);
		// Size is set only when both sides are positive, so a half-given size is dropped.
		if (width > 0 && height > 0)
			rendition.setSize(width, height);

		long begin = parseClock(elem.getAttribute(""), -1);
		// Zero or unparsable begin and duration leave the rendition's defaults.
		if (begin > 0)
			rendition.setPlayStart(begin);
		long dur = parseClock(elem.getAttribute(""), -1);
		if (dur > 0)
			rendition.setPlayDuration(dur);

		// Known parameter names, compared ignoring case, fill typed fields, with unparsable
		// bitrates passed as -1; other named parameters become rendition properties, and nameless
		// ones are skipped.
		NodeList params = elem.getChildNodes();
		for (int i = 0; i < params.getLength(); i++)
		{
			Node node = params.item(i);
			if (!(node instanceof Element) || !localName((Element)node).equals(""))
				continue;
			Element param = (Element)node;
			String name = param.getAttribute("");
			String value = param.getAttribute("");
			if (name.equalsIgnoreCase(""))
				rendition.setBitrateAudio(parseInt(value, -1));
			else if (name.equalsIgnoreCase(""))
				rendition.setBitrateVideo(parseInt(value, -1));
			else if (name.equalsIgnoreCase(""))
				rendition.setVideoCodecId(value);
			else if (name.equalsIgnoreCase(""))
				rendition.setAudioCodecId(value);
			else if (name.equalsIgnoreCase(""))
				rendition.setWowzaAudioOnly(value.trim().equalsIgnoreCase("true"));
			else if (name.length() > 0)
				rendition.getProperties(true).setProperty(name, value);
		}
		return rendition;
	}

	private static int parseInt(String str, int defaultValue)
	{
		// Blank or non-integer text gives defaultValue; surrounding spaces are allowed, so " 800 "
		// gives 800.
		if (str == null || str.trim().length() == 0)
			return defaultValue;
		try
		{
			return Integer.parseInt(str.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/** A SMIL clock value ("12.5", "12.5s", "500ms", "1:02:03.5") in milliseconds */
	private static long parseClock(String str, long defaultValue)
	{
		if (str == null)
			return defaultValue;
		str = str.trim();
		if (str.length() == 0)
			return defaultValue;
		try
		{
			// ms is checked before s, so 500ms gives 500 rather than being read as seconds; 1.5min
			// gives 90000 and 2h gives 7200000.
			if (str.endsWith("ms"))
				return (long)Double.parseDouble(str.substring(0, str.length() - 2));
			if (str.endsWith("min"))
				return (long)(Double.parseDouble(str.substring(0, str.length() - 3)) * 60000.0);
			if (str.endsWith("h"))
				return (long)(Double.parseDouble(str.substring(0, str.length() - 1)) * 3600000.0);
			if (str.endsWith("s"))
				str = str.substring(0, str.length() - 1);
			// Colon parts are read from the left, each step multiplying by 60: 1:02:03.5 gives
			// 3723.5 s, so 3723500; 12.5s gives 12500. Fractions of a millisecond are cut off, and
			// an unparsable part gives defaultValue.
			double seconds = 0;
			String[] parts = str.split(":");
			for (int i = 0; i < parts.length; i++)
				seconds = seconds * 60 + Double.parseDouble(parts[i]);
			return (long)(seconds * 1000.0);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}
}
