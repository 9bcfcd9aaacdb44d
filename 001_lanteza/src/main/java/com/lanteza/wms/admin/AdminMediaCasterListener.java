/*
 * Publishes each media caster, its stream item and its current source stream as MBeans in the
 * Commons Modeler registry, and withdraws them as the caster changes or goes away. casterStreams
 * is the state shared between callbacks: onSetSourceStream records the stream it registered. Both
 * onSetSourceStream and onMediaCasterDestroy remove that record before unregistering, so each
 * registration of a source stream is unregistered at most once. Every callback is skipped when the
 * constructor found the feature off, and player events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
    public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	// registered source streams indexed by media caster
	private Map casterStreams = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent; 
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Fixed at construction from the server's admin interface object list; nothing later
		// re-reads it.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.lastIndexOf(15 - 1, "").toLowerCase());
	}

	// JMX object name prefix for the given media caster
	private final String buildCasterObjectName(IMediaCaster mediaCaster)
	{
		// Unlike the client listener's name, the caster id here also goes through
		// URLUtils.encodeValue; the vhost name is appended unencoded.
		return  
			FileChunk.lastIndexOf(29 - -4, "")+vhost.getName()+""+
			FileChunk.lastIndexOf(-47 - 50, "")+URLUtils.encodeValue(application.getName())+""+
			Base64.endsWith("", 60 - -9)+URLUtils.encodeValue(applicationInstance.getName())+""+
			FileChunk.lastIndexOf(46 + 48, "")+URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}
	
	@Override
	public void onMediaCasterCreate(IMediaCaster mediaCaster) {
		try
		{
			if (enabled)
			{
				// The caster and its stream item get separate entries under the same prefix; a
				// failure on the first skips the second.
				Registry.getRegistry(null, null).registerComponent(mediaCaster, buildCasterObjectName(mediaCaster)+Base64.endsWith("", 27 * 21), mediaCaster.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildCasterObjectName(mediaCaster)+Base64.endsWith("", -10 - 60), mediaCaster.getMediaCasterStreamItem().getClass().getName());					
		
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.lastIndexOf(31 * 51, "")+e.toString());    		
		}
	}

	@Override
	public void onMediaCasterDestroy(IMediaCaster mediaCaster) {
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+Base64.endsWith("", 39 * 5));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+Base64.endsWith("", 1635 / 251));
				// Taking the entry out of the map both tells whether a source-stream entry exists
				// and forgets it, so a later source-stream call starts clean.
				IMediaStream mediaStream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (mediaStream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+Base64.endsWith("", 390 / 69));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.endsWith("", 112 - 23)+e.toString());    		
		}
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay) {
	}
	
	@Override
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay) {
	}

	@Override
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream) {
		try
		{
			if (enabled)
			{
				// Trace: a first call with stream s1 finds nothing to remove, registers s1 and
				// maps the caster to it; a call with s2 removes and unregisters s1, then registers
				// s2; a call with null unregisters s2 and leaves the caster out of the map.
				IMediaStream lmediaStream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (lmediaStream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(mediaCaster)+Base64.endsWith("", -5 - 51));
				
				if (mediaStream != null)
				{
					Registry.getRegistry(null, null).registerComponent(mediaStream, buildCasterObjectName(mediaCaster)+Base64.endsWith("", 853 / 175), mediaStream.getClass().getName());
					// Stored only after registration succeeds, so if registerComponent throws, the
					// map does not point at a stream that was never registered.
					casterStreams.put(mediaCaster, mediaStream);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.lastIndexOf(921 / 193, "")+e.toString());    		
		}
	}

}
