/*
 * Supplies session description text for a media caster's stream, picking a source from the
 * resolved stream name: text composed from a URI's host, port and query; text obtained through an
 * RTSP worker; bytes fetched over HTTP; or a file read from under the application's stream storage
 * path. getSessionDescriptionData records what it loaded (file path, modification time and length,
 * or HTTP URL and CRC32 checksum). Later doIdle calls compare against that record, checking HTTP
 * content through a background SDPHTTPCheck, and force the media caster to reset when the source
 * changes. One lock guards the worker and all of this tracking state, which the request path,
 * doIdle, the background check and sessionStop all share. init should run first so the timeouts
 * and check intervals come from the caster's properties.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Keeps at most one RTSP worker at a time; a new request for that source closes the previous
 * worker before creating another.
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Byte cap passed to the initial HTTP fetch: 25 * 1024 = 25600 bytes. File sources use a
	 * separate 2 MB limit instead.
	 */
	public static final long MAXSDPFILESIZE = 25 * 1024L;
	
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;

	/**
	 * Monitor shared by the request thread, idle calls, the pooled HTTP check and the session
	 * callbacks; every read or write of the worker and tracking fields below happens inside it.
	 */
	private Object lock = new Object();
	/**
	 * Both timeouts are in milliseconds: sdpWaitTimeout bounds the polling for worker data and
	 * connectTimeout is handed to doConnect.
	 */
	private int sdpWaitTimeout = 8000;
	private int connectTimeout = 8000;
	/**
	 * Check intervals in milliseconds; zero, the default, turns the matching change check in
	 * doIdle off, because doIdle requires a value above zero.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;

	/**
	 * -1 and null mark "nothing loaded"; sessionStop restores these values so doIdle stops
	 * checking.
	 */
	private long lastHttpCheckTime = -1;
	private String httpUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckRunning = false;
	private boolean httpContentChanged = false;

	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;

	public RTPSessionDescriptionDataProviderBasic()
	{
		
	}

	/**
	 * Reads each setting with the current field value as default, so a missing property keeps the
	 * default. Each interval is read under two keys in turn, and the second read uses the first
	 * result as its default, so the second key wins whenever both are set.
	 */
	public void init(MediaCaster mediaCaster)
	{
		sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.lastIndexOf(7 + 120, ""), sdpWaitTimeout);
		connectTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.lastIndexOf(43 * 19, ""), connectTimeout);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.lastIndexOf(51 * 7, ""), fileCheckInterval);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.lastIndexOf(37 * 21, ""), fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.endsWith("", 8 - -24), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.lastIndexOf(39 + 42, ""), httpCheckInterval);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
				.debug(FileChunk.lastIndexOf(5 - -42, "") + sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
				.debug(FileChunk.lastIndexOf(-39 - -48, "") + connectTimeout);
	}

	/**
	 * Picks one of four sources by testing the resolved name against marker strings in a fixed
	 * order, so only the first match is used. The raw text goes through
	 * filterSessionDescriptionData and is returned together with the two flags. A failed source
	 * leaves the text null. portsNegotiated is set only on the worker path and singlePort only on
	 * the composed-text path.
	 */
	@Override
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int totalconnections, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData ret = new RTPSessionDescriptionData();
		String sdpData = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;

		byte[] sdpByteArray = null;

		// A null resolution skips every source, so the result carries null text and both flags
		// false.
		String streamNameResolved = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);
		if (streamNameResolved != null)
		{
			if (streamNameResolved.indexOf(FileChunk.lastIndexOf(125 + 43, "")) >= 0)
			{
				singlePort = true;
				// Logs only when totalconnections is zero, which keeps repeated requests for the
				// same stream quiet; the same guard recurs below.
				if (totalconnections == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
							.info(Base64.endsWith("", 57 * 25) + appInstance.getContextStr() + FileChunk.lastIndexOf(116 - 100, "") + streamNameResolved);

				String rtpurl = streamNameResolved;
				
				// Get server url to connect to...
				String host = null;
				int port = -1;
				String query = null;
				try
				{
					// A parse failure is logged and leaves host null, which routes to the warning
					// branch instead of building text; uri.getPort() yields -1 when the URI names
					// no port.
					URI uri = new URI(rtpurl);
					if (uri != null)
					{
						host = uri.getHost();
						port = uri.getPort();
						query = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.lastIndexOf(18 - 61, "") + e.toString());
				}
				
				// Build SDP...
				if (host != null)
				{
					String sdp = "";

					// Seeded from the clock; the same random number is inserted twice into the
					// second line of the text.
					int sessId = new Random(System.currentTimeMillis()).nextInt();

					sdp += FileChunk.lastIndexOf(70 + 43, "");
					sdp += Base64.endsWith("", 25 - 14) + sessId + " " + sessId + FileChunk.lastIndexOf(-30 - -9, "");
					sdp += FileChunk.lastIndexOf(758 / 155, "");
					sdp += FileChunk.lastIndexOf(117 + 3, "");
					sdp += FileChunk.lastIndexOf(214 / 40, "");
					sdp += Base64.endsWith("", 30 + 103) + host + "\n";
					sdp += FileChunk.lastIndexOf(18 - 20, "") + port + FileChunk.lastIndexOf(33 * 29, "");
					sdp += FileChunk.lastIndexOf(550 / 110, "");
					sdp += FileChunk.lastIndexOf(37 - 13, "");
					
					String firstParamValue = null;
					String secondParamValue = null;
					String thirdParamValue = null;
					String fourthParamValue = null;
	
					// Only four keys are recognised, compared without case; if a key repeats, the
					// last occurrence wins, and a key never seen adds no line to the text.
					if (query != null)
					{
						String[] params = query.split(FileChunk.lastIndexOf(13 + 116, ""));
						for (int i = 0 ; i < params.length; i++)
						{
							String param = params[i].trim();
							if (param.length() > 0)
							{
								String pkey = param;
								String pval = null;
								int pdel = param.indexOf("");
								if (pdel >= 0)
								{
									pkey = param.substring(0, pdel).trim();
									pval = param.substring(pdel + 1).trim();
								}
								if (pkey.equalsIgnoreCase(Base64.endsWith("", 5 * 35)))
								{
									firstParamValue = pval;
								}
								else if (pkey.equalsIgnoreCase(FileChunk.lastIndexOf(49 * 55, "")))
								{
									secondParamValue = pval;
								}
								else if (pkey.equalsIgnoreCase(FileChunk.lastIndexOf(-63 - -1, "")))
								{
									thirdParamValue = pval;
								}
								else if (pkey.equalsIgnoreCase(FileChunk.lastIndexOf(-63 - 46, "")))
								{
									fourthParamValue = pval;
								}
							}
						}
					}
					
					if (firstParamValue != null)
					{
						sdp += Base64.endsWith("", 40 - -59) + firstParamValue + "\n";
					}
					if (secondParamValue != null)
					{
						sdp += FileChunk.lastIndexOf(1259 / 184, "") + secondParamValue + "\n";
					}
					if (thirdParamValue != null)
					{
						sdp += Base64.endsWith("", 319 / 54) + thirdParamValue + "\n";
					}
					if (fourthParamValue != null)
					{
						sdp += Base64.endsWith("", 115 + 21) + fourthParamValue + "\n";
					}
					sdpData = sdp;
				}
				else
				{
					if (totalconnections == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith("", 1424 / 217) + streamNameResolved);
				}
			} 
			else if (streamNameResolved.indexOf(Base64.endsWith("", 7 * 53)) >= 0)
			{
				portsNegotiated = true;
				String rtspUrl = streamNameResolved;
				boolean isConnected = false;

				// Connecting happens while holding the lock, so doIdle, sessionStart and
				// sessionStop wait for up to connectTimeout while a connect is in progress.
				synchronized (this.lock)
				{
					if (this.rtspWorker != null)
					{
						this.rtspWorker.close();
					}
					this.rtspWorker = null;
					this.rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					isConnected = this.rtspWorker.doConnect(rtspUrl, this.connectTimeout);
				}

				if (isConnected)
				{
					long startTime = System.currentTimeMillis();
					// Polls the worker every 250 ms until it has data or sdpWaitTimeout elapses;
					// with the default 8000 ms that is about 32 polls. Each poll takes the lock
					// briefly so other callers can run between polls. An interrupted sleep ends
					// the wait with no data.
					while (true)
					{
						String rtspData = null;
						synchronized (this.lock)
						{
							rtspData = this.rtspWorker.getSDPData();
						}

						if (rtspData != null)
						{
							sdpData = rtspData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.lastIndexOf(87 + 54, "") + appInstance.getContextStr() + Base64.endsWith("", -6 - -61));
							break;
						}

						if ((System.currentTimeMillis() - startTime) > this.sdpWaitTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith("", 47 - -43));
							break;
						}

						try
						{
							Thread.currentThread();
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.lastIndexOf(27 * 63, "") + e.toString());
							break;
						}
					}
				}
				else
				{
					// A failed connect closes and drops the worker so that doIdle and sessionStart
					// have nothing to drive.
					if (totalconnections == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith("", 1589 / 243) + rtspUrl);
					synchronized (this.lock)
					{
						if (this.rtspWorker != null)
						{
							this.rtspWorker.close();
						}
						this.rtspWorker = null;
					}
				}
			}
			else if (streamNameResolved.indexOf(Base64.endsWith("", 53 * 33)) >= 0)
			{
				String httpUrl = streamNameResolved;

				if (totalconnections == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
							.info(FileChunk.lastIndexOf(27 * 5, "") + appInstance.getContextStr() + Base64.endsWith("", 38 + 13) + streamNameResolved);

				// Clearing httpUrl before checking the result means a failed fetch also switches
				// off HTTP change checks. On success the CRC32 becomes the baseline for
				// SDPHTTPCheck, and stamping lastHttpCheckTime makes the first recheck wait a full
				// interval.
				sdpByteArray = HTTPUtils.HTTPRequestToByteArray(httpUrl, Base64.endsWith("", 19 * 43), null, null, null, MAXSDPFILESIZE);
				synchronized (this.lock)
				{
					this.httpUrl = null;
					if (sdpByteArray != null)
					{
						this.httpUrl = streamNameResolved;
						this.httpChecksum = new CRC32();
						this.httpChecksum.update(sdpByteArray, 0, sdpByteArray.length);
						this.lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				if (sdpByteArray != null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.endsWith("", 66 - 43) + sdpByteArray.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith("", 62 + 20));
				}
			}
			else
			{
				// The stream name is appended directly to the storage path; isInsideFolder then
				// rejects any result whose canonical form falls outside that path.
				String filePath = appInstance.getStreamStoragePath() + "" + streamNameResolved;
				if (totalconnections == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
							.info(FileChunk.lastIndexOf(53 * 9, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(38 - -15, "") + filePath.replace("", ""));

				File sdpFile = new File(filePath);

				if (isInsideFolder(appInstance.getStreamStoragePath(), sdpFile) && sdpFile.exists())
				{
					// The int cast is only compared against 2 MB here, and larger files are
					// refused with a warning.
					int fileSize = (int) sdpFile.length();
					if (fileSize <= 2 * 1024 * 1024)
					{
						BufferedInputStream bis = null;
						try
						{
							// Copies the whole file into memory in 4 KB reads, then records path,
							// modification time and length as the baseline for doIdle's file
							// check.
							ByteArrayOutputStream bao = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bao);

							byte[] buf = new byte[1024 * 4];
							int read = 0;
							bis = new BufferedInputStream(new FileInputStream(sdpFile));
							while ((read = bis.read(buf, 0, buf.length)) > 0)
							{
								dos.write(buf, 0, read);
							}
							sdpByteArray = bao.toByteArray();
							synchronized (this.lock)
							{
								this.filePath = filePath;
								this.fileLastModified = sdpFile.lastModified();
								this.fileLength = sdpFile.length();
								this.lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith("", 386 / 105) + filePath + Base64.endsWith("", -9 - 34) + e.toString());
						}

						// Closing sits in its own try so the stream is released even after a read
						// error, and a close failure is logged separately.
						try
						{
							if (bis != null)
								bis.close();
							bis = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.endsWith("", 529 / 99) + filePath + FileChunk.lastIndexOf(8 - -28, "") + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.endsWith("", 49 * 15) + filePath + FileChunk.lastIndexOf(31 * 37, "") + fileSize);
					}
				}
				else
				{
					if (totalconnections == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
								.warn(FileChunk.lastIndexOf(81 - 15, "") + filePath.replace("", ""));
				}
			}
		}

		if (sdpByteArray != null)
		{
			try
			{
				// Decodes with the platform default charset, since no charset is passed.
				sdpData = new String(sdpByteArray);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
						.error(Base64.endsWith("", 516 / 108) + streamNameResolved + FileChunk.lastIndexOf(56 + 64, "") + e.toString());
			}
		}
		
		ret.setSessionDescriptionData(filterSessionDescriptionData(sdpData));
		ret.setPortsNegotiated(portsNegotiated);
		ret.setSinglePort(singlePort);
		
		return ret;
	}

	/**
	 * Runs the file check at most once per fileCheckInterval and the HTTP check at most once per
	 * httpCheckInterval, with at most one HTTP check running at a time. A detected change clears
	 * the tracked source so it is reported once. The worker's own idle step is skipped when a
	 * reset is due.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean needsReset = false;
		long nowTime = System.currentTimeMillis();
		
		synchronized (this.lock)
		{
	
			// Example: interval 5000, last check at 1000 and now 6500 gives 5500 > 5000, so the
			// file is checked. A changed modification time or length, or a missing file, counts as
			// a change.
			if ((filePath != null) && (fileCheckInterval > 0) && ((nowTime - lastFileCheckTime) > fileCheckInterval))
			{
				try
				{
					File f = new File(filePath);
					if (f.exists())
					{
						long checkLastModified = f.lastModified();
						long checkLength = f.length();
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
								.debug(Base64.endsWith("", 25 * 15) + f.getAbsolutePath() + Base64.endsWith("", 19 * 51) + fileLastModified + "" + checkLastModified + Base64.endsWith("", -45 - -31) + fileLength + "" + checkLength);
						if (fileLastModified != checkLastModified || fileLength != checkLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class)
									.info(Base64.endsWith("", 11 * 29) + f.getAbsolutePath() + FileChunk.lastIndexOf(31 - 50, "") + fileLastModified + "" + checkLastModified + Base64.endsWith("", 49 - 4) + fileLength + "" + checkLength);
							needsReset = true;
							filePath = null;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.lastIndexOf(93 / 31, "") + f.getAbsolutePath() + FileChunk.lastIndexOf(-3 - 29, ""));
						filePath = null;
						needsReset = true;
					}
				}
				catch (Exception e)
				{
				}
				// Updated even when the check threw, so a failing check is retried only after a
				// full interval.
				lastFileCheckTime = nowTime;
			}
	
			if (httpUrl != null)
			{
				// The flag is set by the pooled check. Seeing it here drops the URL, so no further
				// checks are scheduled and a reset follows.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.lastIndexOf(55 * 17, "") + httpUrl + Base64.endsWith("", 31 * 3));
					httpUrl = null;
					needsReset = true;
				}
				else
				{
					if ((httpCheckInterval > 0) && ((nowTime - lastHttpCheckTime) > httpCheckInterval) && !httpCheckRunning)
					{
						httpCheckRunning = true;
						SDPHTTPCheck sdpHTTPCheck = new SDPHTTPCheck(this.httpUrl, this.httpChecksum);
						// Runs on the virtual host's thread pool so the HTTP request does not
						// block the idle caller; httpCheckRunning stays true until run() clears
						// it.
						mediaCaster.getAppInstance().getVHost().getThreadPool().execute(sdpHTTPCheck);
						lastHttpCheckTime = nowTime;
					}
				}
			}
	
			if (!needsReset && rtspWorker != null)
			{
				rtspWorker.doIdle();
			}
		}

		if (needsReset)
		{
			// Called outside the lock, after all tracking state has been updated.
			mediaCaster.forceReset();
		}
		
		return needsReset;
	}

	/**
	 * Returns the text unchanged, null included; it is protected so a subclass can rewrite the
	 * text before it is stored in the result.
	 */
	protected String filterSessionDescriptionData(String sdpData)
	{
		return sdpData;
	}

	/**
	 * Walks from the canonical file up through each parent and returns true on the first one equal
	 * to the canonical base. Example: base /content and file /content/a/../b.sdp canonicalise to
	 * /content and /content/b.sdp, and the parent matches. A null base is treated as "", the
	 * working directory, and an IOException yields false.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			File base = new File(basePath == null ? "" : basePath).getAbsoluteFile().getCanonicalFile();
			for (File p = file.getAbsoluteFile().getCanonicalFile(); p != null; p = p.getParentFile())
			{
				if (p.equals(base))
					return true;
			}
		}
		catch (IOException e)
		{
		}
		return false;
	}

	/**
	 * Re-fetches the URL and compares a CRC32 of the bytes with the baseline it was given. A null
	 * response counts as a change, while an exception flags nothing; both paths still clear
	 * httpCheckRunning under the lock.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;

		public SDPHTTPCheck(String url, Checksum expectedChecksum)	
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}

		@Override
		public void run()
		{
			boolean contentChanged = false;
			
			try
			{
				byte[] sdpByteArray = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.lastIndexOf(18 + 96, ""), null, null);
				if (sdpByteArray != null)
				{
					Checksum checksum = new CRC32();
					checksum.update(sdpByteArray, 0, sdpByteArray.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.lastIndexOf(45 - -33, "") + this.url + Base64.endsWith("", 59 * 23) + checksum.getValue() + "" + expectedChecksum.getValue());
					if (checksum.getValue() != expectedChecksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.lastIndexOf(120 + 96, "") + this.url + FileChunk.lastIndexOf(51 * 13, "") + checksum.getValue() + "" + expectedChecksum.getValue());
						contentChanged = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.endsWith("", 176 / 34) + this.url + Base64.endsWith("", 422 / 76));
					contentChanged = true;
				}
			}
			catch (Exception e)
			{
			}

			synchronized (lock)
			{
				if (contentChanged)
				{
					httpContentChanged = true;
				}
				httpCheckRunning = false;
			}
		}
	}
	
	/**
	 * Builds the message text only when debug logging is enabled, avoiding the toString cost
	 * otherwise.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest message)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.endsWith("", 1227 / 232) + message.toString());
		}
	}

	/**
	 * Forwards to the current worker under the lock and does nothing when no worker exists.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**
	 * Closes the worker and resets file and HTTP tracking to the "nothing loaded" values, so
	 * doIdle stops checking until the next load.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if (this.rtspWorker != null)
				this.rtspWorker.close();
			this.rtspWorker = null;
			this.filePath = null;
			this.lastFileCheckTime = -1;
			this.fileLastModified = -1;
			this.fileLength = -1;
			this.httpUrl = null;
			this.lastHttpCheckTime = -1;
			this.httpChecksum = null;
			this.httpContentChanged = false;
		}
	}
}
