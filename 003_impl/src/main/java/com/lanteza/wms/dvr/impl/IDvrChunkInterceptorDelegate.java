/*
 * Declares one yes-or-no decision over a chunk, given a duration and a packet holder for each of
 * video, audio and data.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;

public interface IDvrChunkInterceptorDelegate
{
	public boolean shouldStoreChunk(int videoChunkDuration, DvrPacketHolder videoPackets, int audioChunkDuration, DvrPacketHolder audioPackets, int dataChunkDuration, DvrPacketHolder dataPackets);
}
