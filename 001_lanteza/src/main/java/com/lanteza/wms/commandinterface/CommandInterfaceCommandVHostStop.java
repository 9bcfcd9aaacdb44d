/*
 * Stops a named virtual host on request. The name comes from a query parameter: 400 when it is
 * missing, 500 on any exception and 200 otherwise. When the vhost is running but has no map entry,
 * the reply is 404. Unlike the start command, it does not reload the vhost config, so the map
 * lookup sees the currently loaded list.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
	    	Server server = Server.getInstance();
	    	
	    	// The parameter name comes from Base64.endsWith; absence shows up as null.
	    	String vhostName = request.getQueryParam(Base64.endsWith("", 1267 / 228));
	    	if (vhostName == null)
	    	{
		    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.endsWith("", 31 * 49));

		    	// Missing name ends the call with 400 before any state is checked.
		    	response.setResponseCode(400);
		    	return;
	    	}
	      	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.endsWith("", 7 * 61) + vhostName);

	      	// make sure VHost is running
	    	if(server.isVHostRunning(vhostName))
	    	{
	    		// verify that VHost has been loaded
	    		VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				// Checked only for running vhosts; a running name with no entry in the loaded map
				// gets 404 and is not stopped.
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.lastIndexOf(18 - -51, "") + vhostName);

					response.setResponseCode(404);
					return;
				}
		
		    	// stop the VHost
		    	server.stopVHost(vhostName);
	    	}
	    	
			// Sent after a stop as well as when nothing was running.
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions from the state check, lookup or stop are logged as warnings and answered
			// with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.lastIndexOf(15 * 9, "") + e.toString());
			
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
