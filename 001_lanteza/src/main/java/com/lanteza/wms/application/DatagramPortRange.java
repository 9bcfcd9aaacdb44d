/*
 * Tests whether a UDP port falls inside a closed range, or accepts any port when built as an
 * all-ports range.
 */
package com.lanteza.wms.application;

/**
 * A range of UDP ports (both ends included) from which an application instance accepts incoming RTP.
 */
public class DatagramPortRange
{
	private int portStart = 0;
	private int portEnd = 0;
	private boolean allPorts = false;

	public DatagramPortRange(int portStart, int portEnd)
	{
		// Ends are swapped if given backwards, so (6000, 5000) becomes 5000..6000.
		this.portStart = Math.min(portStart, portEnd);
		this.portEnd = Math.max(portStart, portEnd);
	}

	/**
	 * A range that accepts every port.
	 */
	public static DatagramPortRange createAllPorts()
	{
		DatagramPortRange range = new DatagramPortRange(0, 65535);
		// Set after construction, so isValid skips the bound check entirely.
		range.allPorts = true;
		return range;
	}

	public boolean isValid(int port)
	{
		if (allPorts)
			return true;
		return port >= portStart && port <= portEnd;
	}
}
