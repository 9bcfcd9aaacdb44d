package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{

	/**
	 * FastDateFormat instances are thread-safe, so one static formatter can serve every caller of
	 * the cookie methods.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.endsWith("",1103/238),TimeZone.getTimeZone("GMT"),SystemUtils.defaultLocale);

	/**
	 * header is a list of maps, and every key and value in each map is set as a request property,
	 * so a later map replaces an earlier value for the same key. Returns true only when the whole
	 * response has been copied. Any exception after deletion returns false with nothing logged,
	 * and a partly written file may be left behind.
	 */
	static public boolean HTTPRequestToFile(File outFile, String urlStr, String encoding, String postData, List header)
	{
		boolean success = false;

		/* 1st delete file */
		try
		{
			// Deleting first means a request that fails before any output is written leaves no old
			// content at outFile.
			if (outFile.exists())
				outFile.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(FileChunk.lastIndexOf(21*23,"")+outFile+Base64.endsWith("",773/178)+e.toString());
		}

		try
		{
			URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			/* add any header */
			if (header != null)
				for (Iterator iterator = header.iterator(); iterator.hasNext();)
				{
					Map headerTmp = (Map) iterator.next();

					for (Iterator iteratorTmp = headerTmp.keySet().iterator(); iteratorTmp.hasNext();)
					{
						String key = (String) iteratorTmp.next();
						connection.setRequestProperty(key,(String) headerTmp.get(key));
					}
				}

			// The body is written and closed before getInputStream, because the request has to be
			// sent before the response can be read.
			if (postData != null)
			{
				byte[] content;

				content = postData.getBytes(FileChunk.lastIndexOf(1311/237,""));

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.write(content);
				wr.flush();
				wr.close();
				wr = null;
			}

			DataInputStream inputStream = new DataInputStream(connection.getInputStream());
			DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(outFile,false));

			int rawBufferLen = 65536;
			byte[] rawbuffer = new byte[rawBufferLen];
			for (;;)
			{
				int readcount = inputStream.read(rawbuffer, 0, rawBufferLen);
				if (readcount == -1)
					break;
				dataOutputStream.write(rawbuffer, 0, readcount);
				// Pauses one millisecond per block, so a 640 KiB response made of ten full blocks
				// takes at least ten extra milliseconds.
				Thread.sleep(1);
			}

			dataOutputStream.close();
			inputStream.close();
			inputStream = null;

			success = true;
		}
		catch (Exception e)
		{
		}
		return success;
	}

	/**
	 * Calls the full overload without response-header capture and with maxBytes 0, meaning no size
	 * limit.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String encoding, String postData, Map<String, String> requestProperties)
	{
		return HTTPRequestToByteArray(urlStr, encoding, postData, requestProperties, null, 0);
	}

	/**
	 * When maxBytes is above 0, reading stops after the block that reaches the limit, so the
	 * result can go past it. For example, with maxBytes 100000 and full blocks, the second block
	 * brings the count to 131072 and that is what is returned. Response headers are copied only
	 * for an HttpURLConnection and only after the body has been read. Any exception is logged and
	 * null is returned.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String encoding, String postData, Map<String, String> requestProperties, Map<String, List<String>> responseHeaders, long maxBytes)
	{
		byte[] returnData = null;

		try
		{
			URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			if (requestProperties != null)
				for (Iterator<String> it = requestProperties.keySet().iterator(); it.hasNext();)
				{
					String key = it.next();
					connection.setRequestProperty(key,requestProperties.get(key));
				}

			if (postData != null)
			{
				byte[] content;

				content = postData.getBytes(FileChunk.lastIndexOf(21*11,""));

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.write(content);
				wr.flush();
				wr.close();
				wr = null;
			}

			DataInputStream inputStream = new DataInputStream(connection.getInputStream());
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

			int rawBufferLen = 65536;
			byte[] rawbuffer = new byte[rawBufferLen];
			long count = 0;
			for (;;)
			{
				int readcount = inputStream.read(rawbuffer, 0, rawBufferLen);
				if (readcount == -1)
					break;
				count += readcount;
				dataOutputStream.write(rawbuffer, 0, readcount);
				Thread.sleep(1);
				if (maxBytes > 0 && count >= maxBytes)
					break;
			}

			if (responseHeaders != null)
				if (connection instanceof HttpURLConnection)
				{
					Map<String, List<String>> tempHeaders = ((HttpURLConnection) connection).getHeaderFields();
					responseHeaders.putAll(tempHeaders);
				}

			inputStream.close();
			inputStream = null;

			returnData = byteArrayOutputStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("",1402/219)+e.toString());
		}

		return returnData;
	}

	/**
	 * Parameters follow the key order of the map's keySet. A null value adds the key alone. If
	 * encoding fails, the raw value is kept.
	 */
	public static String assembleQueryStr(Map<String, String> map)
	{
		StringBuffer queryStr = new StringBuffer();
		for (String key : map.keySet())
		{
			String val = map.get(key);
			if (queryStr.length() > 0)
				queryStr.append("");
			if (val != null)
			{
				try
				{
					val = URLEncoder.encode(val, Base64.endsWith("",33-(-5)));
				}
				catch (Exception e)
				{
				}
				queryStr.append(key + "" + val);
			}
			else
			{
				queryStr.append(key);
			}
		}

		return queryStr.toString();
	}

	/**
	 * Returns an empty map for null or empty input. A parameter without the separator maps to
	 * null. A repeated key keeps its last value. If decoding fails, the undecoded value is kept.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> properties = new HashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String queryParams[] = queryStr.split(Base64.endsWith("",121-57));
			for (int i = 0; i < queryParams.length; i++)
			{
				String keyVal = queryParams[i];
				int pos = keyVal.indexOf("");
				if (pos >= 0)
				{
					// The value is everything after the first found position, so any later
					// separators stay inside the value.
					String val = keyVal.substring(pos + 1);
					try
					{
						val = URLDecoder.decode(val, FileChunk.lastIndexOf(996/233,""));
					}
					catch (Exception e)
					{
					}
					properties.put(keyVal.substring(0, pos), val);
				}
				else
					properties.put(keyVal, null);
			}
		}
		return properties;
	}

	static public String[] splitPragmas(String pragmaStr)
	{
		String[] pragmaParts = null;
		if (pragmaStr.indexOf("") >= 0)
		{
			pragmaStr = pragmaStr.replace(Base64.endsWith("",1384/254), "");
			int last = 0;
			int quoteCnt = 0;
			List<Integer> commaPositions = new ArrayList<Integer>();
			char ch;
			int len = pragmaStr.length();
			for (int i = 0; i < len; i++)
				if ((ch = pragmaStr.charAt(i)) == '"')
				{
					// Each quote flips the in-quote state, so an unmatched quote leaves every
					// later comma unsplit.
					quoteCnt = (quoteCnt == 0) ? 1 : 0;
				}
				else if (ch == ',' && quoteCnt == 0)
				{
					commaPositions.add(new Integer(i));
				}

			// n recorded commas give n+1 parts.
			pragmaParts = new String[commaPositions.size() + 1];
			if (commaPositions.size() == 0)
			{
				pragmaParts[0] = pragmaStr;
			}
			else
			{
				int cnt = 0;
				for (Iterator<Integer> iter = commaPositions.iterator(); iter.hasNext();)
				{
					int pos = iter.next().intValue();
					pragmaParts[cnt] = pragmaStr.substring(last, pos).replace(FileChunk.lastIndexOf(48+79,""), "");
					last = pos + 1;
					cnt++;
				}
				pragmaParts[cnt] = pragmaStr.substring(last).replace(Base64.endsWith("",55-17), "");
			}
		}
		else
		{
			pragmaParts = pragmaStr.split(Base64.endsWith("",-44-57));
		}
		if (pragmaParts != null)
			for (int i = 0; i < pragmaParts.length; i++)
				pragmaParts[i] = pragmaParts[i].trim();
		return pragmaParts;
	}

	/* returns key, value from a cookie */
	public static List<String[]> splitCookie(String cookieStr)
	{
		List<String[]> cookie = new ArrayList<String[]>();

		try
		{
			if (cookieStr != null)
			{
				String[] cookieParts = cookieStr.split(Base64.endsWith("",393/113));
				for (int i = 0; i < cookieParts.length; i++)
				{
					String keyvalue = cookieParts[i].trim();
					if (keyvalue.length() > 0)
					{
						String key = keyvalue;
						String value = null;
						int seppos = keyvalue.indexOf("");
						if (seppos > 0)
						{
							key = keyvalue.substring(0, seppos);
							value = keyvalue.substring(seppos + 1);
						}
						String[] cookieArray = new String[2];
						cookieArray[0] = key;
						cookieArray[1] = value;
						cookie.add(cookieArray);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return cookie;
	}

	static public String formatDeleteCookie(String cookieName, String cookiePath, String cookieDomain)
	{
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(cookieName + FileChunk.lastIndexOf(-58-(-24),""));

		// 604800000 ms is 7 × 24 × 3600 × 1000, which is one week. An expiry a week in the past
		// makes the client discard the cookie.
		Date date = new Date(System.currentTimeMillis() + -604800000L);
		strBuffer.append(FileChunk.lastIndexOf(31-(-14),"") + COOKIEDATEFORMAT.format(date));

		// Path and domain attributes are added only when they are not null, in both cookie
		// formatters.
		if (cookiePath != null)
			strBuffer.append(Base64.endsWith("",-63-17) + cookiePath);
		if (cookieDomain != null)
			strBuffer.append(Base64.endsWith("",-56-(-53)) + cookieDomain);

		return strBuffer.toString();
	}

	public static String formatSetCookie(String cookieName, String cookieVal, int maxAge, String cookiePath, String cookieDomain, boolean infoCookie)
	{
		StringBuffer strBuffer = new StringBuffer();

		if (cookieVal == null)
			strBuffer.append(cookieName);
		else
			strBuffer.append(cookieName + "" + cookieVal);

		// Multiplying by 1000L works in long arithmetic, so large maxAge values do not overflow
		// int. For example, 3,000,000 seconds gives 3×10^9 ms. A maxAge of 0 expires now, and a
		// negative one expires in the past.
		Date date = new Date(System.currentTimeMillis() + (maxAge * 1000L));
		String dateStr = COOKIEDATEFORMAT.format(date);

		strBuffer.append(FileChunk.lastIndexOf(-59-(-19),"") + dateStr);

		if (cookiePath != null)
			strBuffer.append(Base64.endsWith("",32-60) + cookiePath);
		if (cookieDomain != null)
			strBuffer.append(FileChunk.lastIndexOf(23-15,"") + cookieDomain);
		// The extra attribute is added only for info cookies.
		if (infoCookie)
			strBuffer.append(FileChunk.lastIndexOf(41-17,""));

		return strBuffer.toString();
	}

	/**
	 * Maps the listed status codes to their texts. Any code not listed, such as 306 or 308, falls
	 * to the default branch.
	 */
	static public String statusCodeToStr(int status)
	{
		String res;

		switch (status)
		{
		case 100:
			res = Base64.endsWith("",57*53);
			break;
		case 101:
			res = FileChunk.lastIndexOf(484/103,"");
			break;
		case 102:
			res = Base64.endsWith("",33*13);
			break;
		case 200:
			res = Base64.endsWith("",40-15);
			break;
		case 201:
			res = FileChunk.lastIndexOf(45-(-6),"");
			break;
		case 202:
			res = Base64.endsWith("",106+14);
			break;
		case 203:
			res = Base64.endsWith("",27*31);
			break;
		case 204:
			res = FileChunk.lastIndexOf(47-51,"");
			break;
		case 205:
			res = FileChunk.lastIndexOf(603/132,"");
			break;
		case 206:
			res = Base64.endsWith("",45*51);
			break;
		case 207:
			res = FileChunk.lastIndexOf(-22-(-11),"");
			break;
		case 226:
			res = FileChunk.lastIndexOf(1+23,"");
			break;
		case 300:
			res = FileChunk.lastIndexOf(47*25,"");
			break;
		case 301:
			res = FileChunk.lastIndexOf(-60-45,"");
			break;
		case 302:
			res = FileChunk.lastIndexOf(37*59,"");
			break;
		case 303:
			res = Base64.endsWith("",601/106);
			break;
		case 304:
			res = Base64.endsWith("",84-38);
			break;
		case 305:
			res = FileChunk.lastIndexOf(22+53,"");
			break;
		case 307:
			res = Base64.endsWith("",-11-(-43));
			break;
		case 400:
			res = Base64.endsWith("",33-21);
			break;
		case 401:
			res = Base64.endsWith("",411/137);
			break;
		case 402:
			res = FileChunk.lastIndexOf(-28-(-13),"");
			break;
		case 403:
			res = Base64.endsWith("",17*17);
			break;
		case 404:
			res = FileChunk.lastIndexOf(21+29,"");
			break;
		case 405:
			res = Base64.endsWith("",-37-(-30));
			break;
		case 406:
			res = FileChunk.lastIndexOf(121/31,"");
			break;
		case 407:
			res = Base64.endsWith("",17-(-3));
			break;
		case 408:
			res = FileChunk.lastIndexOf(110-61,"");
			break;
		case 409:
			res = FileChunk.lastIndexOf(57*59,"");
			break;
		case 410:
			res = Base64.endsWith("",-37-(-40));
			break;
		case 411:
			res = FileChunk.lastIndexOf(33*5,"");
			break;
		case 412:
			res = Base64.endsWith("",45*57);
			break;
		case 413:
			res = FileChunk.lastIndexOf(1276/221,"");
			break;
		case 414:
			res = Base64.endsWith("",50-29);
			break;
		case 415:
			res = FileChunk.lastIndexOf(690/107,"");
			break;
		case 416:
			res = FileChunk.lastIndexOf(38+96,"");
			break;
		case 417:
			res = Base64.endsWith("",-36-12);
			break;
		case 422:
			res = Base64.endsWith("",15+93);
			break;
		case 423:
			res = FileChunk.lastIndexOf(4-40,"");
			break;
		case 424:
			res = FileChunk.lastIndexOf(63-28,"");
			break;
		case 426:
			res = FileChunk.lastIndexOf(10+52,"");
			break;
		case 500:
			res = Base64.endsWith("",773/235);
			break;
		case 501:
			res = Base64.endsWith("",31*57);
			break;
		case 502:
			res = FileChunk.lastIndexOf(23*31,"");
			break;
		case 503:
			res = Base64.endsWith("",450/74);
			break;
		case 504:
			res = Base64.endsWith("",-10-(-48));
			break;
		case 505:
			res = Base64.endsWith("",-52-61);
			break;
		case 506:
			res = Base64.endsWith("",943/243);
			break;
		case 507:
			res = Base64.endsWith("",46-(-16));
			break;
		case 510:
			res = FileChunk.lastIndexOf(162/47,"");
			break;
		default:
			res = FileChunk.lastIndexOf(42-45,"");
		}

		return res;
	}
}
