package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	public final static int SYNCBLOCKSIZE = 10240;
	
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;

	protected IMediaStream stream = null;
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.endsWith("", 43 * 17);
	protected String mediaReaderExt = FileChunk.lastIndexOf(41 * 49, "");
	protected byte syncHeader[] = new byte[4];
	protected byte packetHeader[] = new byte[1];
	protected byte workBuffer[] = new byte[12];
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	protected long duration = -1;
	protected long length = 0; // length of the file
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
		
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";

	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16 * 1024;
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = Base64.endsWith("", 856 / 200);

	protected IApplicationInstance appInstance = null;
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected String mediaExtension = Base64.endsWith("", 51 * 37);
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header header = null;
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	public MediaReaderMP3()
	{
		super();
		packetHeader[0] = (byte) 0x2F; // default flags, overwritten once the metadata is read
	}

	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(FileChunk.lastIndexOf(2 - 36, ""), false);
		readID3Tags = props.getPropertyBoolean(Base64.endsWith("", 571 / 176), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.endsWith("", 54 - 13), readAttachedPictures);
		readAheadSize = props.getPropertyInt(FileChunk.lastIndexOf(552 / 85, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(FileChunk.lastIndexOf(41 * 37, ""), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.lastIndexOf(39 * 61, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.lastIndexOf(501 / 116, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.endsWith("", -53 - -9), calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 127 - 118) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(-33 - 45, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(47 * 47, "") + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 51 - -47) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 1072 / 188) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", -46 - 39) + randomAccessReaderClass);

		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Binds the reader to the application instance and stream and creates the file readers.
	 * @param appInstance
	 * @param stream
	 * @param readerType
	 * @param path
	 * @param fileName
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerType, String path, String fileName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream!=null?stream:lock;
		
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;

		basePath = path;
		mediaName = fileName;
		
		mediaExtension = mediaReaderItem.getFileExtension();

		// Create the file reader
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		
		// for buffered reading
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream,fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	public void open(String path, String mode)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();
			
			try
			{
				// Open read managers
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader); // read through the buffered wrapper
				errorReported = false;
				
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(9 * 11, "") + e.toString());
				errorReported = true;
			}
		}
	}

	public void close() 
	{
		try
		{
			synchronized(lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;
				
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 35 * 39));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 8 + 43) + e.toString());
				}
				
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 40 - -16));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 33 + 25) + e.toString());
				}
	
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0; 
				bitrate = 0;
			}
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(-19 - -34, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen() 
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}


	/** Read and Cache Metadata
	 * Reads the stream parameters from the first frame (frequency, bitrate, samples per frame,
	 * offsets, frame count, duration, channels, layer), optionally refines the frame count,
	 * sets the packet header flags and builds the metadata from the ID3 tags.
	 * Throws if no positive duration could be determined.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();

			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame(); 
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = length - headerOffset - tailOffset;
				
				isVBR = header.vbr();
				
				maxFrames = header.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * (maxFrames)) / (double)frequency);
				else
					duration = 0;

				switch(header.mode())
				{
				case Header.STEREO:
					channels = 2;
					break;
				case Header.JOINT_STEREO:
					channels = 2;
					break;
				case Header.DUAL_CHANNEL:
					channels = 2;
					break;
				case Header.SINGLE_CHANNEL:
					channels = 1;
					break;
				}
				layers = header.layer();

				if (readID3Tags)
					decodeID3V2Tags();

				bitstream.closeFrame();	
			}
		}
		catch(Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(537 / 120, "") + e.toString());
			errorReported = true;
		}


		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();

				long lastFP = -1;
				int totalSize = 0;
				int packetCount = 0;

				while (true)
				{
					if (lastFP > 0)
					{
						totalSize += (int) (fileReader.getFilePointer() - lastFP);
						packetCount++;
						if (packetCount > calculateMoreAccurateFrameWindow)
							break;
					}
					lastFP = fileReader.getFilePointer();

					if (bitstream.readFrame() != null)
					{
						bitstream.closeFrame();
					}
					else
					{
						break;
					}
				}
				
				if (packetCount>0)
				{
					double avgSize = (double) totalSize / (double)packetCount;
					
					if (avgSize > 0)
					{
						maxFrames = (int) Math.round((double)streamSize / avgSize);
	
						if (frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * (maxFrames)) / (double) frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", -14 - -35) + e.toString());
				errorReported = true;
			}
		}
        
        try
        {
        	bitstream.rewind();
        	packetHeader[0] = (byte) 0x22;
            packetHeader[0] += (channels - 1);
            
           	if (frequency >= (32*1000))
				packetHeader[0] |= 0x0C;
			else if (frequency >= (22050))
				packetHeader[0] |= 0x08;
			else if (frequency >= (11025))
				packetHeader[0] |= 0x04;
        	
        	
        	if (isConfigDecodeCapable(stream))
        	{
				packetHeader[0] = (byte) 0x2E;
				
            	if (channels >= 2)
            		packetHeader[0] |= 0x01;
        	}
        }
        catch(Exception e)
        {
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(1046 / 232, "") + e.toString());
			errorReported = true;
        }
        
		// Make sure the file is working
		if(duration <= 0)
		{
			throw new Exception(FileChunk.lastIndexOf(895 / 236, "") + mediaName);
		}
	}
	
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}

	
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader mp3FileStream = null; // we use one stream backing for tags (one pass) and one for playback (read ahead)
		try
		{
			// Create read manager
			mp3FileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			mp3FileStream.open();
			
			int tagCount = 0;
			AMFDataObj tagsObj = new AMFDataObj();

			MP3File mp3File = new MP3File(mp3FileStream,false);
			
			if (mp3File != null)
			{
				Map mp3TagMap = new HashMap();
				
				if (stream != null)
				{
					mp3TagMap = stream.getStreams().getVHost().getMp3TagMap();
				}
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator iterator = mp3File.getID3v2Tag().iterator();
					while (iterator.hasNext()) 
					{
						String infoStr = FileChunk.lastIndexOf(53 * 37, "");
						String idStr = Base64.endsWith("", 45 * 41);

						try 
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) iterator.next();
							AbstractMP3FragmentBody body = frame.getBody();

							if (body == null)
								continue;

							idStr = frame.getIdentifier();
								
							String id4 = idStr;
							if (id4.length() > 4)
								id4 = id4.substring(0, 4);

							infoStr = body.getBriefDescription();
							
							if (infoStr != null) 
							{
								if (readAttachedPictures && id4.equals(FileChunk.lastIndexOf(11 - 28, "")))
								{
									int textEncoding = 0;
									int pictureType = 16;
									String mimeType = null;
									String description = null;
									byte[] pictureData = null;
																	
									try
									{
										Long value = (Long) body.getObject(Base64.endsWith("", 953 / 235));
										if (value != null)
											textEncoding = value.intValue();
										value = (Long) body.getObject(FileChunk.lastIndexOf(981 / 169, ""));
										if (value != null)
											pictureType = value.intValue();
										mimeType = (String) body.getObject(FileChunk.lastIndexOf(45 - 34, ""));
										description = (String) body.getObject(FileChunk.lastIndexOf(33 * 39, ""));
										pictureData = (byte[]) body.getObject(Base64.endsWith("", 35 * 7));
									}
									catch(Exception e)
									{
										
									}
									
									if (pictureData != null)
									{
										ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
										attachedPicture.setTextEncoding(textEncoding);
										attachedPicture.setPictureType(pictureType);
										attachedPicture.setPictureData(pictureData);
										if (mimeType != null)
											attachedPicture.setMimeType(mimeType);
										if (description != null)
											attachedPicture.setDescription(description);
										
										attachedPictures.put(new Integer(pictureType), attachedPicture);
									}
								}

								Map mp3ID3TagData = (Map) mp3TagMap.get(id4);
								if (mp3ID3TagData != null)
								{
									String onMetaDataId = (String) mp3ID3TagData.get(Base64.endsWith("", 93 - 31));
									if (onMetaDataId != null)
									{
										tagsObj.put(onMetaDataId, new AMFDataItem(infoStr));
									}
									else
									{
										tagsObj.put(idStr, new AMFDataItem(infoStr));										
									}
								}
								else
								{
									tagsObj.put(idStr, new AMFDataItem(infoStr));
								}

								tagCount++;
							}
						} 
						catch (UnsupportedOperationException e) 
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(
									Base64.endsWith("", 1203 / 242) + idStr + FileChunk.lastIndexOf(25 * 15, "") + infoStr + FileChunk.lastIndexOf(49 + 4, "") + e.toString());
							
						} 
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(
									Base64.endsWith("", -56 - -51) + idStr + FileChunk.lastIndexOf(63 - 31, "") + infoStr + Base64.endsWith("", 3 * 53) + e.toString());
						}
					}
				}

				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 tag = mp3File.getID3v1Tag();
					
					try
					{
						if (tag.getSongTitle() != null && tag.getSongTitle().length() > 0)
						{
							String id = Base64.endsWith("", 21 * 15);
							String title = tag.getSongTitle();
							
							Map mp3ID3TagData = (Map) mp3TagMap.get(id);
							if (mp3ID3TagData != null)
							{
								tagsObj.put((String) mp3ID3TagData.get(FileChunk.lastIndexOf(91 - 45, "")), new AMFDataItem(title));
							}
							else
							{
								tagsObj.put(id, new AMFDataItem(title));
							}
							tagCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(770 / 246, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(459 / 139, "") + e.toString());
					}
					
					try
					{
						if (tag.getLeadArtist() != null && tag.getLeadArtist().length() > 0)
						{
							String id = FileChunk.lastIndexOf(-32 + 46, "");
							String artist = tag.getLeadArtist();
							
							Map mp3ID3TagData = (Map) mp3TagMap.get(id);
							if (mp3ID3TagData != null)
							{
								tagsObj.put((String) mp3ID3TagData.get(FileChunk.lastIndexOf(54 + 27, "")), new AMFDataItem(artist));
							}
							else
							{
								tagsObj.put(id, new AMFDataItem(artist));
							}
							tagCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 764 / 181) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(56 - 47, "") + e.toString());
					}
					
					
					try
					{
						if (tag.getAlbumTitle() != null && tag.getAlbumTitle().length() > 0)
						{
							String id = FileChunk.lastIndexOf(55 * 39, "");
							String val = tag.getAlbumTitle();
							
							Map mp3ID3TagData = (Map) mp3TagMap.get(id);
							if (mp3ID3TagData != null)
							{
								tagsObj.put((String) mp3ID3TagData.get(Base64.endsWith("", 71 + 66)), new AMFDataItem(val));
							}
							else
							{
								tagsObj.put(id, new AMFDataItem(val));
							}
							tagCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 4 + 64) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(209 / 37, "") + e.toString());
					}
					
					try
					{
						if (tag.getYearReleased() != null && tag.getYearReleased().length() > 0)
						{
							String id = Base64.endsWith("", -25 - -26);
							String val = tag.getYearReleased();
							
							Map mp3ID3TagData = (Map) mp3TagMap.get(id);
							if (mp3ID3TagData != null)
							{
								tagsObj.put((String) mp3ID3TagData.get(Base64.endsWith("", 41 * 3)), new AMFDataItem(val));
							}
							else
							{
								tagsObj.put(id, new AMFDataItem(val));
							}
							tagCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(180 / 40, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 273 / 53) + e.toString());
					}
					
					try
					{
						if (tag.getSongComment() != null && tag.getSongComment().length() > 0)
						{
							String id = Base64.endsWith("", -46 - 62);
							String val = tag.getSongComment();
							
							Map mp3ID3TagData = (Map) mp3TagMap.get(id);
							if (mp3ID3TagData != null)
							{
								tagsObj.put((String) mp3ID3TagData.get(Base64.endsWith("", 59 * 57)), new AMFDataItem(val));
							}
							else
							{
								tagsObj.put(id, new AMFDataItem(val));
							}
							tagCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(99 + 2, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(248 / 41, "") + e.toString());
					}
					
					try
					{
						if (tag.getSongGenre() != null && tag.getSongGenre().length() > 0)
						{
							String id = Base64.endsWith("", 18 - -22);
							String val = tag.getSongGenre();
							
							Map mp3ID3TagData = (Map) mp3TagMap.get(id);
							if (mp3ID3TagData != null)
							{
								tagsObj.put((String) mp3ID3TagData.get(FileChunk.lastIndexOf(37 * 23, "")), new AMFDataItem(val));
							}
							else
							{
								tagsObj.put(id, new AMFDataItem(val));
							}
							tagCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.lastIndexOf(1158 / 231, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 51 * 37) + e.toString());
					}
					
					try
					{
						if (tag.getTrackNumberOnAlbum() != null && tag.getTrackNumberOnAlbum().length() > 0)
						{
							String id = FileChunk.lastIndexOf(88 - 3, "");
							String val = tag.getTrackNumberOnAlbum();
							
							Map mp3ID3TagData = (Map) mp3TagMap.get(id);
							if (mp3ID3TagData != null)
							{
								tagsObj.put((String) mp3ID3TagData.get(Base64.endsWith("", -47 - -22)), new AMFDataItem(val));
							}
							else
							{
								tagsObj.put(id, new AMFDataItem(val));
							}
							tagCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.endsWith("", 378 / 59) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(49 * 13, "") + e.toString());
					}
				}
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
			
			metaData = null;

			if (tagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList(2);
			
				if (logger != null)
				{
					for(int i = 0; i < tagCount; i++)
					{
						String key = tagsObj.getKey(i);
						AMFDataItem val = (AMFDataItem) tagsObj.get(key);
	
						logger.debug(Base64.endsWith("", 923 / 200) + key + "" + val.toString());
					}
				}
				
				// serialized tag data event
				AMFDataList amfList = new AMFDataList();			
				amfList.add(new AMFDataItem(Base64.endsWith("", 57 + 81)));
				amfList.add(tagsObj);
				byte[] metaDataBuff = amfList.serialize();
				metaData.add(ByteBuffer.wrap(metaDataBuff));
			}
			
			if (duration > 0) {
				if (metaData == null)
					metaData = new ArrayList(2);
				
				// serialized duration event, in seconds
				AMFDataObj tmpObj = new AMFDataObj();			
				double val = ((double) duration/(double)1000);
				
				tmpObj.put(Base64.endsWith("", 15 * 25), new AMFDataItem(val));
	
				if (logger != null)
					logger.debug(FileChunk.lastIndexOf(35 + 105, "") + val);
				
				AMFDataList amfList = new AMFDataList();			
				amfList.add(new AMFDataItem(FileChunk.lastIndexOf(9 * 17, "")));
				amfList.add(tmpObj);
				byte[] metaDataBuff = amfList.serialize();
				metaData.add(ByteBuffer.wrap(metaDataBuff));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(909 / 223, "") + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (mp3FileStream != null)
				mp3FileStream.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", -39 - -14) + e.toString());
		}
	}

	public List getMetadata() 
	{
		return metaData;
	}

	public void rewind() 
	{
		if (bitstream==null)
			return;
		
		synchronized(lock)
		{
			bitstream.rewind();
		}
	}

	protected long sample2TC(long samplePosition)
	{
		return (samplePosition * 1000L) / (long)frequency;
	}
	
	protected long tc2Sample(long time)
	{
		return (time * (long)frequency) / 1000L;
	}
	
	
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				client.touch();
			}
		}
	}
	
	
	/**
	 * Finds the file position and sample for the given time in milliseconds by
	 * searching for the next frame sync near the proportional byte offset.
	 */
	public PlaylistSeekResult seek(long time_in_ms, int useKeyFrames) 
	{
		PlaylistSeekResult prval = null;
		
		if (time_in_ms <= 0)
			time_in_ms = 0;
		
		if (!fileStream.exists())
			return prval;

		if(duration > 0)
		{
			if (time_in_ms > duration)
				time_in_ms = duration;
			
			long newStartPos = -1;
			long newCurSample = 0;

			IRandomAccessReader tmpFileStream = null; // separate reader so the playback reader keeps its position
			
			if (time_in_ms <= 0)
			{
				newStartPos = headerOffset;
				newCurSample = 0;
			}
			else
			{
				long seekPos = headerOffset + ( (streamSize * time_in_ms) / duration);
				if (seekPos >= (headerOffset + streamSize))
				{
					newStartPos = (headerOffset + streamSize);
					newCurSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						// Create read manager
						tmpFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						tmpFileStream.open();
						long readLen = SYNCBLOCKSIZE; //10k
						
						if ((seekPos+readLen) > tmpFileStream.length()) 
						{
							// -- couldnt read SYNCBLOCKSIZE, reduce sync block size and move back some
							long avgframesize = maxFrames > 0?(streamSize / maxFrames):256;
							if (avgframesize > 0 && avgframesize < seekPos)
								seekPos -= avgframesize;
							readLen = tmpFileStream.length() - seekPos;
						}
						tmpFileStream.seek(seekPos);
						byte data[] = new byte[(int)readLen];
						touchClient();
						tmpFileStream.read(data, 0, data.length);
						touchClient();
						int relpos = MP3Utils.decodeFirstChunkMP3(data, 0, data.length, bitrate);
						touchClient();
						
						if (relpos >= 0)
						{
							newStartPos = seekPos + relpos;
							newCurSample = (maxFrames * samplesPerFrame * time_in_ms) / duration;
						}
						else if ((time_in_ms * 100.0 / duration) > 95) { 
							// if we move to far forward go to the end of the stream
							newStartPos = (headerOffset + streamSize);
							newCurSample = maxFrames * samplesPerFrame;
						}
					}
					catch(Exception e)
					{
					}
				}
			}
			
			try
			{
				if (tmpFileStream != null)
					tmpFileStream.close();
			}
			catch(Exception e)
			{
			}
			tmpFileStream = null;

			if (newStartPos >= 0)
			{
				prval = new PlaylistSeekResult(0);
				prval.setResults(new MP3StreamPosition(newStartPos, newCurSample), sample2TC(newCurSample), 8, 0); // 8: audio packet
				prval.setVideoStreamPos(null);
			}
		}
		
		if (prval == null)
		{
			long startPos = headerOffset;
			prval = new PlaylistSeekResult(0);
			prval.setResults(new MP3StreamPosition(startPos, 0), 0, 8, 0);
			prval.setVideoStreamPos(null);
		}
		
		return prval;
	}

   	public IMediaReaderStreamPosition getStreamPosition()
    {
		MP3StreamPosition p = new MP3StreamPosition();

		try
		{
			p.setSample( currentSample );
			if (fileStream != null)
				p.setFilePos( fileStream.getFilePointer() );
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(-28 - 10, "") + e.toString());
		}

		return p;
    }

    public void setStreamPosition(IMediaReaderStreamPosition pos)
    {
		MP3StreamPosition p = (MP3StreamPosition) pos;

		try
		{
			if (fileReader != null)
				fileReader.seek( p.getFilePos() );
			currentSample = p.getSample();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 777 / 153) + e.toString());
		}
    }


	public int rewriteLastPacket(int streamOffset, long totaltime_tc, boolean skipFLVHeader, IMediaStream stream, OutputStream outStream, AMFObj amfObj, 
			PlaylistCursor pcursor, long[] counters, FastPlaySettings fps)
	{
		return 0;
	}

	public void startPlayback()
	{
		
	}

	public 	int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj amfObj, AMFObj amfVideoObj, AMFObj amfAudioObj,
			PlaylistCursor pcursor, PlaylistWriteControl pwcontrol, PlaylistReaderWriteResults pwresults, long[] counters, FastPlaySettings fps, boolean muted)
	{
		return 0;
	}

	/**
	 * 	Writes the next MP3 frames as audio chunks to the outStream, until the cursor's maximum timecode is reached
	 * 	(or a single frame when it is 0).
	 * 	@param stream	not used, the reader's own stream is used
	 * 	@param outStream	The OutputStream the chunks are written to
	 * 	@param amfObj	Packet header tracking
	 * 	@param amfVideoObj	not used
	 * 	@param amfAudioObj	not used
	 * 	@param pcursor	read/write position and timecode state, updated by this method
	 * 	@param pwcontrol	supplies the maximum timecode
	 * 	@param pwresults	receives the last timecode, packet counts, total size and end of stream
	 * 	@param counters	counters[0] is increased by the bytes written, counters[1] by the frames written
	 * 	@param fps	not used
	 * 	@param muted	if true the timecode written in the chunk header is 0
	 * 	@return the number of bytes written
	 */
	public 	int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfObj, AMFObj amfVideoObj, AMFObj amfAudioObj,
			PlaylistCursor pcursor, PlaylistWriteControl pwcontrol, PlaylistReaderWriteResults pwresults, long[] counters, FastPlaySettings fps, boolean muted)
	{
		int totalSize = 0;
		Header header = null;
		if (justID3Tags)
		{
			pwresults.setHitEnd(true);
			return totalSize;
		}
		if (duration <= 0)
		{
			pwresults.setHitEnd(true);
			return totalSize;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				pwresults.setHitEnd(true);
				return totalSize;
			}
		}
		
		int audioPacketsWritten = 0;
		
		long maxFrameTC = pwcontrol.getMaxTC();
		long packetTC = pcursor.getLastAudioTC();
		long lastCurrentSample = currentSample;
		
		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (pcursor.isBreakLoop())
					{
						break;
					}
					
					boolean sendBasicHeaders = pcursor.isSendAbsAudioTC();
					
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 117 + 84) + bitstream.framesize + Base64.endsWith("", -14 - 40));
							bitrateErrorSent = true;
						}
						
						break;
					}
					
					int headerStreamId = amfObj.getId();
					int src = this.stream.getSrc();
					int packetType = 8; // audio
					int packetSize = bitstream.framesize + 5; // flags byte + 4 byte sync header + frame data
					
					sendBasicHeaders |= amfObj.isNew();
					amfObj.setNew(false);
	
					long timecode = 0;
					if (pcursor.isSendAbsAudioTC())
					{
						pcursor.setSendAbsAudioTC(false);
						timecode = sample2TC(lastCurrentSample) + pcursor.getStartTCOffset();
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
					{
						timecode = sample2TC(lastCurrentSample) - packetTC;
					}
					
					packetTC += timecode;
					lastCurrentSample += samplesPerFrame;
					
					pcursor.setLastAudioTC(packetTC);
					pcursor.incAudioPacketCount();
					pcursor.setLastTC(packetTC);
					currentSample = lastCurrentSample;
	
					pwresults.setLastTC(packetTC);
					pwresults.incAudioPackets();
					audioPacketsWritten++;
					
					int chunk_Size = 1;
					
					if (muted)
						timecode = 0;
							
					workBuffer[0] = (byte) (headerStreamId&0xFF);
					if (sendBasicHeaders || (amfObj.getSrc() != src))
					{
						workBuffer[8] = (byte) (src&0xFF);
						workBuffer[9] = (byte) ((src>>8)&0xFF);
						workBuffer[10] = (byte) ((src>>16)&0xFF);
						workBuffer[11] = (byte) ((src>>24)&0xFF);
						amfObj.setSrc(src);
						chunk_Size += 4;
						sendBasicHeaders = true;
					}
					
					// size and type are always sent
					workBuffer[4] = (byte) ((packetSize >> 16)&0xFF);
					workBuffer[5] = (byte) ((packetSize >> 8)&0xFF);
					workBuffer[6] = (byte) (packetSize&0xFF);
					workBuffer[7] = (byte) (packetType&0xFF);
					amfObj.setSize(packetSize);
					amfObj.setType(packetType);
					chunk_Size += 4;
	
					boolean sendTimeCodeByte = false;
					
					// the timecode is always sent; large values go into an extended timestamp
					if (timecode >= 0x00FFFFFF)
					{
						sendTimeCodeByte = true;
						
						workBuffer[1] = (byte) 0xFF;
						workBuffer[2] = (byte) 0xFF;
						workBuffer[3] = (byte) 0xFF;
					}
					else
					{
						workBuffer[1] = (byte) ((timecode >> 16)&0xFF);
						workBuffer[2] = (byte) ((timecode >> 8)&0xFF);
						workBuffer[3] = (byte) (timecode&0xFF);
					}
					amfObj.setTimecode(timecode);
					chunk_Size += 3;
					
					if (AMFObj.AMFDEBUGHEADERSIZE)
					{
						String str = Base64.endsWith("", 54 - 7) + chunk_Size;		
	
						if (chunk_Size <= 4)
							WMSLoggerFactory.getLogger(null).error(str);
						else
							WMSLoggerFactory.getLogger(null).info(str);
					}
					
					if(headerStreamId >= 64)
					{
						byte bh[] = new byte[2];
						
						switch(chunk_Size)
						{
						case 1:
							bh[0] = (byte)0xC0;
							break;
						case 4:
							bh[0] = (byte)0x80;
							break;
						case 8:
							bh[0] = (byte)0x40;
							break;
						case 12:
							bh[0] = (byte)0x00;
							break;
						}
						
						bh[1] = (byte) ((headerStreamId-64)&0xFF);
	
						outStream.write(bh,0,2);
						outStream.write(workBuffer,1,chunk_Size-1);
						
						totalSize += chunk_Size + 1;
					}
					else
					{
						switch(chunk_Size)
						{
						case 1:
							workBuffer[0] |= (byte)0xC0;
							break;
						case 4:
							workBuffer[0] |= (byte)0x80;
							break;
						case 8:
							workBuffer[0] |= (byte)0x40;
							break;
						}
						
						outStream.write(workBuffer,0,chunk_Size);
						
						totalSize += chunk_Size;
					}
					
					if (sendTimeCodeByte)
					{
						workBuffer[0] = (byte) ((timecode >> 24)&0xFF);
						workBuffer[1] = (byte) ((timecode >> 16)&0xFF);
						workBuffer[2] = (byte) ((timecode >> 8)&0xFF);
						workBuffer[3] = (byte) (timecode&0xFF);
						
						outStream.write(workBuffer,0,4);
						totalSize += 4;
					}
	
					header.getSyncHeader(syncHeader);
					outStream.write(packetHeader,0,1);
					totalSize += 1;
					outStream.write(syncHeader, 0, 4);
					totalSize += 4;
					counters[1]++;

					if (packetSize > 0)
					{
						int bufferPos = 5; // the first chunk already holds the flags byte and the sync header
						int curPos = 0;
						int fullPacketSize = bitstream.framesize;
						
						do
						{
							if (bufferPos == 0)
							{
								if(headerStreamId >= 64)
								{
									workBuffer[0] = (byte)0xC0;
									workBuffer[1] = (byte) ((headerStreamId-64) & 0xFF);
									outStream.write(workBuffer,0,2);
									totalSize += 2;
								}
								else
								{
									workBuffer[0] = (byte)(0xFF & headerStreamId);
									workBuffer[0] |= (byte)0xC0;
									outStream.write(workBuffer,0,1);
									totalSize += 1;
								}
								
								if (sendTimeCodeByte)
								{
									workBuffer[0] = (byte) ((timecode >> 24)&0xFF);
									workBuffer[1] = (byte) ((timecode >> 16)&0xFF);
									workBuffer[2] = (byte) ((timecode >> 8)&0xFF);
									workBuffer[3] = (byte) (timecode&0xFF);
									outStream.write(workBuffer,0,4);
									totalSize += 4;
								}
							}
							
							int packetLen = pcursor.getWriteControl().getChunkSize();
							packetLen -= bufferPos;
							packetLen = (packetLen > (fullPacketSize-curPos))?(fullPacketSize-curPos):packetLen;
							try
							{
								outStream.write(bitstream.frame_bytes, curPos, packetLen);
								totalSize += packetLen;
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(-44 - 58, "")+curPos+""+packetLen+FileChunk.lastIndexOf(51 * 3, "")+e.toString());
							}
							
							curPos += packetLen;
							bufferPos = 0; // later chunks start with a continuation header
						}
						while (curPos != fullPacketSize);
					
					}
					
					bitstream.closeFrame();
					
					if (maxFrameTC == 0)
					{
						if (audioPacketsWritten > 0)
							break;
					}
					else 
					{
						if (packetTC >= maxFrameTC)
							break;
					}
				}
			}
			
			if (header == null)
				pwresults.setHitEnd(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.lastIndexOf(340 / 86, "") + e.toString());
			e.printStackTrace();
		}
		pwresults.setTotalSize(totalSize);
		counters[0] += totalSize;

		return totalSize;
	}

	/**
	 * 	Returns the duration of the file (Media Stream)
	 */
	public long getDuration() 
	{
		long val = 0;
		if (duration >= 0)
			return duration;
		
		boolean vbrfile = false;
		int freq = 0;
		long streamSize = 0;
		int samps = 0;
		long dur = 0;
		Header h = null;
		Bitstream bs = null;
		
		IRandomAccessReader tmpFileStream = null; // separate reader so the playback reader keeps its position
		
		try
		{
			// Create read manager
			tmpFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			tmpFileStream.open();
			
			bs = new Bitstream(tmpFileStream);
			h = bs.readFrame();
			if (h != null)
			{
				freq = h.frequency();
				samps = h.samples_per_frame(); 
				long hpos = bs.header_pos();
				long tpos = bs.tail_size();
				streamSize = tmpFileStream.length() - hpos - tpos;
				vbrfile = h.vbr();

				int mf = h.max_number_of_frames((int) streamSize);
				if (freq > 0)
					dur = Math.round((1000.0 * samps * (mf)) / (double) freq);
				else
					dur = 0;
				bs.closeFrame();
			}
			
			bs.close();
			tmpFileStream.close();
			val = dur;
		}
		catch (Exception e)
		{
		}

		
		if (calculateMoreAccurateFrameSize && !vbrfile)
		{
			try
			{
				bs.rewind();

				long lastFP = -1;
				int totalSize = 0;
				int packetCount = 0;

				while (true)
				{
					if (lastFP > 0)
					{
						totalSize += (int) (tmpFileStream.getFilePointer() - lastFP);
						packetCount++;
						if (packetCount > calculateMoreAccurateFrameWindow)
							break;
					}
					lastFP = tmpFileStream.getFilePointer();

					h = bs.readFrame();
					if (h != null)
					{
						bs.closeFrame();
					}
					else
					{
						break;
					}
				}
				
				if (packetCount>0)
				{
					double avgSize = (double) totalSize / (double)packetCount;
					
					if (avgSize > 0)
					{
						long fm = (int) Math.round((double)streamSize / avgSize);
	
						if (freq > 0)
							dur = Math.round((1000.0 * samps * (fm)) / (double) freq);
						val = dur;
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		try
		{
			if (tmpFileStream != null)
				tmpFileStream.close();
		}
		catch(Exception e)
		{
		}
		tmpFileStream = null;
		
		return val;
	}

	/**
	 * 	Returns the length of media stream, which primarily is the length of file.
	 */
	public long getLength() 
	{
		return fileStream!=null?fileStream.length():0;
	}

	public String getPath() 
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	/**
	 * Not used by this reader; always returns 0.
	 */
	public 	int sendZeroLengthPacket(int streamOffset, int packetSize, boolean isAudioPacket, IMediaStream stream, OutputStream outStream,
			AMFObj amfObj, PlaylistCursor pcursor, PlaylistWriteControl pwcontrol, PlaylistReaderWriteResults pwresults, long[] counters, boolean firstAudioPacket)
	{
		return 0;
	}

	public int writePackets(List<AMFPacket> packets, PlaylistCursor pcursor, PlaylistWriteControl pwcontrol, PlaylistReaderWriteResults pwresults, long[] counters, FastPlaySettings fps)
	{
		int packetSize = 0;
		Header header = null;
		if (justID3Tags)
		{
			pwresults.setHitEnd(true);
			return packetSize;
		}
		if (duration <= 0)
		{
			pwresults.setHitEnd(true);
			return packetSize;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				pwresults.setHitEnd(true);
				return packetSize;
			}
		}
		
		int audioPacketsWritten = 0;
		
		long maxFrameTC = pwcontrol.getMaxTC();
		long packetTC = pcursor.getLastAudioTC();
		long lastCurrentSample = currentSample;
		
		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (pcursor.isBreakLoop())
					{
						break;
					}
					
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 563 / 170) + bitstream.framesize + Base64.endsWith("", -64 - -17));
							bitrateErrorSent = true;
						}
						
						break;
					}
					
					long timecode = 0;
					if (pcursor.isSendAbsAudioTC())
					{
						pcursor.setSendAbsAudioTC(false);
						timecode = sample2TC(lastCurrentSample) + pcursor.getStartTCOffset();
						if (timecode < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
					{
						timecode = sample2TC(lastCurrentSample) - packetTC;
					}
					
					packetTC += timecode;
					lastCurrentSample += samplesPerFrame;
					
					pcursor.setLastAudioTC(packetTC);
					pcursor.incAudioPacketCount();
					pcursor.setLastTC(packetTC);
					currentSample = lastCurrentSample;
	
					pwresults.setLastTC(packetTC);
					pwresults.incAudioPackets();
					audioPacketsWritten++;
					
					AMFPacket amfPacket = createPacket(header);
					amfPacket.setAbsTimecode(packetTC);
					packets.add(amfPacket);
					
					// close out the packet
					int framePacketSize = amfPacket.getSize();
					packetSize += framePacketSize;
					counters[1]++;
					
					bitstream.closeFrame();
					
					if (maxFrameTC == 0)
					{
						if (audioPacketsWritten > 0)
							break;
					}
					else 
					{
						if (packetTC >= maxFrameTC)
							break;
					}
				}
			}
			
			if (header == null)
				pwresults.setHitEnd(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 701 / 218) + e.toString());
			e.printStackTrace();
		}
		pwresults.setTotalSize(packetSize);
		counters[0] += packetSize;

		return packetSize;
	}

	protected AMFPacket createPacket(Header header)
	{
		// audio packet: flags byte, 4 byte sync header, frame data
		AMFPacket audioPacket = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		try
		{
			audioPacket.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			audioPacket.addDataEx(syncHeader, 0, 1, 4);
			audioPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", -24 - 36) + e.toString());
			e.printStackTrace();
		}
		
		return audioPacket;
	}
	
}
