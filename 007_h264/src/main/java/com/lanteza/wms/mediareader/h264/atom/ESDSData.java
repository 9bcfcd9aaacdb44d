/*
 * Plain holder for fields read from an esds descriptor; numbers start at 0 and specData at null.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * Elementary stream descriptor of a sample description (esds)
 */
public class ESDSData
{
	public int esId = 0;
	public int streamPriority = 0;
	public int objectTypeIndication = 0;
	public int streamType = 0;
	public int bufferSizeDB = 0;
	public long maxBitrate = 0;
	public long avgBitrate = 0;
	public byte[] specData = null;
}
