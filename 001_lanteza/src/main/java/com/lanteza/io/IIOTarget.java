/*
 * Declares a target whose executeIORequest does the I/O work of a queued request.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
