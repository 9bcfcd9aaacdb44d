/*
 * Walks the live transcoder's start-up path one step at a time: the availability check, the
 * factory with the host's transcoder definition, the template lookup and load, and the native
 * session. Each step is called directly because the one before it stops. The second test sends a
 * thumbnail request through the HTTP provider, then drives the frame grab by hand. A grab result
 * is queued on a new transcode's source video, taken back out, and filled by a runner with a
 * two-pixel frame.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;


import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.httpprovider.HTTPTranscoderThumbnail;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * The live transcoder's jobs: a published stream gets its transcoder (template, source,
 * destinations, native session) and a thumbnail of a transcoded stream is answered over HTTP.
 * The transcoder is asked of the server's own factory with the definition the start registers.
 */
public class LiveStreamTranscoderTest
{
	/**
	 * JUnit creates this folder before each test and deletes it afterwards; it holds the host's
	 * home and the template file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a template's tag names are hidden strings, so any XML document stands for one
	static final String TEMPLATE = "<t><s><v>1</v></s><d><e><n>360p</n></e></d></t>";

	/**
	 * Writes TEMPLATE as UTF-8 to template.xml in dir and returns a plain file path, not a URL.
	 */
	static String writeTemplate(File dir) throws Exception
	{
		File file = new File(dir, "template.xml");
		FileOutputStream out = new FileOutputStream(file);
		out.write(TEMPLATE.getBytes("UTF-8"));
		out.close();
		return file.getPath();
	}

