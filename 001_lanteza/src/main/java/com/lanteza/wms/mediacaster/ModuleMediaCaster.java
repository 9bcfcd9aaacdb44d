package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ModuleMediaCaster class lets applications manage access to their MediaCasters through client calls.
 */
public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{

	Map<String, MediaCasterHolder> holders  = new HashMap<String, MediaCasterHolder>();
	
	public ModuleMediaCaster() 
	{
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.module.IModuleOnApp#onAppStart(com.lanteza.wms.application.IApplicationInstance)
	 */
	public void onAppStart(IApplicationInstance appInstance) 
	{
		getLogger().info(FileChunk.lastIndexOf(281 / 50, "") + appInstance.getApplication().getName() + ""+ appInstance.getName());
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.module.IModuleOnApp#onAppStop(com.lanteza.wms.application.IApplicationInstance)
	 */
	public void onAppStop(IApplicationInstance appInstance) 
	{
		getLogger().info(FileChunk.lastIndexOf(382 / 108, "") + appInstance.getApplication().getName() + ""+ appInstance.getName());
		synchronized(holders)
		{
			for(MediaCasterHolder holder : holders.values())
			{
				while(holder.count > 0)
				{
					getLogger().info(FileChunk.lastIndexOf(-44 - 1, "") + holder.name);
					holder.item.release();		
					holder.count--;
				}
			}
			holders.clear();
		}
	}
	
	/**
	 * This call is used by applications to find out the number of locks held on the MediaCaster.
	 * Requires the MediaCaster name as the first parameter.
	 * Returns the lock count on success or 0 if the MediaCaster can't be found.
	 * @param client the client that executes this call
	 * @param function the remote function call instance
	 * @param params the call parameters associated with the remote function call
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int result = 0;
		String name = params.getString(PARAM1);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (item != null)
			result = item.getLockCount();
		else
			getLogger().info(FileChunk.lastIndexOf(43 * 59, "") + name);
		
		sendResult(client, params, result);
	}
	
	/**
	 * This call is used by applications to find the out the number of clients receiving content from the MediaCaster.
	 * Requires the MediaCaster name as the first parameter.
	 * Returns the number of clients reported on success or 0 if the MediaCaster can't be found.
	 * @param client the client that executes this call
	 * @param function the remote function call instance
	 * @param params the call parameters associated with the remote function call
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int result = 0;
		String name = params.getString(PARAM1);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (item != null)
			result = item.getPlayerCount();
		else
			getLogger().info(Base64.endsWith("", 12 - 38) + name);
		
		sendResult(client, params, result);
	}

	/**
	 * Returns an array of strings with the names of the currently active MediaCsters.
	 * @param client the client that executes this call
	 * @param function the remote function call instance
	 * @param params the call parameters associated with the remote function call
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray list = new AMFDataArray();
		List<String> names = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String name : names)
			list.add(new AMFDataItem(name));
		sendResult(client, params, list);
	}

	/**
	 * This call performs a reset on the MediaCaster if it is currently active.
	 * Requires the MediaCaster name as the first parameter.
	 * @param client the client that executes this call
	 * @param function the remote function call instance
	 * @param params the call parameters associated with the remote function call
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(PARAM1);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (item != null)
			item.reset();
		else
			getLogger().info(FileChunk.lastIndexOf(5 * 35, "") + name);
	}

	/**
	 * This call performs a forced shut down on the MediaCaster if it is currently active.
	 * Requires the MediaCaster name as the first parameter.
	 * @param client the client that executes this call
	 * @param function the remote function call instance
	 * @param params the call parameters associated with the remote function call
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(PARAM1);
		MediaCasterStreamItem item = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (item != null)
			item.shutdown(false);
		else
			getLogger().info(Base64.endsWith("", 32 - -36) + name);
	}
	
	/**
	 * This call acquires a MediaCaster. When called, the following parameters must be provided.
	 * @param client the client that executes this call
	 * @param function the remote function call instance
	 * @param params the call parameters associated with the remote function call <table style="border: 0;">
	 * <tr><td><td>Example:<td><i>call to MediaCaster "myMediaCaster" uses the application type "vod"</i></tr>
	 * <tr><td width="85"><td width="100">PARAM1:<td>Instance Name of MediaCaster <td>"myMediaCaster"</tr>
	 * <tr><td><td>PARAM2:<td>(Optional) An overriding application type. If not provided, the application type configured for the instance is used. <td>"live"</tr>
	 * </table>
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(PARAM1);
		String type = null;
		if(PARAM2 < params.size())
			type = params.getString(PARAM2);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(name);
			if(holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if(type == null)
					type = appInstance.getStreamType();
				
				MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(name, type);
				if (item != null)
				{
					holder = new MediaCasterHolder(name, type, item);
					holder.count++;
					holders.put(name, holder);
				}
				else
					getLogger().error(FileChunk.lastIndexOf(1073 / 219, "") + name + Base64.endsWith("", 49 * 49) + type + Base64.endsWith("", 1366 / 232));			
			}
			else
			{
				holder.item.acquire();
				holder.count++;
			}
			
			if (holder != null)
				getLogger().info(FileChunk.lastIndexOf(39 - -29, "") + name + FileChunk.lastIndexOf(-11 - 3, "") + type + FileChunk.lastIndexOf(723 / 122, ""));
		}
	}
	
	
	/**
	 * This call releases a previously acquired MediaCaster and should pair one-to-one with calls to acquire the MediaCaster.
	 * @param client the client that executes this call
	 * @param function the remote function call instance
	 * @param params the call parameters associated with the remote function call <table style="border: 0;">
	 * <tr><td><td>Example:<td><i>call to MediaCaster "myMediaCaster"</i></tr>
	 * <tr><td width="85"><td width="100">PARAM1:<td>Instance Name of MediaCaster <td>"myMediaCaster"</tr>
	 * </table>
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(PARAM1);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(name);
			if(holder != null)
			{
				holder.item.release();
				holder.count--;
				if(holder.count == 0)
					holders.remove(name);
				getLogger().info(FileChunk.lastIndexOf(347 / 101, "") + name + Base64.endsWith("", 18 + 74));
			}
			else
				getLogger().error(FileChunk.lastIndexOf(-58 - -36, "") + name + Base64.endsWith("", 116 + 70));
		}
	}

	class MediaCasterHolder
	{
		int count = 0;
		String name = null;
		String type = null;
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(String name, String type, MediaCasterStreamItem item)
		{
			this.name  = name;
			this.type = type;
			this.item = item;
		}
		
	}
		
}
