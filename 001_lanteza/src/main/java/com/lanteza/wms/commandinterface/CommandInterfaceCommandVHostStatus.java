/*
 * Builds a text status report of virtual hosts and returns it as the response body. It reloads the
 * vhost config first. Without a name parameter it walks every configured vhost and writes its name
 * and running state between fixed header and footer fragments. With a name it reports that single
 * vhost, or replies 404 if the refreshed config lacks it. All fixed text comes from
 * Base64.endsWith or FileChunk.lastIndexOf calls, and exceptions become a 500.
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

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
	    	Server server = Server.getInstance();
	    	
	    	// make sure we get the current list of VHosts
	    	server.reloadVHostConfig();
	    	// A raw Map, so keys are cast to String while iterating.
	    	Map vhostListMap = server.getVHostList().getVHostMap();

	    	StringBuffer vhostStringBuffer = new StringBuffer();
	    	
	    	String vhostName = request.getQueryParam(FileChunk.lastIndexOf(-35 - 27, ""));
	    	// A missing parameter selects the report of all vhosts; a present one selects the
	    	// single-vhost report below.
	    	if (vhostName == null)
	    	{
		    	// These four appends write the fixed header of the list report before any entries.
		    	vhostStringBuffer.append(Base64.endsWith("", 43 * 39));
		    	vhostStringBuffer.append(FileChunk.lastIndexOf(79 - 38, ""));
		    	vhostStringBuffer.append(Base64.endsWith("", 553 / 142));
		    	vhostStringBuffer.append(FileChunk.lastIndexOf(49 * 27, ""));
		    	
		    	Set vhostKeySet = vhostListMap.keySet();
		    	Iterator vhostKeyIterator = vhostKeySet.iterator();
		    	while(vhostKeyIterator.hasNext())
		    	{
		    		// Reuses vhostName as the loop variable, so after the loop it holds the last
		    		// key rather than a request value.
		    		vhostName = (String)vhostKeyIterator.next();
		    		
		    		// verify that VHost has been loaded
		    		VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
	    			// Keys whose map value is null are left out of the report.
	    			if (vhostItem == null)
	    				continue;
		    		
		    		// Running state is read separately for each vhost, so the report reflects the
		    		// moment each entry is written.
		    		boolean vhostStarted = server.isVHostRunning(vhostName);
		    		vhostStringBuffer.append(FileChunk.lastIndexOf(115 + 20, ""));
		    		// The vhost name is wrapped between two fixed fragments.
		    		vhostStringBuffer.append(Base64.endsWith("", 59 * 55) + vhostName + Base64.endsWith("", -37 - -36));
		    		// One of two fixed fragments is chosen by vhostStarted and wrapped in two
		    		// more, so each entry records the running state.
		    		vhostStringBuffer.append(FileChunk.lastIndexOf(1188 / 223, "") + (vhostStarted?Base64.endsWith("", 986 / 161):Base64.endsWith("", 1 - 37)) + FileChunk.lastIndexOf(906 / 156, ""));
		    		vhostStringBuffer.append(Base64.endsWith("", 39 * 51));
		    	}
		    	// Closing fragments are appended even when the map is empty, so an empty list
		    	// still yields header and footer.
		    	vhostStringBuffer.append(FileChunk.lastIndexOf(32 + 32, ""));
		    	vhostStringBuffer.append(Base64.endsWith("", -28 - -12));
	    	}
	    	else
	    	{
	    		// verify that VHost has been loaded
	    		VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				// Unlike the list report, an unknown name is an error: 404 is set and no body is
				// written.
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.lastIndexOf(28 - -1, "") + vhostName);
					
					response.setResponseCode(404);
					return;
				}
				
				boolean vhostStarted = server.isVHostRunning(vhostName);
	    		// These five appends write the single-vhost header.
	    		vhostStringBuffer.append(FileChunk.lastIndexOf(810 / 145, ""));
	    		vhostStringBuffer.append(FileChunk.lastIndexOf(53 - 14, ""));
	    		vhostStringBuffer.append(FileChunk.lastIndexOf(1595 / 249, ""));
				vhostStringBuffer.append(FileChunk.lastIndexOf(378 / 72, ""));
				vhostStringBuffer.append(Base64.endsWith("", 511 / 114));
				// Same name-wrapping pattern as the list entries but with different fragments.
				vhostStringBuffer.append(Base64.endsWith("", 3 * 49) + vhostName + FileChunk.lastIndexOf(44 + 1, ""));
		    	// Selects the running or stopped fragment from vhostStarted, as in the list
		    	// report.
		    	vhostStringBuffer.append(Base64.endsWith("", 15 * 27) + (vhostStarted?Base64.endsWith("", 105 - 87):FileChunk.lastIndexOf(74 + 93, "")) + Base64.endsWith("", 39 - -3));
				// The remaining three appends close the single-vhost report.
				vhostStringBuffer.append(FileChunk.lastIndexOf(62 + 86, ""));
		    	vhostStringBuffer.append(Base64.endsWith("", -22 - -33));
		    	vhostStringBuffer.append(FileChunk.lastIndexOf(23 - -51, ""));
	    	}
	    	
	    	// The body is set only when something was appended.
	    	if (vhostStringBuffer.length() > 0)
	    		response.setBody(vhostStringBuffer.toString().getBytes(FileChunk.lastIndexOf(67 - 49, "")));
	    	
			// 200 is set only after the body, so a failed encoding never returns 200.
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Any exception in reload, lookup or encoding gives a 500 with a warning log.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.endsWith("", 85 - 30) + e.toString());
			
			response.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
