/*
 * Session type for this streamer that fixes its connection type, session protocol and timeout in
 * the constructor and adds one global log value when logging values are refreshed.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> loggerClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		super();
		// Every new session starts with the same connection type, protocol and 20000 timeout, set
		// on the inherited connectionHolder and session.
		connectionHolder.setConnectionType(6); 
		this.setSessionProtocol(4);
		this.setSessionTimeout(20000);																				
	}

	@Override
	public void shutdown()
	{
		super.shutdown();																														
	}

	@Override
	public void updateLoggingValues()
	{
		// The base values are set first, then one extra global value is added on top of them.
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(13 * 3,
				""), "");	
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();

	}
}
