/*
 * Implementations change the given byte range in place; nothing is returned.
 */
package com.lanteza.wms.request;

/**
 * A stream cipher applied in place to RTMP bytes (RTMPE).
 */
public interface IRTMPEncrypt
{
	public void encrypt(byte[] buffer, int offset, int len);
}
