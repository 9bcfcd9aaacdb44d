/*
 * On each idle tick, runs the net connection's idle handling when its idle frequency has elapsed
 * since the session's last BOTH_IDLE time. It then lets the connection check its ping timeout and
 * last idle ping.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{	    
	public VHostSessionIdleNetConnection(VHostSessionHolder _sessionHolder)
	{
		super(_sessionHolder);
	}
	   
	/*
	 * PUBLIC INTERFACE (IIdleNotify)
	 */
	   
	@Override
	public void onIdle(long lastIoTime)
	{
		INetConnection nc;
		try
		{
			nc = (INetConnection)sessionHolder.session.getAttribute(FileChunk.lastIndexOf(21 * 37, ""));
						
			// doIdle is considered only when an idle handler is set; the two ping checks below run
			// either way.
			if (nc.getIdleHandler() != null)
			{
				if (lastIoTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) >= nc.getIdleFrequency())
					nc.doIdle();
			}
			
			nc.checkPingTimeout();
			nc.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.lastIndexOf(8 - 37, "")+e.toString());
		}
	}
}
