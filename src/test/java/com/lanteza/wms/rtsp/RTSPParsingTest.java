package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPResponse;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPWorker;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

// RTSP messages in and out, and the RTSP client worker of the media caster against a small RTSP
// responder on 127.0.0.1. Charset, method and header names and line ends of these classes are hidden
// strings: the tests show how far each one gets.
public class RTSPParsingTest
{
	static final String REQUEST = "DESCRIBE rtsp://127.0.0.1/live/stream1 RTSP/1.0\r\nCSeq: 2\r\nContent-Length: 5\r\n\r\nabcde";
	static final String RESPONSE = "RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Length: 11\r\n\r\nv=0\r\ns=test";

	@Test
	public void requestParsingFindsTheHeaderEndButStopsAtTheHiddenCharsetName()
	{
		byte[] data = REQUEST.getBytes();
		int headerLength = REQUEST.indexOf("\r\n\r\n") + 4;

		// RTSPRequestMessage.java:201 new String(headerBytes, <hidden charset>): the content length stays 0
		int[] lengths = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
		assertArrayEquals(new int[]{headerLength, 0}, lengths);
		assertNull(RTSPRequestMessage.quickParseHeader(data, 0, headerLength - 1));
		// (the parsing of the whole request stops the same way at RTSPRequestMessage.java:281: RTSPJobTest)
	}

	@Test
	public void responsesAreGatheredButSerializeStopsAtTheHiddenCharsetName()
	{
		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage("rtsptest-novhost");
		RTSPResponseMessages responses = new RTSPResponseMessages(rtmpResponse);
		RTSPResponseMessage message = new RTSPResponseMessage();
		message.setResponseCode(404);
		message.setCSeq(3);
		responses.addMessage(message);
		responses.addMessage(null);
		assertEquals(1, responses.getMessageCount());
		responses.setIsDidClose(true);
		// RTSPResponseMessage.java:116 getBytes(<hidden charset>) throws: nothing reaches the connection
		responses.serialize();
		assertEquals(0, rtmpResponse.getBodyLength());
	}

	@Test
	public void responseLengthAndStatusStopAtTheHiddenCharsetName()
	{
		byte[] data = RESPONSE.getBytes();
		int headerLength = RESPONSE.indexOf("\r\n\r\n") + 4;
		// RTPSessionDescriptionDataProviderBasicRTSPResponse.java:413: the content length is not read
		assertEquals(headerLength, RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, 0, data.length));
		// ...java:288: status line and headers are not read
		RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
		response.parseMessage(data, 0, data.length);
		assertEquals(headerLength, response.getHeaderLength());
		assertEquals(0, response.getStatus());
		assertEquals(-1, response.getCSeq());
		assertNull(response.getBodyAsString());
	}

	@Test
	public void bytesBehindAPendingRequestAreDecodedOnce()
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		RtmpRequestMessage pending = new RtmpRequestMessage(info, "", 34, false);
		pending.setBody(ByteBuffer.wrap(REQUEST.getBytes()));
		info.setPendingRequest(pending);
		// half an interleaved frame arrives; the pending request ends (it has no virtual host: no answer)
		byte[] halfFrame = "$\0\0\6abcd".getBytes();
		RtmpRequestMessage data = new RtmpRequestMessage(info, "", 34, false);
		data.setBody(ByteBuffer.wrap(halfFrame));
		RTSPRequestAdapter.service(null, data, new RtmpResponseMessage("rtsptest-novhost"));
		assertFalse(info.isPendingRequest());
		RtmpLeftover leftover = info.getLeftovers().get(0);
		assertArrayEquals(halfFrame, Arrays.copyOfRange(leftover.buffer, leftover.offset, leftover.offset + leftover.len));
	}

	@Test
	public void tunnelledRequestIsDecodedWhenItsFirstChunkHoldsUnderFourBase64Bytes()
	{
		// the tunnel's GET connection is asked for its session information once a whole request is decoded
		final List<Object> asked = new ArrayList<Object>();
		IoSession getConnection = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[]{IoSession.class}, (proxy, method, args) ->
		{
			asked.add(method.getName());
			return null;
		});
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(null), "tunnel");
		tunnel.setResponseSession(getConnection);
		String base64 = Base64.encodeBytes("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes());
		for (String chunk : new String[]{base64.substring(0, 2), base64.substring(2)})
		{
			RtmpRequestMessage post = new RtmpRequestMessage();
			post.setBody(ByteBuffer.wrap(chunk.getBytes()));
			post.setContentLength(chunk.length());
			tunnel.handleMessage(null, post, new RtmpResponseMessage("rtsptest-novhost"), false);
		}
		assertEquals(Arrays.asList("getAttribute"), asked);
	}

	@Test(timeout = 20000)
	public void workerSendsDescribeToTheServerAndDropsTheUnreadableAnswer() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), null);
		Socket socket = null;
		try
		{
			int port = server.getLocalPort();
			assertTrue(worker.doConnect("rtsp://user:secret@127.0.0.1:" + port + "/live/stream1", 5000));
			socket = server.accept();
			socket.setSoTimeout(5000);
			InputStream in = socket.getInputStream();
			String expected = " rtsp://127.0.0.1:" + port + "/live/stream1 ";
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (request.size() < expected.length())
			{
				int n = in.read(buf);
				if (n < 0)
					break;
				request.write(buf, 0, n);
			}
			// the URL goes without its credentials; the method name, the protocol name, the line ends and the
			// header names are hidden (RTPSessionDescriptionDataProviderBasicRTSPWorker.java:212-213,
			// RTPSessionDescriptionDataProviderBasicRTSPRequest.java:21, :130-137, :52): the request carries
			// no method, no "RTSP/1.0" and no CRLF, and the accept header, under the same empty name as the
			// CSeq header, replaces the CSeq number with its empty value
			assertEquals(expected, request.toString());

			OutputStream out = socket.getOutputStream();
			out.write(RESPONSE.getBytes());
			out.flush();
			// the worker reads status 0 from the answer; the method names it compares with are hidden and
			// coincide, so the answer is taken for a keep-alive's (RTPSessionDescriptionDataProviderBasicRTSPWorker.java:331)
			// and dropped: no session description, and the connection stays open
			socket.setSoTimeout(1000);
			boolean closed = false;
			try
			{
				closed = in.read(buf) < 0;
			}
			catch (SocketTimeoutException e)
			{
			}
			assertFalse(closed);
			assertNull(worker.getSDPData());
		}
		finally
		{
			worker.close();
			if (socket != null)
				socket.close();
			server.close();
		}
	}

	@Test(timeout = 20000)
	public void workerConnectFailsWhenNothingListens() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = server.getLocalPort();
		server.close();
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), null);
		assertFalse(worker.doConnect("rtsp://127.0.0.1:" + port + "/live/stream1", 2000));
		worker.close();
	}
}
