/*
 * Publishes one transcoder output stream and keeps its onMetadata packets in step with the
 * encoder. init creates a Publisher for the destination name and swaps it in for any earlier one,
 * and shutdown unpublishes and drops it. The codec-info and metadata update methods merge the last
 * raw onMetadata packet with the current audio and video codec details into a pending list.
 * sendOnMetadataUpdate later serializes that list and hands it to the session's data encoder
 * worker. The getters, setters and update methods all synchronize on one shared lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher currentPublisher = null;
	/**
	 * Monitor used by the getters, setters and update methods; getLock hands it out so callers can
	 * hold it across several calls.
	 */
	private Object lock = new Object();
		
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw AMF bytes of the latest onMetadata packet from updateOnMetadata. They are parsed again
	 * on every updateWaitingOnMetadata call, so each codec-info change is merged into the same
	 * source packet.
	 */
	private byte[] metadataBytes = null;
	/**
	 * Serialized list from the last flush, taken before the leading item is prepended. It
	 * therefore has the same form as the list built in updateWaitingOnMetadata, which lets
	 * identical rebuilds be skipped.
	 */
	private byte[] lastSentMetadata = null;
	/**
	 * Rebuilt list waiting for sendOnMetadataUpdate; null when nothing is pending.
	 */
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode of the update that produced pendingMetadata, or -1 before any; it is stamped on the
	 * sent packet.
	 */
	private long absTimecode = -1;
	/**
	 * When true, the pending list is sent without the item that sendOnMetadataUpdate otherwise
	 * prepends; it is cleared after each flush.
	 */
	private boolean keepName = false;
	
	/**
	 * Both start true, and reset and close set them back to true so codec config is flagged for
	 * sending again after a restart.
	 */
	private boolean sendVideoCodecConfig = true;
	private boolean sendAudioCodecConfig = true;
	
	/**
	 * One-shot flags, consumed by the getAndClear methods.
	 */
	private boolean logAudioStart = true;
	private boolean logVideoStart = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination=destination;
		this.session=session;
		this.name=destination.getName();
		String dstStreamName = destination.getStreamName();
		// Splits the configured stream name into a base name (index 0) and an extension (index 1);
		// the extension is later given to the Publisher.
		String[] result = ModuleUtils.decodeStreamExtension(dstStreamName, Base64.endsWith("", 37*45));
		this.dstStreamName = result[0];
		this.dstStreamExt = result[1];
	}

	/**
	 * getLock
	 * @return Object
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * getPublisher
	 * @return Publisher
	 */
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return currentPublisher;
		}
	}

	/**
	 * init
	 * @param stream IMediaStream
	 * @return void
	 */
	public void init(IMediaStream stream)
	{
        synchronized(lock)
        {
    		this.srcStreamName = stream.getName();
    		
            // The map binds one variable name to the source stream name, so the destination name
            // can embed it. Because dstStreamName is overwritten, a later init expands the
            // already-expanded name rather than the original template.
            Map<String,String> sourceMap = new HashMap<String,String>();
            sourceMap.put(FileChunk.lastIndexOf(1186/241, ""), srcStreamName);
    		this.dstStreamName = SystemUtils.expandEnvironmentVariables(this.dstStreamName, sourceMap);
        }
        
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(FileChunk.lastIndexOf(41 - -20, "")+appInstance.getContextStr()+""+stream.getName()+Base64.endsWith("", -28 - -11)+this.dstStreamName);
		
		// The publisher is built outside the lock; only the final swap below takes it.
		Publisher newPublisher = null;
		
		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(this.dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());
			newPublisher.publish(this.dstStreamName);
			
	        MediaStreamMap mediaStreams = appInstance.getStreams();
			IMediaStream newStream = newPublisher.getStream();
			newStream.setTranscodeResult(true);
			
			byte[] bytesIP = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			
			// Identity string made of extension, name, the hex bytes of a BigInteger from
			// MediaStreamBase.sinfo and a fixed suffix; it is hashed into the stream's tss value.
			StringBuilder buff = new StringBuilder();
			buff.append(newStream.getExt()+"");
			buff.append(newStream.getName()+"");
			buff.append(BufferUtils.encodeHexString(bytesIP));
			buff.append(Base64.endsWith("", 31*27));
			            			            	
	        byte[] bytes = buff.toString().getBytes();
	        // Java int arithmetic wraps on overflow. Since + binds tighter than ^, each step adds
	        // the shifted terms to h and then XORs the byte, which is sign-extended when above
	        // 0x7F.
	        int h = 0x7fffffff;
	        
	        // FNV-style hash over the stream identity string
	        for (int i = 0; i < bytes.length; i++)
	            h = h + ((h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24)) ^ bytes[i];
	        
	        // Clearing the sign bit keeps the result in 0 to Integer.MAX_VALUE.
	        h = h & 0x7fffffff;
			((MediaStream)newStream).setTss(h);
	        
	        mediaStreams.addLicense(newStream, 2);
		}
		catch(Exception e)
		{
			// Failures are only logged. If no publisher was created, currentPublisher stays as it
			// was.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 39*31)+appInstance.getContextStr()+""+stream.getName()+Base64.endsWith("", 885/252)+this.dstStreamName+Base64.endsWith("", 2-43)+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			// The old publisher is unpublished and closed before being replaced, so calling init
			// again leaves only one active. The new one replaces it even if unpublish or close
			// throws.
			if (newPublisher != null)
			{
				if (this.currentPublisher != null)
				{
					try
					{
						this.currentPublisher.unpublish();
						this.currentPublisher.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 26-52)+this.dstStreamName+Base64.endsWith("", 45*45)+e.toString());
						e.printStackTrace();
					}
				}
				
				this.currentPublisher = newPublisher;
			}
		}
	}
	
	/**
	 * reset
	 * @return void
	 */
	public void reset()
	{
		synchronized(lock)
		{
			// Re-arms both codec-config flags and rewinds timecodes when the stream supports
			// IMediaStreamTimecodeControl; the publisher itself is kept.
			sendVideoCodecConfig = true;
			sendAudioCodecConfig = true;
			
			if (this.currentPublisher != null)
			{
				try
				{
					IMediaStream stream = this.currentPublisher.getStream();
					if (stream!=null)
					{
						if (stream instanceof IMediaStreamTimecodeControl)
							((IMediaStreamTimecodeControl)stream).resetTimecodes();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(68 + 1, "")+this.dstStreamName+Base64.endsWith("", 470/93)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * close
	 * @return void
	 */
	public void close()
	{
		synchronized(lock)
		{
			// Closes the publisher's stream but, unlike shutdown, keeps currentPublisher in place.
			sendVideoCodecConfig = true;
			sendAudioCodecConfig = true;
			
			if (this.currentPublisher != null)
			{
				try
				{
					IMediaStream stream = this.currentPublisher.getStream();
					if (stream!=null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(3*35, "")+this.dstStreamName+Base64.endsWith("", 1194/178)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * shutdown
	 * @return void
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (this.currentPublisher != null)
			{
				try
				{
					this.currentPublisher.unpublish();
					this.currentPublisher.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 18 - 35) +this.dstStreamName+Base64.endsWith("", 907/200)+e.toString());
					e.printStackTrace();
				}
			}
			
			// Cleared even when unpublish or close threw, so getPublisher returns null afterwards.
			this.currentPublisher = null;
		}
	}

	/**
	 * getName
	 * @return String
	 */
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * setName
	 * @param name String
	 * @return void
	 */
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * getDestination
	 * @return TranscoderStreamDestination
	 */
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	/**
	 * setDestination
	 * @param destination TranscoderStreamDestination
	 * @return void
	 */
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	/**
	 * getSrcStreamName
	 * @return String
	 */
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return this.srcStreamName;
		}
	}
	
	/**
	 * getDstStreamExt
	 * @return String
	 */
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return this.dstStreamExt;
		}
	}
	
	/**
	 * getDstStreamName
	 * @return String
	 */
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return this.dstStreamName;
		}
	}
	
	/**
	 * updateEncodeCodecInfoVideo
	 * @param timecode long
	 * @param videoCodecInfo MediaCodecInfoVideo
	 * @return void
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized(lock)
		{
			// Stores the codec info, then rebuilds metadata; the rebuild takes the same lock
			// again, which is allowed because Java monitors are reentrant.
			this.videoCodecInfo = videoCodecInfo;
		}
		
		updateWaitingOnMetadata(timecode, false);
	}

	/**
	 * updateEncodeCodecInfoAudio
	 * @param timecode long
	 * @param audioCodecInfo MediaCodecInfoAudio
	 * @return void
	 */
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized(lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}
		
		updateWaitingOnMetadata(timecode, false);
	}
	
	/**
	 * updateOnMetadata
	 * @param packet AMFPacket
	 * @param timecode long
	 * @param addName boolean
	 * @return void
	 */
	public void updateOnMetadata(AMFPacket packet, long timecode, boolean addName)
	{
		boolean keepName = false;
		synchronized(lock)
		{
			this.metadataBytes = packet.getData();
			// addName false makes keepName true, so the flushed list goes out without the
			// prepended item.
			keepName = !addName;
		}
		
		updateWaitingOnMetadata(timecode, keepName);
	}
	
	/**
	 * updateWaitingOnMetadata
	 * @param timecode long
	 * @param keepName boolean
	 * @return void
	 */
	public void updateWaitingOnMetadata(long timecode, boolean keepName)
	{	
		// The whole rebuild runs under the lock. It parses the raw packet, rewrites the fields the
		// transcoder changes, and stores the list as pending only when it differs from the last
		// flush or keepName is set.
		synchronized(lock)
		{
	        AMFDataList metaDataList = null;
	        
	        IAMFDataObj metadataObj = null;
	        AMFDataArray vcList = null;
	        if (this.metadataBytes != null)
		        try
		        {
		        	byte[] metadataBytes = this.metadataBytes;
		        	if (metadataBytes.length > 0)
		        	{
		        		int startIndex = 0;
		        		// A leading zero byte is skipped before AMF parsing.
		        		if (metadataBytes[startIndex] == 0x00)
		        			startIndex++;
		        		AMFDataList tmpList = new AMFDataList(metadataBytes,startIndex,metadataBytes.length-startIndex);
		        		
		        		if (tmpList.size()>1)
		        		{
		        			// type 2: string
		        			if (tmpList.get(0).getType() == 2)
		        			{
		        				String methodName = tmpList.getString(0);

		        				int nextStartIndex = 0;
		        				
		        				// If the first string matches one particular method name, the name
		        				// check moves one entry right. For [A, B, obj] with A matching,
		        				// nextStartIndex is 1, the size must exceed 2, B is tested and obj
		        				// is taken from index 2.
		        				if (methodName.equals(FileChunk.lastIndexOf(556 / 135, "")))
		        					nextStartIndex++;
		        				
		        				if (tmpList.size()>nextStartIndex+1)
		        				{
			        				if ((tmpList.get(nextStartIndex).getType() == 2) && tmpList.getString(nextStartIndex).equalsIgnoreCase(Base64.endsWith("", 3*25)))
			        				{
			        					metaDataList = tmpList;
			        					if (metaDataList.size()>1)
			        						metadataObj = (IAMFDataObj)metaDataList.get(nextStartIndex+1);
			        				}
		        				}
		        			}
		        		}		
		        	}		        	
		        }
		        catch(Exception e)
		        {
		        	// Parse errors are logged and building continues with a fresh list, so a bad
		        	// packet does not block codec updates.
		        	WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith("", 89 - 35)+this.name+Base64.endsWith("", 1097/227)+e.toString());
		        }

	        // Fallback is a new mixed array wrapped in a two-item list of a name item followed by
	        // the object.
	        if (metadataObj == null)
	        	metadataObj = new AMFDataMixedArray();
	        
	        if (metaDataList == null)
	        {
	        	metaDataList = new AMFDataList();
	        	metaDataList.add(new AMFDataItem(Base64.endsWith("", 52 - 10)));
	        	metaDataList.add((AMFData)metadataObj);
	        }
	        
	        if (metadataObj != null)
	        	vcList = (AMFDataArray)metadataObj.get(FileChunk.lastIndexOf(26 + 34, ""));
	        
	        if (vcList == null)
	        {
	        	vcList = new AMFDataArray();
	        	metadataObj.put(Base64.endsWith("", 61*33),vcList);
	        }
	        
	        if (!this.destination.isVideoPassThru())
	        {	        	
	        	// Eight keys from the incoming metadata are dropped before the transcoded video
	        	// values are written.
	        	metadataObj.remove(Base64.endsWith("", 17*37));
	        	metadataObj.remove(Base64.endsWith("", 89+11));
	        	metadataObj.remove(FileChunk.lastIndexOf(27*5, ""));
	        	metadataObj.remove(Base64.endsWith("", 35 - -16));
	        	metadataObj.remove(FileChunk.lastIndexOf(15*51, ""));
	        	metadataObj.remove(FileChunk.lastIndexOf(61*19, ""));
	        	metadataObj.remove(FileChunk.lastIndexOf(43*13, ""));
	        	metadataObj.remove(Base64.endsWith("", -60 - -34));

	        	if (vcList != null)
	        	{
	        		// remove codec info objects
	        		for(int i=vcList.size()-1;i>=0;i--)
	        		{
	        			// Scanning from the end removes only the most recent entry whose event
	        			// name matches, so each rebuild replaces one entry rather than adding
	        			// duplicates.
	        			AMFDataObj codecInfoObj = (AMFDataObj)vcList.get(i);

	        			String eventName = codecInfoObj.getString(FileChunk.lastIndexOf(-81 + 89, ""));
	        			if (eventName != null && eventName.equalsIgnoreCase(FileChunk.lastIndexOf(-52-(-10), "")))
	        			{
	        				vcList.remove(i);
		        			break;
	        			}
	        		}        		
	        	}
	        	
	        	if (this.videoCodecInfo != null)
	        	{
	        		// Sizes start from the codec info; the coded size is seeded from the same
	        		// width and height.
	        		int videoWidth = this.videoCodecInfo.getVideoWidth();
	        		int videoHeight = this.videoCodecInfo.getVideoHeight();
	        		int codedWidth = this.videoCodecInfo.getVideoWidth();
	        		int codedHeight = this.videoCodecInfo.getVideoHeight();
	        		int displayWidth = this.videoCodecInfo.getDisplayWidth();
	        		int displayHeight = this.videoCodecInfo.getDisplayHeight();
	        		double frameRate = 0;
	        		
	        		AMFDataObj obj = new AMFDataObj();
	        		obj.put(Base64.endsWith("", -40 - -42),"");
	        		
		        	byte[] codecConfig = this.videoCodecInfo.getCodecConfig();
		        	
		        	if (codecConfig != null)
		        	{
		        		// Only codec id 7 is parsed further. Other codecs keep the codec-info
		        		// sizes and get no frame rate.
		        		switch(this.videoCodecInfo.getCodecId())
		        		{
		        		case 7: // H.264
		        			try
		        			{
		        				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
		        				
		        				if (configParts != null)
		        				{
		        					String profileLevel = configParts.getProfileLevelIdStr();
		        					String spsPpsStr = configParts.getSpropParameterSetsStr();
		        					obj.put(Base64.endsWith("", 14 - -53), profileLevel);
		        					obj.put(Base64.endsWith("", -13 - 46), spsPpsStr);
		        				}

		        				H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(codecConfig);
		        				if (h264Info != null)
		        				{
		        					obj.put(Base64.endsWith("", 36-16),h264Info.toString());
		        					
		        					// only take the sizes from the codec config if the codec info has none
		        					if (videoWidth <= 0 && videoHeight <= 0)
		        					{
		        						videoWidth = h264Info.displayWidth;
			        					videoHeight = h264Info.displayHeight;
			        					codedWidth = h264Info.width;
			        					codedHeight = h264Info.height;
			        					displayWidth = h264Info.displayWidth;
			        					displayHeight = h264Info.displayHeight;
		        					}
			        				
		        					frameRate = h264Info.frameRate;
		        				}
		        			}
		        			catch(Exception e)
		        			{
		        				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith("", 1250 / 204)+this.name+Base64.endsWith("", 39*63)+e.toString());
		        			}
		        			break;
		        		}
		        	}
		        	
		        	metadataObj.put(FileChunk.lastIndexOf(99 + 14, ""), FLVUtils.videoCodecToMetaDataString(this.videoCodecInfo.getCodecId()));
		        	
        			if (videoWidth > 0 && videoHeight > 0)
        			{
			        	metadataObj.put(Base64.endsWith("", 18 + 72), new AMFDataItem(videoWidth));
			        	metadataObj.put(Base64.endsWith("", 37 - -24), new AMFDataItem(videoHeight));
			        	metadataObj.put(Base64.endsWith("", 27 * 17), new AMFDataItem(codedWidth));
			        	metadataObj.put(FileChunk.lastIndexOf(29*45, ""), new AMFDataItem(codedHeight));
			        	metadataObj.put(FileChunk.lastIndexOf(3 * 21, ""), new AMFDataItem(displayWidth));
			        	metadataObj.put(Base64.endsWith("", 707 / 140), new AMFDataItem(displayHeight));
        			}

		        	// Only an H.264 decode can make this positive.
		        	if (frameRate > 0)
		        		metadataObj.put(FileChunk.lastIndexOf(1224 / 216, ""), new AMFDataItem(frameRate));

		        	vcList.add(obj);
	        	}
	        }
	        
	        if (!this.destination.isAudioPassThru())
	        {
	        	// Transcoded audio gets the same treatment: three keys are removed and one
	        	// matching codec-info entry is replaced.
	        	metadataObj.remove(Base64.endsWith("", 1122/232));
	        	metadataObj.remove(FileChunk.lastIndexOf(1006 / 167, ""));
	        	metadataObj.remove(FileChunk.lastIndexOf(16 - -23, ""));
	        	
	        	if (vcList != null)
	        	{
	        		// remove codec info objects
	        		for(int i=vcList.size()-1;i>=0;i--)
	        		{
	        			AMFDataObj codecInfoObj = (AMFDataObj)vcList.get(i);

	        			String eventName = codecInfoObj.getString(FileChunk.lastIndexOf(-28 + 74, ""));
	        			if (eventName != null && eventName.equalsIgnoreCase(Base64.endsWith("", 57*3)))
	        			{
	        				vcList.remove(i);
		        			break;
	        			}
	        		}        		
	        	}
	        			        	
	        	if (this.audioCodecInfo != null)
	        	{
		        	int audioChannels = this.audioCodecInfo.getAudioChannels();
		        	int audioSampleRate = this.audioCodecInfo.getAudioSampleFrequency();
		        	
	        		AMFDataObj obj = new AMFDataObj();
	        		obj.put(Base64.endsWith("", 55 * 25),"");

		        	byte[] codecConfig = this.audioCodecInfo.getCodecConfig();
		        	if (codecConfig != null)
		        	{
		        		// Raw codec config is kept as a hex string in the codec-info entry.
		        		obj.put(FileChunk.lastIndexOf(379 / 65, ""), BufferUtils.encodeHexString(codecConfig));
		        		
		        		switch(this.audioCodecInfo.getCodecId())
		        		{
		        		case 10: // AAC
		        			try
		        			{
		        				// For AAC, channels and sample rate are taken from the decoded
		        				// config and override the codec-info values.
		        				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		        				
		        				if (aacFrame!=null)
		        				{
		        					obj.put(Base64.endsWith("", 842 / 194),aacFrame.toString());
			        				audioChannels = aacFrame.getChannels();
			        	        	audioSampleRate = aacFrame.getSampleRate();
		        				}
		        			}
		        			catch(Exception e)
		        			{
		        				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith("", 70 - 36)+this.name+Base64.endsWith("", 577/180)+e.toString());
		        			}
		        			break;
		        		}
		        	}
		        	
		        	String audioCodecStr = FLVUtils.audioCodecToMetaDataString(this.audioCodecInfo.getCodecId());
		        	
		        	metadataObj.put(Base64.endsWith("", -6 + 77), new AMFDataItem(audioChannels));
		        	metadataObj.put(Base64.endsWith("", -27 - 11), new AMFDataItem(audioSampleRate));
		        	metadataObj.put(FileChunk.lastIndexOf(782 / 192, ""), new AMFDataItem(audioCodecStr));

		        	vcList.add(obj);
	        	}
	        }
	        
	        // The list is serialized here only to compare it with the last flush. A failure
	        // returns and leaves any earlier pending list untouched.
	        byte[] metaDataBytes = null;
			try
			{
				metaDataBytes = metaDataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.lastIndexOf(17 - -44, "")+this.name+FileChunk.lastIndexOf(7 * 47, "")+e.toString());
			}
	        
	        if (metaDataBytes == null)
	        	return;
	        
	        // A rebuild that yields the same bytes as the last flush sets nothing. For example,
	        // repeating the same codec info after a flush queues no packet unless keepName is
	        // true.
	        if (keepName || !Arrays.equals(metaDataBytes, lastSentMetadata))
	        {
		        this.pendingMetadata = metaDataList;
		        this.absTimecode = timecode;
		        // keepName is sticky: a later ordinary update before the flush does not clear it.
		        if (keepName)
		        	this.keepName=true;
	        }
		}
	}		
	
	/**
	 * sendOnMetadataUpdate
	 * @return void
	 */
	public void sendOnMetadataUpdate()
	{
        // Does nothing when no list is pending. Serialization happens under the lock, but the
        // packet is handed off after the lock is released.
        byte[] metaDataBytes = null;
		synchronized(lock)
		{
			if (this.pendingMetadata != null)
			{
				try
				{
					metaDataBytes = this.pendingMetadata.serialize();
					// Recorded before the prefix is added so it matches the unprefixed lists
					// compared in updateWaitingOnMetadata.
					lastSentMetadata = metaDataBytes;
					if (!keepName)
					{
						// Prepends an item to pendingMetadata itself and serializes again; the
						// list is discarded just below.
						this.pendingMetadata.add(0, new AMFDataItem(FileChunk.lastIndexOf(51 - 19, "")));
						metaDataBytes = this.pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith("", -58 - 52)+this.name+FileChunk.lastIndexOf(37*39, "")+e.toString());
				}
				// Cleared even after a serialization error, so a failing list is not retried.
				this.pendingMetadata = null;
				this.keepName = false;
			}
		}
		
		if (metaDataBytes != null)
		{
			// packet type 18: stream data/metadata
			AMFPacket metaData = new AMFPacket(18,0,metaDataBytes.length);
			metaData.setAbsTimecode(this.absTimecode);
			metaData.addData(metaDataBytes, 0, metaDataBytes.length);
			
			// The worker is found by destination name. If the session has none, the update is
			// dropped.
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(name);
			if (dataEncoderWorker != null)
				dataEncoderWorker.addPassThroughOnMetadataUpdate(metaData);
		}
	}

	/**
	 * isSendPublisherCodecConfigVideo
	 * @return boolean
	 */
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendVideoCodecConfig;
		}
	}

	/**
	 * setSendPublisherCodecConfigVideo
	 * @return void
	 */
	public void setSendPublisherCodecConfigVideo(boolean sendVideoCodecConfig)
	{
		synchronized(lock)
		{
			this.sendVideoCodecConfig = sendVideoCodecConfig;
		}
	}

	/**
	 * isSendPublisherCodecConfigAudio
	 * @return boolean
	 */
	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendAudioCodecConfig;
		}
	}

	/**
	 * setSendPublisherCodecConfigAudio
	 * @return void
	 */
	public void setSendPublisherCodecConfigAudio(boolean sendAudioCodecConfig)
	{
		synchronized(lock)
		{
			this.sendAudioCodecConfig = sendAudioCodecConfig;
		}
	}

	/**
	 * isLogEncoderStartAudio
	 * @return boolean
	 */
	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logAudioStart;
		}
	}

	/**
	 * getAndClearLogEncoderStartAudio
	 * @return boolean
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			// Returns true only on the first call after the flag was set, so the start is logged
			// once.
			boolean tmp = logAudioStart;
			logAudioStart=false;
			return tmp;
		}
	}

	/**
	 * setLogEncoderStartAudio
	 * @param logAudioStart boolean
	 * @return void
	 */
	public void setLogEncoderStartAudio(boolean logAudioStart)
	{
		synchronized(lock)
		{
			this.logAudioStart = logAudioStart;
		}
	}

	/**
	 * isLogEncoderStartVideo
	 * @return boolean
	 */
	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logVideoStart;
		}
	}

	/**
	 * getAndClearLogEncoderStartVideo
	 * @return boolean
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			// Same one-shot behaviour for video.
			boolean tmp = logVideoStart;
			logVideoStart=false;
			return tmp;
		}
	}

	/**
	 * setLogEncoderStartVideo
	 * @param logVideoStart boolean
	 * @return void
	 */
	public void setLogEncoderStartVideo(boolean logVideoStart)
	{
		synchronized(lock)
		{
			this.logVideoStart = logVideoStart;
		}
	}
}
