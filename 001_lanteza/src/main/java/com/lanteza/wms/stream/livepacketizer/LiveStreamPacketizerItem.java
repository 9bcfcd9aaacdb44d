/*
 * Holds the settings of one packetizer definition; LiveStreamPacketizerBase.init copies its
 * properties and its repeater flag.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

/**
 * One live stream packetizer definition of a virtual host: its name, the packetizer class,
 * whether it repeats another server's stream and, for a repeater, the classes of the player
 * (origin side) and of the receiver (edge side).
 */
public class LiveStreamPacketizerItem
{
	private String name = null;
	/**
	 * Empty rather than null by default, so it can be shown without a null check.
	 */
	private String description = "";
	/**
	 * Set only by the constructor; there is no setter, so a different class needs a new item.
	 */
	private String baseClass = null;
	private boolean isRepeater = false;
	private String liveRepeaterPlayerClass = null;
	private String liveRepeaterReceiverClass = null;
	/**
	 * Returned live by getProperties, so settings are added to the item through that getter.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public void setRepeater(boolean isRepeater)
	{
		this.isRepeater = isRepeater;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Joins every field except the description with spaces; unset repeater classes print as null.
	 */
	public String toString()
	{
		return name+" "+baseClass+" "+isRepeater+" "+liveRepeaterPlayerClass+" "+liveRepeaterReceiverClass+" "+properties;
	}
}
