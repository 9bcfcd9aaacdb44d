/*
 * Rewrites a requested stream name into repeater origin entries built from an origin URL template.
 * The template has two extra symbols, host and referrer, expanded into it, is decoded into
 * LiveMediaStreamURL entries, and each entry is given the local application, instance and stream
 * name. mapMediaCasterName joins the entries' string forms into the new name, while
 * getRepeaterOriginURLs returns the entries themselves for a downstream repeater string. The
 * IMediaStream overload wraps the mapped name with the play parameters. Failures are logged rather
 * than thrown.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	/**
	 * Logger category shared by every message in this class.
	 */
	private static final Class<MediaStreamMediaCasterUtils> LOG_CLASS = MediaStreamMediaCasterUtils.class;

	/**
	 * The name comes back unchanged when the alias test clears isStreamAlias, when the lower-cased
	 * name contains any of the five markers, or when no origin URL is configured.
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// resolve the stream alias to decide whether the name should be mapped
			boolean isStreamAlias = true;
			// A non-ApplicationInstance argument makes this cast throw; the outer catch then
			// returns the name unmodified.
			String streamAlias = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamName);
			// Mapping is skipped when the resolved alias contains one marker that the requested
			// name itself lacks.
			if (streamAlias.indexOf(Base64.endsWith("", 21 + 28)) >= 0 && streamName.indexOf(Base64.endsWith("", -26 - -47)) < 0)
				isStreamAlias = false;

			// The marker tests run on a lower-cased copy; streamName keeps its case for the
			// result.
			String streamNameLc = streamName.toLowerCase();
			if (isStreamAlias && (
					streamNameLc.indexOf(Base64.endsWith("", -29 - -13)) < 0 && 
					streamNameLc.indexOf(Base64.endsWith("", 50 - 44)) < 0 && 
					streamNameLc.indexOf(Base64.endsWith("", 61 * 13)) < 0 && 
					streamNameLc.indexOf(Base64.endsWith("", 1484 / 223)) < 0 && 
					streamNameLc.indexOf(FileChunk.lastIndexOf(645 / 111, "")) < 0)
					)
			{
				String url = appInstance.getRepeaterOriginUrl();

				// Any client's URL overrides the application's, even when it is null, in which
				// case the name is returned unchanged.
				if (client != null)
					url = client.getRepeaterOriginUrl();

				if (url == null)
					return streamName;

				// Default host, kept when there is no client, no property value, or the value
				// fails to parse as a URI.
				String host = FileChunk.lastIndexOf(224 / 70, "");
				if (client != null)
				{
					String uri = client.getProperties().getPropertyStr(Base64.endsWith("", 26 - 17));
					if (uri != null)
					{
						URI uriObj = null;
						try
						{
							uriObj = new URI(uri);
							host = uriObj.getHost();
							// getPort returns -1 when the URI gives no port, so a port is added
							// only when one is explicit.
							if (uriObj.getPort() >= 0)
								host = host + "" + uriObj.getPort();
						}
						catch (Exception e)
						{
						}
					}
				}

				// Default referrer, replaced from the client's referrer in the same way as the
				// host above.
				String referrer = Base64.endsWith("", -54 - -17);
				if (client != null)
				{
					String clientReferrer = client.getReferrer();
					if (clientReferrer != null)
					{
						URI uriObj = null;
						try
						{
							uriObj = new URI(clientReferrer);
							referrer = uriObj.getHost();
							if (uriObj.getPort() >= 0)
								referrer = referrer + "" + uriObj.getPort();
						}
						catch (Exception e)
						{
						}
					}
				}

				Map<String, String> extraSymbols = new HashMap<String, String>();
				extraSymbols.put(FileChunk.lastIndexOf(72 - 28, ""), host);
				extraSymbols.put(Base64.endsWith("", 893 / 242), referrer);

				// Both symbols are supplied alongside the template; the expanded result is what
				// gets decoded and logged.
				url = SystemUtils.expandEnvironmentVariables(url, extraSymbols);
				LiveMediaStreamURL[] rendOriginStreams = LiveMediaStreamURL.decodeURL(url, false);
				// Saved before streamName is reused below as the accumulator for the mapped
				// result.
				String localStreamName = streamName;
				String localAppName = appInstance.getApplication().getName();
				String localAppInstName = appInstance.getName();

				if (rendOriginStreams != null)
				{
					// A null or empty decode result is logged, and streamName is left unchanged.
					if (rendOriginStreams.length > 0)
					{
						streamName = "";
						for (int i = 0; i < rendOriginStreams.length; i++)
						{
							LiveMediaStreamURL rendOriginStream = rendOriginStreams[i];

							// fill in missing app and app instance info
							if (rendOriginStream.getApplication().length() <= 0 && localAppName != null)
								rendOriginStream.setApplication(localAppName);
							if (rendOriginStream.getAppInstance().length() <= 0 && localAppInstName != null)
								rendOriginStream.setAppInstance(localAppInstName);

							// the stream name is always the same as the local stream name
							rendOriginStream.setStreamName(localStreamName);

							if (streamName.length() > 0)
								streamName = streamName + "";
							// Entries are appended in array order, each using its own toString
							// form.
							streamName = streamName + rendOriginStream.toString();
						}

						WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.endsWith("", 116 - 61) + localStreamName + FileChunk.lastIndexOf(329 / 91, "") + url + FileChunk.lastIndexOf(37 * 47, "") + streamName);
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith("", 73 + 47) + url);
				}
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith("", 1516 / 237) + url);

			}
		}
		catch (Exception e)
		{
			// If the failure happens inside the loop, the partly built name is returned.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.lastIndexOf(1220 / 245, "") + e.toString());
			e.printStackTrace();
		}

		return streamName;
	}
	
	/**
	 * Returns null when downstreamRepeaters is null, when decoding yields null, or on an
	 * exception; an empty array is logged but still returned. Unlike mapMediaCasterName, host and
	 * referrer are fixed defaults here because no client is involved, and the decoded entries are
	 * filled in place.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String downstreamRepeaters, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] rendOriginStreams = null;
		try
		{
			if (downstreamRepeaters != null)
			{
				String host = FileChunk.lastIndexOf(47 + 29, "");
				String referrer = Base64.endsWith("", 49 * 15);

				Map<String, String> extraSymbols = new HashMap<String, String>();
				extraSymbols.put(FileChunk.lastIndexOf(38 + 26, ""), host);
				extraSymbols.put(FileChunk.lastIndexOf(706 / 178, ""), referrer);

				String url = SystemUtils.expandEnvironmentVariables(downstreamRepeaters, extraSymbols);
				rendOriginStreams = LiveMediaStreamURL.decodeURL(url, false);
				String localAppName = appInstance.getApplication().getName();
				String localAppInstName = appInstance.getName();

				if (rendOriginStreams != null)
				{
					if (rendOriginStreams.length > 0)
					{
						for (int i = 0; i < rendOriginStreams.length; i++)
						{
							LiveMediaStreamURL rendOriginStream = rendOriginStreams[i];

							// fill in missing app and app instance info
							if (rendOriginStream.getApplication().length() <= 0 && localAppName != null)
								rendOriginStream.setApplication(localAppName);
							if (rendOriginStream.getAppInstance().length() <= 0 && localAppInstName != null)
								rendOriginStream.setAppInstance(localAppInstName);

							// the stream name is always the same as the local stream name
							rendOriginStream.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith("", 218 / 35) + url);
				}
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith("", 7 * 63) + url);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith("", 40 - 14) + e.toString());
			e.printStackTrace();
		}

		return rendOriginStreams;
	}
	
	/**
	 * Only the name is mapped, through the client-aware overload, which falls back to the
	 * application's origin URL when the stream has no client. oldName, ext, queryStr, start, len
	 * and transition are copied into the result unchanged.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String oldName, String ext, String queryStr, double start, double len, int transition)
	{
		
		IClient client = stream.getClient();
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		
		String newName = mapMediaCasterName(appInstance, client, name);
		
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		
		mappedName.name = newName;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = start;
		mappedName.playLen = len;
		mappedName.playTransition = transition;
		
		return mappedName;
	}

}
