/*
 * Keeps the state of one outgoing connection behind getters and setters: the session, handshake
 * progress, chunk sizes, partial messages, byte counters, and the bookkeeping for calls and pings.
 * Calls and pings are built here as finished chunk bytes and queued on respFunctions. They are
 * flushed by firing an idle event on the session once handshake has reached 2. A call that wants
 * an answer registers its result object with callResults and carries the id it gets back; a ping
 * registers with pingResults under the key it carries. Only session is guarded, by lock, and
 * registeredStreams by itself; the other fields are read and written without locking.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * A server-to-server RTMP client connection: connects to another server over the virtual
 * host's NetConnectionConnection, does the client side of the handshake (NetConnectionAdapter),
 * sends calls (connect, createStream, play...) and pings, and hands the results, pings and
 * media it receives to their listeners and to the target stream.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Step of the received-bytes threshold: nextConfirmBytesReceived starts at this value and each
	 * incrementNextConfirmBytesReceived adds it again, so after two increments the threshold is
	 * 1876500.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Milliseconds without a received packet or idle ping after which checkLastIdlePing sends a
	 * keep-alive ping.
	 */
	public final static int IDLEPING_FREQUENCY = 30000;

	// chunk streams of the calls this connection sends
	private final static int CHANNEL_COMMAND = 3;
	/**
	 * Chunk stream for calls addressed to a stream; calls on the connection itself use
	 * CHANNEL_COMMAND. sendCommand keeps only the low six bits of either, so both must fit in one
	 * basic-header byte.
	 */
	private final static int CHANNEL_STREAM = 8;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * Stays -1 until setClientId is called.
	 */
	private int clientId = -1;
	/**
	 * Null until NetConnectionConnection.connect has returned inside connect; read and written
	 * only while holding lock.
	 */
	private IoSession session = null;
	private Object lock = new Object();

	/**
	 * Reset to 0 by connect; flush and checkLastIdlePing do nothing until it is at least 2.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;
	private String streamType = null;
	private int objectEncoding = 0;
	private int liveRepeaterCapabilities = 0;

	/**
	 * Bytes of an incomplete message kept between reads; setLeftOverData stores a copy, so the
	 * caller may reuse its own buffer afterwards.
	 */
	private byte[] leftOverData = null;
	/**
	 * Both collections are handed out as they are, not copied, and have no locking of their own.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Both chunk sizes start at 128; sendCommand splits every outgoing body at sendChunkSize.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Hands out the transaction ids that callConnect and callInternal write into their messages
	 * for a registered result object.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot of the totals taken at the previous addIOPerformance call; null before the first
	 * call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	/**
	 * -1 means never: no ping write recorded, no idle ping sent, no packet completed.
	 */
	private long lastPingWriteId = -1L;
	private long lastIdlePingTime = -1L;
	private long lastPacketTime = -1L;
	/**
	 * Set at construction and again by connect; ping keys count milliseconds from it, and
	 * checkLastIdlePing falls back to it when nothing has been received yet.
	 */
	private long connectTime = System.currentTimeMillis();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the connection to the server; the handshake starts when the session opens and
	 * handshakeResult is told when it is done.
	 */
	public void connect(String ipAddress, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();
		NetConnectionConnection connection = ((VHost)appInstance.getVHost()).getNetConnectionConnection();
		IoSession newSession = connection.connect(this, ipAddress, port, connectTimeout);
		// The session is stored only after connect returns, so until then getSession gives null
		// and doIdle returns without firing anything.
		synchronized(lock)
		{
			this.session = newSession;
		}
	}

	public IoSession getSession()
	{
		synchronized(lock)
		{
			return session;
		}
	}

	public void close()
	{
		// The session is closed first. The streams are then removed from the application's map,
		// using a copy taken under the list's lock; registeredStreams itself is left unchanged.
		IoSession closeSession = getSession();
		if (closeSession != null)
			closeSession.close();

		List<IMediaStream> streams = null;
		synchronized(registeredStreams)
		{
			streams = new ArrayList<IMediaStream>(registeredStreams);
		}
		MediaStreamMap streamMap = getStreams();
		if (streamMap != null)
		{
			for (IMediaStream stream : streams)
				streamMap.removeStream(this, stream.getSrc());
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance == null ? null : appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			// Duplicates are ignored, so a stream is listed once however often it registers.
			if (!registeredStreams.contains(stream))
				registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] buffer, int offset, int len)
	{
		leftOverData = new byte[len];
		System.arraycopy(buffer, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer key, RequestFunction function)
	{
		partialFunctions.put(key, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * A call the server made on the connection itself (stream 0) that is not the result of
	 * one of our calls.
	 */
	public void handleCallback(RequestFunction function)
	{
		if (WMSLoggerFactory.getLogger(NetConnection.class).isDebugEnabled())
			WMSLoggerFactory.getLogger(NetConnection.class).debug("netconnection[" + netConnectionId + "] callback: " + function.getMessage());
	}

	public void packetComplete()
	{
		lastPacketTime = System.currentTimeMillis();
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesIn(inc);
	}

	public long incrementTotalOutBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesOut(inc);
	}

	public long incrementMediaInBytes(long inc)
	{
		return mediaIOPerformance.incrementMessagesIn(inc);
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter performanceCounter)
	{
		// Adds to performanceCounter only what was counted since the previous call, then makes
		// this snapshot the baseline for the next one; returns the running totals, not the
		// difference.
		IOPerformanceCounter current = totalIOPerformance.clone();
		performanceCounter.addDifference(current, lastIOPerformance);
		lastIOPerformance = current;
		return totalIOPerformance;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public void incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	/**
	 * Read from the virtual host on every call; unlike getStreams, this needs appInstance to be
	 * non-null.
	 */
	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	/**
	 * Fires an idle event on the session so that the session handler runs the idle handler
	 * (or queues the idle behind the message it is processing).
	 */
	public void doIdle()
	{
		IoSession idleSession = getSession();
		if (idleSession == null)
			return;
		// Fires idle for both read and write; for a BaseIoSession the idle count is raised too, so
		// it matches the event that was fired.
		idleSession.getFilterChain().fireSessionIdle(idleSession, IdleStatus.BOTH_IDLE);
		if (idleSession instanceof BaseIoSession)
			((BaseIoSession)idleSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}

	/**
	 * Transaction id 0 means no result is wanted, otherwise callResults assigns one. Null
	 * connectArgs are sent as an empty item, so the message always has three entries.
	 */
	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectArgs)
	{
		double callResult = 0.0;
		if (resultObj != null)
			callResult = (double)callResults.add(resultObj);

		// connect carries its arguments object in place of the command object
		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem(""));
		message.add(new AMFDataItem(callResult));
		message.add(connectArgs != null ? (AMFData)connectArgs : (AMFData)new AMFDataItem());
		sendCommand(CHANNEL_COMMAND, 0, message);
	}

	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params)
	{
		callInternal(handlerName, 0, CHANNEL_COMMAND, resultObj, AMFUtils.convertParams(params));
	}

	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params)
	{
		// With a stream, the call goes to message stream stream.getSrc() on CHANNEL_STREAM; with
		// null, it is the same as the plain call on stream 0 and CHANNEL_COMMAND.
		callInternal(handlerName, stream == null ? 0 : stream.getSrc(), stream == null ? CHANNEL_COMMAND : CHANNEL_STREAM, resultObj, AMFUtils.convertParams(params));
	}

	private final void callInternal(String handlerName, int src, int channel, INetConnectionCallResult resultObj, AMFData[] params)
	{
		double callResult = 0.0;
		if (resultObj != null)
			callResult = (double)callResults.add(resultObj);

		// name, transaction id, null command object, arguments
		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem(handlerName));
		message.add(new AMFDataItem(callResult));
		message.add(new AMFDataItem());
		if (params != null)
		{
			// Null parameters become empty items, so the later arguments keep their positions.
			for (int i = 0; i < params.length; i++)
				message.add(params[i] == null ? new AMFDataItem() : params[i]);
		}
		sendCommand(channel, src, message);
	}

	/**
	 * Queues an AMF0 command message (type 20) as ready-made chunks (format 0 header, then
	 * format 3 continuation headers every sendChunkSize bytes).
	 */
	private final void sendCommand(int channel, int src, AMFDataList message)
	{
		byte[] body = message.serialize();
		// Capacity is only a first guess: body, header room, and one byte for each continuation
		// chunk.
		ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 16 + body.length / sendChunkSize);
		// Format 0 header: a basic header with the chunk stream in its low six bits, a zero
		// timestamp, a three-byte big-endian length (bodies up to 16777215 bytes), type 20, then
		// the message stream id in little-endian order.
		out.write(channel & 0x3f);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write((body.length >> 16) & 0xff);
		out.write((body.length >> 8) & 0xff);
		out.write(body.length & 0xff);
		out.write(20);
		out.write(src & 0xff);
		out.write((src >> 8) & 0xff);
		out.write((src >> 16) & 0xff);
		out.write((src >> 24) & 0xff);
		int sent = 0;
		// For a 300-byte body and chunk size 128, the loop writes 128 bytes, a 0xc0 header, 128
		// bytes, another header, then 44 bytes: 314 bytes in all with the 12-byte header. An empty
		// body writes the header only.
		while (sent < body.length)
		{
			if (sent > 0)
				out.write(0xc0 | (channel & 0x3f));
			int len = Math.min(sendChunkSize, body.length - sent);
			out.write(body, sent, len);
			sent += len;
		}

		// All chunks of the message go into one ResponseFunction, which is queued and then
		// flushed.
		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(out.toByteArray());
		getRespFunctions().add(respFunc);
		flush();
	}

	/**
	 * Sends a ping request (user control event 6) whose timestamp is the ping's key; the
	 * server echoes it in a ping response, which NetConnectionProcessData hands to
	 * handlePingResult.
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		long now = System.currentTimeMillis();
		// The key is milliseconds since connectTime, kept to 31 bits. A ping 45000 ms after
		// connect gets 45000, or 45001 if pingResults still holds 45000; the bump wraps to 0 past
		// 0x7fffffff.
		int pingKey = (int)((now - connectTime) & 0x7fffffffL);
		while (pingResults.exists(pingKey))
			pingKey = (pingKey + 1) & 0x7fffffff;

		// 18 bytes: a format 0 header on chunk stream 2 with length 6, type 4 and message stream
		// 0, then event type 6 and the key, both big-endian.
		byte[] data = {
			2, 0, 0, 0, 0, 0, 6, 4, 0, 0,
			0, 0, 0, 6, (byte)(0xff & (pingKey >> 24)), (byte)(0xff & (pingKey >> 16)), (byte)(0xff & (pingKey >> 8)), (byte)(0xff & pingKey)
		};

		// Registered before the message is queued, so the key is already taken by the time the
		// ping can be written.
		pingResults.add(now, pingKey, pingResult);

		ResponseFunction pingMessage = new ResponseFunction(this);
		pingMessage.addBytes(data);
		getRespFunctions().add(pingMessage);
		flush();

		return pingKey;
	}

	public void handlePingResult(int pingIndex, boolean hasResult)
	{
		pingResults.handleResult(this, pingIndex, hasResult);
	}

	public void checkPingTimeout()
	{
		IoSession checkSession = getSession();
		long messagesWaiting = 0;
		if (checkSession != null)
			messagesWaiting = checkSession.getScheduledWriteBytes();
		// Timeouts are checked only when no bytes are waiting to be written, so a ping held back
		// behind queued data is not counted as lost; with no session, the check always runs.
		if (messagesWaiting == 0)
			pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	/**
	 * Keeps a quiet connection alive: pings the server when nothing has been received or
	 * pinged for IDLEPING_FREQUENCY.
	 */
	public void checkLastIdlePing()
	{
		if (handshake < 2)
			return;
		long now = System.currentTimeMillis();
		// The later of the last idle ping and the last packet counts, with connectTime used if
		// both are still -1. A packet 31000 ms ago and no idle ping gives 31000 >= 30000, so a
		// ping is sent and lastIdlePingTime moves to now.
		long last = Math.max(lastIdlePingTime, lastPacketTime);
		if (last < 0)
			last = connectTime;
		if (now - last >= IDLEPING_FREQUENCY)
		{
			lastIdlePingTime = now;
			// No result handler is passed, so the outcome of a keep-alive ping is reported to no
			// listener.
			ping(null);
		}
	}

	/**
	 * Writes what is pending when nothing else will: outside of the session handler the
	 * pending calls are sent by running the adapter on an idle event.
	 */
	private final void flush()
	{
		// Until handshake reaches 2, nothing is fired, and whatever was queued stays in
		// respFunctions.
		if (handshake < 2)
			return;
		doIdle();
	}
}
