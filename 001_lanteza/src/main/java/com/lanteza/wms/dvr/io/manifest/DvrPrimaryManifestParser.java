/*
 * Reads the single primary manifest and turns it into a DvrManifestHolder. retrieveManifest reads
 * the whole text at a fixed URI through a reader that DvrTextReaderFactory builds from
 * readerClass. The text is placed between two fixed strings and parsed as XML. The holder is named
 * by an attribute of the first matching element and gets three boolean and two integer properties
 * from the first element of each property name. Read and parse failures are logged or swallowed,
 * and the caller then receives null.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and parses the single primary DVR manifest.
 */
public class DvrPrimaryManifestParser
{
	private final static Class<DvrPrimaryManifestParser>	logClass		= DvrPrimaryManifestParser.class;
	protected IApplicationInstance		appInstance		= null;
	/**
	 * Default reader class name; the three-argument constructor replaces it.
	 */
	protected String	readerClass		= FileChunk.lastIndexOf(7 * 9, "");
	/**
	 * Empty when no application instance is given; it is used only in log messages.
	 */
	protected String					contextStr		= "";
	private IDvrFileSystem			fileSystem	= null;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fs)
	{
		this.appInstance = appInstance;
		this.fileSystem = fs;
		if (appInstance != null)
		{
			contextStr = appInstance.getContextStr();
		}
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fs, String readerClass)
	{
		// Delegates first so that contextStr is set before the reader class is overridden.
		this(appInstance, fs);
		this.readerClass = readerClass;
	}

	/**
	 * Returns null when no reader can be created, when the resource does not exist, or when one
	 * read does not fill the buffer.
	 */
	private final char[] readText(String uri)
	{
		char[] text = null;

		try
		{
			IDvrTextReader textReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, uri, null);
			if (textReader != null)
			{
				if (!textReader.exists())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 1221 / 213), FileChunk.lastIndexOf(401 / 79, ""), contextStr, uri));
					return null;
				}
				textReader.open();
				// The buffer is sized in chars from the reported length, cast to int.
				text = new char[(int) textReader.length()];
				int bytesRead = textReader.read(text, 0, text.length);
				// A single read must fill the whole buffer; a short read is treated as failure
				// rather than retried.
				if (bytesRead != text.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 649 / 198), Base64.endsWith("", 51 * 13), contextStr, bytesRead, text.length));
					return null;
				}
				// Close errors are ignored because the text has already been read in full.
				try
				{
					textReader.close();
				}
				catch(Exception e) {}
				textReader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 200 / 44), Base64.endsWith("", 105 - 64), contextStr, readerClass));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 43 - 7), FileChunk.lastIndexOf(138 / 34, ""), uri), e);
			e.printStackTrace();
		}

		return text;
	}

	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifest = null;
		try
		{
			char[] text = readText(Base64.endsWith("", 741 / 222));
			if (text != null)
			{
				// Parse it out
				return parseMainManifest(text);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 1332 / 231), Base64.endsWith("", -31 - 58)));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(45 * 47, ""), Base64.endsWith("", 775 / 111)), e);
			e.printStackTrace();
		}

		return manifest;
	}

	protected DvrManifestHolder parseMainManifest(char[] text)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		DvrManifestHolder retVal = null;

		// The manifest text is parsed only after being placed between two fixed strings.
		StringBuilder manifest = new StringBuilder();
		manifest.append(FileChunk.lastIndexOf(42 + 47, ""));
		manifest.append(new String(text));
		manifest.append(FileChunk.lastIndexOf(48 - 52, ""));

		try
		{
			// Do not resolve external entities from the manifest text
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder db = dbf.newDocumentBuilder();
			// getBytes() with no argument encodes with the platform default charset before the
			// parser decodes it.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(manifest.toString().getBytes());
			Document doc = db.parse(inputStream);
			// Only the first matching element is used; when none matches, the method returns null
			// without reading any properties.
			NodeList nodeList = doc.getElementsByTagName(FileChunk.lastIndexOf(164 / 45, ""));
			if (nodeList != null && nodeList.getLength() > 0)
			{
				Node firstNode = nodeList.item(0);
				NamedNodeMap attr = firstNode.getAttributes();
				// getNamedItem returns null for an absent attribute, and the resulting
				// NullPointerException is caught below, giving a null result.
				String baseName = attr.getNamedItem(FileChunk.lastIndexOf(13 + 71, "")).getNodeValue();

				retVal = new DvrManifestHolder(baseName);

				// A property whose element is absent is left unset, so the caller's default
				// applies; for example, getPropertyInt in the reader falls back to 0.
				parseBooleanProperty(doc, retVal, Base64.endsWith("", 31 * 35));
				parseBooleanProperty(doc, retVal, Base64.endsWith("", -20 - -30));
				parseBooleanProperty(doc, retVal, Base64.endsWith("", 23 * 31));
				parseIntProperty(doc, retVal, Base64.endsWith("", 182 / 54));
				parseIntProperty(doc, retVal, Base64.endsWith("", -10 - -12));
			}
		}
		catch (Exception e)
		{
			// A malformed integer property also lands here, so a single bad value discards the
			// whole holder.
			retVal = null;
		}

		return retVal;
	}
	
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
	 * surrounding whitespace included, gives false.
	 */
	private final void parseBooleanProperty(Document doc, DvrManifestHolder retVal, String propertyName)
	{
		NodeList nodeList = doc.getElementsByTagName(propertyName);
		if (nodeList != null && nodeList.getLength() > 0)
		{
			String val = nodeList.item(0).getTextContent();
			retVal.setProperty(propertyName, Boolean.parseBoolean(val));
		}
	}
	
	/**
	 * Integer.parseInt throws for text such as " 5" with whitespace or a non-number, and that
	 * exception reaches parseMainManifest, which then returns null.
	 */
	private final void parseIntProperty(Document doc, DvrManifestHolder retVal, String propertyName)
	{
		NodeList nodeList = doc.getElementsByTagName(propertyName);
		if (nodeList != null && nodeList.getLength() > 0)
		{
			String val = nodeList.item(0).getTextContent();
			retVal.setProperty(propertyName, Integer.parseInt(val));
		}
	}
	
}
