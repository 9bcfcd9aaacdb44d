/*
 * Fetches a transcode template from a URL and applies it to a TranscoderStream, and converts
 * between native transcoder values and readable ones. loadTemplate parses the XML and hands the
 * source element to loadSource and each destination element to loadDestination. It builds the name
 * groups itself, and only then initializes the source and every destination's video, audio and
 * data parts. All reading goes through the children, child and text helpers, which treat blank
 * text as absent, so each setter falls back to the value the object already holds.
 * nativeImageToBufferedImage works on its own, converting frame bytes to RGB pixels through
 * yuvToRgb.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationData;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.application.WMSProperties;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers of the live transcoder: reading a transcode template into a TranscoderStream,
 * naming frame fit modes and FOURCCs, mapping profile names to the native profile ids and
 * turning a native video frame into an image.
 *
 * A template is an XML document (element names are case-insensitive) holding the source's video
 * settings and properties, the destinations (name, stream name, video and audio codec settings,
 * properties) and the name groups. Its tag names and the codec, fit mode and profile names are
 * hidden strings, as the transcoder's own names are.
 */
public class TranscoderStreamUtils
{
	/**
	 * Connect and read timeout, in milliseconds, used both when probing and when loading a
	 * template.
	 */
	private static final int HTTP_TIMEOUT = 5000;

