/*
 * Ping callback that receives the client, param1, param2 and a success flag.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long param1, int param2, boolean success);
}
