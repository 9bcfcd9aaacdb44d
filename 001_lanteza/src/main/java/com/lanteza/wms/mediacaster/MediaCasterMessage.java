/*
 * Mutable holder for one byte array, null until setMessage stores it; the array is kept as given,
 * not copied.
 */
package com.lanteza.wms.mediacaster;

// The bytes of one decoded media caster message
public class MediaCasterMessage
{
	private byte[] message = null;

	public MediaCasterMessage()
	{
	}

	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
