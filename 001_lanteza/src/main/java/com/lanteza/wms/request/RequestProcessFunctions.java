package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Dispatches the complete messages received from a client: commands to the connect handler,
 * call results and the application's module functions; data messages to their stream;
 * shared object messages to SharedObjectActions.
 */
public class RequestProcessFunctions
{
	public static final String COMMAND_CONNECT = "";
	public static final String COMMAND_RESULT = FileChunk.lastIndexOf(74 + 38, "\u000f#7 !9\"");
	public static final String COMMAND_ERROR = Base64.endsWith("Zcuzfx", 737 / 127);

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator iterator = functions.iterator(); iterator.hasNext();)
		{
			RequestFunction function = (RequestFunction) iterator.next();
			if (function.isPartial())
				continue;
			try
			{
				processOneFunction(vhost, client, function);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	private static void processOneFunction(IVHost vhost, Client client, RequestFunction function)
	{
		int type = function.getType();
		switch (type)
		{
		case 20: // command AMF0
		case 17: // command AMF3
			processCommand(vhost, client, function);
			break;
		case 18: // data AMF0
		case 15: // data AMF3
		{
			IApplicationInstance appInstance = client.getAppInstance();
			int src = function.getSrc();
			if (appInstance != null && src > 0)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = streams == null ? null : streams.getStream(client, src);
				if (stream != null)
					stream.handleCallback(function);
			}
			break;
		}
		case 19: // shared object AMF0
		case 16: // shared object AMF3
			if (client.getAppInstance() != null)
				processSharedObject(client, function);
			break;
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		if (params == null || params.size() < 1)
			return;
		AMFData nameData = params.get(0);
		if (nameData == null || nameData.getType() != AMFData.DATA_TYPE_STRING)
			return;
		String methodName = (String) nameData.getValue();

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			if (methodName.equals(COMMAND_CONNECT))
				ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		if (methodName.equals(COMMAND_RESULT) || methodName.equals(COMMAND_ERROR))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		if (modFunctions == null)
			return;
		if (!modFunctions.invoke(methodName, client, function, params))
		{
			if (!modFunctions.invokeComponent(methodName, client, function, params))
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: no handler: " + methodName);
		}
	}

	/**
	 * Shared object message: [format byte for AMF3] name, version, flags (2: persistent), reserved,
	 * then events: type (1 byte), length (4 bytes), data.
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		byte[] data = function.getData();
		ByteBuffer buffer = ByteBuffer.wrap(data);
		if (function.getType() == 16 && buffer.remaining() > 0)
			buffer.get();
		if (buffer.remaining() < 2)
			return;
		String soName = readUTF(buffer);
		if (buffer.remaining() < 12)
			return;
		buffer.getInt(); // version
		boolean persistent = buffer.getInt() == 2;
		buffer.getInt();

		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		while (buffer.remaining() >= 5)
		{
			int eventType = buffer.get() & 0xFF;
			int eventLen = buffer.getInt();
			if (eventLen < 0 || eventLen > buffer.remaining())
				break;
			int eventEnd = buffer.position() + eventLen;
			switch (eventType)
			{
			case 1: // use
				SharedObjectActions.connect(client, soName, persistent, context);
				break;
			case 2: // release
				SharedObjectActions.disconnect(client, soName, persistent, context);
				break;
			case 3: // request change: slot name, AMF value
			{
				String slotName = readUTF(buffer);
				byte[] value = new byte[eventEnd - buffer.position()];
				buffer.get(value);
				SharedObjectActions.setValue(client, soName, persistent, slotName, value, context);
				break;
			}
			case 6: // send message: AMF handler name, AMF arguments
			{
				String handler = null;
				if (buffer.position() < eventEnd && buffer.get(buffer.position()) == AMFData.DATA_TYPE_STRING)
				{
					buffer.get();
					handler = readUTF(buffer);
				}
				byte[] args = new byte[eventEnd - buffer.position()];
				buffer.get(args);
				if (handler != null)
					SharedObjectActions.send(client, soName, persistent, handler, args, context);
				break;
			}
			case 10: // request remove: slot name
			{
				String slotName = readUTF(buffer);
				SharedObjectActions.delete(client, soName, persistent, slotName, context);
				break;
			}
			default:
				break;
			}
			buffer.position(eventEnd);
		}
	}

	private static String readUTF(ByteBuffer buffer)
	{
		int len = buffer.getShort() & 0xFFFF;
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		try
		{
			return new String(bytes, "UTF-8");
		}
		catch (Exception e)
		{
			return new String(bytes);
		}
	}
}
