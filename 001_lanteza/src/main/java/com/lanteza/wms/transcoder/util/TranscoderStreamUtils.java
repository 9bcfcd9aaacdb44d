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
 * A template is an XML document of this form (element names are case-insensitive):
 * <pre>
 * &lt;Transcode&gt;
 *   &lt;Source&gt;
 *     &lt;Video&gt;&lt;Deinterlace/&gt;&lt;GPUID/&gt;&lt;Parameters&gt;&lt;Parameter&gt;&lt;Name/&gt;&lt;Value/&gt;&lt;/Parameter&gt;&lt;/Parameters&gt;&lt;/Video&gt;
 *     &lt;Properties&gt;&lt;Property&gt;&lt;Name/&gt;&lt;Value/&gt;&lt;/Property&gt;&lt;/Properties&gt;
 *   &lt;/Source&gt;
 *   &lt;Destinations&gt;
 *     &lt;Destination&gt;
 *       &lt;Name/&gt;&lt;StreamName/&gt;&lt;Enable/&gt;
 *       &lt;Video&gt;&lt;Codec/&gt;&lt;Implementation/&gt;&lt;GPUID/&gt;&lt;Bitrate/&gt;&lt;Profile/&gt;&lt;FitMode/&gt;&lt;Width/&gt;&lt;Height/&gt;
 *         &lt;DisplayWidth/&gt;&lt;DisplayHeight/&gt;&lt;Crop/&gt;&lt;SourceRect/&gt;&lt;KeyFrameFollowSource/&gt;&lt;KeyFrameInterval/&gt;
 *         &lt;KeyFrameMinInterval/&gt;&lt;KeyFrameMaxInterval/&gt;&lt;SkipFrameCount/&gt;&lt;Parameters/&gt;&lt;/Video&gt;
 *       &lt;Audio&gt;&lt;Codec/&gt;&lt;Implementation/&gt;&lt;Bitrate/&gt;&lt;Parameters/&gt;&lt;/Audio&gt;
 *       &lt;Properties/&gt;
 *     &lt;/Destination&gt;
 *   &lt;/Destinations&gt;
 *   &lt;NameGroups&gt;&lt;NameGroup&gt;&lt;Name/&gt;&lt;Members&gt;&lt;Member/&gt;&lt;/Members&gt;&lt;/NameGroup&gt;&lt;/NameGroups&gt;
 * &lt;/Transcode&gt;
 * </pre>
 * Codecs are named H.264, VP8, AAC, Vorbis (or by their codec id), PassThrough or Disable.
 */
