/*
 * Matches replies to calls made by a client. add stores a callback under a rising integer index
 * and returns that index. handleResult reads the index back from element 1 of the reply, removes
 * the callback and runs it. Map access is synchronized on the object, but the callback runs
 * outside the lock, so a slow callback does not hold up other callers.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
    public final static int RESULTINDEX_CLIENT2SERVER = 1;
    public final static int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map pendingResults = new HashMap();
    /**
     * The default constructor starts numbering at RESULTINDEX_SERVER2CLIENT; the other constructor
     * lets the caller choose the starting point.
     */
    private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
 	public ClientCallResults()
 	{
        initResultIndex(RESULTINDEX_SERVER2CLIENT);
 	}
 	
 	public ClientCallResults(int initialResultIndex)
 	{
        initResultIndex(initialResultIndex);
 	}
 	
    private final void initResultIndex(int initialResultIndex)
    {
   		this.resultIndex = initialResultIndex;
    }
    
 	public synchronized int add(IModuleCallResult callResult)
 	{
 		// Returns the index from before the increment. Starting at 120781448, the first add gets
 		// 120781448 and the next gets 120781449. Past Integer.MAX_VALUE the counter wraps to
 		// negative values.
 		int callresultIndex = resultIndex;
   		pendingResults.put(new Integer(callresultIndex), callResult);
 		resultIndex++;
 		return callresultIndex;
 	}

 	public void handleResult(IClient client, RequestFunction request, AMFDataList message)
 	{
 		IModuleCallResult callResult = null;
 		synchronized (this)
 		{
 	 		AMFData responseIndex = message.get(1);
 	 		// The reply index arrives as a Double and is truncated to an int; a value of any other
 	 		// type throws ClassCastException. An unknown index is logged and no callback runs.
 	 		Integer callIndex = new Integer(((Double)responseIndex.getValue()).intValue());
 	 		callResult = (IModuleCallResult)pendingResults.get(callIndex);
 	 		if (callResult != null)
 	 			pendingResults.remove(callIndex);
 	 		else
 	 			WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.endsWith("", 20 - -48) + callIndex);
  		}
 		if (callResult != null)
 			callResult.onResult(client, request, message);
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
