/*
 * Implemented by worker threads that can drop per-task state when clear runs.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
