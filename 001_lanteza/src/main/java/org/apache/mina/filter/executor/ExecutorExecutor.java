/*
 * Adapts a java.util.concurrent executor to the backport Executor interface, passing each task
 * straight to the wrapped executor.
 */
package org.apache.mina.filter.executor;

/**
 * Lets a java.util.concurrent executor run the tasks of an ExecutorFilter, which wants a backport executor.
 */
public class ExecutorExecutor implements edu.emory.mathcs.backport.java.util.concurrent.Executor
{
	private java.util.concurrent.Executor executor = null;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		// The executor is stored as given, so a null one fails only when a task is run.
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
