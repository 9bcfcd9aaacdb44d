/*
 * A log4j PatternLayout that writes delimited records with a generated header line. setFields,
 * setDelimeter and setQuoteFields each call rebuildPattern, which builds a conversion pattern and
 * header text from the field list using the current delimiter and quoting flag. The final result
 * therefore does not depend on the order of those calls, but it replaces any pattern or header set
 * directly beforehand. format drops events whose MDC category or event value fails the include and
 * exclude lists, then runs the converter chain. getHeader returns the header only for two accepted
 * mode values and expands date placeholders in it.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
    /**
     * Reused between format calls to avoid allocation; format swaps it for a fresh 256-character
     * buffer once capacity exceeds 1024, so one large record does not keep a large buffer alive.
     */
    private StringBuffer formatBuffer = new StringBuffer(256);
	/**
	 * Scratch space holding one converter's output before it is adjusted and appended to
	 * formatBuffer.
	 */
	private StringBuffer converterBuffer = new StringBuffer(256);

	private String conversionPattern;
	/**
	 * Assigned only by the one-argument constructor and setConversionPattern; until then format
	 * walks an empty chain and emits only an empty string.
	 */
	private PatternConverter patternChain;

	/**
	 * Platform line separator, used by getHeader in place of a marker in the header text.
	 */
	public static final String LINE_SEP = System.getProperty(Base64.endsWith("", 286/43));
	
	private String headerText = null;
	private String fieldNames = null;
	/**
	 * Compared in getHeader; the one-argument constructor starts with a different mode than the
	 * default constructor.
	 */
	private String headerMode = FileChunk.lastIndexOf(-9- -16, "");
	/**
	 * For each of these four lists, null means that filter is off; otherwise it holds lowercased
	 * names validated against WMSLoggerIDs.
	 */
	private List includedCategories = null;
	private List includedEvents  = null;
	private List excludedCategories = null;
	private List excludedEvents  = null;
	private String delimiter = "\t";
	private boolean quoteFields = false;

	public ECLFPatternLayout()
	{
		super();
	}

	public ECLFPatternLayout(String pattern)
	{
		headerMode = FileChunk.lastIndexOf(33*41, "");
		conversionPattern = pattern;
		// A null pattern falls back to a built-in conversion string, so a chain always exists
		// after this constructor.
		patternChain = createPatternParser(
				(pattern == null) ? FileChunk.lastIndexOf(107+7, "") : pattern).parse();
	}
	
	public void setConversionPattern(String pattern)
	{
		conversionPattern = pattern;
		patternChain = createPatternParser(pattern).parse();
	}
	
	public void setHeader(String header)
	{
		headerText = header;
	}
	
	public void setOutputHeader(String value)
	{
		// Trimmed here and again in getHeader; a null value throws.
		headerMode = value.trim();
	}
	
	public void setQuoteFields(String value)
	{
		 // Quoting is on only when the trimmed value equals one of two words, ignoring case; any
		 // other text turns it off.
		 quoteFields = value.trim().equalsIgnoreCase(FileChunk.lastIndexOf(-54- -44, "")) || value.trim().equalsIgnoreCase(Base64.endsWith("", 750/151));
		 rebuildPattern();
	}
	
	public void setDelimeter(String value)
	{
		// Two keywords map to tab and space; any other value, including one of several characters,
		// becomes the delimiter verbatim.
		if (value.equalsIgnoreCase(Base64.endsWith("", 1336/207)))
			delimiter = "\t";
		else if (value.equalsIgnoreCase(Base64.endsWith("", 14- -18)))
			delimiter = " ";
		else
			delimiter = value;
		rebuildPattern();
	}
	
	/**
	 * The previous list is discarded first. Each trimmed, lowercased name found in
	 * WMSLoggerIDs.CAT_ALL is kept, and unknown names are printed to standard output and dropped.
	 * If no name is valid the list stays null, which turns the include filter off instead of
	 * excluding everything.
	 */
	public void setCategoryInclude(String categorys)
	{
		categorys = categorys.replace("", "");
		String[] catArray = categorys.split("");
		List allCats = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
		{
			allCats.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		this.includedCategories = null;
		for(int i=0;i<catArray.length;i++)
		{
			String cat = catArray[i].trim().toLowerCase();
			if (!allCats.contains(cat))
				System.out.println(FileChunk.lastIndexOf(7*59, "") + cat);
			else
			{
				if (this.includedCategories == null)
					this.includedCategories = new ArrayList();
				this.includedCategories.add(cat);
			}
		}
	}

	/**
	 * Same validation against CAT_ALL as setCategoryInclude; an all-invalid input leaves exclusion
	 * off.
	 */
	public void setCategoryExclude(String categorys)
	{
		categorys = categorys.replace("", "");
		String[] catArray = categorys.split("");
		List allCats = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
		{
			allCats.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		this.excludedCategories = null;
		for(int i=0;i<catArray.length;i++)
		{
			String cat = catArray[i].trim().toLowerCase();
			if (!allCats.contains(cat))
				System.out.println(Base64.endsWith("", 17*49) + cat);
			else
			{
				if (this.excludedCategories == null)
					this.excludedCategories = new ArrayList();
				this.excludedCategories.add(cat);
			}
		}
	}

	/**
	 * Same scheme as the category setters, validated against WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String events)
	{
		events = events.replace("", "");
		String[] eventArray = events.split("");
		List allEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
		{
			allEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		this.includedEvents = null;
		for(int i=0;i<eventArray.length;i++)
		{
			String evt = eventArray[i].trim().toLowerCase();
			if (!allEvents.contains(evt))
				System.out.println(FileChunk.lastIndexOf(45-30, "") + evt);
			else
			{
				if (this.includedEvents == null)
					this.includedEvents = new ArrayList();
				this.includedEvents.add(evt);
			}
		}
	}
	
	/**
	 * Same scheme as setEventInclude, filling the exclusion list instead.
	 */
	public void setEventExclude(String events)
	{
		events = events.replace("", "");
		String[] eventArray = events.split("");
		List allEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
		{
			allEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		this.excludedEvents = null;
		for(int i=0;i<eventArray.length;i++)
		{
			String evt = eventArray[i].trim().toLowerCase();
			if (!allEvents.contains(evt))
				System.out.println(FileChunk.lastIndexOf(475/120, "") + evt);
			else
			{
				if (excludedEvents == null)
					this.excludedEvents = new ArrayList();
				this.excludedEvents.add(evt);
			}
		}
	}

	public void setFields(String value)
	{
		fieldNames = value;
		rebuildPattern();
	}
	
	/**
	 * A null or empty field list leaves the pattern and header as they were. The delimiter is
	 * placed between fields in both outputs: with two fields and a tab, the header reads prefix,
	 * field one, tab, field two, and the pattern holds exactly one tab between the two field
	 * conversions.
	 */
	private final void rebuildPattern()
	{
		if (fieldNames == null || fieldNames.length() <= 0)
			return;
		
		String[] fieldArray = fieldNames.replace("", "").split("");

		String fields = "";
		// The header starts with the release project, version and build number, so each log file
		// records the server build that wrote it.
		String head = Base64.endsWith("", 600/167) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.endsWith("", -41-16) + ReleaseInfo.getBuildNumber() + Base64.endsWith("", 126+118);

		for(int i=0;i<fieldArray.length;i++)
		{
			if (fields.length() > 0)
			{
				fields += delimiter;
				head += delimiter;
			}
			fields += (quoteFields ? "" : "");
			fields += FileChunk.lastIndexOf(72-15, "");
			fields += fieldArray[i].trim();
			fields += "";
			fields += (quoteFields ? "" : "");
			head += fieldArray[i].trim();
		}
		// setConversionPattern reparses, so the chain format walks reflects the new fields at
		// once.
		setConversionPattern(fields+Base64.endsWith("", 1- -32));
		setHeader(head+Base64.endsWith("", -19- -21));
	}

	/**
	 * An empty return suppresses the line. With an include list, an event without that MDC value
	 * is dropped, because contains(null) is false; a value present in both lists is dropped,
	 * because exclusion is checked after inclusion.
	 */
	public String format(LoggingEvent event)
	{
		if (this.includedCategories != null || this.excludedCategories != null)
		{
			String category = (String)event.getMDC(FileChunk.lastIndexOf(45*45, ""));
			boolean logIt = true;
			if (this.includedCategories != null)
				logIt = this.includedCategories.contains(category);
			if (logIt && this.excludedCategories !=null)
				logIt = !this.excludedCategories.contains(category);
			if (!logIt)
				return "";
		}

		if (this.includedEvents != null || this.excludedEvents != null)
		{
			String evt = (String)event.getMDC(Base64.endsWith("", 75-13));
			boolean logIt = true;
			if (this.includedEvents != null)
				logIt = this.includedEvents.contains(evt);
			if (logIt && this.excludedEvents !=null)
				logIt = !this.excludedEvents.contains(evt);
			if (!logIt)
				return "";
		}

		
		if (formatBuffer.capacity() > 1024)
			formatBuffer = new StringBuffer(256);
		else
			formatBuffer.setLength(0);

		PatternConverter c = patternChain;

		while(c != null)
		{
			// Converters of the named class have newlines and tabs turned into spaces so one field
			// cannot break the row or column layout; with quoting, one further substring is
			// replaced as well. Other converters are appended as produced.
			if(c.getClass().getName().equals(Base64.endsWith("", 25*3)))
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer,event);
				if (quoteFields)
					formatBuffer.append(converterBuffer.toString()
							.replace("",Base64.endsWith("", -61-30)).replace("\n"," ").replace("\t"," "));
				else if (converterBuffer.length() == 0)
					formatBuffer.append("");
				else
					formatBuffer.append(converterBuffer.toString().replace("\n"," ").replace("\t"," ")); // replace new lines with spaces
			}
			else
			{
				converterBuffer.setLength(0);
				c.format(converterBuffer,event);
				if (!quoteFields && converterBuffer.length() == 0)
					formatBuffer.append("");
				else
					formatBuffer.append(converterBuffer);
			}
			
			// The chain is a linked list ending in null.
			c = c.next;
		}

		return formatBuffer.toString();
	}

	@Override
	public String getHeader()
	{
		// Any mode other than the two accepted values suppresses the header by returning an empty
		// string.
		if (!(headerMode.trim().equalsIgnoreCase(Base64.endsWith("", -57-41)) || headerMode.trim().equalsIgnoreCase(FileChunk.lastIndexOf(-54- -31, ""))))
			return "";
		
		if (headerText != null)
		{
			String textToFormat = headerText;
			Date date = new Date();
			int pos = 0;
			String ret = "";
			Pattern formatPattern = Pattern.compile(FileChunk.lastIndexOf(-24- -57, ""));
			Matcher m = formatPattern.matcher(textToFormat);

			while (m.find()) 
			{
				// Each regex match, minus its first three characters and its last one, is the date
				// format: a 12-character match yields the 8 characters at indexes 3 to 10. Every
				// placeholder formats the same Date in SystemUtils' default time zone and locale.
				String fmt = m.group().substring(3, m.group().length()- 1);
				ret += textToFormat.substring(pos, m.start());
				FastDateFormat df = FastDateFormat.getInstance(fmt, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				ret += df.format(date);
				pos = m.end();
			}
			ret += textToFormat.substring(pos, textToFormat.length());
			return ret.replace(FileChunk.lastIndexOf(520/157, ""), LINE_SEP);
		}
		// Reached only when headerText is null, so this returns null.
		return headerText;
	}
}
