/*
 * Contract for one client network connection. It covers identity through connection and client
 * ids, registered streams, and handshake state. On the receive side it holds left-over bytes,
 * partial functions keyed by Integer, and separate chunk sizes. It also keeps response and
 * call-result bookkeeping, byte counters, ping and idle validation, and outgoing calls.
 */
package com.lanteza.wms.netconnection;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public MediaStreamMap getStreams();
	public String getStreamType();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);

	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();

	public byte[] getLeftOverData();
	public void setLeftOverData(byte[] buffer, int offset, int len);
	public void clearLeftOverData();
	public Map getPartialFunctions();
	public void addPartialFunction(Integer key, RequestFunction function);
	public void clearPartialFunctions();
	public List getReqAMFObjs();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public int getObjectEncoding();
	public ResponseFunctions getRespFunctions();
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction function);
	public INetConnectionPublisher getPublishHandler();

	public void packetComplete();
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	public void incrementNextConfirmBytesReceived();

	public void handlePingResult(int pingIndex, boolean hasResult);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public void doIdle();

	/**
	 * callConnect takes the connect arguments as one AMF object, while call takes a handler name
	 * and varargs parameters, optionally bound to a stream; ping returns an int.
	 */
	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectArgs);
	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params);
	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params);
	public int ping(INetConnectionPingResult pingResult);
	public void close();
}
