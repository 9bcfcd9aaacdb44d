/*
 * Synchronized counter, so concurrent callers never get the same id; ids rise by one from firstId.
 */
package com.lanteza.wms.client;

/**
 * Hands out client ids in sequence, from a first id on.
 */
public class ClientID
{
	private int nextId = 0;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}

	public synchronized int getNextId()
	{
		return nextId++;
	}
}
