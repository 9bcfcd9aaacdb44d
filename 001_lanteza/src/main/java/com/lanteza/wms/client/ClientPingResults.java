/*
 * Tracks pings that await an answer, each stored as a small map that holds the time given to add,
 * the index and a callback, keyed by ping index. handleResult removes a ping, records a round-trip
 * time on the client and runs the callback. checkPingTimeout reports each ping older than the
 * client's ping timeout as failed through the same handleResult path. All map access holds the
 * object's lock.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClientPingResults
{
	private Map pendingPings = new HashMap();
	private Client client = null;
		
 	public synchronized boolean exists(int pingIndex)
 	{
   		Map pingMap = (Map)pendingPings.get(new Integer(pingIndex));
		return (pingMap != null);	
 	}
  
	/**
	 * Adding an index that is already pending replaces the earlier entry, and that entry's
	 * callback is then never called.
	 */
	public synchronized int add(long currTime, int pingIndex, IModulePingResult callResult)
	{
		Map pingMap = new HashMap();
		pingMap.put(FileChunk.lastIndexOf(22 + 13, ""), new Long(currTime));
		pingMap.put(Base64.endsWith("", 120 - 90), new Integer(pingIndex));
		pingMap.put(FileChunk.lastIndexOf(17 * 19, ""), callResult);

		pendingPings.put(new Integer(pingIndex), pingMap);
		return pingIndex;
	}
 	
 	/**
 	 * The client parameter shadows the field and must be a Client because of the cast. When the
 	 * stored time is positive, the round trip is now minus the client's connect time minus the
 	 * stored time: with a connect time of 1000, a stored 500 and now at 2000, it is 500. The
 	 * method returns the stored time, not this difference, and returns 0 for an unknown index.
 	 */
 	public long handleResult(IClient client, int pingIndex, boolean result)
 	{
 		IModulePingResult callResult = null;
 		long roundTripTime = 0;
 		
 		Integer intPingIndex = new Integer(pingIndex);
 		synchronized (this)
 		{
 	 		Map pingMap = (Map)pendingPings.get(intPingIndex);
 	 		if (pingMap != null)
 	 		{
		 		callResult = (IModulePingResult)pingMap.get(FileChunk.lastIndexOf(63 * 13, ""));
		 		roundTripTime = ((Long)pingMap.get(Base64.endsWith("", 4 - 56))).longValue();
		 		pendingPings.remove(intPingIndex);

		 		if (roundTripTime > 0)
		 		{
			 		long totalRoundTripTime = System.currentTimeMillis() - client.getConnectTime() - roundTripTime;
			 		((Client)client).setPingRoundTripTime(totalRoundTripTime);
		 		}
 	 		}
  		}
		// The callback runs after the lock is released. Its result is false when checkPingTimeout
		// makes the call.
		if (callResult != null)
			callResult.onResult(client, roundTripTime, pingIndex, result);

		return roundTripTime;
 	}

	synchronized public void checkPingTimeout(IClient client, long currTime)
	{
		// no pending pings
		if (pendingPings.size() == 0)
			return;

		int maxPingTime = client.getPingTimeout();

		// The keys are copied first because handleResult removes entries while this loop runs.
		ArrayList pingIds = new ArrayList(pendingPings.keySet());
		for(int i=0;i<pingIds.size();i++)
		{
			Integer pingId = (Integer)pingIds.get(i);
			Map pingMap = (Map)pendingPings.get(pingId);
			if (pingMap != null)
			{
			 	long pingTime = ((Long)pingMap.get(FileChunk.lastIndexOf(1582 / 229, ""))).longValue(); 		
				long roundTripTime = currTime - pingTime;

				// With a timeout of 5000, a ping stored at 1000 and currTime at 7000, the elapsed
				// 6000 exceeds the timeout and the ping fails. handleResult re-enters the lock
				// that this thread already holds.
				if (roundTripTime > maxPingTime)
					handleResult(client, pingId.intValue(), false);
		}
		}
	}
}