	/**
	 * Returns true when the template at the URL can be fetched.
	 */
	public static boolean doesTemplateExist(String templateURI)
	{
		try
		{
			URLConnection connection = new URL(templateURI).openConnection();
			connection.setConnectTimeout(HTTP_TIMEOUT);
			connection.setReadTimeout(HTTP_TIMEOUT);
			// For HTTP URLs only status 200 counts as existing, so 204 or 404 both give false; the
			// body is never read before disconnecting.
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				int code = httpConnection.getResponseCode();
				httpConnection.disconnect();
				return code == HttpURLConnection.HTTP_OK;
			}
			// For other URL schemes, being able to open a stream is enough to count as existing.
			InputStream in = connection.getInputStream();
			in.close();
			return true;
		}
		catch (Exception e)
		{
			// Any failure, such as a malformed URL or a timeout, reports the template as absent
			// rather than throwing.
			return false;
		}
	}

	/**
	 * Reads the template at the URI into the transcoder stream: source settings, destinations
	 * and name groups. The source and destination parts are initialized once read.
	 */
	public static void loadTemplate(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templateURI)
	{
		InputStream in = null;
		try
		{
			URLConnection connection = new URL(templateURI).openConnection();
			connection.setConnectTimeout(HTTP_TIMEOUT);
			connection.setReadTimeout(HTTP_TIMEOUT);
			in = connection.getInputStream();

			// External entities, external DTDs and XInclude are switched off, so the parser reads
			// only the one document from this URL.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			Element root = document.getDocumentElement();

			// Each top-level section is optional; a missing one leaves the stream's current
			// settings as they were.
			Element sourceElem = child(root, "");
			if (sourceElem != null)
				loadSource(transcoderStream, sourceElem);

			Element destinationsElem = child(root, "");
			if (destinationsElem != null)
			{
				for (Element destElem : children(destinationsElem, ""))
				{
					TranscoderStreamDestination destination = loadDestination(destElem);
					// Destinations without a name come back null and are not added.
					if (destination != null)
						transcoderStream.putDestination(destination.getName(), destination);
				}
			}

			Element nameGroupsElem = child(root, "");
			if (nameGroupsElem != null)
			{
				for (Element groupElem : children(nameGroupsElem, ""))
				{
					// Groups without a name are skipped entirely; members whose text is blank are
					// skipped below.
					String name = text(groupElem, "", null);
					if (name == null)
						continue;

					TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
					nameGroup.setName(name);
					Element membersElem = child(groupElem, "");
					if (membersElem != null)
					{
						for (Element memberElem : children(membersElem, ""))
						{
							String memberName = memberElem.getTextContent().trim();
							if (memberName.length() == 0)
								continue;
							TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
							member.setName(memberName);
							nameGroup.addMember(member);
						}
					}
					transcoderStream.getNameGroups().addNameGroup(nameGroup);
				}
			}

			// Initialization runs only after every section has been read, so each init sees the
			// whole template applied; a part that is null is not initialized.
			transcoderStream.getSource().init(transcoderStream);
			for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
			{
				if (destination.getVideo() != null)
					destination.getVideo().init(destination);
				if (destination.getAudio() != null)
					destination.getAudio().init(destination);
				if (destination.getData() != null)
					destination.getData().init(destination);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the transcoder's context and swallowed; settings applied
			// before the failure stay in place, and the init step is skipped.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("transcode template " + templateURI + " [" + liveStreamTranscoder.getContextStr() + "]: " + e.toString());
		}
		finally
		{
			// The stream is closed whether or not parsing succeeded, and a failure to close is
			// ignored.
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Copies the source video's deinterlace flag, GPU id and encoding parameters, then the source
	 * properties; each value that is absent or unparsable keeps what the source video already
	 * holds.
	 */
	private static void loadSource(TranscoderStream transcoderStream, Element sourceElem)
	{
		TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
		Element videoElem = child(sourceElem, "");
		if (videoElem != null)
		{
			sourceVideo.setDeinterlace(bool(text(videoElem, "", null), sourceVideo.isDeinterlace()));
			sourceVideo.setGPUID(integer(text(videoElem, "", null), sourceVideo.getGPUID()));
			Element paramsElem = child(videoElem, "");
			if (paramsElem != null)
			{
				for (Element paramElem : children(paramsElem, ""))
				{
					String name = text(paramElem, "", null);
					// A parameter without a name is dropped; a named parameter with no value is
					// added with an empty string.
					if (name != null)
						sourceVideo.addEncodingParameter(name, text(paramElem, "", ""));
				}
			}
		}
		loadProperties(transcoderStream.getSource().getProperties(), child(sourceElem, ""));
	}

	/**
	 * Builds a fresh destination from its element, or returns null when it has no name. The video
	 * and audio parts are created only when their elements exist, and each numeric or boolean
	 * field falls back to the part's current value, so a field left out keeps whatever addVideo or
	 * addAudio set.
	 */
	private static TranscoderStreamDestination loadDestination(Element destElem)
	{
		String name = text(destElem, "", null);
		if (name == null)
			return null;

		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName(name);
		String streamName = text(destElem, "", null);
		if (streamName != null)
			destination.setStreamName(streamName);
		// Enabled unless the template says otherwise; any text other than true, in any case,
		// disables it.
		destination.setEnable(bool(text(destElem, "", null), true));

		Element videoElem = child(destElem, "");
		if (videoElem != null)
		{
			TranscoderStreamDestinationVideo video = destination.addVideo();
			// A missing or blank codec becomes pass-through.
			video.setCodec(codecToId(text(videoElem, "", null), true));
			video.setImplementation(integer(text(videoElem, "", null), video.getImplementation()));
			video.setGPUID(integer(text(videoElem, "", null), video.getGPUID()));
			video.setBitrate(integer(text(videoElem, "", null), video.getBitrate()));
			String profile = text(videoElem, "", null);
			// The profile is stored as its raw text.
			if (profile != null)
				video.setProfile(profile);
			video.setFrameSizeFitMode(fitModeToId(text(videoElem, "", null), video.getFrameSizeFitMode()));
			video.setFrameSizeWidth(integer(text(videoElem, "", null), video.getFrameSizeWidth()));
			video.setFrameSizeHeight(integer(text(videoElem, "", null), video.getFrameSizeHeight()));
			video.setDisplayWidth(integer(text(videoElem, "", null), video.getDisplayWidth()));
			video.setDisplayHeight(integer(text(videoElem, "", null), video.getDisplayHeight()));
			// Crop and source rectangles are always replaced: a missing or malformed value sets
			// null instead of keeping the earlier one.
			video.setCrop(rectangle(text(videoElem, "", null)));
			video.setSrcRect(rectangle(text(videoElem, "", null)));
			video.setKeyFrameIntervalFollowSource(bool(text(videoElem, "", null), video.isKeyFrameIntervalFollowSource()));
			video.setKeyFrameIntervalInterval(integer(text(videoElem, "", null), video.getKeyFrameIntervalInterval()));
			video.setKeyFrameIntervalMinInterval(integer(text(videoElem, "", null), video.getKeyFrameIntervalMinInterval()));
			video.setKeyFrameIntervalMaxInterval(integer(text(videoElem, "", null), video.getKeyFrameIntervalMaxInterval()));
			video.setSkipFrameCount(integer(text(videoElem, "", null), video.getSkipFrameCount()));
			Element paramsElem = child(videoElem, "");
			if (paramsElem != null)
			{
				for (Element paramElem : children(paramsElem, ""))
				{
					String paramName = text(paramElem, "", null);
					if (paramName != null)
						video.addEncodingParameter(paramName, text(paramElem, "", ""));
				}
			}
		}

		Element audioElem = child(destElem, "");
		if (audioElem != null)
		{
			TranscoderStreamDestinationAudio audio = destination.addAudio();
			audio.setCodec(codecToId(text(audioElem, "", null), false));
			audio.setImplementation(integer(text(audioElem, "", null), audio.getImplementation()));
			audio.setBitrate(integer(text(audioElem, "", null), audio.getBitrate()));
			Element paramsElem = child(audioElem, "");
			if (paramsElem != null)
			{
				for (Element paramElem : children(paramsElem, ""))
				{
					String paramName = text(paramElem, "", null);
					if (paramName != null)
						audio.addEncodingParameter(paramName, text(paramElem, "", ""));
				}
			}
		}

		// Properties are read last; a destination with neither video nor audio is still returned.
		loadProperties(destination.getProperties(), child(destElem, ""));
		return destination;
	}

	/**
	 * Sets one property for each named entry; a null element, meaning the section is absent, does
	 * nothing, and entries without a name are skipped.
	 */
	private static void loadProperties(WMSProperties properties, Element propertiesElem)
	{
		if (propertiesElem == null)
			return;

		for (Element propertyElem : children(propertiesElem, ""))
		{
			String name = text(propertyElem, "", null);
			if (name != null)
				properties.setProperty(name, text(propertyElem, "", ""));
		}
	}

	/**
	 * Turns a codec string into a codec id. Null gives TRANSCODING_PASSTHROUGH, a plain integer is
	 * used as the id itself, and anything else is looked up by FLVUtils as a video or audio codec
	 * name depending on isVideo.
	 */
	private static int codecToId(String codec, boolean isVideo)
	{
		if (codec == null)
			return TranscoderStream.TRANSCODING_PASSTHROUGH;

		// the pass-through and disable names are hidden and coincide: the first is taken; FLVUtils names the codecs
		String value = codec.trim().toLowerCase();
		if (value.equals(""))
			return TranscoderStream.TRANSCODING_PASSTHROUGH;

		// Integer.MIN_VALUE marks text that is not a number, so "7" returns 7 directly, while a
		// literal -2147483648 falls through to the name lookup.
		int id = integer(value, Integer.MIN_VALUE);
		if (id != Integer.MIN_VALUE)
			return id;

		// FLVUtils receives the trimmed text in its original case, not the lowercased value.
		return isVideo ? FLVUtils.videoCodecStringToId(codec.trim()) : FLVUtils.audioCodecStringToId(codec.trim());
	}

	/**
	 * Compares the lowercased name with frameSizeFitModeToString for every id from LETTERBOX to
	 * MATCHSOURCE, then accepts a plain number, and otherwise returns defaultValue.
	 */
	private static int fitModeToId(String fitMode, int defaultValue)
	{
		if (fitMode == null)
			return defaultValue;

		String value = fitMode.trim().toLowerCase();
		for (int i = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX; i <= TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE; i++)
		{
			if (value.equals(frameSizeFitModeToString(i)))
				return i;
		}
		return integer(value, defaultValue);
	}

	/**
	 * Needs exactly four comma-separated integers, with spaces allowed: "0, 10, 640, 360" gives
	 * {0, 10, 640, 360}. Any other count, or a part that is not an integer, yields null.
	 */
	private static int[] rectangle(String value)
	{
		if (value == null)
			return null;

		String[] parts = value.split(",");
		if (parts.length != 4)
			return null;

		int[] ret = new int[4];
		for (int i = 0; i < 4; i++)
		{
			ret[i] = integer(parts[i], Integer.MIN_VALUE);
			if (ret[i] == Integer.MIN_VALUE)
				return null;
		}
		return ret;
	}

	/**
	 * Parses trimmed decimal text: " 42 " gives 42, while null, "4.2" or a value beyond int range
	 * gives defaultValue.
	 */
	private static int integer(String value, int defaultValue)
	{
		if (value == null)
			return defaultValue;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Blank or missing text keeps defaultValue; otherwise only "true", in any case, is true and
	 * every other word is false.
	 */
	private static boolean bool(String value, boolean defaultValue)
	{
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		return Boolean.valueOf(value.trim()).booleanValue();
	}

	/**
	 * Collects direct child elements whose tag matches name ignoring case, in document order;
	 * deeper descendants are not searched.
	 */
	private static List<Element> children(Element parent, String name)
	{
		List<Element> ret = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(name))
				ret.add((Element)node);
		}
		return ret;
	}

	/**
	 * The first matching direct child, or null when there is none.
	 */
	private static Element child(Element parent, String name)
	{
		List<Element> ret = children(parent, name);
		return ret.size() > 0 ? ret.get(0) : null;
	}

	/**
	 * Trimmed text of the first matching child, including text inside its nested elements; a
	 * missing child or whitespace-only text gives defaultValue.
	 */
	private static String text(Element parent, String name, String defaultValue)
	{
		Element elem = child(parent, name);
		if (elem == null)
			return defaultValue;
		String value = elem.getTextContent();
		if (value == null)
			return defaultValue;
		value = value.trim();
		return value.length() == 0 ? defaultValue : value;
	}

	/**
	 * The name of a fit mode id, used for display and also by fitModeToId when parsing; an
	 * unlisted id gives text such as "unknown(9)".
	 */
	public static String frameSizeFitModeToString(int fitMode)
	{
		switch (fitMode)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX:
				return "";
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				return "";
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				return "";
			case TranscoderStream.FRAMESIZE_FITMODE_CROP:
				return "";
			case TranscoderStream.FRAMESIZE_FITMODE_STRETCH:
				return "";
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				return "";
		}
		return "unknown(" + fitMode + ")";
	}

	/**
	 * The four characters of a FOURCC (first character in the low byte), e.g. YV12.
	 */
	public static String fourccToString(int fourcc)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < 4; i++)
		{
			// Byte i is taken from bit 8*i, so 0x34333231 gives "1234"; a non-printable byte is
			// shown as '?'.
			char c = (char)((fourcc >> (i * 8)) & 0xff);
			ret.append((c >= 32 && c < 127) ? c : '?');
		}
		return ret.toString();
	}

	/**
	 * The native encoder profile id of an H.264 profile name (the baseline, main and high profiles'
	 * names are hidden strings); main when the name is unknown.
	 */
	public static long videoProfileToId(String profile)
	{
		// A null profile also gives H264_MAIN.
		if (profile != null)
		{
			// the profile names are hidden and coincide: the first, baseline, is taken
			if (profile.trim().equals(""))
				return TranscoderSessionNative.H264_BASELINE;
		}
		return TranscoderSessionNative.H264_MAIN;
	}

	/**
	 * Turns a native video frame into an RGB image. Packed BGRA/ARGB/VUYA frames and planar
	 * YV12/I420/NV12 frames are understood; null for anything else or a short buffer.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame frame)
	{
		// Width and height are taken straight from the frame and size both the output image and
		// the buffer checks.
		if (frame == null || !frame.isValid())
			return null;

		int width = frame.width;
		int height = frame.height;
		byte[] bytes = frame.bytes;
		int pixels = width * height;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		switch (frame.fourcc)
		{
			case TranscoderStream.FOURCC_BGRA:
			case TranscoderStream.FOURCC_ARGB:
			{
				// Packed formats need four bytes per pixel, with rows back to back and no padding;
				// 640x360 needs at least 921,600 bytes.
				if (bytes.length < pixels * 4)
					return null;
				// BGRA has blue in byte 0 and ignores byte 3 as alpha; ARGB skips byte 0 as alpha
				// and reads red, green and blue from bytes 1 to 3.
				boolean bgra = frame.fourcc == TranscoderStream.FOURCC_BGRA;
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						int pos = (y * width + x) * 4;
						int r, g, b;
						if (bgra)
						{
							b = bytes[pos] & 0xff;
							g = bytes[pos + 1] & 0xff;
							r = bytes[pos + 2] & 0xff;
						}
						else
						{
							r = bytes[pos + 1] & 0xff;
							g = bytes[pos + 2] & 0xff;
							b = bytes[pos + 3] & 0xff;
						}
						image.setRGB(x, y, (r << 16) | (g << 8) | b);
					}
				}
				return image;
			}

			case TranscoderStream.FOURCC_VUYA:
			{
				if (bytes.length < pixels * 4)
					return null;
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						int pos = (y * width + x) * 4;
						// VUYA stores V, U, Y and A in bytes 0 to 3, so Y is byte 2 and alpha is
						// dropped.
						image.setRGB(x, y, yuvToRgb(bytes[pos + 2] & 0xff, bytes[pos + 1] & 0xff, bytes[pos] & 0xff));
					}
				}
				return image;
			}

			case TranscoderStream.FOURCC_YV12:
			case TranscoderStream.FOURCC_I420:
			case TranscoderStream.FOURCC_NV12:
			{
				// Chroma is half size in each direction, rounded up for odd sizes: a 5x3 frame has
				// a 3x2 chroma grid of 6 samples, so 15 + 12 = 27 bytes are needed.
				int chromaWidth = (width + 1) / 2;
				int chromaHeight = (height + 1) / 2;
				int chromaSize = chromaWidth * chromaHeight;
				if (bytes.length < pixels + chromaSize * 2)
					return null;
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						int luma = bytes[y * width + x] & 0xff;
						// Each chroma sample covers a 2x2 block of luma; pixel (3,1) uses chroma
						// index 0*chromaWidth + 1 = 1.
						int chroma = (y / 2) * chromaWidth + (x / 2);
						int u, v;
						if (frame.fourcc == TranscoderStream.FOURCC_NV12)
						{
							// NV12 interleaves U and V after the luma plane, two bytes per chroma
							// sample.
							u = bytes[pixels + chroma * 2] & 0xff;
							v = bytes[pixels + chroma * 2 + 1] & 0xff;
						}
						else if (frame.fourcc == TranscoderStream.FOURCC_I420)
						{
							// I420 puts the whole U plane before V; YV12, the remaining case, has
							// them the other way round.
							u = bytes[pixels + chroma] & 0xff;
							v = bytes[pixels + chromaSize + chroma] & 0xff;
						}
						else
						{
							v = bytes[pixels + chroma] & 0xff;
							u = bytes[pixels + chromaSize + chroma] & 0xff;
						}
						image.setRGB(x, y, yuvToRgb(luma, u, v));
					}
				}
				return image;
			}
		}

		// Any other FOURCC gives null.
		return null;
	}

	// BT.601 video range
	private static int yuvToRgb(int y, int u, int v)
	{
		// Fixed-point form with weights scaled by 256 and +128 for rounding: Y=235 with U=V=128
		// gives (298*219+128)>>8 = 255 on each channel, and Y=16 gives 0.
		int c = y - 16;
		int d = u - 128;
		int e = v - 128;
		int r = clip((298 * c + 409 * e + 128) >> 8);
		int g = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
		int b = clip((298 * c + 516 * d + 128) >> 8);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Clamps to 0..255, because extreme inputs overshoot: Y=255 with neutral chroma gives 278
	 * before clamping.
	 */
	private static int clip(int value)
	{
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
