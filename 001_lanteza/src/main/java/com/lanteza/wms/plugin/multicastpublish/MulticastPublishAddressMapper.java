package com.lanteza.wms.plugin.multicastpublish;

// Maps published stream names to the multicast addresses they are sent to. The first commit refers
// to this class only as a logging category (no member of it is used), so it holds no members yet.
public class MulticastPublishAddressMapper
{
	public MulticastPublishAddressMapper()
	{
	}
}
