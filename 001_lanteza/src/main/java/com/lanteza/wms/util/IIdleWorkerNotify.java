/*
 * Listener that IdleWorkersUtil tells whenever it starts or halts a worker.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil worker);
	public void onIdleWorkerDestroy(IdleWorkerUtil worker);
}
