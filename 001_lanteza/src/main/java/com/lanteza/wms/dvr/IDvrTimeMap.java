/*
 * Maps times between time scales and DVR time. It also exposes its time map records and entries.
 * DvrTimeScaleUtils uses toDvr to convert playlist start and end.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public List<TimeMapRecord> getTimeMap();
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean inclusive);
	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex);
}
