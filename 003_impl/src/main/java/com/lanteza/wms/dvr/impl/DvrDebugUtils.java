/*
 * Writes a DVR packet holder to a given logger at a chosen level, one line per holder, and for a
 * group also one line per member.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

import java.util.List;

/**
 * Debug logging helpers for the DVR.
 */
public class DvrDebugUtils
{
	/**
	 * Log a packet holder at the given level; for a group holder each holder of the group is logged on its own line.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		// A missing logger or holder makes the call do nothing.
		if (logger == null || holder == null)
			return;

		String linePrefix = (prefix == null ? "" : prefix);
		logger.log(level, linePrefix + holder);

		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			if (holders == null)
				return;

			// Members are numbered from 0, so a two-member group logs "prefix[0] ..." and
			// "prefix[1] ..." after its own line. A group with a null list logs only its own line.
			int i = 0;
			for (DvrPacketHolder subHolder : holders)
			{
				logger.log(level, linePrefix + "[" + i + "] " + subHolder);
				i++;
			}
		}
	}
}
