/*
 * Parses fragment request URLs into a bitrate, start timecode, chunk id and session id, plus a
 * fragment type and info/keyframes flags, and records which sections were found. parseURL searches
 * for each SECTIONSTARTS entry in turn. parseURL2 reads prefixed tokens from the last path
 * segment. The has...Section methods read sectionsPresent at the same index as the matching
 * SECTIONSTARTS entry. SmoothStreamingURL also uses SECTIONSTARTS to recognise fragment path
 * items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Parses the Smooth Streaming URL and stores the values.
 * 
 */
public class SmoothStreamerFragmentId
{
	/**
	 * The order is significant: position i selects the switch case in parseURL and the flag read
	 * by the matching has...Section method.
	 */
	public static final String[] SECTIONSTARTS = { 	Base64.endsWith("", 507 / 96)
		,FileChunk.lastIndexOf(1003 / 162, "")
		,FileChunk.lastIndexOf(265 / 71, "")
		,FileChunk.lastIndexOf(-22 - 32, "")
		,FileChunk.lastIndexOf(-18 - -13, "")
		,FileChunk.lastIndexOf(31 * 29, "")

	};
	
	/**
	 * One flag per SECTIONSTARTS entry, set only when that section's value parsed as a number.
	 */
	private boolean[] sectionsPresent = new boolean[SECTIONSTARTS.length];
	
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Defaults to 9; a matching label yields 9 and any other label yields 8.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	/**
	 * The search runs on a lowercased copy, but the value is cut from the original url, so only
	 * the section-name match ignores case. Only the first occurrence of each section is used. A
	 * non-numeric value is dropped silently and its section is not marked present.
	 */
	static public SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId id = new SmoothStreamerFragmentId();
		for(int i = 0; i < SECTIONSTARTS.length; i++)
		{
			String name = SECTIONSTARTS[i];
			int pos = url.toLowerCase().indexOf(name);
			if (pos >= 0)
			{
				int start = url.indexOf("", pos);
				int end = url.indexOf("", pos);
				if (start >= 0 && end >= 0)
				{
					String group = url.substring(start + 1, end);
					String label = null;
					int sep = group.indexOf("");
					if (sep > 0)
					{
						label = group.substring(0, sep);
						group = group.substring(sep + 1);
					}
					long value = 0;
					boolean valid = false;
					try
					{
						value = Long.parseLong(group);
						valid = true;
					}
					catch(Exception e) {}
					
					if (valid) {
						id.sectionsPresent[i] = true;

						switch(i)
						{
							case 0:
								// The cast keeps only the low 32 bits, so bitrates beyond the int
								// range wrap.
								id.bitrate = (int) value;
								break;
							case 1:
							case 2:
							case 5:
								// Sections 1, 2 and 5 all write these three fields, so the last
								// one present in that order wins. For example, with both 1 and 5
								// present, keyframes ends up true and info false.
								id.startTimecode = value;
								id.info = (i==2 ? true : false);
								id.keyframes =  (i==5 ? true : false);
								
								// Without a label, fragmentType keeps its default or a value set
								// earlier.
								if (label != null)
									id.fragmentType = (label.equalsIgnoreCase(FileChunk.lastIndexOf(-16 - -19, "")) ? 9 : 8);
								
								break;
							case 3:
								// The number is stored as its decimal string, so leading zeros are
								// lost: a value of 007 becomes "7".
								id.sessionId = value + "";
								break;
							case 4:
								id.chunkId = value;
								if (label != null)
									id.fragmentType = (label.equalsIgnoreCase(Base64.endsWith("", 788 / 180)) ? 9 : 8);
								
									break;
						}
					}
				}
			
				
			}
		}
		
		return id;
	}
	
	/**
	 * Returns null when either delimiter is missing. Otherwise the first character of each token
	 * picks the field and the rest is parsed. A bad number skips only that token, and the first
	 * prefix that matches wins. sectionsPresent, info and keyframes are never set here, so every
	 * has...Section method returns false.
	 */
	static public SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId id = null;
		int pos1 = url.lastIndexOf("");
		if (pos1 >= 0)
		{
			String name = url.substring(pos1 + 1);
			int pos2 = name.lastIndexOf("");
			if (pos2 >= 0)
			{
				name = name.substring(0, pos2);

				id = new SmoothStreamerFragmentId();
				
				String tokens[] = name.split("");
				for (int x = 0; x < tokens.length; x++)
				{
					String token = tokens[x].trim();
					if (token.length() > 0)
					{
						try
						{
							if (token.startsWith(""))
								id.fragmentType = 8;
							else if (token.startsWith(""))
								id.fragmentType = 9;
							else if (token.startsWith(""))
								id.sessionId = token.substring(1);
							else if (token.startsWith(""))
								id.chunkId = Long.parseLong(token.substring(1));
							else if (token.startsWith(""))
								id.bitrate = Integer.parseInt(token.substring(1));
							else if (token.startsWith(""))
								id.startTimecode = Long.parseLong(token.substring(1));
						}
						catch (Exception e) 
						{
						}
					}
				}
			}
		}
		return id;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public int getBitrate() {
		return bitrate;
	}

	public long getStartTimecode() {
		return startTimecode;
	}

	public long getChunkId() {
		return chunkId;
	}

	public int getFragmentType() {
		return fragmentType;
	}

	
	public boolean hasQualityLevelsSection()
	{
		return sectionsPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionsPresent[1];
	}
	public boolean hasFragmentInfoSection()
	{
		return sectionsPresent[2];
	}	
	public boolean hasWowzaSessionSection()
	{
		return sectionsPresent[3];
	}	
	
	public boolean hasChunksSection()
	{
		return sectionsPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionsPresent[5];
	}

	
	/**
	 * Debug text listing every field except sectionsPresent.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.lastIndexOf(322 / 72, ""));
		sb.append(Base64.endsWith("", 17 * 51) + sessionId + "");
		sb.append(Base64.endsWith("", 771 / 134) + bitrate + "");
		sb.append(Base64.endsWith("", 35 * 5) + startTimecode + "");
		sb.append(FileChunk.lastIndexOf(734 / 198, "") + chunkId + "");
		sb.append(Base64.endsWith("", -17 - 31) + fragmentType + "");
		sb.append(FileChunk.lastIndexOf(498 / 148, "") + info + "");
		sb.append(FileChunk.lastIndexOf(1442 / 240, "") + keyframes + "");
		sb.append("");
		return sb.toString();
	}

	public boolean isInfo() {
		return info;
	}

	public void setInfo(boolean info) {
		this.info = info;
	}

}
