/*
 * Gives a stream object empty publish and trim, so calls that would publish or trim buffered
 * packets do nothing.
 */
package com.lanteza.wms.stream;

/**
 * A stream that belongs to no connection: it carries a name, a client and properties for a
 * media reader or an index that is opened outside of a play (length queries, HTTP indexes).
 * It neither publishes nor buffers packets.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
	}

	public void publish()
	{
	}

	public void trim()
	{
	}
}
