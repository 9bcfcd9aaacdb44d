/*
 * One instance is created at class load and getNextSSRC is synchronized, so all callers draw
 * against the same history.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashSet;

// Hands out random 32 bit RTP synchronization source identifiers, none twice among the recent ones
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private static final int MAXREMEMBERED = 65536;
	private LinkedHashSet<Long> issued = new LinkedHashSet<Long>();

	private RTPSSRCGeneratorSingleton()
	{
	}

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		while (true)
		{
			// Takes 32 random bits as an unsigned value; zero, or any value still remembered, is
			// drawn again.
			ssrc = random.nextInt() & 0xFFFFFFFFL;
			if (ssrc != 0 && !issued.contains(new Long(ssrc)))
				break;
		}
		issued.add(new Long(ssrc));
		// Only the newest 65536 values are remembered. Past that, the oldest is dropped and may be
		// issued again.
		if (issued.size() > MAXREMEMBERED)
		{
			Iterator<Long> iter = issued.iterator();
			iter.next();
			iter.remove();
		}
		return ssrc;
	}
}