public class TranscoderStreamUtils
{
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
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				int code = httpConnection.getResponseCode();
				httpConnection.disconnect();
				return code == HttpURLConnection.HTTP_OK;
			}
			InputStream in = connection.getInputStream();
			in.close();
			return true;
		}
		catch (Exception e)
		{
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

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(in);
			Element root = document.getDocumentElement();

			Element sourceElem = child(root, "Source");
			if (sourceElem != null)
				loadSource(transcoderStream, sourceElem);

			Element destinationsElem = child(root, "Destinations");
			if (destinationsElem != null)
			{
				for (Element destElem : children(destinationsElem, "Destination"))
				{
					TranscoderStreamDestination destination = loadDestination(destElem);
					if (destination != null)
						transcoderStream.putDestination(destination.getName(), destination);
				}
			}

			Element nameGroupsElem = child(root, "NameGroups");
			if (nameGroupsElem != null)
			{
				for (Element groupElem : children(nameGroupsElem, "NameGroup"))
				{
					String name = text(groupElem, "Name", null);
					if (name == null)
						continue;

					TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
					nameGroup.setName(name);
					Element membersElem = child(groupElem, "Members");
					if (membersElem != null)
					{
						for (Element memberElem : children(membersElem, "Member"))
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
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("transcode template " + templateURI + " [" + liveStreamTranscoder.getContextStr() + "]: " + e.toString());
		}
		finally
		{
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

	private static void loadSource(TranscoderStream transcoderStream, Element sourceElem)
	{
		TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
		Element videoElem = child(sourceElem, "Video");
		if (videoElem != null)
		{
			sourceVideo.setDeinterlace(bool(text(videoElem, "Deinterlace", null), sourceVideo.isDeinterlace()));
			sourceVideo.setGPUID(integer(text(videoElem, "GPUID", null), sourceVideo.getGPUID()));
			Element paramsElem = child(videoElem, "Parameters");
			if (paramsElem != null)
			{
				for (Element paramElem : children(paramsElem, "Parameter"))
				{
					String name = text(paramElem, "Name", null);
					if (name != null)
						sourceVideo.addEncodingParameter(name, text(paramElem, "Value", ""));
				}
			}
		}
		loadProperties(transcoderStream.getSource().getProperties(), child(sourceElem, "Properties"));
	}

	private static TranscoderStreamDestination loadDestination(Element destElem)
	{
		String name = text(destElem, "Name", null);
		if (name == null)
			return null;

		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName(name);
		String streamName = text(destElem, "StreamName", null);
		if (streamName != null)
			destination.setStreamName(streamName);
		destination.setEnable(bool(text(destElem, "Enable", null), true));

		Element videoElem = child(destElem, "Video");
		if (videoElem != null)
		{
			TranscoderStreamDestinationVideo video = destination.addVideo();
			video.setCodec(codecToId(text(videoElem, "Codec", null), true));
			video.setImplementation(integer(text(videoElem, "Implementation", null), video.getImplementation()));
			video.setGPUID(integer(text(videoElem, "GPUID", null), video.getGPUID()));
			video.setBitrate(integer(text(videoElem, "Bitrate", null), video.getBitrate()));
			String profile = text(videoElem, "Profile", null);
			if (profile != null)
				video.setProfile(profile);
			video.setFrameSizeFitMode(fitModeToId(text(videoElem, "FitMode", null), video.getFrameSizeFitMode()));
			video.setFrameSizeWidth(integer(text(videoElem, "Width", null), video.getFrameSizeWidth()));
			video.setFrameSizeHeight(integer(text(videoElem, "Height", null), video.getFrameSizeHeight()));
			video.setDisplayWidth(integer(text(videoElem, "DisplayWidth", null), video.getDisplayWidth()));
			video.setDisplayHeight(integer(text(videoElem, "DisplayHeight", null), video.getDisplayHeight()));
			video.setCrop(rectangle(text(videoElem, "Crop", null)));
			video.setSrcRect(rectangle(text(videoElem, "SourceRect", null)));
			video.setKeyFrameIntervalFollowSource(bool(text(videoElem, "KeyFrameFollowSource", null), video.isKeyFrameIntervalFollowSource()));
			video.setKeyFrameIntervalInterval(integer(text(videoElem, "KeyFrameInterval", null), video.getKeyFrameIntervalInterval()));
			video.setKeyFrameIntervalMinInterval(integer(text(videoElem, "KeyFrameMinInterval", null), video.getKeyFrameIntervalMinInterval()));
			video.setKeyFrameIntervalMaxInterval(integer(text(videoElem, "KeyFrameMaxInterval", null), video.getKeyFrameIntervalMaxInterval()));
			video.setSkipFrameCount(integer(text(videoElem, "SkipFrameCount", null), video.getSkipFrameCount()));
			Element paramsElem = child(videoElem, "Parameters");
			if (paramsElem != null)
			{
				for (Element paramElem : children(paramsElem, "Parameter"))
				{
					String paramName = text(paramElem, "Name", null);
					if (paramName != null)
						video.addEncodingParameter(paramName, text(paramElem, "Value", ""));
				}
			}
		}

		Element audioElem = child(destElem, "Audio");
		if (audioElem != null)
		{
			TranscoderStreamDestinationAudio audio = destination.addAudio();
			audio.setCodec(codecToId(text(audioElem, "Codec", null), false));
			audio.setImplementation(integer(text(audioElem, "Implementation", null), audio.getImplementation()));
			audio.setBitrate(integer(text(audioElem, "Bitrate", null), audio.getBitrate()));
			Element paramsElem = child(audioElem, "Parameters");
			if (paramsElem != null)
			{
				for (Element paramElem : children(paramsElem, "Parameter"))
				{
					String paramName = text(paramElem, "Name", null);
					if (paramName != null)
						audio.addEncodingParameter(paramName, text(paramElem, "Value", ""));
				}
			}
		}

		loadProperties(destination.getProperties(), child(destElem, "Properties"));
		return destination;
	}

	private static void loadProperties(WMSProperties properties, Element propertiesElem)
	{
		if (propertiesElem == null)
			return;

		for (Element propertyElem : children(propertiesElem, "Property"))
		{
			String name = text(propertyElem, "Name", null);
			if (name != null)
				properties.setProperty(name, text(propertyElem, "Value", ""));
		}
	}

	private static int codecToId(String codec, boolean isVideo)
	{
		if (codec == null)
			return TranscoderStream.TRANSCODING_PASSTHROUGH;

		String value = codec.trim().toLowerCase();
		if (value.equals("passthrough") || value.equals("pass-through") || value.equals("passthru"))
			return TranscoderStream.TRANSCODING_PASSTHROUGH;
		if (value.equals("disable") || value.equals("disabled"))
			return TranscoderStream.TRANSCODING_DISABLE;
		if (value.equals("h.264") || value.equals("h264"))
			return 7;
		if (value.equals("vp8"))
			return 8;
		if (value.equals("aac"))
			return 10;
		if (value.equals("vorbis"))
			return 9;

		int id = integer(value, Integer.MIN_VALUE);
		if (id != Integer.MIN_VALUE)
			return id;

		return isVideo ? FLVUtils.videoCodecStringToId(codec.trim()) : FLVUtils.audioCodecStringToId(codec.trim());
	}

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

	private static boolean bool(String value, boolean defaultValue)
	{
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		return Boolean.valueOf(value.trim()).booleanValue();
	}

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

	private static Element child(Element parent, String name)
	{
		List<Element> ret = children(parent, name);
		return ret.size() > 0 ? ret.get(0) : null;
	}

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

	public static String frameSizeFitModeToString(int fitMode)
	{
		switch (fitMode)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX:
				return "letterbox";
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				return "fit-width";
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				return "fit-height";
			case TranscoderStream.FRAMESIZE_FITMODE_CROP:
				return "crop";
			case TranscoderStream.FRAMESIZE_FITMODE_STRETCH:
				return "stretch";
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				return "match-source";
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
			char c = (char)((fourcc >> (i * 8)) & 0xff);
			ret.append((c >= 32 && c < 127) ? c : '?');
		}
		return ret.toString();
	}

	/**
	 * The native encoder profile id of an H.264 profile name (baseline, main, high); main when
	 * the name is unknown.
	 */
	public static long videoProfileToId(String profile)
	{
		if (profile != null)
		{
			String value = profile.trim().toLowerCase();
			if (value.equals("baseline"))
				return TranscoderSessionNative.H264_BASELINE;
			if (value.equals("main"))
				return TranscoderSessionNative.H264_MAIN;
			if (value.equals("high"))
				return TranscoderSessionNative.H264_HIGH;
		}
		return TranscoderSessionNative.H264_MAIN;
	}

	/**
	 * Turns a native video frame into an RGB image. Packed BGRA/ARGB/VUYA frames and planar
	 * YV12/I420/NV12 frames are understood; null for anything else or a short buffer.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame frame)
	{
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
				if (bytes.length < pixels * 4)
					return null;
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
						image.setRGB(x, y, yuvToRgb(bytes[pos + 2] & 0xff, bytes[pos + 1] & 0xff, bytes[pos] & 0xff));
					}
				}
				return image;
			}

			case TranscoderStream.FOURCC_YV12:
			case TranscoderStream.FOURCC_I420:
			case TranscoderStream.FOURCC_NV12:
			{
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
						int chroma = (y / 2) * chromaWidth + (x / 2);
						int u, v;
						if (frame.fourcc == TranscoderStream.FOURCC_NV12)
						{
							u = bytes[pixels + chroma * 2] & 0xff;
							v = bytes[pixels + chroma * 2 + 1] & 0xff;
						}
						else if (frame.fourcc == TranscoderStream.FOURCC_I420)
						{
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

		return null;
	}

	// BT.601 video range
	private static int yuvToRgb(int y, int u, int v)
	{
		int c = y - 16;
		int d = u - 128;
		int e = v - 128;
		int r = clip((298 * c + 409 * e + 128) >> 8);
		int g = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
		int b = clip((298 * c + 516 * d + 128) >> 8);
		return (r << 16) | (g << 8) | b;
	}

	private static int clip(int value)
	{
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
