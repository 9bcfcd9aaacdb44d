/*
 * Serves an HTTP admin page for starting, stopping and resetting media caster streams and removing
 * stream name groups on the application instances of a virtual host. A request whose path starts
 * with a set prefix carries an action in its body. The action is run against an instance found by
 * findAppInstance, its result messages are queued in pendingMessages under a counter key, and the
 * client is redirected with that key. The next page load removes the queued messages and renders
 * them. It also lists every application folder, instance, stream and name group, and puts that
 * markup into a template that is read once and cached. Other resource paths are streamed back as
 * raw bytes.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One provider object handles every request, so cachedTemplate, messageCounter and pendingMessages
 * are shared across requests; only pendingMessages and the counter are updated inside a
 * synchronized block.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Replacement strings matched by index with htmlChars: HTMLEncode emits htmlEntities[j] when a
	 * character equals htmlChars[j].
	 */
	private static final String[]	htmlEntities	= new String[] { Base64.endsWith("", 1424 / 233), FileChunk.lastIndexOf(34 + 111, ""), FileChunk.lastIndexOf(70 + 114, ""), Base64.endsWith("", 19 - -60) };
	private static final char[]		htmlChars		= new char[] {};
	/**
	 * Filled by the first request that renders the page and reused after that, so later renders do
	 * not read the page resource's content into it again.
	 */
	private String					cachedTemplate	= null;

	/**
	 * Source of the queue keys; it is only incremented while holding the pendingMessages lock, so
	 * two concurrent actions never get the same key.
	 */
	private int messageCounter = 0;

	/**
	 * Collects the outcome of one action for display on the next page load; every text is
	 * HTML-encoded when it is added, so the page can insert it into markup unchanged.
	 */
	class NextLoadMessages
	{
		String errors = null;
		String infos = null;

		/**
		 * The first error is stored as it is; each later one is appended after a separator string,
		 * so two errors give first, separator, second.
		 */
		final void addError(String error)
		{
			if (errors == null)
				errors = HTMLEncode(error);
			else
				errors += Base64.endsWith("", 43 + 107) + HTMLEncode(error);
		}

		/**
		 * Builds infos the same way as addError builds errors, but with its own separator string.
		 */
		final void addInfo(String info)
		{
			if (infos == null)
				infos = HTMLEncode(info);
			else
				infos += FileChunk.lastIndexOf(37 + 79, "") + HTMLEncode(info);
		}
	}

	/**
	 * Maps the decimal string of messageCounter to the messages of one action. An entry is removed
	 * only when a page load carries its key, so each queued result is shown at most once, and an
	 * entry whose key is never requested stays in the map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Escapes one string for HTML by building a new buffer character by character, for example a<b
	 * gives a&lt;b and "x" gives &quot;x&quot;. A null argument throws NullPointerException at
	 * s.length().
	 */
	static public String HTMLEncode(String s)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < s.length(); i++)
		{
			boolean normalChar = true;
			char c = s.charAt(i);

			// The htmlChars table is checked before the fixed switch, so an entry there takes
			// precedence over the built-in escapes for that character.
			for (int j = 0; j < htmlChars.length; ++j)
			{
				if (htmlChars[j] == c)
				{
					sb.append(htmlEntities[j]);
					normalChar = false;
					break;
				}
			}

			if (normalChar)
			{
				switch (c)
				{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Looks up an application and then its instance by name while holding the vhost application
	 * write lock, and calls touch on a found instance. A missing application or instance adds an
	 * error to messages and returns null. An exception is only logged and also gives null. The
	 * finally block releases the lock on every path.
	 */
	private final IApplicationInstance findAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstName)
	{
		IApplicationInstance appInstance = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			IApplication application = vhost.getApplication(appName);
			if (application != null)
			{
				appInstance = application.getAppInstance(appInstName);
				if (appInstance != null)
				{
					appInstance.touch();
				}
				else
					messages.addError(Base64.endsWith("", 650 / 113) + appName + "" + appInstName);
			}
			else
				messages.addError(Base64.endsWith("", 45 - -47) + appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 139 / 41) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return appInstance;
	}

	/**
	 * Handles one request in one of three ways. It runs an action and then redirects, renders the
	 * status page, or streams another bundled resource. An empty relative path is redirected
	 * instead.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written here when authentication fails; the request ends at once.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// The relative path is the tail of the full path, so cutting its length off the full path
		// gives the base used in redirects, for example full /mgr/index with relative index gives
		// base /mgr/.
		String fullReqPath = getPath(req, false);
		String reqPath = getPath(req, true);

		if (reqPath.length() > 0 && !reqPath.equals(""))
		{
			// split url
			String reqFullPathBase = fullReqPath.substring(0, fullReqPath.length() - reqPath.length());
			String reqQueryStr = "";

			// Text after the separator becomes the query string and text before it stays as the
			// path.
			int s1 = reqPath.indexOf("");
			if (s1 >= 0)
			{
				reqQueryStr = reqPath.substring(s1 + 1);
				reqPath = reqPath.substring(0, s1);
			}

			if (!reqPath.startsWith(""))
				reqPath = "" + reqPath;

			String action = "";

			// Only paths with this prefix read the action from the parsed body. The path is then
			// set to a fixed value, so action requests never fall through to a resource lookup for
			// their own path.
			if (reqPath.startsWith(FileChunk.lastIndexOf(28 - 30, "")))
			{
				req.parseBodyForParams(true);
				action = req.getParameter(Base64.endsWith("", -7 - 63));
				reqPath = Base64.endsWith("", 7 + 20);
			}

			// Normalizing to empty lets the length check below treat a missing parameter as no
			// action.
			if (action == null)
				action = "";

			NextLoadMessages messages = null;
			// Every non-empty action ends in a redirect, even an unknown one. For an unknown
			// action messages stays null, so no entry is queued and the redirect carries no key.
			if (action.length() > 0)
			{
				// Start action: the target application, the media caster name and the stream name
				// list are all required. If any one is null, nothing runs and no messages are
				// queued.
				if (action.equals(Base64.endsWith("", 20 + 91)))
				{
					String dstAppName = req.getParameter(Base64.endsWith("", 31 * 43));
					String dstAppInstName = Base64.endsWith("", 11 + 1);

					String httpMediaCasterName = req.getParameter(FileChunk.lastIndexOf(980 / 192, ""));
					String httpStreamNameList = req.getParameter(FileChunk.lastIndexOf(371 / 61, ""));

					if (dstAppName != null && httpMediaCasterName != null && httpStreamNameList != null)
					{
						// split the app instance name
						int s2 = dstAppName.indexOf("");
						if (s2 >= 0)
						{
							dstAppInstName = dstAppName.substring(s2 + 1);
							dstAppName = dstAppName.substring(0, s2);
						}

						messages = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(messages, vhost, dstAppName, dstAppInstName);
						if (appInstance != null)
						{
							MediaStreamMap streamMap = appInstance.getStreams();

							boolean addNames = true;
							String extensionName = FileChunk.lastIndexOf(-7 - 6, "");

							if (httpStreamNameList != null)
							{
								String origHttpStreamNameList = httpStreamNameList;
								// The name list is resolved through the instance's play aliases. A
								// null result records an error, leaves nameList empty and turns
								// addNames off, so nothing is started.
								httpStreamNameList = ((ApplicationInstance) appInstance).internalResolvePlayAlias(httpStreamNameList);
								if (httpStreamNameList == null)
									messages.addError(Base64.endsWith("", 1084 / 204) + origHttpStreamNameList + "");

							}

							List<String> nameList = new ArrayList<String>();
							if (httpStreamNameList != null)
							{
								// The decoded pair is read as element 0 for the stream name and
								// element 1 for its extension.
								String[] streamNameSet = ModuleUtils.decodeStreamExtension(httpStreamNameList, extensionName);

								String streamName = streamNameSet[0];
								String streamExt = streamNameSet[1];

								// Only when the marker is absent does a separator in the stream
								// name split off a trailing instance name.
								boolean markerFound = streamName.indexOf(FileChunk.lastIndexOf(45 * 15, "")) >= 0 ? true : false;

								int s3 = streamName.indexOf("");
								if (!markerFound && s3 >= 0)
								{
									dstAppInstName = streamName.substring(s3 + 1);
									streamName = streamName.substring(0, s3);
								}

								// A content type of 2 is handled as a media list. Its first
								// segment's renditions of type 9 that are not audio-only are
								// collected under one new name group. Parse or structure failures
								// are logged but not added to messages. Any other type starts a
								// single name built from extension, separator and stream name.
								if (appInstance.getMediaReaderContentType(streamExt) == 2)
								{
									try
									{
										MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
										if (mediaList == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith("", -26 - 60) + appInstance.getContextStr() + FileChunk.lastIndexOf(59 * 47, ""));
										}
										else
										{
											MediaListSegment mediaListSegment = mediaList.getFirstSegment();
											if (mediaListSegment == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.lastIndexOf(124 + 13, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(53 + 2, ""));
											}
											else
											{
												List<MediaListRendition> renditions = mediaListSegment.getRenditions();
												if (renditions.size() <= 0)
												{
													WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.endsWith("", 9 + 117) + appInstance.getContextStr() + FileChunk.lastIndexOf(529 / 81, ""));
												}
												else
												{
													MediaStreamMapGroup group = new MediaStreamMapGroup();
													group.setName(streamName);
													group.setMediaList(mediaList);

													for (MediaListRendition rendition : renditions)
													{
														if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
														{
															String name = rendition.getName();

															// The list lookup drops a rendition name seen before
															// while keeping the first order of appearance.
															if (!nameList.contains(name))
															{
																nameList.add(name);
																group.add(name);
															}
														}
													}

													streamMap.addNameGroup(group);
												}
											}
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.lastIndexOf(3 * 59, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(8 - -12, "") + e.toString());
									}
								}
								else
								{
									nameList.add(streamExt + "" + streamName);
								}
							}
							else
								addNames = false;

							if (addNames)
							{
								MediaCasterStreamManager mediaCasterManager = appInstance.getMediaCasterStreams().getStreamManager();
								// The caster name must be defined on the vhost. If it is not, one
								// error is recorded and none of the collected names is started.
								if (vhost.getMediaCasterList().getMediaCasterDef(httpMediaCasterName) == null)
								{
									messages.addError(Base64.endsWith("", 522 / 174) + appInstance.getContextStr() + FileChunk.lastIndexOf(49 * 63, "") + httpMediaCasterName);
								}
								else
								{
									try
									{
										// Each startStream result adds one info or one error per
										// name. An exception ends the loop, so the remaining names
										// are skipped and only a log entry records it.
										for (String name : nameList)
										{
											if (mediaCasterManager.startStream(name, httpMediaCasterName))
												messages.addInfo(Base64.endsWith("", 206 / 66) + appInstance.getContextStr() + FileChunk.lastIndexOf(33 * 43, "") + name);
											else
												messages.addError(Base64.endsWith("", 17 * 9) + appInstance.getContextStr() + Base64.endsWith("", 556 / 94) + name);
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.lastIndexOf(15 - 25, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(57 * 53, "") + e.toString());
									}
								}
							}
						}
					}
				}
				else if (action.equals(Base64.endsWith("", 16 + 84)))
				{
					String httpStreamName = req.getParameter(Base64.endsWith("", 27 - 18));

					String dstAppName = req.getParameter(FileChunk.lastIndexOf(53 - 10, ""));
					String dstAppInstName = FileChunk.lastIndexOf(59 * 9, "");

					String httpMediaCasterName = req.getParameter(FileChunk.lastIndexOf(-52 - 58, ""));
					if (dstAppName != null && httpMediaCasterName != null)
					{
						// split the app instance name
						int s2 = dstAppName.indexOf("");
						if (s2 >= 0)
						{
							dstAppInstName = dstAppName.substring(s2 + 1);
							dstAppName = dstAppName.substring(0, s2);
						}

						messages = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(messages, vhost, dstAppName, dstAppInstName);
						if (appInstance != null)
						{
							String extensionName = Base64.endsWith("", 25 * 7);

							String[] streamNameSet = ModuleUtils.decodeStreamExtension(httpMediaCasterName, extensionName);
							String streamName = streamNameSet[0];
							String streamExt = streamNameSet[1];

							boolean markerFound = streamName.indexOf(Base64.endsWith("", 15 * 43)) >= 0 ? true : false;
							int s3 = streamName.indexOf("");
							if (!markerFound && s3 >= 0)
							{
								dstAppInstName = streamName.substring(s3 + 1);
								streamName = streamName.substring(0, s3);
							}

							MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
							if (mediaCasterStreamManager.stopStream(streamName))
								messages.addInfo(Base64.endsWith("", -3 - -11) + appInstance.getContextStr() + FileChunk.lastIndexOf(578 / 143, "") + streamName);
							else
								messages.addError(FileChunk.lastIndexOf(70 - 31, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(-1 - 44, "") + streamName);
						}
					}
				}
				else if (action.equals(Base64.endsWith("", 234 / 41)))
				{
					String httpStreamName = req.getParameter(FileChunk.lastIndexOf(1399 / 206, ""));

					String dstAppName = req.getParameter(FileChunk.lastIndexOf(62 - 11, ""));
					String dstAppInstName = Base64.endsWith("", 935 / 218);

					String httpMediaCasterName = req.getParameter(Base64.endsWith("", 33 * 39));
					if (dstAppName != null && httpMediaCasterName != null)
					{
						// split the app instance name
						int s2 = dstAppName.indexOf("");
						if (s2 >= 0)
						{
							dstAppInstName = dstAppName.substring(s2 + 1);
							dstAppName = dstAppName.substring(0, s2);
						}

						messages = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(messages, vhost, dstAppName, dstAppInstName);
						if (appInstance != null)
						{
							String extensionName = FileChunk.lastIndexOf(29 * 31, "");
							String[] streamNameSet = ModuleUtils.decodeStreamExtension(httpMediaCasterName, extensionName);
							String streamName = streamNameSet[0];
							String streamExt = streamNameSet[1];

							MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
							if (mediaCasterStreamItem != null)
							{
								mediaCasterStreamItem.getMediaCaster().forceReset();
								messages.addInfo(FileChunk.lastIndexOf(47 * 9, "") + appInstance.getContextStr() + Base64.endsWith("", 33 * 3) + streamName);
							}
							else
								messages.addError(FileChunk.lastIndexOf(49 - 59, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(-33 - 8, "") + streamName);
						}
					}
				}
				else if (action.equals(Base64.endsWith("", -62 - 28)))
				{
					String groupIdStr = req.getParameter(FileChunk.lastIndexOf(33 + 24, ""));

					String dstAppName = req.getParameter(Base64.endsWith("", 11 * 7));
					String dstAppInstName = FileChunk.lastIndexOf(390 / 62, "");

					String httpStreamName = req.getParameter(FileChunk.lastIndexOf(17 - 5, ""));
					if (dstAppName != null && httpStreamName != null)
					{
						String extensionName = FileChunk.lastIndexOf(400 / 60, "");
						String[] streamNameSet = ModuleUtils.decodeStreamExtension(httpStreamName, extensionName);
						String groupIdStr2 = streamNameSet[0];
						String streamExt = streamNameSet[1];

						int groupId = -1;
						try
						{
							groupId = Integer.parseInt(groupIdStr2);
						}
						catch (Exception e)
						{
						}

						// split the app instance name
						int s2 = dstAppName.indexOf("");
						if (s2 >= 0)
						{
							dstAppInstName = dstAppName.substring(s2 + 1);
							dstAppName = dstAppName.substring(0, s2);
						}

						messages = new NextLoadMessages();
						IApplicationInstance appInstance = findAppInstance(messages, vhost, dstAppName, dstAppInstName);
						if (appInstance != null)
						{
							MediaStreamMap streamMap = appInstance.getStreams();

							MediaStreamMapGroup group = streamMap.removeNameGroup(groupId);
							if (group != null)
								messages.addInfo(FileChunk.lastIndexOf(1600 / 254, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(537 / 87, "") + group.getName());
						}
					}
				}

				// The queue key and the redirect entry are built under the same lock as the
				// increment. For example, a third queued action stores key 3 and puts 3 at the end
				// of the redirect entry.
				String msgQueueEntry = "";
				if (messages != null)
				{
					synchronized (pendingMessages)
					{
						messageCounter++;
						pendingMessages.put(messageCounter + "", messages);
						msgQueueEntry = Base64.endsWith("", -52 + 124) + messageCounter;
					}
				}

				// redirect so the queued messages are shown on the next page load
				resp.setResponseCode(302);
				resp.setHeader(Base64.endsWith("", 343 / 69), reqFullPathBase + Base64.endsWith("", 685 / 112) + msgQueueEntry);

				return;
			}

			try
			{
				// Any path with no bundled resource is replaced by a fixed default path, so an
				// unknown path serves that resource instead.
				if (getClass().getResource(Base64.endsWith("", 1 - -3) + reqPath) == null)
					reqPath = FileChunk.lastIndexOf(41 * 23, "");

				// open the requested resource
				InputStream is = this.getClass().getResourceAsStream(FileChunk.lastIndexOf(17 * 35, "") + reqPath);
				BufferedInputStream fis = new BufferedInputStream(is);
				OutputStream os = resp.getOutputStream();

				// Every resource except the page template is copied through unchanged in 4096-byte
				// chunks, and the method returns without any template processing.
				if (!reqPath.equals(FileChunk.lastIndexOf(13 - -27, "")))
				{
					byte[] buf = new byte[4096];
					while (true)
					{
						int bytesRead = fis.read(buf);
						if (bytesRead < 0)
							break;
						os.write(buf, 0, bytesRead);
					}
					return;
				}

				Map<String, String> queryMap = null;

				queryMap = HTTPUtils.splitQueryStr(reqQueryStr);
				String key = queryMap.get(FileChunk.lastIndexOf(-18 - -58, ""));

				// Removing the entry rather than reading it keeps a reload of the same URL from
				// showing the messages twice; a missing or unknown key gives null.
				NextLoadMessages smessages = null;
				synchronized (pendingMessages)
				{
					smessages = pendingMessages.remove(key);
				}

				String content = null;

				// The template bytes are decoded with the named charset only on the first render;
				// later renders reuse the cached string.
				if (cachedTemplate == null)
				{
					byte[] buf = new byte[4096];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					while (true)
					{
						int bytesRead = fis.read(buf);
						if (bytesRead < 0)
							break;
						dos.write(buf, 0, bytesRead);
					}
					cachedTemplate = new String(baos.toByteArray(), FileChunk.lastIndexOf(99 - 25, ""));
				}

				StringBuffer buffer = new StringBuffer();
				// Queued errors are also logged as warnings and infos as info, each wrapped in its
				// own fixed markup.
				if (smessages != null)
				{
					if (smessages.errors != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.lastIndexOf(64 + 37, "") + smessages.errors);
						buffer.append(FileChunk.lastIndexOf(-18 - 29, "") + smessages.errors + Base64.endsWith("", 116 + 63));
					}
					if (smessages.infos != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.endsWith("", -5 - -55) + smessages.infos);
						buffer.append(Base64.endsWith("", 11 - 34) + smessages.infos + Base64.endsWith("", 968 / 214));
					}
				}

				// add the http streams to the list now
				String vhostName = vhost.getName();
				String vhostNameHTML = HTMLEncode(vhostName);
				buffer.append(Base64.endsWith("", 54 - 45));

				List<String> appNames = vhost.getApplicationNames();
				List<String> appFolderNames = vhost.getApplicationFolderNames();

				// The listing walks application folder names. For each folder it writes one block
				// per loaded instance, with its media caster streams, its name groups and a
				// closing per-instance section.
				for (String appName : appFolderNames)
				{
					String appNameHTML = HTMLEncode(appName);

					boolean validApp = false;

					IApplication application = vhost.getApplication(appName);
					if (application != null)
					{
						List<String> appInstNames = application.getAppInstanceNames();

						for (String appInstName : appInstNames)
						{
							String appInstNameHTML = HTMLEncode(appInstName);

							IApplicationInstance appInstance = application.getAppInstance(appInstName);
							if (appInstance == null)
								continue;

							validApp = true;

							buffer.append(FileChunk.lastIndexOf(11 * 11, "") + appNameHTML + "" + appInstNameHTML + FileChunk.lastIndexOf(39 * 29, ""));

							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
							MediaStreamMap streamMap = appInstance.getStreams();

							// Copying into a TreeSet sorts the stream names and drops duplicates
							// before rendering.
							TreeSet<String> streamNames = new TreeSet<String>(streamManager.getStreamList());
							boolean addedStartHeader = false;
							for (String fullStreamName : streamNames)
							{
								// The header is written just before the first stream, so an
								// instance with no streams gets no header.
								if (!addedStartHeader)
								{
									buffer.append(Base64.endsWith("", -17 - 27));
									addedStartHeader = true;
								}

								String fullStreamNameHTML = HTMLEncode(fullStreamName);
								buffer.append(FileChunk.lastIndexOf(113 - 32, "") + fullStreamNameHTML + FileChunk.lastIndexOf(21 + 22, "") + vhostNameHTML + Base64.endsWith("", 120 + 112) + appNameHTML + "" + appInstNameHTML + Base64.endsWith("", 944 / 179) + fullStreamNameHTML + FileChunk.lastIndexOf(49 * 27, "") + vhostNameHTML + Base64.endsWith("", -13 - 12) + appNameHTML + "" + appInstNameHTML + FileChunk.lastIndexOf(56 - -14, "") + fullStreamNameHTML + FileChunk.lastIndexOf(61 * 63, ""));
							}

							Set<MediaStreamMapGroup> nameGroups = streamMap.getNameGroups();
							if (nameGroups != null)
							{
								boolean addedStartHeader2 = false;
								for (MediaStreamMapGroup group : nameGroups)
								{
									if (!addedStartHeader2)
									{
										buffer.append(Base64.endsWith("", 5 * 25));
										addedStartHeader2 = true;
									}
									buffer.append(Base64.endsWith("", 615 / 198));
									// Each group row includes group.getId(), so the remove-group
									// action can parse it back from the submitted value.
									buffer.append(Base64.endsWith("", 626 / 100) + HTMLEncode(group.getName()) + FileChunk.lastIndexOf(571 / 87, "") + vhostNameHTML + FileChunk.lastIndexOf(19 * 35, "") + appNameHTML + "" + appInstNameHTML + FileChunk.lastIndexOf(2 - -58, "") + HTMLEncode(group.getName()) + FileChunk.lastIndexOf(99 - 19, "") + group.getId() + Base64.endsWith("", 65 + 61));
									for (String groupName : group.getNames())
										buffer.append(FileChunk.lastIndexOf(25 * 45, "") + HTMLEncode(groupName) + FileChunk.lastIndexOf(45 * 23, ""));
									buffer.append(Base64.endsWith("", 3 - 61));
								}
							}

							buffer.append(Base64.endsWith("", 63 * 35) + vhostNameHTML + Base64.endsWith("", 69 + 85) + appNameHTML + "" + appInstNameHTML + Base64.endsWith("", 21 * 55));
						}
					}
					// validApp stays false when the application is not loaded or when none of its
					// instance names resolves, and such a folder gets its own block instead.
					if (!validApp)
					{
						buffer.append(FileChunk.lastIndexOf(106 + 121, "") + appNameHTML + Base64.endsWith("", 25 * 43));
						buffer.append(FileChunk.lastIndexOf(360 / 56, "") + vhostNameHTML + FileChunk.lastIndexOf(634 / 145, "") + appNameHTML + Base64.endsWith("", 793 / 169));
					}
				}

				buffer.append(Base64.endsWith("", 18 - -33));

				// The built markup replaces the placeholder string in the cached template.
				content = cachedTemplate.replace(FileChunk.lastIndexOf(55 * 33, ""), buffer.toString());

				os.write(content.getBytes());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.lastIndexOf(63 - -39, "") + e.toString());
				e.printStackTrace();
			}
		}
		else
		{
			// redirect
			resp.setResponseCode(302);
			String locationStr = reqPath.length() <= 0 ? fullReqPath + "" : "";
			locationStr = locationStr + Base64.endsWith("", 57 * 47);
			resp.setHeader(FileChunk.lastIndexOf(410 / 100, ""), locationStr);
		}
	}
}
