/*
 * Maps command names to ordered lists of ICommandInterfaceCommand, and a single lock object guards
 * every change and lookup. Commands are registered either as instances or by class name.
 * getCommand walks a name's list in order and returns the first command whose canHandle accepts
 * the request, so several commands can share one name and split requests between them.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * Each list keeps registration order (unless an index is given), and that order decides which
	 * command wins in getCommand.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String commandName, String className)
	{
		addCommand(commandName, className, -1);
	}

	public void addCommand(String commandName, ICommandInterfaceCommand command)
	{
		addCommand(commandName, command, -1);
	}
	
	/**
	 * Creates the command through the class's public no-argument constructor; if loading,
	 * instantiation or the cast fails, the error is logged and nothing is registered.
	 */
	public void addCommand(String commandName, String className, int index)
	{
		ICommandInterfaceCommand command = null;

		try
		{
			Class<?> cl = Class.forName(className);
			if (cl == null)
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.endsWith("", -94 + 97)+className);
			else
			{
				command = (ICommandInterfaceCommand)cl.newInstance();
				if (command == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.lastIndexOf(-18 + 116, "")+className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(FileChunk.lastIndexOf(47 + 26, "")+e.toString());
		}
		
		if (command != null)
			addCommand(commandName, command, index);
	}
	
	public void addCommand(String commandName, ICommandInterfaceCommand command, int index)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandList = commandsByName.get(commandName);
			if (commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(commandName, commandList);
			}
			
			// An index inserts only inside the existing list: with 2 entries, index 1 goes between
			// them, while 2, 5 or -1 append at the end.
			if (index >= 0 && index < commandList.size())
				commandList.add(index, command);
			else
				commandList.add(command);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without the lock while registrations continue.
	 */
	public Set<String> getCommandNames()
	{
		Set<String> commandNames = new HashSet<String>();
		synchronized(lock)
		{
			commandNames.addAll(commandsByName.keySet());
		}
		return commandNames;
	}
	
	/**
	 * Returns a copy of the name's list, or an empty list for an unknown name.
	 */
	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commoandList = commandsByName.get(commandName);
			if (commoandList != null)
				commands.addAll(commoandList);
		}
		return commands;
	}

	/**
	 * canHandle runs while the lock is held, so a slow check delays registrations and other
	 * lookups; an exception from it counts as false and the search continues.
	 */
	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage requestMessage)
	{
		ICommandInterfaceCommand commandToInvoke = null;
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commoandList = commandsByName.get(commandName);
			if (commoandList != null)
			{
				for(ICommandInterfaceCommand c : commoandList)
				{
					boolean canHandle = false;
					try
					{
						canHandle = c.canHandle(requestMessage);
					}
					catch (Exception e)
					{}
					
					if (canHandle)
					{
						commandToInvoke = c;
						break;
					}
				}
			}
		}
		
		return commandToInvoke;
	}
}
