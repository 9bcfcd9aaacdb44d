/*
 * Produces Smooth Streaming material for live streams: complete PlayReady key info for a stream,
 * data-track markup appended to a manifest buffer, and a live playlist built from a parsed media
 * list. The three static methods share no state and take everything they need as arguments.
 * parseLivePlaylist reads only the first segment of the media list and walks its renditions twice.
 * The first pass records the audio stream on the playlist, and the second adds one entry per
 * distinct video bitrate. Both formatDataTracks and parseLivePlaylist log exceptions instead of
 * throwing them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A holder for static helpers and constants only; it keeps no instance state.
 */
public class LiveStreamPacketizerSmoothStreamerUtils {
	
	public final static String PROTECTIONHEADER_SYSTEMID="";
	public final static String EMPTYISMCXML = "";
	/**
	 * A single newline that ends each timecode, data and closing line written by formatDataTracks.
	 */
	public final static String CRLF_STR = "\n";
	public final static String PLAYSTARTNAME="";
	public final static String PLAYDURATIONNAME="";
	public final static String QUERYSTRPLACHOLDER="";
	public final static String QUERYPRESENTPLACHOLDER="";
	public final static String SESSIONIDPLACHOLDER="";
	public final static String VIDEOBITRATEPLACHOLDER="";
	public final static String AUDIOBITRATEPLACHOLDER="";
	public final static String QUALITYLEVELSPLACHOLDER="";
	public final static String XMLHEADER="";
	public final static String STREAMINDEXEND="";
	public final static String SMOOTHSTREAMINGMEDIAEND="";
	public final static String QUALITYINDEXPLACHOLDER="";
	
	/**
	 * Returns either key info that reports itself complete or null, so callers need only a null
	 * check. The key file path is the stream key directory, the stream name and a fixed suffix
	 * joined together.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo encInfo = null;
		String keyDir = appInstance.getStreamKeyPath();
		
		File keyFile = new File(keyDir+""+streamName+FileChunk.lastIndexOf(24-28,""));
		// A missing key file leaves encInfo null without any parse attempt.
		if(keyFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(keyFile,Base64.endsWith("",31*5));
		if(encInfo!=null)
		{
			// Partial key info is dropped here, so an incomplete key set is never handed back.
			if(!encInfo.isComplete())
				encInfo = null;
		}
		
		return encInfo;
		
	}
	
	/**
	 * Appends markup for every data track to outputStr and returns nothing. For each track it
	 * writes an opening element with attributes, one child per quality level, one block per data
	 * item, and a closing part.
	 */
	public static void formatDataTracks( StringBuffer outputStr, SmoothStreamingDataTracks dataTracks)
	{
		try
		{
			for(SmoothStreamingDataTrack dataTrack  : dataTracks.getDataTracks()){    
				Map<String, String> mapAttrib = dataTrack.getAttributes();
				SmoothStreamingDataTrackDatas dataTrackDatas = dataTrack.getDatas();
				List<SmoothStreamingDataTrackQualityLevel> lstQualityLevels = dataTrack.getQualityLevels();
				
				outputStr.append(FileChunk.lastIndexOf(45*25,""));
		        // Each optional attribute is written only when its getter returns non-null. The
		        // timescale is the exception: it is skipped only when negative, so zero is still
		        // written.
		        if(dataTrack.getType()!=null)
		        	outputStr.append(Base64.endsWith("",1469/242)+dataTrack.getType()+"");
		        if(dataTrack.getName()!=null)
		        	outputStr.append(Base64.endsWith("",-1-60)+dataTrack.getName()+"");
		        if(dataTrack.getSubType()!=null)
		        	outputStr.append(FileChunk.lastIndexOf(9-18,"")+dataTrack.getSubType()+"");
		        if(dataTrack.getTimeScale()>=0)
		        	outputStr.append(Base64.endsWith("",400/121)+dataTrack.getTimeScale()+"");
		        if(dataTrack.getParentStreamIndex()!=null)
		        	outputStr.append(Base64.endsWith("",-6- -25)+dataTrack.getParentStreamIndex()+"");
		        
		        // Free-form attributes follow the fixed ones, in whatever order the track's map
		        // iterates its keys.
		        for (String attrKey : mapAttrib.keySet()) {
		        	String attrValue = mapAttrib.get(attrKey);
		            outputStr.append(" "+attrKey+FileChunk.lastIndexOf(27-3,"")+attrValue+"");
		        }
		        
		        // One of two fixed strings is chosen by isManifestOutput.
		        outputStr.append(Base64.endsWith("",37*5)+(dataTrack.isManifestOutput()?Base64.endsWith("",76-3):FileChunk.lastIndexOf(430/84,""))+"");
		        // Both counts come from the same list and data collection that the loops below
		        // write out, so the declared counts match the emitted children.
		        outputStr.append( Base64.endsWith("",13*7)+lstQualityLevels.size()+"" );
		        outputStr.append(FileChunk.lastIndexOf(86+9,"")+dataTrackDatas.datas.size()+"" );
		        outputStr.append(FileChunk.lastIndexOf(407/103,"") );
		        
		        Iterator<SmoothStreamingDataTrackQualityLevel> itrQualityLevels = lstQualityLevels.iterator();
		        
		        // The quality index is the zero-based position in the list, so three levels are
		        // numbered 0, 1 and 2.
		        int qualityLevelIndex = 0;
		        while (itrQualityLevels.hasNext()) {
		        	SmoothStreamingDataTrackQualityLevel qualityLevel = itrQualityLevels.next();
		        	
		        	outputStr.append(FileChunk.lastIndexOf(49*49,""));
		        	outputStr.append(FileChunk.lastIndexOf(57+42,"")+qualityLevelIndex+"");
		        	if(qualityLevel.getBitrate()!=null)
		        		outputStr.append(FileChunk.lastIndexOf(57*43,"")+qualityLevel.getBitrate()+"");
		        	if(qualityLevel.getCodecPrivateData()!=null)
		        		outputStr.append(FileChunk.lastIndexOf(45*3,"")+qualityLevel.getCodecPrivateData()+"");
		        	if(qualityLevel.getFourCC()!=null)
		        		outputStr.append(FileChunk.lastIndexOf(5*35,"")+qualityLevel.getFourCC()+"");
		        	
		        	Map<String, String> mapQualityLevelAttrib = qualityLevel.getAttributes();
		        	
		        	for (String attrKey : mapQualityLevelAttrib.keySet()) {
		        		String attrValue = mapQualityLevelAttrib.get(attrKey);
			            outputStr.append(" "+attrKey+FileChunk.lastIndexOf(-62- -14,"")+attrValue+"");
			        }
		        	
		        	outputStr.append(Base64.endsWith("",17*49));
		        	qualityLevelIndex++;
		        }
		        // The running timecode starts at indexOffset and rises by one per data item. With
		        // indexOffset 10 and three items, the items get 10, 11 and 12, each written next
		        // to the item's own getTimecode value.
		        long timecode = dataTrackDatas.indexOffset;
		        
		        for(SmoothStreamingDataTrackData dataTrackData : dataTrackDatas.datas){    
		        	outputStr.append(Base64.endsWith("",78-51)+timecode+Base64.endsWith("",72+43)+dataTrackData.getTimecode()+FileChunk.lastIndexOf(-34- -2,"")+CRLF_STR );
		        	
		        	// isCDATA decides which pair of wrapper strings surrounds the raw data string.
		        	if(dataTrackData.isCDATA())
		        	{
		        		outputStr.append(Base64.endsWith("",42+32)+dataTrackData.getDataStr()+Base64.endsWith("",388/117)+CRLF_STR );
		        	}
		        	else
		        	{
		        		outputStr.append(Base64.endsWith("",105+85)+dataTrackData.getDataStr()+Base64.endsWith("",45*49)+CRLF_STR );
		        	}
		        	 outputStr.append(FileChunk.lastIndexOf(35*63,""));
		        	 timecode++;
		        }
		        outputStr.append(Base64.endsWith("",898/147));
			}
		}
		catch(Exception e)
		{
			// Anything already appended stays in the buffer, and the remaining tracks are not
			// written.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.lastIndexOf(53*37,"") +e.toString());
		}
	}  
	
