/*
 * Loads a text file of pattern-to-alias entries and resolves stream names against it, re-reading
 * the file when its modification time or size changes. The constructor loads at once. findMap, the
 * synchronized entry point, calls reloadIfNeeded before each lookup, and that looks at the file at
 * most once per two seconds. When no entry counts as a wildcard, lookup uses a map of exact
 * patterns plus an optional trailing catch-all; otherwise entries are tried in file order and the
 * first match wins.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	private long lastModified = -1;
	private long length = -1;
	private File file = null;
	
	/**
	 * Every parsed entry in file order. aliasMap holds only the non-wildcard entries, keyed by
	 * pattern, so a repeated pattern overwrites the earlier one in the map while both stay in the
	 * list.
	 */
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	private boolean useExactMatch = true;
	private boolean lastIsCatchAll = false;

	private long lastCheckTime = -1;

	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		load();
	}

	private final void load()
	{
		BufferedReader fileReader = null;
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.lastIndexOf(935/191, "") + file.getAbsolutePath());
		
		aliases.clear();
		aliasMap.clear();
		useExactMatch = true;
		lastIsCatchAll = false;
		
		String delimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		
		try
		{
			String line = null;
			int wildcardCount = 0;

			fileReader = new BufferedReader(new FileReader(file));
			while((line = fileReader.readLine()) != null)
			{
				line = line.trim();
				
				if (line.startsWith("") || line.length() == 0)
					continue;
				
				String pattern = null;
				String alias = null;
				
				// Only the first delimiter splits the line, and the alias starts one character
				// after it. With a one-character delimiter d, the line xdydz gives pattern x and
				// alias ydz. Lines without the delimiter are ignored.
				int delimeterPosition = line.indexOf(delimeter);
				if (delimeterPosition >= 0)
				{
					pattern = line.substring(0, delimeterPosition).trim();
					alias = line.substring(delimeterPosition+1).trim();
				}
				
				if (pattern != null && alias != null)
				{
					StreamAlias streamAlias = new StreamAlias(pattern, alias);
					aliases.add(streamAlias);
					
					// Wildcard entries are only counted here, so they can be reached only by the
					// ordered scan in findMap.
					boolean wildcardFound = pattern.indexOf("") >= 0;
					if (!wildcardFound)
						aliasMap.put(pattern, streamAlias);
					else
						wildcardCount++;
				}
			}
			
			if (aliases.size() > 0)
			{
				// A final catch-all entry is flagged and taken off the wildcard count. Entries A,
				// B and a trailing catch-all give a count of 1, then 0, so exact lookup stays on.
				StreamAlias alias = aliases.get(aliases.size()-1);
				if (alias.pattern.equals(""))
				{
					lastIsCatchAll = true;
					wildcardCount--;
				}			
			}
			
			// Any remaining wildcard empties the map and switches findMap to the ordered scan.
			if (wildcardCount > 0)
			{
				aliasMap.clear();
				useExactMatch = false;
			}
			
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.endsWith("", 800/154)+ file.getAbsolutePath() + Base64.endsWith("", 35*53) + aliasMap.size() + "" + aliases.size() + FileChunk.lastIndexOf(563/179, "") + useExactMatch + FileChunk.lastIndexOf(28-(-56), "") + lastIsCatchAll);						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.lastIndexOf(55*35, "") + e.toString());
		}

		try
		{
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.lastIndexOf(19*51, "") + e.toString());
		}
		
		// Stored even after a failed load, so the file is not re-read until it changes. A missing
		// file reports 0 for both values.
		lastModified = file.lastModified();
		length = file.length();		
	}

	private final void reloadIfNeeded()
	{
		if (needReload())
			load();
	}

	public boolean needReload()
	{
		long checkTime = System.currentTimeMillis();
		// Within 2000 ms of the previous check the file is not touched. After a check at 10000, a
		// call at 11500 returns false and one at 12001 compares again.
		if (lastCheckTime >= 0 && checkTime - lastCheckTime <= 2000)
			return false;
		
		lastCheckTime = checkTime;
		return lastModified != file.lastModified() || length != file.length();
	}

	/**
	 * The catch-all entry matches any name and yields the whole name as its only wildcard value.
	 * Other patterns are rewritten into a regular expression that is compiled on each call, and
	 * capture groups fill wildcardMatches in order. Returns null when nothing matches.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch mapMatch = null;

		String pattern = streamAlias.pattern;
		if (pattern.equals(""))
		{
			mapMatch = new BuyDRMStreamNameMapMatch();
			mapMatch.pattern = streamAlias.pattern;
			mapMatch.alias = streamAlias.alias;
			mapMatch.wildcardMatches = new ArrayList<String>();
			mapMatch.wildcardMatches.add(streamName);
		}
		else
		{
			pattern = pattern.replace("", FileChunk.lastIndexOf(978/189, "")).replace("",FileChunk.lastIndexOf(360/54, ""));

			Matcher aliasMatcher = Pattern.compile("" + pattern + "").matcher(streamName);
			// find alone accepts partial hits, so the match must also start at 0 and end at the
			// name's length. If only ab of abc matches, end is 2, not 3, and the entry is
			// rejected.
			if (aliasMatcher.find() && aliasMatcher.start() == 0 && aliasMatcher.end() == streamName.length())
			{
				mapMatch = new BuyDRMStreamNameMapMatch();
				mapMatch.pattern = streamAlias.pattern;
				mapMatch.alias = streamAlias.alias;

				if (aliasMatcher.groupCount() > 0)
				{
					mapMatch.wildcardMatches = new ArrayList<String>();
					for(int g=0; g<aliasMatcher.groupCount(); g++)
						mapMatch.wildcardMatches.add(aliasMatcher.group(g+1));
				}
			}
		}

		return mapMatch;
	}

	/**
	 * Returns null when nothing matches. The lock keeps a reload from running while another caller
	 * reads the lists.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		BuyDRMStreamNameMapMatch mapMatch = null;
		
		reloadIfNeeded();

		// if the file has no wildcards, then check for exact match
		if (useExactMatch)
		{
			// The map is keyed by trimmed patterns, so the name is trimmed too; the ordered scan
			// below compares it untrimmed.
			StreamAlias streamAlias = aliasMap.get(streamName.trim());
			if (streamAlias != null)
			{
				mapMatch = new BuyDRMStreamNameMapMatch();
				mapMatch.pattern = streamAlias.pattern;
				mapMatch.alias = streamAlias.alias;
			}
			else if (lastIsCatchAll)
			{
				StreamAlias alias = aliases.get(aliases.size()-1);
				mapMatch = matchAlias(streamName, alias);
			}
			return mapMatch;
		}
		
		for(StreamAlias streamAlias : aliases)
		{
			String pattern = streamAlias.pattern;

			boolean wildcardFound = pattern.indexOf("") >= 0;

			if (wildcardFound)
			{
				mapMatch = matchAlias(streamName, streamAlias);
				if (mapMatch != null)
					break;
			}
			else if (pattern.equals(streamName))
			{
				mapMatch = new BuyDRMStreamNameMapMatch();
				mapMatch.pattern = streamAlias.pattern;
				mapMatch.alias = streamAlias.alias;
				break;
			}
		}

		return mapMatch;
	}

	class StreamAlias
	{
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		public String toString()
		{
			return Base64.endsWith("", 71-2) + pattern + Base64.endsWith("", 684/147) + alias + FileChunk.lastIndexOf(785/207, "");
		}
	}
	
}
