package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The transcoder's rules that need no native library: frame sizes and fit modes, shared
 * encoder frame buffers, the source bitrate measure, name groups and
 * encoder parameter values.
 */
public class TranscoderRulesTest
{
	static long[] fit(int width, int height, int fitMode, int[] crop, int[] srcRect, long sourceWidth, long sourceHeight)
	{
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(width, height, fitMode, crop, srcRect, TranscoderStream.FOURCC_YV12));
		holder.calculateActualSize(sourceWidth, sourceHeight);
		return new long[]{holder.getActualWidth(), holder.getActualHeight()};
	}

	@Test
	public void fitModesScaleTheFreeSideToTheSourceShapeInEvenPixels()
	{
		assertArrayEquals(new long[]{640, 360}, fit(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, 1280, 720));
		assertArrayEquals(new long[]{640, 360}, fit(640, 0, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, null, 1280, 720));
		// 101 * 16/9 = 179.5: odd sizes are rounded up to even ones
		assertArrayEquals(new long[]{180, 102}, fit(0, 101, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, 1280, 720));
		assertArrayEquals(new long[]{640, 480}, fit(640, 480, TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX, null, null, 1280, 720));
		assertArrayEquals(new long[]{1280, 720}, fit(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, null, null, 1280, 720));
		// a crop (left, right, top, bottom) or a source rectangle is the source that is fitted
		assertArrayEquals(new long[]{1200, 640}, fit(0, 0, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, new int[]{40, 40, 40, 40}, null, 1280, 720));
		assertArrayEquals(new long[]{480, 360}, fit(0, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, new int[]{0, 0, 640, 480}, 1280, 720));
	}

	@Test
	public void encodesOfTheSameFrameSizeShareOneScaledFrame()
	{
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo(1, 2);
		TranscoderVideoFrameSize a = new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12);
		TranscoderVideoFrameSize b = new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, TranscoderStream.FOURCC_YV12);
		TranscoderVideoFrameSize c = new TranscoderVideoFrameSize(640, 360, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, new int[]{0, 0, 10, 10}, null, TranscoderStream.FOURCC_YV12);
		sessionVideo.addEncoderFrameSize(a);
		sessionVideo.addEncoderFrameSize(b);
		sessionVideo.addEncoderFrameSize(c);
		assertSame(sessionVideo.getEncoderFrameSize(a), sessionVideo.getEncoderFrameSize(b));
		assertNotSame(sessionVideo.getEncoderFrameSize(a), sessionVideo.getEncoderFrameSize(c));
		assertEquals(2, sessionVideo.getEncoderFrameSizes().size());
	}

	static AMFPacket packet(int type, int firstByte, int secondByte, int size, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, size);
		packet.getData()[0] = (byte)firstByte;
		packet.getData()[1] = (byte)secondByte;
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void sourceBitrateIsTheBytesOverTheTimeBetweenPackets()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		// codec configs are not media; a gap over the maximum counts as the default duration
		calculator.handlePacket(null, packet(9, 0x17, 0, 40, 0));
		calculator.handlePacket(null, packet(8, 0xaf, 0, 4, 0));
		for (int i = 0; i < 10; i++)
		{
			calculator.handlePacket(null, packet(9, 0x27, 1, 1000, i * 100));
			calculator.handlePacket(null, packet(8, 0xaf, 1, 100, i * 100 + (i == 9 ? 5000 : 0)));
		}
		assertTrue(calculator.isCalculating());
		assertEquals(80000, calculator.getVideoBitrate()); // 9 x 1000 bytes over 900 ms
		assertEquals(8000 * 900 / (800 + 30), calculator.getAudioBitrate()); // 9 x 100 bytes over 8 x 100 ms + 30 ms
	}

	@Test
	public void nameGroupMembersAreTheRenditionsOfTheGroupsMediaList()
	{
		// the template's tag names are hidden (TranscoderStreamUtils.java:95-110): the group is built as its reader builds one
		TranscoderStream ts = new TranscoderStream();
		TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
		group.setName("all");
		for (String name : new String[]{"a", "b"})
		{
			TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
			member.setName(name);
			group.addMember(member);
		}
		ts.getNameGroups().addNameGroup(group);

		assertSame(group, ts.getNameGroups().getNameGroup("all"));
		assertEquals(2, group.getMemberCount());
		assertEquals(2, group.mediaList.getSegment().get(0).getRenditions().size());
		TranscoderStreamNameGroupMember b = group.getMembers().get(1);
		assertEquals("b", b.getName());
		group.removeMember(b);
		assertEquals(1, group.mediaListSegment.getRenditions().size());
		assertSame(group.getMembers().get(0).getMediaListRendition(), group.mediaListSegment.getFirstRendition());
		assertSame(group, ts.getNameGroups().removeNameGroup("all"));
	}

	@Test
	public void parameterValuesAreParsedToTheirTypeOrMarkedUnknown()
	{
		TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
		holder.settingIndex = 10003;
		holder.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE;
		TranscoderNativeParameterValue value = holder.toParamValue(" 2.5 ");
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE, value.dataType);
		assertEquals(2.5, value.dValue, 0.0);
		assertEquals(10003, value.settingIndex);
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN, holder.toParamValue("fast").dataType);

		// more numbers than the array holds: unknown (the separator is hidden, so each character
		// is an item and the commas are skipped: TranscoderNativeParameterHolder.java:130)
		holder.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY;
		holder.dataArrLength = 2;
		assertEquals(TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN, holder.toParamValue("1,2,3").dataType);

		// a long value loses its first two characters as if it were hex with a prefix: the prefix
		// is hidden and every value starts with "" (TranscoderNativeParameterHolder.java:29)
		holder.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
		assertEquals(0x34, holder.toParamValue("1234").lValue);

		// the parameter tables can't be read: their type column is hidden and the array length
		// separator "" is found at 0 (TranscoderNativeParameterInfo.java:303-307), so the class fails
		try
		{
			TranscoderNativeParameterInfo.lookupVideoEncodeParameter("bframes", TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT);
			fail("parameter tables read");
		}
		catch (ExceptionInInitializerError e)
		{
			assertTrue(e.getCause() instanceof StringIndexOutOfBoundsException);
		}
		catch (NoClassDefFoundError e)
		{
			// the class initializer already failed earlier in this JVM
		}
	}

	@Test
	public void metadataAfterTheDataFrameMarkerGetsTheEncodedSize()
	{
		final AMFPacket[] sent = new AMFPacket[1];
		final TranscoderWorkerDataEncoder worker = new TranscoderWorkerDataEncoder()
		{
			public void addPassThroughOnMetadataUpdate(AMFPacket packet) { sent[0] = packet; }
		};
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setStreamName("out");
		destination.addAudio().setCodec(TranscoderStream.TRANSCODING_PASSTHROUGH);
		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(new TranscoderSession()
		{
			public TranscoderWorkerDataEncoder getDataEncoderWorker(String name) { return worker; }
		}, destination);
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setVideoWidth(640);
		info.setVideoHeight(360);
		info.setDisplayHeight(360);
		sessionDestination.updateEncodeCodecInfoVideo(0, info);

		// the data-frame marker and the metadata name are hidden (TranscoderSessionDestination.java:434/438): both ""
		AMFDataList list = new AMFDataList();
		list.add("");
		list.add("");
		AMFDataObj source = new AMFDataObj();
		source.put("kept", 5);
		list.add(source);
		byte[] bytes = list.serialize();
		AMFPacket packet = new AMFPacket(18, 1, bytes.length);
		System.arraycopy(bytes, 0, packet.getData(), 0, bytes.length);
		sessionDestination.updateOnMetadata(packet, 0, true);
		sessionDestination.sendOnMetadataUpdate();

		// the source object, with the encoded size under the hidden key (the display height is set last)
		AMFDataObj out = (AMFDataObj)new AMFDataList(sent[0].getData()).get(3);
		assertEquals(5, out.getInt("kept"));
		assertEquals(360, out.getInt(""));
	}
}
