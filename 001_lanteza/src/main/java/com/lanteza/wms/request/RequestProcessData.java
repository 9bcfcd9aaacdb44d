/*
 * Reassembles RTMP-style chunked input from one client into whole messages. Each call first joins
 * bytes left over from the previous call with the new buffer, then walks chunk headers, tracking
 * per-chunk-stream-id state in the client's AMFObj list across calls. Finished audio, video and
 * data messages are pushed to the client's own media stream; control messages update the client's
 * chunk size, buffer time or ping state; command messages become RequestFunction entries in the
 * caller's list. A trailing incomplete chunk is stored on the client, with the count of payload
 * bytes it still lacks, for the next call; unfinished request functions are parked on the client
 * the same way.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window, in timecode units, on each side of the 24-bit wrap point inside which a full-header
	 * timestamp is treated as belonging to the previous wrap period rather than the current one.
	 */
	public static final long TIMEROLLOVERSLOP = 250;

	/**
	 * Logs an error, closes the client's I/O session (any exception from close is ignored) and
	 * removes the client from the vhost by id; does nothing at all if either argument is null.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", 53 * 41));
		if (vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
			{
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
				}
			}
			vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * Parses len bytes of buffer's backing array starting at pos, appending complete requests to
	 * functions. The buffer is released in the finally block, so callers must not use it
	 * afterwards; any exception is logged and swallowed.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer buffer, int pos, int len, List functions)
	{
		boolean hadError = false;

		try
		{
			// Leftover state is read and then cleared at once, so a new leftover is recorded only
			// if this call again ends on an incomplete chunk.
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissingData = client.getLeftOverMissing();
			client.clearLeftOverData();

			buffer.position(0);
			int index = pos;
			byte[] myData = buffer.array();
			int myDataLen = len;

			ContentChunk[] chunks = null;

			if (leftOverData != null)
			{
				if (leftOverMissingData > 0 && leftOverMissingData <= len)
				{
					// Missing count fits in this buffer: chunk 0 is the old fragment completed
					// with exactly the missing bytes, and chunk 1 is the rest of the buffer in
					// place. Example: 5 leftover bytes, 3 missing, len 10 gives an 8-byte chunk 0
					// and chunk 1 starting at pos+3 and ending at pos+10.
					chunks = new ContentChunk[(leftOverMissingData < len) ? 2 : 1];
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = leftOverMissingData + leftOverData.length;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, index, chunks[0].myData, leftOverData.length, leftOverMissingData);
					
					if(chunks.length>1)
					{
						chunks[1] = new ContentChunk();
						// myDataLen holds the end offset in the array, not a length, because index
						// is an absolute position within the shared array.
						chunks[1].myDataLen = index + len;
						chunks[1].myData = myData;
						chunks[1].index = index + leftOverMissingData;
					}
				}
				else
				{
					// Missing count unknown (zero, e.g. an incomplete header) or larger than this
					// buffer: all leftover and all new bytes are joined into one copy and reparsed
					// from its start.
					chunks = new ContentChunk[1];
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = leftOverData.length + len;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, index, chunks[0].myData, leftOverData.length, len);
				}
			}
			else
			{
				chunks = new ContentChunk[1];
				chunks[0] = new ContentChunk();
				chunks[0].myDataLen = index + len;
				chunks[0].myData = myData;
				chunks[0].index = index;
			}


			// Request functions left partial by the previous call are put back into functions and
			// into a local map keyed by chunk stream id, so later chunks for the same id can find
			// them; the client's copy is cleared and rebuilt at the end.
			Map newPartialFunctions = new HashMap();
			Map partialFunctions = client.getPartialFunctions();
			Iterator partialIter = partialFunctions.keySet().iterator();
			while (partialIter.hasNext())
			{
				Integer wmsNumber = (Integer) partialIter.next();
				newPartialFunctions.put(wmsNumber, partialFunctions.get(wmsNumber));
				functions.add(partialFunctions.get(wmsNumber));
			}
			client.clearPartialFunctions();

			List reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInst = client.getAppInstance();

			MediaStreamMap streams = null;
			if (appInst != null)
			{
				streams = appInst.getStreams();
			}
			// Local copy, so a Set Chunk Size message takes effect for the chunks that follow it
			// within this same call.
			int receiveChunkSize = client.getReceiveChunkSize();

			IMediaStream stream = null;
			// lastSrc and lastObjId cache the previous stream and chunk-stream lookup, so
			// consecutive chunks with the same ids skip the lookups.
			int lastSrc = -1;

			AMFObj amfObj = null;
			int lastObjId = -1;
			int it = -1;

			for (int i = 0; i < chunks.length; i++)
			{
				index = chunks[i].index;
				myData = chunks[i].myData;
				myDataLen = chunks[i].myDataLen;

				int partialHeaderSize;
				do
				{
					int startIndex = index;
					partialHeaderSize = 0;
					// read channel and format
					int headerByteLen = 1;
					// Only the top two bits are kept, giving header lengths 12, 8, 4 or 1.
					// Example: first byte 0x43 gives 0x40, an 8-byte header, with chunk stream id
					// 0x43 & 0x3F = 3.
					int headerType = (myData[index] & 0xC0);
					switch (headerType)
					{
						case 0: // 00
							headerByteLen = 12;
							break;
						case 0x40: // 01
							headerByteLen = 8;
							break;
						case 0x80: // 10
							headerByteLen = 4;
							break;
						case 0xC0: // 11
							headerByteLen = 1;
							break;
						default:
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.endsWith("", 723 / 221);
							String desc = "";
							if (startIndex >= 0)
							{
								int dumpLen = 128;
								if (dumpLen > myDataLen - startIndex)
									dumpLen = myDataLen - startIndex;
								if (dumpLen > 0)
									desc = BufferUtils.encodeHexString(myData, startIndex, dumpLen);
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", -44 - -23) + client.getClientId() + "" + flashVer + FileChunk.lastIndexOf(13 - -59, "") + (myData[index] & 0xC0) + FileChunk.lastIndexOf(3 * 51, "") + desc);
							if (hadError == false)
								hadError = true;
							disconnectClient(vhost, client);
							break;
						}
					}

					int objectIdByteLen = 0;
					int objectId = myData[index] & 0x3F;
					// Example: low bits 0 and next byte 10 give id 74; low bits 1 read two bytes.
					// index ends on the last id byte, so the index++ below steps past it exactly
					// as it steps past a one-byte id.
					if (objectId <= 1) // ids 0 and 1 mean the id follows in one or two more bytes, offset by 64
					{
						index++;
						objectIdByteLen += objectId + 1;
						if (index + objectIdByteLen > myDataLen)
						{
							// Not enough bytes for the id: rewind to the chunk start so the whole
							// chunk is saved as leftover.
							index = startIndex;
							break;
						}
						objectId = 64 + BufferUtils.byteArrayToInt(myData, index, objectIdByteLen, true);
						index += (objectIdByteLen - 1);
					}

					if (lastObjId != objectId)
					{
						// reqAMFObjs is indexed by chunk stream id and persists on the client; it
						// is padded with nulls so set() can place a new id anywhere.
						amfObj = (objectId < reqAMFObjs.size()) ? (AMFObj) reqAMFObjs.get(objectId) : null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(objectId, client.getObjectEncoding());
							while (reqAMFObjs.size() <= objectId)
								reqAMFObjs.add(null);
							reqAMFObjs.set(objectId, amfObj);
						}
						lastObjId = objectId;
					}

					if (index + headerByteLen + objectIdByteLen > myDataLen)
					{
						index = startIndex;
						break;
					}

					index++;
					long timecode = -1;
					// Headers of 4 bytes and more carry a 3-byte timecode; the value 0xFFFFFF
					// marks a 4-byte extended timecode after the header.
					if (headerByteLen >= 4)
					{
						timecode = BufferUtils.byteArrayToInt(myData, index, 3, false);
						amfObj.setLongTimecode(timecode == 0xFFFFFFL);
						index += 3;
					}
					// Headers of 8 bytes and more carry message size and type; shorter headers
					// reuse the values stored on amfObj from earlier chunks of this id.
					if (headerByteLen >= 8)
					{
						int objectSize = BufferUtils.byteArrayToInt(myData, index, 3, false); // size of whole message
						index += 3;
						amfObj.setSize(objectSize);
						amfObj.setType(0xFF & myData[index]);
						index++;
					}
					if (headerByteLen == 12)
					{
						amfObj.setSrc(BufferUtils.byteArrayToInt(myData, index, 4, true)); // source/stream id - little endian
						index += 4;
					}
					if(amfObj.isLongTimecode())
					{
						if (index + 4 > myDataLen)
						{
							index = startIndex;
							break;
						}
						timecode = BufferUtils.byteArrayToLong(myData, index, 4, false);
						index += 4;
					}
					int objectSrc = amfObj.getSrc();
					int objectType = amfObj.getType();

					int chunkLen = receiveChunkSize;

					// Each header with a timecode starts a new message, so bytes already gathered
					// for this id are discarded.
					if (headerByteLen >= 4)
						amfObj.clearByteContainer();
					// Example: size 300 with 256 bytes gathered leaves 44, so chunkLen becomes
					// min(receiveChunkSize, 44).
					int remainingBytes = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (remainingBytes < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = FileChunk.lastIndexOf(27 * 49, "");
						String desc = "";
						if (startIndex >= 0)
						{
							int dumpLen = 128;
							if (dumpLen > myDataLen - startIndex)
								dumpLen = myDataLen - startIndex;
							if (dumpLen > 0)
								desc = BufferUtils.encodeHexString(myData, startIndex, dumpLen);
						}

						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.lastIndexOf(49 * 23, "") + client.getClientId() + "" + flashVer + FileChunk.lastIndexOf(49 * 31, "") + headerByteLen + "" + amfObj.getByteContainerLevel() + "" + desc);
						if (hadError == false)
							hadError = true;
						disconnectClient(vhost, client);
						remainingBytes = 0;
					}

					if (chunkLen > remainingBytes)
						chunkLen = remainingBytes;

					if (index + chunkLen > myDataLen)
					{
						// Records how many payload bytes are missing. Example: chunkLen 128 with
						// 100 bytes available gives 28; the next call then completes this chunk
						// from exactly 28 new bytes.
						partialHeaderSize = chunkLen - (myDataLen - index);
						index = startIndex;
						break;
					}

					// A 1-byte header has no timecode, so the stored value is reused; 4- and
					// 8-byte headers store theirs as the new delta.
					if (timecode == -1)
					{
						timecode = amfObj.getTimecode();
					}
					else if (headerByteLen < 12 && !amfObj.isLongTimecode())
					{
						amfObj.setTimecode(timecode);
					}

					// a new message starts here: update the absolute timecode
					if (amfObj.isByteContainerEmpty())
					{
						long last_abstimecode = amfObj.getAbsTimecode();
						String timecodeMode = "";

						if(amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(timecode);
							timecodeMode = FileChunk.lastIndexOf(25 + 50, "");
						}
						else if (headerByteLen == 12)
						{
							// Splits the previous absolute timecode into its bits above 24 and its
							// low 24 bits to detect a stamp sent just before a 24-bit wrap.
							long lastLongAbsTimecode = amfObj.getAbsTimecode();
							long currAbsTimeCode = lastLongAbsTimecode & 0xFFFFFFL;
							lastLongAbsTimecode &= 0xFFFFFFFFFF000000L;

							if( lastLongAbsTimecode>0 && 
								currAbsTimeCode <= RequestProcessData.TIMEROLLOVERSLOP && 
								timecode > 0xFFFFFFL-RequestProcessData.TIMEROLLOVERSLOP)
							{
								// Example: previous 0x2000010 (upper 0x2000000, low 16) and new
								// 0xFFFFF0 give 0x2000000 - 0x1000000 + 0xFFFFF0 = 0x1FFFFF0,
								// staying in the previous period instead of jumping back.
								long setTimeCode = lastLongAbsTimecode - 0x1000000L + timecode;
								amfObj.setAbsTimecodeLong(setTimeCode);

								timecodeMode = Base64.endsWith("", 107 + 27);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.endsWith("", 14 - -41)+lastLongAbsTimecode+FileChunk.lastIndexOf(15 * 13, "")+currAbsTimeCode+Base64.endsWith("", 27 * 41)+timecode+Base64.endsWith("", 1130 / 179)+setTimeCode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(timecode);
								if (last_abstimecode == 0)
									amfObj.setTimecode(timecode);
								timecodeMode = Base64.endsWith("", 62 + 32);
							}
						}
						else
						{
							// Delta headers add to the running time. Example: abs 1000 and delta
							// 40 give 1040; a 1-byte header on a new message reapplies the stored
							// delta.
							amfObj.incAbsTimecode(timecode);
							timecodeMode = Base64.endsWith("", 23 * 59);
						}
					}

					List chunks2 = null;
					// Per-client counter stamped on each AMFObj so the stall check below can tell
					// which ids were touched recently.
					long lastReqChunkCounter = client.incAndGetLastReqChunkCounter();
					AMFObjChunk lastChunk = null;

					amfObj.addChunk(myData, index, chunkLen);
					amfObj.incByteContainerLevel(chunkLen);
					amfObj.setChunkCounter(lastReqChunkCounter);

					// Once the stated size is reached the gathered chunks are taken and the id is
					// reset for its next message; lastChunk is the first gathered piece, where
					// control message fields start.
					boolean readyForProcessing = amfObj.isByteContainerFull();
					if (readyForProcessing == true)
					{
						chunks2 = amfObj.getChunks();
						if (chunks2.size() > 0)
							lastChunk = (AMFObjChunk) chunks2.get(0);
						else
							lastChunk = null;

						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}


					// Every 100th chunk, sums the bytes held by ids above 63 with unfinished
					// messages that did not receive this chunk; the client is disconnected if that
					// exceeds a positive limit.
					if ((lastReqChunkCounter % 100) == 0)
					{
						long totalPendingRead = 0;
						long maxChunkCounter = 0;
						long maxPendingRead = 0;
						Iterator reqAMFObjsIter = reqAMFObjs.iterator();
						while (reqAMFObjsIter.hasNext())
						{
							AMFObj curamfObj = (AMFObj) reqAMFObjsIter.next();
							if (curamfObj == null)
								continue;
							long pendingRead = curamfObj.getByteContainerLevel();
							if (pendingRead <= 0)
								continue;
							totalPendingRead += pendingRead;

							if (curamfObj.getChunkCounter() == lastReqChunkCounter)
								continue;

							if (curamfObj.getId() > 63)
							{
								long diffChunkCounter = lastReqChunkCounter - curamfObj.getChunkCounter();
								if (diffChunkCounter > maxChunkCounter)
									maxChunkCounter = diffChunkCounter;
								maxPendingRead += pendingRead;
							}
						}

						long readLimit = client.getMaximumPendingReadBytes();

						if (readLimit > 0 && maxPendingRead > readLimit)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.endsWith("", -58 - 51);
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.lastIndexOf(924 / 201, "") + client.getClientId() + "" + flashVer + Base64.endsWith("", 19 * 3) + objectType + Base64.endsWith("", -14 - -46) + amfObj.getSize() + FileChunk.lastIndexOf(99 + 105, "") + maxPendingRead + "" + readLimit);
							disconnectClient(vhost, client);
						}
					}

					if (readyForProcessing)
					{
						if ((objectType == 8) || (objectType == 9) || (objectType == 18) || (objectType == 15)) // audio (8), video (9), data (18), flex datax (15)
						{
							// Media is forwarded only for a nonzero stream id and only to a stream
							// owned by this same client; other cases reset the lookup cache.
							if (objectSrc > 0)
							{
								if (objectSrc != lastSrc)
									stream = streams.getStream(client, objectSrc);
								if (stream != null)
								{
									IClient streamClient = stream.getClient();
									if ((streamClient != null) && (streamClient.getClientId() != client.getClientId()))
										stream = null;
								}
								if (stream != null)
								{
									lastSrc = objectSrc;
									int objectSize = amfObj.getSize();
									if (objectType == 8)
									{
										stream.setAudioSize(objectSize);
										stream.setAudioTC(amfObj.getAbsTimecode());
										stream.setHeaderSize(headerByteLen);
										stream.startAudioPacket();

										Iterator chunksIter = chunks2.iterator();
										while (chunksIter.hasNext())
										{
											AMFObjChunk amfObjChunk = (AMFObjChunk) chunksIter.next();
											stream.addAudioData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
										}
									}
									else if (objectType == 9)
									{
										stream.setVideoSize(objectSize);
										stream.setVideoTC(amfObj.getAbsTimecode());
										stream.setHeaderSize(headerByteLen);
										stream.startVideoPacket();

										Iterator chunksIter = chunks2.iterator();
										while (chunksIter.hasNext())
										{
											AMFObjChunk amfObjChunk = (AMFObjChunk) chunksIter.next();
											stream.addVideoData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
										}
									}
									else if ((objectType == 18) || (objectType == 15))
									{
										stream.setDataType(objectType);
										stream.setDataSize(objectSize);
										stream.setDataTC(amfObj.getAbsTimecode());
										stream.setHeaderSize(headerByteLen);
										stream.startDataPacket();

										Iterator chunksIter = chunks2.iterator();
										while (chunksIter.hasNext())
										{
											AMFObjChunk amfObjChunk = (AMFObjChunk) chunksIter.next();
											stream.addDataData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
										}
									}

									// add 1 extra byte for each received chunk
									int bytesIn = objectSize + headerByteLen + objectSize / receiveChunkSize;
									client.incrementMediaInBytes(bytesIn);
									stream.incrementMediaInBytes(bytesIn);
								}
								else
								{
									lastSrc = -1;
								}
							}
						}

						// Data messages (18 and 15) also reach this branch, so besides the stream
						// they produce a request function below.
						if ((objectType != 8) && (objectType != 9))
						{
							if (objectType == 1) // Set Chunk Size
							{
								// Updates both the local size for the rest of this buffer and the
								// client's stored size for later calls.
								if (lastChunk != null)
									receiveChunkSize = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset);
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (objectType == 3) // Acknowledgment, bytes received since last ack 
							{
								int bytesInSinceLastAck = 0;
								if (lastChunk != null)
									bytesInSinceLastAck = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset);
							}
							else if (objectType == 4) // User Control Message (type=4)
							{
								int amfObjSubtype = 0;
								if (lastChunk != null)
									amfObjSubtype = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset, 2);
								// Subtype 3 carries a stream id and buffer length; stream 0 sets
								// the client's buffer time, any other is turned into a synthetic
								// type-0x14 invoke for that stream.
								if (amfObjSubtype == 0x03)
								{
									int streamID = 0;
									int buffLen = 0;
									if (lastChunk != null)
									{
										streamID = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset + 2, 4);
										buffLen = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset + 6, 4);
									}
									if (streamID == 0) // bufferTime
									{
										client.setBufferTime(buffLen);
									}
									else
									{
										// pass the stream's buffer length on as an invoke request
										AMFDataList list = new AMFDataList();
										list.add(new AMFDataItem(FileChunk.lastIndexOf(981 / 254, "")));
										list.add(new AMFDataItem(0.0));
										list.add(new AMFDataItem());
										list.add(new AMFDataItem((double) buffLen));
										byte[] data = list.serialize();
										RequestFunction requestFunction = new RequestFunction();
										requestFunction.setSize(data.length);
										requestFunction.setSrc(streamID);
										requestFunction.setType(0x14);
										requestFunction.setTimecode(amfObj.getAbsTimecode());
										requestFunction.setWmsNumber(objectId);
										requestFunction.addData(data, 0, data.length);
										functions.add(requestFunction);
									}
								}
								else if (amfObjSubtype == 0x06)
								{
									int timestamp = 0;
									if (lastChunk != null)
										timestamp = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset + 2, 4);
									byte[] data = new byte[] {}; // dummy data, don't care;
									ResponseFunction fnct = new ResponseFunction(client);
									fnct.addBytes(data);
									client.getRespFunctions().add(fnct);
								}
								else if (amfObjSubtype == 0x07)
								{
									int timestamp = 0;
									if (lastChunk != null)
										timestamp = BufferUtils.byteArrayToInt(lastChunk.buffer, lastChunk.offset + 2, 4);
									
									client.handlePingResult(timestamp, true);
								}
							}
							else if ((objectType == 0x11) || (objectType == 0x14) || (objectType == 0x12) || (objectType == 0x0F) || (objectType == 0x13) || (objectType == 0x10))
							{

								Integer wmsNumber = Integer.valueOf(objectId);
								RequestFunction requestFunction = (RequestFunction) newPartialFunctions.get(wmsNumber);

								// A completed command with no size is logged with a hex dump of
								// its first piece and the client is disconnected.
								if (amfObj.getSize() <= 0)
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = Base64.endsWith("", 490 / 96);
									String desc = "";
									int dumpLen = 0;
									if (startIndex >= 0)
									{
										if (lastChunk != null)
										{
											desc = BufferUtils.encodeHexString(lastChunk.buffer, lastChunk.offset, lastChunk.len);
										}
									}

									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.lastIndexOf(25 * 57, "") + client.getClientId() + "" + flashVer + FileChunk.lastIndexOf(893 / 147, "") + objectType + Base64.endsWith("", 92 + 118) + amfObj.getSize() + "" + desc);
									if (hadError == false)
										hadError = true;
									disconnectClient(vhost, client);
								}

								boolean newRequest = requestFunction == null;
								if (newRequest == false)
									newRequest = true;

								if (newRequest)
								{
									requestFunction = new RequestFunction();
									requestFunction.setSize(amfObj.getSize());
									requestFunction.setSrc(amfObj.getSrc());
									requestFunction.setType(objectType);
									requestFunction.setTimecode(amfObj.getAbsTimecode());
									requestFunction.setWmsNumber(objectId);
									requestFunction.setHeaderSize(headerByteLen);
									newPartialFunctions.put(wmsNumber, requestFunction);

									// ignore empty requestFunction
									if(amfObj.getSize()>0)
										functions.add(requestFunction);
								}

								if (requestFunction == null)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.endsWith("", 8 - 32));
									if (hadError == false)
										hadError = true;
								}
								
								/*
								 * Invoke: adding chunk object to current invoke 
								 */
								if(requestFunction!=null)
								{

									Iterator iter = chunks2.iterator();
									while(iter.hasNext())
									{
										AMFObjChunk chunk = (AMFObjChunk)iter.next();
										requestFunction.addData(chunk.buffer, chunk.offset, chunk.len);
									}

									// A finished message leaves the partial map so the next
									// message on this id gets a new function.
									if(readyForProcessing) 
									{
										newPartialFunctions.remove(wmsNumber);
									}
								}
							}
						}
					}

					// Skips the payload just consumed; the loop then reads the next header while
					// bytes remain.
					index += chunkLen;

				}
				while (index < myDataLen);

				// index is below the end only after an early break, where it was rewound to the
				// start of the incomplete chunk.
				if (index < myDataLen)
					client.setLeftOverData(myData, index, myDataLen - index, partialHeaderSize);
			}

			// Functions still partial are moved back to the client by chunk stream id and dropped
			// from the caller's list, so only complete ones are returned.
			Iterator notPartialIter = functions.iterator();
			while (notPartialIter.hasNext())
			{
				RequestFunction requestFunction = (RequestFunction) notPartialIter.next();
				if (requestFunction.isPartial())
				{
					Integer wmsNumber = Integer.valueOf(requestFunction.getWmsNumber());
					client.addPartialFunction(wmsNumber, requestFunction);
					notPartialIter.remove();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.lastIndexOf(632 / 130, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			buffer.release();
		}

	}

	/**
	 * One span of bytes to parse: index is the start offset and myDataLen the end offset within
	 * myData, which may be the caller's array itself.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
