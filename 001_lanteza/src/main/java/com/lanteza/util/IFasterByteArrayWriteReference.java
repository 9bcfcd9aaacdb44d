/*
 * Write method that may keep the caller's array instead of copying its bytes.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	// byReference: keep the caller's array instead of copying it (the caller must not change it afterwards)
	public void write(byte[] buf, int off, int len, boolean byReference);
}
