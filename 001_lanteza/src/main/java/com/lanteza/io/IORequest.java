/*
 * Runs an IIOTarget's executeIORequest as a Runnable and keeps a state number, guarded by this
 * object's lock, for callers to read or wait on.
 */
package com.lanteza.io;

/**
 * One read request of an IIOTarget, run on the IOScheduler's threads. Its state is 0 when idle, 1 when queued
 * (IOScheduler.execute) and 2 while running; it notifies its waiters when it returns to idle.
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
		if (state == 0)
			notifyAll();
	}

	public void run()
	{
		setState(2);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// Done in finally so that a target that throws still returns the request to idle and
			// wakes its waiters.
			setState(0);
		}
	}
}
