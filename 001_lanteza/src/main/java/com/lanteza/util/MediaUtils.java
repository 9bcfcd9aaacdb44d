/*
 * Turns numeric audio and video codec type ids into display strings, each taken from
 * FileChunk.lastIndexOf or Base64.endsWith.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codecType)
	{
		// Ids without a case, such as 12 to 14 or any negative value, keep this default string.
		String result = FileChunk.lastIndexOf(86 + 11, "");
		// Audio ids 0 to 11 and 15 each map to their own string.
		switch(codecType)
		{
		case 0:
			result = FileChunk.lastIndexOf(-50 - 27, "");
			break;
		case 1:
			result = FileChunk.lastIndexOf(579 / 174, "");
			break;
		case 2:
			result = Base64.endsWith("", -61 - -13);
			break;
		case 3:
			result = Base64.endsWith("", 422 / 101);
			break;
		case 4:
			result = FileChunk.lastIndexOf(39 * 27, "");
			break;
		case 5:
			result = FileChunk.lastIndexOf(47 * 63, "");
			break;
		case 6:
			result = FileChunk.lastIndexOf(-10 - -16, "");
			break;
		case 7:
			result = FileChunk.lastIndexOf(53 - -13, "");
			break;
		case 8:
			result = Base64.endsWith("", 217 / 69);
			break;
		case 9:
			result = FileChunk.lastIndexOf(-3 - 56, "");
			break;
		case 10:
			result = Base64.endsWith("", 1357 / 201);
			break;
		case 11:
			result = Base64.endsWith("", 899 / 181);
			break;
		case 15:
			result = FileChunk.lastIndexOf(15 * 7, "");
			break;
		}
		return result;
	}
	
	public static String videoCodecTypeToString(int codecType)
	{
		// Video has no case for 0, 1 or 8, so those ids, like any other unlisted value, return
		// this default.
		String result = FileChunk.lastIndexOf(29 + 120, "");
		switch(codecType)
		{
		case 2:
			result = FileChunk.lastIndexOf(1547 / 242, "");
			break;
		case 3:
			result = FileChunk.lastIndexOf(33 * 11, "");
			break;
		case 4:
			result = Base64.endsWith("", -42 - -20);
			break;
		case 5:
			result = FileChunk.lastIndexOf(1527 / 224, "");
			break;
		case 6:
			result = Base64.endsWith("", 85 + 104);
			break;
		case 7:
			result = FileChunk.lastIndexOf(-24 - 50, "");
			break;
		case 9:
			result = FileChunk.lastIndexOf(57 * 45, "");
			break;
		case 10:
			result = FileChunk.lastIndexOf(41 - -49, "");
			break;
		case 11:
			result = Base64.endsWith("", 35 * 13);
			break;
		}
		return result;
	}
}
