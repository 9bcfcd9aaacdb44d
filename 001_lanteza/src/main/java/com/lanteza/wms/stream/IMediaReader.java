/*
 * Contract for reading a media file into a stream. A reader receives its definition and
 * properties, then init binds it to the application instance, stream, reader type, base path and
 * media name. It is then opened and positioned by rewind, seek or a saved stream position. The
 * write methods drain it into an output stream or a packet list, while the cursor, write control
 * and result objects are passed along on each call.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	/**
	 * MediaReaderFactory calls setMediaReaderItem and then setProperties right after creating a
	 * reader, before any init or open.
	 */
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public void close();
	public boolean isOpen();
	public List getMetadata();
	public void rewind();
	public PlaylistSeekResult seek(long offsetMillis, int seekMode);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * totalStats is an array, so a write call can update its elements in place and the caller sees
	 * the changes after return.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, FastPlaySettings fastPlaySettings, boolean muted);
	/**
	 * This overload writes to an OutputStream using AMF objects for audio, video and data, and the
	 * next one works on a caller-supplied packet list. Both take the same cursor, write control,
	 * results, totalStats and fast-play arguments.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, FastPlaySettings fastPlaySettings, boolean muted);
	public int writePackets(List<AMFPacket> packets, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, FastPlaySettings fastPlaySettings);
	public int sendZeroLengthPacket(int packetType, int timecode, boolean sendRawTimecode, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor pcursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totalStats, boolean adjustPacketTC);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
}
