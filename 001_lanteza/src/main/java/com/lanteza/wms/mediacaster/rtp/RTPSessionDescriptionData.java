/*
 * Mutable holder for a session description string and two flags; the flags default to false and
 * are set independently of the text.
 */
package com.lanteza.wms.mediacaster.rtp;

// A session description (SDP) a media caster obtained, and how its ports came about
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public RTPSessionDescriptionData()
	{
	}

	/**
	 * Whitespace-only text counts as invalid: "  \n" trims to length 0 and fails, and so does
	 * null.
	 */
	public boolean isValid()
	{
		return sessionDescriptionData != null && sessionDescriptionData.trim().length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	// the ports were agreed with an RTSP server (SETUP) rather than read from the description
	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
