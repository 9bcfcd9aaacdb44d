/*
 * Each test starts a local key service and checks that the module class can neither be added to
 * nor built for a fresh application instance. It then calls the module's key request directly
 * against that service and asserts on both the response and the service's request count. setUp
 * builds a new application and instance per test and tearDown deletes its folder, so files do not
 * carry over. Services are stopped in finally blocks, so a failed assertion leaves no port bound.
 */
package com.lanteza.wms.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.module.buydrm.BuyDRMKeyResponse;
import com.lanteza.wms.drm.module.buydrm.BuyDRMStreamNameMapFiles;
import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.EZDRMKeyResponse;
import com.lanteza.wms.drm.module.ezdrm.EZDRMUtils;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixKeyResponse;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixStreamToResourceMapper;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHost;

import stubs.drm.BuyDRMKeyServiceStandIn;
import stubs.drm.EZDRMKeyServiceStandIn;
import stubs.drm.VerimatrixKeyServiceStandIn;

/**
 * The three DRM modules asked for the key of a stream by an HTTP streaming session, against the
 * key-service stand-ins on loopback. Every module is behind the licence check of its constructor,
 * so each test shows the module refused and then runs the module's own key request (the code its
 * key cache / pre-fetch runner calls) against the stand-in, as far as the code lets it.
 */
public class DrmModulesTest
{
	/**
	 * Milliseconds handed to each key request; the 20000 ms test timeouts cap each whole test
	 * around these calls.
	 */
	private static final int TIMEOUT = 2000;

	private IApplicationInstance appInstance;

	@Before
	public void setUp()
	{
		appInstance = new Application("drmtest", new VHost("vh")).getAppInstance("_definst_");
	}

	@After
	public void tearDown()
	{
		// Removes whatever the application created under its path during the test.
		delete(new File(appInstance.getApplication().getApplicationPath()));
	}

	private static void delete(File file)
	{
		// listFiles returns null for a plain file or an unreadable folder, which ends the
		// recursion. Children go first because File.delete fails on a folder that is not empty.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** Adds the module to the application as the application adds its modules, then makes it directly. */
	private void assertModuleRefused(Class<?> moduleClass, int licenceLine) throws Exception
	{
		// the application never makes the module: ModuleUtils recognises a module's methods by names
		// and a return type that are hidden literals (ModuleUtils.java:75, :94)
		assertNull(ModuleUtils.addModuleToApp(appInstance, "drm", moduleClass.getName()));

		// made directly, the module refuses: no licence. The refusal's LicensingException never gets
		// its message: the hidden message fails in RTMPRequestAdapter.fN, so a NumberFormatException
		// leaves the constructor from the licence line (refused all the same)
		try
		{
			// Class.newInstance lets an exception from the constructor escape unwrapped, so the
			// catch below sees the constructor's own exception type.
			moduleClass.newInstance();
			fail("module made without a licence");
		}
		catch (NumberFormatException e)
		{
			int line = -1;
			// Stack frames run from innermost outward, and the line < 0 test keeps the first frame
			// that belongs to the module class.
			for (StackTraceElement element : e.getStackTrace())
				if (line < 0 && element.getClassName().equals(moduleClass.getName()))
					line = element.getLineNumber();
			assertEquals(licenceLine, line);
		}
	}

	@Test(timeout = 20000)
	public void buyDrmKeyOfASmoothStreamIsNeverFetched() throws Exception
	{
		BuyDRMKeyServiceStandIn service = new BuyDRMKeyServiceStandIn();
		service.start();
		try
		{
			assertModuleRefused(ModuleDRMBuyDRM.class, 88);

			// behind it: the key request BuyDRMKeyCache.lookupKey sends for the stream
			// stop: the request method is a hidden literal, setRequestMethod("") throws (BuyDRMUtils.java:437)
			BuyDRMKeyResponse response = BuyDRMUtils.keyRequestFast(service.getServiceUrl(), "userKey", "company", "myStream", "keyId", "contentId", TIMEOUT);
			assertEquals(0, response.getCode());
			assertNull(response.getContentKey());
			// A count of 0 means no request reached the service at all, so the empty response is
			// not the service's reply.
			assertEquals(0, service.getRequestCount());

			// the Smooth packetizer asks the application's modules for the stream's PlayReady key
			// (LiveStreamPacketizerSmoothStreaming.java:165) and gets none
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			// Asks for the key through the application's module functions with a fresh key info,
			// which stays without a content key and incomplete.
			appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "myStream", keyInfo);
			assertNull(keyInfo.getContentKey());
			assertFalse(keyInfo.isComplete());
		}
		finally
		{
			service.stop();
		}
	}

