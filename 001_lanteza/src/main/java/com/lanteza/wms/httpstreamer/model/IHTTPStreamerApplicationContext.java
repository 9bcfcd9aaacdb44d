/*
 * Per application instance HTTP streaming context: initialised with the instance and streamer
 * item, giving properties, the repeater's media caster definition and a stream type string.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public String getStreamTypeStr();
	public void setStreamTypeStr(String streamTypeStr);
}
