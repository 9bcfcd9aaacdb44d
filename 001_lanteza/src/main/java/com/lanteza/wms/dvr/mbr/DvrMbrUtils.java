package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

/**
 * Static utility class for MBR operations
 */
public class DvrMbrUtils
{
	/**
	 * Static utility to choose the best packet timescale to align streams.
	 * 
	 * If all streams have increasing packet times -- use PACKET_TIME.
	 * 
	 * If any stream has non-increasing packet times -- use UTC_TIME 
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> storeList)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for(IDvrStreamStore store: storeList)
		{
			if (store == null)
				continue;

			if (!DvrMbrUtils.arePacketTimesIncreasing(store))
			{
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
		}
		return timeScale;
	}
	
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null)
			return true;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		IDvrTimeMap timeMap = manifest.getTimeMap();
		return isTimeMapIncreasing(timeMap);
	}
	
	private static boolean isTimeMapIncreasing(IDvrTimeMap timeMap)
	{
		if (timeMap == null)
			return true;
		
		List<TimeMapRecord> records = timeMap.getTimeMap();
		if (CollectionUtils.isEmpty(records))
			return true;
		if (records.size() < 2)
			return true;
		
		// for each packet time, check if it is greater than the previous
		long lastTime = records.get(0).packetTimecode;
		for(int i = 1; i < records.size(); i++)
		{
			TimeMapRecord rec = records.get(i);
			if (rec.packetTimecode <= lastTime)
				return false;
			lastTime = rec.packetTimecode;
		}

		return true;
	}

}
