/*
 * Sets the contract for a media reader in this streaming path: it extends IMediaReader, indexes a
 * source into an IHTTPStreamerCupertinoIndex, then fills one chunk per index item, passing the
 * current and previous ID3 frames.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "cupertino";
	
	public void indexFile(IHTTPStreamerCupertinoIndex indexData);
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appcontext, IHTTPStreamerCupertinoIndex indexData, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isBlocking, ID3Frames id3Frames, ID3Frames previousID3Frames);
}
