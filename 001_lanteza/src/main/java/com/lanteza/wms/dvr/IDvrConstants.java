/*
 * Lists the time scales a playlist request can use. DvrTimeScaleUtils converts the packet and UTC
 * scales into DVR_TIME.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