	@Test(timeout = 20000)
	public void publishedStreamGetsItsTranscoderAsFarAsAvailabilityLicenceAndNativeLibraryLet() throws Exception
	{
		// LiveReceiver.initTranscoders (LiveReceiver.java:191) asks first whether the transcoder is
		// available: the system property names are hidden, System.getProperty("") throws
		// (LiveStreamTranscoder.java:96), so a live publish stops there.
		try
		{
			// An IllegalArgumentException is expected here; reaching fail would mean the check
			// completed.
			LiveStreamTranscoder.isTranscoderAvailable(false);
			fail("availability check ran");
		}
		catch (IllegalArgumentException e)
		{
		}

		// the transcoder definition the start registers in the vhost, and a published stream of the application's map
		LiveStreamTranscoderItem item = LiveStreamJobTest.startVHost(folder.newFolder(), "transcodervh").getLiveStreamTranscoderList().getLiveStreamTranscoderDef("transcoder");
		// The host is stopped right after its definition named "transcoder" is read; only that
		// item is used below.
		LiveStreamJobTest.stopVHost("transcodervh");
		// A MediaStreamRecord built on a fresh map with 1 and empty properties, named myStream, is
		// the stream handed to the factory, which returns null when it makes no transcoder.
		MediaStreamRecord stream = new MediaStreamRecord();
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		stream.setName("myStream");

		// the factory makes LiveStreamTranscoder, whose constructor checks the server licence
		// (LiveStreamTranscoder.java:69-84): without a licence there is no transcoder (the refusal's
		// hidden message fails in RTMPRequestAdapter.fN at LiveStreamTranscoder.java:84, so the
		// factory logs a NumberFormatException rather than a LicensingException; refused all the same)
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));

		// behind the licence, the template that would build the source and destinations of the transcode:
		// LiveStreamTranscoder.init hands a found template file over as URLUtils.pathToFileURL(path),
		// whose "file:" prefix is hidden (URLUtils.java:25): a bare path, which is no URL
		String templatePath = writeTemplate(folder.getRoot());
		// Equal strings show that pathToFileURL returned the path unchanged, and the existence
		// check rejects that form.
		assertEquals(templatePath, URLUtils.pathToFileURL(templatePath));
		assertFalse(TranscoderStreamUtils.doesTemplateExist(URLUtils.pathToFileURL(templatePath)));

		// with the file's URL the template is read, but its tag names are hidden strings
		// (TranscoderStreamUtils.java:95-110): no source setting, destination or name group is found
		String templateURI = new File(templatePath).toURI().toString();
		// File.toURI gives a proper file URI for the same path, which the existence check accepts.
		assertTrue(TranscoderStreamUtils.doesTemplateExist(templateURI));
		TranscoderStream transcoderStream = new TranscoderStream();
		// The first argument is null; loading fills transcoderStream in place, and the zero counts
		// show that nothing was taken from the document.
		TranscoderStreamUtils.loadTemplate(null, transcoderStream, templateURI);
		assertEquals(0, transcoderStream.getDestinations().size());
		assertEquals(0, transcoderStream.getNameGroups().getNameGroups().size());

		// the session starts with the native transcoder, whose loader loads nothing: the library
		// list's file name is hidden (TranscoderSessionNative.java:153) and every line is skipped
		// (TranscoderSessionNative.java:170), so nativeInitialize fails (TranscoderSessionNative.java:200)
		try
		{
			// Either error means no native session can be created in this JVM.
			new TranscoderSessionNative();
			fail("native transcoder loaded");
		}
		catch (UnsatisfiedLinkError e)
		{
		}
		catch (NoClassDefFoundError e)
		{
			// the class initializer already failed earlier in this JVM
		}
	}

	@Test(timeout = 20000)
	public void thumbnailRequestIsAnsweredAsFarAsHiddenParameterNamesAndFormatLet() throws Exception
	{
		// GET /transcoderthumbnail?application=live&streamname=myStream&format=png over the HTTP provider
		byte[] head = "GET /transcoderthumbnail?application=live&streamname=myStream&format=png HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("UTF-8");
		// The whole buffer is the request head, ending with the blank line after Host: its length
		// is the header length and the body length is zero.
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(head));
		message.setHeaderLength(head.length);
		message.setContentLength(0);
		HTTPRequest req = new HTTPRequest(message);
		// This message records the status code the handler sets; it is read back after
		// onHTTPRequest.
		RtmpResponseMessage responseMessage = new RtmpResponseMessage("_defaultVHost_");
		HTTPTranscoderThumbnail thumbnail = new HTTPTranscoderThumbnail();
		// With empty properties the handler runs on its defaults.
		thumbnail.setProperties(new WMSProperties());

		// the header charset is hidden (HTTPRequest.java:191), so the request has no query string;
		// the thumbnail's parameter names are hidden too (HTTPTranscoderThumbnail.java:116) and no
		// stream is named: the answer is 404 (HTTPTranscoderThumbnail.java:253)
		assertEquals("", req.getQueryString());
		thumbnail.onHTTPRequest(null, req, new HTTPResponse(responseMessage));
		assertEquals(404, responseMessage.getResponseCode());

		// behind the request: the handler's grab result waits on the transcode's source video
		// (HTTPTranscoderThumbnail.java:207-214); the video scaler hands it the decoded frame
		// (TranscoderWorkerVideoScaler.java:144-156), which the native library would fill
		TranscoderStream transcoderStream = new TranscoderStream();
		// GrabResult is a non-static inner class, so its constructor takes the enclosing
		// HTTPTranscoderThumbnail as its only argument. Neither that constructor nor getBytes is
		// reachable from here without reflection.
		Constructor<?> ctor = Class.forName(HTTPTranscoderThumbnail.class.getName() + "$GrabResult").getDeclaredConstructor(HTTPTranscoderThumbnail.class);
		ctor.setAccessible(true);
		ITranscoderFrameGrabResult grabResult = (ITranscoderFrameGrabResult)ctor.newInstance(thumbnail);
		Method getBytes = grabResult.getClass().getDeclaredMethod("getBytes");
		getBytes.setAccessible(true);

		TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
		// grabFrame queues the result as a pending grab. isFrameGrabAvailable stays true until
		// getAndClearPendingFrameGrabs empties the queue, so it turns false once the single holder
		// is taken.
		sourceVideo.grabFrame(grabResult);
		assertTrue(sourceVideo.isFrameGrabAvailable());
		List<TranscoderFrameGrabHolder> holders = sourceVideo.getAndClearPendingFrameGrabs();
		assertEquals(1, holders.size());
		assertFalse(sourceVideo.isFrameGrabAvailable());

		// A 2 x 1 BGRA frame needs 2 * 1 * 4 = 8 bytes, the length of the array below.
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.width = 2;
		frame.height = 1;
		frame.fourcc = TranscoderStream.FOURCC_BGRA;
		frame.bytes = new byte[]{(byte)0xff, 0, 0, (byte)0xff, 0, 0, (byte)0xff, (byte)0xff}; // blue, red

		// the image format the handler sets is the hidden default: ImageIO has no writer for it
		// (HTTPTranscoderThumbnail.java:58-63), so the grabbed image is empty
		new TranscoderFrameGrabRunner(holders.get(0), frame).run();
		// The runner ran on this thread, so the result is complete when getBytes is read; a zero
		// length means no image bytes were produced.
		assertEquals(0, ((byte[])getBytes.invoke(grabResult)).length);
	}
}
