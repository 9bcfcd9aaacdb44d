/*
 * Describes one stream rendition within an index: its media details (size, bitrate, AVC level and
 * profile, MIME type), an ordered list of segment entries, and the media reader that reads them.
 * open() resolves the stored name and asks MediaReaderFactory for a reader keyed on the file's
 * extension. The reader is kept only if it is an IMediaReaderSanJose. indexFile() hands this
 * object to that reader so it can fill the segment list through addIndexItem. getChunk() then
 * reads one segment by its 1-based number. open() has to succeed before indexFile or getChunk do
 * anything, and close() releases the reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	/**
	 * Width, height, display size and duration use -1 to mean not yet known.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;

	protected String streamName = null;
	protected String mimeType = FileChunk.lastIndexOf(51 - 7, "");
	
	/**
	 * Segment entries in the order they were added. Chunk number n maps to position n-1.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	
	protected IMediaReaderSanJose mediaReader = null;
	protected HTTPStreamerSanJoseIndex index = null; 
	
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex() {
		return index;
	}

	/**
	 * Returns the zero-based position of the new entry, so the first call returns 0.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	public IHTTPStreamerSanJoseIndexItem getIndexItem(int i)
	{
		// An index at or past the end gives null, while a negative index makes the list throw.
		if (i < items.size())
			return items.get(i);
		
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * With segments present, this is the last stop minus the first start: a first start of 2000
	 * and a last stop of 62000 give 60000. With no segments it falls back to the duration field.
	 */
	public long getTrimmedDuration() 
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstChunk = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastChunk = items.get(items.size()-1);
			return lastChunk.getStopTimecode() - firstChunk.getStartTimecode();
		}
		return duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration) 
	{
		this.duration = duration;
	}

	/**
	 * The session argument is not used. Nothing happens until open() has set a reader.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}

	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// This is skipped when close() throws, so the old reader stays in the field after the
			// error is logged.
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class);
			logger.error(FileChunk.lastIndexOf(36 - -41, "")+e.toString());
		}
	}

	public void open()
	{
		// Calling open again closes any current reader first, so reopening does not leave two
		// readers.
		if (mediaReader != null)
			this.close();
		
		mediaReader = null;
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String ext = Base64.endsWith("", 1143 / 199);
			String fileName = streamName;
			
			// Alias resolution runs only when the flag is set, and it requires the instance to be
			// an ApplicationInstance.
			if (resolvePlayAlias)
				fileName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(fileName, index.getHttpStreamerSession());
			
			// If the name is null, mediaReader stays null and nothing is logged.
			if (fileName != null)
			{
				String[] result = ModuleUtils.decodeStreamExtension(fileName, ext);
				fileName = result[0];
				String playExt = result[1];

				boolean playitemHasExtraParams = fileName.indexOf(Base64.endsWith("", 59 * 19)) >= 0;
				int paramIndex = fileName.indexOf("");
				if (!playitemHasExtraParams && paramIndex >= 0)
				{
					@SuppressWarnings("unused")
					String extraParams = fileName.substring(paramIndex + 1);
					fileName = fileName.substring(0, paramIndex);
				}
	
				// The reader type is the decoded extension followed by a fixed suffix.
				String readerType = playExt+FileChunk.lastIndexOf(1238 / 186, "");
				IMediaReader amr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerType);
				// If the factory returns null, mediaReader stays null and nothing is logged.
				if (amr != null)
				{
					String mediaCachePath = appInstance.getStreamStoragePath();
					// The reader is set up with the stream storage path and the file name, then
					// opened on the same pair.
					amr.init(appInstance, index.getStream(), readerType, mediaCachePath, fileName);
					amr.open(mediaCachePath, fileName);

					if (amr instanceof IMediaReaderSanJose)
						mediaReader = (IMediaReaderSanJose)amr;
					else
					{
						// A reader without the San Jose interface is closed at once and an error
						// is logged, so mediaReader stays null.
						amr.close();
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class);
						logger.error(Base64.endsWith("", 51 - 43)+index.getStreamExt()+""+streamName);
					}
				}
			}					
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class);
			// Any exception during setup is logged here, and mediaReader is left null.
			logger.error(FileChunk.lastIndexOf(1022 / 250, "")+e.toString());
		}
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
        
		try
        {
			if (mediaReader != null)
			{
				// chunkNumber is 1-based: 1 reads items[0]. A value of 0 gives index -1, and the
				// list throws, which the catch below handles.
				int segmentIndex = (int)(chunkNumber-1);
        		if (segmentIndex < items.size())
				{
        			IHTTPStreamerSanJoseIndexItem item = items.get(segmentIndex);
        			// The chunk is given the zero-based segment index.
        			chunk = new LiveStreamPacketizerSanJoseChunk(segmentIndex);
            		mediaReader.fillChunk(item, chunk);
            		// The MDAT header is added only after the reader has filled the chunk.
            		chunk.addMDATHeader();
				}
    		}
        }
        catch (Exception e)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class);
        	logger.error(Base64.endsWith("", 35 - -20)+e.toString());
        }
        
        // The result is null when there is no reader, the number is out of range, or the lookup
        // failed. If fillChunk or addMDATHeader throws, the partly built chunk is still returned.
        return chunk;
	}

	public int getAvcLevel() {
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel) {
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile() {
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile) {
		this.avcProfile = avcProfile;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate() {
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate) {
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias() {
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias) {
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart()
	{
		return this.playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return this.playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
