/*
 * Callback told when an application instance is created and when it is destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance applicationInstance);
	public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance);
}
