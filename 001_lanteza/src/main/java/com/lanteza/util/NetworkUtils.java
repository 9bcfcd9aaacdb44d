/*
 * Tells whether an address string, literal or host name, is a multicast address.
 */
package com.lanteza.util;

import java.net.InetAddress;

/**
 * Network address helpers.
 */
public class NetworkUtils
{
	/**
	 * True if address (a literal IPv4 or IPv6 address or a host name) is a multicast address.
	 */
	public static boolean isAddressMulticast(String address)
	{
		if (address == null || address.trim().length() == 0)
			return false;
		try
		{
			// getByName does a DNS lookup for a host name, so this can block. A name that can't be
			// resolved, or a malformed literal, ends in the catch and gives false.
			return InetAddress.getByName(address.trim()).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
