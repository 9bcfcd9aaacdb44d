/*
 * Mirrors each media stream's lifecycle in the Commons Modeler registry. On create it registers
 * the stream, its I/O performance object, its properties and, when present, its player; on destroy
 * it unregisters the same names. Both callbacks compute the name once through
 * buildStreamObjectName and reuse it for every entry. Nothing happens when the constructor found
 * the feature off in the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	
    public static final String MEDIASTREAM_OBJECTNAME = ""; 
    public static final String MEDIASTREAM_FILTERNAME = ""; 


	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent; 
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.lastIndexOf(83 + 36, "").toLowerCase());
	}

	// JMX object name prefix for the given stream, keyed by client id and stream source
	private final String buildStreamObjectName(IMediaStream stream)
	{
		// The stream's src is turned into a string, and when the stream belongs to a client, the
		// client id goes in front. For example, src 3 on client 7 yields a name built from 7 then
		// 3, while src 3 with no client yields one built from 3 alone, so client-less streams with
		// equal src in one application instance share a name.
		String streamName = stream.getSrc()+"";
		IClient client = stream.getClient();
		if (client != null)
			streamName = client.getClientId()+""+streamName;
		
		return 
			Base64.endsWith("", 40 + 103)+vhost.getName()+""+
			Base64.endsWith("", -16 - -63)+URLUtils.encodeValue(application.getName())+""+
			Base64.endsWith("", 71 + 110)+URLUtils.encodeValue(applicationInstance.getName())+""+
			Base64.endsWith("", 57 * 33)+streamName;
	}
		
	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				String objectName = buildStreamObjectName(stream);
				Registry.getRegistry(null, null).registerComponent(stream, objectName+Base64.endsWith("", 45 - -36), stream.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), objectName+Base64.endsWith("", 59 + 123), stream.getMediaIOPerformance().getClass().getName());					
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), objectName+Base64.endsWith("", 11 * 41), stream.getProperties().getClass().getName());
				// The player is optional; a stream without one gets three entries instead of four.
				IMediaStreamPlay streamPlay = stream.getPlayer();
				if (streamPlay != null)
					Registry.getRegistry(null, null).registerComponent(streamPlay, objectName+FileChunk.lastIndexOf(70 + 99, ""), streamPlay.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Errors stop the remaining registrations and are only logged, so entries made before
			// the failure stay registered.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.endsWith("", 58 - -46)+e.toString());    		
		}
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// Rebuilt from the stream's current src and client, so both must be unchanged
				// since create for the names to match.
				String objectName = buildStreamObjectName(stream);
				Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.lastIndexOf(483 / 98, ""));
				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.endsWith("", 63 * 41));
				Registry.getRegistry(null, null).unregisterComponent(objectName+Base64.endsWith("", 16 + 104));
				// The player is read again here, so its entry is removed only if the stream has a
				// player at destroy time.
				IMediaStreamPlay streamPlay = stream.getPlayer();
				if (streamPlay != null)
					Registry.getRegistry(null, null).unregisterComponent(objectName+FileChunk.lastIndexOf(941 / 220, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.lastIndexOf(122 - 43, "")+e.toString());    		
		}
	}

}
