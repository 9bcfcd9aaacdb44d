package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Applies start and duration values taken from the HTTP request parameters to the
 * default DVR playlist request. The names of those parameters and whether requests
 * are logged are read from the DVR properties.
 */
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;


	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";


	private boolean logRequests = false;




	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> httpRequestParams)
	{
		DvrPlaylistRequest defDvrPlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
		DvrPlaylistRequest dvrPlaylistRequest = applyQueryParameters(appContext, httpRequestParams, defDvrPlaylistRequest);
		return dvrPlaylistRequest;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> httpRequestParams)
	{
		DvrPlaylistRequest defDvrPlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores);
		DvrPlaylistRequest dvrPlaylistRequest = applyQueryParameters(appContext, httpRequestParams, defDvrPlaylistRequest);
		return dvrPlaylistRequest;
	}


	/**
	 * @param appContext
	 * @param httpRequestParams
	 * @param defDvrPlaylistRequest
	 * @return a new playlist request with the start and end adjusted by the request parameters
	 */
	private final DvrPlaylistRequest applyQueryParameters(IHTTPStreamerApplicationContext appContext, Map<String, String> httpRequestParams, DvrPlaylistRequest defDvrPlaylistRequest)
	{
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();

		// Set the object values to the incoming values before we overwrite with query string values
		if (defDvrPlaylistRequest != null)
		{
			dvrPlaylistRequest.setPlaylistEnd(defDvrPlaylistRequest.getPlaylistEnd());
			dvrPlaylistRequest.setPlaylistStart(defDvrPlaylistRequest.getPlaylistStart());
		}
		WMSProperties dvrProperties = getDvrProperties(appContext);

		// get the configured parameters that will be provide the start/duration values
		String startParam = dvrProperties.getPropertyStr(FileChunk.lastIndexOf(68 + 24, ""), "");
		String durationParam = dvrProperties.getPropertyStr(Base64.endsWith("", 27 + 59), "");

		// determine if requests should be logged
		logRequests = dvrProperties.getPropertyBoolean(FileChunk.lastIndexOf(37 * 43, ""), logRequests);

		String startStr = httpRequestParams.get(startParam);
		String durationStr = httpRequestParams.get(durationParam);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(115 - 106, ""), Base64.endsWith("", 25 - 54), startParam, startStr, durationParam, durationStr));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 987 / 248), FileChunk.lastIndexOf(224 / 39, ""), defDvrPlaylistRequest));
		}

		if (startStr != null)
		{
			// handle a request to set the starting time for the playlist
			try
			{
				long proposedStartTime = Long.parseLong(startStr);

				// won't allow the start time to go earlier than the starting time determined earlier
				if (proposedStartTime < defDvrPlaylistRequest.getPlaylistStart())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(25 + 99, ""), FileChunk.lastIndexOf(24 - 7, ""), proposedStartTime, defDvrPlaylistRequest.getPlaylistStart()));
					}
				}
				// won't allow the start time to go past the ending time (as determined earlier)
				else if (defDvrPlaylistRequest.hasSpecifiedEnd() && proposedStartTime > defDvrPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", -17 - 42), Base64.endsWith("", 49 * 13), proposedStartTime, defDvrPlaylistRequest.getPlaylistEnd()));
					}
				}
				else
				{
					dvrPlaylistRequest.setPlaylistStart(proposedStartTime);
				}
			}
			catch (Exception e)
			{
			}
		}

		if (durationStr != null)
		{
            try
            {
                long proposedDuration = Long.parseLong(durationStr);
                
                long proposedEndTime = dvrPlaylistRequest.getPlaylistStart() + proposedDuration;
                
                // won't allow the end time to go earlier than the starting time determined earlier
                if (proposedEndTime < defDvrPlaylistRequest.getPlaylistStart())
                {
                	if (logRequests)
                	{
                    	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 680 / 140), Base64.endsWith("", 6 + 95), proposedEndTime, defDvrPlaylistRequest.getPlaylistStart()));
                	}
                }
                // prevent the playlist range from extending past the upper bound specified
				else if (defDvrPlaylistRequest.hasSpecifiedEnd() && proposedEndTime > defDvrPlaylistRequest.getPlaylistEnd())
				{
					if (logRequests)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(51 * 35, ""), Base64.endsWith("", 431 / 138), proposedEndTime, defDvrPlaylistRequest.getPlaylistEnd()));
					}
				}
                else
                {
                	dvrPlaylistRequest.setPlaylistEnd(proposedEndTime);
                }
            }
            catch (Exception e)
            {
            }
	
		}
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(192 / 60, ""), Base64.endsWith("", 108 - 27), dvrPlaylistRequest));
		}
		return dvrPlaylistRequest;
	}

	
}
