package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionAdapter;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * RTMP on the wire: bytes decoded by RtmpRequestDecoder and RequestProcessData, dispatched by RTMPRequestAdapter,
 * and written back in chunks by ResponseFunction.
 */
public class RtmpCodecTest
{
	private static final String VHOST = "rtmpcodec";
	private static IVHost vhost;

	@BeforeClass
	public static void createVHost()
	{
		vhost = VHostSingleton.getInstance(VHOST, true);
		// Server's start does this before any port is bound
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
	}

	/** A user module with one method a client may call */
	public static class AddModule extends ModuleBase
	{
		public void add(IClient client, RequestFunction function, AMFDataList params)
		{
			sendResult(client, params, params.getDouble(PARAM1) + params.getDouble(PARAM2));
		}
	}

	@Test(timeout = 20000)
	public void handshakeAndConnectReachModuleConnectThroughTheDecoder() throws Exception
	{
		final BlockingQueue<RtmpRequestMessage> received = new LinkedBlockingQueue<RtmpRequestMessage>();
		final BlockingQueue<IoSession> sessions = new LinkedBlockingQueue<IoSession>();
		// ServerHandler sets the session up; its messageReceived stops at the licence check (MediaStreamBase.sinfo),
		// so the test takes the decoded messages behind it and dispatches them as handleMessage does after it
		ServerHandler handler = new ServerHandler(VHOST, false, new HostPort(), null)
		{
			public void sessionOpened(IoSession session) throws Exception
			{
				super.sessionOpened(session);
				sessions.add(session);
			}

			public void messageReceived(IoSession session, Object message)
			{
				received.add((RtmpRequestMessage) message);
			}
		};
		SocketAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", freePort());
		acceptor.bind(address, handler, config);
		Socket socket = new Socket(address.getAddress(), address.getPort());
		try
		{
			// C0 C1
			OutputStream out = socket.getOutputStream();
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c0c1, 1, 1536);
			out.write(c0c1);
			out.flush();

			RtmpRequestMessage first = received.poll(10, TimeUnit.SECONDS);
			RtmpSessionInfo sessionInfo = first.getSessionInfo();
			assertEquals(1, sessionInfo.getProtocol());
			assertEquals(1, first.getProtocol());
			assertEquals(RtmpRequestMessage.REQTYPE_SEND, first.getType());

			RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
			open.setType(RtmpRequestMessage.REQTYPE_OPEN);
			open.setClientId(-1);
			RtmpResponseMessage openResponse = new RtmpResponseMessage(VHOST);
			RTMPRequestAdapter.service(open, openResponse);
			Client client = (Client) vhost.getClient(openResponse.getClientId());
			assertNotNull(client);

			int total = dispatch(first, client);
			while (total < c0c1.length)
				total += dispatch(received.poll(10, TimeUnit.SECONDS), client);
			assertEquals(1, client.getHandshake());
			// the answer (S0 S1 S2) is lost: the output stream class name at VHost.java:232 is hidden, so
			// RtmpResponseMessage has no stream and RTMPRequestAdapter.java:325 throws
			assertNull(new RtmpResponseMessage(VHOST).getOutputStream());

			// C2, then connect: a command with an object whose one member is under the empty name the hidden keys read.
			// The connect command's name is a hidden string too (RequestProcessFunctions.java:29): a client's own
			// name for it is not matched, so the command goes under the project's (empty) name
			AMFDataObj connectObj = new AMFDataObj();
			connectObj.put("", "x");
			ResponseFunction command = new ResponseFunction((IClient) null, new AMFObj(3, 0));
			command.addBody(new AMFDataItem(RequestProcessFunctions.COMMAND_CONNECT));
			command.addBody(new AMFDataItem(1.0));
			command.addBody(connectObj);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write(new byte[1536]);
			command.write(bytes, 128);
			out.write(bytes.toByteArray());
			out.flush();
			total = 0;
			while (total < bytes.size())
				total += dispatch(received.poll(10, TimeUnit.SECONDS), client);

			assertEquals(3, client.getHandshake());
			// ModuleConnect.connect read the connect object (flashVer is its first member read);
			// it stops at ModuleConnect.java:161, where the objectEncoding member, under the same hidden (empty) name,
			// is the string "x" and not a number
			assertEquals("x", client.getFlashVer());
			assertNull(client.getAppInstance());

			// an answer leaves as ServerHandler.dispatchRequest writes it for RTMP: a one byte buffer carrying its blocks
			FasterByteArrayOutputStream answer = new FasterByteArrayOutputStream(1024);
			answer.write(3);
			answer.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
			ByteBuffer carrier = ByteBuffer.allocate(1, false);
			carrier.setExtra(new FastMinaMessage(answer.getBuffers(), answer.size()));
			carrier.put((byte) 0);
			carrier.flip();
			sessions.poll(10, TimeUnit.SECONDS).write(carrier).join();
			byte[] read = new byte[answer.size()];
			socket.setSoTimeout(10000);
			new DataInputStream(socket.getInputStream()).readFully(read);
			assertArrayEquals(answer.toByteArray(), read);
		}
		finally
		{
			socket.close();
			acceptor.unbindAll();
		}
	}

	@Test
	public void callReachesTheModuleMethodAndItsResultReturns() throws Exception
	{
		Client client = new Client(vhost, 1001);
		AMFDataList call = new AMFDataList();
		call.add("add");
		call.add(7.0);
		call.add(new AMFDataItem());
		call.add(2);
		call.add(3);
		List<RequestFunction> functions = decode(new Client(vhost, 1002), write(call, 0, 0, new AMFObj(3, 0)));
		assertEquals(1, functions.size());
		AMFDataList params = functions.get(0).getMessage();

		// as ModuleUtils.addModuleToApp registers a module's methods: it stops at ModuleUtils.java:95, which compares
		// the return type's name with a hidden string, so the registration is made here
		ModuleFunctions modFunctions = new ModuleFunctions();
		modFunctions.add("add", new ModuleFunction(AddModule.class, AddModule.class.getMethod("add", IClient.class, RequestFunction.class, AMFDataList.class), "add", new AddModule()));
		assertTrue(modFunctions.invoke(params.getString(0), client, functions.get(0), params));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, client.getSendChunkSize());
		List<RequestFunction> answers = decode(new Client(vhost, 1003), out.toByteArray());
		assertEquals(1, answers.size());
		AMFDataList result = answers.get(0).getMessage();
		// the handler name is hidden (ModuleBase.java:296): the result comes back under an empty name
		assertEquals("", result.getString(0));
		assertEquals(7.0, result.getDouble(1), 0.0);
		assertEquals(5.0, result.getDouble(3), 0.0);
	}

	@Test
	public void chunkHeadersAreCompressedAndExtendedTimestampsCarried() throws Exception
	{
		AMFObj channel = new AMFObj(5, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] timecodes = { 1000, 1040, 1080, 1100, 0x2000000L };
		int[] lengths = { 197, 197, 197, 47, 197 };
		for (int i = 0; i < timecodes.length; i++)
			out.write(write(list(lengths[i]), timecodes[i], 0, channel));
		byte[] bytes = out.toByteArray();

		// a delta beyond 24 bits goes in a full header with an extended (absolute) timecode
		byte[][] headers = {
			{ 0x05, 0x00, 0x03, (byte) 0xe8, 0x00, 0x00, (byte) 0xc8, 0x14, 0, 0, 0, 0 }, // full
			{ (byte) 0x85, 0x00, 0x00, 0x28 }, // timecode delta only
			{ (byte) 0xc5 }, // nothing changed
			{ 0x45, 0x00, 0x00, 0x14, 0x00, 0x00, 0x32, 0x14 }, // new size
			{ 0x05, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x00, 0x00, (byte) 0xc8, 0x14, 0, 0, 0, 0, 0x02, 0x00, 0x00, 0x00 } };
		byte[][] continuations = { { (byte) 0xc5 }, { (byte) 0xc5 }, { (byte) 0xc5 }, null, { (byte) 0xc5, 0x02, 0x00, 0x00, 0x00 } };
		int pos = 0;
		for (int i = 0; i < headers.length; i++)
		{
			int size = lengths[i] + 3;
			assertArrayEquals("header " + i, headers[i], Arrays.copyOfRange(bytes, pos, pos + headers[i].length));
			pos += headers[i].length + Math.min(size, 128);
			if (size > 128)
			{
				assertArrayEquals("continuation " + i, continuations[i], Arrays.copyOfRange(bytes, pos, pos + continuations[i].length));
				pos += continuations[i].length + size - 128;
			}
		}
		assertEquals(bytes.length, pos);

		// the receiving side rebuilds every message and its absolute timecode
		List<RequestFunction> functions = decode(new Client(vhost, 1004), bytes);
		assertEquals(timecodes.length, functions.size());
		for (int i = 0; i < timecodes.length; i++)
		{
			assertEquals(timecodes[i], functions.get(i).getTimecode());
			assertEquals(lengths[i], functions.get(i).getMessage().getString(0).length());
		}
	}

	@Test
	public void fullHeaderAfterAStreamChangeCarriesTheAbsoluteTimecode() throws Exception
	{
		AMFObj channel = new AMFObj(5, 0);
		byte[] body = list(10).serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.directOutput(body, new int[] { 20, body.length, 1000 }, true, 0, out, channel, new byte[512], 128);
		// the next message of the channel belongs to another stream: a full header with a delta of 40
		StreamUtils.directOutput(body, new int[] { 20, body.length, 40 }, false, 1, out, channel, new byte[512], 128);

		List<RequestFunction> functions = decode(new Client(vhost, 1005), out.toByteArray());
		assertEquals(2, functions.size());
		assertEquals(1000, functions.get(0).getTimecode());
		assertEquals(1040, functions.get(1).getTimecode());
	}

	@Test
	public void netConnectionAcknowledgesTheBytesItReceived() throws Exception
	{
		// an outgoing connection past its handshake, one message short of the acknowledgement threshold
		NetConnection conn = new NetConnection(null, 1);
		conn.setHandshake(2);
		conn.incrementTotalInBytes(NetConnection.CONFIRM_BYTESRECEIVED);
		byte[] setChunkSize = { 2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0, (byte) 128 };
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(setChunkSize));
		request.setContentLength(setChunkSize.length);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		NetConnectionAdapter.service(conn, request, new RtmpResponseMessage(VHOST)
		{
			public OutputStream getOutputStream()
			{
				return out;
			}
		});
		// an acknowledgement (type 3) of the 625516 bytes received
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 0, 0, 4, 3, 0, 0, 0, 0, 0, 0x09, (byte) 0x8b, 0x6c }, out.toByteArray());
	}

	@Test
	public void messagesQueuedBehindAnIdleAreHandledAfterIt() throws Exception
	{
		// a closed session past the licence check: what was queued while an idle was handled is handled after it
		final RtmpSessionInfo info = new RtmpSessionInfo(false, "");
		info.setProtocol(1);
		info.setClosed(true);
		info.addMessageQueue(null);
		info.addMessageQueue(new RtmpRequestMessage(info, VHOST, 1, false));
		IoSession session = (IoSession) java.lang.reflect.Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] { IoSession.class },
			(proxy, method, args) -> method.getName().equals("getAttribute") ? info : null);
		new ServerHandler(VHOST, false, new HostPort(), null).sessionIdle(session, org.apache.mina.common.IdleStatus.BOTH_IDLE);
		assertTrue(info.isMessageQueueEmpty());
	}

	/** Passes one decoded message to RTMPRequestAdapter as ServerHandler.handleMessage does; returns its length */
	private static int dispatch(RtmpRequestMessage request, Client client)
	{
		request.setVHostName(VHOST);
		request.setClientId(client.getClientId());
		int len = request.getContentLength();
		RTMPRequestAdapter.service(request, new RtmpResponseMessage(VHOST));
		return len;
	}

	private static AMFDataList list(int stringLength)
	{
		char[] chars = new char[stringLength];
		Arrays.fill(chars, 'a');
		AMFDataList list = new AMFDataList();
		list.add(new String(chars));
		return list;
	}

	/** A command message in chunks of 128 bytes, as a client sends it */
	private static byte[] write(AMFDataList body, long timecode, int src, AMFObj channel)
	{
		ResponseFunction function = new ResponseFunction((IClient) null, channel);
		for (int i = 0; i < body.size(); i++)
			function.addBody(body.get(i));
		function.setTimecode(timecode);
		function.setSrc(src);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		function.write(out, 128);
		return out.toByteArray();
	}

	private static List<RequestFunction> decode(Client client, byte[] bytes)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(bytes), 0, bytes.length, functions);
		return functions;
	}

	private static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
