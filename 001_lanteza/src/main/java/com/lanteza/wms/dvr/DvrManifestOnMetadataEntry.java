package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry {

	private static final Class<DvrManifestOnMetadataEntry> entryClass = com.lanteza.wms.dvr.DvrManifestOnMetadataEntry.class;
	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;

	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int _index, long _dvrTime, long _packetTime, long _utcTime, DvrChunkArtifact _artifact, byte[] _data) {
		super(0, _index, _dvrTime, _dvrTime, _packetTime, _utcTime);
		artifact = _artifact;
		data = _data;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 *  <ul>
	 * 	<li> byte - serialization version<br> 
	 *	<li> int - type <br>
	 *	<li> int - index <br>
	 *	<li> long - dvr timestamp start <br>	
	 *	<li> long - packet timestamp <br>	
	 *	<li> long - absolute time <br>	
	 *	
	 *	<li> int - container type length <br>
	 *	<li> Bytes - container type <br>
	 *	<li> int - artifact type length <br>
	 *	<li> Bytes - artifact type <br>
	 *	<li> int - artifact size <br>
	 *	
	 *	<li> int - metadata length <br>
	 *	<li> Bytes - metadata <br>
	 *  </ul>
	 */
	@Override
	public void serialize(DataOutputStream dos) {
		try {
			dos.writeByte(2); // serialization version
			
			dos.writeInt(type);
			dos.writeInt(index);
			
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			if (artifact != null) {
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			} else {
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			
			int dataLen = 0;
			if (data != null && data.length > 0) {
				dataLen = data.length;
				dos.writeInt(dataLen);
				dos.write(data);				
			} else {
				dos.writeInt(0);
			}		
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(entryClass).error(com.lanteza.util.Base64.endsWith("", (3 << 5) + 14) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation() {
		String instrTime = String.format(Base64.endsWith("", 11 * 39), Base64.endsWith("", 11 * 57), dvrStop);
		String artifactsInfo = getArtifactsTextRepresentation();		
		String metadataStr = String.format(FileChunk.lastIndexOf(25 * 61, ""), Base64.endsWith("", 27 + 113), encodeBytes(data));
		String trailer = Base64.endsWith("", -34 - 39);
		return getCommonInitialTextRepString() + instrTime + artifactsInfo + metadataStr + trailer;
	}

	protected String getArtifactsTextRepresentation() {
		String artifactsInfo = "";
		if (artifact != null) {
			artifactsInfo = String.format(FileChunk.lastIndexOf(15 * 43, ""),
					com.lanteza.io.FileChunk.lastIndexOf(58 - 32, ""), artifact.size, Base64.endsWith("", 477 / 138), artifact.artifact);
		}
		return artifactsInfo;
	}

	@Override
	public String toString() {
		return String.format(Base64.endsWith("", 300 / 75), Base64.endsWith("", 252 / 64),
				type, index, DebugUtils.formatMilliseconds(dvrStart), artifact, data.length);
	}

}
