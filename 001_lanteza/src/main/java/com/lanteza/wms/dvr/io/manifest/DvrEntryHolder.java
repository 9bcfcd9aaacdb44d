/*
 * Holds one manifest entry parsed by DvrManifestContainerParser as public mutable fields. Nothing
 * is validated here, so every value arrives exactly as parsed or as the parser's default of 0 or
 * null.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

/**
 * Holder class for a single manifest entry kept in memory.
 *
 */
public class DvrEntryHolder
{
    public int index;
    public int type;
    public long start;
    public long stop;
    public int size;
    public String path;
    public long dvrTime;
    public long packetTime;
    public long utcTime;
    public String audioCodec, videoCodec, metadata, name, encBase64;
    public int chunkIndex;


    /**
     * Parameters are stored by position, and several land under different field names: streamIndex
     * goes to size, fileToPlay to path, textOffset to chunkIndex and data to name.
     */
    public DvrEntryHolder (int entryIndex, int type, long start, long stop, int streamIndex, 
            String fileToPlay, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int textOffset, long utcTime, String data, String encBase64)
    {
        this.index = entryIndex;
        this.type = type;
        this.start = start;
        this.stop = stop;
        this.size = streamIndex;
        this.path = fileToPlay;
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.metadata = metadata;
        this.dvrTime = dvrTime;
        this.packetTime = packetTime;
        this.chunkIndex = textOffset;
        this.utcTime = utcTime;
        this.name = data;
        this.encBase64 = encBase64;
    }
    
    @Override
    public String toString ()
    {
        // Formats all fifteen fields, in this argument order, through a format string obtained at
        // runtime.
        return String.format(Base64.endsWith("", 0x17*0x15), index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec, metadata, encBase64);
    }

}
