/*
 * Turns raw audio, video and data packets pushed by the caller into a server-side media stream
 * that has no client behind it, inside one application instance. A Publisher exists only through
 * the createInstance factories, which register it with the application instance while holding the
 * vhost's application write lock. publish names the stream and starts it, creating the stream on
 * first use, and unpublish tears that down again. The add and start methods then feed packets and
 * track timecodes. close drops the stream and unregisters the publisher. The stream reference and
 * all timecode fields are read and written under the private lock object.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	private String fileExtension = FileChunk.lastIndexOf(550/164, "");
    private IMediaStream stream = null;
    private String streamType = FileChunk.lastIndexOf(1168/183, "");
    private IApplicationInstance appInstance = null;
    
    /**
     * Guards stream and the four timecode fields, so that packet feeding, publishing and closing
     * on different threads never interleave on one stream.
     */
    private Object lock = new Object();

	/**
	 * Starts at 0 and only ever grows through Math.max, so timecodes at or below zero never change
	 * it: after a ts of -5 it is still 0.
	 */
	private long maxTimecode = 0;
	/**
	 * A value of -1 means no packet of this kind has been timed yet; each timed packet overwrites
	 * it, even with an earlier ts.
	 */
	private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
  
	public static Publisher createInstance(IVHost vhost, String appName)
	{
		// Uses the application instance name returned by the helper call as the default.
		return createInstance(vhost, appName, Base64.endsWith("", 11434/3599));
	}
	
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		Publisher instance = null;
		IApplicationInstance appInstance = null;
		
    	// The vhost's application write lock is held while the instance is looked up and the
    	// publisher is registered, and it is released in finally on every path.
    	WMSReadWriteLock appLock = vhost.getApplicationLock();

	    appLock.writeLock().lock();
	    try
		{
	    	IApplication app = vhost.getApplication(appName);
	    	// When the application is missing, a warning is logged and appInstance stays null, so
	    	// the method returns null instead of a publisher.
	    	if (app != null)
	    		appInstance =  app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.lastIndexOf(1381/238,"") + appName + Base64.endsWith("", 2586/399));
	    	
			if (appInstance != null)
			{
				instance = new Publisher();
				instance.appInstance = appInstance;
			    appInstance.addPublisher(instance);

			}
		}
	    catch (Exception e)
		{
			// Any exception from the lookup or registration is logged only; the caller receives
			// null, or a publisher that was built before the failure.
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(111 - 32, "") + e.toString());
		}
		finally{
	    	appLock.writeLock().unlock();
		}
		return instance;
	}
	
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher instance = null;
		
		// Same registration as the overload above, but the vhost comes from the given instance and
		// no name lookup is done.
		IVHost vhost = appInstance.getVHost();
		
    	WMSReadWriteLock appLock = vhost.getApplicationLock();

	    appLock.writeLock().lock();
	    try
		{		    	
			if (appInstance != null)
			{
				instance = new Publisher();
				instance.appInstance = appInstance;
			    appInstance.addPublisher(instance);

			}
		}
	    catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 33 - 14) + e.toString());
		}
		finally{
	    	appLock.writeLock().unlock();
		}
		return instance;
	}
 
	/**
	 * Private so that every instance comes from a factory and is therefore registered with its
	 * application instance.
	 */
	private Publisher()
    {
    	super();

    }
	
	public IMediaStream getStream()
	{
		IMediaStream ret = null;
		synchronized(lock)
		{
			ret = stream;
		}
		return ret;
	}
	
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
		
	public void publish(String streamName)
	{
		// Publishes with the default options value from the helper call.
		publish(streamName, FileChunk.lastIndexOf(13*29, ""));
	}
	
	public String getFileExtension() 
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) 
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Does nothing unless the stream supports timecode control; it is called only at the end of
	 * unpublishing, so the next publish starts from fresh stream timecodes.
	 */
	private final void resetStreamTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.endsWith("", 42 - 58));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}
	
	public void unpublish()
	{
		// A null name selects the teardown branch of publish.
		publish(null, null);
	}

	public void publish(String streamName, String streamOptions)
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.lastIndexOf(4 - 60, ""));
				return;
			}
			MediaStreamMap streams = appInstance.getStreams();
			
			// The clientless stream is created lazily, with the next free index from the stream
			// map and the current streamType, so setStreamType only has an effect before the first
			// publish or after close.
			if (stream == null)
			{
				stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
				stream.setMergeOnMetadata(false);
                WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.lastIndexOf(-34 - 9, ""), "", 200, null);
			}
			
			if (streamName == null)
			{
				// Teardown order: close, tell the map's listeners, run the stream's publish and
				// stopPublishing, clear its name from the map, log, then notify its own action
				// listeners. The stream object is kept, so a later publish reuses it.
				stream.close();

				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);
				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.endsWith("", 621/141), "", 200, stream.getName());
                WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.lastIndexOf(-59 - 36, ""), "", 200, stream.getName());
                
                stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				resetStreamTimecodes();
			}
			else
			{
				String queryStr = "";
				// The decoded pair is [name, extension]; the extension overwrites the field, so it
				// becomes the default for later publish calls.
				String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
				
				streamName = streamNameSplit[0];
				fileExtension = streamNameSplit[1];
				
				boolean noSlashes = streamName.indexOf(Base64.endsWith("", -37 - -13))>=0;
				int queryIdx = streamName.indexOf("");
				// queryStr stays empty unless this condition holds; then the text after queryIdx
				// becomes the query string and the text before it stays as the name.
				if (!noSlashes && queryIdx >= 0)
				{
					queryStr = streamName.substring(queryIdx+1);
					streamName = streamName.substring(0, queryIdx);
				}
				
				// record is decided afresh on each call, while append starts from the stream's
				// current flag and can only be switched on here, never off.
				boolean record = false;
				boolean append = stream.isAppend();
				
				if (streamOptions != null)
				{
					if (streamOptions.compareToIgnoreCase(Base64.endsWith("", 504/118)) == 0 || streamOptions.compareToIgnoreCase(FileChunk.lastIndexOf(52+115, "")) == 0)
						record = true;
					if (streamOptions.compareToIgnoreCase(FileChunk.lastIndexOf(49*59, "")) == 0)
						append = true;
				}
				
				// An existing stream with this name only causes a warning; publishing goes ahead
				// anyway.
				if (streams.getStream(streamName) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.endsWith("", 63*15) + streamName);
				
				// All properties are set before startPublishing, so the name, extension and query
				// are in place when listeners are notified.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);

				stream.startPublishing();
				streams.notifyPlayPublish(stream);
                
                stream.notifyActionPublish(streamName, record, append);
                
                WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.lastIndexOf(12 - -10, ""), "", 200, streamName);

				if (record)
                    WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.lastIndexOf(1031/192, ""), "", 200, streamName);
			}
		}
	}
	
	public void addVideoData(byte[] dataRef, long ts)
	{
		// Sends the whole array from offset 0.
		addVideoData(dataRef, 0, dataRef.length, ts);
	}

	public void addVideoData(byte[] ddata, int size, long ts)
	{
		addVideoData(ddata, 0, size, ts);
	}

	public void addVideoData(byte[] dataRef, int offset, int size, long ts)
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.lastIndexOf(7*41, ""));
				return;
			}
			
		    // Sets the timecode and size, opens the packet and adds the bytes all in one call.
		    // Video at ts 1000 followed by audio at ts 900 leaves maxTimecode at 1000 and
		    // lastAudioTimecode at 900.
		    stream.setVideoTC(ts, true);
		    stream.setVideoSize(size);
		    stream.startVideoPacket();
		    stream.addVideoData(dataRef, offset, size);
		    maxTimecode = Math.max(maxTimecode, ts);
		    lastVideoTimecode = ts;
		}
	}
	
	/**
	 * Opens a video packet of the given size and timecode without adding any bytes; the body then
	 * follows in one or more addVideoDataInc calls.
	 */
	public void startVideoData(int size, long ts)
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", -18 - -57));
				return;
			}
			
		    stream.setVideoTC(ts, true);
		    stream.setVideoSize(size);
		    stream.startVideoPacket();
		    maxTimecode = Math.max(maxTimecode, ts);
		    lastVideoTimecode = ts;
		}
	}

	/**
	 * Only appends bytes to the packet opened by startVideoData; no timecode or size is touched
	 * here.
	 */
	public void addVideoDataInc(byte[] dataRef, int offset, int size)
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", 27+36));
				return;
			}
			
			stream.addVideoData(dataRef, offset, size);
		}
	}
	
	/**
	 * Audio counterpart of startVideoData; the body follows through addAudioDataInc.
	 */
	public void startAudioData(int size, long ts)
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", 3*25));
				return;
			}
			
		    stream.setAudioTC(ts, true);
		    stream.setAudioSize(size);
		    stream.startAudioPacket();
		    maxTimecode = Math.max(maxTimecode, ts);
		    lastAudioTimecode = ts;
		}
	}
	
	public void addAudioDataInc(byte[] dataRef, int offset, int size)
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.lastIndexOf(-47 - 21, ""));
				return;
			}
			
			stream.addAudioData(dataRef, offset, size);
		}
	}

	public void addAudioData(byte[] dataRef, long ts)
	{
		addAudioData(dataRef, 0, dataRef.length, ts);
	}
	
	public void addAudioData(byte[] dataRef, int size, long ts)
	{
		addAudioData(dataRef, 0, size, ts);
	}
	
	public void addAudioData(byte[] dataRef, int offset, int size, long ts)
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", 794/138));
				return;
			}
			
		    stream.setAudioTC(ts, true);
		    stream.setAudioSize(size);
		    stream.startAudioPacket();
		    stream.addAudioData(dataRef, offset, size);
		    maxTimecode = Math.max(maxTimecode, ts);
		    lastAudioTimecode = ts;
		}
	}

	public void addDataData(byte[] dataRef, long ts)
	{
		addDataData(dataRef, 0, dataRef.length, ts);
	}
	
	public void addDataData(byte[] dataRef, int size, long ts)
	{
		addDataData(dataRef, 0, size, ts);
	}
	
	public void addDataData(byte[] dataRef, int offset, int size, long ts)
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.lastIndexOf(370/81, ""));
				return;
			}
			
			// The same fixed data type, 18, is set on every data packet, both here and in
			// startDataData.
			stream.setDataType(18);
			stream.setDataTC(ts, true);
			stream.setDataSize(size);
			stream.startDataPacket();
			stream.addDataData(dataRef, offset, size);
		    maxTimecode = Math.max(maxTimecode, ts);
		    lastDataTimecode = ts;
		}
	}
	
	public void startDataData(int size, long ts)
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", -34 - -35));
				return;
			}
			
			stream.setDataType(18);
			stream.setDataTC(ts, true);
			stream.setDataSize(size);
			stream.startDataPacket();
		    maxTimecode = Math.max(maxTimecode, ts);
		    lastDataTimecode = ts;
		}
	}
	
	/**
	 * Appends bytes to the data packet opened by startDataData and leaves the timecodes unchanged.
	 */
	public void addDataDataInc(byte[] dataRef, int offset, int size)
	{
		synchronized(lock)
		{
			if (stream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.endsWith("", -10 - -2));
				return;
			}
			
			stream.addDataData(dataRef, offset, size);
		}
	}
	
	public void flush()
	{
		synchronized(lock)
		{
			// Does nothing when no stream exists yet or after close.
			if (stream != null)
				stream.flush();
		}
	}
	
	public void close()
	{
		// The stream is removed from the stream map by its source and the field is cleared. After
		// this, the packet methods log and return, and a later publish would create a new stream.
		synchronized(this.lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}
		
    	// The publisher lock has already been released here, so this method never holds both locks
    	// at once.
    	WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();

	    appLock.writeLock().lock();
	    try
		{
    		appInstance.removePublisher(this);
		}
	    catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(59 + 117, "") + e.toString());
		}
		finally{
	    	appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Reads under the lock, so it never sees a value in the middle of an update by a packet
	 * method.
	 */
	public long getMaxTimecode()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = maxTimecode;
		}
		return ret;
	}

	/**
	 * Returns -1 if no timed audio packet has been added yet.
	 */
	public long getLastAudioTimecode()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = lastAudioTimecode;
		}
		return ret;
	}

	public long getLastVideoTimecode()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = lastVideoTimecode;
		}
		return ret;
	}

	public long getLastDataTimecode()
	{
		long ret = 0;
		synchronized(lock)
		{
			ret = lastDataTimecode;
		}
		return ret;
	}
}
