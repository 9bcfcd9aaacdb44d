/*
 * Lets a worker be submitted at most once at a time. runIfNeeded checks the active flag, the
 * running flag and the subclass's isWorkWaiting under the lock, marks the worker running, and only
 * then submits it to the pool outside the lock. init must run first, because it copies the
 * session, native session and native handle that subclasses and doNativeLogging use.
 * setActive(false) only blocks new submissions and does not stop a run already handed to the pool.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Base of the transcoder workers (decoders, scaler, encoders). A worker runs on the vhost's
 * handler thread pool only while it has work waiting: runIfNeeded (called under the worker's
 * lock) hands it to the pool once, and the worker's run loop handles at most maxCycleCount
 * items before giving its thread back.
 */
public abstract class TranscoderWorkerBase implements Runnable
{
	public static final int DEFAULT_MAXCYCLECOUNT = 10;

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = DEFAULT_MAXCYCLECOUNT;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (isRunning || !active)
				return;

			if (!isWorkWaiting())
				return;

			// The flag is set before the lock is released, so a second caller that arrives before
			// the pool starts the task returns early instead of submitting it twice.
			isRunning = true;
		}

		try
		{
			liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
		}
		catch(Exception e)
		{
			synchronized(lock)
			{
				// Clearing the flag when submission throws lets a later runIfNeeded try again;
				// without it the worker would stay marked running with nothing running it.
				isRunning = false;
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).error("transcoder worker not started: " + e.toString());
		}
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.active = active;
		}
	}
}
