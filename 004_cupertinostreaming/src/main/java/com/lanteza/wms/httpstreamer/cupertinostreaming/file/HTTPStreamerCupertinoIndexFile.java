/*
 * Builds the chunk index for a stream read from storage and fills and encrypts each chunk on
 * request. init sets up a disconnected stream and reads the encryption settings. open finds a
 * media reader for the file extension. indexFile has that reader build the items, then chooses
 * encryption info and gives it to every item. fillChunk fills a chunk through the reader, encrypts
 * it with its item's info and notifies VOD listeners before and after. The expected order is init,
 * open, indexFile, then fillChunk per chunk, then close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the reader implements IMediaReaderCupertino; while null,
	 * indexFile and fillChunk skip all reading.
	 */
	private IMediaReaderCupertino mediaReader = null;
	
    private String encUrlPrefix = null;
    private String encKeyUrl = null;
    
	/**
	 * Header and footer ID3 frames for full chunks, with separate audio-only sets below; fillChunk
	 * passes the matching pair to the reader and getID3Bitrate measures the same pair.
	 */
	private ID3Frames id3HeaderFrames = new ID3Frames();
	private ID3Frames id3FooterFrames = new ID3Frames();
	private ID3Frames id3HeaderAudioFrames = new ID3Frames();
	private ID3Frames id3FooterAudioFrames = new ID3Frames();
	
    /**
     * When true, every key decision goes through the module callbacks (phase 1 in indexFile, 2 per
     * item, 3 in fillChunk) instead of the configured prefix or the utility lookup.
     */
    private boolean encryptionEnabled = false;
    private String clientParams = null;

    
    @Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String cupertinoIndexFileName, long firstChunkNumber, long chunkSizeMilliseconds)
	{
		super.init(appContext, httpStreamerSession, streamName, streamExt, cupertinoIndexFileName, firstChunkNumber, chunkSizeMilliseconds);
		
		// The disconnected stream is registered with the application's stream map and named after
		// the index file; open later reaches the app instance and the vhost's media readers
		// through it.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
        stream.setName(cupertinoIndexFileName, null, streamExt, null, 0.0, -1.0, 1);
        
        // The streamName argument is kept here as clientParams and later URL-encoded into the key
        // URL.
        this.clientParams = streamName;
        
        WMSProperties appContextProps = appContext.getProperties();
        WMSProperties appProps = appInstance.getProperties();
        
        // Each setting is read from the context properties and then from the application instance
        // properties, each read using the current value as its default, so an instance value wins,
        // then a context value, then null or false.
        encUrlPrefix = appContextProps.getPropertyStr(FileChunk.lastIndexOf(21 * 55, ""), encUrlPrefix);
        encUrlPrefix = appProps.getPropertyStr(Base64.endsWith("", 1071 / 163), encUrlPrefix);

        encKeyUrl = appContextProps.getPropertyStr(FileChunk.lastIndexOf(7 * 45, ""), encKeyUrl);
        encKeyUrl = appProps.getPropertyStr(FileChunk.lastIndexOf(77 + 65, ""), encKeyUrl);

        encryptionEnabled = appContextProps.getPropertyBoolean(FileChunk.lastIndexOf(1195 / 207, ""), encryptionEnabled);
        encryptionEnabled = appProps.getPropertyBoolean(Base64.endsWith("", 103 + 13), encryptionEnabled);
        
    }
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The reader fills the inherited items list; with no reader the list is left unchanged.
		if (mediaReader != null)
			mediaReader.indexFile(this);

        String streamDesc = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
        
        // Exactly one source sets the base key: the module callback with chunk index -1 and phase
        // 1, a key from the HTTP streamer context when a URL prefix is configured, or the utility
        // lookup otherwise.
        if (encryptionEnabled)
        {
            CupertinoEncInfo ei = new CupertinoEncInfo();
            
            appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, ei, -1L, 1);
            
            // An invalid result is dropped, so encInfo keeps whatever value it already had.
            if (ei.isValid())
                this.encInfo = ei;
        }
        else if (encUrlPrefix != null)
        {
            byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            
            // With no key for this stream, encInfo is not set on this path.
            if (encKey != null)
            {
                // A null session only skips the module notification; the key info is still built.
                if (httpSession != null)
                	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);
                
                String encUrl = encUrlPrefix;
                if (!encUrlPrefix.endsWith(""))
                    encUrl += "";
                encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + ""+HTTPStreamerUtils.urlEncode(clientParams)+Base64.endsWith("", 59 * 5);
	
                // Holds the key as a hex string, the raw key bytes and the URL built above, and is
                // marked internal.
                encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
                encInfo.setInternal(true);
            }
        }
        else
            this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);

        if (encInfo != null)
        {
            if (encInfo.getEncKey() != null)
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(-48 - 32, "")+streamDesc+FileChunk.lastIndexOf(96 - 18, "")+encInfo.getEncKey().substring(28));
    		if (encInfo.getEncUrl() != null)
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(27 - -29, "")+streamDesc+Base64.endsWith("", -58 - -22)+encInfo.getEncUrl());
        }
		
        // chunkIndex numbers the items from 1 for the phase 2 callback; lastEncInfo carries the
        // current key forward from item to item.
        long chunkIndex = 0;
        CupertinoEncInfo lastEncInfo = encInfo;
		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
		while (it.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = it.next();
			
            // Each item gets a clone of the base info, or a fresh one when there is none, for the
            // callback to adjust; for example, if the clone for chunk 2 comes back invalid, chunk
            // 2 reuses chunk 1's info.
            if (encryptionEnabled)
            {
                CupertinoEncInfo ei = null;
                
                if (encInfo == null)
                    ei = new CupertinoEncInfo();
                else
                    ei = encInfo.clone();
                
                chunkIndex++;
                
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, ei, chunkIndex, 2);

                if (ei.isValid() && !ei.equals(lastEncInfo))
                    lastEncInfo = ei;
            }
        
            // With encryption disabled, every item shares the same base encInfo, which may be
            // null.
            item.setEncInfo(lastEncInfo);
		}
	}
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, audioOnly);
		
		// audioOnly picks which header and footer pair the reader writes and getID3Bitrate counts.
		ID3Frames id3HeaderChunkFrames = audioOnly ? id3HeaderAudioFrames : id3HeaderFrames;
		ID3Frames id3FooterChunkFrames = audioOnly ? id3FooterAudioFrames : id3FooterFrames;

		if (mediaReader != null)
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, item, chunk, audioOnly, id3HeaderChunkFrames, id3FooterChunkFrames);
	
        // Shadows the field: this is the info indexFile gave the item, not the file-wide base.
        CupertinoEncInfo encInfo = item.getEncInfo();
        
        if (encInfo != null)
        {
            // Phase 3 lets a module adjust the info for this chunk's own index before encryption.
            if (encryptionEnabled)
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
            
            // Items with null info leave the chunk as the reader filled it.
            LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
        }

		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, audioOnly);
	}
	
	@Override
	public void close()
	{
		// The base class is closed first; an exception from the reader is logged and not rethrown.
		super.close();
		
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.lastIndexOf(357 / 59, "")+e.toString());
		}
	}
	
	@Override
	public void open()
	{
		super.open();
		
		// Any existing reader is released through close() before a new one is looked up.
		if (mediaReader != null)
			close();
		
		mediaReader = null;
		
		try
		{
			String streamExt = this.streamExt+FileChunk.lastIndexOf(45 - -47, "");
			// The reader is chosen by the extended extension from the vhost's registered media
			// readers.
			IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(),streamExt);
			if (reader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamStorageDir = appInstance.getStreamStoragePath();
				
				// The reader is initialised and opened against the instance's storage path and the
				// stream name.
				reader.init(appInstance, stream, streamExt, streamStorageDir, streamName);
				reader.open(streamStorageDir,streamName);
				// A reader without the Cupertino interface is closed again and logged, leaving
				// mediaReader null.
				if (reader instanceof IMediaReaderCupertino)
					mediaReader = (IMediaReaderCupertino)reader;
				else
				{
					reader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith("", 35 * 61)+this.streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure during lookup or open is logged and leaves mediaReader null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.endsWith("", 55 * 41)+e.toString());
		}
	}
	
	@Override
	public int getID3Bitrate(boolean isAudio)
	{
		int bitRate = 0;
		ID3Frames id3HeaderChunkFrames = isAudio ? id3HeaderAudioFrames : id3HeaderFrames;
		ID3Frames id3FooterChunkFrames = isAudio ? id3FooterAudioFrames : id3FooterFrames;
		// Adds the bits per second taken by ID3 bytes in each chunk; for example 125 header bytes
		// over a 10000 ms target give 8*125*1000/10000 = 100. A zero or negative target returns 0
		// and avoids division by zero; 8L keeps the product in long before += narrows it to int.
		if (chunkDurationTarget > 0)
		{
			bitRate += (8L * id3HeaderChunkFrames.getSize() * 1000) / chunkDurationTarget;
			bitRate += (8L * id3FooterChunkFrames.getSize() * 1000) / chunkDurationTarget;
		}
		return bitRate;
	}

	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// Returns the live instance held in the field, so callers changing it also change what
		// fillChunk writes and getID3Bitrate measures.
		return id3HeaderFrames;
	}
	
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3FooterFrames;
	}
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudioFrames;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudioFrames;
	}
	
}
