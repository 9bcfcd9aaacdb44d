/*
 * Holds shared locale and time zone constants and static helpers for ${name} expansion, NTP
 * timestamps and security provider setup. The helpers keep no state apart from the JVM's security
 * provider list.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * System wide defaults and helpers.
 */
public class SystemUtils
{
	// dates go into protocol headers and logs, which want English month and day names
	public static final Locale defaultLocale = Locale.US;
	/**
	 * Read once when the class loads; a later change of the JVM default time zone does not show
	 * here.
	 */
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds from 1900-01-01 (NTP epoch) to 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private static final String BOUNCYCASTLE_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Replaces each ${name} in str by the environment variable, else the system property, of that name; unknown
	 * names are left as they are.
	 */
	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	/**
	 * As expandEnvironmentVariables(str), the entries of symbols taking precedence.
	 */
	public static String expandEnvironmentVariables(String str, Map<?, ?> symbols)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			// A "${" with no closing brace after it ends the scan, and the rest is copied
			// unchanged. Names don't nest, so "${a${b}}" looks up "a${b".
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}
			sb.append(str, pos, start);
			String name = str.substring(start + 2, end);
			String value = null;
			if (symbols != null && symbols.get(name) != null)
				value = symbols.get(name).toString();
			if (value == null)
				value = System.getenv(name);
			if (value == null)
				value = System.getProperty(name);
			// Unknown names keep their original ${name} text, and substituted values are not
			// scanned again.
			sb.append(value == null ? str.substring(start, end + 1) : value);
			pos = end + 1;
		}
		return sb.toString();
	}

	/**
	 * A time in milliseconds since 1970 as a 64 bit NTP timestamp (seconds since 1900 . 32 bit fraction).
	 */
	public static long toNTPTime(long time)
	{
		long seconds = Math.floorDiv(time, 1000L) + NTP_EPOCH_OFFSET;
		// floorMod keeps the millisecond part in 0..999 even for times before the epoch. 1500 ms
		// gives 1 second plus the offset and a fraction of (500 << 32) / 1000 = 0x80000000, which
		// is half a second.
		long fraction = (Math.floorMod(time, 1000L) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	/**
	 * Adds the BouncyCastle security provider unless it is there; throws if its classes are not on the class path.
	 */
	public static synchronized void addBouncyCastleSecurityProvider() throws Exception
	{
		// Loaded by class name, so this class needs no compile-time dependency on BouncyCastle. A
		// provider already installed under the same name is left alone, and synchronized keeps two
		// callers from both adding it.
		Provider provider = (Provider)Class.forName(BOUNCYCASTLE_PROVIDER_CLASS).newInstance();
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}
}
