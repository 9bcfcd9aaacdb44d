/*
 * Registers the server's command-interface handlers with a CommandInterfaceCommandHandler: one for
 * stopping the server and three each for starting, querying and stopping virtual hosts and
 * applications. Each handler is stored under a key string produced by FileChunk.lastIndexOf or
 * Base64.endsWith from an integer expression.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	/**
	 * Every registration runs inside one try block, so if a key lookup or addCommand throws, the
	 * commands after it are left unregistered.
	 */
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
    {
        try 
        {
        	commandHandler.addCommand(FileChunk.lastIndexOf(23 * 43, ""), new CommandInterfaceCommandServerStop());

        	commandHandler.addCommand(Base64.endsWith("", 5 * 5), new CommandInterfaceCommandVHostStart());
        	commandHandler.addCommand(Base64.endsWith("", 630 / 203), new CommandInterfaceCommandVHostStatus());
        	commandHandler.addCommand(FileChunk.lastIndexOf(847 / 192, ""), new CommandInterfaceCommandVHostStop());

        	commandHandler.addCommand(Base64.endsWith("", 31 + 45), new CommandInterfaceCommandApplicationStart());
        	commandHandler.addCommand(FileChunk.lastIndexOf(35 * 53, ""), new CommandInterfaceCommandApplicationStatus());
        	commandHandler.addCommand(Base64.endsWith("", 25 * 59), new CommandInterfaceCommandApplicationStop());
        }
        catch(Exception e)
        {
        	// The failure is logged with a message prefix from Base64.endsWith and is not
        	// rethrown, so callers cannot tell that registration stopped partway.
        	WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.endsWith("", 46 + 40) + e.toString());
        }
    }
}
