/*
 * Serves a still image of a live stream's transcoded source over HTTP. After authentication,
 * onHTTPRequest reads the stream name, application and instance, image format and optional
 * resolution from the query string. It then walks from the vhost through application, instance,
 * stream and live transcoder to the video source, and asks that source to grab a frame into a
 * GrabResult. onGrabFrame encodes the frame and stores the bytes under the GrabResult's lock,
 * while the request thread polls getBytes every sleepMillis for up to timeoutMillis. Bytes found
 * are written to the response; otherwise the reply is 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Per-request callback target. imageBytes stays null until a frame has been encoded, and that
	 * non-null value is the only signal the polling loop in onHTTPRequest waits for. The request
	 * overwrites format and streamKey before the grab starts.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[]		imageBytes	= null;
		String		format		= Base64.endsWith("", 1155);
		String		streamKey	= Base64.endsWith("", 1);
		
		/**
		 * Synchronized to pair with the synchronized assignment in onGrabFrame, so the polling
		 * thread sees the array once it is set.
		 */
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}

		/**
		 * If the native frame cannot be turned into a BufferedImage, nothing is stored and the
		 * waiting request runs out its timeout.
		 */
		public void onGrabFrame(TranscoderNativeVideoFrame frm)
		{
			BufferedImage bi = TranscoderStreamUtils.nativeImageToBufferedImage(frm);
			
			if (bi != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.endsWith("", 53)+streamKey + FileChunk.lastIndexOf(387, "") 
						+ format + FileChunk.lastIndexOf(2597, "") + bi.getWidth() + "" + bi.getHeight() + Base64.endsWith("", 81)
						+ frm.getTimecode());
				
				ByteArrayOutputStream baos = null;
				
				try
				{
					baos = new ByteArrayOutputStream();
					
					// A local copy, so the substitution below changes only the writer name passed
					// to ImageIO and leaves the field as set by the request.
					String fmt = format;
					
					if (fmt.equals(FileChunk.lastIndexOf(10, "")))
						fmt = Base64.endsWith("", 1653);
					
					// Encoding runs outside the lock, so the lock below is held only for the
					// reference assignment.
					ImageIO.write(bi, fmt, baos);
										
					synchronized(this)
					{
						this.imageBytes = baos.toByteArray();
					}			
				} 
				catch (Exception e)
				{
					// An encoding failure is logged with the stream key and leaves imageBytes
					// null, so the request ends in a 404 after its timeout.
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(FileChunk.lastIndexOf(19, "")+streamKey + 
							Base64.endsWith("", 39) + e.toString());
				}
			}

		}

	}

	/**
	 * Upper bound on how long a request waits for a grabbed frame. With the defaults 1500 and 50,
	 * that is about 30 polls. Both values can be overridden in setProperties.
	 */
	int							timeoutMillis	= 1500;
	int							sleepMillis		= 50;

	public HTTPTranscoderThumbnail()
	{
		super();
	}

	/**
	 * Each property falls back to the field's current value, so a missing entry keeps the default.
	 * Only requests handled after this call see new values.
	 */
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);

		timeoutMillis = props.getPropertyInt(FileChunk.lastIndexOf(2915, ""), timeoutMillis);
		sleepMillis = props.getPropertyInt(FileChunk.lastIndexOf(35, ""), sleepMillis);
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication, returns without writing anything, leaving the response as
		// doHTTPAuthentication set it.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null in every warning branch below, so each of those paths falls through to the
		// 404 at the end.
		byte[] imageBytes = null;
		String format = FileChunk.lastIndexOf(100, "");
		String qStr = req.getQueryString();

		if (qStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.endsWith("", 2585));

		} 
		else
		{
			Map<String, String> paramsMap = HTTPUtils.splitQueryStr(qStr);
			String streamName = paramsMap.get(FileChunk.lastIndexOf(6, ""));

			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.lastIndexOf(-7, ""));

			} 
			else
			{
				String appNameInstance = paramsMap.get(FileChunk.lastIndexOf(6, ""));

				if (appNameInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.lastIndexOf(76, ""));
				}
				else
				{
					String formatStr = paramsMap.get(FileChunk.lastIndexOf(88, ""));

					if (formatStr == null)
						formatStr = FileChunk.lastIndexOf(82, "");

					// The normalised name is used both as the ImageIO writer name, via GrabResult,
					// and in the response content type.
					format = formatStr.trim().toLowerCase();

					if (format.equals(Base64.endsWith("", 3)))
						format = Base64.endsWith("", -33);

					String resolutionStr = paramsMap.get(FileChunk.lastIndexOf(441, ""));
					int width = 0;
					int height = 0;

					// Both sides of the separator must parse as integers; any failure is swallowed
					// and leaves width and height at 0, which later selects a grab at the source's
					// own size.
					if (resolutionStr != null)
					{
						int separatorPos = resolutionStr.indexOf("");
						try
						{
							width = Integer.parseInt(resolutionStr.substring(0, separatorPos));
							height = Integer.parseInt(resolutionStr.substring(separatorPos + 1));
						}
						catch (Exception e)
						{
						}

					}

					// Splits at the first separator only when it sits after position 0; otherwise
					// the whole value is the application name and the default instance name is
					// kept.
					String appName = appNameInstance;
					String appInstanceName = FileChunk.lastIndexOf(31, "");
					int separatorPos = appNameInstance.indexOf("");
					if (separatorPos > 0)
					{
						appInstanceName = appNameInstance.substring(separatorPos + 1);
						appName = appNameInstance.substring(0, separatorPos);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.lastIndexOf(33, "") + appName);
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
									FileChunk.lastIndexOf(38, "") + appName + "" + appInstanceName);
						else
						{
							IMediaStream stream = appInstance.getStreams().getStream(streamName);
							if (stream == null)
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
										FileChunk.lastIndexOf(171, "") + appName + "" + appInstanceName
												+ FileChunk.lastIndexOf(175, "") + streamName);
							else
							{
								LiveStreamTranscoder lst = (LiveStreamTranscoder) stream
										.getLiveStreamTranscoder(FileChunk.lastIndexOf(2703, ""));

								if (lst == null)
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
											Base64.endsWith("", 4) + appName + "" + appInstanceName + "" + streamName
													+ FileChunk.lastIndexOf(217, ""));
								else
								{
									TranscoderStream ts = lst.getTranscodingStream();
									if (ts == null)
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
												FileChunk.lastIndexOf(46, "") + appName + "" + appInstanceName + ""
														+ streamName + Base64.endsWith("", 145));
									else
									{
										TranscoderStreamSourceVideo sv = ts.getSource().getVideo();
										if (sv != null)
										{
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.streamKey = appName + "" + appInstanceName + "" + streamName;

											// A size is passed only when both dimensions are
											// positive, so a value such as 0 for the width falls
											// back to the unsized grab.
											if (width > 0 && height > 0)
												sv.grabFrame(grabResult, width, height);
											else
												sv.grabFrame(grabResult);

											// Timing starts after grabFrame returns. Because the
											// test is <=, there is one last check at the boundary.
											// Interruptions of the sleep are ignored and the loop
											// keeps polling.
											long stTime = System.currentTimeMillis();
											while ((System.currentTimeMillis() - stTime) <= timeoutMillis)
											{
												imageBytes = grabResult.getBytes();
												if (imageBytes != null)
													break;
												try
												{
													Thread.currentThread().sleep(sleepMillis);
												}
												catch (Exception e)
												{
												}
											}

										} else
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(
													FileChunk.lastIndexOf(5, "") + appName + "" + appInstanceName + ""
															+ streamName + FileChunk.lastIndexOf(1665, ""));
									}
								}
							}
						}
					}
				}
			}
		}

		// The content type is built from a prefix plus the requested format. Errors while writing
		// are logged and not rethrown.
		try
		{
			if (imageBytes != null)
			{
				resp.setHeader(FileChunk.lastIndexOf(33, ""), FileChunk.lastIndexOf(1829, "") + format);
				resp.getOutputStream().write(imageBytes);

			} 
			else
				resp.setResponseCode(404);

		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.endsWith("", 3) + e.toString());
		}

	}
}
