/*
 * Describes one encryption entry: its type, its serialized size and its bytes.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
}