	@Test(timeout = 20000)
	public void ezDrmKeyIsNeverFetched() throws Exception
	{
		EZDRMKeyServiceStandIn service = new EZDRMKeyServiceStandIn();
		service.start();
		try
		{
			assertModuleRefused(ModuleDRMEZDRM.class, 58);

			// behind it: the key request getPlayReadyLicense sends (user name and asset id)
			// stop: the request method is a hidden literal, setRequestMethod("") throws (EZDRMUtils.java:147)
			EZDRMKeyResponse response = EZDRMUtils.keyRequest(service.getServiceUrl(), "user", "asset", TIMEOUT);
			assertEquals(0, response.code);
			assertNull(response.contentKey);
			assertEquals(0, service.getRequestCount());
		}
		finally
		{
			service.stop();
		}
	}

	@Test(timeout = 20000)
	public void verimatrixKeyOfACupertinoChunkIsNeverFetched() throws Exception
	{
		VerimatrixKeyServiceStandIn service = new VerimatrixKeyServiceStandIn();
		service.start();
		try
		{
			assertModuleRefused(ModuleDRMVerimatrix.class, 103);

			// behind it: the ping and the key request of the pre-fetch runner (resource 42, session, position 0)
			// stop: scheme and separators are hidden literals, the URL has no scheme (VerimatrixUtils.java:175);
			// past it the request method is empty too (VerimatrixUtils.java:184)
			assertEquals(0, VerimatrixUtils.vermatrixPingServer(service.getHost(), service.getPort(), TIMEOUT, false).code);
			// The ping's result code is checked on its own; the key request then names resource
			// 42, a session string and position 0.
			VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(service.getHost(), service.getPort(), TIMEOUT, false, 42, "session", 0);
			assertEquals(0, response.code);
			assertNull(response.key);
			assertFalse(response.isGoodKey());
			assertEquals(0, service.getRequestCount());

			// the Cupertino packetizer asks the application's modules for the chunk key
			// (LiveStreamPacketizerCupertino.java:298) and gets none: its chunks stay clear
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// A fresh packetizer and encryption info; afterwards the info is still invalid and
			// holds no key bytes.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(new LiveStreamPacketizerCupertino(), "myStream", encInfo, -1L, 1);
			assertFalse(encInfo.isValid());
			assertNull(encInfo.getEncKeyBytes());
		}
		finally
		{
			service.stop();
		}
	}

	@Test
	public void streamNameMapFilesLoadNoEntry() throws Exception
	{
		File mapFile = File.createTempFile("drm-streammap", ".txt");
		try
		{
			// The writer is closed before the file is read, so the single map line is on disk when
			// the map files load it.
			FileWriter writer = new FileWriter(mapFile);
			writer.write("myStream=KeyId:ab,ContentId:cd,MediaId:myStream\n");
			writer.close();

			// every line is taken for a comment: the comment marker is a hidden literal and
			// line.startsWith("") is always true, so no stream has a map entry
			// stop: BuyDRMStreamNameMapFile.java:58 (BuyDRM stream name to key id, content id, media id)
			assertNull(BuyDRMStreamNameMapFiles.getInstance().getMapFile(mapFile).findMap("myStream"));

			// stop: VerimatrixStreamToResourceMapper.java:113 (Verimatrix stream name to resource id)
			VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
			mapper.setMapPath(mapFile.getAbsolutePath());
			mapper.init(appInstance);
			assertNull(mapper.streamToResource("myStream"));
		}
		finally
		{
			// The temporary file is deleted even when an assertion fails.
			mapFile.delete();
		}
	}
}
