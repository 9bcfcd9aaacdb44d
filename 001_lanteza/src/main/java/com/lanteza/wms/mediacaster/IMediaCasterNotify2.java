package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2
{
}
