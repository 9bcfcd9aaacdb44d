/*
 * Adds two steps to a media reader: indexFile fills a concrete index item from the file, and
 * fillChunk writes an item's media into a chunk, taking the item only through its interface.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	public void indexFile(HTTPStreamerSanJoseIndexItem item);
	public void fillChunk(IHTTPStreamerSanJoseIndexItem item, LiveStreamPacketizerSanJoseChunk chunk);
}
