/*
 * Carries out the stream commands a connected client sends. These cover reserving, resetting and
 * removing slots in the application instance's MediaStreamMap; publishing, playing, switching and
 * stopping streams; pause, seek and buffer control; and a set of query and subscription calls.
 * Each handler receives the client, the RequestFunction whose getSrc() names the stream slot the
 * command targets, and an AMFDataList whose command arguments are read from index 3 onward.
 * Handlers fetch the stream from the map, change it while holding that stream's monitor, and reply
 * either through sendResult or by adding ResponseFunction status messages to the client's
 * ResponseFunctions queue. play and play2 only parse arguments and then route on a numeric type to
 * playStream, switchStream or stopStream, which share one permission check through
 * IMediaStream.getAccess.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Every handler except getStreamBitrate is static, and the class declares no fields, so all state
 * lives in the client, the stream map and the streams themselves.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Reserves a new stream slot for the client and replies with its index. The index comes from
	 * getNextStreamIndex, and the map is then asked for the stream at that index with the creation
	 * flag set. The index is stored as the client's last stream id so getLastStreamId can return
	 * it later.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap map = getAppInstance(client).getStreams();
		int nStreamID = map.getNextStreamIndex(client);
		// The three-argument form with true is used here and in initStream, the two places that
		// obtain a stream for a slot being set up; every other lookup in this class uses a shorter
		// form.
		IMediaStream stream = map.getStream(client, nStreamID, true);
		if (stream != null)
		{
			if(client.isConnected())
			{
				// The log entry combines the client's stream type with the new index. It is
				// written only when a stream was returned and the client is still connected.
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(-25 - 20, ""), "", 200,FileChunk.lastIndexOf(151 / 33, "")+client.getStreamType()+Base64.endsWith("", 57 + 27)+nStreamID);		
			}
		}
		((Client)client).setLastStreamId(nStreamID);
		// The id is stored and sent back even when the map returned no stream, so the caller
		// receives an index in every case.
		sendResult(client,params,nStreamID);
	}
	
	/**
	 * Resets a slot whose id the caller chooses: any stream already there is closed and removed,
	 * then a stream is obtained again for the same id and recorded as the client's last stream id.
	 * Unlike createStream, no reply is sent.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap map = getAppInstance(client).getStreams();
		int streamId = 0;
		// The id is read only from a numeric fourth argument; a missing or non-numeric argument
		// leaves it at 0, which the check below treats as no request at all.
		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// AMF numbers arrive as Double and the cast truncates toward zero, so 3.0 and 3.9
				// both select slot 3, while 0.5 becomes 0 and is ignored.
				streamId = (int)((Double)data.getValue()).doubleValue();
			}
		}		
		// Ids of zero or below are never reset, so in that case the method does nothing.
		if (streamId>0)
		{
			// The old stream is closed through the client before it leaves the map, so the slot is
			// refilled rather than left holding a stream that was never closed.
			IMediaStream stream = map.getStream(client,streamId);	
			if(stream!=null)
			{
				((Client)client).closeOpenStream(stream);
				map.removeStream(client, streamId);
			}
			
			// The lookup is repeated with the creation flag set; the last stream id is updated
			// only if this returns a stream.
			stream = map.getStream(client, streamId, true);
			if (stream != null)
			{
				if(client.isConnected())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(15 * 35, ""), "", 200,FileChunk.lastIndexOf(41 - 48, "")+client.getStreamType()+FileChunk.lastIndexOf(24 - -33, "")+streamId);				
				}
				((Client)client).setLastStreamId(streamId);
			}
		}			
	}	
	
	/**
	 * Frees a published name so it can be published again. The name comes from the fourth
	 * argument. If a stream in the map holds that name and has an owning client, that client
	 * closes the stream; otherwise the name is cleared from the map directly.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = Base64.endsWith("", 56 - -4);
		String streamQueryStr = "";
		String streamExt = Base64.endsWith("", 31 * 35);
		// With fewer than four arguments nothing is looked up or released.
		if (params.size() >= 4)
		{
			streamName = ModuleCore.getParamString(params, 3);
			
			MediaStreamMap map = getAppInstance(client).getStreams();
				
			if (streamName != null)
			{

				// decodeStreamExtension returns a two-element array: index 0 replaces the name and
				// index 1 the extension, with streamExt supplied as the fallback extension.
				String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = streamInfo[0];
				streamExt = streamInfo[1];

				// When the name fails the hasQueryInName test and qPos is not negative, the text
				// after qPos becomes the query string and the text before it becomes the bare
				// name. The same split recurs in publish, play, play2 and the FC handlers, among
				// others.
				boolean hasQueryInName = streamName.indexOf(FileChunk.lastIndexOf(42 + 64, "")) >= 0;
				int qPos = streamName.indexOf("");
				if (hasQueryInName == false && qPos >= 0)
				{
					streamQueryStr = streamName.substring(qPos + 1);
					streamName = streamName.substring(0, qPos);
				}
			}

			boolean clearPublishedName = true;
			// The lookup is by name alone, not by this client, so a stream published by another
			// client under the same name is found and closed too.
			IMediaStream stream = map.getStream(streamName);
			if (stream != null)
			{
				IClient oclient = stream.getClient();
				if (oclient != null)
				{						
					// Closing goes through the stream's owning client, which may differ from the
					// caller; an exception is logged and swallowed so the method still finishes.
					try
					{
						((Client)oclient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(FileChunk.lastIndexOf(15 * 17, "") + streamName + Base64.endsWith("", 13 * 37) + e.toString());
					}
					// Once an owner is found, the name is not cleared here, even if closing
					// failed.
					clearPublishedName = false;
				}
			}

			if (clearPublishedName)
			{
				// Reached when no stream holds the name or that stream has no client, so only the
				// map's record of the name is cleared.
				map.clearStreamName(streamName);
			}
		}
	}
	
	/**
	 * Returns the id stored on the client through setLastStreamId, which createStream and
	 * initStream call.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client,params,((Client)client).getLastStreamId());
	}
	
	/**
	 * Closes and removes the stream at the id given as the fourth argument, using the same numeric
	 * parsing and truncation as initStream. Ids of zero or below are ignored, and no reply is
	 * sent.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap map = getAppInstance(client).getStreams();
		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				streamId = (int)((Double)data.getValue()).doubleValue();
			}
		}		
		if(streamId>0)
		{
			IMediaStream stream = map.getStream(client,streamId);	
			
			((Client)client).closeOpenStream(stream);
			map.removeStream(client, streamId);
		}
	}

	/**
	 * Starts publishing on the stream addressed by the request's source id, or closes it. A usable
	 * name leads to a permission check and then a granted or refused status message. When granted,
	 * the stream is also configured and started. A missing name, or one of two reserved values,
	 * instead closes the client's stream in that slot.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		MediaStreamMap map = getAppInstance(client).getStreams();

		double id = client.getClientId();
		String streamName = null;
		String streamQueryStr = "";
		String streamExt = Base64.endsWith("", -18 - -32);

		// The source id names the stream slot the publish command was sent on; both the stream
		// lookup and every status reply are tied to it.
		int src = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				String dataString = (String)data.getValue();
				if (dataString != null)
				{
					dataString = dataString.trim();

					// After trimming, either of two reserved values, compared case-insensitively,
					// is turned into null. That routes the call to the close branch at the end,
					// just like a missing or non-string name.
					if (dataString.equalsIgnoreCase(Base64.endsWith("", 105 - 4)) || dataString.equalsIgnoreCase(FileChunk.lastIndexOf(43 * 17, "")))
					{
						dataString = null;
					}
				}

				streamName = dataString;
			}
		}

		if (streamName != null)
		{
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamInfo[0];
			streamExt = streamInfo[1];

			
			boolean hasQueryInName = streamName.indexOf(FileChunk.lastIndexOf(753 / 224, "")) >= 0;
			int qPos = streamName.indexOf("");
			if (hasQueryInName == false && qPos >= 0)
			{
				streamQueryStr = streamName.substring(qPos + 1);
				streamName = streamName.substring(0, qPos);
			}

			boolean allowPublish = false;			
			boolean record = false;

			IMediaStream stream = map.getStream(client, src);

			// append starts from the stream's current setting and can only be switched on by the
			// mode argument below, never off.
			boolean append = (stream == null) ? false : stream.isAppend();

			if (params.size() >= 5)
			{
				AMFData data = params.get(4);
				if (data.getType() == AMFData.DATA_TYPE_STRING)
				{
					String dataStr = (String)data.getValue();
					// The mode string is split on a separator and only its first token is
					// compared. Two values switch recording on and a third switches append on. Any
					// other token leaves record false and append at its starting value.
					String[] type2 = dataStr.split(Base64.endsWith("", 20 + 95));
					if (type2.length > 0)
					{
						if (type2[0].compareToIgnoreCase(Base64.endsWith("", -83 + 99)) == 0 || type2[0].compareToIgnoreCase(Base64.endsWith("", 133 / 44)) == 0)
							record = true;

						if (type2[0].compareToIgnoreCase(FileChunk.lastIndexOf(101 + 102, "")) == 0)
							append = true;
					}
				}
			}

			if (stream != null)
			{
				// Status building and all stream changes happen under the stream's monitor, so
				// they do not interleave with the other handlers here that lock the same stream.
				synchronized(stream)
				{
					// getAccess returns a flag array; publishing uses index 1, while switchStream,
					// stopStream and playStream read index 0.
					boolean[] access = stream.getAccess(client,streamName);
					allowPublish = access[1];
	
					AMFDataObj streamStatus = null;
										
					// The status message is addressed to the stream's owning client with the
					// stream's own response object, and setSrc ties it to the same slot id the
					// request came on.
					ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					resp.createDefaultMessage(FileChunk.lastIndexOf(27 * 7, ""), 0.0);
					resp.setSrc(src);
	
					if (allowPublish)
					{
						streamStatus = null;
	
						streamStatus = new AMFDataObj();
						// The status body has four entries: two fixed values, a description that
						// embeds the stream name, and the numeric client id. The refusal branch
						// below builds the same four-entry shape with different fixed values.
						streamStatus.put(FileChunk.lastIndexOf(1199 / 188, ""), new AMFDataItem(FileChunk.lastIndexOf(748 / 163, "")));
						streamStatus.put(Base64.endsWith("", 59 * 11), new AMFDataItem(FileChunk.lastIndexOf(14 + 99, "")));
						streamStatus.put(FileChunk.lastIndexOf(55 * 43, ""), new AMFDataItem(FileChunk.lastIndexOf(-45 - 32, "")+streamName+""));
						streamStatus.put(FileChunk.lastIndexOf(35 - 20, ""), new AMFDataItem(id));						
						resp.addBody(streamStatus);		

						// An empty payload marked with doBreak is queued here. The status message
						// is added to respFuncs only after this branch, so the payload precedes it
						// in the queue.
						byte data[] = {};
						
						ResponseFunction crResp = new ResponseFunction(client);
						crResp.addBytes(data);
						crResp.doBreak = true;
						respFuncs.add(crResp);

						// Flags the stream for its publish-stop log event; it is set only when
						// publishing is granted.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
	
						streamStatus = null;
						
						streamStatus = new AMFDataObj();
						streamStatus.put(FileChunk.lastIndexOf(42 - -28, ""), new AMFDataItem(FileChunk.lastIndexOf(313 / 46, "")));
						streamStatus.put(FileChunk.lastIndexOf(127 - 95, ""), new AMFDataItem(FileChunk.lastIndexOf(3 + 113, "")));
						streamStatus.put(FileChunk.lastIndexOf(77 + 34, ""), new AMFDataItem(Base64.endsWith("", -38 - 42)+streamName+""));
						streamStatus.put(Base64.endsWith("", -14 - 45), new AMFDataItem(id));
						resp.addBody(streamStatus);
					}
					
					// Queued in both branches, so each named publish on an existing stream yields
					// one granted-or-refused status.
					respFuncs.add(resp);
	
					// Stream state changes only after the status is queued, and only on success.
					// Open, record, append, name, extension and query string are all set before
					// the stream is registered with the client and started.
					if (allowPublish)
					{
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(streamQueryStr);
	
						((Client)client).addPublishStreams(stream);
						
						if (allowPublish)
						{
							// Recording adds a second status message built the same way, plus the
							// record-stop log flag. Without recording, the map is told about the
							// new publisher through notifyPlayPublish instead.
							if (record)
							{
								resp = new ResponseFunction(stream.getClient(),
										stream.getRespAMFDataObj());
								resp.createDefaultMessage(
										Base64.endsWith("", 7 * 31), 0.0);
								resp.setSrc(src);
	
								streamStatus = null;
								
								streamStatus = new AMFDataObj();
								streamStatus.put(Base64.endsWith("", 42 - -52), new AMFDataItem(Base64.endsWith("", 27 * 43)));
								streamStatus.put(Base64.endsWith("", 35 - 32), new AMFDataItem(FileChunk.lastIndexOf(-47 - -8, "")));
								streamStatus.put(Base64.endsWith("", -54 - -8), new AMFDataItem(FileChunk.lastIndexOf(729 / 189, "")+streamName+""));
								streamStatus.put(Base64.endsWith("", -48 - 27), new AMFDataItem(id));
								
								resp.addBody(streamStatus);
								respFuncs.add(resp);
	
								stream.setSendRecordStopLogEvent(true);
							}
							else
								map.notifyPlayPublish(stream);
						}					
						
						// startPublishing comes after every setter so the stream starts with its
						// final name and flags; the log calls and notifyActionPublish follow it.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", -49 - -52), "", 200, streamName);
						// A second log entry is written only when recording, in addition to the
						// publish entry logged with code 200.
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(95 + 72, ""), "", 200, streamName);				
	
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// A refusal is logged with code 401, and no stream state is changed.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(
								null, stream, Base64.endsWith("", 858 / 230),
								"", 401, streamName);
					}
				}
			}
		}
		else
		{
			// With no usable name, the client's stream in this slot, if any, is closed and nothing
			// is queued.
			IMediaStream stream = map.getStream(client, src);
			if (stream != null)
				((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Accepts the command without changing anything or sending a reply.
	 */
	public static void setBandwidthLimit(IClient client,
			RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Hands a switch request to the stream when getAccess allows it. Otherwise it queues a refusal
	 * status for the stream's owning client and logs code 401. It is reached only with type 12 or
	 * 13.
	 */
	private static void switchStream(IClient client, IMediaStream stream,
			String name, String altName, String streamExt,
			String streamQueryStr, double start, double len, int type)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();

		double id = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null)
		{
			synchronized (stream)
			{											
				// Index 0 of the access flags governs switching, stopping and playing alike.
				boolean[] access = stream.getAccess(client, name);
				boolean allowSwitch = access[0];

				if (allowSwitch)
				{
					// All arguments, including the type value that selected this method, are
					// passed to switchName unchanged.
					stream.switchName(name, altName, streamExt, streamQueryStr, start, len, type);					
				}
				else
				{
					// The refusal goes to the stream's owning client, and its slot comes from
					// stream.getSrc() rather than from a request object, which this method does
					// not receive.
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.lastIndexOf(901 / 215, ""),	0.0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj streamStatus = null;

					streamStatus = new AMFDataObj();
					streamStatus.put(Base64.endsWith("", 150 / 45), new AMFDataItem(FileChunk.lastIndexOf(29 - 24, "")));
					streamStatus.put(Base64.endsWith("", 39 * 35), new AMFDataItem(FileChunk.lastIndexOf(-34 + 50, "")));
					streamStatus.put(FileChunk.lastIndexOf(33 - 18, ""), new AMFDataItem(FileChunk.lastIndexOf(271 / 75, "") + name + ""));
					streamStatus.put(Base64.endsWith("", 43 * 11), new AMFDataItem(id));
					respFunc.addBody(streamStatus);

					respFuncs.add(respFunc);					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(38 - -50, ""), "", 401, name);
				}
			}			
		}
	}

	/**
	 * Same shape as switchStream, but a permitted request is handed to stopName; it is reached
	 * only with type 10.
	 */
	private static void stopStream(IClient client, IMediaStream stream,
			String name, String altName, String streamExt,
			String streamQueryStr, double start, double len, int type)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double id = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null)
		{
			synchronized (stream)
			{								
				boolean[] access = stream.getAccess(client, name);
				boolean allowStop = access[0];

				if (allowStop)
				{
					stream.stopName(name, altName, streamExt, streamQueryStr, start, len, type);					
				}
				else
				{
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.lastIndexOf(758 / 227, ""),	0.0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj streamStatus = null;

					streamStatus = new AMFDataObj();
					streamStatus.put(FileChunk.lastIndexOf(15 * 59, ""), new AMFDataItem(FileChunk.lastIndexOf(394 / 65, "")));
					streamStatus.put(FileChunk.lastIndexOf(57 * 7, ""), new AMFDataItem(FileChunk.lastIndexOf(13 * 45, "")));
					streamStatus.put(Base64.endsWith("", 35 - -48), new AMFDataItem(Base64.endsWith("", 8 - 63) + name + ""));
					streamStatus.put(Base64.endsWith("", -42 - -29), new AMFDataItem(id));
					respFunc.addBody(streamStatus);

					respFuncs.add(respFunc);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(
							null, stream, Base64.endsWith("", 1097 / 185),
							"", 401, name);
				}

			}
		}
	}

	/**
	 * Applies a play request to the slot's stream once getAccess allows it; otherwise it queues a
	 * refusal status and logs code 401. It is reached for every type other than 10, 12 and 13.
	 */
	private static void playStream(IClient client, IMediaStream stream,
			String name, String altName, String streamExt,
			String streamQueryStr, double start, double len, int type)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();

		double id = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null)
		{
			synchronized (stream)
			{								
				boolean[] access = stream.getAccess(client, name);
				boolean allowPlay = access[0];

				if (allowPlay)
				{
					// The stream is opened, marked as playing and given its name and timing before
					// the type is examined, so every permitted type at least renames the stream.
					stream.setOpen(true);

					stream.setPlay(true);
					stream.setName(name, altName, streamExt, streamQueryStr,	start, len, type);

					// The name is read back from the stream after setName. That value, not the
					// caller's, is what gets registered with the application instance below.
					name = stream.getName();
					
					IMediaStreamPlay player = stream.getPlayer();
					
					// Types 0 and 2 only call reset(false) on the player; they neither start
					// playback nor register the stream.
					if (type == 0 || type == 2)
					{
						if(player!=null)
							player.reset(false);
					}								

					// Types 1 and 3 first move the client's fast-play settings onto the stream and
					// clear them from the client, so they apply once. They then add the stream to
					// the client's play streams and call reset(true), interruptPlay and startPlay
					// in that order. Finally they register the stream under its name with the
					// application instance. Other types, such as 5, do nothing beyond the renaming
					// above.
					if (type == 1 || type == 3)
					{
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client)client).addPlayStreams(stream);
						if(player!=null)
						{
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}								
						appInstance.addPlayStreamByName(stream, name);
					}
				}
				else
				{
					// The refusal carries the same four-entry status shape as the other refusals
					// here, with the requested name in its description.
					ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(FileChunk.lastIndexOf(2 - -52, ""),	0.0);
					respFunc.setSrc(stream.getSrc());

					AMFDataObj streamStatus = null;

					streamStatus = new AMFDataObj();
					streamStatus.put(Base64.endsWith("", 3 + 39), new AMFDataItem(FileChunk.lastIndexOf(47 * 25, "")));
					streamStatus.put(Base64.endsWith("", -58 - 7), new AMFDataItem(Base64.endsWith("", 23 + 62)));
					streamStatus.put(Base64.endsWith("", -12 - 24), new AMFDataItem(Base64.endsWith("", 449 / 140) + name + ""));
					streamStatus.put(Base64.endsWith("", 81 + 61), new AMFDataItem(id));
					respFunc.addBody(streamStatus);

					respFuncs.add(respFunc);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(
							null, stream, Base64.endsWith("", -20 - 35),
							"", 401, name);
				}

			}
		}

	}


	/**
	 * Object form of play: the fourth argument must be an AMF object whose entries supply the
	 * name, an alternate name, the length, the start and a type word. Once parsed, routing matches
	 * play. Any exception is logged with its stack trace, and the request is otherwise dropped.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Any other argument shape is ignored without a reply.
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj obj = params.getObject(3);
						
				String streamName = FileChunk.lastIndexOf(-21 - -9, "");
				String altStreamName = null;
				String streamExt = FileChunk.lastIndexOf(280 / 46, "");
				String streamQueryStr = "";
				// These defaults reach the stream whenever the object omits the matching entry:
				// len -1.0, start -2.0 and type 1.
				double len = -1.0;
				double start = -2.0;
				int type = 1;				
				
				boolean grantPlay = true;
	
				int src = function.getSrc();
	
				IApplicationInstance appInstance = client.getAppInstance();
				MediaStreamMap streamMap = appInstance.getStreams();
	
				IMediaStream stream = streamMap.getStream(client, src);
	
				ResponseFunctions respFuncs = client.getRespFunctions();
	
				double id = client.getClientId();
	
				if (obj.containsKey(FileChunk.lastIndexOf(-14 - 63, "")))
				{
					streamName = obj.getString(FileChunk.lastIndexOf(102 - 10, ""));
	
					if (streamName != null)
					{
						String tempstreamName = streamName;
						// Alias resolution can replace the name or return null. Null means the
						// name is refused: a refusal status built on the slot's stream is queued,
						// and grantPlay blocks the routing below.
						streamName = ((ApplicationInstance) appInstance)
								.internalResolvePlayAlias(streamName, client);
	
						if (streamName == null)
						{
							ResponseFunction respFunc = new ResponseFunction(
									stream.getClient(), stream
											.getRespAMFDataObj());
							respFunc.createDefaultMessage(
									FileChunk.lastIndexOf(3 * 31, ""), 0.0);
							respFunc.setSrc(stream.getSrc());
	
							AMFDataObj streamStatus = null;
	
							streamStatus = new AMFDataObj();
							streamStatus.put(Base64.endsWith("", 19 * 51), new AMFDataItem(
									Base64.endsWith("", 29 * 53)));
							streamStatus.put(FileChunk.lastIndexOf(13 - 11, ""), new AMFDataItem(
									FileChunk.lastIndexOf(29 - -47, "")));
							streamStatus.put(FileChunk.lastIndexOf(437 / 98, ""), new AMFDataItem(
									FileChunk.lastIndexOf(-56 - -1, "") + tempstreamName + ""));
							streamStatus.put(Base64.endsWith("", 45 * 61), new AMFDataItem(id));
							respFunc.addBody(streamStatus);
	
							respFuncs.add(respFunc);
							grantPlay = false;
							// The 401 entry is logged with the resolved name, which is null at
							// this point; the name the caller sent appears only in the status
							// text.
							WMSLoggerFactory.getLogger(ModuleCore.class).info(
									null, stream, Base64.endsWith("", 14 + 47),
									"", 401, streamName);
						}
					}
					
					if (streamName != null)
					{
						String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamInfo[0];
						streamExt = streamInfo[1];
	
						boolean hasQueryInName = streamName.indexOf(Base64.endsWith("", -59 - 58)) >= 0;
						int qPos = streamName.indexOf("");
						if (hasQueryInName == false && qPos >= 0)
						{
							streamQueryStr = streamName.substring(qPos + 1);
							streamName = streamName.substring(0, qPos);
						}
					}
				}

				if (obj.containsKey(FileChunk.lastIndexOf(15 * 13, "")))
				{
					altStreamName = obj.getString(FileChunk.lastIndexOf(88 - 7, ""));
					if (altStreamName != null)
					{
						// For the alternate name only the base name from decodeStreamExtension is
						// kept, and any query part is cut off and dropped rather than stored.
						altStreamName = ModuleUtils.decodeStreamExtension(altStreamName, streamExt)[0];

						boolean hasQueryInName = altStreamName.indexOf(FileChunk.lastIndexOf(10 + 64, "")) >= 0;
						int qPos = altStreamName.indexOf("");
						if (hasQueryInName == false && qPos >= 0)
						{
							altStreamName = altStreamName.substring(0, qPos);
						}
					}
				}
				
				// Length and start are read through getInt and widened into the double fields
				// passed on to the stream.
				if (obj.containsKey(FileChunk.lastIndexOf(129 / 40, "")))
				{
					len = obj.getInt(FileChunk.lastIndexOf(113 + 77, ""));
				}
				
				if (obj.containsKey(FileChunk.lastIndexOf(124 + 16, "")))
				{
					start = obj.getInt(FileChunk.lastIndexOf(849 / 129, ""));
				}
				
				// Five type words, compared case-insensitively, map to 0, 1, 10, 12 and 13. An
				// unrecognised word or a null value leaves the default of 1.
				if (obj.containsKey(FileChunk.lastIndexOf(11 * 23, "")))
				{
					String strtype = obj
							.getString(Base64.endsWith("", 41 - -25));
	
					if (strtype != null)
					{
						if (strtype.equalsIgnoreCase(Base64.endsWith("", 10 - 4)))
						{
							type = 0;
						}
						else if (strtype
								.equalsIgnoreCase(Base64.endsWith("", 35 - -36)))
						{
							type = 1;
						}
						else if (strtype
								.equalsIgnoreCase(FileChunk.lastIndexOf(95 - 53, "")))
						{
							type = 10;
						}
						else if (strtype
								.equalsIgnoreCase(Base64.endsWith("", 103 - 32)))
						{
							type = 12;
						}
						else if (strtype.equalsIgnoreCase(FileChunk.lastIndexOf(55 - 32, "")))
						{
							type = 13;
						}
					}
				}

				// Types 12 and 13 go to switchStream, 10 to stopStream and everything else to
				// playStream, the same routing that play applies to its numeric type.
				if (grantPlay)
				{
					if (type == 12 || type == 13)
						// switch
					{
						switchStream(client, stream, streamName, altStreamName, streamExt, streamQueryStr, start, len, type);
					}
					else if (type == 10)	
					{
						stopStream(client, stream, streamName, altStreamName, streamExt, streamQueryStr, start, len, type);
					}
					else
					{
						playStream(client, stream, streamName, altStreamName, streamExt, streamQueryStr, start, len, type);
					}
				}
			}	
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.lastIndexOf(89 + 48, "") + e.toString());
			e.printStackTrace();
		}
	}	

	/**
	 * Positional form of play: argument 3 is the name, 4 the start, 5 the length, and 6 either a
	 * boolean or a numeric type. Only a string name leads anywhere; other shapes are ignored
	 * without a reply.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = FileChunk.lastIndexOf(1555 / 233, "");
		String altStreamName = null;

		String streamExt = Base64.endsWith("", 572 / 161);
		String streamQueryStr = "";
		double len = -1.0;
		double start = -2.0;
		int type = 1;				
	
		int src = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streamMap = appInstance.getStreams();

		// The stream is fetched before the try block, so everything after it, including the
		// refusal path, uses this one lookup.
		IMediaStream stream = streamMap.getStream(client, src);

		ResponseFunctions respFuncs = client.getRespFunctions();

		double id = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData data = params.get(3);
				if (data.getType() == AMFData.DATA_TYPE_STRING)
				{									
					boolean grantPlay = true;
					
					streamName = (String) data.getValue();

					if (streamName != null)
					{
						String tempstreamName = streamName;
						// As in play2, a null from alias resolution queues a refusal status built
						// from the slot's stream, logs code 401 and stops the routing through
						// grantPlay.
						streamName = ((ApplicationInstance) appInstance)
								.internalResolvePlayAlias(streamName, client);

						if (streamName == null)
						{
							ResponseFunction respFunc = new ResponseFunction(
									stream.getClient(), stream
											.getRespAMFDataObj());
							respFunc.createDefaultMessage(
									FileChunk.lastIndexOf(23 * 35, ""), 0.0);
							respFunc.setSrc(stream.getSrc());

							AMFDataObj streamStatus = null;

							streamStatus = new AMFDataObj();
							streamStatus.put(Base64.endsWith("", 754 / 114), new AMFDataItem(
									FileChunk.lastIndexOf(61 * 51, "")));
							streamStatus.put(Base64.endsWith("", 19 * 19), new AMFDataItem(
									FileChunk.lastIndexOf(929 / 237, "")));
							streamStatus.put(FileChunk.lastIndexOf(39 * 39, ""), new AMFDataItem(
									Base64.endsWith("", 49 * 29) + tempstreamName + ""));
							streamStatus.put(FileChunk.lastIndexOf(3 * 19, ""), new AMFDataItem(id));
							respFunc.addBody(streamStatus);

							respFuncs.add(respFunc);
							grantPlay = false;
							WMSLoggerFactory.getLogger(ModuleCore.class).info(
									null, stream, Base64.endsWith("", 445 / 112),
									"", 401, streamName);
						}
					}
					
					if (streamName != null)
					{
						String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamInfo[0];
						streamExt = streamInfo[1];
					}
					
					if (grantPlay)
					{
												
						boolean hasQueryInName = streamName.indexOf(FileChunk.lastIndexOf(97 + 43, "")) >= 0;
						int qPos = streamName.indexOf("");
						if (hasQueryInName == false && qPos >= 0)
						{
							streamQueryStr = streamName.substring(qPos + 1);
							streamName = streamName.substring(0, qPos);
						}
						
						if (streamName == null)
							streamName = Base64.endsWith("", 452 / 124);
	
						// Start and length are taken only when numeric; a non-numeric value leaves
						// the defaults of -2.0 and -1.0.
						if (params.size() > 4)
						{
							data = params.get(4);
							if (data.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								Double num = (Double) data.getValue();
								start = num.doubleValue();
							}
						}
						if (params.size() > 5)
						{
							data = params.get(5);
							if (data.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								Double num = (Double) data.getValue();
								len = num.doubleValue();
							}
						}
	
						// A boolean type maps true to 1 and false to 0. A number is truncated with
						// intValue and used directly, so 12.0 routes to switchStream and 10.0 to
						// stopStream.
						if (params.size() > 6)
						{
							data = params.get(6);
							if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								Boolean flag = (Boolean) data.getValue();
								if (flag.booleanValue())
									type = 1;
								else
									type = 0;
							}
							else if (data.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								Double flag = (Double) data.getValue();
								type = flag.intValue();
							}
						}
	
						if (type == 12 || type == 13)
							// switch
						{
							switchStream(client, stream, streamName, altStreamName, streamExt, streamQueryStr, start, len, type);
						}
						else if (type == 10)	
						{
							stopStream(client, stream, streamName, altStreamName, streamExt, streamQueryStr, start, len, type);
						}
						else
						{
							playStream(client, stream, streamName, altStreamName, streamExt, streamQueryStr, start, len, type);
						}
						
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith("", -33 + 60) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Removes the slot's stream from the client's play list when isPlay() is true, and from its
	 * publish list otherwise, then closes it; a missing stream is ignored.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap map = getAppInstance(client).getStreams();

		int src = function.getSrc();
		IMediaStream stream = map.getStream(client, src);
		if (stream != null)
		{
			if (stream.isPlay())
				((Client)client).removePlayStreams(stream);
			else
				((Client)client).removePublishStreams(stream);
			((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Moves playback on the slot's stream to the position in the fourth argument. The player
	 * receives the truncated integer position while listeners get the exact double, so 12.7 seeks
	 * the player to 12 and reports 12.7. Without a numeric argument both stay at 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap map = getAppInstance(client).getStreams();

		int src = function.getSrc();
		IMediaStream stream = map.getStream(client, src);

		int seekPos = 0;
		double actionPos = 0.0;
		if (params.size() >= 4)
		{
			AMFData seekIndex = params.get(3);

			if (seekIndex.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				seekPos = ((Double)seekIndex.getValue()).intValue();
				actionPos = (Double)seekIndex.getValue();
			}
		}
		if(stream!=null)
		{
			synchronized(stream)
			{
				// Fast-play settings pending on the client are moved to the stream and cleared, as
				// in playStream and pause, before the player seeks.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay player = stream.getPlayer();
				if(player!=null)
					player.seek(seekPos);
				stream.notifyActionSeek(actionPos);	
			}
		}		
	}
	

	/**
	 * Pauses or resumes the slot's stream. A boolean fourth argument becomes value 1 for true and
	 * 0 for false; value stays -1 when that argument is absent or of another type. A numeric fifth
	 * argument is the position, truncated to a long.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			MediaStreamMap map = getAppInstance(client).getStreams();

			int src = function.getSrc();
			IMediaStream stream = map.getStream(client, src);

			int value = -1;
			if (params.size() >= 4)
			{
				AMFData tmpVal = params.get(3);
				if (tmpVal.getType() == AMFData.DATA_TYPE_BOOLEAN)
					value = (((Boolean)tmpVal.getValue()).booleanValue()) ? 1 : 0;
			}

			long pos = 0;
			if (params.size() >= 5)
			{
				AMFData tmpVal = params.get(4);
				if (tmpVal.getType() == AMFData.DATA_TYPE_NUMBER)
					pos = ((Double)tmpVal.getValue()).longValue();
			}

			if (stream != null)
			{
				// wasPlaying is computed before the lock is taken and before the player changes
				// state. With no boolean it is the stream's current isPlaying(); otherwise it is
				// simply value == 1, so a true argument reports true whatever the stream was
				// doing.
				boolean wasPlaying = (value == -1) ? stream.isPlaying() : value == 1;
				synchronized(stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					// The player acts only if one exists, but notifyActionPause runs either way.
					IMediaStreamPlay player = stream.getPlayer();
					if(player!=null)
						player.pause(value, pos);
					stream.notifyActionPause(wasPlaying, pos);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged with its stack trace, and no reply is sent.
			getLogger().error(FileChunk.lastIndexOf(6 - -13, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Stores the buffer time from the fourth argument, truncated to an int, on the slot's stream.
	 * A missing or non-numeric value stores 0, and a source id of zero or below changes nothing.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap map = getAppInstance(client).getStreams();

		int src = function.getSrc();
		int bufferTime = 0; 

		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				bufferTime = ((Double)data.getValue()).intValue();
			}
		}		

		if (src > 0)
		{						
			IMediaStream stream = map.getStream(client, src);			
			if (stream != null)
			{
				synchronized(stream)
				{
					stream.setBufferTime(bufferTime);
					
					// The debug entry records the client id, the stream's slot and the new buffer
					// time.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(""+bufferTime, null, Base64.endsWith("", 41 - -43), "", 200, 
							""+client.getClientId()+""+stream.getSrc()+Base64.endsWith("", 113 - 5)+bufferTime+"");										
				}
			}
		}
	}


	/**
	 * The client id is widened to double before sending, AMF's only number type.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client,params,(double)client.getClientId());
	}

	/**
	 * The reply joins the server name, the release version, a separator and the build number into
	 * one string.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client,params,MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + FileChunk.lastIndexOf(15 * 5, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Sets the packetizer string from the fourth argument on the slot's stream, under its lock;
	 * source ids of zero or below are ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String liveStreamPacketizer = ModuleCore.getParamString(params, 3);
		
		MediaStreamMap map = getAppInstance(client).getStreams();
		int src = function.getSrc();
		
		if(src>0)
		{
			IMediaStream stream =  map.getStream(client, src);			
			if (stream != null)
			{
				synchronized(stream)
				{
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
				}
			}
		}
	}

	/**
	 * Passes the fourth and fifth arguments, as the repeating setting and its list, to the slot's
	 * stream under its lock; source ids of zero or below are ignored.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String liveStreamRepeating = ModuleCore.getParamString(params, 3);
		String liveStreamRepeatList = ModuleCore.getParamString(params, 4);
		
		MediaStreamMap map = getAppInstance(client).getStreams();
		int src = function.getSrc();
		
		if(src>0)
		{
			IMediaStream stream =  map.getStream(client, src);			
			if (stream != null)
			{
				synchronized(stream)
				{
					stream.initLiveStreamRepeating(liveStreamRepeating, liveStreamRepeatList);
				}
			}
		}
	}

	/**
	 * Replies with the client's packetizer list, not a value held on any stream.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Stores a stream type on the client. getStreamBitrate and getStreamLength use it to pick the
	 * stream definition, and createStream and initStream include it in their log entries.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		
		String streamType = ModuleCore.getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.endsWith("", 39 - -53), "", 200, streamType);
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}
	
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap map = getAppInstance(client).getStreams();
		int src = function.getSrc();
		// getParamBoolean is given true as its fallback, so when the fourth argument is missing,
		// audio is switched on.
		boolean flag = ModuleCore.getParamBoolean(params, 3, true);
		
		if(src>0)
		{
			IMediaStream stream =  map.getStream(client, src);			
			if (stream != null)
			{
				synchronized(stream)
				{
					stream.setReceiveAudio(flag);
				}
			}
		}		
				
	}

	/**
	 * Turns video on or off for the slot's stream and sets its frame-rate value. With no fourth
	 * argument, video is on with fps -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap map = getAppInstance(client).getStreams();
		int src = function.getSrc();
		
		boolean flag = true;
		int fps = -1;
		
		if(params.size()>3)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// A numeric value is truncated and classified. Positive values switch video on at
				// that rate; -1, -2 and -3 switch it on and pass the same code through; 0 or
				// anything below -3 switches it off with fps -1. For example, 15 gives on at 15, 0
				// gives off, and -5 gives off.
				int value = ((Double)data.getValue()).intValue();
				if(value>0)
				{
					flag=true;
					fps = value;
				}
				else if(value==-1)
				{
					flag=true;
					fps = -1;
				}
				else if(value==-2)
				{
					flag=true;
					fps = -2;
				}
				else if(value==-3)
				{
					flag=true;
					fps = -3;
				}
				else
				{
					flag=false;
					fps = -1;
				}
			}
			else if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A boolean sets the switch directly and resets fps to -1.
				flag = ((Boolean)data.getValue()).booleanValue();
				fps = -1;
			}
		}
		
		if(src>0)
		{
			IMediaStream stream =  map.getStream(client, src);			
			if (stream != null)
			{
				synchronized(stream)
				{
					// Both values are set together under the stream's lock, so code that also
					// locks the stream sees them change as a pair.
					stream.setReceiveVideo(flag);
					stream.setReceiveVideoFPS(fps);
				}
			}
		}		
				
	}

	/**
	 * Estimates a stored stream's bitrate by opening it with a media reader chosen by extension,
	 * then dividing its length times eight by its duration in seconds. The result is 0 when the
	 * stream definition sets the bypass property, when no name is given, when no reader matches
	 * the extension, or when the duration is 0. Unlike the other handlers, this is an instance
	 * method.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double streamBitrate = 0;
		double streamLen = 0;
		String strDefaultStreamType = Base64.endsWith("", -5 - -22);
		String streamType = client.getStreamType();
		if (streamType != null)
			strDefaultStreamType = streamType;

		IApplicationInstance appInstance = client.getAppInstance();
			
		boolean bypassHTTPLengthCheck = false;

		// The definition is looked up by the client's stream type when one is set, else by a
		// default type; if no definition exists, the bypass flag stays false.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(strDefaultStreamType); 
		if(streamDef!=null)
			bypassHTTPLengthCheck = streamDef.getProperties().getPropertyBoolean(Base64.endsWith("", 51 * 51), bypassHTTPLengthCheck);
		
		String streamName = getParamString(params,3);
		
		if(!bypassHTTPLengthCheck && streamName!=null)
		{
			String streamExt = Base64.endsWith("", 716 / 222);
			String streamQueryStr = "";
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamInfo[0];
			streamExt = streamInfo[1];
	    
			boolean hasQueryInName = streamName.indexOf(Base64.endsWith("", 5 * 9))>=0;
			int qPos = streamName.indexOf("");
			if(!hasQueryInName && qPos>=0)
			{
				streamQueryStr = streamName.substring(qPos+1);
				streamName = streamName.substring(0,qPos);
			}

			String altName = null;
	
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			
			if(mediaReader != null)
			{
				MediaStreamMap map = appInstance.getStreams();
				// A MediaStreamDisconnected is initialised with id 0 and fresh properties, then
				// named with start 0.0, length -1 and type 1. It gives the reader a stream to bind
				// to without using any of the client's slots.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(map, 0, new WMSProperties());
	
				stream.setName(streamName, altName, streamExt, streamQueryStr, 0.0, -1, 1);
				stream.setClient(client);
	
				String streamStoragePath = client.getAppInstance().getStreamStoragePath();
				mediaReader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);
	
				// Duration is divided by 1000 and length multiplied by eight. For example, a
				// duration of 60000 and a length of 3000000 give 60 and 3000000 * 8 / 60 = 400000.
				// A zero duration skips the division and leaves 0.
				streamLen = mediaReader.getDuration()/1000.0;
				long size = mediaReader.getLength();
	
				if(streamLen!=0)
					streamBitrate = size*8.0 / streamLen;
				
				// The reader is closed once both figures have been read.
				mediaReader.close();
				
				getLogger().debug(FileChunk.lastIndexOf(123 + 79, "")+streamLen+Base64.endsWith("", 49 * 45)+size+FileChunk.lastIndexOf(9 * 61, "")+streamBitrate);
			}
			else
			{
				// A missing reader is only warned about; the reply is still sent, with 0.
				getLogger().warn(Base64.endsWith("", 19 * 17)+streamName);
			}
		}

		getLogger().info(Base64.endsWith("", -36 + 49)+streamName+Base64.endsWith("", 11 * 53)+streamBitrate);
		
		sendResult(client, params, streamBitrate);				
	}


	/**
	 * Replies with a duration for one stream named by a string argument, or with an array of
	 * durations for a mixed array of names. Each duration is the reader's duration divided by
	 * 1000. Each name is alias-resolved first; names that do not resolve, a set bypass property or
	 * a missing reader yield 0.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData data = params.get(3);
		if (data != null)
		{
			String strDefaultStreamType = Base64.endsWith("", 800 / 137);
			String streamType = client.getStreamType();
			if (streamType != null)
				strDefaultStreamType = streamType;

			IApplicationInstance appInstance = client.getAppInstance();
				
			boolean bypassHTTPLengthCheck = false;

			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(strDefaultStreamType); 
			if(streamDef!=null)
				bypassHTTPLengthCheck = streamDef.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(-22 - 21, ""), bypassHTTPLengthCheck);

			// A string argument gets a single number reply; an argument that is neither a string
			// nor a mixed array gets no reply.
			if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				double duration = 0;
				String streamName = getParamString(params, 3);
				String streamExt = FileChunk.lastIndexOf(580 / 162, "");
				String streamQueryStr = "";
				if(streamName!=null)
				{
					String tempstreamName = streamName;
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					// An unresolved alias is only warned about; the name becomes null and the
					// reply is 0.
					if(streamName==null)
						getLogger().warn(FileChunk.lastIndexOf(729 / 132, "") + tempstreamName + FileChunk.lastIndexOf(45 * 23, ""));
				}

				if(!bypassHTTPLengthCheck && streamName!=null)
				{		
					String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = streamInfo[0];
					streamExt = streamInfo[1];
	
					boolean hasQueryInName = streamName.indexOf(FileChunk.lastIndexOf(613 / 162, ""))>=0;
					int qPos = streamName.indexOf("");
					if(!hasQueryInName && qPos>=0)
					{
						streamQueryStr = streamName.substring(qPos+1);
						streamName = streamName.substring(0,qPos);
					}
	
					String altName = null;
	
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if(mediaReader != null)
					{
						MediaStreamMap map = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(map, 0, new WMSProperties());
	
						stream.setName(streamName, altName, streamExt, streamQueryStr, 0.0, -1, 1);
						stream.setClient(client);
	
						String streamStoragePath = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);
	
						duration = mediaReader.getDuration()/1000.0;
						mediaReader.close();
					}
					
					getLogger().debug(Base64.endsWith("", 3 * 9)+streamName+Base64.endsWith("", 59 * 45)+duration);				
				}
				sendResult(client, params, duration);
			}
			else if (data.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				// Entries are visited by index and each produces one duration, 0 where it cannot
				// be measured, so position i in the reply matches entry i of the argument.
				AMFDataArray durationArray = new AMFDataArray();
				AMFDataMixedArray streamNameArray = (AMFDataMixedArray) params.get(3);
				for (int i = 0; i < streamNameArray.size(); i++)
				{
					String streamName = streamNameArray.getString(streamNameArray.getKey(i));					
					
					String altName = null;
					String streamExt = Base64.endsWith("", -24 - -52);
					String streamQueryStr = "";
					
					if(streamName!=null)
					{
						String tempstreamName = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if(streamName==null)
							getLogger().warn(FileChunk.lastIndexOf(125 + 4, "") + tempstreamName + FileChunk.lastIndexOf(-26 - -47, ""));
					}
					
					if(streamName!=null)
					{
						// Here the extension is decoded before the bypass check, but the query
						// split and the reader still run only when the bypass flag is off.
						String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamInfo[0];
						streamExt = streamInfo[1];
					}

					double duration = 0;

					if(!bypassHTTPLengthCheck && streamName!=null)
					{		
						boolean hasQueryInName = streamName.indexOf(Base64.endsWith("", 33 + 94))>=0;
						int qPos = streamName.indexOf("");
						if(!hasQueryInName && qPos>=0)
						{
							streamQueryStr = streamName.substring(qPos+1);
							streamName = streamName.substring(0,qPos);
						}

						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if(mediaReader != null)
						{
							MediaStreamMap map = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(map, 0, new WMSProperties());
	
							stream.setName(streamName, altName, streamExt, streamQueryStr, 0.0, -1, 1);
							stream.setClient(client);
	
							String streamStoragePath = client.getAppInstance().getStreamStoragePath();							
							mediaReader.init(client.getAppInstance(), null, streamExt, streamStoragePath, streamName);
	
							duration = mediaReader.getDuration()/1000.0;
							mediaReader.close();
						}
					}
					
					getLogger().debug(FileChunk.lastIndexOf(3 * 55, "") + streamName + FileChunk.lastIndexOf(732 / 227, "")+duration);				
					
					durationArray.add(new AMFDataItem(duration));
				}
				sendResult(client, params, durationArray);
			}
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		client.setRepeaterOriginUrl(ModuleCore.getParamString(params, 3));
	}  

	/**
	 * Acknowledges a publish announcement for the name in the fourth argument. It queues one
	 * status message whose body holds two fixed values, a description with the decoded name, and
	 * the client id. The stream map and streams are not touched, and without a name nothing is
	 * queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction respFunc = null;

		ResponseFunctions respFuncs = client.getRespFunctions();

		double id = client.getClientId();

		if (streamName != null)
		{
			String streamExt = Base64.endsWith("", 371 / 57);
			String streamQueryStr = "";
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamInfo[0];
			streamExt = streamInfo[1];

			boolean hasQueryInName = streamName.indexOf(FileChunk.lastIndexOf(35 * 27, "")) >= 0;
			int qPos = streamName.indexOf("");
			if (hasQueryInName == false && qPos >= 0)
			{
				streamQueryStr = streamName.substring(qPos + 1);
				streamName = streamName.substring(0, qPos);
			}

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.endsWith("", 20 + 104), 0.0);
			AMFDataObj body = new AMFDataObj();

			body.put(Base64.endsWith("", 35 + 106), new AMFDataItem(Base64.endsWith("", 1047 / 222)));
			body.put(FileChunk.lastIndexOf(-42 - 51, ""), new AMFDataItem(FileChunk.lastIndexOf(63 + 96, "")));
			body.put(Base64.endsWith("", 127 + 5), new AMFDataItem(FileChunk.lastIndexOf(120 + 33, "") + streamName + ""));
			body.put(FileChunk.lastIndexOf(-30 - -57, ""), new AMFDataItem(id));

			respFunc.addBody(body);
			
		}
		if (respFunc != null)
			respFuncs.add(respFunc);		
	}

	/**
	 * Alternate spelling of the command; it forwards unchanged to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleCore.FCUnpublish(client, function, params);
	}

	/**
	 * Same flow as FCPublish, but with the unpublish status values. It only queues a message and
	 * changes no stream.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction respFunc = null;

		ResponseFunctions respFuncs = client.getRespFunctions();

		double id = client.getClientId();

		if (streamName != null)
		{
			String streamExt = Base64.endsWith("", 61 - -41);
			String streamQueryStr = "";
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamInfo[0];
			streamExt = streamInfo[1];

			boolean hasQueryInName = streamName.indexOf(Base64.endsWith("", 53 * 21)) >= 0;
			int qPos = streamName.indexOf("");
			if (hasQueryInName == false && qPos >= 0)
			{
				streamQueryStr = streamName.substring(qPos + 1);
				streamName = streamName.substring(0, qPos);
			}

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.endsWith("", 1102 / 228), 0.0);
			AMFDataObj body = new AMFDataObj();

			body.put(FileChunk.lastIndexOf(47 * 33, ""), new AMFDataItem(Base64.endsWith("", -64 - 28)));
			body.put(FileChunk.lastIndexOf(81 + 87, ""), new AMFDataItem(Base64.endsWith("", 59 + 55)));
			body.put(Base64.endsWith("", 73 + 106), new AMFDataItem(Base64.endsWith("", 29 - 24) + streamName + ""));
			body.put(Base64.endsWith("", 37 * 43), new AMFDataItem(id));

			respFunc.addBody(body);
			
		}
		if (respFunc != null)
			respFuncs.add(respFunc);		
	}

	/**
	 * Like pause, with the same argument parsing and wasPlaying rule, but it calls pauseRaw on the
	 * player and notifyActionPauseRaw. It also does not move the client's fast-play settings onto
	 * the stream.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			MediaStreamMap map = getAppInstance(client).getStreams();

			int src = function.getSrc();
			IMediaStream stream = map.getStream(client, src);

			int value = -1;
			if (params.size() >= 4)
			{
				AMFData tmpVal = params.get(3);
				if (tmpVal.getType() == AMFData.DATA_TYPE_BOOLEAN)
					value = (((Boolean)tmpVal.getValue()).booleanValue()) ? 1 : 0;
			}

			long pos = 0;
			if (params.size() >= 5)
			{
				AMFData tmpVal = params.get(4);
				if (tmpVal.getType() == AMFData.DATA_TYPE_NUMBER)
					pos = ((Double)tmpVal.getValue()).longValue();
			}

			if (stream != null)
			{
				boolean wasPlaying = (value == -1) ? stream.isPlaying() : value == 1;
				synchronized(stream)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if(player!=null)
						player.pauseRaw(value, pos);
					stream.notifyActionPauseRaw(wasPlaying, pos);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith("", 21 * 17) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A missing referrer is sent as an empty string, so the reply always holds a string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if(referrer==null)
			referrer = "";

		sendResult(client, params, new AMFDataItem(referrer));
	}

	/**
	 * Same as getReferrer, but for the page URL.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		if(pageUrl==null)
			pageUrl = "";

		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	
	/**
	 * Registers a subscription for the name in the fourth argument, with an optional fifth
	 * argument as an alternate name, and queues one status message. If alias resolution rejects
	 * the name, a refusal message is queued instead and no subscription is made.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction respFunc = null;

		ResponseFunctions respFuncs = client.getRespFunctions();

		double id = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		if (streamName != null)
		{
			String tempstreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			// The refusal is built here but queued only at the end. Because streamName is now
			// null, the success block below is skipped and cannot replace it.
			if (streamName == null)
			{
				respFunc = new ResponseFunction(client);
				respFunc.createDefaultMessage(Base64.endsWith("", 53 - 17), 0.0);
				AMFDataObj body = new AMFDataObj();

				body.put(FileChunk.lastIndexOf(1153 / 213, ""), new AMFDataItem(FileChunk.lastIndexOf(47 * 19, "")));
				body.put(Base64.endsWith("", 53 * 29), new AMFDataItem(Base64.endsWith("", 91 - 83)));
				body.put(Base64.endsWith("", 24 - -1), new AMFDataItem(Base64.endsWith("", 84 - 81) + tempstreamName + ""));
				body.put(Base64.endsWith("", 28 + 102), new AMFDataItem(id));

				respFunc.addBody(body);
				getLogger().warn(Base64.endsWith("", 55 * 55) + tempstreamName + FileChunk.lastIndexOf(32 - 38, ""));
			}
		}


		if (streamName != null)
		{
			String streamExt = Base64.endsWith("", 55 * 7);
			String streamQueryStr = "";
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamInfo[0];
			streamExt = streamInfo[1];

			boolean hasQueryInName = streamName.indexOf(Base64.endsWith("", 77 - 74)) >= 0;
			int qPos = streamName.indexOf("");
			if (hasQueryInName == false && qPos >= 0)
			{
				streamQueryStr = streamName.substring(qPos + 1);
				streamName = streamName.substring(0, qPos);
			}

			String altName = null;

			// The alternate name is passed to fcSubscribe as given, without extension decoding or
			// query splitting.
			if (params.size() > 4)
				altName = params.getString(4);

			if (streamName != null && altName != null)
				client.fcSubscribe(streamName, altName);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// The success message replaces respFunc, so one message is queued per call that
			// carries a resolvable name.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.endsWith("", 33 * 5), 0.0);
			AMFDataObj body = new AMFDataObj();

			body.put(FileChunk.lastIndexOf(23 - -14, ""), new AMFDataItem(FileChunk.lastIndexOf(11 + 98, "")));
			body.put(Base64.endsWith("", 29 * 19), new AMFDataItem(Base64.endsWith("", 58 - -21)));
			body.put(FileChunk.lastIndexOf(40 + 83, ""), new AMFDataItem(Base64.endsWith("", 11 + 7) + streamName + ""));
			body.put(FileChunk.lastIndexOf(1141 / 166, ""), new AMFDataItem(id));

			respFunc.addBody(body);
		}
		
		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	/**
	 * Alternate spelling of the command; it forwards to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleCore.FCUnSubscribe(client, function, params);	
	}
	
	/**
	 * Ends a subscription for the alias-resolved name in the fourth argument and queues one status
	 * message. An unresolved alias is only warned about, with no unsubscribe and no message.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);

		ResponseFunction respFunc = null;

		ResponseFunctions respFuncs = client.getRespFunctions();

		double id = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		if (streamName != null)
		{
			String tempstreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
				getLogger().warn(FileChunk.lastIndexOf(-7 - 32, "") + tempstreamName + FileChunk.lastIndexOf(29 * 51, ""));
			
		}


		if (streamName != null)
		{
			String streamExt = FileChunk.lastIndexOf(60 - 5, "");
			String streamQueryStr = "";
			String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamInfo[0];
			streamExt = streamInfo[1];

			boolean hasQueryInName = streamName.indexOf(Base64.endsWith("", 80 - 2)) >= 0;
			int qPos = streamName.indexOf("");
			if (hasQueryInName == false && qPos >= 0)
			{
				streamQueryStr = streamName.substring(qPos + 1);
				streamName = streamName.substring(0, qPos);
			}

			// The subscription is removed by the bare name, after extension and query have been
			// split off.
			client.fcUnSubscribe(streamName);

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.lastIndexOf(47 * 35, ""), 0.0);
			AMFDataObj body = new AMFDataObj();

			body.put(FileChunk.lastIndexOf(-48 - 17, ""), new AMFDataItem(FileChunk.lastIndexOf(19 * 23, "")));
			body.put(FileChunk.lastIndexOf(906 / 139, ""), new AMFDataItem(FileChunk.lastIndexOf(27 * 9, "")));
			body.put(Base64.endsWith("", 222 / 48), new AMFDataItem(FileChunk.lastIndexOf(19 * 57, "") + streamName + ""));
			body.put(FileChunk.lastIndexOf(13 * 55, ""), new AMFDataItem(id));

			respFunc.addBody(body);
		}
				
		if (respFunc != null)
			respFuncs.add(respFunc);
	}	
	
	
}
