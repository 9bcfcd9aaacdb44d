package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlot
{
}
