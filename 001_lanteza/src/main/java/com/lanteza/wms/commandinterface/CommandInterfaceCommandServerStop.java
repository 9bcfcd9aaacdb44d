/*
 * Handles a server-stop command by replying 200 at once and doing the actual shutdown on a
 * separate thread. invoke sets the response code, hands the request's IoSession to a new
 * ServerStopper thread and returns. The thread closes that session, waits half a second and then
 * calls Server.stopServer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
    	WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(FileChunk.lastIndexOf(29 - 18, ""));
    	
    	// The code is set before the thread starts, so the reply is never held up by the shutdown.
    	response.setResponseCode(200);

    	// make sure to send the response first and then stop the server
    	ServerStopper serverStopper = new ServerStopper();
    	serverStopper.ioSession = request.getIoSession();
    	serverStopper.start();
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	/**
	 * A plain Thread subclass whose run reads only the ioSession field, so the field must be
	 * assigned before start is called.
	 */
	class ServerStopper extends Thread 
	{
		IoSession ioSession = null;

		public void run() 
		{
 			try 
 			{
 				// Null-checked so a stop can still proceed when the request carries no session.
 				if(ioSession != null)
 					ioSession.close();
 	    		
 				// Pauses 500 ms between closing the session and stopping the server.
 				Thread.currentThread().sleep(500);
				Server.getInstance().stopServer();

 			} 
 			catch (Exception e) 
 			{
				// Any failure in closing, sleeping or stopping is only logged as a warning, so the
				// server may be left running.
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(FileChunk.lastIndexOf(441 / 119, "") + e.toString());
 			}
 		}
	}
}
