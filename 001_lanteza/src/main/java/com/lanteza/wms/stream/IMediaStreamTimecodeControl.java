/*
 * Read access to a stream's timecode bookkeeping: the last received, sent and flushed timecode for
 * audio, video and data. It also exposes the overall and real-time flush timecodes, the flush
 * time, the packet count and the timecode offset, and resetTimecodes resets them.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
	public int getPacketCount();
	public long getTimecodeOffset();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
}
