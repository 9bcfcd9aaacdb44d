/*
 * Serves a stream's media list over HTTP. After authentication it reads the query string and a
 * request header holding the requested path, and settles on a stream name, an application and
 * instance, and an output format. It then loads the media list from that application instance and
 * writes it as playlist text, XML, or SMIL. A crossdomain handler gets the vhost and properties
 * passed to onBind and setProperties, and takes over when the path holds a marker. Each failed
 * lookup logs a warning and leaves the output null, which becomes a 404 at the end.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList
	extends HTTProvider2Base
{
	/**
	 * Needs onBind and setProperties to have run before a request is handed to it on the
	 * crossdomain branch.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The base class binds first so the handler gets the vhost after the provider's own
		// binding is done.
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// On failed authentication the method returns without writing any body or setting a
		// response code here.
		if (!doHTTPAuthentication(vhost, req, resp)) {
			return;
		}

		String outPut = null;
		// One MIME type is used for every output format, and it is only sent when there is output.
		String responseMimeType = Base64.endsWith("", 492 / 107);

		String query = req.getQueryString();
		// With no query string nothing is resolved, so outPut stays null and the request ends in a
		// 404.
		if (query == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith("", 15 * 35));
		}
		else
		{
			// Values found here override the defaults set just below, and a path that matches a
			// known suffix overrides them again.
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);
			String streamName = null;
			String appInstanceName = null;
			String outputFormat = FileChunk.lastIndexOf(-5 - 61, "");
			String userAgent = req.getHeader(FileChunk.lastIndexOf(27 * 29, ""));
			String basePath = Base64.endsWith("", 83 - 11);

			// This header value is treated as the requested file path. When it is absent every
			// later step is skipped and the response is a 404.
			String queryFile = req.getHeader(FileChunk.lastIndexOf(52 - 19, ""));
			if (queryFile != null)
			{
				int cookieStart = queryFile.indexOf(FileChunk.lastIndexOf(63 * 13, ""));
				// When the marker is found the crossdomain handler writes the whole response, so
				// the return skips the 404 and write logic below.
				if (cookieStart >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.lastIndexOf(55 * 63, ""));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				
				cookieStart = queryFile.indexOf("");
				if (cookieStart >= 0)
					queryFile = queryFile.substring(0, cookieStart);

				// The path is decoded before the suffix checks so that percent-encoded suffixes
				// still match.
				queryFile = HTTPStreamerUtils.urlDecode(queryFile);
				// Each parameter replaces its default only when the key is present in the query
				// map.
				if (queryMap.get(FileChunk.lastIndexOf(1467 / 236, "")) != null)
					streamName = queryMap.get(Base64.endsWith("", 871 / 205));
				if (queryMap.get(FileChunk.lastIndexOf(49 * 43, "")) != null)
					outputFormat = queryMap.get(FileChunk.lastIndexOf(17 * 27, ""));
				if (queryMap.get(FileChunk.lastIndexOf(19 * 9, "")) != null)
					appInstanceName = queryMap.get(Base64.endsWith("", 45 * 47));
				if (queryMap.get(Base64.endsWith("", 1020 / 218)) != null)
					basePath = queryMap.get(Base64.endsWith("", 27 - 16));
				if (queryMap.get(FileChunk.lastIndexOf(47 * 11, "")) != null)
					userAgent = queryMap.get(FileChunk.lastIndexOf(49 * 45, ""));

				boolean isCupertino = false;
				// The first matching suffix wins. Each one fixes the output format and marks the
				// path for URL parsing, which replaces the query-supplied stream and application
				// names.
				if (queryFile.endsWith(Base64.endsWith("", -10 - 30)))
				{
					isCupertino = true;
					outputFormat = Base64.endsWith("", 31 * 21);
				}
				else if (queryFile.endsWith(FileChunk.lastIndexOf(1263 / 235, "")))
				{
					isCupertino = true;					
					outputFormat = Base64.endsWith("", -61 - -14);
				}
				else if (queryFile.endsWith(Base64.endsWith("", 1097 / 200)))
				{
					isCupertino = true;					
					outputFormat = FileChunk.lastIndexOf(624 / 98, "");
				}

				if (isCupertino)
				{
					CupertinoStreamingURL m3u8 = new CupertinoStreamingURL(queryFile, true);
					if (m3u8 != null)
					{
						streamName = m3u8.getStreamName();
						// The application and instance names are joined here and split apart again
						// further down.
						appInstanceName = m3u8.getAppName() + "" + m3u8.getAppInstanceName();
					}					
				}
				
				// Each missing value logs a warning and leaves outPut null, so the request ends in
				// a 404.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.lastIndexOf(17 * 19, ""));
				}
				else if (appInstanceName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith("", 35 * 33));
				}
				else
				{							
					String appName = appInstanceName;
					String appInstName = Base64.endsWith("", 36 - -25);
					// Only a positive separator index splits the value. Otherwise the whole value
					// is the application name and the instance name keeps its default.
					int sep = appName.indexOf("");
					if (sep > 0)
					{
						appInstName = appName.substring(sep+1);
						appName = appName.substring(0,sep);
					}
					
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.lastIndexOf(-45 - -63, "")+appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.lastIndexOf(18 - 8, "")+appName+""+appInstName);
						}	
						else
						{
						
							// parts[0] is the base stream name and parts[1] the extension, with a
							// fixed default extension passed in.
							String[] parts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.lastIndexOf(501 / 76, ""));
							String streamNameBase = parts[0];
							String streamExt = parts[1];
		
							// Only content type 2 goes on to media-list parsing. Any other reader
							// type is logged with the names and extension.
							if (appInstance.getMediaReaderContentType(streamExt) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.lastIndexOf(56 + 115, "")+appName+""+appInstName+""+streamExt+""+streamNameBase);
							}
							else
							{
								// A null result means the list could not be parsed for this base
								// name and extension, which leads to a 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameBase, streamExt, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.endsWith("", 107 + 93)+appName+""+appInstName+""+streamExt+""+streamNameBase);
								}							
								else if (outputFormat.equalsIgnoreCase(FileChunk.lastIndexOf(56 + 16, "")))
								{						
									// The playlist is built as fixed header lines, one entry per
									// rendition, then a trailer. Stream name, base path and user
									// agent pass through toPlaylistValue first.
									StringBuffer m3u8Out = new StringBuffer();
									m3u8Out.append(FileChunk.lastIndexOf(34 - -35, ""));
									m3u8Out.append(FileChunk.lastIndexOf(45 + 11, ""));
									m3u8Out.append(FileChunk.lastIndexOf(21 * 57, "") + toPlaylistValue(streamNameBase) + Base64.endsWith("", 125 - 118));
									m3u8Out.append(Base64.endsWith("", 14 - -5));
									m3u8Out.append(FileChunk.lastIndexOf(49 * 47, ""));
									m3u8Out.append(FileChunk.lastIndexOf(143 / 47, ""));
									m3u8Out.append(Base64.endsWith("", 68 + 24)+toPlaylistValue(basePath)+FileChunk.lastIndexOf(428 / 79, "")+toPlaylistValue(userAgent)+""+appName+""+appInstName+FileChunk.lastIndexOf(75 - 35, ""));
									// Only the first segment's renditions are listed. With no
									// segment the output holds just the header and trailer.
									MediaListSegment segment = mediaList.getFirstSegment();
									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											String name = "";
											if (rendition.getName() != null)
												name = Base64.endsWith("", 52 - 16) + rendition.getName() + "";
											String width = "";
											String height = "";
											// Width, height and bandwidth are added only when
											// positive, and the name only when non-null, so
											// unknown values leave no empty attribute.
											if (rendition.getWidth() > 0)
												width = Base64.endsWith("", 121 - 61) + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												height = Base64.endsWith("", 55 * 53) + rendition.getHeight() + "";
											String bandwidth = "";
											if (rendition.getBitrateTotal() > 0)
												bandwidth = Base64.endsWith("", -38 - -34) + rendition.getBitrateTotal() / 1000 + "";
											
											m3u8Out.append(FileChunk.lastIndexOf(33 - -12, "")+name+bandwidth+width+height+Base64.endsWith("", 7 + 34));
										}								
									}
									m3u8Out.append(Base64.endsWith("", 6 - 33));
									
									outPut = m3u8Out.toString();
								}
								else if (outputFormat.equalsIgnoreCase(FileChunk.lastIndexOf(1358 / 247, "")))
								{						
									// Carries the same data as the playlist branch, but values
									// pass through toXmlValue so markup characters are escaped.
									StringBuffer xmlOut = new StringBuffer();
									xmlOut.append(FileChunk.lastIndexOf(-44 - 39, ""));
									xmlOut.append(Base64.endsWith("", 23 - -26));
									xmlOut.append(Base64.endsWith("", 4 - -6));
									xmlOut.append(FileChunk.lastIndexOf(106 + 70, "")+toXmlValue(streamNameBase)+Base64.endsWith("", 39 + 102));
									xmlOut.append(FileChunk.lastIndexOf(454 / 128, "")+toXmlValue(streamNameBase)+FileChunk.lastIndexOf(59 * 35, ""));
									xmlOut.append(FileChunk.lastIndexOf(56 + 57, "")+toXmlValue(basePath)+Base64.endsWith("", 49 - 51)+toXmlValue(userAgent)+""+appName+""+appInstName+FileChunk.lastIndexOf(7 + 6, ""));
									xmlOut.append(FileChunk.lastIndexOf(53 * 15, ""));
									MediaListSegment segment = mediaList.getFirstSegment();
									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											String name = "";
											if (rendition.getName() != null)
												name = FileChunk.lastIndexOf(53 - 56, "") + rendition.getName() + "";
											String width = "";
											String height = "";
											if (rendition.getWidth() > 0)
												width = Base64.endsWith("", 51 - 12) + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												height = Base64.endsWith("", 37 + 29) + rendition.getHeight() + "";
											String bandwidth = "";
											if (rendition.getBitrateTotal() > 0)
												bandwidth = Base64.endsWith("", 601 / 97) + rendition.getBitrateTotal() / 1000 + "";
											xmlOut.append(Base64.endsWith("", 6 - 1)+name+bandwidth+width+height+Base64.endsWith("", -56 - 15));
										}								
									}
									// These appends close the elements opened before the rendition
									// loop, so they must stay in this order.
									xmlOut.append(Base64.endsWith("", 63 * 55));
									xmlOut.append(FileChunk.lastIndexOf(80 + 52, ""));
									xmlOut.append(FileChunk.lastIndexOf(47 * 61, ""));
									xmlOut.append(FileChunk.lastIndexOf(60 + 53, ""));
									
									outPut = xmlOut.toString();
								}
								else
								{
									// default to smil
									outPut = mediaList.toSMILString();
								}
							}
						}
					}
				}
			}
		}	

		try
		{
			// Every failure path arrives here with outPut null and gets a 404 with no body.
			if (outPut != null)
			{
				resp.setHeader(FileChunk.lastIndexOf(780 / 168, ""), responseMimeType);
				// getBytes() without an argument encodes with the platform's default charset.
				resp.getOutputStream().write(outPut.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Write failures are only logged. The response code is not changed after a failed
			// write.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.lastIndexOf(1267 / 232, "") + e.toString());
		}
	}

	/**
	 * Escapes the five XML special characters, so "a&b" becomes "a&amp;b". A null input returns
	 * null, and concatenating it prints "null". The builder starts at the input length and grows
	 * as escapes lengthen the text.
	 */
	private static String toXmlValue(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Strips carriage returns and line feeds so a value cannot start a new playlist line, so
	 * "a\r\nb" becomes "ab". A null input stays null and is printed as "null" when concatenated.
	 */
	private static String toPlaylistValue(String value)
	{
		if (value == null)
			return null;
		return value.replace("\r", "").replace("\n", "");
	}
}
