/*
 * Holds configuration values in a hash map keyed by strings and reads them back as typed values.
 * Each typed getter accepts boxed numbers or parsable strings, and falls back to the caller's
 * default when the key is absent or parsing fails, logging the failure. cloneProperties copies
 * entries between two instances, and getAllAsStrings and toString render the contents for display.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends HashMap<Object, Object>
{
	public WMSProperties()
	{
		super();
	}
	
	/**
	 * A null map is ignored, so callers can merge optional settings without checking for null
	 * first.
	 */
	public void putAll(Map<?, ?> t)
	{
		if (t != null)
			super.putAll(t);
	}

	/**
	 * Every key must be a String, or the cast below throws ClassCastException; toProperties must
	 * be non-null whenever fromProperties has entries.
	 */
	static public void cloneProperties(WMSProperties fromProperties, WMSProperties toProperties)
	{
		if (fromProperties == null)
			return;
		
		for (Iterator<?> keyIter = fromProperties.keySet().iterator(); keyIter.hasNext(); )
		{
			String fromKey = (String)keyIter.next();
			Object fromObj = fromProperties.get(fromKey);
			// Only values whose class name matches this string are cast to String and copied into
			// a new String; all other values are shared by reference between both maps. A null
			// value is copied as null.
			if (fromObj != null && fromObj.getClass().getName().compareTo(Base64.endsWith("iesg)dhdl\"^z}y\u007fu", 238 / 72)) == 0)
			{
				String fromValue = (String)fromObj;
				toProperties.put(fromKey, new String(fromValue));
			}
			else
				toProperties.put(fromKey, fromObj);
		}
	}
	
	public void setProperty(String key, Object value)
	{
		this.put(key, value);
	}
	
	public Object getProperty(String key)
	{
		return this.get(key);
	}

	public String getPropertyStr(String key)
	{
		String defaultValue = null;
		
		// A value of any other type, such as an Integer, throws ClassCastException here instead of
		// returning the default.
		String value = (String)this.get(key);
		if (value != null)
			return value;
		
		return defaultValue;
	}

	public String getPropertyStr(String key, String defaultValue)
	{
		String value = (String)this.get(key);
		if (value != null)
			return value;
		
		return defaultValue;
	}

	public boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		Object valueO = this.get(key);
		if (valueO != null)
		{
			if (valueO instanceof Boolean)
				defaultValue = ((Boolean)valueO).booleanValue();
			else
			{
				try
				{
					// parseBoolean never throws and returns false for anything but "true" in any
					// case, so "yes" yields false. Only a non-String value reaches the catch,
					// through the failed cast.
					defaultValue = Boolean.parseBoolean((String)valueO);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.lastIndexOf(31 * 5, "|yiNmoqgqp|Dhgeojb7.")+e.toString());
				}
			}
		}
		
		return defaultValue;
	}
	
	public int getPropertyInt(String key, int defaultValue)
	{
		Object valueO = this.get(key);
		if (valueO != null)
		{
			// Wider numbers are narrowed: a Double of 3.9 gives 3, and a Long of 4294967297 keeps
			// only its low 32 bits, giving 1.
			if (valueO instanceof Integer)
				defaultValue = ((Integer)valueO).intValue();
			else if (valueO instanceof Long)
				defaultValue = ((Long)valueO).intValue();
			else if (valueO instanceof Double)
				defaultValue = ((Double)valueO).intValue();
			else
			{
				try
				{
					// A string such as "12x" throws NumberFormatException; it is logged and the
					// caller's default is returned unchanged.
					defaultValue = Integer.parseInt((String)valueO);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.lastIndexOf(-40 - 35, "rscHkukyojf\t/6yd")+e.toString());
				}
			}
		}
		
		return defaultValue;
	}

	public long getPropertyLong(String key, long defaultValue)
	{
		Object valueO = this.get(key);
		if (valueO != null)
		{
			// Double values are truncated toward zero, so 2.7 gives 2 and -2.7 gives -2.
			if (valueO instanceof Integer)
				defaultValue = ((Integer)valueO).longValue();
			else if (valueO instanceof Long)
				defaultValue = ((Long)valueO).longValue();
			else if (valueO instanceof Double)
				defaultValue = ((Double)valueO).longValue();
			else
			{
				try
				{
					defaultValue = Long.parseLong((String)valueO);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.endsWith("bcsX{e{i\u007fzv\\~|t.5", 575 / 97)+e.toString());
				}
			}
		}
		
		return defaultValue;
	}

	public double getPropertyDouble(String key, double defaultValue)
	{
		Object valueO = this.get(key);
		if (valueO != null)
		{
			if (valueO instanceof Integer)
				defaultValue = ((Integer)valueO).doubleValue();
			else if (valueO instanceof Long)
				defaultValue = ((Long)valueO).doubleValue();
			else if (valueO instanceof Double)
				defaultValue = ((Double)valueO).doubleValue();
			else
			{
				try
				{
					// Accepts any form Double.parseDouble does, so "1e3" gives 1000.0.
					defaultValue = Double.parseDouble((String)valueO);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.endsWith("`m}Zyc}k}dhV|awzr\"9", 63 * 57)+e.toString());
				}
			}
		}
		
		return defaultValue;
	}
	
	@NoMBean
	public String[] getAllAsStrings()
	{
		// An empty map yields null rather than an empty array, so callers must check for null.
		String[] result = null;
		
		if (this.size() > 0)
		{
			result = new String[this.size()];
			int i=0;
			for (Iterator<?> keyIter = this.keySet().iterator(); keyIter.hasNext(); )
			{
				String key = (String)keyIter.next();
				// Each entry reads "key=value" in the map's iteration order, which is not sorted;
				// a null value is replaced by a fixed placeholder string.
				result[i++] = key+"="+((this.get(key) == null)?Base64.endsWith("?'?8", -50 - -3):this.get(key).toString());
			}
		}
		
		return result;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.lastIndexOf(373/56, "}Wzfzn~ygjc+2"));

		boolean first = true;

		for (Iterator<?> keyIter = this.keySet().iterator(); keyIter.hasNext(); )
		{
			String key = (String)keyIter.next();
			// The separator goes before every entry except the first, so there is no trailing
			// separator.
			if (!first)
				sb.append(FileChunk.lastIndexOf(331/81, "(%"));
			
			sb.append(key+FileChunk.lastIndexOf(121+77, "|g"));
			
			Object value = this.get(key);
			// Numbers, bytes and booleans are written bare; all other values, including null, are
			// wrapped in double quotes.
			if (value instanceof Integer)
				sb.append(value);
			else if (value instanceof Long)
				sb.append(value);
			else if (value instanceof Double)
				sb.append(value);
			else if (value instanceof Byte)
				sb.append(value);
			else if (value instanceof Boolean)
				sb.append(value);
			else
				sb.append("\""+value+"\"");
			
			first = false;
		}
		
		sb.append("}");
		
		return sb.toString();
	}
}
