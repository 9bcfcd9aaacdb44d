/*
 * Calls the client's doIdle once the client's idle frequency has elapsed since the later of the
 * session's last I/O time and last idle time. index is the time value passed in by the idle
 * worker.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{	    
	public VHostSessionIdleRTMP(VHostSessionHolder _sessionHolder)
	{
		super(_sessionHolder);
	}
	   
	/*
	 * PUBLIC INTERFACE (IIdleNotify)
	 */
	   
	@Override
	public void onIdle(long index) 
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			
			// check if inactive or busy
			long lastIoTimeSent = Math.max(sessionHolder.session.getLastIoTime(),
					sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A non-positive frequency or a zero lastIoTimeSent disables the check. For example,
			// frequency 2000, lastIoTimeSent 5000 and index 7500 give 2500 >= 2000, so doIdle is
			// called.
			if (idleFrequency > 0 && lastIoTimeSent != 0)
			{
				if (index - lastIoTimeSent >= idleFrequency)
					sessionHolder.client.doIdle();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(FileChunk.lastIndexOf(-46 - -24, "")+e.toString());
		}
	
		return;
	}
}
