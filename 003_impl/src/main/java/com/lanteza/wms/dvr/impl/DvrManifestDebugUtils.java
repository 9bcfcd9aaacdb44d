package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils {

	private static final Class<DvrManifestDebugUtils>	logClass	= DvrManifestDebugUtils.class;

	/**
	 * Dumps the contents of an IDvrManifest to the Wowza log. This is a debugging tool.
	 * 
	 * @param label - a prefix for each manifest entry record.
	 * @param manifest - the manifest to dump.
	 * @param summarize - true to dump only a summary of the ManifestEntry elements in each channel. False to dump all
	 *        ManifestEntry elements.
	 */
	public static void dumpManifest(String label, IDvrManifest manifest, boolean summarize)
	{

		dumpChannelManifest(label, manifest.getManifestChannel(0), summarize);

		dumpChannelManifest(label, manifest.getManifestChannel(999), summarize);

		dumpChannelManifest(label, manifest.getManifestChannel(998), summarize);

		dumpChannelManifest(label, manifest.getManifestChannel(9), summarize);

		dumpChannelManifest(label, manifest.getManifestChannel(8), summarize);

	}

	/**
	 * Dumps the contents of an IDvrManifest to the Wowza log. This is a debugging tool.
	 * 
	 * @param label - a prefix for each manifest entry record.
	 * @param manifest - the manifest to dump.
	 */
	public static void dumpManifest(String label, IDvrManifest manifest)
	{
		dumpManifest(label, manifest, true);
	}

	/**
	 * Dumps the contents of an IDvrChannelManifest. This is a debugging tool.
	 * 
	 * @param label - a prefix for each manifest entry record.
	 * @param manifest - the manifest to dump.
	 */
	public static void dumpChannelManifest(String label, IDvrChannelManifest manifest) {
		dumpChannelManifest(label, manifest, true);
	}

	/**
	 * Dumps the contents of an IDvrChannelManifest. This is a debugging tool.
	 * 
	 * @param label - a prefix for each manifest entry record.
	 * @param manifest - the manifest to dump.
	 * @param summarize - true to dump only a summary of the ManifestEntry elements in each channel. False to dump all
	 *        ManifestEntry elements.
	 */
	public static void dumpChannelManifest(String label, IDvrChannelManifest manifest, boolean summarize) {

		boolean				abbrev	= false;

		Set<? extends Map.Entry<?, DvrManifestEntry>> mapSet = manifest.getIndexMap().entrySet();
		int entries = mapSet.size();
		if (summarize && entries > 2)
			abbrev = true;

		int i = -1;
		for (Map.Entry<?, DvrManifestEntry> entry : mapSet)
		{
			i += 1;

			DvrManifestEntry e = null;
			if (abbrev) {
				if (i == 1) {
					String msg = label + FileChunk.lastIndexOf(57 * 21, "");
					WMSLoggerFactory.getLogger(logClass).info(msg);
					continue;
				}

				if (i >= 1 && i < entries - 1)
					continue;
			}

			e = entry.getValue();
			dumpManifestEntry(label, e);
		}
	}

	/**
	 * Dumps the contents of an DvrManifestEntry. This is a debugging tool.
	 * 
	 * @param label - a prefix for each manifest entry record.
	 * @param entry - the manifest record to dump.
	 */
	public static void dumpManifestEntry(String label, DvrManifestEntry entry) {
		String msg = String.format(FileChunk.lastIndexOf(12 + 35, ""), label, entry);
		WMSLoggerFactory.getLogger(logClass).info(msg);
	}

}
