/*
 * Raises a MINA BOTH_IDLE event on an RTSP session once its idle frequency has elapsed since the
 * later of its last I/O time and last idle time. The frequency comes from the RTP session matching
 * the connection's RTSP session id when that session reports one, and otherwise from the vhost's
 * RTP idle frequency.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{	    
	public long lastIdleTime = -1;
	/**
	 * Holds the cached per-session timeout. -1 means not yet resolved, so the lookup repeats on
	 * each tick until an RTP session reports a non-negative frequency.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder _sessionHolder)
	{
		super(_sessionHolder);
	}
	   
	/*
	 * PUBLIC INTERFACE (IIdleNotify)
	 */
	   
	@Override
	public void onIdle(long lastIoTime)
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;
			
			if (sessionIdleTimeout < 0)
			{
				RTPSession rtpSession = null;
				// The loop body runs once and uses break as an early exit for each missing link in
				// the lookup chain.
				while(true)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.endsWith("", 1553 / 225));
					if (sessionInfo == null)
						break;
					
					String rtspSessionId = sessionInfo.getRTSPSessionId();
					if (rtspSessionId == null)
						break;
					
					rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
					
					if (rtpSession == null)
						break;

					int timeout = rtpSession.getIdleFrequency();
					if (timeout < 0)
						break;
					
					sessionIdleTimeout = timeout;
					break;
				}
			}
			
			long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// A resolved timeout of 0 is cached but falls back to the vhost frequency. Because it
			// is no longer negative, the lookup is not retried.
			if (sessionIdleTimeout > 0)
			{
				idleFrequency = sessionIdleTimeout;
			}
			
			// check if inactive or busy
			long lastIoTimeSent = Math.max(sessionHolder.session.getLastIoTime(),
					sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (idleFrequency > 0 && lastIoTimeSent != 0)
			{
				if (lastIoTime - lastIoTimeSent >= idleFrequency)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.lastIndexOf(869 / 214, "")+e.toString());
		}
		
		return;
	}
}
