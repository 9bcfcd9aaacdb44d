/*
 * A checked exception that carries only its message; the serialVersionUID fixes the version of its
 * serialized form.
 */
package com.lanteza.wms.server;

/**
 * Thrown when a licensed feature is used without a license that allows it.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
