/*
 * Callback that returns the data of a packet of a given type adjusted to a new timecode.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int type, long timecode);
}
