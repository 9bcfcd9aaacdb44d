package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

public interface ISanJoseChunkWriter
{
}
