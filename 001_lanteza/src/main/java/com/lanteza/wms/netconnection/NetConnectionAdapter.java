/*
 * Drives one connection through its handshake and message flow, one incoming packet per call. At
 * stage 0 it sends the opening handshake packet. At stage 1 it gathers the peer's reply across
 * packets and answers it. After that it feeds packet bodies to NetConnectionProcessData. State
 * lives on the INetConnection: the handshake stage, leftover partial handshake bytes, byte
 * counters and the queue of pending response functions. Past the handshake, each call ends by
 * writing queued responses and letting any publisher write to the same stream.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter {
	public static void service(INetConnection conn, RtmpRequestMessage req, RtmpResponseMessage resp) 
	{
		try
		{
			// Stage 0 sends the opening packet and returns without reading or counting the request
			// body; stage 1 waits for the peer's reply.
			int connHandshake = conn.getHandshake();
			if (connHandshake == 0)
			{
				OutputStream out = resp.getOutputStream();
				// The buffer is one marker byte followed by the stored handshake bytes. The copy
				// throws if that array is longer than 1536 bytes, and any shorter tail stays zero.
				byte [] shakeData = new byte[1537];
				shakeData[0] = 0x03;
				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, shakeData, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				
				out.write(shakeData);
				
				conn.setHandshake(1);
				return;
			}
			
			int length = req.getContentLength();
			int offset = req.getHeaderLength();
			ByteBuffer in = req.getBody();
									
			((NetConnection)conn).incrementTotalInBytes(length);
	
			if (connHandshake == 1)
			{
				if (length == 0)
					return;
				
				// Bytes kept from earlier packets are put in front, so a reply split as 2000 +
				// 1073 bytes is complete on the second call.
				byte[] inputData = readBody(conn, in, offset, length);
				
				// keep partial handshake data until the full server reply has arrived
				if (inputData.length < 3073)
				{
					conn.setLeftOverData(inputData, 0, inputData.length);
					return;
				}
				
				byte[] outputData = RequestConnectHandshake.generateClientHandshake(inputData, 1);
				resp.getOutputStream().write(outputData);

				conn.setHandshake(2);

				// Zeroing length stops the handshake bytes from being parsed as messages below;
				// the body buffer has already been released by readBody.
				length = 0;
				
				// notify connection handler that the handshake was successful
				INetConnectionCallResult handshakeResult = conn.getHandshakeResult();
				if (handshakeResult != null)
				{
					handshakeResult.onResult(conn, null, null);
				}			
			}
			
			if (length > 0)
			{
				conn.setLastValidateTime(System.currentTimeMillis());
				
				List rs = new ArrayList();

				// Parses the messages in this body; any entries left in rs are reported only as a
				// count.
				NetConnectionProcessData.processNextRequest(conn, in, offset, length, rs);

				if (rs.size()>0)
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(FileChunk.lastIndexOf(63 * 7, "")+rs.size());
				
				conn.packetComplete();
				
				conn.checkPingTimeout();
				conn.checkLastIdlePing();
				long totalInBytes = conn.getTotalInBytes();
				// Checked once per packet: past the confirmation threshold, a byte-count
				// acknowledgement is queued. Its last four bytes are the low 32 bits of
				// totalInBytes, most significant first, so 70000 (0x00011170) gives 0, 1, 17, 112.
				if (totalInBytes > conn.getNextConfirmBytesReceived())
				{	
					conn.incrementNextConfirmBytesReceived();
					byte[] data = {
						2, 0, 0, 0, 0, 0, 4, 3, 0, 0,
						0, 0, (byte)(0xff & (totalInBytes >> 24)), (byte)(0xff & (totalInBytes >> 16)), (byte)(0xff & (totalInBytes >> 8)), (byte)(0xff & totalInBytes)
					};
					ResponseFunction rfibr = new ResponseFunction(conn);	
					rfibr.addBytes(data);
					conn.getRespFunctions().add(rfibr);					
				}			
				
				conn.setLastValidateTime(System.currentTimeMillis());
			}
		
			int size = 0;
			OutputStream out = resp.getOutputStream();
			
			ResponseFunctions resFuncs = conn.getRespFunctions();
			// Queued responses are written in pieces of the connection's send chunk size. Only
			// their byte count feeds the out-byte total, not what the publisher writes.
			if (resFuncs.isPending())
				size += resFuncs.output(out, conn.getSendChunkSize());
				
			INetConnectionPublisher publishHandler = conn.getPublishHandler();
			if (publishHandler != null)
			{
				// A new eight-slot array is handed to play on each call; nothing here reads it
				// afterwards.
				long offsets[] = new long[8];
				publishHandler.play(conn, out, offsets);
			}
			
			((NetConnection)conn).incrementTotalOutBytes(size);
		}
		catch (Exception e)
		{
			// Any failure, including I/O on the output stream, is logged and swallowed, so callers
			// never see an exception from service.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(FileChunk.lastIndexOf(37 * 57, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the leftover bytes plus length bytes read from offset. The leftover is cleared first
	 * so it is used only once. The buffer is released, so callers must not read in afterwards.
	 */
	private static byte [] readBody(INetConnection conn, ByteBuffer in, int offset, int length)
	{
		byte[] inputData = null;
		
		byte [] leftOverData = conn.getLeftOverData();
		conn.clearLeftOverData();
		
		if (leftOverData != null)
		{
			inputData = new byte[leftOverData.length+length];
			System.arraycopy(leftOverData, 0, inputData, 0, leftOverData.length);
			in.position(offset);
			in.get(inputData, leftOverData.length, length);			
		}
		else
		{
			inputData = new byte[length];
			in.position(offset);
			in.get(inputData);
		}
		
		in.release();
		
		return inputData;
	}

}
