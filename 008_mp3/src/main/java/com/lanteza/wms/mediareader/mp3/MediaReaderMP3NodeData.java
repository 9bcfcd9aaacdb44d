package com.lanteza.wms.mediareader.mp3;

/**
 * Per reader data slot of the MP3 media reader (the reader declares it and keeps it unset)
 */
public class MediaReaderMP3NodeData
{
}
