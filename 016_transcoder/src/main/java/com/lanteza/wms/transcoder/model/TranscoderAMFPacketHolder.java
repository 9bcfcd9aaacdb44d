/*
 * Wraps one packet in a holder; the field is public and is set once by the constructor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting in a session's decode queue.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
	}
}
