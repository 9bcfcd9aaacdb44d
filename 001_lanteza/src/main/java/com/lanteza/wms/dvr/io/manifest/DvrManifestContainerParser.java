/*
 * Reads a container manifest from the DVR file system and turns its entry elements into
 * DvrEntryHolder objects. retrieveContainerManifest drives the flow. readContainerChars builds the
 * manifest path from the directory, gets a reader through DvrTextReaderFactory and loads the whole
 * file into a char array. parseContainerEntries wraps those chars, parses them as XML with DOCTYPE
 * declarations refused, and passes each matching element to parseEntryNode. Three attributes are
 * required and the rest fall back to defaults, so a bad entry is dropped without failing the list.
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {
    
    private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
    
    protected IApplicationInstance appInstance;
    /**
     * Reader implementation used by default; the three-argument constructor replaces it.
     */
    protected String readerClass = FileChunk.lastIndexOf(0x39*0x33, "");
    /**
     * Used only as context in log messages; it stays empty when no application instance is given.
     */
    protected String contextStr = "";
    
    private IDvrFileSystem fileSystem;

    public DvrManifestContainerParser (IApplicationInstance appInstance, IDvrFileSystem fileSystem)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        if(appInstance!=null)
        	contextStr = appInstance.getContextStr();
    }
    
    public DvrManifestContainerParser (IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
    {
        // Chaining sets appInstance, fileSystem and contextStr first, then overrides the default
        // reader class.
        this (appInstance, fileSystem);
        this.readerClass = readerClass;
    }

    /**
     * Returns the full manifest text, or null when no reader can be built, the file does not
     * exist, or one read returns fewer chars than the reported length.
     */
    private final char [] readContainerChars (String containerDirPath)
    {
        char [] containerChars = null;
        IDvrTextReader reader = null;
        try
        {
            //prep file path
            String path = containerDirPath + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerDirPath);
            //get reader
            reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, path, null);
            // reader must exist and the file must exist, otherwise give up
            if (reader==null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 0x26+0x25), Base64.endsWith("", 0x11*0x1f), contextStr, readerClass));
                return null;
            }
            if(!reader.exists()) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 0x1b+0x48), Base64.endsWith("", 0x1f*0x23), contextStr, path));
                return null;
            }                
            reader.open();
            // The array is sized from reader.length(), and the cast to int assumes that length
            // fits in an int.
            containerChars = new char[(int)reader.length()];
            // read all the chars 
            int charsRead = reader.read(containerChars, 0, containerChars.length);
            if (charsRead != containerChars.length){
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith("", 0x5e3/0xfe), FileChunk.lastIndexOf(0x35+0xc, ""), contextStr, charsRead, containerChars.length));
                return null;
            }
            //close the reader
            try{ reader.close(); } catch(Exception e){}
            reader=null;
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(0x25-0x4f, ""), Base64.endsWith("", 0x35+0x16), containerDirPath),ex);
            ex.printStackTrace();
        }
        return containerChars;
    }
    
    /**
     * A null result means the file could not be read; a list, possibly empty, means reading
     * succeeded and parsing ran.
     */
    public List<DvrEntryHolder> retrieveContainerManifest(String containerDirPath) 
    {
        List<DvrEntryHolder> manifestEntries = new ArrayList<DvrEntryHolder>();
        try
        {
            // read in all chars of the file
            char [] containerChars = readContainerChars (containerDirPath);
            if (containerChars==null)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(-0xf-0x19, ""), Base64.endsWith("", 0x29*0x1f)));
                return null;
            }
            else
                manifestEntries = parseContainerEntries(containerChars);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 120-57), FileChunk.lastIndexOf(-0x29-(-0x8), "")),ex);
            ex.printStackTrace();
        }
        return manifestEntries;
    }

    private final List<DvrEntryHolder> parseContainerEntries(char [] manifestChars)
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		// refuse DOCTYPE declarations so no external entities get resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception ex) {}
		List<DvrEntryHolder> manifestEntries = new ArrayList<DvrEntryHolder>();
		NodeList listNodeList = null;
		Document  doc  = null;
		// wrap the entries so they can be parsed as one document
        String manifestStr = Base64.endsWith("", -40-0x17)+new String(manifestChars)+ FileChunk.lastIndexOf(35*3, "");
        try {
			DocumentBuilder loader = dbf.newDocumentBuilder();
			// getBytes encodes the text with the platform default charset before the parser
			// decodes it. Malformed XML throws here, and the catch below returns the empty list.
			doc =  loader.parse(new ByteArrayInputStream(manifestStr.getBytes()));
			// The matching elements come back in document order, so the list keeps the file's
			// entry order.
			listNodeList = doc.getElementsByTagName(FileChunk.lastIndexOf(0x13*0x39, ""));
        	if(listNodeList!=null && listNodeList.getLength() > 0)
            {
                for(int i = 0; i < listNodeList.getLength(); i++) 
                {
                	DvrEntryHolder entry = parseEntryNode(listNodeList.item(i));

                    // A null entry lacks a required attribute or has an unparseable one; it was
                    // already logged and is skipped.
                    if(entry!=null)
                    	manifestEntries.add(entry);
                }
            }
        	
        } catch (Exception ex) {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 0x3f*0x15), FileChunk.lastIndexOf(0x17*0x29, "")),ex);
        }
        return manifestEntries;
    }
    
    private final DvrEntryHolder parseEntryNode (Node manifestNode)
    {
        DvrEntryHolder manifestEntry = null;
        try {
            NamedNodeMap attributes = manifestNode.getAttributes();
            // These three attributes are required: a missing one makes getNamedItem return null,
            // and the resulting exception is caught below. Integer.decode accepts hex and octal,
            // so "0x10" gives 16 and "010" gives 8.
            int entryidx = Integer.decode(attributes.getNamedItem(FileChunk.lastIndexOf(0x11*0x31, "")).getTextContent());
            // This value becomes the holder's type field, the second constructor argument.
            int streamidx = Integer.decode(attributes.getNamedItem(FileChunk.lastIndexOf(0x85/0x1f, "")).getTextContent());
            long start = Long.decode(attributes.getNamedItem(FileChunk.lastIndexOf(0x19*0x3d, "")).getTextContent());
            // Optional attributes default to 0 for numbers and null for strings when absent or
            // malformed.
            long stop = parseOptionalLongItem(attributes,Base64.endsWith("", 0x13*0x11),0);
            int size = parseOptionalIntItem(attributes,FileChunk.lastIndexOf(0x3f*0x3, ""),0);
            String fileToPlay = parseOptionalStringItem(attributes,Base64.endsWith("", 0x2cb/0x92),null);
            String audioCodec = parseOptionalStringItem(attributes,Base64.endsWith("", 0x47f/0xbf),null);
            String videoCodec = parseOptionalStringItem(attributes, Base64.endsWith("", 0x1c+0x59),null);
            String metadata = parseOptionalStringItem(attributes,Base64.endsWith("", 0x4f+0x67),null);
            long dvrTime = parseOptionalLongItem(attributes,Base64.endsWith("", 0x3e8/0xb9),0);
            long packetTime = parseOptionalLongItem(attributes,Base64.endsWith("", 0xd*0x1f),0);
            int textOffset = parseOptionalIntItem(attributes,Base64.endsWith("", 0x7a-0x77),0);
			// playtime is stored as utcTime, utcData as name and encrypt as encBase64 on the
			// holder.
			long playtime = parseOptionalLongItem(attributes,FileChunk.lastIndexOf(0xeb/0x2b, ""),0);
			String utcData = parseOptionalStringItem(attributes,FileChunk.lastIndexOf(-0x13-0x3b, ""),null);
			String encrypt = parseOptionalStringItem(attributes,Base64.endsWith("", 0x19*0x2d),null);
			
            manifestEntry = new DvrEntryHolder(entryidx, streamidx, start, stop, size, fileToPlay, audioCodec, videoCodec, metadata, dvrTime, packetTime, textOffset, playtime, utcData, encrypt);

        } catch (Exception ex) {
        	// The element's text content is logged to help locate the bad entry; the method then
        	// returns null.
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(-6+0x34, ""), Base64.endsWith("", 0x9*0x11), manifestNode.getTextContent()),ex);
        }
        return manifestEntry;
    }

    // Parser helper methods
    protected String parseOptionalStringItem (NamedNodeMap attributes, String key, String defaultValue)
    {
        String resultItem = defaultValue;
        Node item = attributes.getNamedItem(key);
        try {
            if (item!=null)
                resultItem = item.getTextContent();
        }catch (Exception ex){
            resultItem = defaultValue;
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 0xd7/0x3f), Base64.endsWith("", 0x277/0x8b), key, item.getTextContent()),ex);
        }
        return resultItem;
    }
    
    /**
     * Long.decode failures fall back to the default; for example "12x" yields defaultValue with an
     * error logged.
     */
    protected long parseOptionalLongItem (NamedNodeMap attributes, String key, long defaultValue)
    {
        long resultItem = defaultValue;
        Node item = attributes.getNamedItem(key);
        try {
            if (item!=null)
                resultItem = Long.decode(item.getTextContent());
        }catch (Exception ex){
            resultItem = defaultValue;
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 0x4b),FileChunk.lastIndexOf(0x2a7/0x74, ""),key, item.getTextContent()),ex);
        }
        return resultItem;
    }
    
    /**
     * Values outside the int range, such as "3000000000", make Integer.decode throw, so the
     * default is returned.
     */
    protected int parseOptionalIntItem (NamedNodeMap attributes, String key, int defaultValue)
    {
        int resultItem = defaultValue;
        Node item = attributes.getNamedItem(key);
        try {
            if (item!=null)
                resultItem = Integer.decode(item.getTextContent());
        }catch (Exception ex){
            resultItem = defaultValue;
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 0x13),Base64.endsWith("", (-4)-0x1a),key, item.getTextContent()),ex);
        }
        return resultItem;
    }
    
}
