/*
 * Callback pair invoked with a ModuleItem when it is loaded or unloaded.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem moduleItem);
	public void onModuleUnload(ModuleItem moduleItem);
}
