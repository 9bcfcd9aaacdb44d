package com.lanteza.wms.transcoder.model;

public interface ITranscoderFrameGrabProvider
{
}
