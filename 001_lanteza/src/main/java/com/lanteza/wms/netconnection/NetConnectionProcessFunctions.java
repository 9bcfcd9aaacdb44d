package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{

	public NetConnectionProcessFunctions()
	{
	}

	public static void processFunctions(INetConnection netConnection, List functions)
	{
		MediaStreamMap mediaStreams = netConnection.getStreams();
		int netConnectionID = netConnection.getNetConnectionId();
		int clientID = netConnection.getClientId();
		int fcount = 0;
		for (Iterator iterator = functions.iterator(); iterator.hasNext(); processOneFunction((RequestFunction)iterator.next(), netConnection, mediaStreams, netConnectionID, clientID, ++fcount));
	}

	private static void processOneFunction(RequestFunction function, INetConnection netConnection, MediaStreamMap mediaStreams, int netConnectionID, int clientID, int funcCount)
	{
		if (function.isPartial())
			return;
		if (function.getType() == 18 || function.getType() == 15)
		{
			int src = function.getSrc();
			if (src > 0)
			{
				IMediaStream mediaStream = mediaStreams.getStream(netConnection, src);
				if (mediaStream != null)
					mediaStream.handleCallback(function);
			}
			return;
		}
		if (function.getType() == 20 || function.getType() == 17)
		{
			AMFDataList amfDataList = function.getMessage();
			if (amfDataList != null)
			{
				AMFData amfData = amfDataList.get(0);
				if (amfData.getType() == AMFData.DATA_TYPE_STRING)
				{
					String methodName = (String)amfData.getValue();
					if (methodName.equals(FileChunk.lastIndexOf(74 + 38, "\u000f#7 !9\"")) || methodName.equals(Base64.endsWith("Zcuzfx", 737 / 127)))
						netConnection.getCallResults().handleResult(netConnection, function, amfDataList);
					else
					{
						int src = function.getSrc();
						if (src > 0)
						{
							IMediaStream mediaStream = mediaStreams.getStream(netConnection, src);
							if (mediaStream != null)
								mediaStream.handleCallback(function);
						}
						else
						{
							netConnection.handleCallback(function);
						}
					}
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.lastIndexOf(47 - 38, "Z~ymcij0usguN") + netConnectionID + ":" + clientID + Base64.endsWith("\u0016vG", 39 * 61) + DebugUtils.formatBytes(function.getData()) + "\n");
		}
	}
}
