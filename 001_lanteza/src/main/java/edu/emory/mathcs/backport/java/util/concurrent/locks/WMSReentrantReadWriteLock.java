/*
 * Reentrant read/write lock from the backport library, typed as the server's lock interface, with
 * nothing added.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * A reentrant read/write lock of the server's lock type.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	/**
	 * Fixed so that serialized locks stay compatible with this class.
	 */
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
