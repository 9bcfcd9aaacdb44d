/*
 * A plain holder; the range ends start at -1 and the RTP-Info text at null until set, and nothing
 * checks that start comes before stop.
 */
package com.lanteza.wms.rtp.model;

// The range and RTP-Info header an RTSP PLAY or RECORD answers with
public class RTPStreamPlayResult
{
	private double rangeStart = -1;
	private double rangeStop = -1;
	private String rtpInfo = null;

	public RTPStreamPlayResult()
	{
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
