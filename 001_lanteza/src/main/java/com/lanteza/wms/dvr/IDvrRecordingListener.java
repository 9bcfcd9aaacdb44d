/*
 * Receives recording lifecycle events for a stream store, plus time resets with timecode and
 * timestamp deltas and a time map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore streamStore);
	public void recordingPaused(IDvrStreamStore streamStore);
	public void recordingResumed(IDvrStreamStore streamStore);
	public void recordingReset(IDvrStreamStore streamStore);
	public void recordingStopped(IDvrStreamStore streamStore);
	public void timeReset(IDvrStreamStore streamStore, long timecodeDelta, long timestampDelta, TimeMapRecord timeMap);
}
