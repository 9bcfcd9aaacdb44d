/*
 * Holds the sample-table state that a parser fills in for one track. This covers format flags
 * drawn from sample-description type strings, video and audio parameters, per-description decoder
 * config lists, and the sample tables, which are kept as fast int and long buffers. Both
 * addDataType and setSinfAtom raise the valid-format flags and edit dataTypes. When the PlayReady
 * data type is audio or video, setSinfAtom replaces dataTypes with that one type, so the order of
 * the two calls changes the list. Indexed config lookups fall back to the nearest earlier non-null
 * entry.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	/**
	 * Codes for dataTrackType, which stays UNKNOWN until addDataType sees a data type that also
	 * matches the AMF or text markers.
	 */
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	/**
	 * Field indices within one entry of the time-to-sample, sample-to-chunk and composition-offset
	 * tables.
	 */
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
    int horizontalResolution = 0;
    int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	double frameRate = 0;
	
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	
	/**
	 * Defaults to MPEG-4 audio object type 2 (AAC LC) until setAacAOT is called.
	 */
	int aacAOT = 2;
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;

	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	
	long sampleSize = 0;
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	
	public QTAtomstbl(String type, long position, long size, long headerSize)
	{
		super(type, position, size, headerSize);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * Lowercases the type and does a substring test against two markers, so any longer string
	 * containing a marker also counts; a null type throws.
	 */
	private final boolean isAudioType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.endsWith("", -48-60)) >= 0 || dataType.toLowerCase().indexOf(Base64.endsWith("", 469/88)) >= 0;
	}

	private final boolean isVideoType(String dataType)
	{
		return dataType.toLowerCase().indexOf(FileChunk.lastIndexOf(28-(-13), "")) >= 0;
	}

	private final boolean isDataType(String dataType)
	{
		// Matches if the lowercased type contains any of three markers; the AMF and text checks
		// are consulted only after this one passes.
		return dataType.toLowerCase().indexOf(FileChunk.lastIndexOf(-22-2, "")) >= 0 || dataType.toLowerCase().indexOf(Base64.endsWith("", -3-30)) >= 0 || dataType.toLowerCase().indexOf(Base64.endsWith("", 614/100)) >= 0;
	}
	
	private final boolean isAmfType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.endsWith("", 314/46)) >= 0 || dataType.toLowerCase().indexOf(Base64.endsWith("", -2-14)) >= 0;
	}
	
	private final boolean isTextType(String dataType)
	{
		return dataType.toLowerCase().indexOf(Base64.endsWith("", 710/235)) >= 0;
	}

	/**
	 * Flags are only ever set here, never cleared, and one type may set both audio and video. AMF
	 * takes precedence over text, and a later data type overwrites dataTrackType. Duplicates are
	 * appended as-is.
	 */
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
	        validAudioFormat = true;
	    if (isVideoType(dataType))
	    	validVideoFormat = true;
	    
	    if (isDataType(dataType))
	    {
	    	validDataFormat = true;
	    	
	    	if (isAmfType(dataType))
	    		dataTrackType = DATATRACKTYPE_AMF;
	    	else if (isTextType(dataType))
	    		dataTrackType = DATATRACKTYPE_TEXT;
	    }
		
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	/**
	 * Exact, case-sensitive list lookup, unlike the lowercased substring tests that set the format
	 * flags.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}
	
	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}
	
	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}
	
	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}
	
	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}
	
	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	@Override
	public String toString()
	{
		// Debug text of type, offset, size, frame size, frames per sample and the first data type,
		// or a fixed placeholder when none was added.
		return Base64.endsWith("", 35*55) + super.type + Base64.endsWith("", 410/59) + super.offset + FileChunk.lastIndexOf(-45-5, "") + super.size + FileChunk.lastIndexOf(582/160, "") + frameWidth + FileChunk.lastIndexOf(589/191, "") + frameHeight + Base64.endsWith("", 54-(-36)) + framesPerSample + Base64.endsWith("", -44-(-32)) + (dataTypes.size() > 0 ? dataTypes.get(0) : Base64.endsWith("", 810/193)) + "";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	/**
	 * Walks down from index to 0, skipping positions past the list end and null entries. For
	 * example, list [a, null] with index 5 skips 5..2, finds null at 1 and returns a. An empty
	 * list or a negative index yields null.
	 */
	public AVCCData getAVCCData(int index)
	{
		AVCCData avccData = null;

		for (int i = index; i >= 0; i--)
		{
			if (i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
					break;
			}
		}

		return avccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}
	
	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	/**
	 * Same downward fallback as getAVCCData, applied to the ESDS list.
	 */
	public ESDSData getESDSData(int index)
	{
		ESDSData esdsData = null;

		for (int i = index; i >= 0; i--)
		{
			if (i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
					break;
			}
		}

		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}
	
	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	/**
	 * Takes the larger list so that a track holding only one kind of config still reports its
	 * count; null entries are counted too.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	/**
	 * Null when no sinf atom is set or the sinf atom carries no PlayReady info, which is what
	 * isPlayReadyProtected tests.
	 */
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		
		if (sinfAtom!=null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return playReadyTrackInfo;
	}

	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * Audio is checked before video, so at most one flag is raised here, and dataTrackType is
	 * never changed. A null sinf, or a type matching neither, leaves flags and dataTypes as they
	 * were. Otherwise dataTypes is cleared to that single type, and addDataType calls made
	 * afterwards append after it.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		
		if (sinfAtom!=null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo!=null)
			{
				String dataType = playReadyTrackInfo.getDataType();
				boolean hasDataType = true;
				if (isAudioType(dataType))
					validAudioFormat = true;
				else if (isVideoType(dataType))
					validVideoFormat = true;
				else
					hasDataType = false;
				
				if (hasDataType)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

}
