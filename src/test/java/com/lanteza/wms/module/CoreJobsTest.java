package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPClientAccessPolicyHandler;
import com.lanteza.wms.http.HTTPCrossdomainHandler;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.httpstreamer.MediaStreamHTTPStreamerPlay;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The core jobs behind the server's licence check: an RTMP client connects to an application,
 * calls a module, is disconnected; shared objects; HTTP providers; authentication.
 */
public class CoreJobsTest
{
	private static final String VHOSTNAME = Server.DEFAULT_VHOSTNAME;
	private static File base;
	private static VHost vhost;

	@BeforeClass
	public static void startServer() throws Exception
	{
		base = Files.createTempDirectory("corejobs").toFile();
		File home = new File(base, "home");
		home.mkdirs();
		// the server starts on no port (no port property): its virtual host holds the clients and applications
		Bootstrap.setServerHome(home.getPath());
		Server.getInstance().start();
		vhost = (VHost)VHostSingleton.getInstance(VHOSTNAME);
		// the application folder is the home path plus the application name: the separator between them is a hidden string
		new File(vhost.getHomePath() + "live").mkdirs();
	}

	@AfterClass
	public static void stopServer()
	{
		Server.getInstance().stop();
	}

	/** the line of the server's class where the exception arose */
	static int lineIn(Throwable e, Class<?> clazz)
	{
		for (StackTraceElement frame : e.getStackTrace())
			if (frame.getClassName().equals(clazz.getName()))
				return frame.getLineNumber();
		return -1;
	}

	private static AMFDataList callParams(String name, AMFDataObj obj)
	{
		AMFDataList params = new AMFDataList();
		params.add(name);
		params.add(1.0);
		params.add(obj == null ? new AMFDataObj() : obj);
		return params;
	}

	@Test(timeout = 20000)
	public void connectStopsAtTheLicenceDataBeforeVerifyKeyBytes()
	{
		Client client = (Client)vhost.getClient(-1, true);
		AMFDataObj connectObj = new AMFDataObj();
		connectObj.put("app", new AMFDataItem("live"));
		connectObj.put("objectEncoding", new AMFDataItem(0.0));
		try
		{
			ModuleConnect.connect(vhost, client, new RequestFunction(), callParams("connect", connectObj));
			fail("the licence data is absent");
		}
		catch (StringIndexOutOfBoundsException e)
		{
			// the keys of the connect object are hidden strings: the address is never read, it stays the
			// (hidden) empty default, and the query string is cut at the empty separator: connect stops at
			// ModuleConnect.java:192, before any application; the licence reads after it (lines 252, 325),
			// verifyKeyBytes and System.exit are not reached
			assertEquals(192, lineIn(e, ModuleConnect.class));
		}
		assertNull(client.getAppInstance());

		// a value under the (hidden) empty key is read for every key: a name stops at the cast of the object encoding
		connectObj.put("", new AMFDataItem("live"));
		try
		{
			ModuleConnect.connect(vhost, client, new RequestFunction(), callParams("connect", connectObj));
			fail();
		}
		catch (ClassCastException e)
		{
			assertEquals(161, lineIn(e, ModuleConnect.class));
		}
		vhost.removeClient(client.getClientId());
	}

