/*
 * Exposes two lists of MINA buffers: the blocks before and the blocks after.
 */
package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();
	public List<ByteBuffer> getAfterBlocks();
}
