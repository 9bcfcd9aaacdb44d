/*
 * Reads a media file parsed into moov, trak and stbl atoms and turns its audio, video and data
 * samples into stream packets. open() parses the container through a meta reader, builds an
 * H264Cursor over the selected video, audio and data tracks, and serializes a metadata list. The
 * write methods walk that cursor under the shared lock, rewrite timecodes against the
 * PlaylistCursor, and insert codec config packets whenever the sample description changes. Output
 * goes either as chunked headers and payload pieces to an OutputStream or as AMFPacket objects.
 * Sample bytes come from read-ahead requests run on the stream's IO scheduler, with a current and
 * a prefetched next request, so init must come before open and open before any seek or write call.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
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
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * The reader is also its own default handler for turning text data samples into AMF, through
 * dataDataToAMFHandler.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF {
	protected MediaReaderItem mediaReaderItem = null;

	protected IMediaStream stream = null;
	/**
	 * Replaced in init by the stream when one is given, so the write loops lock the same monitor
	 * as the stream; this default object only guards a reader built without a stream.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.endsWith("", 30 - 6);
	protected String mediaReaderExt = FileChunk.lastIndexOf(29 * 21, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.endsWith("", 106 + 19);

	protected QTMediaContainer container = null;
	protected H264Cursor cursor = null;

	/**
	 * A second cursor that moves ahead of the playback cursor while collecting read-ahead samples,
	 * so prefetching never shifts the playback position.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the request being consumed and nextReadAhead the one already started; used
	 * requests go back into readAheadCache only when cacheReadAhead is set.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	protected boolean cacheReadAhead = false;
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Each read-ahead request gathers samples until their total passes this many bytes (65536 by
	 * default); the trigger defaults to half, 32768.
	 */
	protected int readAheadSize = 64 * 1024;
	protected int readAheadTrigger = readAheadSize / 2;

	/**
	 * Handed to the parse context in open to size the buffers used when reading the index.
	 */
	protected int indexBufferSize = 16384;
	/**
	 * When true, the main width and height metadata use the display size; otherwise they use the
	 * frame size.
	 */
	protected boolean useDisplaySize = true;

	/**
	 * Two readers on the same file: the meta reader serves parsing and may be released after open,
	 * the video reader serves every sample read.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;

	protected List metaData = null;
	/**
	 * Milliseconds, -1 until readMetadata runs; getDuration parses the file again while it is
	 * still negative.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;

	/**
	 * Shared scratch buffer for header bytes and the five extra video bytes; header bytes reach
	 * index 11, so it has to hold at least 12 bytes.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Slot 0 holds the sample type, 1 the payload size, 2 the timecode and 3 the first payload
	 * byte; the write methods refill it for each sample.
	 */
	protected int chunkHeaderValues[] = null;

	/**
	 * startPlayback sets all three; writeGeneratedKeyFrame reads doSendEnhanceSeek once and clears
	 * it.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;

	/**
	 * Holds back repeated open warnings until an open succeeds again.
	 */
	protected boolean errorReported = false;
	/**
	 * First audio byte and the number of bytes placed before audio data; readMetadata may switch
	 * them to 0x2F with one extra byte.
	 */
	protected int audioType = 175;
	protected int audioExtraSize = 2; // AACE

	protected String randomAccessReaderClass = FileChunk.lastIndexOf(69 - 20, "");
	protected IApplicationInstance appInstance = null;
	protected int videoCodec = 7;
	protected int audioCodec = 10;

	/**
	 * Passed to the parse context so a track kind can be left unparsed.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;

	/**
	 * Index among the tracks of each kind, used when fetching tracks from the moov atom.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;

	protected String trackDataCharSet = Base64.endsWith("", 116 - 76);
	/**
	 * Sample index of the data sample whose contents were merged into the metadata, or -1; the
	 * write loops skip that sample so it is not sent again.
	 */
	protected long onMetadataSample = -1;
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	/**
	 * Allocates the five-slot header array reused by every write call.
	 */
	public MediaReaderH264() {
		super();
		chunkHeaderValues = new int[5];
	}

	/**
	 * Reads optional overrides; the trigger is recomputed as half the new size before its own
	 * property is read, so a size of 131072 without a trigger setting gives a trigger of 65536.
	 * Values take effect at the next open or read-ahead.
	 */
	public void setProperties(WMSProperties properties) {
		this.readAheadSize = properties.getPropertyInt(Base64.endsWith("", 126 - 2), readAheadSize);
		this.readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(FileChunk.lastIndexOf(439 / 70, ""), readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(FileChunk.lastIndexOf(807 / 175, ""), indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(FileChunk.lastIndexOf(56 - -54, ""), cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(FileChunk.lastIndexOf(57 * 53, ""), randomAccessReaderClass);
		useDisplaySize = properties.getPropertyBoolean(FileChunk.lastIndexOf(45 * 27, ""), useDisplaySize);
		// The four values are logged only when debug logging is enabled, avoiding the string
		// building otherwise.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith("", 941 / 147)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.lastIndexOf(-53 - -64, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.lastIndexOf(916 / 140, "")+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.lastIndexOf(938 / 171, "")+randomAccessReaderClass);
		}
	}

	/**
	 * init reads the file extension from this item, so it has to be set before init.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderPrefix, String basePath, String mediaName) {
		this.appInstance = appInstance;
		this.stream = stream;
		// A non-null stream becomes the lock, tying the write loops to the stream's own
		// synchronization.
		this.lock = stream!=null?stream:this.lock;
		// The type is lower-cased once and then copied into the extension field.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		// Two independent readers on the same path, so parsing and sample reads keep separate file
		// positions.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		// Lets the application instance react once both readers exist, before any open.
		this.appInstance.notifyMediaReaderInit(this, stream);
	}

	public void open(String baseType, String mediaName) {
		// Opening runs under the lock so no write loop sees a half-built container or cursor.
		synchronized(lock) {
			if (metaFileStream == null) // released by an earlier open once the index needed it no more
				metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, this.mediaName, mediaExtension, stream);
			// Reopening first calls close, which drops the container, cursor and counters and
			// notifies the application.
			if (metaFileStream.isOpen())
				this.close();

			// Both readers are opened together; a failure is logged once and leaves the meta
			// reader closed, so parsing below is skipped.
			try {
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			}
			catch(Exception e) {
				if (!errorReported) {
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.lastIndexOf(833 / 201, "")+e.toString(), null, Base64.endsWith("", 16+61), "", 404, this.mediaName);
				}
				errorReported = true;
			}

			if (metaFileStream != null && metaFileStream.isOpen()) {
				try {
					length = metaFileStream.length();

					// The context carries the client id, index buffer size and which tracks to
					// parse into QTUtils.
					QTParseContext parseContext = new QTParseContext();
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(this.indexBufferSize);
					parseContext.setParseAudioTrack(openAudioTrack);
					parseContext.setParseVideoTrack(openVideoTrack);
					
					// Parses the whole file; a null result means no usable container and is
					// reported below.
					container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), parseContext);
					if (container != null) {
						
						// Listeners hear of the open before the cursor and metadata exist.
						appInstance.notifyMediaReaderOpen(this, stream);
						
						// Any of the three tracks may be absent; the cursor is built over whatever
						// the moov atom returns for the selected indexes.
						QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
						cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 2);
						if (cursor != null) {
							// Sample counts are kept so writePackets can recognize the last video
							// sample.
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}

						// Needs the cursor and the open video reader, so it has to follow cursor
						// creation.
						readMetadata();
				
						appInstance.notifyMediaReaderExtractMetaData(this, stream);
						
						// When the context reports no remaining index references the meta reader
						// is closed and nulled; the next open recreates it.
						if (parseContext.getIndexRefCount()<=0) {
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					// A missing container is warned about once, and isOpen stays false.
					if (container == null) {
						if (!errorReported) {
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.endsWith("", 920 / 229), null, Base64.endsWith("", 483 / 129), "", 500, this.mediaName);
						}
						errorReported = true;
					}

				}
				catch(Exception e) {
					if (!errorReported) {
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.endsWith("", 347 / 80)+e.toString(), null, FileChunk.lastIndexOf(350 / 96, ""), "", 404, this.mediaName);
					}
					errorReported = true;
					container = null;
				}
			}
		}
	}

	/**
	 * Open means only that a container was parsed; a failed open leaves this false.
	 */
	public boolean isOpen() {
		return container != null;
	}

	/**
	 * Releases both readers and the cursor and restores the unknown-value defaults, so duration
	 * and sample counts read -1 until the next open.
	 */
	public void close() {
		container = null;

		try {
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch(Exception e) {
			// A failing close is logged; the resets below run anyway.
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith("", 100+41)+e.toString());
		}
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;	
		onMetadataSample = -1;
		
		// Needs appInstance, so close may only run after init.
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds metaData as one serialized list of a name string followed by a mixed array; keys from
	 * an embedded data sample at time zero come first and can be overwritten by the track values
	 * added after them.
	 */
	protected void readMetadata() {

		if (container == null) {
			metaData = null;
			return;
		}

		metaData = new ArrayList();
		AMFDataMixedArray amfData = new AMFDataMixedArray();

		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
		// The sample table is fetched only for tracks that exist, so the null checks further down
		// decide which keys are added.
		QTAtomstbl videoStbl = videoTrack==null?null:videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrack==null?null:audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		if (cursor != null && cursor.getDataSampleCount()>0) {
			// Scanning moves the shared playback cursor, so its position is saved here and
			// restored after the loop.
			IMediaReaderStreamPosition streamPos = this.getStreamPosition();

			// look for metadata in the first data samples at time zero
			for(int i=0; i<10; i++) {
				int type = this.cursor.getCurrentType();
				if (cursor.getTimeMillis()>0)
					break;
				// Only types 0x12 and 0x0f are read as possible metadata; other types fall through
				// to the next sample.
				switch(type) {
				case 0x12:
				case 0x0f:
				{
					try {
						long fpos = cursor.getFileLoc();
						long size = cursor.getSize();
						if (size>0) {

							// The sample is read straight from the video reader at its file
							// offset; a short read leaves it unparsed.
							byte databuf[] = new byte[(int)size];
							videoFileStream.seek(fpos);

							if (videoFileStream.read(databuf, 0, (int)size) == size) {
								AMFDataList dataList = new AMFDataList(databuf);
								if (dataList != null && dataList.size()>1) {
									// A leading string equal to a fixed value is removed so the
									// next check sees the following string at index 0.
									if (dataList.get(0).getType()==2) {
										String datastr = dataList.getString(0);
										if (datastr.equals(Base64.endsWith("", 446 / 148)))
											dataList.remove(0);
									}

									if (dataList.size()>1 && dataList.get(0).getType()==2) {
										String datastr = dataList.getString(0);
										// Only an object (type 3) or mixed array (type 8) after
										// the matching name is merged; every key is copied into
										// the result.
										if (datastr.equalsIgnoreCase(Base64.endsWith("", 51*21))) {
											int dataType = dataList.get(1).getType();
											if (dataType==3 || dataType==8) {
												if (dataType==3) {
													AMFDataObj obj = (AMFDataObj)dataList.get(1);
													Iterator<String> keys = obj.getKeys().iterator();
													while(keys.hasNext()) {
														String key = keys.next();
														amfData.put(key, obj.get(key));
													}
												}
												else if (dataType==8) {
													AMFDataMixedArray dataMArray = (AMFDataMixedArray)dataList.get(1);
													Iterator<String> keys = dataMArray.getKeys().iterator();
													while(keys.hasNext()) {
														String key = keys.next();
														amfData.put(key, dataMArray.get(key));
													}
												}

												// Remembering the sample lets the write loops skip
												// it later.
												onMetadataSample = this.cursor.getSample();
											}
										}
									} 
								} 
							} 
						} 
					} catch (Exception e) {}

				} 
				// This break only leaves the switch; the checks below decide whether the loop
				// ends.
				break;
				} 
				if (onMetadataSample>=0)
					break;
				this.cursor.moveNextSample();
				if (this.cursor.isAtEnd())
					break;
			}

			// Restores the audio, video and data samples saved before the scan.
			this.setStreamPosition(streamPos);
		}

		// One entry per track with timescale, duration, a fixed string and the list of sample
		// description types from its stbl.
		AMFDataArray trakAMFData = new AMFDataArray();

		int trakCount = moovAtom.getTrakCount();
		for(int index=0; index<trakCount; index++) {
			QTAtomtrak trak = moovAtom.getTrak(index);
			if (trak != null) {
				AMFDataObj trakObj = new AMFDataObj();
				trakObj.put(FileChunk.lastIndexOf(41 * 7, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
				trakObj.put(FileChunk.lastIndexOf(1093 / 187, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));
				trakObj.put(FileChunk.lastIndexOf(43 - -62, ""), new AMFDataItem(Base64.endsWith("", 4 - -4)));

				AMFDataArray stsdObjList = new AMFDataArray();
				Iterator<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes().iterator();

				while(dataTypes.hasNext()) {
					AMFDataObj stsdObj = new AMFDataObj();
					String dataType = dataTypes.next();
					stsdObj.put(FileChunk.lastIndexOf(39 * 9, ""), new AMFDataItem(dataType));
					stsdObjList.add(stsdObj);
				}
				trakObj.put(FileChunk.lastIndexOf(11 - -47, ""), stsdObjList);
				trakAMFData.add(trakObj);
			}
		}
		amfData.put(Base64.endsWith("", 50 - -28), trakAMFData);

		// Audio channels and audio timescale are added only when an audio track exists.
		if (audioStbl != null) {
			amfData.put(Base64.endsWith("", 46 - 4), new AMFDataItem(audioStbl.getAudioChannels()));
			amfData.put(FileChunk.lastIndexOf(21 * 21, ""), new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
		}

		if (videoStbl != null) {
			long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
			double framerate = 0;
			if (videoStbl.getTimeToSample()!=null) {
				// Frame rate is the video timescale over the first time-to-sample delta, so a
				// 30000 timescale with a first delta of 1001 gives 29.97; later runs of the table
				// are not consulted.
				framerate = (double)videoTimescale / (long)videoStbl.getTimeToSample().get(0,QTAtomstbl.TIMETOSAMPLE_DURATION);
			}
			amfData.put(Base64.endsWith("", 6 - 41), new AMFDataItem(framerate));
		}

		// A constant 2.0 is stored under a fixed key.
		amfData.put(FileChunk.lastIndexOf(2 - 28, ""), new AMFDataItem(2.0));

		if (videoStbl != null) {
			 // Level and profile come from the avcC data and are skipped when the track has none.
			 AVCCData avccData = videoStbl.getAVCCData();
			 if (avccData != null) {
				 amfData.put(FileChunk.lastIndexOf(35 + 47, ""), new AMFDataItem(avccData.getAvcLevel()));
				 amfData.put(FileChunk.lastIndexOf(47 - 50, ""), new AMFDataItem(avccData.getAvcProfile()));
			 }
		}

		// Each codec key takes the first sample description type of its track.
		if (audioStbl != null)
			amfData.put(Base64.endsWith("", 98+106), new AMFDataItem(audioStbl.getDataTypes().get(0)));

		if (videoStbl != null)
			amfData.put(FileChunk.lastIndexOf(71-3, ""), new AMFDataItem(videoStbl.getDataTypes().get(0)));

		if (videoStbl != null) {
			// The main width and height keys follow useDisplaySize; frame and display sizes are
			// also stored below under their own keys either way.
			if (useDisplaySize) {
				amfData.put(Base64.endsWith("", 5*41), new AMFDataItem(videoStbl.getDisplayWidth()));
				amfData.put(Base64.endsWith("", 15*59), new AMFDataItem(videoStbl.getDisplayHeight()));
			}
			else {
				amfData.put(FileChunk.lastIndexOf(420 / 111, ""), new AMFDataItem(videoStbl.getFrameWidth()));
				amfData.put(Base64.endsWith("", 27*21), new AMFDataItem(videoStbl.getFrameHeight()));
			}

			amfData.put(FileChunk.lastIndexOf(855 / 146, ""), new AMFDataItem(videoStbl.getFrameWidth()));
			amfData.put(FileChunk.lastIndexOf(1471/223, ""), new AMFDataItem(videoStbl.getFrameHeight()));

			amfData.put(Base64.endsWith("", 23*61), new AMFDataItem(videoStbl.getDisplayWidth()));
			amfData.put(FileChunk.lastIndexOf(1+32, ""), new AMFDataItem(videoStbl.getDisplayHeight()));

			// The stbl frame rate is added only when positive.
			double frameRate = videoStbl.getFrameRate();
			if (frameRate>0)
				amfData.put(FileChunk.lastIndexOf(41 + 11, ""), new AMFDataItem(frameRate));
		}
		
		// Offset of the moov atom plus 8, past its size and type fields.
		amfData.put(FileChunk.lastIndexOf(47 * 25, ""), new AMFDataItem(this.container.getMoovAtom().getOffset()+8));

		// Duration is the longer of the two tracks: audio 441000 over 44100 gives 10 s, video
		// 300300 over 30000 gives 10.01 s, so duration becomes 10010 ms.
		double atrackSeconds = 0;
		if (audioTrack != null) {
			long audioTimescale = audioTrack.getMdiaAtom().getTimescale();
			long atrackDuration = audioTrack.getMdiaAtom().getDuration();
			atrackSeconds = (double)atrackDuration / audioTimescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.lastIndexOf(-52 - -14, "")+atrackSeconds+""+audioTimescale+""+atrackDuration);
		}

		double vtrackSeconds = 0;
		if (videoTrack != null) {
			long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
			long vtrackDuration = videoTrack.getMdiaAtom().getDuration();
			vtrackSeconds = (double)vtrackDuration / videoTimescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.lastIndexOf(5*51, "")+vtrackSeconds+""+videoTimescale+""+vtrackDuration);
		}

		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.lastIndexOf(67 + 114, "")+Math.max(atrackSeconds, vtrackSeconds));

		double durationSeconds = Math.max(atrackSeconds, vtrackSeconds);
		duration = Math.round(durationSeconds * 1000);
		amfData.put(FileChunk.lastIndexOf(45 + 96, ""), new AMFDataItem(durationSeconds));

		AMFDataList metadataObj = new AMFDataList();
		metadataObj.add(new AMFDataItem(FileChunk.lastIndexOf(43*5, "")));
		metadataObj.add(amfData);

		// Serialized once here; getMetadata hands out this buffer list.
		byte metadataBytes[] = metadataObj.serialize();
		metaData.add(ByteBuffer.wrap(metadataBytes));

		// If the audio track lists one fixed data type, or lists another fixed type without ES
		// config bytes, audio headers switch to first byte 0x2F with one extra byte, and the codec
		// id becomes 2.
		if (audioStbl != null) {
			List dataTypes = audioStbl.getDataTypes();
			byte[] esSpecData = getAudioCodecConfig(0);
			if (dataTypes.contains(Base64.endsWith("", 97+38) ) || (dataTypes.contains(FileChunk.lastIndexOf(9*13, "")) && esSpecData==null)) {
				audioType=0x2F;
				audioExtraSize=1;
				audioCodec=2;
			}
		}
	}

	/**
	 * Returns the cached value when open succeeded; otherwise parses the file with a throwaway
	 * reader and takes the longer track, without caching the result.
	 */
	public long getDuration() {
		if (duration>=0)
			return duration;

		double durationSeconds = 0;

		IRandomAccessReader fileStream = null;
		try {
			fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fileStream.open();
			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			// No index buffer size or track flags are set on this context; only the client id.
			QTMediaContainer container = QTUtils.parseQTMediaContainer(fileStream, fileStream.length(), parseContext);

			QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);

			double atrackSeconds = 0;
			if (audioTrack != null) {
				long audioTimescale = audioTrack.getMdiaAtom().getTimescale();
				long atrackDuration = audioTrack.getMdiaAtom().getDuration();
				atrackSeconds = (double)atrackDuration / audioTimescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.endsWith("", 669 / 109)+atrackSeconds+""+audioTimescale+""+atrackDuration);
			}

			double vtrackSeconds = 0;
			if (videoTrack != null) {
				long videoTimescale = videoTrack.getMdiaAtom().getTimescale();
				long vtrackDuration = videoTrack.getMdiaAtom().getDuration();
				vtrackSeconds = (double)vtrackDuration / videoTimescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.lastIndexOf(48 - 55, "")+vtrackSeconds+""+videoTimescale+""+vtrackDuration);
			}

			durationSeconds = Math.max(atrackSeconds, vtrackSeconds);

		}
		catch(Exception e) {}

		// The temporary reader is closed whether or not parsing worked.
		if (fileStream != null) {
			try {
				fileStream.close();
			}
			catch(Exception e) {}
		}

		return Math.round(durationSeconds*1000);
	}

	/**
	 * A snapshot of the three sample indexes; the data index is -1 once data is exhausted, which
	 * setStreamPosition turns back into the at-end state.
	 */
	public IMediaReaderStreamPosition getStreamPosition() {
		if (container == null)
			return new H264StreamPosition();
		else
			return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd()?-1:cursor.getDataSample());
	}

	/**
	 * Takes only H264StreamPosition values; a negative audio or video index leaves that track
	 * where it is, while a negative data index marks data at end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos) {
		if (container == null)
			return;

		H264StreamPosition fPosition = (H264StreamPosition)streamPos;
		long asample = fPosition.getAudioSample();
		long vsample = fPosition.getVideoSample();
		long dsample = fPosition.getDataSample();

		if ( asample>=0 )
			cursor.setAudioSample( asample );
		if ( vsample>=0 )
			cursor.setVideoSample( vsample );
		if ( dsample>=0 )
			cursor.setDataSample( dsample );
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Reports the video reader's length live rather than the length field cached by open.
	 */
	public long getLength() {
		return videoFileStream!=null?videoFileStream.length():0;
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	public List getMetadata() {
		return metaData;
	}

	public String getPath() {
		return basePath;
	}

	/**
	 * Puts all three tracks back at sample 0; does nothing when closed.
	 */
	public void rewind() {
		if (container == null)
			return;

		cursor.setAudioSample( 0 );
		cursor.setVideoSample( 0 );
		cursor.setDataSample( 0 );			
	}

	public PlaylistSeekResult seek(long offsetMillis, int seekMode) {
		// Negative offsets are clamped to zero before seeking.
		if (offsetMillis<=0)
			offsetMillis = 0;

		return internalSeek(offsetMillis, seekMode);
	}


	/**
	 * Maps a time in milliseconds to audio, video and data samples, and, when a key frame is
	 * found, to a second position aligned on that key frame's time.
	 */
	protected PlaylistSeekResult internalSeek(long offsetMillis, int seekMode) {
		PlaylistSeekResult result = new PlaylistSeekResult(offsetMillis);
		if (container == null)
			return result;

		long aTargetSample = -1;
		long vKeySample = -1;
		long vTargetSample = -1;
		long dTargetSample = -1;


		if (this.cursor.containsAudio()) {
			// Each track converts milliseconds to its own timecode before finding the sample.
			long tc = cursor.audioTimeMillisToTimecode(offsetMillis);
			aTargetSample = cursor.audioTimecodeToSample(tc);
		}

		if (this.cursor.containsData()) {
			long tc = cursor.dataTimeMillisToTimecode(offsetMillis);
			dTargetSample = cursor.dataTimecodeToSample(tc);
			// The sample found for the time may start before it, so up to ten later samples are
			// tried; with data at 0, 400 and 800 ms and a target of 500, sample 400 is replaced by
			// 800. Running out of samples gives -1.
			if (dTargetSample >=0) {            		
				for(int i=0; i<10; i++) {
					long stc = this.cursor.dataSampleToTimecode(dTargetSample);
					double stcMillis = this.cursor.dataTimecodeToTimeMillis(stc);            		
					if (stcMillis>=offsetMillis)
						break;
					if (this.cursor.getDataSampleValid(dTargetSample+1)) {
						dTargetSample++;
					}
					else {
						dTargetSample = -1;
						break;
					}
				}
			}
		}

		if (this.cursor.containsVideo()) {
			long tc = cursor.videoTimeMillisToTimecode(offsetMillis);
			vTargetSample = cursor.videoTimecodeToSample(tc);

			// Modes 1, 2 and 3 pass unchanged to videoFindKeySample; any other mode leaves
			// vKeySample at -1, so no key-frame position is built.
			switch( seekMode ) {
			case 1:
				vKeySample = this.cursor.videoFindKeySample(vTargetSample, 1);
				break;
			case 2: 
				vKeySample = this.cursor.videoFindKeySample(vTargetSample, 2);
				break;
			case 3: 
				vKeySample = this.cursor.videoFindKeySample(vTargetSample, 3);
				break;
			default: 
				break;
			}			

		}

		if (vKeySample>=0) {
			// The key frame's time becomes the target for aligning the other tracks.
			long vt = cursor.videoSampleToTimecode(vKeySample);
			long vtMillis = cursor.videoTimecodeToTimeMillis(vt);

			// Audio and data samples at the key frame time use the same data refinement as above.
			long at = cursor.audioTimeMillisToTimecode(vtMillis);
			long a = cursor.audioTimecodeToSample(at);

			long dt = cursor.dataTimeMillisToTimecode(vtMillis);
			long d = cursor.dataTimecodeToSample(dt);
			if (d >=0) {            		
				for(int i=0; i<10; i++) {
					long stc = this.cursor.dataSampleToTimecode(d);
					double stcMillis = this.cursor.dataTimecodeToTimeMillis(stc);            		
					if (stcMillis>=vtMillis)
						break;
					if (this.cursor.getDataSampleValid(d+1)) {
						d++;
					}
					else {
						d = -1;
						break;
					}
				}
			}

			// move the audio sample forward so it does not start before the video key frame
			long at2 = this.cursor.audioSampleToTimecode(a);
			long at2Millis = this.cursor.audioTimecodeToTimeMillis(at2);
			// Only one step forward is taken; with a key frame at 1000 ms and audio at 990 ms, the
			// next audio sample is used, and at2 is updated for the minimum below.
			if (at2Millis < vtMillis) {
				if (this.cursor.getAudioSampleValid(a+1)) {
					a++;
					at2 = this.cursor.audioSampleToTimecode(a);
				}
			}
			result.setVideoStreamPos(new H264StreamPosition(a, vKeySample, d));

			// With audio present the reported video time is the earlier of audio start and key
			// frame time.
			if (aTargetSample >= 0) 
				result.setResultVideoTimecode(Math.min(this.cursor.audioTimecodeToTimeMillis(at2), vtMillis));
			else
				result.setResultVideoTimecode(vtMillis);

			// Clears the video end flag so playback can restart after having reached the end.
			cursor.resetVideoAtEnd();
		}
		else
			result.setVideoStreamPos(new H264StreamPosition(-1L, -1L, -1L));


		// The result time is the earlier of the audio and video target times, and the end flag of
		// each track that has a target is cleared.
		long resultMillis = 0;
		if (aTargetSample >= 0 && vTargetSample >= 0) {
			long t = this.cursor.audioSampleToTimecode(aTargetSample);
			long tMillis = this.cursor.audioTimecodeToTimeMillis(t);
			t = this.cursor.videoSampleToTimecode(vTargetSample);
			long tMillis2 = this.cursor.videoTimecodeToTimeMillis(t);
			resultMillis = Math.min(tMillis, tMillis2);
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (vTargetSample >= 0) {
			long t = this.cursor.videoSampleToTimecode(vTargetSample);
			resultMillis = this.cursor.videoTimecodeToTimeMillis(t);
			cursor.resetVideoAtEnd();
			
		}
		else if (aTargetSample >= 0) {
			long t = this.cursor.audioSampleToTimecode(aTargetSample);
			resultMillis = this.cursor.audioTimecodeToTimeMillis(t);
			cursor.resetAudioAtEnd();
		}
		
		if (dTargetSample >= 0) {
			cursor.resetDataAtEnd();
		}

		// The plain target position, not the key-frame one, is the main result.
		result.setResults(new H264StreamPosition(aTargetSample, vTargetSample, dTargetSample), resultMillis, 8, 1);
		result.setResultTimecode(resultMillis);
		result.setSearchTimecode(offsetMillis);

		return result;
	}
	
	/**
	 * The buffer only grows: with 4096 bytes, a request for 8192 allocates a new 8192-byte array,
	 * while a request for 128 keeps the old one. Old contents are not copied.
	 */
	protected void checkWorkBuffer(int bufferSize) {
		boolean allocNew = false;
		if (chunkWorkBuffer == null)
			allocNew = true;
		else if (chunkWorkBuffer.length<bufferSize)
			allocNew = true;
		if (allocNew)
			chunkWorkBuffer = new byte[bufferSize];
	}

	/**
	 * Arms the flags so the next generated key frame is wrapped in enhanced-seek markers.
	 */
	public void startPlayback() {
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * True only when a client exists and its version test with an empty list returns zero or more.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream) {
		IClient client = stream.getClient();
		if (client != null) {
			if (client.testFlashVersion(new int[]{}) >= 0)
				return true;
		}	
		return false;
	}
	
	/**
	 * Prefers the description stored with the read-ahead packet; that lookup can block on reading
	 * and start prefetching, and the cursor is used only when no packet exists.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int type) {
		long sampleDesc = 0;
		H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
		if (packet != null)
			sampleDesc = packet.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}	

	/**
	 * Writes only video samples until the cursor reaches the seek start sample (seek target 4) or
	 * one video packet has been written; other samples are passed over, but the cursor still
	 * advances.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, FastPlaySettings fastPlaySettings, boolean adjustPacketTC) {

		if (container == null)
			return 0;

		int totalSize = 0;
		int numPackets = 0;
		boolean firstPacket = true;

		// The enhanced-seek flag is consumed once so later calls do not repeat the markers.
		boolean sendEnhanceSeek = doSendEnhanceSeek; 
		doSendEnhanceSeek = false;

		long seekVideoSample = -1;
		if (pcursor.getSeekStartStreamPos() != null) {
			H264StreamPosition sp = (H264StreamPosition)pcursor.getSeekStartStreamPos();
			seekVideoSample = sp.getVideoSample();
		}
		int seekTarget = pcursor.getSeekTarget();

		// The forced timecode is read and cleared before the loop, so later writes do not reuse
		// it.
		long forceVideoTC = pcursor.getForceVideoTC();
		pcursor.setForceVideoTC(-1);
		boolean useEnhancedSeek = isEnhancedSeekCapable(stream);
		int chunkSize = pcursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		// Reads move forward through the file during this call.
		videoFileStream.setDirecton(1);

		while(true) {
			synchronized(lock) {

				if (pcursor.isBreakLoop()) {
					break;
				}

				if (this.cursor.isAtEnd()) {
					results.setHitEnd(true);
					break;
				}

				// Sample time, type and first byte are loaded into the shared header array before
				// the type is checked.
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();

				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				int packetType = chunkHeaderValues[0];

				switch( packetType ) {
				case 9:
				{
					if ( !stream.isReceiveVideo() )
						break;

					// A pending absolute timecode gives the first video packet the forced time
					// plus the start offset; every later one gets 0.
					boolean forcedVideoTCChange = pcursor.isSendAbsVideoTC(); 

					if (forcedVideoTCChange) {
						chunkHeaderValues[2] = (int)(forceVideoTC + pcursor.getStartTCOffset());
						pcursor.setSendAbsVideoTC(false);
					}
					else
						chunkHeaderValues[2] = 0;

					pcursor.setLastVideoTC(forceVideoTC);
					pcursor.incVideoPacketCount();

					if (adjustPacketTC) {
						chunkHeaderValues[2] = 0;
					}
					
					// The start marker goes out just before the first video packet, with that
					// packet's timecode and raw flag.
					if (firstPacket) {
						if (useEnhancedSeek && sendEnhanceSeek) 
							totalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], forcedVideoTCChange, stream, out, videoObj, totalStats, chunkSize);
						firstPacket = false;
					}


					// A changed description sends new config only when its bytes differ; once
					// config is written the frame follows with timecode 0 and a relative header.
					if (sampleDesc != pcursor.getVideoSampleDesc()) {
						byte codecConfig[] = getVideoCodecConfig(sampleDesc);
						boolean isSameCfg = pcursor.compareAndSetVideoCodecConfig(codecConfig);
						if (!isSameCfg) {
							int cfgSize = sendVideoTrakData(chunkHeaderValues[2], forcedVideoTCChange, stream, out, videoObj, pcursor, writeControl, results, totalStats, adjustPacketTC, codecConfig);
							if (cfgSize > 0) {
								forcedVideoTCChange = false;
								chunkHeaderValues[2] = 0;
							}
						}
						pcursor.setVideoSampleDesc(sampleDesc);
					}					

					int bytesWritten = directOutput(chunkHeaderValues, sample, forcedVideoTCChange, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, cursor, false);
					totalSize += bytesWritten;

					results.incVideoPackets();
					results.setLastTC(forceVideoTC);

					totalStats[2] += (long)bytesWritten;
					totalStats[3] += 1;

					numPackets++;
					break;
				}
				}

				this.cursor.moveNextSample();

				// With seek target 4 the loop runs until the video sample reaches the seek start;
				// otherwise it ends after the first video packet.
				if (seekTarget == 4) {
					if (this.cursor.getVideoSample()>=seekVideoSample) {
						break;
					}
				}
				else {
					if (numPackets>0) {
						break;
					}
				}
			}
		}

		// The end marker is written only when the start marker could have gone out, meaning a
		// video packet was written.
		if (!firstPacket && useEnhancedSeek && sendEnhanceSeek)
			totalSize += writeEnhancedCmd(87, 1, 0, false, stream, out, videoObj, totalStats, chunkSize);

		results.setTotalSize(totalSize);

		return totalSize;
	}
	
	/**
	 * Audio uses audioType, video uses 0x17 for key frames and 0x27 otherwise, and data types 15
	 * and 18, like any unknown type, give 0.
	 */
	public byte getFirstByte(H264Cursor cursor) {
		byte firstByte = 0;
		switch (cursor.getCurrentType()) {
		case 8:
			firstByte=(byte)audioType;
			break;
		case 9:
			firstByte=(byte) (cursor.isKeyFrame()?0x17:0x27);
		break;
		case 15:
		case 18:
			firstByte=0;
			break;
		}
		return firstByte;
	}

	/**
	 * Writes a two-byte video-type packet holding the codec id and header type, bracketed by
	 * writeControl calls when the output supports them (1 for header type 0, 2 otherwise). Nothing
	 * is written without a client.
	 */
	protected int writeEnhancedCmd(int codecID, int headerType, int timecode, boolean sendRawTimecode, IMediaStream stream, OutputStream out, AMFObj videoObj, long[] totalStats, int chunkSize) {

		int totalSize = 0;

		if (stream.getClient() == null)
			return 0;

		IFasterByteArrayWriteControl bawc = null;
		if (out instanceof IFasterByteArrayWriteControl)
			bawc = (IFasterByteArrayWriteControl)out;
		
		try {
			if (bawc != null)
				bawc.writeControl(stream.getSrc(), true, (headerType==0?1:2), null);

			int[] codecHeader = new int[5];
			codecHeader[1] = 0;
			codecHeader[2] = timecode;
			codecHeader[0] = 9;

			byte[] enhanceBuf = new byte[2];
			enhanceBuf[0] = (byte)codecID;
			enhanceBuf[1] = (byte)(0xff & headerType);

			// The size field becomes 2 to match enhanceBuf before the write.
			codecHeader[1]=2;
			int bytesWritten = directOutputBuf(codecHeader, sendRawTimecode, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, enhanceBuf);
			totalSize += bytesWritten;
			totalStats[2] += (long)bytesWritten;
			totalStats[3] += 1;

			if (bawc != null)
				bawc.writeControl(stream.getSrc(), false, (headerType==0?1:2), null);

		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.lastIndexOf(15 * 11, "")+e.toString());
		}

		return totalSize;
	}

	/**
	 * Only type 9 is handled: a five-byte key-frame packet 0x17, 1, 0, 0, 0 with no frame data is
	 * written at the given timecode. Other types write nothing and return 0.
	 */
	public int sendZeroLengthPacket(int packetType, int timecode, boolean sendRawTimecode, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, boolean adjustPacketTC) {
		int totalSize = 0;

		switch (packetType) {
		case 9:
			byte[] codecConfig = null;

			QTAtommoov moov = container.getMoovAtom();
			if (moov != null) {
				QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
				if (videoTrak != null) {
					QTAtommdia mdia = videoTrak.getMdiaAtom();
					if (mdia != null) {
						QTAtomminf minf = mdia.getMinfAtom();
						if (minf != null) {
							QTAtomstbl stbl = minf.getStblAtom();
							if (stbl != null) {
								long sampleDesc = pcursor.getVideoSampleDesc();
								// A negative stored description falls back to description 0.
								if (sampleDesc<0)
									sampleDesc=0;
								AVCCData avccStsd = stbl.getAVCCData((int)sampleDesc);
								if (avccStsd != null) {
									codecConfig = avccStsd.getAvccBytes();
								}
							}
						}
					}
				}                    	
			}

			int chunkSize = pcursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			byte[] dummyBuf = new byte[5];

			int[] videoHeader = new int[5];
			videoHeader[1] = 0;
			videoHeader[2] = timecode;
			videoHeader[0] = 9;

			dummyBuf[0] = (byte)0x17;
			dummyBuf[1] = 1;
			dummyBuf[2] = 0;
			dummyBuf[3] = 0;
			dummyBuf[4] = 0;

			videoHeader[1] = dummyBuf.length;
			int bytesWritten = directOutputBuf(videoHeader, sendRawTimecode, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, dummyBuf);
			totalSize += bytesWritten;
			totalStats[2] += (long)bytesWritten;
			totalStats[3] += 1;
			break;
		}
		return totalSize;
	}

	/**
	 * Walks moov, trak, mdia, minf and stbl; any missing link or missing avcC entry for that
	 * description gives null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc) {
		byte[] codecConfig = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null) {
			QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
			if (videoTrak != null) {
				QTAtommdia mdia = videoTrak.getMdiaAtom();
				if (mdia != null) {
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null) {
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null) {
							AVCCData avccStsd = stbl.getAVCCData((int)sampleDesc);
							if (avccStsd != null) {
								codecConfig = avccStsd.getAvccBytes();
							}
						}
					}
				}
			}                    	
		}

		return codecConfig;
	}

	/**
	 * Writes config as 0x17, 0, 0, 0, 0 followed by the avcC bytes, so 40 config bytes make a
	 * 45-byte payload. Null config writes nothing and returns 0, which callers read as keep the
	 * frame's own timecode.
	 */
	public int sendVideoTrakData(int timecode, boolean sendRawTimecode, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, boolean adjustPacketTC, byte[] codecConfig) {

		int totalSize = 0;
		boolean sendTCCP = false;
		int chunkSize = pcursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		byte[] dummyBuf = new byte[ codecConfig==null?5:(5+codecConfig.length)];

		int[] videoHeader = new int[5];
		videoHeader[1] = 0;
		videoHeader[2] = timecode;
		videoHeader[0] = 9;

		if (codecConfig != null) {
			dummyBuf[0] = (byte)0x17;
			dummyBuf[1] = 0;
			dummyBuf[2] = 0;
			dummyBuf[3] = 0;
			dummyBuf[4] = 0;
			System.arraycopy(codecConfig, 0, dummyBuf, 5, codecConfig.length);

			videoHeader[1] = codecConfig.length+5;
			// The raw flag is cleared too, so the header keeps the zero timecode instead of an
			// absolute one.
			videoHeader[2] = 0; // force a zero timecode for the codecinfo
			sendRawTimecode = false;

			int bytesWritten = 0;
			int numCycles = 1;
			if (sendTCCP)
				numCycles++;
			for(int i=0; i<numCycles; i++) {
				bytesWritten = directOutputBuf(videoHeader, sendRawTimecode, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, dummyBuf);
				totalSize += bytesWritten;
				totalStats[2] += (long)bytesWritten;
				totalStats[3] += 1;
			}
		}

		return totalSize;
	}

	/**
	 * Same walk as the video version, returning the spec data of the ES descriptor for the
	 * description index, or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc) {
		byte codecConfig[] = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null) {
			QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
			if (audioTrak != null) {
				QTAtommdia mdia = audioTrak.getMdiaAtom();
				if (mdia != null) {
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null) {
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null) {
							ESDSData esdsStsdData = stbl.getESDSData((int)sampleDesc);
							if (esdsStsdData != null) {
								codecConfig = esdsStsdData.specData;
							}
						}
					}
				}
			}
		}
		return codecConfig;
	}

	/**
	 * Writes 0xAF, 0x00 and the config bytes, so 2 config bytes make a 4-byte payload; unlike
	 * video it keeps the caller's timecode and raw flag. Null config writes nothing.
	 */
	public int sendAudioTrakData(int timecode, boolean sendRawTimecode, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, boolean adjustPacketTC, byte[] codecConfig) {

		int totalSize = 0;

		if (codecConfig != null) {

			int chunkSize = pcursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			int[] audioHeader = new int[5];
			audioHeader[1] = 0;
			audioHeader[2] = timecode;
			audioHeader[0] = 8;

			byte[] dummyBuf = new byte[2+codecConfig.length];
			dummyBuf[0] = (byte)0xAF;
			dummyBuf[1] = (byte)0x00;
			System.arraycopy(codecConfig, 0, dummyBuf, 2, codecConfig.length);

			audioHeader[1] = 2+codecConfig.length;
			int bytesWritten = directOutputBuf(audioHeader, sendRawTimecode, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, dummyBuf);

			totalSize += bytesWritten;
			// Audio bytes and packets go in totalStats slots 0 and 1; video uses 2 and 3, data 4
			// and 5, and filtered video 6 and 7.
			totalStats[0] += (long)bytesWritten;
			totalStats[1] += 1;
		}

		return totalSize;
	}

	/**
	 * Forward normal play handles null settings and direction 0; any other direction goes to the
	 * fast-play writer.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, FastPlaySettings fastPlaySettings, boolean adjustPacketTC) {
		if (container == null)
			return 0;

		if (fastPlaySettings != null) {
			if (fastPlaySettings.getDirection()==0) {
				return writePackets(stream, out, audioObj, videoObj, dataObj, pcursor, writeControl, results, totalStats, adjustPacketTC);
			}
			else
				return writePacketsFastPlay(stream, out, audioObj, videoObj, dataObj, pcursor, writeControl, results, totalStats, fastPlaySettings, adjustPacketTC);
		}
		return writePackets(stream, out, audioObj, videoObj, dataObj, pcursor, writeControl, results, totalStats, adjustPacketTC);
	}


	/**
	 * Walks samples under the lock, turning timecodes into deltas from the last one of the same
	 * kind unless an absolute time is pending. Without maxTC it stops after a video packet or once
	 * more than 20 samples are visited; with maxTC it stops at that time.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, boolean adjustPacketTC) {

		int totalSize = 0;
		boolean testVideoFrame = false;
		int numPackets = 0;
		boolean sentVideo = false;
		long timecode = 0;

		long maxTC = writeControl.getMaxTC();

		// Reads move forward through the file during this call.
		videoFileStream.setDirecton(1);

		int chunkSize = pcursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		while(true) {
			synchronized(lock) {

				if (pcursor.isBreakLoop()) {
					break;
				}

				if (this.cursor.isAtEnd()) {
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				int packetSize = 0;
				int packetType = chunkHeaderValues[0];
				// The timecode is taken as unsigned 32 bits so large values stay positive.
				timecode = chunkHeaderValues[2] & 0xffffffffL;

				// The sample at or past maxTC is not written and the cursor is not advanced, so
				// the next call starts with it.
				if (maxTC>0) {
					if (timecode>=maxTC)
						break;
				}

				switch( packetType ) {
				case 8:
				{
					// Skipped audio still advances the cursor and counts toward the 20-sample
					// limit, since numPackets counts every visited sample.
					if ( !stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter() )
						break;

					boolean wasAbsAudioTC = pcursor.isSendAbsAudioTC();

					// A pending absolute time adds the start offset; a negative result drops the
					// sample and keeps the flag set for the next one.
					if (pcursor.isSendAbsAudioTC()) {
						chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + pcursor.getStartTCOffset());
						if (chunkHeaderValues[2]<0)
							break;

						pcursor.setSendAbsAudioTC(false);
					}
					else
						chunkHeaderValues[2] = (int)((timecode- pcursor.getLastAudioTC()) & 0xffffffffL);

					// A backward step wraps to a large value that turns negative as int: last 1000
					// and current 990 give -10, and the sample is dropped.
					if ( chunkHeaderValues[2] < 0 )
						break;

					if (adjustPacketTC) {
						chunkHeaderValues[2] = 0;
					}

					// Config goes out only when the description changed and its bytes differ;
					// after it, the frame is sent with timecode 0 and a relative header.
					if (sampleDesc != pcursor.getAudioSampleDesc()) {
						byte codecConfig[] = getAudioCodecConfig(sampleDesc);
						boolean isSameCfg = pcursor.compareAndSetAudioCodecConfig(codecConfig);
						if (!isSameCfg) {
							int cfgSize = sendAudioTrakData(chunkHeaderValues[2], wasAbsAudioTC, stream, out, audioObj, pcursor, writeControl, results, totalStats, adjustPacketTC, codecConfig);
							if (cfgSize > 0) {
								wasAbsAudioTC = false;
								chunkHeaderValues[2] = 0;
							}
						}
						pcursor.setAudioSampleDesc(sampleDesc);
					}

					// The last timecode is recorded after the delta is computed so the next delta
					// measures from this sample.
					pcursor.setLastAudioTC(timecode);
					pcursor.incAudioPacketCount();

					int bytesWritten = directOutput(chunkHeaderValues, sample, wasAbsAudioTC, stream.getSrc(), out, audioObj, chunkWorkBuffer, chunkSize, cursor, false);
					totalSize += bytesWritten;

					results.incAudioPackets();

					totalStats[0] += (long)bytesWritten;
					totalStats[1] += 1;
					break;
				}
				case 9:
				{
					// Video is skipped only when the stream takes no video and the codec is not 7;
					// codec-7 streams still go through the branch.
					if ( !stream.isReceiveVideo() && videoCodec != 7 )
						break;

					// While waiting for a key frame, samples whose frame type is not 1 are
					// skipped, and the wait ends at the first one that is.
					if (pcursor.isWaitForKeyFrame()) {
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (frameType != 1)
							break;
						pcursor.setWaitForKeyFrame(false);
					}

					boolean wasAbsVideoTC = pcursor.isSendAbsVideoTC();

					// A forced time replaces both the header timecode and the recorded one;
					// without it the sample time plus start offset is used.
					if (pcursor.isSendAbsVideoTC()) {
						long forcedVideoTC = pcursor.getForceVideoTC();
						if (forcedVideoTC >= 0) {
							chunkHeaderValues[2] = (int)(forcedVideoTC + pcursor.getStartTCOffset());
							timecode = forcedVideoTC;
						}
						else
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + pcursor.getStartTCOffset());
						if (chunkHeaderValues[2]<0)
							break;
						pcursor.setForceVideoTC(-1);
						pcursor.setSendAbsVideoTC(false);
					}
					else
						chunkHeaderValues[2] = (int)((timecode & 0xffffffffL) - pcursor.getLastVideoTC() & 0xffffffffL);


					// The write control decides which frames pass; rejected ones are counted in
					// slots 6 and 7.
					testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);

					if ( chunkHeaderValues[2] >= 0 && testVideoFrame == true ) {
						if (adjustPacketTC) {
							chunkHeaderValues[2] = 0;
						}
						
						if (sampleDesc != pcursor.getVideoSampleDesc()) {
							byte codecConfig[] = getVideoCodecConfig(sampleDesc);
							boolean isSameCfg = pcursor.compareAndSetVideoCodecConfig(codecConfig);
							if (!isSameCfg) {
								int cfgSize = sendVideoTrakData(chunkHeaderValues[2], wasAbsVideoTC, stream, out, videoObj, pcursor, writeControl, results, totalStats, adjustPacketTC, codecConfig);
								if (cfgSize > 0) {
									wasAbsVideoTC = false;
									chunkHeaderValues[2] = 0;
								}
								totalSize += cfgSize;
							}
							pcursor.setVideoSampleDesc(sampleDesc);
						}

						pcursor.setLastVideoTC(timecode);
						pcursor.incVideoPacketCount();

						// AVC streams that do not receive video still get zero-length frames
						boolean packetOutput = true;
						if (!stream.isReceiveVideo() && videoCodec==7)
							packetOutput = false;

						// The skip flag gives an empty payload, but the header and the five extra
						// video bytes are still written.
						int bytesWritten = directOutput(chunkHeaderValues, sample, wasAbsVideoTC, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, cursor, !packetOutput);
						totalSize += bytesWritten;
						packetSize += bytesWritten;

						results.incVideoPackets();
						// After the final video sample a second packet with the same header and an
						// empty payload follows.
						if (videoSampleCount>0 && sample == videoSampleCount-1) {
							totalSize += directOutput(chunkHeaderValues, sample, wasAbsVideoTC, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, cursor, true);

							results.incVideoPackets();
						}

						sentVideo = true;

						totalStats[2] += (long)packetSize;
						totalStats[3] += 1;
					}
					else {
						if (!testVideoFrame) {
							totalStats[6] += (long)chunkHeaderValues[1];
							totalStats[7] += 1;
						}
					}

					break;
				}
				case 15:
				case 18:
				{
					// The data sample merged into the metadata is not sent again.
					if (onMetadataSample>=0 && sample==onMetadataSample) {
						break;
					}

					boolean wasAbsBroadcastTC = pcursor.isSendAbsBroadcastTC();

					// Data timecodes follow the audio pattern: absolute with the start offset
					// once, then 32-bit deltas from the last data timecode.
					if (pcursor.isSendAbsBroadcastTC()) {
						chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + pcursor.getStartTCOffset());
						if (chunkHeaderValues[2]<0)
							break;
						pcursor.setSendAbsBroadcastTC(false);
					}
					else
						chunkHeaderValues[2] = (int)((timecode - pcursor.getLastBroadcastTC()) & 0xffffffffL);
					pcursor.setLastBroadcastTC(timecode);
					pcursor.incDataPacketCount();

					if (adjustPacketTC) {
						chunkHeaderValues[2] = 0;
					}

					int bytesWritten = directOutput(chunkHeaderValues, sample, wasAbsBroadcastTC, stream.getSrc(), out, dataObj, chunkWorkBuffer, chunkSize, cursor, false);
					totalSize += bytesWritten;
					packetSize += bytesWritten;

					totalStats[4] += (long)packetSize;
					totalStats[5] += 1;

					break;
				}
				} 

				// Every visited sample counts and advances the cursor, whether or not it was
				// written.
				results.setLastTC(timecode);
				numPackets++;
				this.cursor.moveNextSample();

				if (maxTC == 0) {
					if (sentVideo || numPackets>20) 
						break;
				}
				else {
					if (timecode>=maxTC)
						break;
				}
			}
		}
		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Fast play: audio is dropped, and apart from the first absolute packet only key frames are
	 * sent, with timecodes scaled by the multiplier from startTC. A negative direction walks
	 * backward, and the call ends after the first video packet.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long totalStats[], FastPlaySettings fastPlaySettings, boolean adjustPacketTC) {
		int totalSize = 0;
		long timecode = 0;
		int packetSize = 0;
		int packetType = 0;
		boolean sentVideo = false;

		// 0.5 is 2x speed, 2 is 0.5x speed
		double multiplier = fastPlaySettings.getMultiplier();

		int direction = fastPlaySettings.getDirection();
		Math.round(1000.0 / fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();

		// The reader direction follows the play direction.
		videoFileStream.setDirecton(direction);


		// Backward play clears both the canDFrame and canPFrame flags; they are only set again
		// during forward play below.
		if (direction<0) {
			pcursor.setVideoCanDFrame(false);
			pcursor.setVideoCanPFrame(false);
		}

		int chunkSize = pcursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		long maxTC = writeControl.getMaxTC();

		while(true) {
			synchronized(lock) {
				if (pcursor.isBreakLoop()) {
					break;
				}

				if (this.cursor.isAtEnd()) {
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				packetSize = 0;
				packetType = chunkHeaderValues[0];
				timecode = chunkHeaderValues[2] & 0xffffffffL;

				if (maxTC>0) {
					if (timecode>=maxTC)
						break;
				}

				switch( packetType ) {
				// Audio samples are passed over without output during fast play.
				case 8:
				{
					break;
				}
				case 9:
				{
					int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);

					if (pcursor.isWaitForKeyFrame()) {
						if (frameType == 1)
							pcursor.setWaitForKeyFrame(false);
						else
							break;
					}
					boolean testVideoFrame = true;

					boolean wasAbsVideoTC = pcursor.isSendAbsVideoTC();

					if (pcursor.isSendAbsVideoTC()) {
						long forcedVideoTC = pcursor.getForceVideoTC();
						if (forcedVideoTC >= 0) {
							chunkHeaderValues[2] = (int)(forcedVideoTC + pcursor.getStartTCOffset());
							timecode = forcedVideoTC;
						}
						else
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + pcursor.getStartTCOffset());
						if (chunkHeaderValues[2]<0)
							break;
						pcursor.setForceVideoTC(-1);
						pcursor.setSendAbsVideoTC(false);
						pcursor.setLastVideoFastTC(timecode);
					}
					else {
						// Scales the distance from startTC and subtracts what was already sent:
						// startTC 10000, last fast time 10000 and a key frame at 12000 with
						// multiplier 0.5 give round(2000 / 0.5) - 0 = 4000. Math.abs keeps the
						// value positive when walking backward.
						long lastTC = pcursor.getLastVideoFastTC() - startTC;
						long latestTimecode = Math.round(Math.abs(startTC - timecode)/multiplier) - lastTC;
						// only key frames are sent while fast playing
						testVideoFrame = false;
						if (frameType == 1)
							testVideoFrame = true;

						if (testVideoFrame) {
							chunkHeaderValues[2] = (int)(latestTimecode & 0xffffffffL);
							pcursor.incLastVideoFastTC(latestTimecode);
						}
					}

					// Once a frame is sent, a changed description sends new config, and forward
					// play updates the canPFrame and canDFrame flags.
					if (testVideoFrame) {
						if (adjustPacketTC) {
							chunkHeaderValues[2] = 0;
						}
						
						if (sampleDesc != pcursor.getVideoSampleDesc()) {
							byte codecConfig[] = getVideoCodecConfig(sampleDesc);
							boolean isSameCfg = pcursor.compareAndSetVideoCodecConfig(codecConfig);
							if (!isSameCfg) {
								int cfgSize = sendVideoTrakData(chunkHeaderValues[2], wasAbsVideoTC, stream, out, videoObj, pcursor, writeControl, results, totalStats, adjustPacketTC, codecConfig);
								if (cfgSize > 0) {
									wasAbsVideoTC = false;
									chunkHeaderValues[2] = 0;
								}
							}
							pcursor.setVideoSampleDesc(sampleDesc);
						}

						pcursor.setLastVideoTC(timecode);
						pcursor.incVideoPacketCount();

						sentVideo = true;

						int bytesWritten = directOutput(chunkHeaderValues, sample, wasAbsVideoTC, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, cursor, false);
						totalSize += bytesWritten;
						packetSize += bytesWritten;

						totalStats[2] += (long)packetSize;
						totalStats[3] += 1;

						results.incVideoPackets();
						if (direction>0) {
							pcursor.setVideoCanPFrame(true);
							if (frameType == 1)
								pcursor.setVideoCanDFrame(true);
						}
					}
					else {
						// Frames not sent during forward play clear canPFrame, and key frames also
						// clear canDFrame.
						if (direction>0) {
							pcursor.setVideoCanPFrame(false);
							if (frameType == 1)
								pcursor.setVideoCanDFrame(false);
						}

					}
					break;
				}
				case 15:
				case 18:
				{
					if (onMetadataSample>=0 && sample==onMetadataSample) {
						break;
					}

					int bytesWritten = 0;
					// Data packets always go out with a full header, timed from the sample time
					// plus the start offset and adjusted through calcTCAdj; negative results are
					// dropped.
					boolean wasAbsBroadcastTC = true;

					long latestTimecode = (chunkHeaderValues[2] & 0xffffffffL) + pcursor.getStartTCOffset();
					if ( latestTimecode < 0 )
						break;

					chunkHeaderValues[2] = (int)(pcursor.calcTCAdj(latestTimecode) & 0xffffffffL);
					if (adjustPacketTC) {
						chunkHeaderValues[2] = 0;
					}
					
					bytesWritten = directOutput(chunkHeaderValues, sample, wasAbsBroadcastTC, stream.getSrc(), out, dataObj, chunkWorkBuffer, chunkSize, cursor, false);
					totalSize += bytesWritten;
					packetSize += bytesWritten;

					pcursor.setLastBroadcastTC(timecode);
					pcursor.incDataPacketCount();

					totalStats[4] += (long)packetSize;
					totalStats[5] += 1;

					break;
				}
				}

				results.setLastTC(timecode);

				// The cursor moves in the play direction after every sample.
				if (direction<0) {
					cursor.movePrevSample();
				}
				else {
					cursor.moveNextSample();
				}

				// The loop can end only after a video packet; with maxTC set, it ends once the
				// adjusted timecode reaches it.
				if (sentVideo) {
					if (maxTC == 0)
						break;
					else {
						if (pcursor.calcTCAdj(timecode)>=maxTC)
							break;
					}
				}
			}
		}
		results.setTotalSize(totalSize);
		return totalSize;
	}


	/**
	 * Writes one message: a header with track id, timecode, size, type and optionally source, then
	 * the type's extra bytes and the sample data split into pieces of pktBufSize, each later piece
	 * led by a one-byte continuation header.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean sendRawTimecode, int src, OutputStream out, AMFObj videoObj, byte[] pktBuf, int pktBufSize, H264Cursor cursor, boolean skipAVDataPackets) {
		int bytesSent = 0;
		try {
			long outputTimecode = (chunkHeaderValues[2] & 0xffffffffL);
			int packetType = chunkHeaderValues[0];
			int packetSize = 0;
			byte[] buf = null;
			int bo = 0;

			// The payload comes only from the read-ahead packet; with none, no data bytes are
			// written, though the counts still advance.
			H264ReadAheadPacket packet = getReadAheadPacket(packetType, sample);
			if (packet != null) {
				buf = packet.getBuffer();
				bo = packet.getBufferOffet();

				int psize = (int)packet.getSize();
				// data packets starting with a zero byte go out as type 15
				if (psize > 0 && (packetType == 18 || packetType == 15) && buf[bo] == 0)
					packetType = 15;
				packetSize = psize;
			}

			// The skip flag writes a message with no sample data but keeps the extra bytes.
			if (skipAVDataPackets)
				packetSize = 0;

			chunkHeaderValues[1] = packetSize;

			// Extra bytes precede the data: audioExtraSize for audio, five for video, so a
			// 1000-byte video sample becomes a 1005-byte message.
			int clenExtra = 0;
			if (packetType==8)
				clenExtra = audioExtraSize;
			else if (packetType==9)
				clenExtra = 5;

			int totalSize = packetSize + clenExtra;

			int outTrackID = videoObj.getId();

			// A new track object or a raw timecode forces the header to carry the source id; the
			// object is marked not new from here on.
			boolean forceFullHeader = videoObj.isNew() | sendRawTimecode;
			videoObj.setNew(false);

			int headerLength = 1;
			pktBuf[0] = (byte)(0xff & outTrackID);

			// The source id goes little-endian into bytes 8 to 11 when forced or changed, adding
			// four header bytes.
			if (forceFullHeader || videoObj.getSrc() != src) {
				pktBuf[8] = (byte)(0xff & src);
				pktBuf[9] = (byte)(0xff & (src>>8));
				pktBuf[10] = (byte)(0xff & (src>>16));
				pktBuf[11] = (byte)(0xff & (src>>24));
				videoObj.setSrc(src);
				headerLength+=4;
				forceFullHeader=true;
			}

			if (!forceFullHeader && ( videoObj.getSize() == totalSize && videoObj.getType() == packetType )) {                	
			}

			// Size is written as 24 bits big-endian in bytes 4 to 6 and type in byte 7, and both
			// are remembered on the object.
			pktBuf[4] = (byte)(0xff & (totalSize>>16));
			pktBuf[5] = (byte)(0xff & (totalSize>>8));
			pktBuf[6] = (byte)(0xff & totalSize);
			pktBuf[7] = (byte)(0xff & packetType);
			videoObj.setSize( totalSize );
			videoObj.setType( packetType );
			headerLength+=4;
			
			boolean outputTC = true;
			boolean extendedTC = false;

			// Timecodes below 0xffffff fit in bytes 1 to 3; larger ones write 0xffffff there and
			// add four extended bytes after the header. headerLength ends at 8, or 12 with the
			// source id.
			if (outputTC || videoObj.getTimecode() != outputTimecode) {
				if (outputTimecode >= 0xffffff) {
					pktBuf[1] = (byte)0xff;
					pktBuf[2] = (byte)0xff;
					pktBuf[3] = (byte)0xff;
					extendedTC = true;
				}
				else {
					pktBuf[1] = (byte)(0xffL & (outputTimecode>>16));
					pktBuf[2] = (byte)(0xffL & (outputTimecode>>8));
					pktBuf[3] = (byte)(0xffL & outputTimecode);
				}
				videoObj.setTimecode(outputTimecode);
				headerLength+=3;
			}

			if( AMFObj.AMFDEBUGHEADERSIZE) {
				String header = FileChunk.lastIndexOf(798 / 233, "")+headerLength;
				if (headerLength<=4)
					WMSLoggerFactory.getLogger(null).error(header);
				else
					WMSLoggerFactory.getLogger(null).info(header);
			}

			byte[] sendHeader = null;
			// Track ids of 64 or more get a two- or three-byte lead holding id minus 64; id 70
			// with an 8-byte header gives 0x40, 6, then header bytes 1 to 7.
			if (outTrackID >= 64) {
				int tmp1 = outTrackID - 64;
				int extSize = tmp1>255?3:2;

				sendHeader = new byte[extSize];

				switch(headerLength) {
				case 1: sendHeader[0] = (byte)(0xC0 + (extSize-2)); break;
				case 4: sendHeader[0] = (byte)(0x80 + (extSize-2)); break;
				case 8: sendHeader[0] = (byte)(0x40 + (extSize-2)); break;
				case 12: sendHeader[0] = (byte)(0x00 + (extSize-2)); break;
				}
				sendHeader[1] = (byte)(0xff & tmp1); 
				if (extSize == 3)
					sendHeader[2] = (byte)(0xff & (tmp1>>8)); 

				out.write(sendHeader, 0, sendHeader.length);
				out.write(pktBuf, 1, headerLength-1);
						bytesSent += headerLength+1;
			}
			else {
				// Smaller ids keep the id in byte 0 and set the top bits from the header length:
				// 0x40 for 8, none for 12.
				switch(headerLength) {
				case 1: pktBuf[0]|=0xC0; break;
				case 4: pktBuf[0]|=0x80; break;
				case 8: pktBuf[0]|=0x40; break;
				}
				out.write(pktBuf, 0, headerLength);
				bytesSent += headerLength;
			}
			
			// The full 32-bit timecode follows the header when the 24-bit field was saturated.
			if (extendedTC) {
				pktBuf[0] = (byte)(0xffL & (outputTimecode>>24));
				pktBuf[1] = (byte)(0xffL & (outputTimecode>>16));
				pktBuf[2] = (byte)(0xffL & (outputTimecode>>8));
				pktBuf[3] = (byte)(0xffL & outputTimecode);

				out.write(pktBuf, 0, 4);
				bytesSent += 4;
			}
			
			boolean firstChunk = true;
			// Splitting example: 10005 bytes with 4096-byte pieces give pieces of 4096, 4096 and
			// 1813, with two continuation headers.
			if ( totalSize > 0 ) {
				int chunkSize = pktBufSize;

	            int sentSize = 0;
	            int writeSize;

				while( sentSize != totalSize ) {
					// Each later piece repeats the id in the short form and, when needed, the
					// extended timecode.
					if (sentSize>0) {
						if (outTrackID >= 64) {
							int tmp1 = outTrackID - 64;
							int extSize = tmp1>255?3:2;

							sendHeader = new byte[extSize];

							sendHeader[0] = (byte)(0xC0 + (extSize-2)); 
							sendHeader[1] = (byte)(0xff & tmp1); 
							if (extSize == 3)
								sendHeader[2] = (byte)(0xff & (tmp1>>8)); 

							out.write(sendHeader, 0, sendHeader.length);
							bytesSent += extSize;
						}
						else {
							pktBuf[0] = (byte)(0xC0 | (0xff & outTrackID));
							out.write(pktBuf, 0, 1);
							bytesSent += 1;
						}

						if (extendedTC) {
							pktBuf[0] = (byte)(0xffL & (outputTimecode>>24));
							pktBuf[1] = (byte)(0xffL & (outputTimecode>>16));
							pktBuf[2] = (byte)(0xffL & (outputTimecode>>8));
							pktBuf[3] = (byte)(0xffL & outputTimecode);

							out.write(pktBuf, 0, 4);
							bytesSent += 4;
						}
					}

					writeSize = chunkSize;
					if ( writeSize > totalSize - sentSize )
						writeSize = totalSize - sentSize;

					try {
						// The extra bytes are rebuilt from the cursor, which must still sit on
						// this sample: first byte, then 1, then the composition offset in three
						// bytes for video.
						if (clenExtra > 0 && firstChunk) {
							pktBuf[0] = getFirstByte(cursor);
							pktBuf[1] = 0x01;
							if (clenExtra >= 5 && cursor.getCurrentType()==9) {
								int ctmillis = cursor.getCTTSMillis();
								pktBuf[2] = (byte)((ctmillis >> 16) & 0xff);
								pktBuf[3] = (byte)((ctmillis >> 8) & 0xff);
								pktBuf[4] = (byte)(ctmillis & 0xff);
							}
							out.write(pktBuf, 0, clenExtra);
						}

						if (buf != null) {
							// The first piece holds fewer data bytes because the extra bytes take
							// up part of it.
							int dataSize = firstChunk ? writeSize-clenExtra : writeSize;
							out.write(buf, bo, dataSize);
							bo += dataSize;
						}
						firstChunk = false;
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith("", 58+20)+e.toString());
						e.printStackTrace();
					}
					bytesSent += writeSize;
					sentSize += writeSize;
				}
			}                                  
			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.lastIndexOf(1272 / 184, "")+e.toString());
			e.printStackTrace(); 
		}
		return bytesSent;
	}


	/**
	 * Same header and splitting as directOutput, but the size comes from chunkHeaderValues[1],
	 * there are no extra bytes, and the caller's buffer is read from offset sentSize.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean sendRawTimecode, int src, OutputStream out, AMFObj videoObj, byte[] pktBuf, int pktBufSize, byte[] buf) {
		int bytesSent = 0;
		try {
			long outputTimecode = (chunkHeaderValues[2] & 0xffffffffL);
			int packetSize = chunkHeaderValues[1];
			int packetType = chunkHeaderValues[0];
			int outTrackID = videoObj.getId();

			boolean forceFullHeader = videoObj.isNew() | sendRawTimecode;
			videoObj.setNew(false);

			int headerLength = 1;
			pktBuf[0] = (byte)(0xff & outTrackID);

			if (forceFullHeader || videoObj.getSrc() != src) {
				pktBuf[8] = (byte)(0xff & src);
				pktBuf[9] = (byte)(0xff & (src>>8));
				pktBuf[10] = (byte)(0xff & (src>>16));
				pktBuf[11] = (byte)(0xff & (src>>24));
				videoObj.setSrc(src);
				headerLength+=4;
				forceFullHeader=true;
			}

			if (!forceFullHeader && ( videoObj.getSize() == packetSize && videoObj.getType() == packetType )) {                	
			}

			pktBuf[4] = (byte)(0xff & (packetSize>>16));
			pktBuf[5] = (byte)(0xff & (packetSize>>8));
			pktBuf[6] = (byte)(0xff & packetSize);
			pktBuf[7] = (byte)(0xff & packetType);
			videoObj.setSize( packetSize );
			videoObj.setType( packetType );
			headerLength+=4;
			
			boolean outputTC = true;
			boolean extendedTC = false;

			if (outputTC || videoObj.getTimecode() != outputTimecode) {
				if (outputTimecode >= 0xffffff) {
					pktBuf[1] = (byte)0xff;
					pktBuf[2] = (byte)0xff;
					pktBuf[3] = (byte)0xff;
					extendedTC = true;
				}
				else {
					pktBuf[1] = (byte)(0xffL & (outputTimecode>>16));
					pktBuf[2] = (byte)(0xffL & (outputTimecode>>8));
					pktBuf[3] = (byte)(0xffL & outputTimecode);
				}
				videoObj.setTimecode(outputTimecode);
				headerLength+=3;
			}

			if( AMFObj.AMFDEBUGHEADERSIZE) {
				String header = Base64.endsWith("", 25*7)+headerLength;
				if (headerLength<=4)
					WMSLoggerFactory.getLogger(null).error(header);
				else
					WMSLoggerFactory.getLogger(null).info(header);
			}

			byte[] sendHeader = null;
			if (outTrackID >= 64) {
				int tmp1 = outTrackID - 64;
				int extSize = tmp1>255?3:2;

				sendHeader = new byte[extSize];

				switch(headerLength) {
				case 1: sendHeader[0] = (byte)(0xC0 + (extSize-2)); break;
				case 4: sendHeader[0] = (byte)(0x80 + (extSize-2)); break;
				case 8: sendHeader[0] = (byte)(0x40 + (extSize-2)); break;
				case 12: sendHeader[0] = (byte)(0x00 + (extSize-2)); break;
				}
				sendHeader[1] = (byte)(0xff & tmp1); 
				if (extSize == 3)
					sendHeader[2] = (byte)(0xff & (tmp1>>8)); 

				out.write(sendHeader, 0, sendHeader.length);
				out.write(pktBuf, 1, headerLength-1);
						bytesSent += headerLength+1;
			}
			else {
				switch(headerLength) {
				case 1: pktBuf[0]|=0xC0; break;
				case 4: pktBuf[0]|=0x80; break;
				case 8: pktBuf[0]|=0x40; break;
				}
				out.write(pktBuf, 0, headerLength);
				bytesSent += headerLength;
			}
			
			if (extendedTC) {
				pktBuf[0] = (byte)(0xffL & (outputTimecode>>24));
				pktBuf[1] = (byte)(0xffL & (outputTimecode>>16));
				pktBuf[2] = (byte)(0xffL & (outputTimecode>>8));
				pktBuf[3] = (byte)(0xffL & outputTimecode);

				out.write(pktBuf, 0, 4);
				bytesSent += 4;
			}
			
			if ( packetSize > 0 ) {
				int chunkSize = pktBufSize;
	            int totalSize = packetSize;

	            int sentSize = 0;
	            int writeSize;
	            
				while( sentSize != totalSize ) {
					if (sentSize>0) {
						if (outTrackID >= 64) {
							int tmp1 = outTrackID - 64;
							int extSize = tmp1>255?3:2;

							sendHeader = new byte[extSize];

							sendHeader[0] = (byte)(0xC0 + (extSize-2)); 
							sendHeader[1] = (byte)(0xff & tmp1); 
							if (extSize == 3)
								sendHeader[2] = (byte)(0xff & (tmp1>>8)); 

							out.write(sendHeader, 0, sendHeader.length);
							bytesSent += extSize;
						}
						else {
							pktBuf[0] = (byte)(0xC0 | (0xff & outTrackID));
							out.write(pktBuf, 0, 1);
							bytesSent += 1;
						}

						if (extendedTC) {
							pktBuf[0] = (byte)(0xffL & (outputTimecode>>24));
							pktBuf[1] = (byte)(0xffL & (outputTimecode>>16));
							pktBuf[2] = (byte)(0xffL & (outputTimecode>>8));
							pktBuf[3] = (byte)(0xffL & outputTimecode);

							out.write(pktBuf, 0, 4);
							bytesSent += 4;
						}
					}

					writeSize = chunkSize;
					if ( writeSize > totalSize - sentSize )
						writeSize = totalSize - sentSize;

					try {
						out.write(buf, sentSize, writeSize);
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.lastIndexOf(25-2, "")+e.toString());
					}
					bytesSent += writeSize;
					sentSize += writeSize;
				}
			}                                    
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.endsWith("", 51*21)+e.toString());
			e.printStackTrace(); 
		}
		return bytesSent;
	}

	/**
	 * Walks the whole file with its own cursor, so playback is not disturbed, and logs samples
	 * whose size is zero or less or at least findSize. It needs an open container.
	 */
	public void debugPackets(int findSize) {

		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);

		int sampleCount = 0;
		while(true) {
			int latestSize = (int)cursor.getSize();
			cursor.getTimeMillis();

			if (latestSize<=0 || latestSize>=findSize) {
				logger.info(FileChunk.lastIndexOf(55 * 33, "")+latestSize+""+findSize);
			}

			cursor.moveNextSample();
			if (cursor.isAtEnd())
				break;

			sampleCount++;
		}

		logger.info(FileChunk.lastIndexOf(69 - 48, "")+sampleCount);

	}

	/**
	 * Starts at the previous request's end or at the playback cursor and gathers samples until
	 * their total passes readAheadSize or the track ends. Limit 65536 with samples of 30000, 30000
	 * and 10000 takes all three, reaching 70000. Returns null at end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest prevRequest) {
		H264ReadAheadRequest packet = null;

		QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);
			
		if (prevRequest != null) {
			cursorReadAhead.setCurrentPosition(prevRequest.getCursorPosition());			
		}
		else {
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		}
		
		if (!cursorReadAhead.isAtEnd()) {
			// Recycled requests are cleared but keep the data track and handler set when first
			// created.
			if (readAheadCache.size()>0) {
				packet = readAheadCache.remove(0);
				packet.clear();
			}
			else {
				packet = new H264ReadAheadRequest();
				packet.setDataTrack(dataTrak);
				packet.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			packet.setFileStream(videoFileStream);
			packet.setReadAheadTrigger(readAheadTrigger);

			long totalReadSize = 0;
			while(true) {

				long psize = cursorReadAhead.getSize();
				int ptype = cursorReadAhead.getCurrentType();
				long psample = cursorReadAhead.getSample();
				long pSampleDesc = cursorReadAhead.getSampleDesc();

				packet.addPacket(ptype, psample, cursorReadAhead.getFileLoc(), psize, pSampleDesc);
				totalReadSize += psize;			

				cursorReadAhead.moveNextSample();

				if (totalReadSize > readAheadSize || cursorReadAhead.isAtEnd())
					break;

			}

			if (packet != null) {
				packet.setCursorPosition(cursorReadAhead.getCurrentPosition());
				// The request is queued on the stream's IO scheduler only when a stream exists.
				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(packet);
			}
		}

		return packet;
	}

	/**
	 * Looks for a sample of the given type in the current request, then the next one, then a fresh
	 * request started at the playback cursor, waiting for each to finish reading. Requests that no
	 * longer hold the sample are dropped or recycled.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int aorv, long sample){
		H264ReadAheadPacket readAheadPacket = null;

		if (currReadAhead != null) {
			currReadAhead.waitForComplete();
			readAheadPacket = currReadAhead.getReadAheadPacket(aorv, sample);
			if (readAheadPacket == null) {
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				
				currReadAhead = null;				
			}
		}

		if (readAheadPacket == null) {
			currReadAhead = nextReadAhead;
			nextReadAhead = null;

			if (currReadAhead != null) {
				currReadAhead.waitForComplete();
				readAheadPacket = currReadAhead.getReadAheadPacket(aorv, sample);
				if (readAheadPacket == null) {
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;				
				}
			}

			if (readAheadPacket == null) {
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null) {
					currReadAhead.waitForComplete();
					readAheadPacket = currReadAhead.getReadAheadPacket(aorv, sample);
					if (readAheadPacket == null) {
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						
						currReadAhead = null;				
					}
				}
			}
		}

		if (readAheadPacket != null) {
			// Reaching a packet past the trigger point starts the next request from the current
			// one's end, so reading keeps ahead.
			if (nextReadAhead == null && readAheadPacket.isAfterTrigger) {
				nextReadAhead = tiggerNextReadAhead(currReadAhead);					
			}
		}

		return readAheadPacket;
	}

	/**
	 * Same walk as the stream writer, but builds AMFPacket objects with absolute timecodes instead
	 * of deltas. Here numPackets counts only added packets, and audio or data packets clear
	 * sentVideo, so the zero-maxTC exit needs video to be the last packet added.
	 */
	public int writePackets(List<AMFPacket> outbuf, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long totalStats[], FastPlaySettings fastPlaySettings) {
		int totalSize = 0;
		int numPackets = 0;
		boolean sentVideo = false;
		boolean testVideoFrame = false;
		long maxTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		while(true) {
			synchronized(lock) {

				// A null cursor, as after close, ends the call without output.
				if (pcursor.isBreakLoop() || this.cursor==null) {
					break;
				}

				if (this.cursor.isAtEnd()) {
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);

				AMFPacket amfPacket = null;

				int packetType = chunkHeaderValues[0];
				long timecode = chunkHeaderValues[2] & 0xffffffffL;

				if (maxTC>0) {
					if (timecode>=maxTC)
						break;
				}

				switch( packetType ) {
				case 8:
				{
					if ( !stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter() )
						break;

					pcursor.setLastAudioTC(timecode);
					pcursor.incAudioPacketCount();

				    // Audio config is inserted only for codec 10; the description is saved only
				    // when a config packet was created.
				    if (audioCodec==10 && sampleDesc != pcursor.getAudioSampleDesc()) {
				    	byte codecConfig[] = getAudioCodecConfig(sampleDesc);
				        boolean isSameCfg = pcursor.compareAndSetAudioCodecConfig(codecConfig);
				        if (!isSameCfg) {
							amfPacket = createAudioConfigPacket(chunkHeaderValues[2], codecConfig);
							if (amfPacket!=null) {
								amfPacket.setAbsTimecode(timecode);
								outbuf.add(amfPacket);
								numPackets++;
								totalSize += amfPacket.getSize();
								totalStats[0] += (long)amfPacket.getSize();
								totalStats[1] += 1;
								pcursor.setAudioSampleDesc(sampleDesc);
							}
				        }
				    }

					amfPacket = getFramePacket(chunkHeaderValues, sample);
					if (amfPacket!=null) {
						amfPacket.setAbsTimecode(timecode);
						outbuf.add(amfPacket);
						numPackets++;
						totalSize += amfPacket.getSize();

						results.incAudioPackets();
						sentVideo = false;
						totalStats[0] += (long)amfPacket.getSize();
						totalStats[1] += 1;
					}

					break;
				}
				case 15:
				case 18:
				{
					if (onMetadataSample>=0 && sample==onMetadataSample)
						break;

					pcursor.incDataPacketCount();

					amfPacket = getFramePacket(chunkHeaderValues, sample);
					if (amfPacket!=null) {
						amfPacket.setAbsTimecode(timecode);
						outbuf.add(amfPacket);
						numPackets++;
						totalSize += amfPacket.getSize();

						results.incDataPackets();
						sentVideo = false;
						totalStats[4] += (long)amfPacket.getSize();
						totalStats[5] += 1;
					}

					break;
				}
				case 9:
				{
					if ( !stream.isReceiveVideo() )
						break;

					if (pcursor.isWaitForKeyFrame()) {
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (frameType != 1)
							break;
						pcursor.setWaitForKeyFrame(false);
					}

					testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);

					if (testVideoFrame) {
						// Video config is inserted before the frame when the description changed
						// and the bytes differ.
						if (sampleDesc != pcursor.getVideoSampleDesc()) {
							byte codecConfig[] = getVideoCodecConfig(sampleDesc);
							boolean isSameCfg = pcursor.compareAndSetVideoCodecConfig(codecConfig);
							if (!isSameCfg) {
								amfPacket = createVideoConfigPacket(chunkHeaderValues[2], codecConfig);
								if (amfPacket!=null) {
									amfPacket.setAbsTimecode(timecode);
									outbuf.add(amfPacket);
									numPackets++;
									totalSize += amfPacket.getSize();
									results.incVideoPackets();
									totalStats[2] += (long)amfPacket.getSize();
									totalStats[3] += 1;
									pcursor.setVideoSampleDesc(sampleDesc);
								}
							}
						}

						pcursor.setLastVideoTC(timecode);
						pcursor.incVideoPacketCount();

						amfPacket = getFramePacket(chunkHeaderValues, sample);
						if (amfPacket!=null) {
							amfPacket.setAbsTimecode(timecode);
							outbuf.add(amfPacket);
							numPackets++;
							totalSize += amfPacket.getSize();
	
							results.incVideoPackets();
	
							totalStats[2] += (long)amfPacket.getSize();
							totalStats[3] += 1;
	
							sentVideo = true;
						}
					}
					else {
						if (!testVideoFrame) {
							totalStats[6] += (long)chunkHeaderValues[1];
							totalStats[7] += 1;
						}
					}

					break;				
				}
				} 

				results.setLastTC(timecode);
				this.cursor.moveNextSample();

				if (maxTC == 0) {
					if (sentVideo || numPackets>20) 
						break;
				}
				else {
					if (timecode>=maxTC)
						break;
				}
			}
		}
		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Builds 0x17, 0, 0, 0, 0 followed by the avcC bytes; callers set the absolute timecode
	 * afterwards. Null config gives null.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] codecConfig) {
		AMFPacket amfPacket = null;
		if (codecConfig!=null) {
			amfPacket = new AMFPacket(9, 0, codecConfig.length+5);
			byte[] buffer = amfPacket.getData();
			buffer[0] = (byte) 0x17;
			buffer[1] = (byte) 0x00;
			buffer[2] = (byte) 0x00;
			buffer[3] = (byte) 0x00;
			buffer[4] = (byte) 0x00;

			amfPacket.addDataEx(codecConfig, 0, 5, codecConfig.length);

		}
		return amfPacket;
	}

	/**
	 * Builds 0xAF, 0x00 followed by the config bytes; null config gives null.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte[] codecConfig) {
		AMFPacket amfPacket = null;
		if (codecConfig!=null) {
			amfPacket = new AMFPacket(8, 0, codecConfig.length+2);
			byte[] buffer = amfPacket.getData();
			buffer[0] = (byte) 0xAF;
			buffer[1] = (byte) 0x00;

			amfPacket.addDataEx(codecConfig, 0, 2, codecConfig.length);

		}
		return amfPacket;
	}

	/**
	 * Copies the read-ahead payload behind the type's prefix; a 300-byte audio sample with
	 * audioExtraSize 2 gives a 302-byte packet starting with its first byte and 1. Missing or
	 * empty samples return null, which callers skip.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long sample) {

		AMFPacket amfPacket = null;

		try {

			int packetType = chunkHeaderValues[0];
			H264ReadAheadPacket packet = null;

			int packetSize = 0;

			packet = getReadAheadPacket(packetType, sample);
			if (packet != null) {
				packetSize = (int)packet.getSize();
			}

			if (packetSize > 0) {
				// Video keeps five prefix bytes, audio uses audioExtraSize, and data uses none.
				int clenExtra = 5;

				if (packetType==8)
					clenExtra = audioExtraSize;
				else if (packetType==18 || packetType==15)
					clenExtra = 0;

				amfPacket = new AMFPacket(chunkHeaderValues[0], 0, packetSize+clenExtra);

				byte[] dummyBuf = amfPacket.getData();
				dummyBuf[0] = (byte)chunkHeaderValues[3];
				if (clenExtra>1)
					dummyBuf[1] = 1;
				if (clenExtra==5) {
					// The composition offset is read from the playback cursor, so it must still be
					// on this sample.
					int ctmillis = cursor.getCTTSMillis();
					dummyBuf[2] = (byte)((ctmillis >> 16) & 0xff);
					dummyBuf[3] = (byte)((ctmillis >> 8) & 0xff);
					dummyBuf[4] = (byte)(ctmillis & 0xff);
				}

				byte[] packetBuf = null;
				int boffset = 0;
				if (packet != null) {
					packetBuf = packet.getBuffer();
					boffset = packet.boffset;
				}

				amfPacket.addDataEx(packetBuf, boffset, clenExtra, packetSize);

			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.lastIndexOf(746 / 142, "")+e.toString());
			e.printStackTrace(); 
		}

		return amfPacket;
	}

	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo) {
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}

	/**
	 * Track counts are 0 while closed.
	 */
	public int getTrackCountVideo() {
		int rc = 0;
		if (container != null)
			rc = container.getMoovAtom().getVideoTrackCount();
		return rc;
	}

	public int getTrackCountAudio() {
		int rc = 0;
		if (container != null)
			rc = container.getMoovAtom().getAudioTrackCount();
		return rc;
	}

	public int getTrackCountData() {
		int rc = 0;
		if (container != null)
			rc = container.getMoovAtom().getDataTrackCount();
		return rc;
	}

	/**
	 * Languages are empty strings while closed.
	 */
	public String getTrackLanguageAudio(int index) {
		String rc = "";
		if (container != null)
			rc = container.getMoovAtom().getAudioTrackLanguage(index);
		return rc;		
	}

	public String getTrackLanguageData(int index) {
		String rc = "";
		if (container != null)
			rc = container.getMoovAtom().getDataTrackLanguage(index);
		return rc;		
	}

	/**
	 * Track ids, widths and heights are -1 while closed or when no track of that kind exists at
	 * the index.
	 */
	public long getTrackDataTrackId(int index) {
		long rc = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
			if (trak != null)
				rc = trak.getTkhdAtom().getTrackId();
		}
		return rc;
	}

	public long getTrackAudioTrackId(int index) {
		long rc = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
			if (trak != null)
				rc = trak.getTkhdAtom().getTrackId();
		}
		return rc;
	}

	public QTAtomtrak getTrackDataAtom(int index) {
		QTAtomtrak rc = null;
		if (container != null)
			rc = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
		return rc;
	}

	public QTAtomtrak getTrackAudioAtom(int index) {
		QTAtomtrak rc = null;
		if (container != null)
			rc = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
		return rc;
	}

	public QTAtomtrak getTrackVideoAtom(int index) {
		QTAtomtrak rc = null;
		if (container != null)
			rc = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
		return rc;
	}


	public long getTrackVideoTrackId(int index) {
		long rc = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (trak != null)
				rc = trak.getTkhdAtom().getTrackId();
		}
		return rc;
	}

	public long getTrackVideoWidth(int index) {
		long rc = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (trak != null)
				rc = trak.getTkhdAtom().getTrackWidth();
		}
		return rc;
	}

	public long getTrackVideoHeight(int index) {
		long rc = -1;
		if (container != null) {
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if (trak != null)
				rc = trak.getTkhdAtom().getTrackHeight();
		}
		return rc;
	}


	public String getTrackDataCharSet() {
		return this.trackDataCharSet;
	}

	public void setTrackDataCharSet(String charSet) {
		this.trackDataCharSet = charSet;
	}

	/**
	 * Only text data tracks are converted: the result is a name string and an object with fixed
	 * keys for an empty value, the selected data track's id, the language and, when valid, the
	 * text. Other tracks return null.
	 */
	public byte [] dataDataToAMF(QTAtomtrak dataTrk, byte[] dbuf, int offset, int size) {

		byte[] serialBuf = null;
		AMFDataList funcAMF = null;

		QTAtomstbl stbl = dataTrk==null?null:dataTrk.getMdiaAtom().getMinfAtom().getStblAtom();
                 if (stbl!=null && stbl.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TEXT) {
                     funcAMF = new AMFDataList();
                     AMFDataObj dataObject = new AMFDataObj();
                     funcAMF.add(new AMFDataItem(Base64.endsWith("", 19 * 41)));
                     funcAMF.add(dataObject);

                     String trackLanguage = dataTrk.getLanguageStr();

                     dataObject.put(Base64.endsWith("", 246/40), new AMFDataItem(""));
                     dataObject.put(FileChunk.lastIndexOf(-32 - 5, ""), new AMFDataItem(getTrackDataTrackId(trackIndexData)));
                     dataObject.put(Base64.endsWith("", -60 - -4), new AMFDataItem(trackLanguage));

                     // text samples start with a two byte length
                     if (size >= 2) {
                         // The first two bytes give the text length, which must be positive and
                         // fit in the rest; with 7 bytes and a prefix of 5, the text is decoded
                         // from the 5 bytes after the prefix.
                         int offset2 = 0;
                         int captionLength = BufferUtils.byteArrayToInt(dbuf, offset, 2);
                         offset2 += 2;
                         if (captionLength > 0 && captionLength <= (size - offset2)) {
                             String captionText = "";
                             try {
                                 // The text spans everything after the prefix; an unknown charset
                                 // leaves it empty.
                                 captionText = new String(dbuf, offset+offset2, size -offset2, trackDataCharSet);
                             } catch (Exception e) {
                             }

                             dataObject.put(Base64.endsWith("", 684/130), new AMFDataItem(captionText));
                         }
                     }
                 }
		 
		if (funcAMF != null)
			serialBuf = funcAMF.serialize(0);
		return serialBuf;
	}
}
