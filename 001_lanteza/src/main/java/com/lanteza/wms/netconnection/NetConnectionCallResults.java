/*
 * Hands out integer ids for outgoing calls and later routes each result back to the callback
 * registered under its id. add stores a callback under the current index and advances it.
 * handleResult takes the id from the second entry of the result's AMF list, removes the matching
 * callback and invokes it outside the lock.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults {
	
	public static final int RESULTINDEX_CLIENT2SERVER = 0x00000001;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	private Map callResults = new HashMap();
	
	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int startingResultIndex)
	{
		initResultIndex(startingResultIndex);
	}
	
	private final void initResultIndex(int startingResultIndex)
	{
		resultIndex = startingResultIndex;
	}
	
	
	/**
	 * Ids rise by one per call and wrap to negative past Integer.MAX_VALUE. An id still pending,
	 * for example after setResultIndex lowers the counter, is overwritten.
	 */
	public synchronized int add(INetConnectionCallResult r)
	{
		int cri = resultIndex;
		callResults.put(new Integer(cri), r);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.endsWith("", 57 + 17)+cri);
		return cri;
	}
	

	public void handleResult(INetConnection conn, RequestFunction r, AMFDataList req)
	{
		
		INetConnectionCallResult s = null;
		
		synchronized(this)
		{
			// The id arrives as a number read as a Double and truncated, so 5.0 maps to key 5; a
			// non-Double value throws ClassCastException.
			Integer key = new Integer(((Double)req.get(1).getValue()).intValue());
			
			s = (INetConnectionCallResult)callResults.get(key);
			if (s != null)
			{
				// Removing the entry makes each callback fire at most once; a result with an
				// unknown id is only logged.
				callResults.remove(key);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.lastIndexOf(66 + 117, "")+conn.getNetConnectionId()+Base64.endsWith("", 57 * 17)+key);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.lastIndexOf(-61 - 31, "")+conn.getNetConnectionId()+FileChunk.lastIndexOf(122 - 44, "")+key);
			}
		}
		
		if (s != null)
		{
			s.onResult(conn, r, req);
		}

	}
	
	public int getResultIndex()
	{
		return resultIndex;
	}
	
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}


}
