package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{

	public NetConnectionProcessData()
	{
	}

	public static void processNextRequest(INetConnection netConnection, ByteBuffer requestBuffer, int netConnectionID, int dataSize, List functions)
	{
		try
		{
			int offset = 0;
			byte bytes[] = null;
			int dataEndOffset = 0;
			byte leftOverBytes[] = netConnection.getLeftOverData();
			netConnection.clearLeftOverData();
			if (leftOverBytes != null)
			{
				int dataSize2 = leftOverBytes.length + dataSize;
				bytes = new byte[dataSize2];
				System.arraycopy(leftOverBytes, 0, bytes, 0, leftOverBytes.length);
				requestBuffer.position(requestBuffer.limit() - dataSize);
				requestBuffer.get(bytes, leftOverBytes.length, dataSize);
				dataEndOffset = dataSize2;
			}
			else
			{
				try
				{
					bytes = requestBuffer.array();
					offset = requestBuffer.limit() - dataSize;
					dataEndOffset = offset + dataSize;
				}
				catch (Exception e)
				{
					// buffer has no accessible backing array; copied below
				}
				if (bytes == null)
				{
					dataEndOffset = dataSize;
					bytes = new byte[dataSize];
					requestBuffer.position(requestBuffer.limit() - dataSize);
					requestBuffer.get(bytes);
					offset = 0;
				}
			}
			int dataBytesLeft = dataEndOffset - offset;
			Map partialFunctionMap = new HashMap();
			Map partialFunctions = netConnection.getPartialFunctions();
			Integer tmpId;
			for (Iterator iterator = partialFunctions.keySet().iterator(); iterator.hasNext(); functions.add(partialFunctions.get(tmpId)))
			{
				tmpId = (Integer)iterator.next();
				partialFunctionMap.put(tmpId, partialFunctions.get(tmpId));
			}

			netConnection.clearPartialFunctions();
			List reqAMFObjs = netConnection.getReqAMFObjs();
			MediaStreamMap mediaStreams = netConnection.getStreams();
			int receiveSize = netConnection.getReceiveChunkSize();
			IMediaStream mediaStreamCache = null;
			int srcCache = -1;
			AMFObj amfObjCache = null;
			int aMFObjKeyCache = -1;
			int byteContainerKey = -1;
			boolean errorPackedReceived = false;
			do
			{
				int saveOffset = offset;
				int headerLen = 0;
				switch (bytes[offset] & 0xc0)
				{
					case 0:
						headerLen = 12;
						break;

					case 64:
						headerLen = 8;
						break;

					case 128: 
						headerLen = 4;
						break;

					case 192: 
						headerLen = 1;
						break;

					default:
						String szBits = Integer.toHexString(0xff & bytes[offset]);
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith("\u000f/+p97200$m", -36 - 15) + szBits + Base64.endsWith("d* !;,>q", 6 + 94) + offset);
						if (!errorPackedReceived)
						{
							netConnection.close();
							errorPackedReceived = true;
						}
						break;
				}//switch
				int headerSize = 0;
				int aMFObjKey = bytes[offset] & 0x3f;
				if (aMFObjKey <= 1)
				{
					offset++;
					headerSize += aMFObjKey + 1;
					if (offset + headerSize > dataEndOffset)
					{
						offset = saveOffset;
						break;
					}
					aMFObjKey = 0x40 + BufferUtils.byteArrayToInt(bytes, offset, headerSize, true);
					offset += headerSize - 1;
				}
				if (aMFObjKeyCache != aMFObjKey)
				{
					amfObjCache = aMFObjKey < reqAMFObjs.size() ? (AMFObj)reqAMFObjs.get(aMFObjKey) : null;
					if (amfObjCache == null)
					{
						amfObjCache = new AMFObj(aMFObjKey, netConnection.getObjectEncoding());
						for (; reqAMFObjs.size() <= aMFObjKey; reqAMFObjs.add(null));
						reqAMFObjs.set(aMFObjKey, amfObjCache);
					}
					aMFObjKeyCache = aMFObjKey;
				}
				if (offset + headerLen + headerSize > dataEndOffset)
				{
					offset = saveOffset;
					break;
				}
				offset++;
				long msgTC = -1L;
				if (headerLen >= 4)
				{
					msgTC = BufferUtils.byteArrayToInt(bytes, offset, 3, false);
					amfObjCache.setLongTimecode(msgTC == 0xffffffL);
					offset += 3;
				}
				if (headerLen >= 8)
				{
					int mediaSize = BufferUtils.byteArrayToInt(bytes, offset, 3, false);
					offset += 3;
					amfObjCache.setSize(mediaSize);
					amfObjCache.setType(0xff & bytes[offset]);
					offset++;
				}
				if (headerLen == 12)
				{
					amfObjCache.setSrc(BufferUtils.byteArrayToInt(bytes, offset, 4, true));
					offset += 4;
				}
				if (amfObjCache.isLongTimecode())
				{
					if (offset + 4 > dataEndOffset)
					{
						offset = saveOffset;
						break;
					}
					msgTC = BufferUtils.byteArrayToLong(bytes, offset, 4, false);
					amfObjCache.setTimecode(msgTC);
					offset += 4;
				}
				int src = amfObjCache.getSrc();
				int mediaType = amfObjCache.getType();
				int dataSizeToRead = receiveSize;
				if (headerLen >= 4)
					amfObjCache.clearByteContainer();
				int mediaSizeLeftToRecv = amfObjCache.getSize() - amfObjCache.getByteContainerLevel();
				if (mediaSizeLeftToRecv < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("\r15r18:5<x*3!9g~", 33 * 15) + mediaSizeLeftToRecv);
					if (!errorPackedReceived)
					{
						netConnection.close();
						errorPackedReceived = true;
						break;
					}
					mediaSizeLeftToRecv = 0;
				}
				if (dataSizeToRead > mediaSizeLeftToRecv)
					dataSizeToRead = mediaSizeLeftToRecv;
				if (offset + dataSizeToRead > dataEndOffset)
				{
					offset = saveOffset;
					break;
				}
				if (msgTC == -1L)
					msgTC = amfObjCache.getTimecode();
				else
				if (headerLen < 12 && !amfObjCache.isLongTimecode())
					amfObjCache.setTimecode(msgTC);
				if (amfObjCache.isByteContainerEmpty())
				{
					long absInt = amfObjCache.getAbsTimecode();
					String col = "";
					if (amfObjCache.isLongTimecode())
					{
						amfObjCache.setAbsTimecodeLong(msgTC);
						col = Base64.endsWith("mmmc", 48 - 15);
					}
					else
					if (headerLen == 12)
					{
						long absInt2 = amfObjCache.getAbsTimecode();
						long absIntH = absInt2 & 0xffffffffff000000L;
						long absIntL = absInt2 & 0xffffffL;
						if (absIntH > 0L && absIntL <= 250L && msgTC >= 0xffff06L)
						{
							long newTC = absIntH + msgTC - 0x1000000L;
							amfObjCache.setAbsTimecodeLong(newTC);
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.lastIndexOf(-54 - 38, "V`wrmz~[~bmjcbVr`t,7lpw~\u007frzz`## /14&+\"pk#;(#j") + absIntH + Base64.endsWith("%uog{~1", 226 / 41) + absIntL + FileChunk.lastIndexOf(105 + 110, "w6<-a") + msgTC + FileChunk.lastIndexOf(31 * 31, "a#'.\u007f") + newTC);
							col = Base64.endsWith("6'*6!", 13 * 37);
						}
						else
						{
							amfObjCache.setAbsTimecodeShort(msgTC);
							if (absInt == 0L)
								amfObjCache.setTimecode(msgTC);
							col = FileChunk.lastIndexOf(14 - 16, "-7osv");
						}
					}
					else
					{
						amfObjCache.incAbsTimecode(msgTC);
						col = FileChunk.lastIndexOf(33 * 63, "vnb");
					}
				}
				List chunks = null;
				AMFObjChunk amfObjChunk0 = null;
				amfObjCache.addChunk(bytes, offset, dataSizeToRead);
				amfObjCache.incByteContainerLevel(dataSizeToRead);
				boolean fullChunk = amfObjCache.isByteContainerFull();
				if (fullChunk)
				{
					chunks = amfObjCache.getChunks();
					if (chunks.size() > 0)
						amfObjChunk0 = (AMFObjChunk)chunks.get(0);
					amfObjCache.clearByteContainer();
					amfObjCache.setLongTimecode(false);
				}
				boolean isData = (mediaType == 8 || mediaType == 9 || mediaType == 18 || mediaType == 15) && src > 0 && fullChunk;
				if (isData)
				{
					IMediaStream mediaStream = null;
					if (src != srcCache)
					{
						IMediaStream targetStream = ((NetConnection)netConnection).getTargetStream();
						if (targetStream != null)
							mediaStream = targetStream;
						else
							mediaStream = mediaStreams.getStream(netConnection, src);
					}
					else
					{
						mediaStream = mediaStreamCache;
					}
					if (mediaStream != null)
					{
						srcCache = src;
						int packetSize = amfObjCache.getSize();
						if (mediaType == 8)
						{
							mediaStream.setAudioSize(packetSize);
							mediaStream.setAudioTC(amfObjCache.getAbsTimecode());
							mediaStream.startAudioPacket();
							AMFObjChunk amfObjChunk;
							for (Iterator iterator1 = chunks.iterator(); iterator1.hasNext(); ((NetConnection)netConnection).incrementMediaInBytes(amfObjChunk.len))
							{
								amfObjChunk = (AMFObjChunk)iterator1.next();
								mediaStream.addAudioData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
							}

						}
						else
						if (mediaType == 9)
						{
							mediaStream.setVideoSize(packetSize);
							mediaStream.setVideoTC(amfObjCache.getAbsTimecode());
							mediaStream.startVideoPacket();
							AMFObjChunk amfObjChunk;
							for (Iterator iterator1 = chunks.iterator(); iterator1.hasNext(); ((NetConnection)netConnection).incrementMediaInBytes(amfObjChunk.len))
							{
								amfObjChunk = (AMFObjChunk)iterator1.next();
								mediaStream.addVideoData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
							}

						}
						else
						if (mediaType == 18 || mediaType == 15)
						{
							mediaStream.setDataType(mediaType);
							mediaStream.setDataSize(packetSize);
							mediaStream.setDataTC(amfObjCache.getAbsTimecode());
							mediaStream.startDataPacket();
							AMFObjChunk amfObjChunk;
							for (Iterator iterator1 = chunks.iterator(); iterator1.hasNext(); ((NetConnection)netConnection).incrementMediaInBytes(amfObjChunk.len))
							{
								amfObjChunk = (AMFObjChunk)iterator1.next();
								mediaStream.addDataData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
							}

						}
					}
					else
					{
						srcCache = -1;
					}
					mediaStreamCache = mediaStream;
				}
				if (fullChunk && mediaType != 8 && mediaType != 9)
				{
					if (mediaType == 1)
					{
						if (amfObjChunk0 != null)
						{
							int newReceiveSize = BufferUtils.byteArrayToInt(amfObjChunk0.buffer, amfObjChunk0.offset);
							if (newReceiveSize > 0)
								receiveSize = newReceiveSize;
						}
						netConnection.setReceiveChunkSize(receiveSize);
						WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.lastIndexOf(3 * 55, "vcsZline{kLxd|xG|lr\"9") + receiveSize);
					}
					else
					if (mediaType == 3)
					{
						int bytesInSinceLastAck = 0;
						if (amfObjChunk0 != null)
							bytesInSinceLastAck = BufferUtils.byteArrayToInt(amfObjChunk0.buffer, amfObjChunk0.offset);
					}
					else
					if (mediaType == 4)
					{
						int subType = 0;
						if (amfObjChunk0 != null)
							subType = BufferUtils.byteArrayToInt(amfObjChunk0.buffer, amfObjChunk0.offset, 2);
						if (subType == 3)
						{
							int streamID = 0;
							int buffLen = 0;
							if (amfObjChunk0 != null)
							{
								streamID = BufferUtils.byteArrayToInt(amfObjChunk0.buffer, amfObjChunk0.offset + 2, 4);
								buffLen = BufferUtils.byteArrayToInt(amfObjChunk0.buffer, amfObjChunk0.offset + 6, 4);
							}
							AMFDataList amfDataList = new AMFDataList();
							amfDataList.add(new AMFDataItem(Base64.endsWith("(9)\u001c*fggqPlkb", 37 * 31)));
							amfDataList.add(new AMFDataItem(0.0D));
							amfDataList.add(new AMFDataItem());
							amfDataList.add(new AMFDataItem((double)buffLen));
							byte data[] = amfDataList.serialize();
							RequestFunction function = new RequestFunction();
							function.setSize(data.length);
							function.setSrc(streamID);
							function.setType(20);
							function.setTimecode(amfObjCache.getAbsTimecode());
							function.setWmsNumber(aMFObjKey);
							function.addData(data, 0, data.length);
							List funcs = new ArrayList();
							funcs.add(function);
							NetConnectionProcessFunctions.processFunctions(netConnection, funcs);
						}
						else
						if (subType == 6)
						{
							int i = 0;
							if (amfObjChunk0 != null)
								i = BufferUtils.byteArrayToInt(amfObjChunk0.buffer, amfObjChunk0.offset + 2, 4);
							byte data[] = {
								2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 
								0, 0, 0, 7, (byte)(0xff & (i >> 24)), (byte)(0xff & (i >> 16)), (byte)(0xff & (i >> 8)), (byte)(0xff & i)
							};
							ResponseFunction function = new ResponseFunction(netConnection);
							function.addBytes(data);
							netConnection.getRespFunctions().add(function);
						}
						else
						if (subType == 7)
						{
							int responseTime = 0;
							if (amfObjChunk0 != null)
								responseTime = BufferUtils.byteArrayToInt(amfObjChunk0.buffer, amfObjChunk0.offset + 2, 4);
							netConnection.handlePingResult(responseTime, true);
						}
					}
					else
					if (mediaType == 20 || mediaType == 17 || mediaType == 18 || mediaType == 15 || mediaType == 19 || mediaType == 16)
					{
						Integer key = new Integer(aMFObjKey);
						RequestFunction function = (RequestFunction)partialFunctionMap.get(key);
						if (amfObjCache.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith("Zdpl$vo}mm*mycm{y~|3<{sc[vtuy~jv//kyd1?7-s", 41 + 119) + mediaType + Base64.endsWith("w+0 >f", 59 * 21) + amfObjCache.getSize());
							if (!errorPackedReceived)
							{
								netConnection.close();
								errorPackedReceived = true;
								break;
							}
						}
						boolean firstFeed = function == null;
						if (!firstFeed)
							firstFeed = true;
						if (firstFeed)
						{
							function = new RequestFunction();
							function.setSize(amfObjCache.getSize());
							function.setSrc(amfObjCache.getSrc());
							function.setType(mediaType);
							function.setTimecode(amfObjCache.getAbsTimecode());
							function.setWmsNumber(aMFObjKey);
							partialFunctionMap.put(key, function);
							if (amfObjCache.getSize() > 0)
								functions.add(function);
						}
						if (function != null)
						{
							AMFObjChunk amfObjChunk;
							for (Iterator iterator1 = chunks.iterator(); iterator1.hasNext(); function.addData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len))
								amfObjChunk = (AMFObjChunk)iterator1.next();

							if (fullChunk)
							{
								List funcs = new ArrayList();
								funcs.add(function);
								NetConnectionProcessFunctions.processFunctions(netConnection, funcs);
								functions.remove(function);
								partialFunctionMap.remove(key);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.lastIndexOf(5 * 63, "]is}k).,c),54!'-"));
						}
					}
				}
				offset += dataSizeToRead;
			} while (offset < dataEndOffset);
			if (offset < dataEndOffset)
				netConnection.setLeftOverData(bytes, offset, dataEndOffset - offset);
			RequestFunction function;
			for (Iterator iterator = functions.iterator(); iterator.hasNext(); function = null)
			{
				function = (RequestFunction)iterator.next();
				if (!function.isPartial())
					continue;
				netConnection.addPartialFunction(new Integer(function.getWmsNumber()), function);
				iterator.remove();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.endsWith("+.2=:srLf|qTby|oxx7.jbc}a.5", 39 - 44) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			requestBuffer.release();
		}
	}
}
