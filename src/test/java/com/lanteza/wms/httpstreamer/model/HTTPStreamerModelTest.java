package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoPacketizerTest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHost;

/**
 * The HTTP streamer model rules that requests rest on: the stream name parts of a request,
 * the session table of a virtual host with its session ids, and the session timeout.
 */
public class HTTPStreamerModelTest
{
	@Test
	public void streamNamePartsAreResolvedOncePerSession()
	{
		IMediaStream stream = CupertinoPacketizerTest.publishStream("cam");
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		HTTPStreamerAdapterCupertinoStreamer adapter = new HTTPStreamerAdapterCupertinoStreamer();
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();

		HTTPStreamerStreamNameParts parts = adapter.resolveStreamName(session, appInstance, true, "mp4:sample.mp4");
		assertEquals("mp4:sample.mp4", parts.originalName);
		// the prefix separator and the extension names are hidden strings (ModuleUtils.java:242-246,
		// HTTPStreamerAdapterBase.java:878): the prefix stays on the name and the extension is empty
		assertEquals("mp4:sample.mp4", parts.resolvedName);
		assertEquals("mp4:sample.mp4", parts.repeaterName);
		assertEquals("", parts.streamExt);

		// kept in the session for the next request of the same path, parsed anew without a session
		assertSame(parts, adapter.resolveStreamName(session, appInstance, true, "mp4:sample.mp4"));
		assertNotSame(parts, adapter.resolveStreamName(null, appInstance, true, "mp4:sample.mp4"));
		assertNotSame(parts, adapter.resolveStreamName(session, appInstance, true, "cam"));
		CupertinoPacketizerTest.removeAppDir(stream);
	}

	@Test
	public void sessionTableRemovesOnlyTheRegisteredSessionAndFreesItsId()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions(new VHost("vh"));
		// a wanted number that is free is kept as the session id
		String id = sessions.getNextSessionId(" 70001 ");
		assertEquals("70001", id);

		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		session.setSessionId(id);
		sessions.addSession(session);
		assertSame(session, sessions.getSession(id));
		assertNull(sessions.getSession(null));

		// another session object under the same id does not remove the registered one
		HTTPStreamerSessionSmoothStreamer other = new HTTPStreamerSessionSmoothStreamer();
		other.setSessionId(id);
		assertNull(sessions.removeSession(other));
		assertEquals(1, sessions.size());

		assertSame(session, sessions.removeSession(session));
		assertNull(sessions.getSession(id));
		// its id was released, so it can be wanted again
		assertEquals("70001", sessions.getNextSessionId("70001"));
		sessions.releaseSessionId("70001");
	}

	@Test
	public void sessionTimesOutAfterItsTimeoutWithoutRequests()
	{
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		session.setTimeoutSession(true);
		session.setSessionTimeout(1000);

		// before any request the time counts from the first check
		assertFalse(session.isTimeout(5000));
		assertFalse(session.isTimeout(6000));
		assertTrue(session.isTimeout(6001));

		// after a request, from that request
		session.touch(7000);
		assertFalse(session.isTimeout(8000));
		assertTrue(session.isTimeout(8001));

		// sessions that do not time out never do
		session.setTimeoutSession(false);
		assertFalse(session.isTimeout(100000));
	}

	@Test
	public void dvrChunkStreamerTagsEachBlockWithItsChunkType() throws Exception
	{
		DvrRawChunksHolder holder = new DvrRawChunksHolder();
		Method add = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("addChunkToHolder", DvrRawChunksHolder.class, int.class, int.class, DvrChunk.class);
		add.setAccessible(true);
		// an audio chunk (type 8) of a request for video and audio
		add.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), holder, 8, 3, new DvrChunk());
		assertEquals(8, holder.getBlockList().get(0).getType());
		assertEquals(3, holder.getBlockList().get(0).getIndex());
	}
}
