/*
 * Does two jobs: it loads stream type definitions from an XML file into a StreamList, and it
 * writes RTMP messages to an output stream as chunks. directOutput and packetOutput decide for
 * each message whether a full header with an absolute timecode or a shorter header with a delta is
 * needed, keeping per-channel state in the AMFObj. Both hand the bytes to writeMessage, which
 * calls writeBasicHeader for every chunk. Both return the bytes written, or 0 after a logged
 * exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	/**
	 * Reads the stream type definitions (name, base class, play class, description and
	 * properties of each) into the list.
	 */
	public static void loadConfigFile(StreamList streamList, String xmlFile)
	{
		WMSLoggerFactory.getLogger(StreamUtils.class).debug("streams: " + xmlFile);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed configuration
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(xmlFile);
			if (doc == null)
				return;

			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile("");
			XPathExpression propexpr = xPath.compile(Base64.endsWith("", 29));
			Element root = doc.getDocumentElement();
			NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nodes == null)
				return;

			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element) nodes.item(i);
				Node nameNode = XMLUtils.getNodeByTagName(elem, Base64.endsWith("", 5));
				Node baseClassNode = XMLUtils.getNodeByTagName(elem, FileChunk.lastIndexOf(24, ""));
				Node playClassNode = XMLUtils.getNodeByTagName(elem, "");
				// Entries without a name or base class are skipped; a missing play class is passed
				// as null.
				if (nameNode == null || baseClassNode == null)
					continue;

				String name = XMLUtils.getNodeValue(nameNode);
				String baseClass = XMLUtils.getNodeValue(baseClassNode);
				String playClass = playClassNode == null ? null : XMLUtils.getNodeValue(playClassNode);

				StreamItem newItem = new StreamItem(name, baseClass, playClass);
				Node descNode = XMLUtils.getNodeByTagName(elem, FileChunk.lastIndexOf(105, ""));
				if (descNode != null)
					newItem.setDescription(XMLUtils.getNodeValue(descNode));

				WMSProperties props = newItem.getProperties();
				NodeList properties = (NodeList) propexpr.evaluate(elem, XPathConstants.NODESET);
				if (properties != null)
					XMLUtils.loadConfigProperies(properties, props);

				// A later entry with the same name replaces the earlier one.
				streamList.getStreamDefs().put(name, newItem);
				WMSLoggerFactory.getLogger(StreamUtils.class).debug(newItem.toString());
			}
		}
		catch (Exception e)
		{
			// Definitions stored before the exception stay in the list.
			WMSLoggerFactory.getLogger(StreamUtils.class).error("streams: " + xmlFile + ": " + e.toString());
		}
	}

	/**
	 * Writes the basic header of a chunk (format 0..3) of chunk stream id into buf at offset,
	 * returning its length (1, 2 or 3 bytes).
	 */
	private static int writeBasicHeader(byte[] buf, int offset, int fmt, int id)
	{
		// Ids below 64 fit in the low six bits of one byte: format 0 with id 3 gives 0x03.
		if (id < 64)
		{
			buf[offset] = (byte)((fmt << 6) | id);
			return 1;
		}
		// Larger ids are stored minus 64. Up to 319 this takes one extra byte: id 70 gives 0x00
		// 0x06 for format 0. Above that it takes two extra bytes, low byte first, with the low
		// bits of the first byte set to 1: id 400 gives 0x01 0x50 0x01.
		int cid = id - 64;
		if (cid <= 255)
		{
			buf[offset] = (byte)(fmt << 6);
			buf[offset + 1] = (byte)(cid & 0xff);
			return 2;
		}
		buf[offset] = (byte)((fmt << 6) | 1);
		buf[offset + 1] = (byte)(cid & 0xff);
		buf[offset + 2] = (byte)((cid >> 8) & 0xff);
		return 3;
	}

	/**
	 * Writes one RTMP message as chunks: a full header (format 0) when fullHeader is set,
	 * else a format 1 header carrying the timecode delta, then the data cut in chunks of
	 * chunkSize. Returns the number of bytes written.
	 */
	private static int writeMessage(OutputStream out, AMFObj amfObj, int type, int src, byte[] data, int dataOffset, int size, long timecode, boolean fullHeader, byte[] workBuffer, int chunkSize, boolean byReference) throws Exception
	{
		int id = amfObj.getId();
		// A non-positive chunk size falls back to 128 bytes.
		if (chunkSize <= 0)
			chunkSize = 128;

		IFasterByteArrayWriteReference fastWriter = null;
		if (byReference && out instanceof IFasterByteArrayWriteReference)
			fastWriter = (IFasterByteArrayWriteReference)out;

		// Timecodes from 0xffffff up do not fit the 3-byte field, so it holds 0xffffff and the
		// full value follows in 4 extra big-endian bytes.
		boolean extendedTimecode = timecode >= 0xffffffL;
		long tc24 = extendedTimecode ? 0xffffffL : timecode;

		// 18 bytes is the largest header: 3 basic header bytes, 11 message header bytes and 4
		// extended timecode bytes.
		byte[] hdr = new byte[18];
		int pos = writeBasicHeader(hdr, 0, fullHeader ? 0 : 1, id);
		hdr[pos++] = (byte)((tc24 >> 16) & 0xff);
		hdr[pos++] = (byte)((tc24 >> 8) & 0xff);
		hdr[pos++] = (byte)(tc24 & 0xff);
		hdr[pos++] = (byte)((size >> 16) & 0xff);
		hdr[pos++] = (byte)((size >> 8) & 0xff);
		hdr[pos++] = (byte)(size & 0xff);
		hdr[pos++] = (byte)(type & 0xff);
		if (fullHeader)
		{
			// message stream id, little endian
			hdr[pos++] = (byte)(src & 0xff);
			hdr[pos++] = (byte)((src >> 8) & 0xff);
			hdr[pos++] = (byte)((src >> 16) & 0xff);
			hdr[pos++] = (byte)((src >> 24) & 0xff);
		}
		if (extendedTimecode)
		{
			hdr[pos++] = (byte)((timecode >> 24) & 0xff);
			hdr[pos++] = (byte)((timecode >> 16) & 0xff);
			hdr[pos++] = (byte)((timecode >> 8) & 0xff);
			hdr[pos++] = (byte)(timecode & 0xff);
		}

		if (AMFObj.AMFDEBUGHEADERSIZE)
			WMSLoggerFactory.getLogger(StreamUtils.class).info("header size: " + pos);

		// The channel state is updated before sending, so the next call compares against this
		// message's src and timecode.
		amfObj.setNew(false);
		amfObj.setSrc(src);
		amfObj.setSize(size);
		amfObj.setType(type);
		amfObj.setTimecode(timecode);
		amfObj.setLastSentAbsTimecode(fullHeader);

		int written = 0;
		int sent = 0;
		boolean first = true;
		// A do-while, so a message of size 0 still sends its header once. Later chunks use a
		// format 3 header that repeats the extended timecode when present. For size 300, chunk
		// size 128 and id 3, the chunks carry 128, 128 and 44 bytes with headers of 12, 1 and 1
		// bytes, so 314 bytes are written.
		do
		{
			int hlen = pos;
			if (!first)
			{
				hlen = writeBasicHeader(hdr, 0, 3, id);
				if (extendedTimecode)
				{
					hdr[hlen++] = (byte)((timecode >> 24) & 0xff);
					hdr[hlen++] = (byte)((timecode >> 16) & 0xff);
					hdr[hlen++] = (byte)((timecode >> 8) & 0xff);
					hdr[hlen++] = (byte)(timecode & 0xff);
				}
			}
			first = false;

			int len = Math.min(chunkSize, size - sent);
			// hdr is rewritten for the next chunk, so the reference writer gets its own copy of
			// the header, while the data slice is passed directly.
			if (fastWriter != null)
			{
				byte[] hbytes = new byte[hlen];
				System.arraycopy(hdr, 0, hbytes, 0, hlen);
				fastWriter.write(hbytes, 0, hlen, true);
				if (len > 0)
					fastWriter.write(data, dataOffset + sent, len, true);
			}
			else if (workBuffer != null && workBuffer.length >= hlen + len)
			{
				// When workBuffer holds both header and payload they go out in one write;
				// otherwise they are written separately.
				System.arraycopy(hdr, 0, workBuffer, 0, hlen);
				if (len > 0)
					System.arraycopy(data, dataOffset + sent, workBuffer, hlen, len);
				out.write(workBuffer, 0, hlen + len);
			}
			else
			{
				out.write(hdr, 0, hlen);
				if (len > 0)
					out.write(data, dataOffset + sent, len);
			}
			written += hlen + len;
			sent += len;
		}
		while (sent < size);

		return written;
	}

	/**
	 * Writes a message whose header values are in header (type, size, timecode) to a player:
	 * an absolute timecode (absTimecode) is sent in a full header, else the timecode is the
	 * delta since the last message of the channel. data may be null for an empty message.
	 */
	public static int directOutput(byte[] data, int[] header, boolean absTimecode, int src, OutputStream out, AMFObj amfObj, byte[] sendBuffer, int chunkSize)
	{
		int written = 0;
		try
		{
			int type = header[0];
			int size = header[1];
			// Size becomes 0 without data, and a negative size or one past the array's end becomes
			// data.length.
			if (data == null)
				size = 0;
			else if (size > data.length || size < 0)
				size = data.length;
			// Read as unsigned 32 bits, so -1 in header[2] gives 4294967295.
			long timecode = header[2] & 0xffffffffL;

			// A full header is also forced for a channel's first message and when the stream id
			// changes. With absolute 1000 and delta 40, the state becomes 1040 and the header
			// carries 40, or 1040 when a full header is needed.
			boolean fullHeader = absTimecode || amfObj.isNew() || amfObj.getSrc() != src;
			if (absTimecode)
				amfObj.setAbsTimecodeLong(timecode);
			else
				amfObj.incAbsTimecode(timecode);
			if (fullHeader)
				timecode = amfObj.getAbsTimecode();

			written = writeMessage(out, amfObj, type, src, data, 0, size, timecode, fullHeader, sendBuffer, chunkSize, false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("directOutput: " + e.toString());
		}
		return written;
	}

	/**
	 * Writes a packet to a player at the absolute timecode: a full header when the channel is
	 * new, the stream changed or time went back, else a header with the delta since the last
	 * packet of the channel. With referenceWrite the packet data is handed to a
	 * reference-capable output without copying.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuffer, int writeLen, boolean referenceWrite)
	{
		int written = 0;
		try
		{
			int src = stream.getSrc();
			byte[] data = packet.getData();
			int size = packet.getSize();
			if (data == null)
				size = 0;
			else if (size > data.length)
				size = data.length;

			// Time going back forces a full header, since a delta cannot be negative. After 5000,
			// a packet at 5040 sends 40, while a packet at 4000 sends 4000 in a full header. The
			// absolute timecode is stored either way.
			boolean fullHeader = amfObj.isNew() || amfObj.getSrc() != src || timecode < amfObj.getAbsTimecode();
			long outTimecode = fullHeader ? timecode : timecode - amfObj.getAbsTimecode();
			amfObj.setAbsTimecodeLong(timecode);

			// writeLen is passed as the chunk size.
			written = writeMessage(out, amfObj, packet.getType(), src, data, 0, size, outTimecode, fullHeader, workBuffer, writeLen, referenceWrite);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("packetOutput: " + e.toString());
		}
		return written;
	}
}
