package com.lanteza.wms.httpstreamer.smoothstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoPacketizerTest;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentHeader;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Smooth live packetizing: the fragments a live stream is cut into, the buffer of fragments
 * (trimming, lookup by start timecode) and the manifest window of samples.
 */
public class SmoothStreamingPacketizerTest
{
	private static final long TWO_SECONDS = 2000 * 10000L; // 100 ns units

	private static LiveStreamPacketizerSmoothStreaming packetizer(IMediaStream stream)
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		packetizer.init(stream.getName(), "smoothstreamingpacketizer", stream.getStreams().getAppInstance(), null);
		return packetizer;
	}

	@Test(timeout = 30000)
	public void livePacketsStopAtTheHiddenBoxNames()
	{
		IMediaStream stream = CupertinoPacketizerTest.publishStream("cam");
		LiveStreamPacketizerSmoothStreaming packetizer = packetizer(stream);
		packetizer.startStream(stream);
		CupertinoPacketizerTest.feed(packetizer, stream, 9000);
		CupertinoPacketizerTest.removeAppDir(stream);

		// the fragment header (moof, traf, ...) is written box by box; each box name is a hidden
		// string that stopAtom copies 4 bytes of (SmoothStreamingFragmentWriter.java:167, first
		// reached from SmoothStreamingPacketHandler.java:717 and :807), so no fragment is stored
		assertNull(packetizer.getVideoPacket(0, false));
		assertNull(packetizer.getAudioPacket(0, false));
		assertEquals(0, packetizer.getPlaylistDuration());
	}

	/** Fragments as the packet handler (past the box names) or a repeater hands them in: 2 s of 20 video samples each. */
	@Test(timeout = 30000)
	public void fragmentsAreTrimmedFoundByTimecodeAndListedInTheManifestWindow()
	{
		IMediaStream stream = CupertinoPacketizerTest.publishStream("cam");
		LiveStreamPacketizerSmoothStreaming packetizer = packetizer(stream);
		CupertinoPacketizerTest.removeAppDir(stream);
		for (int f = 0; f < 40; f++)
		{
			long start = f * TWO_SECONDS;
			packetizer.startFragmentVideo(start);
			for (int i = 0; i < 20; i++)
			{
				SmoothStreamingMediaPacket sample = new SmoothStreamingMediaPacket();
				sample.setType(9);
				sample.setTimecode(start + i * TWO_SECONDS / 20);
				sample.getFragmentList().addPacketFragment(new byte[50]);
				packetizer.addFragmentVideoMediaPacket(start, sample);
			}
			packetizer.endFragmentVideo(start, start + TWO_SECONDS);
			SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
			header.setHeaderData(new RTPPacketFragment(new byte[40])); // moof and the 8 byte mdat header
			packetizer.setFragmentVideoHeader(start, header, new SmoothStreamingMediaInfoVideo());
		}

		// the buffer keeps 50 s behind the newest fragment before the last one: fragments 13..39
		assertNull(packetizer.getVideoPacket(12 * TWO_SECONDS, false));
		assertEquals(40 + 20 * 50, packetizer.getVideoPacket(13 * TWO_SECONDS, false).size());
		assertEquals(54000, packetizer.getPlaylistDuration());
		// header only: without the mdat header
		assertEquals(32, packetizer.getVideoPacket(39 * TWO_SECONDS, true).size());
		// a start off by 30 ms is found within a tolerance of 500 ms, not without one
		assertNull(packetizer.getVideoPacket(39 * TWO_SECONDS + 300000L, false));
		assertEquals(1040, packetizer.getVideoPacket(39 * TWO_SECONDS + 300000L, false, 500).size());

		// the manifest lists the fragments of the last 24 s (start times; the last one with its duration);
		// the element and attribute names around them are hidden strings
		StringBuffer samples = new StringBuffer();
		for (int f = 28; f < 40; f++)
			samples.append(f * TWO_SECONDS).append(f == 39 ? String.valueOf(TWO_SECONDS) : "").append('\n');
		assertEquals(samples.toString(), packetizer.getXMLSamplesVideo());
	}

	@Test(timeout = 30000)
	public void trackAndMediaHeaderSizesFollowTheirOwnVersion()
	{
		// 64-bit track and media headers under a 32-bit movie header; each write ends at its hidden box name
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		SmoothStreamingFragmentWriterContext ctx = new SmoothStreamingFragmentWriterContext();
		assertEquals(SmoothStreamingFragmentWriter.getTKHDSize(media), SmoothStreamingFragmentWriter.writeAtomTKHD(new byte[256], 0, ctx, media));
		assertEquals(SmoothStreamingFragmentWriter.getMDHDSize(media), SmoothStreamingFragmentWriter.writeAtomMDHD(new byte[256], 0, ctx, media));
	}
}
