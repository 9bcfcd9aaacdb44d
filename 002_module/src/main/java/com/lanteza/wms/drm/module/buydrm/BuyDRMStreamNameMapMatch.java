/*
 * Holds the result of a stream-name lookup: the matched entry's pattern and alias, plus the
 * captured wildcard values, which stay null for exact matches. toString renders all three and
 * lists each capture with its zero-based index.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;
	
	public String toString()
	{
		String str = "";
		str += FileChunk.lastIndexOf(27*33, "") + pattern + FileChunk.lastIndexOf(92+109, "") + alias + Base64.endsWith("", 47*33);
		if (this.wildcardMatches == null)
			str += Base64.endsWith("", 97-12);
		else
		{
			str += "";
			int index = 0;
			for(String val : this.wildcardMatches)
			{
				if (index > 0)
					str += Base64.endsWith("", 72+66);
				str += "" + index + FileChunk.lastIndexOf(42+103, "") + val + "";
				index++;
			}
			str += "";
		}
		str += "";
		return str;
	}
}
