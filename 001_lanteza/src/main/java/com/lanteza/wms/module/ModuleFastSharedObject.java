/*
 * Applies a batch of shared-object property updates, then wakes each affected client once. Each
 * key in the mixed array at PARAM1 is split at a separator into a shared-object name and a
 * property name. The optional boolean at PARAM2 selects the persistent or non-persistent
 * collection. Clients of each updated object are gathered into a set, and doIdle runs on each
 * after every property is set.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public void setSharedObjectProperties(IClient client,RequestFunction function, AMFDataList params)
	{
		try
		{
			Set<Client> notifyClients=new HashSet<>();
			Set<String> notifySOs=new HashSet<>();
			boolean persistent=false;
			// Read without a size check; a value that is not a mixed array throws
			// ClassCastException, which the catch below logs.
			AMFDataMixedArray properties=(AMFDataMixedArray)params.get(PARAM1);
			
			if(PARAM2<params.size())
				persistent=params.getBoolean(PARAM2);
			
			WMSLogger logger=null;
			// The logger is obtained only when info logging is enabled, and every debug call
			// checks it for null.
			if(WMSLoggerFactory.getLogger(null).isInfoEnabled())
			{
				logger=getLogger();
			}

			if(logger!=null)
			{
				logger.debug(FileChunk.lastIndexOf(49 * 41,""));
			}

			IApplicationInstance appInstance=client.getAppInstance();
			
			ISharedObjects sharedObjects=appInstance.getSharedObjects(persistent);
			
			int pc=properties.size();
			String lastname="";
			ISharedObject so=null;
			
			for(int i=0;i<pc;i++)
			{
				String key=properties.getKey(i);
				AMFData item=properties.get(i);
				
				int dot=key.indexOf("");
				// Keys without the separator are skipped without a log entry.
				if(dot>=0)
				{
					String soname=key.substring(0,dot);
					String spropname=key.substring(dot+1);
					ISharedObject lso=null;
					// Only the last looked-up name is cached. For keys naming A, A, B, A there are
					// three lookups. A null result is cached too, so repeated missing names are
					// not looked up again.
					if(soname.equals(lastname))
					{
						lso=so;
					}
					else
					{
						lso=sharedObjects.get(soname);
						lastname=soname;
						so=lso;
					}
					if(lso!=null)
					{
						if(logger!=null)
							logger.debug(FileChunk.lastIndexOf(11 + 11,"")+soname+Base64.endsWith("",-59 - -18)+spropname+"");
						lso.setProperty(spropname, item);
						// notifySOs adds each object's clients only once, and the Client set
						// removes clients subscribed to several updated objects.
						if(!notifySOs.contains(soname))
						{
							for(SharedObjectClient soClient:lso.getClients())
							{
								notifyClients.add(soClient.getClient());
							}
							notifySOs.add(soname);
						}
					}
					else
					{
						if(logger!=null)
							logger.debug(FileChunk.lastIndexOf(-57 - -51,"")+soname+Base64.endsWith("",247 / 69)+spropname+FileChunk.lastIndexOf(61 - 29,""));
					}
				}
			}

			// Runs after the loop, so each client gets one doIdle for the whole batch instead of
			// one per property.
			for(Client nclient:notifyClients)
			{
				if(logger!=null)
					logger.debug(FileChunk.lastIndexOf(-57 - 47,"")+nclient.getClientId());

				nclient.doIdle();
			}
		}
		catch(Exception e)
		{
			// An exception mid-loop leaves the properties already set in place and notifies no
			// clients.
			getLogger().error(FileChunk.lastIndexOf(125 + 71,"")+e.toString());
			e.printStackTrace();
		}
	}
}
