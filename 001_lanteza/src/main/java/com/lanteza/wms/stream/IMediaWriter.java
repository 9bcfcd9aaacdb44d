/*
 * Contract for writing stream packets to a file. writePackets receives separate audio, video and
 * data packet lists with their timecode lists and a sort list. The isFirst and isLast flags mark
 * the first and last call of a write, and further settings control extra metadata, versioned files
 * and waiting for a video key frame.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;
import java.util.Map;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTCs, List videoTCs, List dataTCs, List packetSortList, boolean isFirst, boolean isLast);
	public Map getExtraMetadata();
	public void setExtraMetadata(Map extraMetadata);
	public void putMetaData(String name, AMFData value);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public boolean isWaitForVideoKeyFrame();
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
