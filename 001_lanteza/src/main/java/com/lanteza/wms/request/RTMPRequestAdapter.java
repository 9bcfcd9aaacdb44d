/*
 * Handles one RTMP or RTMPT request for a client and writes the reply into the response stream.
 * Type 5 goes straight to FCSRequestAdapter, and a client id of -1 registers a new client. Any
 * other request runs under the client's request lock. For protocol 3, requests that arrive out of
 * order are parked in the client's pending map and merged into one body once the expected sequence
 * number arrives. Type 2 data moves the client through handshake states 0, 1 and 2 to 3, where
 * normal message processing starts; type 3 checks connection health and type 4 closes. Afterwards
 * queued function and stream output, or a single index byte, is written and optionally encrypted,
 * while partial input is carried to the next call as the client's leftover data.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {

	/**
	 * Source of the single index byte written when a non-protocol-1 response has no queued output;
	 * indexed by the client's response index, and any index at or past its length writes 0x21
	 * instead.
	 */
	static final byte[] responseTable = new byte[] { };

	/**
	 * Parses str as a base-36 integer, takes its two's-complement bytes, XORs each byte with two
	 * entries of key (one offset from k, one from k2) and builds a String from the result in the
	 * platform charset.
	 */
	public static String fN(String str) {
		byte[] key = new byte[] {};
		BigInteger bi = new BigInteger(str, 36);
		byte[] out = bi.toByteArray();
		int k = 5 + out.length;
		int k2 = (0xff & key[out.length % key.length]);
		for (int x = 0; x < out.length; x++) {
			out[x] ^= key[(k + x) % key.length];
			out[x] ^= key[(k2 + x) % key.length];
		}
		return new String(out);
	}

	public static String fS(byte[] iv, String longName) {
		return Server.fS(iv, longName);	
	}

	/**
	 * Drops the characters at positions 11 and 21, which leaves 23 characters from positions 0-10,
	 * 12-20 and 22-24. It then moves each character x of that string to position s2[x]. inStr
	 * needs at least 25 characters, and s2 must hold a target in 0..22 for every position.
	 */
	public static String sDescramble2(String inStr, int seed) {
		int x = 0;
	    String outStr = "";
	    // The permutation is chosen by the character at position 11, decoded with the seed through
	    // ServerHandler.dDecode.
	    int[] s2 = ModuleConnect.getS2(ServerHandler.dDecode(inStr.substring(11,12), seed));
	    outStr = inStr.substring(0,11) + inStr.substring(12,21) + inStr.substring(22,25);
	    int len = outStr.length();

	    // tempStr keeps the unpermuted order as the source, since outStr is rewritten on every
	    // pass of the loop.
	    String tempStr = outStr;
	    for (x = 0; x < len; x++) 
	    {
	        int loc = s2[x];
	        outStr = outStr.substring(0,loc) + tempStr.substring(x,x+1) + outStr.substring(loc + 1, len );
	    }
		return outStr;
	}
	
	static long lastSequence = -1;

	public static String sUnpretty(String ppString) {
		String pString = "";
		// split takes a regular expression; parts after the fifth are dropped, and the separators
		// between the first five are removed.
		String parts[] = ppString.split(FileChunk.lastIndexOf(11 * 39, ""));
		for(int i=0;i<parts.length && i<5;i++) {
			pString+=parts[i];
		}
		return pString;
	}
	
	public static String sBaggage(String vKey) {
		// Returns the sixth separated field, or null when the key has fewer than six fields.
		String parts[] = vKey.split(Base64.endsWith("", 60 - -64));
		if(parts.length>5) {
			return parts[5];
		}
		return null;
	}
	
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response) 
	{	
		long st = System.currentTimeMillis();
		
		int clientId = -1;
		int reqType = -1;
		
		try
		{
			ByteBuffer body = null;
			int contentLength = 0;
			int headerLength = 0;
			
			reqType = request.getType();
			// Type 5 requests are handed off whole before any client lookup or locking.
			if (reqType == 5)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}
			
			clientId = request.getClientId();
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
			Client client = null;
			
			// An id of -1 marks a session's first request; the client returned by
			// getClient(clientId, true) supplies the new id sent back to the caller.
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.endsWith("", -33 - -6));
				
				client = (Client)vhost.getClient(clientId, true);
				clientId = client.getClientId();
				response.setClientId(clientId);
				
				int protocol = request.getProtocol();
				// RTMPT callers receive the id as text followed by a newline, and the expected
				// sequence is set one past this request so that the next numbered request counts
				// as contiguous.
				if (protocol == 3)
				{
					//write sessionID
					String outString = String.valueOf(clientId);
					outString += "\n";
					client.incrementTotalOutBytes(outString.length());
					response.getOutputStream().write(outString.getBytes());						
					client.setRequestRTMPTSequence(request.getSequence()+1);
				}
				
				client.setProtocol(protocol);
				client.setSSL(request.isSSL());
				
				client.setServerHostPort(request.getSessionInfo().getHostPort());		
				// The setup request carries no payload, so the response path below is skipped.
				return;
			}
			
			client = (Client)vhost.getClient(clientId);
			// An unknown id gets an empty response.
			if (client == null)
			{
				return;
			}

			// The lock serialises every request of one client, which keeps handshake state,
			// leftover bytes, the pending map and the response index consistent between concurrent
			// HTTP requests.
			synchronized (client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();
					
				WMSLogger log =  WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				// log is left non-null only when debug is on, so later steps test for null instead
				// of the level.
				if (!log.isDebugEnabled())
					log = null;
					
				// The response index restarts whenever the request type changes from the previous
				// request.
				if (client.getLastRequestType() != reqType)
					client.resetResponseIndex();
				client.setLastRequestType(reqType);
	
				contentLength = request.getContentLength();
				headerLength = request.getHeaderLength();
				body = request.getBody();
				
				if (request.getProtocol() == 3)
				{
					// out-of-order RTMPT requests are queued until the sequence is contiguous
					long sequence = request.getSequence();
					Long seqLong = new Long(sequence);
					long currentRST = client.getRequestRTMPTSequence();
					Map<Long, RequestRTMPTHolder> map = client.getRequestPending();
					// Fast path: nothing is parked and this request is the expected one, so only
					// the counter advances.
					if (map.size() <= 0 && sequence == currentRST)
					{
						client.setRequestRTMPTSequence(sequence+1);
					}
					else if (map.size() > 200)
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.lastIndexOf(41 + 123, "")+client.getClientId()+FileChunk.lastIndexOf(-19 - -38, "")+map.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.endsWith("", 880 / 228)+client.getClientId()+FileChunk.lastIndexOf(126 + 56, "")+map.size()+FileChunk.lastIndexOf(-53 - -48, "")+sequence+""+client.getRequestRTMPTSequence());
							
						// Only type 2 data is copied into the holder, and the body is released
						// straight after the copy.
						RequestRTMPTHolder holder = new RequestRTMPTHolder();
						holder.sequence = sequence;
						holder.reqType = reqType;
						
						if (reqType == 2)
						{
							holder.buffer = new byte[contentLength];
							body.position(headerLength);
							body.get(holder.buffer, 0, contentLength);
							body.release();
						}
	
						// Once parked, the current request behaves as a type 3 request with no
						// body unless the merge below turns it back into data.
						body = null;
						contentLength = 0;
						headerLength = 0;
						reqType = 3;
						
						map.put(seqLong, holder);
						
						// This request closes the gap. The first loop walks consecutive sequences
						// to total their bytes and spot a type 4; the second removes them and
						// advances the counter. Example: expected 7, parked 8 (100 bytes) and 9
						// (50 bytes), and 7 arrives with 20 bytes: count is 170, the next expected
						// is 10, and the 170 bytes are processed as one type 2 body.
						if (sequence == currentRST)
						{
							Long cLong;
							RequestRTMPTHolder cHolder;
							long sp = sequence;
							int count = 0;
							long csequence; 
							boolean shutdown = false; 
							ByteBuffer bufferData = null;
							while(true)
							{
								cLong = new Long(sp++);
								cHolder = map.get(cLong);
								if (cHolder == null)
									break;
								if (cHolder.buffer != null)
									count += cHolder.buffer.length;
								if (cHolder.reqType == 4)
									shutdown = true;
							}
							
							if (count > 0)
								bufferData = ByteBuffer.allocate(count,false);
							
							sp = sequence;
							while(true)
							{
								cLong = new Long(sp++);
								cHolder = map.remove(cLong);
								if (cHolder == null)
									break;
								csequence = cHolder.sequence;
								client.setRequestRTMPTSequence(csequence+1);
								if (cHolder.buffer != null)
									bufferData.put(cHolder.buffer);
							}
	
							if (bufferData!=null)
							{
								bufferData.position(0);
								body = bufferData;
								headerLength = 0;
								contentLength = count;
								reqType = 2;
								
								if (shutdown)
									client.setShutdownClient(true);
							}
						}
						else
						{
							Collection<RequestRTMPTHolder> vals = map.values();
							Iterator<RequestRTMPTHolder> iterator = vals.iterator();
							RequestRTMPTHolder rHolder;
							int size = 0;
							while(iterator.hasNext())
							{
								rHolder = iterator.next();
								if (rHolder.buffer != null)
									size += rHolder.buffer.length;
							}
							
							if (size > client.getMaximumPendingReadBytes() || map.size() > 200)
								client.setShutdownClient(true);
						}
						
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.lastIndexOf(58 + 30, "")+client.getClientId()+FileChunk.lastIndexOf(19 * 39, "")+map.size()+FileChunk.lastIndexOf(569 / 115, "")+sequence+""+client.getRequestRTMPTSequence());
					}
				}
				
				boolean sendResponse = true;
				
				switch(reqType)
				{
				case 2:
					
					{	
						client.touch();
						client.incrementTotalInBytes(contentLength);

						int handshake = client.getHandshake();

						byte[] data = null;
						switch(handshake)
						{
						// State 0 needs 1537 bytes, a type byte plus a 1536-byte block; anything
						// shorter is saved whole as leftover until more arrives.
						case 0:
							
							data = readRequestBody(client, body, headerLength, contentLength);
							if (log!=null)
								log.info(FileChunk.lastIndexOf(13 * 59, "")+data.length);

							if (data.length >= 1537)
							{
						
								client.setHandshake(1);
								client.setLastHandshakeByte(data[1536]);
								
								// A type byte of 6 selects the encrypted handshake.
								boolean encrypted = (data[0] == 6);
								client.setEncrypted(encrypted);
								
								OutputStream	os	= response.getOutputStream();
								
					            int addSize = 0;
								byte[] responseData = null;
								int clientDigestPos = 1;
					            // When byte 5 is zero the client's 1536-byte block is echoed back;
					            // otherwise the client digest is located and a server block is
					            // generated from it.
					            if (data[5] == 0)
					            {
					                responseData = new byte[1536];
					                System.arraycopy(data,1,responseData,0,responseData.length);
									
					            }
					            else
					            {
					                clientDigestPos = RequestConnectHandshake.getClientHandshakeLocation(data, 1);
					                responseData = RequestConnectHandshake.generateServerHandshake(data, 1, clientDigestPos, encrypted);
					            }
								
								byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(data[0]);
								byte[] handshakeData = new byte[4];
								
								// Protocol 1 writes only the type byte; other protocols prefix it
								// with 0x01, as the response path below does for them.
								if(request.getProtocol() == 1)
								{
									handshakeData[0] = serverHandshakeType;
									os.write(handshakeData,0,1);
									addSize++;
								}
								else
								{
									handshakeData[0] = 0x01;
									handshakeData[1] = serverHandshakeType;
									os.write(handshakeData,0,2);
									addSize+=2;
								}
								
								if (encrypted)
								{
									os.write(RequestConnectHandshake.generateServerHandshake(client, data, 1, clientDigestPos, encrypted));
								}
								else
								{
									os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								}
								os.write(responseData);
								client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length+responseData.length+addSize);
								
								// Bytes past the first 1537 are kept for the next request.
								if(data.length>1537)
									client.setLeftOverData(data, 1537, data.length-1537);
								
							}	
							else
							{
								client.setLeftOverData(data,0,data.length);								
							}
								
							// Handshake replies bypass the shared response writer below.
							return;
						case 1:
							data = readRequestBody(client, body, headerLength, contentLength);
							if (log!=null)
								log.debug(Base64.endsWith("", 63 - 35)+data.length);
						
							// State 1 needs more than 1536 bytes, the client's reply block
							// followed by message data; whatever follows the block falls through
							// to state 2.
							if (data.length <= 1536)
							{
								client.setLeftOverData(data,0,data.length);
								return;
							}
							else
							{
						
								// The time base comes from the first four bytes of the reply
								// block.
								long timeBase = BufferUtils.byteArrayToInt(data, 0);
								timeBase &= ~0L;
								
								client.setTimebase(timeBase);
								
								byte[] leftOverData = data;
								handshake = 2;
								client.setHandshake(handshake);
							
								data = new byte[leftOverData.length-1536];
								System.arraycopy(leftOverData, 1536, data, 0, data.length);
							}
							
						// Falls through with data already set, so state 2 does not read the body
						// again.
						case 2:
							
							boolean proceed = false;
							if (data == null)
								data = readRequestBody(client, body, headerLength, contentLength);
							
							if (log!=null) {
								log.debug(Base64.endsWith("", 827 / 151)+data.length);
							}
							
							// RTMPT proceeds at once; other protocols wait until the first full
							// message is buffered.
							if (request.getProtocol() == 3)
							{
								proceed = true;
							}
							else
							{
								
								if (data.length > 12)
								{
									// The 12-byte header carries a 3-byte length at offset 4, and
									// one extra byte is counted per chunk boundary. With a chunk
									// size of 128, a length of 300 gives count 2 and needs 314
									// bytes, while a length of 256 gives 2, reduced to 1, and
									// needs 269 bytes.
									int packetLength = BufferUtils.byteArrayToInt(data,4,3, false);
									int count = packetLength/client.getReceiveChunkSize();
									
									//fudge factor
									if ((packetLength%client.getReceiveChunkSize())==0)
										count--;
									
									if (data.length < (12+packetLength+count))
									{
										client.setLeftOverData(data,0,data.length);
									}
									else
										proceed = true;
								}
								else
								{
									client.setLeftOverData(data, 0, data.length);
								}
							}
							
							if (proceed == false)
							{								
								return;
							}
									
							body = ByteBuffer.wrap(data);
							contentLength = data.length;
						
							client.setHandshake(3);
	
							String clientIPStr = request.getSessionInfo().getIpAddress();
							if (clientIPStr != null)
								client.setIp(clientIPStr);
							
							
							{
								ArrayList<RequestFunction> reqFunctions = new ArrayList<RequestFunction>();
								// The first messages are decoded into a list of functions, which
								// is then executed.
								RequestProcessData.processNextRequest(vhost, client, body, 0, contentLength, reqFunctions);
								client.touch();
								RequestProcessFunctions.processFunctions(vhost, client, reqFunctions);
								client.touch();
							}
							
							break;
						default:
							// After the handshake, new bytes pass through the inbound handler in
							// place before ClientWorker processes them; no leftover merge happens
							// here.
							IRTMPEncrypt rtmpHandlerIn = client.getRTMPEncryptHandlerIn();
							if(rtmpHandlerIn != null)
							{
								rtmpHandlerIn.encrypt(body.array(), headerLength, contentLength);
							}
							ClientWorker.processNextReq(vhost, client, body, headerLength, contentLength);
						   	break;
						}
						client.touch();
						break;
					}
				case 3:
					client.touch();
					// Only protocol 1 runs the periodic ping validation; a pending shutdown flag
					// closes the client and suppresses the reply.
					if (request.getProtocol() == 1)
						validateConnection(request, client);
					client.checkPingTimeout();
					if (client.isShutdownClient())
					{
						closeClient(client, request, response);
						sendResponse = false;
					}
					break;
				case 4:
				{
					// The reply is still written after closing, since sendResponse stays true.
					closeClient(client, request, response);
					break;
				}
				}
				
				if (sendResponse)
				{
					
					response.addResponseListener(client.getWriteListener());
					client.touch();
					// The three pending-output calls are made only when canSendData allows it, and
					// doneSendData is called further down for the same case.
					boolean doneSend = client.canSendData();
					if (doneSend)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					
					client.touch();
					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
					
					IFasterByteArrayOutputStream baos  = (IFasterByteArrayOutputStream)response.getOutputStream();
					
					int size = 0;
					byte[] ba = null;
					
					boolean encrypt = false;
					boolean writeIndexByte = false;
					
					// Non-protocol-1 replies always lead with one byte: 0x01 before queued output,
					// or an index byte when there is none.
					if (request.getProtocol()!=1)
						writeIndexByte = true;
	
					// Writing queued output resets the response index, so the next index byte is
					// taken from the start of responseTable.
					if (doneSend && (respFunctions.isPending() || respStreams.isPending()))
					{
						client.resetResponseIndex();
	
						if (request.getProtocol()!=1)
						{
							ba = new byte[1];
							ba[0] = (byte)0x01;
							baos.write(ba);
							size += ba.length;
							encrypt = true;
						}
						
						size+= respFunctions.output(baos, client.getSendChunkSize());
						client.touch();
						size+= respStreams.output(baos, client);
						client.touch();
						writeIndexByte = false;
					
					}
					
					if (writeIndexByte)
					{
						ba = null;
						
						size = 1;
						ba = new byte[1];
						// Example: with a three-entry table, index 3 writes 0x21.
						int index = client.incResponseIndex();
						if (index >= responseTable.length)
							ba[0] = (byte)(0x21);
						else
							ba[0] = responseTable[index];
								
						client.touch();
						baos.write(ba);
						encrypt = true;
	
					}
					
					if (size > 0)
						client.incrementTotalOutBytes(size);
					
					if (doneSend)
						client.doneSendData();
					
					// Immediate idle is never requested for RTMPT.
					if (client.clearImmediateIdle() && request.getProtocol()!=3)
						response.setImmediateIdle(true);
					
					IRTMPEncrypt rtmpHandlerOut = client.getRTMPEncryptHandlerOut();
					if(rtmpHandlerOut != null)
					{
						// The flag is true only when a leading 0x01 or index byte was written in
						// this call.
						baos.encrypt(rtmpHandlerOut, encrypt);
					}
				}
				// Each protocol-1 data request restarts the validation clock, so pings are sent
				// only after the client has been quiet for a full period.
				if (request.getProtocol() == 1 && reqType == 2)
					client.setLastValidateTime(System.currentTimeMillis());
							
			}
		}
		catch (Exception e)
		{
			// Failures are printed but not rethrown, so the caller sends whatever was already
			// written to the response.
			e.printStackTrace();	
		}
		finally
		{
			long et = System.currentTimeMillis();
			long rt = et - st;
		}
	}

	/**
	 * Puts leftover bytes from earlier calls ahead of the new body bytes and clears the leftover,
	 * so callers must save again whatever stays unused. The inbound handler runs only over the new
	 * bytes, since the leftover was already handled. Example: 10 leftover bytes plus 20 new bytes
	 * give a 30-byte array with positions 10-29 handled. The body is released, so callers must not
	 * use it afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer body, int headerLength, int contentLength)
	{
		byte[] data = null;
		
		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
	
		IRTMPEncrypt rtmpHandlerIn = client.getRTMPEncryptHandlerIn();
		if (leftOverData != null)
		{
			data = new byte[leftOverData.length + contentLength];
			System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
			body.position(headerLength);
			body.get(data, leftOverData.length, contentLength);
			
			if(rtmpHandlerIn != null)
			{
				rtmpHandlerIn.encrypt(data, leftOverData.length, contentLength);
			}
		}
		else
		{
			data = new byte[contentLength];
			body.position(headerLength);
			body.get(data);
			if(rtmpHandlerIn != null)
			{
				rtmpHandlerIn.encrypt(data, 0, contentLength);
			}
		}
		body.release();
		
		return data;
	}

	
	/**
	 * Removes the client from its virtual host and marks the response closed; when the host lookup
	 * returns null, nothing is done.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.lastIndexOf(114 + 36, "")+request.getVHostName()+FileChunk.lastIndexOf(233 / 62, "")+clientId);
			
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}

	/**
	 * Sends a ping when the validation period has passed or scheduled writes exceed the maximum
	 * pending write bytes. The ping is skipped while one is already in flight, when the period is
	 * zero or less, or for a live-encoder client with encoder validation turned off. The first
	 * call only records the time.
	 */
	private static void validateConnection(RtmpRequestMessage request, Client client)
	{
		long currentTime = System.currentTimeMillis();
		long lastTime = client.getLastValidateTime();
		long period = client.getValidationFrequency();
		boolean overflow = false;
		
		long maxWri = client.getMaximumPendingWriteBytes();
		if (maxWri > 0)
		{
			IoSession s = client.getIoSession();
			int scheduledWriteBytes = s==null?0:s.getScheduledWriteBytes();
			if (scheduledWriteBytes > maxWri)
				overflow = true;
		}

			
		if (lastTime == 0)
		{	
			client.setLastValidateTime(currentTime);	
		}
		else if (
					!(client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections()) && 
					!client.isValidatingConnection() && period > 0 && ( (currentTime - lastTime) > period || overflow)
				)
		{
			// Blocks overlapping pings until the result clears the flag or the client is marked
			// for shutdown.
			client.setValidatingConnection(true);
			
			final long validateTime = System.currentTimeMillis();
			client.setLastValidateTime(validateTime);

			// Captures the session's write counters at ping time so that the result can tell
			// whether writes advanced in the meantime.
			class ValidateResult implements IModulePingResult
			{
				private long validateTime = 0;
				private long writtenBytes = 0;
				private long firstWriteRequestId = -1;
				private long scheduledWriteBytes = 0;
				
				public ValidateResult(Client client, long validateTime)
				{
					this.validateTime = validateTime;
					
					IoSession s = client.getIoSession();
					if (s != null)
					{
						writtenBytes = s.getWrittenBytes();
						firstWriteRequestId = s.getFirstWriteRequestId();
						scheduledWriteBytes = s.getScheduledWriteBytes();
					}
				}
				
				/**
				 * A failed ping is still accepted when the first pending write id has changed
				 * since the last ping, and either the written-byte count moved or a newer
				 * validation time was recorded. Example: 5000 bytes written at ping time and 8000
				 * now, with 2000 scheduled, counts as success. Scheduled writes over the maximum
				 * fail the ping regardless, and a failure marks the client for shutdown, which
				 * takes effect on its next type 3 request.
				 */
				public void onResult(IClient client, long param1, int param2, boolean success) 
				{
			
					Client rtmpClient = (Client)client;
					

					IoSession s = rtmpClient.getIoSession();
					long currentWrittenBytes = 0;
					long currentFirstWriteRequestId = -1;
					long lastPingWriteId = rtmpClient.getLastPingWriteId();
					int currentScheduledWriteBytes = 0;
					if (s != null)
					{
						currentWrittenBytes = s.getWrittenBytes();
						currentScheduledWriteBytes = s.getScheduledWriteBytes();
						currentFirstWriteRequestId = s.getFirstWriteRequestId();
					}
					
					boolean debug = false;
					
					if (debug )
						WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 5 * 7)+rtmpClient.getClientId()+FileChunk.lastIndexOf(894 / 160, "")+success+FileChunk.lastIndexOf(45 * 7, "")+validateTime+FileChunk.lastIndexOf(287 / 44, "")+rtmpClient.getLastValidateTime()+FileChunk.lastIndexOf(59 + 100, "")+scheduledWriteBytes+FileChunk.lastIndexOf(437 / 85, "")+writtenBytes+Base64.endsWith("", -29 - -52)+currentWrittenBytes);
								
					String reason = "";
					if (!success)
					{
						//validate that the currentFirstWriteRequestId has changed
						if (lastPingWriteId == -1 || lastPingWriteId != currentFirstWriteRequestId)
						{
							//check number of bytes written, and note progress
							if (writtenBytes > 0 && currentWrittenBytes > 0 && scheduledWriteBytes > 0 && writtenBytes != currentWrittenBytes)
							{
								if (debug )
									WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.lastIndexOf(123 - 44, "")+rtmpClient.getClientId()+Base64.endsWith("", 3 * 13)+scheduledWriteBytes+Base64.endsWith("", 47 * 41)+writtenBytes+""+currentWrittenBytes);
								success = true;	
							}
							
							if(validateTime != rtmpClient.getLastValidateTime())
							{
								if (debug )
									WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.lastIndexOf(51 * 35, "")+rtmpClient.getClientId()+Base64.endsWith("", 15 - -22)+validateTime+""+rtmpClient.getLastValidateTime());
								success = true;
							}
						}						
					}
					
					// Stored for the stuck-write comparison made on the next ping.
					rtmpClient.setLastPingWriteId(currentFirstWriteRequestId);

					long maxPendingWriteBytes  = rtmpClient.getMaximumPendingWriteBytes();
					if (maxPendingWriteBytes > 0 && currentScheduledWriteBytes > maxPendingWriteBytes)
					{
						success = false;
						reason += FileChunk.lastIndexOf(1375 / 197, "")+currentScheduledWriteBytes+Base64.endsWith("", 975 / 216)+maxPendingWriteBytes+"";
					}
					
					if (lastPingWriteId != -1 && lastPingWriteId == currentFirstWriteRequestId)
						reason += FileChunk.lastIndexOf(63 * 3, "")+lastPingWriteId+FileChunk.lastIndexOf(481 / 114, "")+currentFirstWriteRequestId+Base64.endsWith("", 938 / 208)+firstWriteRequestId+"";
					
					if (!success)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith("", 40 - 32)+rtmpClient.getClientId()+FileChunk.lastIndexOf(-65 - 11, "")+reason, Base64.endsWith("", 57 - -12), "", 401, rtmpClient.getClientId()+"");
						rtmpClient.setShutdownClient(true);
					}
					else
					{	
						// Success ends the in-flight state and restarts the period from now.
						rtmpClient.setValidatingConnection(false);
						rtmpClient.setLastValidateTime(System.currentTimeMillis());							
					}
				}
			}			

			client.ping(new ValidateResult(client, validateTime));
		}
		
	}
}
