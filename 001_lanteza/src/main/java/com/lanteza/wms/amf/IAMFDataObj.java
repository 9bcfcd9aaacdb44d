/*
 * Named AMFData values that can be read, stored, replaced or removed.
 */
package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String name);

	public void put(String name, AMFData data);

	public void put(String name, String value);

	public AMFData remove(String name);
}
