package com.lanteza.wms.util;

public interface IIdleNotify
{
}
