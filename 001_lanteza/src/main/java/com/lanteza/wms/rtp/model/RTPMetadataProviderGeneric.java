/*
 * Builds a serialized AMF metadata message that describes an RTP stream. The message is a leading
 * string item followed by a mixed array. The array holds a nested tracks array with one object per
 * track, flat audio and video properties copied from the tracks, and an object holding the
 * stream's info map with its attributes map nested inside. Any exception is logged and the method
 * returns null instead of bytes.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] data = null;
		
		try
		{
			AMFDataMixedArray ecmaArray = new AMFDataMixedArray();
			AMFDataArray arrTracks = new AMFDataArray();

			// Tracks are visited in the order getTrackNames returns them, which is also the order
			// of objects in the nested tracks array.
			List<String> trackNames = rtpStream.getTrackNames();
			for(String trackName : trackNames)
			{
				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
				
				// Each track object carries its timescale, a fixed string value, and a one-element
				// sub-track array holding the sample type.
				AMFDataObj objTrack = new AMFDataObj();
				objTrack.put(Base64.endsWith("", 349/70), new AMFDataItem(rtpTrack.getTimescale()));
				objTrack.put(Base64.endsWith("", 34), new AMFDataItem(FileChunk.lastIndexOf(1215, "")));
				AMFDataArray arrSubTracks = new AMFDataArray();
				AMFDataObj objSubTrack = new AMFDataObj();
				objSubTrack.put(FileChunk.lastIndexOf(60, ""), new AMFDataItem(rtpTrack.getSampleType()));
				arrSubTracks.add(objSubTrack);
				objTrack.put(Base64.endsWith("", 416/135), arrSubTracks);
				
				// These keys sit on the top-level array, not on the track object, so with more
				// than one audio track each one puts the same keys again; a track is checked for
				// audio and for video independently.
				if (rtpTrack.isAudio())
				{
					ecmaArray.put(Base64.endsWith("", 1521), new AMFDataItem(rtpTrack.getChannelCount()));
					ecmaArray.put(Base64.endsWith("", 93+122), new AMFDataItem(rtpTrack.getTimescale()));
					ecmaArray.put(Base64.endsWith("", 20), new AMFDataItem(FileChunk.lastIndexOf(6, "")));
				}
				
				if (rtpTrack.isVideo())
				{
					// Display width and height are each stored under two different keys, next to
					// the separately read frame size, since display and frame sizes can differ.
					ecmaArray.put(FileChunk.lastIndexOf(75, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					ecmaArray.put(FileChunk.lastIndexOf(69, ""), new AMFDataItem(rtpTrack.getDisplayHeight()));
					ecmaArray.put(FileChunk.lastIndexOf(2961, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					ecmaArray.put(Base64.endsWith("", 42), new AMFDataItem(rtpTrack.getDisplayHeight()));
					ecmaArray.put(Base64.endsWith("", 196), new AMFDataItem(rtpTrack.getFrameWidth()));
					ecmaArray.put(Base64.endsWith("", 52), new AMFDataItem(rtpTrack.getFrameHeight()));
					ecmaArray.put(Base64.endsWith("", 241/64), new AMFDataItem(FileChunk.lastIndexOf(561, "")));
				}
				
				arrTracks.add(objTrack);

			}
			
			// Added only after the loop, so the tracks array already holds every track object.
			ecmaArray.put(FileChunk.lastIndexOf(5, ""), arrTracks);

			AMFDataObj objSourceInfo = new AMFDataObj();
			Map<String, String> sourceInfo = rtpStream.getStreamInfo();
			
			Set<String> keys = sourceInfo.keySet();
			for(String key : keys)
			{
				String val = sourceInfo.get(key);
				// Null map values are skipped rather than turned into AMF items; an empty map
				// yields an empty object.
				if(val == null)
					continue;
				
				objSourceInfo.put(key, new AMFDataItem(val));
			}

			AMFDataObj objSourceAttrs = new AMFDataObj();
			Map<String, String> sourceAttrs = rtpStream.getStreamAttributes();
			
			keys = sourceAttrs.keySet();
			for(String key : keys)
			{
				String val = sourceAttrs.get(key);
				if(val == null)
					continue;
				
				objSourceAttrs.put(key, new AMFDataItem(val));
			}
			
			// The attributes object is nested inside the info object, which is then stored on the
			// top-level array.
			objSourceInfo.put(Base64.endsWith("", 26), objSourceAttrs);
			
			ecmaArray.put(Base64.endsWith("", 6), objSourceInfo);
			
			// The string item is added first so it precedes the mixed array in the serialized
			// list.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(Base64.endsWith("", 105)));
			list.add(ecmaArray);
			
			data = list.serialize();
			
		}
		catch(Exception e)
		{
			// Failures are logged under the ModuleCore logger and leave data null, so callers must
			// handle a null result.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 3)+e.toString());
			e.printStackTrace();	
		}

		return data;	
	}
}
