/*
 * Holds no state and has only a public no-argument constructor, so every instance is
 * interchangeable with any other.
 */
package com.lanteza.wms.plugin.multicastpublish;

// Maps published stream names to the multicast addresses they are sent to. It is only used as a
// logging category (no member of it is used), so it has no members.
public class MulticastPublishAddressMapper
{
	public MulticastPublishAddressMapper()
	{
	}
}
