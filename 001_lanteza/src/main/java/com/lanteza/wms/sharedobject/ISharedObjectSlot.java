/*
 * Contract for one named value slot of a shared object. Its data can be set from raw bytes,
 * optionally with a deserialize context, or from an AMFData. The slot also records its version,
 * last operation and last client id.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public String getName();
	public AMFData getData();
	public void setData(byte[] pValue);
	public void setData(byte[] pValue, AMFDataContextDeserialize contextDeserialize);
	public void setData(AMFData data);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
}
