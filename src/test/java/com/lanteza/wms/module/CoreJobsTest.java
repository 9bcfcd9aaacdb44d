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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The core jobs behind the server's licence check: an RTMP client connects to an application,
 * calls a module, is disconnected; shared objects; HTTP providers; authentication.
 */
public class CoreJobsTest
{
	private static final String VHOSTNAME = "corejobs";
	private static File base;
	private static VHost vhost;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		base = Files.createTempDirectory("corejobs").toFile();
		File home = new File(base, "home");
		home.mkdirs();
		// the application folder is the home path plus the application name: the separator between them is a hidden string
		new File(base, "homelive").mkdirs();
		// the server starts on no port (no port property): it holds the client ids
		Bootstrap.setServerHome(home.getPath());
		Server.getInstance().start();
		vhost = (VHost)VHostSingleton.getInstance(VHOSTNAME, true);
		VHostSingleton.init(VHOSTNAME, home.getPath());
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOSTNAME);
		Server.getInstance().stop();
	}

	/** the line of the first commit's class where the exception arose */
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

		// ModuleFastSharedObject cuts each key at a hidden separator: the shared object's name is always
		// the empty string and the property's name the key less its first character (ModuleFastSharedObject.java:63)
		SharedObjectActions.connect(reader, "", false);
		AMFDataMixedArray properties = new AMFDataMixedArray();
		properties.put("chat.colour", new AMFDataItem("red"));
		AMFDataList params = callParams("setSharedObjectProperties", null);
		params.add(properties);
		new ModuleFastSharedObject().setSharedObjectProperties(writer, new RequestFunction(), params);
		assertNull(so.getProperty("colour"));
		System.err.println("DBG " + appInstance.getSharedObjects(false).getObjectNames() + " " + properties.size() + properties.getKey(0) + params.get(3));
		assertEquals("red", ((SharedObject)appInstance.getSharedObjects(false).get("")).getProperty("hat.colour").getValue());

		SharedObjectActions.disconnect(reader, "chat", false);
		assertEquals(1, so.getClients().size());
		vhost.removeClient(writer.getClientId());
		vhost.removeClient(reader.getClientId());
	}
}
