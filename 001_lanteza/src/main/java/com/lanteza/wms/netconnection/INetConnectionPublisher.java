/*
 * Handler given a connection and an output stream to play media into, with an array of offsets.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public void play(INetConnection connection, OutputStream out, long[] offsets);
}
