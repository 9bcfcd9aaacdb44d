package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IMediaReaderSanJose
{
}
