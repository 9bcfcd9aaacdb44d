/*
 * A command that says which requests it takes and answers them by filling in the response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage request);
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
