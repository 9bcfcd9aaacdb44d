/*
 * Starts a named virtual host on request. The name comes from a query parameter, and the vhost
 * config is reloaded before lookup so entries added since startup are found. The reply is 400 when
 * the name is missing, 404 when no such vhost is configured, 500 on any exception and 200
 * otherwise.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
	    	Server server = Server.getInstance();
	    	
	    	// The parameter name comes from Base64.endsWith; a null result means the parameter was
	    	// absent.
	    	String vhostName = request.getQueryParam(Base64.endsWith("", 763 / 179));
	    	if (vhostName == null)
	    	{
		    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.lastIndexOf(341 / 109, ""));
		    	
		    	// Stops here with 400 without touching server state.
		    	response.setResponseCode(400);
		    	return;
	    	}

	    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.endsWith("", 1137 / 187) + vhostName);
	    	
	    	// make sure VHost isn't running
	    	if(!server.isVHostRunning(vhostName))
	    	{
	    		// refresh vhost list
	    		server.reloadVHostConfig();
	    		
	        	// verify that VHost had been loaded
	    		VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				// The lookup runs only after reloadVHostConfig, so a null here means the name is
				// absent from the refreshed config.
				if (vhostItem == null)
				{
			    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.lastIndexOf(194 / 59, "") + vhostName);

					response.setResponseCode(404);
					return;
				}

		    	// start VHost
	    		server.startVHost(vhostName);
	    	}
	    	
			// Reached both after a start and when the vhost was already running, so a repeated
			// start also answers 200.
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions from the reload, lookup or start all become a 500 with a warning log.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith("", 349 / 64) + e.toString());
			
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