	@Test(timeout = 20000)
	public void clientJoinsApplicationCreatedOnDemandCallsModulesAndIsDisconnected()
	{
		// what ModuleConnect.connect does once it has the application name (lines 223-227)
		Client client = (Client)vhost.getClient(-1, true);
		assertSame(client, vhost.getClient(client.getClientId()));
		assertNull(vhost.getApplication("nothere"));
		IApplication app = vhost.getApplication("live");
		assertNotNull(app);
		IApplicationInstance appInstance = app.getAppInstance("_definst_");
		assertSame(appInstance, app.getAppInstance("_definst_"));
		client.init(appInstance);
		assertTrue(appInstance.getClients().contains(client));
		try
		{
			appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), new byte[0]);
			fail("the licence data is absent");
		}
		catch (NullPointerException e)
		{
			// the connection validator reads the licence data (ApplicationInstance.java:3609); connect catches this and goes on
		}

		// the core module is the application's module (its configuration can't be read), but its methods are
		// never callable: ModuleUtils.java:94 compares each method's return type name with a hidden string, so
		// addModuleToApp adds no function; called directly, the core module answers the client
		assertTrue(appInstance.getModuleList().exists("core"));
		assertFalse(appInstance.getModFunctions().invoke("getClientID", client, new RequestFunction(), callParams("getClientID", null)));
		client.getRespFunctions().clear();
		ModuleCore.getClientID(client, new RequestFunction(), callParams("getClientID", null));
		assertTrue(client.getRespFunctions().isPending());

		vhost.killClient(client.getClientId());
		assertNull(vhost.getClient(client.getClientId()));
		assertFalse(appInstance.getClients().contains(client));
	}

	@Test(timeout = 20000)
	public void streamLengthsOfAnArrayResolveEachName()
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("lengths");
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		final java.util.List<String> names = new java.util.ArrayList<String>();
		((com.lanteza.wms.application.ApplicationInstance)appInstance).setStreamNameAliasProvider(new com.lanteza.wms.stream.IMediaStreamNameAliasProvider()
		{
			public String resolvePlayAlias(IApplicationInstance appInstance, String name)
			{
				names.add(name);
				return null;
			}

			public String resolveStreamAlias(IApplicationInstance appInstance, String name)
			{
				return name;
			}
		});
		AMFDataMixedArray streamNames = new AMFDataMixedArray();
		streamNames.put("0", new AMFDataItem("a.flv"));
		streamNames.put("1", new AMFDataItem("b.flv"));
		AMFDataList params = callParams("getStreamLength", null);
		params.add(streamNames);
		ModuleCore.getStreamLength(client, new RequestFunction(), params);
		assertEquals(java.util.Arrays.asList("a.flv", "b.flv"), names);
		vhost.removeClient(client.getClientId());
	}

	@Test(timeout = 20000)
	public void flvPlaybackChecksBandwidthOnlyWhenAsked()
	{
		Client client = (Client)vhost.getClient(-1, true);
		ModuleFLVPlayback flvPlayback = new ModuleFLVPlayback();
		AMFDataList params = callParams("connect", null);
		params.add(new AMFDataItem(false));
		flvPlayback.onConnect(client, new RequestFunction(), params);
		client.getRespFunctions().clear();
		flvPlayback.onConnectAccept(client);
		assertFalse(client.getRespFunctions().isPending());
		vhost.removeClient(client.getClientId());
	}

	@Test(timeout = 20000)
	public void sharedObjectSlotsReachTheOtherClients()
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("so");
		Client writer = (Client)vhost.getClient(-1, true);
		Client reader = (Client)vhost.getClient(-1, true);
		writer.init(appInstance);
		reader.init(appInstance);

		SharedObjectActions.connect(writer, "chat", false);
		SharedObjectActions.connect(reader, "chat", false);
		SharedObject so = (SharedObject)appInstance.getSharedObjects(false).get("chat");
		assertEquals(2, so.getClients().size());
		SharedObjectActions.setValue(writer, "chat", false, "msg", new AMFDataItem("hello").serialize());
		assertEquals("hello", so.getProperty("msg").getValue());

		reader.getRespFunctions().clear();
		((SharedObjects)appInstance.getSharedObjects(false)).getClientUpdates(reader);
		assertTrue(reader.getRespFunctions().isPending());

		// ModuleFastSharedObject cuts each key at a hidden separator (ModuleFastSharedObject.java:59): the
		// shared object's name is always empty, equals the empty last name, and the cached object (none) is
		// taken (line 65): no property is set and no client is told, even with a shared object named ""
		SharedObjectActions.connect(reader, "", false);
		AMFDataMixedArray properties = new AMFDataMixedArray();
		properties.put("chat.colour", new AMFDataItem("red"));
		AMFDataList params = callParams("setSharedObjectProperties", null);
		params.add(properties);
		new ModuleFastSharedObject().setSharedObjectProperties(writer, new RequestFunction(), params);
		assertNull(so.getProperty("colour"));
		assertTrue(((SharedObject)appInstance.getSharedObjects(false).get("")).getSlotNames().isEmpty());

		SharedObjectActions.disconnect(reader, "chat", false);
		assertEquals(1, so.getClients().size());
		vhost.removeClient(writer.getClientId());
		vhost.removeClient(reader.getClientId());
	}

	@Test(timeout = 20000)
	public void clientWithoutReadAccessIsNotAddedToAnExistingSharedObject()
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("soread");
		Client writer = (Client)vhost.getClient(-1, true);
		Client reader = (Client)vhost.getClient(-1, true);
		writer.init(appInstance);
		reader.init(appInstance);
		SharedObjectActions.connect(writer, "chat", false);
		// the reader may read only shared objects whose names start with "x"
		reader.setSharedObjectReadAccess("x");
		SharedObjectActions.connect(reader, "chat", false);
		assertEquals(1, ((SharedObject)appInstance.getSharedObjects(false).get("chat")).getClients().size());
		vhost.removeClient(writer.getClientId());
		vhost.removeClient(reader.getClientId());
	}

	@Test(timeout = 20000)
	public void sharedObjectTakesClientsBeforeItHasAContainer()
	{
		Client client = (Client)vhost.getClient(-1, true);
		SharedObject so = new SharedObject("chat", false, null);
		so.addClient(client);
		assertEquals(1, so.getClients().size());
		vhost.removeClient(client.getClientId());
	}

	@Test(timeout = 20000)
	public void playResponseCountsThePlayStreamsThatPlayed()
	{
		Client client = (Client)vhost.getClient(-1, true);
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.setPlayer(new MediaStreamHTTPStreamerPlay()
		{
			public boolean play()
			{
				return true;
			}
		});
		client.addPlayStreams(stream);
		assertEquals(1, client.getPlayResponse());
		assertTrue(client.getRespStreams().isPending());
		vhost.removeClient(client.getClientId());
	}

	@Test(timeout = 20000)
	public void authenticationThroughThePasswordFileRefusesEveryUser() throws Exception
	{
		File passwords = new File(base, "passwords");
		Files.write(passwords.toPath(), "alice secret\n".getBytes());
		AuthenticationItem item = new AuthenticationItem("basic", AuthenticateBasic.class.getName());
		// the property names are hidden strings: the password file is the value of the empty name
		item.getProperties().setProperty("", passwords.getPath());
		AuthenticateBasic basic = new AuthenticateBasic();
		basic.init(vhost, item);
		// AuthenticationPasswordFile.java:42 skips each line that starts with a hidden comment mark, that is every line: no user
		assertFalse(AuthenticationPasswordFiles.getInstance().getPasswordFile(passwords).userExists("alice"));

		String credentials = "Basic " + Base64.encodeBytes("alice:secret".getBytes());
		byte[] http = ("GET /serverinfo HTTP/1.1\r\nAuthorization: " + credentials + "\r\n\r\n").getBytes();
		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage();
		rtmpRequest.setBody(ByteBuffer.wrap(http));
		rtmpRequest.setHeaderLength(http.length);
		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(VHOSTNAME);
		assertFalse(basic.authenticateHTTPProvider(vhost, new HTTPRequest(rtmpRequest), new HTTPResponse(rtmpResponse)));
		assertEquals(401, rtmpResponse.getResponseCode());

		byte[] rtsp = ("DESCRIBE rtsp://127.0.0.1/live/a.mp4 RTSP/1.0\r\nCSeq: 2\r\nAuthorization: " + credentials + "\r\n\r\n").getBytes();
		RTSPResponseMessages responses = new RTSPResponseMessages(null);
		assertFalse(basic.authenticateRTSP(new RTPSession("rtsp1"), new RTSPRequestMessage(new RtmpRequestMessage(), rtsp, 0, rtsp.length), responses));
		assertEquals(1, responses.getMessageCount());
	}

	@Test(timeout = 20000)
	public void fileMoverKeepsTheRecordingWhenItsCopyFails() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("mover");
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init((com.lanteza.wms.stream.MediaStreamMap)appInstance.getStreams(), 1, new WMSProperties());
		stream.setJustName("rec");
		File recording = new File(base, "rec.flv");
		Files.write(recording.toPath(), new byte[]{'F', 'L', 'V', 1});
		// the target path names a folder that holds a file: it can't be deleted, and the copy onto it fails
		File target = new File(base, "moved");
		new File(target, "other.flv").mkdirs();
		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		// the property names are hidden strings: the settings as the application's properties would give them
		mover.targetPathTemplate = target.getPath();
		mover.fileExtensionOverride = ".flv";
		mover.versionExisting = false;
		mover.deleteSource = true;
		mover.onWriteComplete(stream, recording);
		assertTrue(target.isDirectory());
		assertTrue(recording.exists());
	}

	private static String body(RtmpResponseMessage response)
	{
		byte[] bytes = new byte[response.getBodyLength()];
		if (bytes.length > 0)
			response.getBody().get(bytes);
		return new String(bytes);
	}

	@Test(timeout = 20000)
	public void crossdomainAndClientAccessPolicyAnswer() throws Exception
	{
		byte[] http = "GET /crossdomain.xml HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage();
		rtmpRequest.setBody(ByteBuffer.wrap(http));
		rtmpRequest.setHeaderLength(http.length);
		HTTPRequest request = new HTTPRequest(rtmpRequest);

		// the default policy file paths are hidden strings (HTTPCrossdomainHandler.java:27) and neither handler has a
		// policy of its own (the client access policy's is made of hidden strings): nothing is answered without a file
		HTTPCrossdomainHandler crossdomain = new HTTPCrossdomainHandler();
		crossdomain.setVHost(vhost);
		assertFalse(crossdomain.handleCrossdomainRequest(vhost, request, new HTTPResponse(new RtmpResponseMessage(VHOSTNAME))));
		HTTPClientAccessPolicyHandler policy = new HTTPClientAccessPolicyHandler();
		policy.setVHost(vhost);
		assertFalse(policy.handleClientAccessPolicyRequest(vhost, request, new HTTPResponse(new RtmpResponseMessage(VHOSTNAME))));

		// a policy file named by the provider property (its name is a hidden string) is answered by each
		File policyFile = new File(base, "policy.xml");
		Files.write(policyFile.toPath(), "<access-policy/>".getBytes());
		WMSProperties props = new WMSProperties();
		props.setProperty("", policyFile.getPath());
		crossdomain = new HTTPCrossdomainHandler();
		crossdomain.setVHost(vhost);
		crossdomain.setProperties(props);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOSTNAME);
		assertTrue(crossdomain.handleCrossdomainRequest(vhost, request, new HTTPResponse(response)));
		assertEquals("<access-policy/>\n", body(response));
		policy = new HTTPClientAccessPolicyHandler();
		policy.setVHost(vhost);
		policy.setProperties(props);
		response = new RtmpResponseMessage(VHOSTNAME);
		assertTrue(policy.handleClientAccessPolicyRequest(vhost, request, new HTTPResponse(response)));
		assertEquals("<access-policy/>\n", body(response));
	}
}
