/*
 * Callback that receives start and end markers around each packet written.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	// marks the start (isStart) or the end of a packet of the given type written for source src
	public void writeControl(int src, boolean isStart, int type, Object extra);
}