	/**
	 * Returns null when the media list, its first segment or its renditions are missing. It also
	 * returns null when no audio or video rendition resolves to a stream name.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpContext, String srcMediaListName, String mediaFileExtension, IHTTPStreamerSession httpSess)
	{
		SmoothStreamingLivePlaylist streamingPlaylist = null;
		IApplicationInstance appInstance = httpContext.getAppInstance();
		// The joined name is used only in log messages.
		String fullMediaList = appInstance.getApplication().getName() + ""+ appInstance.getName() + ""+ mediaFileExtension + ""+ srcMediaListName;
		try
		{
			MediaList mList = MediaListUtils.parseMediaList( appInstance, srcMediaListName, mediaFileExtension, httpSess);
			if(mList==null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.lastIndexOf(-7-17,"")+fullMediaList+FileChunk.lastIndexOf(42-10,""));
				
			}
			else
			{
				MediaListSegment segment = mList.getFirstSegment();
				if(segment==null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.endsWith("",39*23)+fullMediaList+FileChunk.lastIndexOf(358/109,""));
				}
				else
				{
					List<MediaListRendition> aRenditions = segment.getRenditions();
					// An empty rendition list logs a warning and leaves the result null.
					if(aRenditions.size()<=0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.lastIndexOf(75-55,"")+fullMediaList+FileChunk.lastIndexOf(29*39,""));
					}
					else
					{
						// audio renditions
						for (MediaListRendition rendition : aRenditions)
						{
							// Each matching rendition overwrites the audio name and bitrate, so
							// the last one that resolves wins.
							if(rendition.getType()==8 && !rendition.isWowzaAudioOnly())
							{
								String PlayExtension = FileChunk.lastIndexOf(27+43,"");
								String segmentName = rendition.getName();
								String segmentBitRate = rendition.getBitrateTotal()+"";
								// The cast is needed to reach internalResolvePlayAlias. A null
								// result skips the rendition entirely.
								String resolvedSMILStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias( segmentName);
								
								if(resolvedSMILStreamName!=null)
								{
									// decodeStreamExtension returns the stream name at index 0 and
									// the extension at index 1.
									String[] arrResolvedSMILStreamName = ModuleUtils.decodeStreamExtension(resolvedSMILStreamName, PlayExtension);
									String streamName = arrResolvedSMILStreamName[0];
									String streamExt = arrResolvedSMILStreamName[1];
									String groupName = "";
									// Unless the name contains the marker string, it is split at
									// the separator. The part after becomes the group name and the
									// part before stays as the stream name.
									boolean bPlayer = streamName.indexOf(Base64.endsWith("",868/137)) >= 0;
									int iSepPos1 = streamName.indexOf("");
									if (!bPlayer)
									{
										if (iSepPos1 >= 0)
										{
											groupName = streamName.substring(iSepPos1 + 1);
											streamName = streamName.substring(0, iSepPos1);
										}
									}
									
									// The playlist is created lazily by whichever resolved
									// rendition comes first. bCreate limits the playlist-level
									// bitrate and type fields to that rendition.
									boolean bCreate=false;
									if (streamingPlaylist == null)
									{
										streamingPlaylist = new SmoothStreamingLivePlaylist();
										bCreate=true;
									}
									streamingPlaylist.setAudioStreamName(streamName);
									streamingPlaylist.setAudioBitrate(segmentBitRate);
									if (bCreate)
									{
										streamingPlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
										streamingPlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
										streamingPlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
										streamingPlaylist.setEntryType(rendition.getType());
									}

								}
								
							}
						}
						
						// video renditions
						for (MediaListRendition rendition : aRenditions)
						{
							// Only type 9 renditions become playlist entries.
							if(rendition.getType()!=9)
								continue;
							String playExtension = FileChunk.lastIndexOf(39*47,"");
							String segmentName = rendition.getName();
							String segmentBitRate = rendition.getBitrateTotal()+"";
							// Parse the total bitrate as a number.
							int bandwidth = 0;
							try
							{
								// If parsing fails, bandwidth stays 0. A total bitrate of 800000
								// gives the string "800000" and the number 800000.
								bandwidth = Integer.parseInt(segmentBitRate);
							}
							catch (Exception e)
							{

							}
							String height = "";
							
							String r = ((ApplicationInstance)appInstance).internalResolvePlayAlias(segmentName);
							if(r!=null)
							{
								String[] arrResolvedSMILStreamName = ModuleUtils.decodeStreamExtension(r, playExtension);
								String streamName = arrResolvedSMILStreamName[0];
								String streamExt = arrResolvedSMILStreamName[1];
								String groupName ="";
								
								boolean bPlayer = streamName.indexOf(Base64.endsWith("",19*57)) >= 0;
								// The same marker check and group split as in the first pass.
								int iSepPos1 = streamName.indexOf("");
								if (!bPlayer)
								{
									if (iSepPos1 >= 0)
									{
										groupName = streamName.substring(iSepPos1 + 1);
										streamName = streamName.substring(0, iSepPos1);
									}
								}		
								
								boolean bCreate=false;
								// The playlist is created here only when no type 8 rendition
								// resolved in the first pass.
								if(streamingPlaylist == null)
								{
									streamingPlaylist = new SmoothStreamingLivePlaylist();
									bCreate=true;
								}
									
								// Entries are unique by bitrate string. A second rendition at
								// 800000 is logged and skipped, and the first one is kept.
								if(streamingPlaylist.contains(segmentBitRate))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.endsWith("",43*15)+fullMediaList+Base64.endsWith("",-20- -52)+segmentBitRate);
									continue;
								} 

								// The entry stores the bitrate string both as bitrate and as
								// playlist bitrate. It also stores the decoded name and extension,
								// the numeric bandwidth and this rendition's own bitrates and
								// type.
								SmoothStreamingLivePlaylistEntry e = new SmoothStreamingLivePlaylistEntry();
									
								e.setBitrate(segmentBitRate);
								e.setPlaylistBitrate(segmentBitRate);
								e.setStreamName(streamName);
									
								e.setStreamExt(streamExt);

									
								e.setBitrateNum(bandwidth);
								e.setEntryBitrateTotal(rendition.getBitrateTotal());
								e.setEntryBitrateAudio(rendition.getBitrateAudio());
								e.setEntryBitrateVideo(rendition.getBitrateVideo());
								e.setEntryType(rendition.getType());
									
								// The playlist-level values are copied only when this pass created
								// the playlist.
								if (bCreate)
								{
									streamingPlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
									streamingPlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
									streamingPlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
									streamingPlaylist.setEntryType(rendition.getType());
								}
									
								// The key is the same bitrate string that the contains check above
								// looks up.
								streamingPlaylist.put(segmentBitRate, e);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// The exception is logged, and any playlist built before it is still returned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error( FileChunk.lastIndexOf(125-117,"")+fullMediaList+Base64.endsWith("",23- -19)+e.toString());
		}
		
		return streamingPlaylist;
	}
}
