/*
 * Builds a depacketizer from an item. It merges the item's properties with the application's RTP
 * properties, loads the class named by the item, and optionally wraps the result in a wrapper
 * class named in those properties. It then applies the properties and calls init. Every failure is
 * logged rather than thrown, and can leave the result null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	/**
	 * Same as the three-argument form with no application instance, so only the item's properties
	 * are used.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{  
		return createInstance(rtpContext,rtpDePacketizerItem,null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem,IApplicationInstance appInstance)
	{  
		IRTPDePacketizer rtpDePacketizer = null;
		try
		{
			WMSProperties properties = new WMSProperties();
			// pass the properties of the depacketizer item
			if (rtpDePacketizerItem != null)
			{
				// The application's RTP properties are added after the item's, so when a key
				// appears in both, the application's value wins.
				properties.putAll(rtpDePacketizerItem.getProperties());
			}
			
			// pass the application's RTP properties
			if(appInstance != null)
				properties.putAll(appInstance.getRTPProperties());
			
			// Create an instance of the  wrapper/multiplexer if needed
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;

			// This property names a wrapper class. When the property is absent, or the class
			// cannot be loaded or created, no wrapper is used and the depacketizer is returned
			// unwrapped.
			String muxerClass = properties.getPropertyStr(Base64.endsWith("", 976 / 208));
			
			if (muxerClass != null)
			{
				try
				{
					Class<?> muxerBaseClass = Class.forName(muxerClass);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)muxerBaseClass.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.endsWith("", -17 - -12)+muxerClass+Base64.endsWith("", -4 - 24)+e.toString());
					e.printStackTrace();
					rtpDePacketizerWrapper = null;
				}
			}
			
			// Create an instance of the publisher depacketizer
			String pubClass = rtpDePacketizerItem.getBaseClass();
			
			try
			{
				Class<?> pubBaseClass = Class.forName(pubClass);
				if (pubBaseClass == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.lastIndexOf(-59 - -25, "")+muxerClass+"");
				}
				else
				{
					rtpDePacketizer = (IRTPDePacketizer)pubBaseClass.newInstance();
				}
			}
			catch (Exception e)
			{
				// A LicensingException leaves the result null without a log entry, while other
				// load failures are logged with a stack trace.
				if (!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.lastIndexOf(20 - 27, "")+pubClass+FileChunk.lastIndexOf(7 * 17, "")+e.toString());
					e.printStackTrace();
				}
			}
			
			if (rtpDePacketizer != null)
			{
				// The wrapper takes the depacketizer's place, so setProperties and init are called
				// on the wrapper, which holds the inner depacketizer.
				if (rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}
				// Properties are applied before init because init reads settings from them.
				rtpDePacketizer.setProperties(properties);
				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
			}			
		}
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.endsWith("", -86 + 103) + e.toString());
			e.printStackTrace();
		}
		return rtpDePacketizer;
	}
}
