package com.lanteza.wms.amf;

public interface IAMFDataObj
{
}
