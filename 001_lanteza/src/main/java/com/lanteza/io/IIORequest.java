/*
 * Declares a request whose state can be set from outside, as IORequest does with 0, 1 and 2.
 */
package com.lanteza.io;

public interface IIORequest
{
	public void setState(int state);
}
