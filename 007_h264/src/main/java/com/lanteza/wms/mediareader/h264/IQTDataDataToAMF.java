/*
 * Converts a byte range of a data track sample into a new byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak dataTrk, byte[] dbuf, int offset, int size);
}
