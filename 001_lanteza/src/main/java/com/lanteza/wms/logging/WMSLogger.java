/*
 * A log4j Logger that attaches per-call context to each message. Every log call first checks
 * whether the level is enabled, consulting a wrapped delegate logger when there is one. It then
 * stores the date, time, level, status code, message, category, subcategory and extended status as
 * global log values through WMSLoggerFactory, and lets the current worker thread, the server and
 * the stream update their own logging values. Next it notifies Server.logNotifier, emits the
 * message through the delegate or the superclass, and finally removes the stored values. The many
 * info/error/fatal/debug/warn overloads all funnel into the seven-argument log method, filling in
 * the arguments they omit.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Shared factory passed to Logger.getLogger so that log4j creates WMSLogger instances for new
	 * names.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	
	/**
	 * Wrapped logger that does the actual output and the level checks. It stays null when the
	 * one-argument constructor is used, and the superclass then handles both.
	 */
	private Logger delegate = null;

	/**
	 * Returns a WMSLogger for the name, wrapping an existing plain logger if log4j already holds a
	 * logger of another class under that name.
	 */
	public static WMSLogger getLogger(String loggerName)
	{
		WMSLogger logger = null;

	    // log4j hands back the logger already registered under this name, whatever its class; only
	    // unregistered names go through loggerFactory.
	    Logger log = Logger.getLogger(loggerName, loggerFactory);
	    
	    if (log instanceof WMSLogger)
	    {
	      logger = (WMSLogger)log;
	    }
	    else
	    {
	      // The registered logger is not a WMSLogger, so the factory builds one that delegates to
	      // it.
	      logger = loggerFactory.forceNewLoggerInstance(loggerName, log);
	    }
	    
	    return logger;
	}
	    
	/**
	 * Wrapping constructor: output and level checks go to log.
	 */
	public WMSLogger(String loggerName, Logger log)
	{
		// The superclass name is the string from FileChunk.lastIndexOf followed by loggerName.
		super(FileChunk.lastIndexOf(11 * 5, "") + loggerName);
		delegate = log;
	}
	
	/**
	 * Standalone constructor with no delegate; this logger logs through log4j itself.
	 */
	public WMSLogger(String loggerName)
	{
		super(loggerName);
	}
	
	/**
	 * Maps a level to the default status code: ERROR or FATAL gives 500, and any other level gives
	 * 200. For example, WARN yields 200.
	 */
	private final int statusCodeFor(Level level)
	{
	   if (level == Level.FATAL || level == Level.ERROR)
	   {
		   return 500;
	   }
	   else
	   {
		   return 200;
	   }
		
	}
	
	/**
	 * Publishes this call's context as global log values before the message is emitted. Null
	 * message, category, subCategory or extendedStatus are simply not stored.
	 */
	private final void recordLogValues(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String extendedStatus)
	{
		try
		{
			Date calendar = new Date();
	        // Three formatters with different patterns render the same instant, and each result is
	        // stored under its own key below.
	        FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.endsWith("", -35 - 20), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(FileChunk.lastIndexOf(1663 / 240, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat defaultFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	        
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -28 - 25), dateFormat.format(calendar));
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 70 + 5), timeFormat.format(calendar));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-9 - 62, ""), defaultFormat.format(calendar));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(63 * 63, ""), level.toString());
			// The status code is boxed because global log values are stored as objects.
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(57 * 11, ""), new Integer(statusCode));
			
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(48 - -18, ""), message);
				
			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 740 / 124), category);
				
			if (subCategory != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 25 - -43), subCategory);

			// The extended status is stored under two different keys.
			if (extendedStatus != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 111 - 57), extendedStatus);
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 88 - 87), extendedStatus);
			}
			// This key is removed on every call, so no value left under it from an earlier call
			// survives.
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 997 / 190));

			Thread thread = Thread.currentThread();
			
			// Worker threads update their own logging values using the category and stream; on any
			// other thread the server's logging duration is updated instead.
			if (thread instanceof VHostWorkerThread)
			{
				((VHostWorkerThread)thread).updateLoggingValues(category, stream);
			}
			else
			{
				Server.getInstance().updateLoggingDuration();				
			}
		    
			// With a stream, its values are refreshed, and its duration is also updated when the
			// category matches one specific string.
			if (stream != null)
			{
				stream.updateLoggingValues();

				if (category.equals(Base64.endsWith("", 211 / 38)))
					stream.updateLoggingDuration();
			}
			
			// The server's logging duration is updated again only when this global value is
			// absent.
			if (WMSLoggerFactory.getGlobalLogValue(Base64.endsWith("", 53 * 63)) == null)
				Server.getInstance().updateLoggingDuration();				
		}
		catch(Exception e)
		{
			// Failures are printed to stdout with a stack trace and never rethrown, so a problem
			// while recording context does not stop the message from being logged.
			System.out.println(Base64.endsWith("", -47 - 54)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Undoes recordLogValues after the message is emitted, so that one call's context does not
	 * linger in the global values.
	 */
	private final void clearLogValues(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String extendedStatus)
	{
		try
		{
			if (stream != null)
				stream.clearLoggingValues();
			
			// Removes seven global keys; failures are reported the same way as in recordLogValues.
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 19 * 17));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(60 - -16, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(10 + 20, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(11 * 41, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(111 + 28, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(29 * 27, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(45 * 9, ""));
		}               
		catch(Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(1296 / 191, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * All the isXxxEnabled checks go through isEnabledFor, so a delegate's threshold wins whenever
	 * one is set.
	 */
	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}
	
	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}
	
	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}
	
	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}
	
	/**
	 * With a delegate, its enabled state decides; otherwise this logger's own log4j configuration
	 * does.
	 */
	@Override
	public boolean isEnabledFor(Priority level) {
		return (delegate != null ? delegate.isEnabledFor(level) : super.isEnabledFor(level));
	}

	// full log method
	public void log(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String extendedStatus)
	{
		// A disabled level returns before any global value is written or the notifier is called.
		if (!isEnabledFor(level))
			return;
		
		// The context must be recorded first so that it is present while the notifier and the log
		// output run.
		recordLogValues(level, message, stream, category, subCategory, statusCode, extendedStatus);
		
		// The notifier, if one is installed, receives every enabled call along with all of its
		// arguments.
		if (Server.logNotifier != null)
		{
			Server.logNotifier.onLog(level, message, stream, category, subCategory, statusCode, extendedStatus);
		}
		
		// Only the level and message reach log4j; the remaining context travels through the global
		// values.
		if (delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);
		
		// This runs after output even if nothing was recorded, because it just removes keys.
		clearLogValues(level, message, stream, category, subCategory, statusCode, extendedStatus);		
	}

	// Simple stream log method
	public void log(Level level, String message, IMediaStream stream, String category, String subCategory)
	{
		// The status code comes from the level, for example 500 for ERROR, and there is no
		// extended status.
		log(level, message, stream, category, subCategory, statusCodeFor(level), null);
	}
	
	// Simple no Stream log method
	public void log(Level level, String message, String category, String subCategory)
	{
		log(level, message, null, category, subCategory, statusCodeFor(level), null);
	}

	// Simple no Stream log method
	public void log(Level level, String message)
	{
		// Without a category, a fixed default string is used; the subcategory is the non-null
		// empty string, so it is still stored.
		log(level, message, null, FileChunk.lastIndexOf(42 + 84, ""), "", statusCodeFor(level), null);
	}

	// Simple stream log method
	public void log(Level level, String message, IMediaStream stream)
	{
		log(level, message, stream, FileChunk.lastIndexOf(35 - 25, ""), "", statusCodeFor(level), null);
	}

	// full info log method
	public void info(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.INFO, message, stream, category, subCategory, statusCode, extendedStatus);
	}

	/**
	 * The level-specific short forms hardcode 200 for INFO, DEBUG and WARN, which matches
	 * statusCodeFor.
	 */
	public void info(String message)
	{
		log(Level.INFO, message, null, Base64.endsWith("", 49 * 43), "", 200, null);
	}

	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, Base64.endsWith("", 571 / 152), "", 200, null);
	}

	public void info(String message, String category, String subCategory)
	{
		log(Level.INFO, message, null, category, subCategory, 200, null);
	}

	public void info(String message, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.INFO, message, null, category, subCategory, statusCode, extendedStatus);
	}

	// full error log method
	public void error(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.ERROR, message, stream, category, subCategory, statusCode, extendedStatus);
	}

	/**
	 * The ERROR short forms hardcode 500, the same value statusCodeFor returns for ERROR.
	 */
	public void error(String message)
	{
		log(Level.ERROR, message, null, FileChunk.lastIndexOf(1182 / 173, ""), "", 500, null);
	}

	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, Base64.endsWith("", 403 / 66), "", 500, null);
	}

	public void error(String message, String category, String subCategory)
	{
		log(Level.ERROR, message, null, category, subCategory, 500, null);
	}

	public void error(String message, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.ERROR, message, null, category, subCategory, statusCode, extendedStatus);
	}

	// full fatal log method
	public void fatal(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.FATAL, message, stream, category, subCategory, statusCode, extendedStatus);
	}

	/**
	 * The FATAL short forms likewise use 500 and a fixed default category.
	 */
	public void fatal(String message)
	{
		log(Level.FATAL, message, null, Base64.endsWith("", 34 - 3), "", 500, null);
	}

	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL, message, stream, FileChunk.lastIndexOf(-39 - -19, ""), "", 500, null);
	}

	public void fatal(String message, String category, String subCategory)
	{
		log(Level.FATAL, message, null, category, subCategory, 500, null);
	}

	public void fatal(String message, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.FATAL, message, null, category, subCategory, statusCode, extendedStatus);
	}

	// full debug log method
	public void debug(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.DEBUG, message, stream, category, subCategory, statusCode, extendedStatus);
	}

	/**
	 * DEBUG short form: a default category, an empty subcategory and status 200.
	 */
	public void debug(String message)
	{
		log(Level.DEBUG, message, null, FileChunk.lastIndexOf(51 - 46, ""), "", 200, null);
	}

	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, Base64.endsWith("", 913 / 222), "", 200, null);
	}

	public void debug(String message, String category, String subCategory)
	{
		log(Level.DEBUG, message, null, category, subCategory, 200, null);
	}

	public void debug(String message, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.DEBUG, message, null, category, subCategory, statusCode, extendedStatus);
	}

	// full warn log method
	public void warn(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.WARN, message, stream, category, subCategory, statusCode, extendedStatus);
	}

	/**
	 * WARN short form: status 200, since statusCodeFor treats only ERROR and FATAL as failures.
	 */
	public void warn(String message)
	{
		log(Level.WARN, message, null, FileChunk.lastIndexOf(51 - -44, ""), "", 200, null);
	}

	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN, message, stream, Base64.endsWith("", 117 + 62), "", 200, null);
	}

	public void warn(String message, String category, String subCategory)
	{
		log(Level.WARN, message, null, category, subCategory, 200, null);
	}

	/**
	 * Full WARN form without a stream; the caller supplies every other context value.
	 */
	public void warn(String message, String category, String subCategory, int statusCode, String extendedStatus)
	{
		log(Level.WARN, message, null, category, subCategory, statusCode, extendedStatus);
	}

}
