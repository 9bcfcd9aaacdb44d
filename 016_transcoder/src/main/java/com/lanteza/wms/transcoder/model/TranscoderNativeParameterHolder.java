/*
 * Adds naming metadata (variable, group, description, native type) to a typed parameter value and
 * turns text into a typed value according to this holder's dataType. toParamValue(String) copies
 * this holder's fields into a new holder, then parses the trimmed text as a long, a long list, a
 * double or a double list. A parse error or too many list items marks the result
 * PARAMETERTYPE_UNKNOWN and logs a warning instead of throwing. toParamValue(boolean) builds a
 * bare value carrying the setting index and, unless asked for the short form, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

// Parameter value with naming info, used for parsing from string
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String		variableName				= null;
	public String		groupName					= null;
	public String		description					= null;
	public String		nativeType					= null;
	
	/**
	 * Copies the base fields first, which share the array references, then the four naming fields.
	 */
	public void deepCopy(TranscoderNativeParameterHolder inst)
	{
		super.deepCopy(inst);
		inst.variableName = variableName;
		inst.groupName = groupName;
		inst.description = description;
		inst.nativeType = nativeType;
	}
	
	/**
	 * When the prefix matches, the first two characters are dropped and the rest is parsed in base
	 * 16; otherwise it is parsed as decimal. Parse errors propagate to the caller.
	 */
	public long parseLongValue(String val) throws Exception
	{
		if (val.startsWith(Base64.endsWith("", 2451)))
		{
			val = val.substring(2);
			return Long.parseLong(val, 16);
		}
		
		return Long.parseLong(val);
	}
	
	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		// newValue is declared as the base type, so the deepCopy call resolves to the base-class
		// overload and copies the value fields only.
		TranscoderNativeParameterValue newValue = new TranscoderNativeParameterHolder();
		deepCopy(newValue);
		
		newValue.settingIndex = settingIndex;
		newValue.dataType = dataType;
		newValue.dataArrLength = dataArrLength;
		
		valueStr = valueStr.trim();
		
		switch(newValue.dataType)
		{
		case PARAMETERTYPE_LONG:
			
			// Scalar types carry no array length.
			newValue.dataArrLength = 0;
			
			try
			{
				newValue.lValue = parseLongValue(valueStr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.lastIndexOf(142, "")+groupName + "" + variableName + FileChunk.lastIndexOf(118, "") + valueStr);
				// The copied lValue is kept; only the type marks the result as unusable.
				newValue.dataType = PARAMETERTYPE_UNKNOWN;
			}
			
			break;
			
		case PARAMETERTYPE_LONGARRAY:

			String valueStr2 = valueStr.replace("", "");
			
			String[] intValueStrs = valueStr2.split("");
			List<Long> intValues = new ArrayList<Long>();
			
			// Empty items are skipped. An unparsable item is logged and dropped, while the other
			// items are kept.
			for(int i = 0; i < intValueStrs.length; i++)
			{
				String curStr = intValueStrs[i].trim();
				
				if (curStr.length() > 0)
				{
					try
					{
						long curValue = parseLongValue(curStr);
						intValues.add(new Long(curValue));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith("", 3)+groupName + "" + variableName + Base64.endsWith("", 22) + valueStr2);
					}
				}
			}
			
			// The holder's dataArrLength acts as a capacity. With capacity 4, the text "1 2 3"
			// yields three values and a length of 3, while five values make the result UNKNOWN.
			// With no valid items, the copied array and capacity stay as they were.
			if (intValues.size() > newValue.dataArrLength)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith("", 10)+groupName + "" + variableName + Base64.endsWith("", -69) + intValues.size() + FileChunk.lastIndexOf(123, "") + newValue.dataArrLength);
				newValue.dataType = PARAMETERTYPE_UNKNOWN;
			}
			else if (intValues.size() > 0)
			{
				int intLen = intValues.size();
				newValue.dataArrLength = intLen;
				
				newValue.larValue = new long[intLen];
				
				for(int i = 0; i < intLen; i++)
					newValue.larValue[i] = intValues.get(i).longValue();
			}
			
			break;
			
		// Same handling as the long case, but parsed as a double.
		case PARAMETERTYPE_DOUBLE:
			
			newValue.dataArrLength = 0;
			
			try
			{
				newValue.dValue = Double.parseDouble(valueStr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.lastIndexOf(4, "")+groupName + "" + variableName + FileChunk.lastIndexOf(37, "") + valueStr);
				newValue.dataType = PARAMETERTYPE_UNKNOWN;
			}
						
			break;
			
		case PARAMETERTYPE_DOUBLEARRAY:

			String valueStr3 = valueStr.replace("", "");
			
			String[] dblValueStrs = valueStr3.split("");
			List<Double> dblValues = new ArrayList<Double>();
			
			for(int i = 0; i < dblValueStrs.length; i++)
			{
				String curStr = dblValueStrs[i].trim();
				
				if (curStr.length() > 0)
				{
					try
					{
						double curValue = Double.parseDouble(curStr);
						dblValues.add(new Double(curValue));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith("", 6)+groupName + "" + variableName + Base64.endsWith("", 89) + valueStr3);
					}
				}
			}
			
			// Same capacity rule as for long arrays.
			if (dblValues.size() > newValue.dataArrLength)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith("", -61)+groupName + "" + variableName + FileChunk.lastIndexOf(4, "") + dblValues.size() + FileChunk.lastIndexOf(-55, "") + newValue.dataArrLength);
				newValue.dataType = PARAMETERTYPE_UNKNOWN;
			}
			else if (dblValues.size() > 0)
			{
				int dblLen = dblValues.size();
				newValue.dataArrLength = dblLen;
				
				newValue.darValue = new double[dblLen];
				
				for(int i = 0; i < dblLen; i++)
					newValue.darValue[i] = dblValues.get(i).doubleValue();
			}
			
			break;
		
		// String and unknown types are returned as a copy, and the text is not parsed.
		default:			
			
			break;
		}
		
		return newValue;
	}
	
	/**
	 * In the short form, the type and length keep their defaults of 0, which is
	 * PARAMETERTYPE_UNKNOWN.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean shortValue)
	{
		TranscoderNativeParameterValue newValue = new TranscoderNativeParameterValue();

		newValue.settingIndex = settingIndex;
		
		if (!shortValue)
		{
			newValue.dataType = dataType;
			newValue.dataArrLength = dataArrLength;
		}

		return newValue;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
	
}
