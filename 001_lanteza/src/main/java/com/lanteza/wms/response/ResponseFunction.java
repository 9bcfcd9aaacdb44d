/*
 * Builds one outgoing message and serializes it as RTMP chunks. A caller fills it with an AMF body
 * (createDefaultMessage, addBody, setBody), with serialized bytes (createBroadcastMessage,
 * createSOMessage), or with ready-made chunk bytes through addBytes. write asks getData for the
 * payload, picks the smallest chunk header that the channel's shared AMFObj state allows, and
 * splits the payload into chunkSize pieces. Because that state records what the previous message
 * on the channel sent, messages on one channel must pass through write in the order they go out.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One outgoing RTMP message: either an AMF body (command or data) or ready-made bytes.
 * write() splits it into chunks, compressing the chunk header against the channel's AMFObj.
 */
public class ResponseFunction
{
	/**
	 * Channel used to look up or create the AMFObj when none is passed to the constructor.
	 */
	public static final int DEFAULT_RESPONSE_CHANNEL = 3;

	/** Set on a marker message: output stops after it, the rest goes with the next response */
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	/**
	 * Per-channel header state shared with other messages on the same channel; getAMFObj resolves
	 * it lazily.
	 */
	private AMFObj amfObj = null;
	private int retAMFNumber = DEFAULT_RESPONSE_CHANNEL;
	private int src = 0;
	/**
	 * Message type id: 20 command, 18 data, 19 or 16 shared object, -1 raw bytes; 20 becomes 17
	 * when the encoding is 3.
	 */
	private int type = 20;
	private long timecode = 0;
	private int wmsNumber = -1;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	/**
	 * Serialized payload or raw chunk bytes; used only while body is null.
	 */
	private ByteArrayOutputStream bytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream == null ? null : stream.getClient();
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	private int getObjectEncoding()
	{
		// forceAMF0 wins over the client's or connection's encoding; with neither set, the
		// encoding is 0.
		if (forceAMF0)
			return 0;
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	/** A command message: handler name, transaction id, null command object */
	public void createDefaultMessage(String handlerName, double transactionId)
	{
		// Replaces any earlier body; bytes stored before are kept but ignored while a body is set.
		body = new AMFDataList();
		body.add(new AMFDataItem(handlerName));
		body.add(new AMFDataItem(transactionId));
		body.add(new AMFDataItem());
		type = 20;
	}

	/** A data message for a play status handler */
	public void createPlayStatusMessage(String handlerName)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(handlerName));
		type = 18;
	}

	/** A data message sent on seek */
	public void createSeekMessage(String handlerName)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(handlerName));
		type = 18;
	}

	/** A data message whose AMF body is already serialized (the buffer's remaining bytes) */
	public void createBroadcastMessage(ByteBuffer dataBuffer)
	{
		body = null;
		bytes = null;
		// Reading a duplicate leaves the caller's buffer position unchanged; the copy takes
		// everything from position to limit.
		ByteBuffer data = dataBuffer.duplicate();
		byte[] payload = new byte[data.remaining()];
		data.get(payload);
		addData(payload, 0, payload.length);
		type = 18;
	}

	/** A shared object message (type 19 for AMF0, 16 for AMF3, whose bytes begin with a format byte) already serialized */
	public void createSOMessage(byte[] data, int objectEncoding)
	{
		body = null;
		bytes = null;
		// Any positive encoding selects type 16.
		type = objectEncoding > 0 ? 16 : 19;
		addData(data, 0, data.length);
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		// Pads with empty items so the index exists, e.g. setBody(3, x) on an empty body adds four
		// items and then replaces the last one.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	/** Ready-made bytes (complete chunks, header included) written as they are */
	public void addBytes(byte[] data)
	{
		body = null;
		// Type -1 marks raw mode: write sends these bytes unchanged, with no header and no
		// chunking.
		type = -1;
		addData(data, 0, data.length);
	}

	private void addData(byte[] data, int offset, int len)
	{
		if (bytes == null)
			bytes = new ByteArrayOutputStream(len);
		bytes.write(data, offset, len);
	}

	public boolean isRawBytes()
	{
		return type == -1;
	}

	/** The message payload (for raw bytes: the bytes) */
	public byte[] getData()
	{
		// Without a body the stored bytes are the payload; with neither, the payload is an empty
		// array.
		if (body == null)
			return bytes == null ? new byte[0] : bytes.toByteArray();
		int objectEncoding = getObjectEncoding();
		int msgType = type;
		// A type 20 command for a client using encoding 3 goes out as type 17, which needs a
		// leading zero byte and AMF3-targeted serialization.
		if (objectEncoding == 3 && msgType == 20)
			msgType = 17;
		if (msgType == 17 || msgType == 15)
		{
			AMFDataContextSerialize cs = AMFData.createContextSerialize(0);
			cs.setTargetEncoding(3);
			byte[] prefix = { 0 };
			return body.serialize(cs, prefix);
		}
		return body.serialize();
	}

	private int getMessageType()
	{
		// Must match the type change in getData so that the header type agrees with the payload
		// format.
		if (body != null && type == 20 && getObjectEncoding() == 3)
			return 17;
		return type;
	}

	private AMFObj getAMFObj()
	{
		if (amfObj != null)
			return amfObj;
		// The client's per-channel object is preferred so header compression continues across
		// messages; a new AMFObj is the fallback and is then kept on this instance.
		if (client != null)
			amfObj = client.getResponseAMFObj(retAMFNumber);
		if (amfObj == null)
			amfObj = new AMFObj(retAMFNumber, getObjectEncoding());
		return amfObj;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message as RTMP chunks.
	 * @param absTimecode true to send a full header with an absolute timecode
	 * @return the number of bytes written
	 */
	public int write(OutputStream out, boolean absTimecode, int chunkSize)
	{
		try
		{
			byte[] payload = getData();
			if (isRawBytes())
			{
				out.write(payload);
				return payload.length;
			}
			// A non-positive chunk size falls back to 128 bytes per chunk.
			if (chunkSize <= 0)
				chunkSize = 128;

			int msgType = getMessageType();
			int msgSize = payload.length;
			AMFObj obj = getAMFObj();
			int headerType;
			long headerTimecode;
			// The lock makes the compare-and-update of channel state atomic against other writers
			// on the same channel.
			synchronized (obj)
			{
				// Offset from the last timecode written on this channel; a negative offset, or one
				// of 0xFFFFFF or more, forces a full header.
				long delta = timecode - obj.getAbsTimecode();
				// an extended timecode is read as absolute (RequestProcessData): one that needs it goes in a full header
				if (absTimecode || obj.isNew() || obj.getSrc() != src || delta < 0 || delta >= 0xFFFFFFL)
				{
					headerType = 0;
					headerTimecode = timecode;
					// With -1 stored, the next relative message can't match the stored delta, so
					// it gets at least type 2.
					obj.setTimecode(-1);
				}
				else
				{
					headerTimecode = delta;
					// Type 1 carries delta, size and type; type 2 carries only the delta; type 3
					// carries nothing and is used when size, type and delta all repeat, e.g. two
					// equal-size frames 40 apart on one stream.
					if (obj.getSize() != msgSize || obj.getType() != msgType)
						headerType = 1;
					else if (obj.getTimecode() != delta || obj.isLastSentAbsTimecode())
						headerType = 2;
					else
						headerType = 3;
					obj.setTimecode(delta);
				}
				obj.setNew(false);
				obj.setLastSentAbsTimecode(headerType == 0);
				obj.setSrc(src);
				obj.setSize(msgSize);
				obj.setType(msgType);
				obj.setAbsTimecodeLong(timecode);
			}

			// A timecode of 0xFFFFFF or more goes in a 4-byte big-endian field after the header,
			// with the 3-byte field set to 0xFFFFFF; type 3 headers never carry one.
			boolean extended = headerType < 3 && headerTimecode >= 0xFFFFFFL;
			ByteArrayOutputStream hdr = new ByteArrayOutputStream(18);
			writeBasicHeader(hdr, headerType, obj.getId());
			if (headerType <= 2)
			{
				long tc = extended ? 0xFFFFFFL : headerTimecode;
				hdr.write((int) (tc >> 16) & 0xFF);
				hdr.write((int) (tc >> 8) & 0xFF);
				hdr.write((int) tc & 0xFF);
			}
			if (headerType <= 1)
			{
				// Size is 3 bytes big-endian, followed by the one-byte type.
				hdr.write((msgSize >> 16) & 0xFF);
				hdr.write((msgSize >> 8) & 0xFF);
				hdr.write(msgSize & 0xFF);
				hdr.write(msgType & 0xFF);
			}
			if (headerType == 0)
			{
				// The stream id is written little-endian, unlike the other fields.
				hdr.write(src & 0xFF);
				hdr.write((src >> 8) & 0xFF);
				hdr.write((src >> 16) & 0xFF);
				hdr.write((src >> 24) & 0xFF);
			}
			byte[] extendedBytes = null;
			if (extended)
			{
				extendedBytes = new byte[] { (byte) (headerTimecode >> 24), (byte) (headerTimecode >> 16), (byte) (headerTimecode >> 8), (byte) headerTimecode };
				hdr.write(extendedBytes);
			}

			// Continuation chunks use a type 3 header and repeat the extended timecode whenever
			// the first header had one.
			ByteArrayOutputStream cont = new ByteArrayOutputStream(8);
			writeBasicHeader(cont, 3, obj.getId());
			if (extendedBytes != null)
				cont.write(extendedBytes);
			byte[] contHeader = cont.toByteArray();

			int written = 0;
			byte[] header = hdr.toByteArray();
			out.write(header);
			written += header.length;
			int pos = 0;
			// The do-while writes the first header even for an empty payload; 300 bytes with
			// chunkSize 128 go out as 128, 128 and 44 bytes, with two continuation headers.
			do
			{
				if (pos > 0)
				{
					out.write(contHeader);
					written += contHeader.length;
				}
				int len = Math.min(chunkSize, msgSize - pos);
				out.write(payload, pos, len);
				written += len;
				pos += len;
			}
			while (pos < msgSize);
			return written;
		}
		catch (Exception e)
		{
			// Any failure is logged and 0 is returned, though some bytes may already be on the
			// stream.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return 0;
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int headerType, int id) throws IOException
	{
		// The header type fills the top two bits; channel ids below 64 fit in the low six bits,
		// e.g. type 0 on channel 3 gives 0x03.
		int fmt = (headerType & 0x3) << 6;
		if (id < 64)
			out.write(fmt | id);
		else if (id < 320)
		{
			// Ids 64 to 319 use a zero marker, then id minus 64 in a second byte, e.g. 100 gives
			// 0x00, 36.
			out.write(fmt);
			out.write(id - 64);
		}
		else
		{
			// Larger ids use marker 1, then id minus 64 as two bytes, low byte first.
			out.write(fmt | 1);
			out.write((id - 64) & 0xFF);
			out.write(((id - 64) >> 8) & 0xFF);
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	/** Index of the client's response channel used when no AMFObj was given */
	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public String toString()
	{
		return "ResponseFunction type:" + type + " src:" + src + " tc:" + timecode + (body != null ? " body:" + body.toString() : "");
	}
}
