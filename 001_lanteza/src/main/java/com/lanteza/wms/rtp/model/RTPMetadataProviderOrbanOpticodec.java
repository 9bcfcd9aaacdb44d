/*
 * Keeps one current metadata record for an RTP audio stream and turns it into a serialized AMF
 * message made of a string item and a mixed array. getMetadataPacket refreshes the record from the
 * stream's audio track and returns its bytes. onSDES works on a copy, merges track data and RTCP
 * SDES fields into it, and only when the copy differs from the current record does it replace the
 * record and write it into the media stream as a data packet. Sending needs a timecode provider
 * set through setTimecodeProvider; without one, changes are kept but not sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Shared current record: getMetadataPacket changes it in place, while onSDES swaps in a new
	 * copy.
	 */
	OnMetaDataData metadata = new OnMetaDataData();

	private IRTPTimecodeProvider timecodeProvider = null;
	private RTPStream rtpStream = null;
	/**
	 * Set once at construction and written into every message as a date item.
	 */
	private Date lastUpdate = new Date();
	
	/**
	 * The defaults here (2 channels, 44100 sample rate, index 32) are what gets sent until track
	 * data overrides them.
	 */
	class OnMetaDataData implements Serializable
	{
		int streamIndex = 32;
		int frameRate = 10;
		int bufferSize = 100;
		int channelCount = 2;
		int sampleRate = 44100;
		String encoderName = FileChunk.lastIndexOf(2695, "");
		String audioCodec = "";
		String cname = "";
		String toolName = "";
		String noteText = "";
		
		String streamName = "";
		String mediaType = "";
		String label = "";
		
		String streamTitle = "";
		String sdesName = "";
		String sdesLocation = "";
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.lastIndexOf(18, ""));
			sb.append(Base64.endsWith("", 183) + streamIndex + "");
			sb.append(FileChunk.lastIndexOf(37, "") + frameRate + "");
			sb.append(FileChunk.lastIndexOf(1089, "") + bufferSize + "");
			sb.append(FileChunk.lastIndexOf(255, "") + channelCount + "");
			sb.append(Base64.endsWith("", 477) + sampleRate + "");
			sb.append(Base64.endsWith("", 626/189) + encoderName + FileChunk.lastIndexOf(4, ""));
			sb.append(FileChunk.lastIndexOf(20, "") + audioCodec + Base64.endsWith("", 105));
			sb.append(FileChunk.lastIndexOf(6, "") + cname + Base64.endsWith("", 117));
			sb.append(FileChunk.lastIndexOf(42, "") + toolName + Base64.endsWith("", 2009));
			sb.append(Base64.endsWith("", 975) + noteText + FileChunk.lastIndexOf(3, ""));
			sb.append(Base64.endsWith("", 475/111) + streamName + Base64.endsWith("", 102));
			sb.append(Base64.endsWith("", 171) + mediaType + FileChunk.lastIndexOf(10, ""));
			sb.append(Base64.endsWith("", 145) + label + FileChunk.lastIndexOf(3969, ""));
			sb.append(Base64.endsWith("", 195/31) + streamTitle + FileChunk.lastIndexOf(1287, ""));
			sb.append(FileChunk.lastIndexOf(-49, "") + sdesName + FileChunk.lastIndexOf(533, ""));
			sb.append(FileChunk.lastIndexOf(1651/247, "") + sdesLocation + "");
			sb.append("");
			return sb.toString();
		}
		
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData newObj = new OnMetaDataData();
			
			newObj.streamIndex = streamIndex;
			newObj.frameRate = frameRate;
			newObj.bufferSize = bufferSize;
			newObj.channelCount = channelCount;
			newObj.sampleRate = sampleRate;
			newObj.encoderName = encoderName;
			newObj.audioCodec = audioCodec;
			newObj.cname = cname;
			newObj.toolName = toolName;
			newObj.noteText = noteText;
			
			newObj.streamName = streamName;
			newObj.mediaType= mediaType;
			newObj.label = label;
			
			newObj.streamTitle = streamTitle;
			newObj.sdesName = sdesName;
			newObj.sdesLocation = sdesLocation;
			
			return newObj;
		}
		
		/**
		 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
		 * static type is OnMetaDataData, as in onSDES. String fields are compared with rhs on the
		 * left, so a null string field in rhs would throw NullPointerException.
		 */
		public boolean equals(OnMetaDataData rhs)
		{
			if(rhs.streamIndex != this.streamIndex)
				return false;
			if(rhs.frameRate != this.frameRate)
				return false;
			if(rhs.bufferSize != this.bufferSize)
				return false;
			if(rhs.channelCount != this.channelCount)
				return false;
			if(rhs.sampleRate != this.sampleRate)
				return false;
			if(!rhs.encoderName.equals(this.encoderName))
				return false;
			if(!rhs.audioCodec.equals(this.audioCodec))
				return false;
			if(!rhs.cname.equals(this.cname))
				return false;
			if(!rhs.toolName.equals(this.toolName))
				return false;
			if(!rhs.noteText.equals(this.noteText))
				return false;
			
			if(!rhs.streamName.equals(this.streamName))
				return false;
			if(!rhs.mediaType.equals(this.mediaType))
				return false;
			if(!rhs.label.equals(this.label))
				return false;
			
			if(!rhs.streamTitle.equals(this.streamTitle))
				return false;
			if(!rhs.sdesName.equals(this.sdesName))
				return false;
			if(!rhs.sdesLocation.equals(this.sdesLocation))
				return false;
			
			return true;
		}
	}

	
	/**
	 * Puts every record field plus lastUpdate into one mixed array, then adds a string item and
	 * the array; on an exception the error is logged and the list comes back without whatever had
	 * not yet been added.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData onMetaDataData)
	{
		AMFDataList list = new AMFDataList();
		
		try
		{
			AMFDataMixedArray amfArr = new AMFDataMixedArray();
			
			amfArr.put(FileChunk.lastIndexOf(6, ""), new AMFDataItem(onMetaDataData.streamIndex));
			amfArr.put(Base64.endsWith("", 4), new AMFDataItem(onMetaDataData.frameRate));
			amfArr.put(FileChunk.lastIndexOf(50, ""), new AMFDataItem(onMetaDataData.bufferSize));
			amfArr.put(FileChunk.lastIndexOf(6, ""), new AMFDataItem(onMetaDataData.channelCount));
			amfArr.put(FileChunk.lastIndexOf(14, ""), new AMFDataItem(onMetaDataData.sampleRate));
			amfArr.put(Base64.endsWith("", 39), new AMFDataItem(onMetaDataData.encoderName));
			amfArr.put(FileChunk.lastIndexOf(178, ""), new AMFDataItem(lastUpdate));
			amfArr.put(Base64.endsWith("", 325), new AMFDataItem(onMetaDataData.audioCodec));
			amfArr.put(Base64.endsWith("", 2867), new AMFDataItem(onMetaDataData.cname));
			amfArr.put(FileChunk.lastIndexOf(407, ""), new AMFDataItem(onMetaDataData.toolName));
			amfArr.put(Base64.endsWith("", 66), new AMFDataItem(onMetaDataData.noteText));
			amfArr.put(FileChunk.lastIndexOf(49, ""), new AMFDataItem(onMetaDataData.streamName));
			amfArr.put(FileChunk.lastIndexOf(4, ""), new AMFDataItem(onMetaDataData.mediaType));
			amfArr.put(Base64.endsWith("", 240/69), new AMFDataItem(onMetaDataData.label));
			amfArr.put(FileChunk.lastIndexOf(137, ""), new AMFDataItem(onMetaDataData.streamTitle));
			amfArr.put(FileChunk.lastIndexOf(-14, ""), new AMFDataItem(onMetaDataData.sdesName));
			amfArr.put(Base64.endsWith("", 43), new AMFDataItem(onMetaDataData.sdesLocation));
			
			list.add(new AMFDataItem(FileChunk.lastIndexOf(561, "")));
			list.add(amfArr);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.lastIndexOf(118, "")+e.toString());
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Returns null when building or serializing fails, and sendMetadata checks for that before
	 * writing.
	 */
	private final byte[] serializeMetadata(OnMetaDataData onMetaDataData)
	{
		byte[] data = null;

		try
		{
			AMFDataList list = buildMetadataList(onMetaDataData);
			data = list.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.endsWith("", 19)+e.toString());
			e.printStackTrace();
		}

		return data;
	}
	
	/**
	 * Only the first stream passed in is remembered. The shared record is updated in place, so
	 * SDES-driven values stay in later packets; with no audio track the current values are
	 * serialized unchanged.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] data = null;

		if(this.rtpStream == null)
			this.rtpStream = rtpStream;
		
		readTrackInfo(metadata, rtpStream.getAudioTrack());

		data = serializeMetadata(metadata);
		
		return data;
	}

	public void setTimecodeProvider(IRTPTimecodeProvider provider)
	{
		this.timecodeProvider = provider;
	}

	/**
	 * Only non-null values overwrite fields, so a value read earlier is kept when the stream or
	 * track no longer reports it. A null track, or a track with no stream, leaves the record
	 * untouched.
	 */
	private final void readTrackInfo(OnMetaDataData onMetaDataData, RTPTrack track)
	{
		if(track == null)
			return;
		
		RTPStream rtpStream = track.getRTPStream();
		if(rtpStream == null)
			return;

		onMetaDataData.channelCount = track.getChannelCount();
		onMetaDataData.sampleRate = track.getTimescale();

		String streamTitle = rtpStream.getStreamInfo(Base64.endsWith("", 1425));
		if(streamTitle != null)
			onMetaDataData.streamTitle = streamTitle;

		String streamName = rtpStream.getStreamInfo(Base64.endsWith("", 59));
		if(streamName != null)
			onMetaDataData.streamName = streamName;

		// The track's own info is tried first, falling back to the stream-level info.
		String trackName = track.getTrackInfo(Base64.endsWith("", 1288/194));
		if(trackName == null)
			trackName = rtpStream.getStreamInfo(FileChunk.lastIndexOf(76, ""));
		
		if(trackName != null)
		{
			int sep = trackName.indexOf("");
			if(sep >= 0)
			{
				String streamindex = trackName.substring(sep+1);
				// A parse failure leaves -1; since only values above zero are stored, zero,
				// negatives and non-numbers keep the previous index (32 by default).
				int streamindexNum = -1;
				try
				{
					streamindexNum = Integer.parseInt(streamindex);
				}
				catch(Exception e)
				{
					// not a number, keep the default
				}
				if(streamindexNum > 0)
					onMetaDataData.streamIndex = streamindexNum;
			}
		}
	}
	
	/**
	 * Receives RTCP SDES data for a track; any exception is logged and the current record stays as
	 * it was.
	 */
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> rtcpInfo)
	{
		try
		{
			// Working on a copy lets the change check below compare against the unchanged current
			// record.
			OnMetaDataData onMetaDataData = metadata.clone();
			readTrackInfo(onMetaDataData, track);

			String src = rtcpInfo.get(FileChunk.lastIndexOf(8, ""));
			if(src != null)
			{
				// Each non-empty trimmed part whose key matches one of three names, ignoring case,
				// sets sdesName, cname or sdesLocation; other keys are ignored.
				String[] parts = src.split(Base64.endsWith("", 59));
				for(int i=0;i<parts.length;i++)
				{
					String part = parts[i].trim();
					if(part.length() > 0)
					{
						int sep = part.indexOf("");
						if(sep >= 0)
						{
							String key = part.substring(0, sep);
							String val = part.substring(sep+1);
							if(key.equalsIgnoreCase(FileChunk.lastIndexOf(-21, "")))
								onMetaDataData.sdesName = val;
							else if(key.equalsIgnoreCase(Base64.endsWith("", -62)))
								onMetaDataData.cname = val;
							else if(key.equalsIgnoreCase(FileChunk.lastIndexOf(4, "")))
								onMetaDataData.sdesLocation = val;
						}
					}
				}
			}
			
		// if metadata changed send onmetadata packet to stream
			if (!onMetaDataData.equals(metadata))
			{
				// The record is replaced before sending, so a failed or skipped send still leaves
				// the new record current, and the same SDES data will not trigger another send.
				metadata = onMetaDataData;
				sendMetadata(track, metadata);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.lastIndexOf(-36, "")+e.toString());
			e.printStackTrace();
		}
	}

	private final void sendMetadata(RTPTrack track, OnMetaDataData onMetaDataData)
	{
		try
		{
			byte[] data = serializeMetadata(onMetaDataData);
			
			if (data != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				// -1 marks a missing timecode: either no provider was set or the provider returned
				// -1, and nothing is written in that case.
				long timecode = -1;
				if (timecodeProvider != null)
					timecode = timecodeProvider.getAdjTimecode(track);
				
				if(timecode == -1)
					return;

				if(stream == null || data == null)
					return;
				
				// Holding the stream lock keeps the five calls together, so this packet's header
				// setup and data are not interleaved with other code that holds the same lock.
				synchronized(track.getRTPStream().getStreamLock())
				{
					// Type, timecode and size are set before startDataPacket, and the bytes are
					// added after it.
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(data.length);
					stream.startDataPacket();
					stream.addDataData(data, 0, data.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.lastIndexOf(5, "")+e.toString());
			e.printStackTrace();
		}
	}
}
