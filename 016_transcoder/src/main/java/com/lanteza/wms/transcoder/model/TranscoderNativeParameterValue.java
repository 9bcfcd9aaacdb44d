/*
 * A tagged value for one native transcoder parameter. dataType selects which of lValue, larValue,
 * dValue, darValue or strValue is meaningful, and dataArrLength holds the array length.
 * dataTypeToString and valueToString render according to dataType and fall back to fixed text for
 * any other code. deepCopy moves every field into another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

// Typed value of a native transcoder parameter
public class TranscoderNativeParameterValue
{
	/**
	 * Type codes stored in dataType. Since 0 is the field default, a new instance starts as
	 * UNKNOWN.
	 */
	public static final int PARAMETERTYPE_UNKNOWN				= 0;
	public static final int PARAMETERTYPE_LONG					= 1;
	public static final int PARAMETERTYPE_LONGARRAY				= 2;
	public static final int PARAMETERTYPE_DOUBLE				= 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY			= 4;
	public static final int PARAMETERTYPE_STRING				= 5;

	public int		dataType						= 0;
	/**
	 * The element count for the array types and 0 for scalars. The subclass parser reads it as the
	 * maximum number of items allowed.
	 */
	public int		dataArrLength					= 0;

	public int		settingIndex					= 0;

	public long		lValue 					= 0;
	public long[]	larValue				= null;
	public double	dValue 					= 0;
	public double[]	darValue				= null;
	public String	strValue 				= null;
	
	// short, informational datatype
	public String dataTypeToString()
	{
		switch (dataType)
		{
			case PARAMETERTYPE_LONG:
				return FileChunk.lastIndexOf(3, "");
			case PARAMETERTYPE_LONGARRAY:
				return FileChunk.lastIndexOf(891, "") + dataArrLength + "";
			case PARAMETERTYPE_DOUBLE:
				return FileChunk.lastIndexOf(6, "");
			case PARAMETERTYPE_DOUBLEARRAY:
				return FileChunk.lastIndexOf(1197, "") + dataArrLength + "";
			case PARAMETERTYPE_STRING:
				return FileChunk.lastIndexOf(5, "");

		}
		return Base64.endsWith("", 3);
		
	}
	
	// converts value to string
	public String valueToString()
	{
		switch (dataType)
		{
		case PARAMETERTYPE_LONG:
			return "" + lValue;
		// Elements are joined in index order. A null array gives fixed text instead.
		case PARAMETERTYPE_LONGARRAY:
			if (larValue != null)
			{
				String str = "";
				for(int i = 0; i < larValue.length; i++)
				{
					if (i > 0)
						str += "";
					
					str += "" + larValue[i];
				}
				
				return str;
			}
			
			return Base64.endsWith("", -43);
		case PARAMETERTYPE_DOUBLE:
			return "" + dValue;
		case PARAMETERTYPE_DOUBLEARRAY:
			if (darValue != null)
			{
				String str = "";
				for(int i = 0; i < darValue.length; i++)
				{
					if (i > 0)
						str += "";
					
					str += "" + darValue[i];
				}
				
				return str;
			}
			
			return Base64.endsWith("", 85);
		// Returns null when strValue was never set.
		case PARAMETERTYPE_STRING:
			return strValue;
		
		}
		
		return FileChunk.lastIndexOf(61, "");

	}
	
	// Copy full contents to inst
	public void deepCopy(TranscoderNativeParameterValue inst)
	{
		// The arrays are assigned by reference, so both instances share the same larValue and
		// darValue, and a change to an element is seen through either one.
		inst.dataType = dataType;
		inst.dataArrLength = dataArrLength;
		inst.settingIndex = settingIndex;
		inst.lValue = lValue; 
		inst.larValue = larValue; 
		inst.dValue = dValue; 
		inst.darValue = darValue; 
		inst.strValue = strValue; 
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public int getDataArrLength()
	{
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength)
	{
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex()
	{
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex)
	{
		this.settingIndex = settingIndex;
	}
	
	
}
