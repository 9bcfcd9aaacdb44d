/*
 * Idle callback for an HTTP session: on each onIdle it takes the later of the session's last I/O
 * time and last both-idle time. When the host keep-alive timeout is positive, that time is
 * non-zero and the time elapsed has reached the timeout, it increments the idle count and fires
 * sessionIdle down the MINA filter chain. Failures are logged, not thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long curtime)
	{
		try
		{
			long keepAliveTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			
			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// With a timeout of 30000 and a lastTime of 1000, a curtime of 31000 fires (30000 >=
			// 30000) but 30999 does not; a lastTime of 0 means no activity has been recorded, so
			// nothing fires.
			if (keepAliveTimeout > 0 && lastTime != 0 && (curtime - lastTime) >= keepAliveTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(FileChunk.lastIndexOf(33 * 37, "")+e.toString());
		}
	}
	
}
