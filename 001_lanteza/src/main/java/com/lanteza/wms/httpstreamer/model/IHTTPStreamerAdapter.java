/*
 * Contract for an HTTP streaming adapter on a virtual host. It gets an id, host, properties and
 * streamer item, then init. It reports which resource paths it handles, whether an application
 * instance is live, a repeater or a DVR repeater, and how often it wants idle calls. It serves
 * requests on a network session and shuts down its sessions.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();
	public String getID();
	public void setID(String str);
	public void setVHost(IVHost vhost);
	public void setProperties(WMSProperties properties);
	public void setHTTPStreamerItem(HTTPStreamerItem item);
	public String getAdapterName();
	public boolean canHandle(String resourcePath);
	public boolean isLive(IApplicationInstance appInstance);
	public boolean isRepeater(IApplicationInstance appInstance);
	public boolean isDvrRepeater(IApplicationInstance appInstance);
	public int getIdleFrequency();
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session);
}
