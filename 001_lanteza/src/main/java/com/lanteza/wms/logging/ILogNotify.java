/*
 * Callback receiving each log event with its level, message, stream, category, event, stream id
 * and user data.
 */
package com.lanteza.wms.logging;

import org.apache.log4j.Level;

import com.lanteza.wms.stream.IMediaStream;

public interface ILogNotify
{
	public void onLog(Level logLevel, String message, IMediaStream stream, String category, String eventDesc, int streamId, String userData);
}
