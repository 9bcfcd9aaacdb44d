/*
 * Holds per-thread logging context: each worker thread carries the virtual host, client and
 * application instance it is serving, and builds a cached log-context string from them. setClient
 * and setAppInstance record the current owner and drop the cached string so getLogContext rebuilds
 * it on its next call. reset and clear wipe state between tasks, setting the vhost back to null
 * only when the thread was created without one. updateLoggingValues uses a key string to choose
 * which object's logging values and duration to refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	boolean clearVHostOnReset = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost wmsVHost)
	{
		super(runnable);
		vHost = wmsVHost;
		// A thread built without a vhost takes it from each client set on it and loses it on reset
		// or clear; a thread built with a vhost keeps it.
		clearVHostOnReset = (vHost==null); 
	}
	
	public VHostWorkerThread(IVHost wmsVHost)
	{
		super();
		vHost = wmsVHost;
		clearVHostOnReset = (vHost==null); 
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void reset()
	{
		// Passing null through setClient also drops the cached log context.
		setClient(null);
		if(clearVHostOnReset)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		logContext = null;
		// Unlike reset, this also forgets the application instance.
		client = null;
		appInstance = null;
		if(clearVHostOnReset)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	public void updateLoggingValues(String info, IMediaStream stream)
	{
		if(info.equals(Base64.endsWith("", 36 + 77)))
			Server.getInstance().updateLoggingDuration();
		
		// With a client, the code first refreshes or clears the logging values and then refreshes
		// at most one duration chosen by the key; without a client, only a duration is refreshed.
		if(client != null)
		{
			IClient streamClient = null;
			// streamClient is filled only under this key, preferring the stream's own client and
			// falling back to the thread's client.
			if(info.equals(Base64.endsWith("", 398 / 131)))
			{
				if(stream != null)
					streamClient = stream.getClient();
				if(streamClient == null)
					streamClient = client;
			}
			
			if(info.equals(FileChunk.lastIndexOf(-44 + 73, "")))
			{
				((Client)streamClient).updateLoggingValues();
			}
			else if(info.equals(Base64.endsWith("", 59 * 19)))
			{
				client.updateLoggingValues();
			}
			else
			{
				// Any key matching neither branch clears the client's logging values.
				client.clearLoggingValues();
			}
				
			if(info.equals(FileChunk.lastIndexOf(802 / 208, "")))
			{
				Server.getInstance().updateLoggingDuration();
			}
			else if(info.equals(FileChunk.lastIndexOf(90 - 68, "")))
			{
				client.getVHost().updateLoggingDuration();
			}
			else if(info.equals(Base64.endsWith("", 123 - 52)) || info.equals(FileChunk.lastIndexOf(124 + 118, "")))
			{
				if(client.getAppInstance()!=null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if(info.equals(FileChunk.lastIndexOf(48 - 27, "")))
			{
				((Client)streamClient).updateLoggingDuration();
			}
			else if(info.equals(FileChunk.lastIndexOf(31 + 82, "")))
			{
				client.updateLoggingDuration();
			}
		}
		else
		{
			// The application instance's duration is used if one is set, otherwise the server's.
			if(appInstance != null)
				((ApplicationInstance)appInstance).updateLoggingDuration();
			else
				Server.getInstance().updateLoggingDuration();
		}
	}
	
	public void setClient(Client newClient)
	{
		client = newClient;
		if(client != null)
		{
			// The vHost follows the client only on threads created without a vhost.
			if(clearVHostOnReset)
				vHost = client.getVHost();
		}
		clearContext();
	}

	public void setAppInstance(IApplicationInstance newAppInstance)
	{
		appInstance = newAppInstance;
		if(appInstance != null)
		{
			// Unlike setClient, this overwrites the vHost even on threads built with a fixed one.
			vHost = appInstance.getVHost();
		}
		clearContext();
	}
	
	public String getLogContext()
	{
		// The value stays cached until setClient, setAppInstance, clearContext or clear resets it
		// to null.
		if(logContext==null)
		{
			IApplicationInstance thisAppInstance = null;
			
			// When a client is set, its app instance is used even if it is null, and the directly
			// set one is ignored.
			if(client!=null)
				thisAppInstance = client.getAppInstance();
			else
				thisAppInstance = appInstance;
				
			if(thisAppInstance!=null)
			{
				IVHost thisVHost = thisAppInstance.getVHost();
				// Parts are joined with an empty separator, so vhost "a", application "b" and
				// instance "c" give "abc".
				logContext = thisVHost.getName()+""+thisAppInstance.getApplication().getName()+""+thisAppInstance.getName();
			}
			else if(vHost != null)
			{
				logContext = vHost.getName();
			}
			else
			{
				logContext = Base64.endsWith("", -14 - 7);
			}
		}
		return logContext;
	}
}
