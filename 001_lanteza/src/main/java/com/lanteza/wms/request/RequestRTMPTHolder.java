/*
 * Holds one RTMPT request with its sequence number (-1 until set), type and raw bytes.
 */
package com.lanteza.wms.request;

/**
 * An RTMPT request received out of sequence, held until the requests before it arrive.
 */
public class RequestRTMPTHolder
{
	public long sequence = -1;
	public int reqType = 0;
	public byte[] buffer = null;

	public RequestRTMPTHolder()
	{
	}
}
