/*
 * Declares writing part of a byte stream tagged with a channel and timestamp.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream out, int off, int len, int channel, int ts);
}
