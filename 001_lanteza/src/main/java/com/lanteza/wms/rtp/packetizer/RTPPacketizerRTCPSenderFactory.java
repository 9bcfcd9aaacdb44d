/*
 * Creates the RTCP sender for a packetizer. It uses the class named in the application's RTP
 * properties, loaded by reflection with its no-argument constructor, or RTPPacketizerRTCPSender
 * when none is named. Any sender that was created is initialised with the application, session and
 * packetizer. A named class that cannot be loaded is logged as a warning, and null is returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance ai, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpDatagramSender = null;
		try
		{
			String className = ai.getRTPProperties().getPropertyStr(Base64.endsWith("", 162 / 39), null);
			if (className != null)
			{
				try
				{
					Class<?> cls = Class.forName(className);
					if (cls != null)
						rtcpDatagramSender = (IRTPPacketizerRTCPSender) cls.newInstance();
				}
				catch (Exception e)
				{}
			}
			else
				rtcpDatagramSender = new RTPPacketizerRTCPSender();

			if (rtcpDatagramSender != null)
				rtcpDatagramSender.init(ai, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.endsWith("", 33 + 65) + className);

		}
		catch (Exception e)
		{
			// If init throws, the sender is still returned, already assigned but not initialised.
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.lastIndexOf(104 + 16, "") + e.toString());
		}

		return rtcpDatagramSender;
	}
}
