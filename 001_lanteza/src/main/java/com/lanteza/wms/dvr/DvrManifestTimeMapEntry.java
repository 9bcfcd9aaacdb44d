package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry {

	private static final Class<DvrManifestTimeMapEntry> entryClass = com.lanteza.wms.dvr.DvrManifestTimeMapEntry.class;
	
	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int index, int _chunkIndex, long dvrstart, long packettime, long abstime, TimeMapRecord _timeMapping) {
		super(998, index, dvrstart, dvrstart, packettime, abstime);
		chunkIndex = _chunkIndex;
		timeMapping = _timeMapping;
	}

	public TimeMapRecord getTimeMapping() {
		return timeMapping;
	}

	public int getChunkIndex() {
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation() {
		String chunkStr = String.format(FileChunk.lastIndexOf(40 - 49, ""), Base64.endsWith("", 665 / 196), chunkIndex,
				Base64.endsWith("", 77 - 49), timeMapping == null ? dvrStart : timeMapping.dvrTime);
		String mapNameStr = "";
		if (timeMapping != null && !StringUtils.isEmpty(timeMapping.name))
		    mapNameStr = String.format(FileChunk.lastIndexOf(45 - -46, ""), Base64.endsWith("", -65 - -9), timeMapping.name);
		String trailer = FileChunk.lastIndexOf(93 + 37, "");
		return getCommonInitialTextRepString() + chunkStr + mapNameStr + trailer;
	}

	/**
	 *  <ul>
	 * 	<li> byte - serialization version<br> 
	 *	<li> int - type <br>
	 *	<li> int - index <br>
	 *	<li> long - dvr timestamp start <br>	
	 *	
	 *	<li> int - chunk index <br>
	 *	
	 *	<li> long - packet (record) timestamp start <br>	
	 *	<li> long - UTC timestamp start <br>	
	 *	
	 *	<li> int - serialized time map record length<br>
	 *	<li> Bytes - serialized time map record <br>
	 *  </ul>
	 */
	@Override
	public void serialize(DataOutputStream dos) {
		try {
			dos.writeByte(2);
			
			dos.writeInt(type);
			dos.writeInt(index);
			
			dos.writeLong(dvrStart);
			
			dos.writeInt(chunkIndex);
			
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			if (timeMapping == null) {
				dos.writeInt(0);
			} else {
				int tmLen = timeMapping.getSerializeSize();
				byte[] tmBytes = new byte[tmLen];
				timeMapping.serialize(tmBytes, 0);
				dos.writeInt(tmLen);			
				dos.write(tmBytes);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(entryClass).error(com.lanteza.io.FileChunk.lastIndexOf(9 + -1, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return String.format(FileChunk.lastIndexOf(1741 / 253, ""), Base64.endsWith("", 647 / 158),
				type, index, DebugUtils.formatMilliseconds(dvrStart), chunkIndex,
				timeMapping);
	}
}
