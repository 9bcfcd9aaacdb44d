/*
 * Holds a packetizer class name and creates a new instance from it by reflection on each
 * getInstance call, initialising it with the application instance and RTP session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
	
	/**
	 * The class needs a public no-argument constructor; when loading, instantiating or casting
	 * fails, the error is logged and null is returned.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		
		try
		{
			Class<?> packetizerClass = Class.forName(this.className);
			if (packetizerClass != null)
			{
				packetizer = (IRTPPacketizer)packetizerClass.newInstance();
				packetizer.init(appInstance, rtpSession);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.endsWith("", 741)+e.toString());
		}
		
		return packetizer;
	}
}
