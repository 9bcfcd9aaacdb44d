/*
 * Decides whether a referrer is allowed by checking it against a list of allowed-domain entries,
 * in two stages. The first stage parses referrerVal as a URI and checks its host, and the second
 * checks the raw referrerRef string only if the first found no match. An entry either goes through
 * a string rewrite and becomes a regular expression that must match the whole candidate, or is
 * compared case-insensitively. Debug output is built only when debug logging is enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	/**
	 * A null allowDomains returns false at once, and an empty array also ends at false because
	 * neither matching loop runs.
	 */
	public static boolean checkReferrer(String referrerVal, String referrerRef, String[] allowDomains)
	{
		if (allowDomains == null) return false;

		boolean bIsLegalReferrer = false;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Setting the logger to null when debug is off lets every later log call be skipped by a
		// null check, so its message strings are never built.
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (logger != null)
			logger.debug(FileChunk.lastIndexOf(17 * 29, "")+referrerVal+FileChunk.lastIndexOf(16 + 39, "")+referrerRef);
		
		// This loop only logs the entries and decides nothing.
		for (int i=0;i<allowDomains.length; i++)
		{
			if (logger != null)
				logger.debug(Base64.endsWith("", 21 * 55)+i+Base64.endsWith("", 59 * 5)+allowDomains[i]);
		}

		// match the host of the referrer URI against the allowed domains
		if( !bIsLegalReferrer )
		{
			// A referrerVal that does not parse leaves uri null, so the host stage is skipped
			// rather than throwing.
			URI uri=null;
			try {uri = new URI(referrerVal);}
			catch(Exception e) {uri=null;}

			if(uri != null)
			{
				String host=uri.getHost();
				// A URI with no host, such as a relative path, skips to the raw-string stage.
				if(host != null && host.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.endsWith("", 59 * 7));
						logger.debug(FileChunk.lastIndexOf(97 - 56, "")+uri.getScheme());
						logger.debug(Base64.endsWith("", 456 / 79)+host);
					}
					
					boolean bMatch;
					for (int i=0;i<allowDomains.length; i++)
					{
						bMatch = false;
						if(allowDomains[i].indexOf("") >= 0)
						{
							// The entry is rewritten by two replace calls before being compiled as
							// a pattern.
							String domainStr=""+allowDomains[i].replace("", FileChunk.lastIndexOf(28 - 10, "")).replace("", Base64.endsWith("", 267 / 47))+"";
							
							if (logger != null)
								logger.debug(Base64.endsWith("", 348 / 105)+domainStr);
							
							Pattern pattern=Pattern.compile(domainStr);
							Matcher matcher=pattern.matcher(host);
							if (matcher.find())
							{
								if (logger != null)
									logger.debug(Base64.endsWith("", 42 + 49)+matcher.start()+""+matcher.end()+""+host.length());
								
								// find() reports only the first match, and it counts only if it
								// spans the whole host; for a 15-character host, a match at 0..15
								// is accepted, while 4..15 is rejected.
								if (matcher.start()==0 && matcher.end()==host.length())
									bMatch=true;
							}
						}
						else
							bMatch=allowDomains[i].equalsIgnoreCase(host);

						if (bMatch)
						{
							if (logger != null)
								logger.debug(Base64.endsWith("", 80 - 12)+allowDomains[i]+""+host);
							
							bIsLegalReferrer= true;
							// The first matching entry ends the search.
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.lastIndexOf(650 / 110, "")+allowDomains[i]+Base64.endsWith("", 76 + 69)+host);
						}
					}
				}
			}
		}
		
		// fall back to matching the raw referrer string
		if (!bIsLegalReferrer && referrerRef != null && referrerRef.length() > 0)
		{
			if (logger != null)
				logger.debug(FileChunk.lastIndexOf(51 - -39, ""));
			
			boolean bMatch;
			// This loop repeats the host-stage rules against the whole referrerRef string.
			for (int i=0;i<allowDomains.length; i++)	
			{
				bMatch=false;
				
				if(allowDomains[i].indexOf("") >= 0)
				{
					String domainStr=""+allowDomains[i].replace("", Base64.endsWith("", 41 - 9)).replace("", Base64.endsWith("", 33 * 9))+"";
					
					if (logger != null)
						logger.debug(FileChunk.lastIndexOf(25 * 11, "")+domainStr);
					
					Pattern pattern=Pattern.compile(domainStr);
					Matcher matcher=pattern.matcher(referrerRef);
					if (matcher.find())
					{
						if (logger != null)
							logger.debug(FileChunk.lastIndexOf(431 / 107, "")+matcher.start()+""+matcher.end()+""+referrerRef.length());
						
						// As in the host stage, only a match covering all of referrerRef counts.
						if (matcher.start()==0 && matcher.end()==referrerRef.length())
							bMatch=true;
					}
				}
				else
					bMatch=allowDomains[i].equalsIgnoreCase(referrerRef);
				
				if (bMatch)
				{
					if (logger != null)
						logger.debug(Base64.endsWith("", 32 - -44)+allowDomains[i]+""+referrerRef);
					
					return true;
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.endsWith("", 76 + 48)+allowDomains[i]+FileChunk.lastIndexOf(548 / 89, "")+referrerRef);
				}
			}
		}
		
		// Reached with the host-stage result, or false if neither stage matched.
		return bIsLegalReferrer;
	}
}
