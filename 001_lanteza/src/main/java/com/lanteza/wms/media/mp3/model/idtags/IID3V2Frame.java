/*
 * An ID3v2 frame that reports its size and map id and serializes itself.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public int serialize(byte[] buf, int offset);
	public int getSize();
	public String getMapIdStr();
}
