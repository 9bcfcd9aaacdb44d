/*
 * Contract for a media caster. init hands it its stream item, its definition, the application
 * instance, an id and a stream extension, and the getters then return that context. Players
 * register and unregister against it, network sessions report opening and closing, and doWatchdog,
 * forceReset and shutdown drive its lifecycle.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public IVHost getVHost();
	public IApplicationInstance getAppInstance();
	public String getMediaCasterId();
	public IMediaStream getStream();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public WMSProperties getProperties();
	public int getMediaCasterType();
	public int getIdleTimeout();
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public boolean doWatchdog();
	public void forceReset();
	public void shutdown(boolean isStop);
}
