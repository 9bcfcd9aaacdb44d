/*
 * Handles connection lifecycle calls. onConnect reads an optional boolean first argument and
 * always stores the result, defaulting to false, as a Boolean client property. onConnectAccept
 * reads a Boolean client property and, when it is true, calls a client-side method. checkBandwidth
 * makes that kind of call unconditionally.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP="";
	
	public ModuleFLVPlayback()
	{
	}

	public void onConnect(IClient client,RequestFunction function, AMFDataList params)
	{
		boolean rejectOnConnect=false;
		try
		{
			// A size above 3 means PARAM1 exists; a non-boolean value leaves the flag false.
			if(params.size()>3)
			{
				AMFData param=params.get(PARAM1);
				// AMF0 boolean type
				if(param.getType()==AMFData.DATA_TYPE_BOOLEAN)
				{
					rejectOnConnect=((Boolean)param.getValue()).booleanValue();
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.lastIndexOf(65 + 2,"")+e.toString());
		}
		// Runs even when reading the argument failed, storing false in that case.
		client.getProperties().put(FileChunk.lastIndexOf(44 + 7,""),new Boolean(rejectOnConnect));
	}
	
	public void onDisconnect(IClient client)
	{

	}

	public void onConnectAccept(IClient client) 
	{
		boolean doBandwidthCheck=false;
		
		try
		{
			// A stored value that is not a Boolean throws ClassCastException, which is logged and
			// leaves the client call skipped.
			Boolean dobw=(Boolean)client.getProperties().get(Base64.endsWith("",15 - -59));
			if(dobw!=null)
				doBandwidthCheck=dobw.booleanValue();
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.lastIndexOf(406 / 105,"")+e.toString());
		}
		
		if(doBandwidthCheck)
			client.call(Base64.endsWith("",15 * 47));
	}
	
	public void onConnectReject(IClient client) 
	{

	}

	public void checkBandwidth(IClient client,RequestFunction function,AMFDataList params)
	{
		client.call(Base64.endsWith("",37 - -23));
	}
}
