package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
}
