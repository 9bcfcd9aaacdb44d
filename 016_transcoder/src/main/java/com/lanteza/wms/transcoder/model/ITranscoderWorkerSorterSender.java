package com.lanteza.wms.transcoder.model;

/**
 * Receives a sorter holder back when that holder's send method is called.
 */
public interface ITranscoderWorkerSorterSender
{
	public abstract void addSorterPacket(TranscoderPacketSorterHolder sorterHolder);
}
