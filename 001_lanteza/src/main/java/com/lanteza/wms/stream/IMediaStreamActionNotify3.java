package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify3
{
}
