package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The start: the server starts on the port of the system property, the parts are registered in the
 * virtual host, the host port's HTTP providers answer, the command interface answers on the port of
 * its system property and stops it; Bootstrap itself ends in the licence key entry.
 * Runs in order: the last tests stop the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerStartTest
{
	private static int port;
	private static int commandInterfacePort;
	private static File home;
	private static int mbeansBefore;

	@BeforeClass
	public static void start() throws Exception
	{
		home = Files.createTempDirectory("serverstart").toFile();
		try (ServerSocket probe = new ServerSocket(0); ServerSocket probe2 = new ServerSocket(0))
		{
			port = probe.getLocalPort();
			commandInterfacePort = probe2.getLocalPort();
		}
		System.setProperty(Server.PROP_PORT, "" + port);
		System.setProperty(Server.PROP_COMMANDINTERFACEPORT, "" + commandInterfacePort);
		mbeansBefore = AdminAgent.getMBeanServer().getMBeanCount();
		Bootstrap.setServerHome(home.getPath());
		Server.getInstance().start();
	}

	@AfterClass
	public static void stop()
	{
		System.clearProperty(Server.PROP_PORT);
		System.clearProperty(Server.PROP_COMMANDINTERFACEPORT);
		Server.getInstance().stop();
	}

	private static boolean canConnect()
	{
		return canConnect(port);
	}

	private static boolean canConnect(int port)
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static VHost vhost()
	{
		return (VHost)VHostSingleton.getInstance(Server.DEFAULT_VHOSTNAME);
	}

	@Test(timeout = 20000)
	public void a_startsListensAndRegistersTheParts()
	{
		assertTrue(Server.getInstance().isRunning());
		assertTrue(canConnect());

		VHost vhost = vhost();
		// stream names carry no extension the lookups can find (the separator is a hidden string): the key is always empty
		assertEquals("", ModuleUtils.decodeStreamExtension("mp4:sample.mp4", "")[1]);
		assertEquals(MediaReaderH264Cupertino.class.getName(), vhost.getMediaReaders().getMediaReaderDef("").getBaseClass());
		assertEquals(MediaStreamRecord.class.getName(), vhost.getStreamTypes().getStreamDef("").getBaseClass());
		assertNotNull(vhost.getMediaWriters().getMediaWriterDef(""));
		assertNotNull(vhost.getDvrRecorderList().getDvrRecorderDef("dvr"));
		assertTrue(vhost.getLiveStreamTranscoderList().containsLiveStreamTranscoderDef("transcoder"));
		HostPort hostPort = vhost.getHostPortsList().get(0);
		assertEquals(port, hostPort.getPort());
		for (String id : hostPort.getHTTPStreamerAdapterIDs())
		{
			assertNotNull(vhost.getHTTPStreamerAdapter(id));
			assertNotNull(vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(id));
		}
		assertEquals(3, hostPort.getHTTPStreamerAdapterIDs().size());
	}

	/** the provider's answer: response code and body text */
	private static String answer(IHTTPProvider provider, String requestText)
	{
		byte[] bytes = requestText.getBytes();
		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage();
		rtmpRequest.setBody(ByteBuffer.wrap(bytes));
		rtmpRequest.setHeaderLength(bytes.length);
		rtmpRequest.setContentLength(0);
		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(Server.DEFAULT_VHOSTNAME);
		provider.onHTTPRequest(vhost(), new HTTPRequest(rtmpRequest), new HTTPResponse(rtmpResponse));
		byte[] body = new byte[rtmpResponse.getBodyLength()];
		if (body.length > 0)
			rtmpResponse.getBody().get(body);
		return rtmpResponse.getResponseCode() + " " + new String(body);
	}

	@Test(timeout = 20000)
	public void b_httpProvidersOfTheHostPortAnswer()
	{
		List<IHTTPProvider> providers = vhost().getHostPortsList().get(0).getHttpProviders();
		assertEquals(5, providers.size());
		// the request filters are cut at a hidden separator and every piece matches any path: the first provider takes every request
		assertTrue(((HTTProvider2Base)providers.get(0)).canHandle("/crossdomain.xml"));

		// HTTPRequest.java:191 decodes the headers with a hidden charset name: no header is parsed, the providers answer anyway
		String request = "GET /serverinfo HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
		String serverInfo = answer(providers.get(0), request);
		assertTrue(serverInfo, serverInfo.startsWith("200 ") && serverInfo.contains(Server.DEFAULT_VHOSTNAME));
		assertEquals("404 ", answer(providers.get(1), request)); // the media list reads its file from a header
		assertEquals("302 ", answer(providers.get(2), request)); // the stream manager sends to its page
		assertEquals("404 ", answer(providers.get(3), request)); // no transcoder thumbnail
		String version = answer(providers.get(4), request);
		assertTrue(version, version.startsWith("200 ") && version.contains("" + ReleaseInfo.getBuildNumber()));
	}

	@Test(timeout = 20000)
	public void c_jmxAgentRegistersNoBean()
	{
		// the object names of the agent are hidden strings: the server's name is a pattern that can't be
		// registered (AdminAgent.java:168), and no server, vhost, application or client bean is registered
		assertEquals(mbeansBefore, AdminAgent.getMBeanServer().getMBeanCount().intValue());
	}

	@Test(timeout = 20000)
	public void d_rtmpClientStopsAtTheLicenceCheck() throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			socket.setSoTimeout(2000);
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			socket.getOutputStream().write(c0c1);
			// ServerHandler.handleMessage reads the licence data (ServerHandler.java:261-263) before any
			// answer: there is none, the message ends in an exception, no handshake comes back, no client is made
			try
			{
				assertEquals(-1, socket.getInputStream().read());
			}
			catch (SocketTimeoutException e)
			{
			}
			assertEquals(0, vhost().getClientCount());
		}
	}

	@Test(timeout = 20000)
	public void e_netConnectionOnLoopbackNeverHandshakes() throws Exception
	{
		// the application folder is the home path plus the application name: the separator between them is a hidden string
		new File(vhost().getHomePath() + "live").mkdirs();
		IApplicationInstance appInstance = vhost().getApplication("live").getAppInstance("_definst_");
		final List<AMFDataList> results = new ArrayList<AMFDataList>();
		INetConnectionCallResult result = new INetConnectionCallResult()
		{
			public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
			{
				results.add(params);
			}
		};
		NetConnection nc = new NetConnection(appInstance, vhost().getNextNetConnectionId());
		nc.connect("127.0.0.1", port, 5000, result);
		assertTrue(nc.getSession().isConnected());
		nc.call("getClientID", result);
		Thread.sleep(1000);
		// NetConnectionSessionHandler.java:41-42 keep the session information and the NetConnection under the
		// same (hidden) attribute name; sessionOpened (line 64) then fails its cast, so the handshake is never
		// sent, the call is never answered (and the server's licence check is never reached)
		assertEquals(0, nc.getHandshake());
		assertTrue(results.isEmpty());
		nc.close();
	}

	@Test(timeout = 20000)
	public void f_commandInterfaceAnswersAndStopsTheServerAndFreesThePorts() throws Exception
	{
		// bound on the port of the system property (the configuration that names it can't be read); a
		// request is read, but the date header's name is hidden (CommandInterface.java:190), so none is
		// authorized: the answer is 404, its protocol and status text hidden
		try (Socket socket = new Socket("127.0.0.1", commandInterfacePort))
		{
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(("GET /?action=serverStop HTTP/1.0\r\nDate: " + CommandInterface.httpDate() + "\r\n\r\n").getBytes());
			assertEquals(" 404 ", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
		}
		assertTrue(Server.getInstance().isRunning());

		// the command names are hidden strings: the seven commands share one name, and the first, server stop, handles them all
		CommandInterfaceCommandHandler handler = Server.getInstance().getCommandInterfaceCommandHandler();
		assertEquals(7, handler.getCommands("").size());
		assertNull(handler.getCommand("vhoststatus", new CommandInterfaceRequestMessage()));
		ICommandInterfaceCommand command = handler.getCommand("", new CommandInterfaceRequestMessage());
		assertTrue(command instanceof CommandInterfaceCommandServerStop);

		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		command.invoke(new CommandInterfaceRequestMessage(), response);
		// the server stops on a thread of its own, half a second later
		long end = System.currentTimeMillis() + 10000;
		while ((Server.getInstance().isRunning() || canConnect()) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(Server.getInstance().isRunning());
		assertFalse(canConnect());
		assertFalse(canConnect(commandInterfacePort));
	}

	@Test(timeout = 20000)
	public void g_bootstrapEndsInTheLicenceKeyEntry()
	{
		// Bootstrap reads the key file and, as Server.decodeSS refuses every key, calls ApplicationUtils.gs
		// before the server starts; gs ends on the key file's hidden name (RTMPRequestAdapter.fN fails at
		// ApplicationUtils.java:63) before it asks for a key
		try
		{
			Bootstrap.main(new String[]{home.getPath()});
			fail("licence key entry");
		}
		catch (NumberFormatException e)
		{
			StackTraceElement gs = Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().equals(ApplicationUtils.class.getName())).findFirst().get();
			assertEquals("gs", gs.getMethodName());
			assertEquals(63, gs.getLineNumber());
		}
		assertFalse(Server.getInstance().isRunning());
	}
}
