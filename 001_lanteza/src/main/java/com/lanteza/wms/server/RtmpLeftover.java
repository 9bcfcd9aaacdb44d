/*
 * A byte slice (buffer, offset and length) held in public fields that the caller fills.
 */
package com.lanteza.wms.server;

/**
 * Received bytes kept on a session until the rest of their message arrives.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public RtmpLeftover()
	{
	}
}
