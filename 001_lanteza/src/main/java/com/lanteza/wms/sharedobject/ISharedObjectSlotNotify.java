/*
 * Callbacks that receive both the shared object and the slot when a slot is set or deleted.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject so, ISharedObjectSlot slot);
	public void onSlotDelete(ISharedObject so, ISharedObjectSlot slot);
}
