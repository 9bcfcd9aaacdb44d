/*
 * Holds either one media packet or a group of child holders, together with timecodes, codec, key
 * and codec-config flags, a payload byte total and encryption entries. A group forms on the first
 * addHolder call. The first child supplies the group's packet, timecodes and metadata packet. Each
 * later child stretches the group's duration. Every child that is not codec config adds to the
 * packet count and the byte total. getFirstPacket and getLastPacket descend through nested groups
 * to a leaf packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder {
	
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * The value -1 marks a timecode that has not been set yet.
	 */
	private long packetTimecode = -1L;
	private long packetTimecode90 = -1L;
	private long realTimecode = -1L;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder() {
		
	}
	
	/**
	 * A codec-config packet adds nothing to dataLen and leaves duration at 0. Any other packet
	 * sets duration from its own timecode.
	 */
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90) {
		this.packet = packet;
		this.type = type;
		this.codec = codec;		
		this.codecConfig = codecConfig;
		this.packetTimecode = timecode;
		this.packetTimecode90 = timecode90;
		if (packet != null && !codecConfig) {
			dataLen += this.getDataSize(packet);
			this.duration = (int) packet.getTimecode();
		}
	}
	
	/**
	 * Payload size as counted in dataLen.
	 */
	private final int getDataSize(AMFPacket packet) {
		int dataSize = packet.getSize();
		// audio packet with AAC codec
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10) {
			dataSize += 5;
		}
		return dataSize;
	}
	
	public AMFPacket getPacket() {
		return packet;
	}
	
	public void setPacketTimecode(long timecode) {
		this.packetTimecode = timecode;
	}
	
	public long getPacketTimecode() {
		return this.packetTimecode;
	}
	
	public void setPacketTimecode90(long timecode90) {
		this.packetTimecode90 = timecode90;
	}
	
	public long getPacketTimecode90() {
		return this.packetTimecode90;
	}
	
	public void setRealTimecode(long timecode) {
		this.realTimecode = timecode;
	}
	
	public long getRealTimecode() {
		return this.realTimecode;
	}
	
	/**
	 * Adds a child and updates the group's totals. Children are not checked for duplicates, so
	 * adding the same holder twice counts it twice.
	 */
	public void addHolder(DvrPacketHolder holder) {
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		holders.add(holder);
		
		if (!holder.isCodecConfig()) {
			// Only children that are not codec config are counted. The group's own constructor
			// packet is never counted here.
			this.packetCount++;
			this.dataLen += getDataSize(holder.getPacket());
		}
		
		// With exactly one child, the group takes over that child's packet, timecodes and metadata
		// packet, but not its duration.
		if (holders.size()==1) {
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		} else if (holders.size()>1) {
			// The duration runs from the group's first timecode to the end of this child. For
			// example, a first child at 1000, then a child at 1040 with duration 20, gives 1040 −
			// 1000 + 20 = 60.
			this.duration = (int) (holder.packetTimecode - this.packetTimecode + holder.duration);
		}
	}
	
	/**
	 * True once any child has been added, since the list is only created inside addHolder.
	 */
	public boolean isGroup() {
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders() {
		return holders;
	}
	
	public int getPacketCount() {
		return packetCount;
	}
	
	public int getCodec() {
		return codec;
	}
	
	public void setCodec(int codec) {
		this.codec = codec;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public boolean isCodecConfig() {
		return codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey() {
		return key;
	}
	
	public void setKey(boolean key) {
		this.key = key;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public int getDataLen() {
		return dataLen;
	}
	
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}
	
	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}
	
	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}
	
	public AMFPacket getMetaDataPacket() {
		return metaDataPacket;
	}
	
	public void setMetaDataPacket(AMFPacket metaDataPacket) {
		this.metaDataPacket = metaDataPacket;
	}
	
	/**
	 * Recurses into the last child at each level until it reaches a holder that is not a group. A
	 * group list is never empty, because it is created together with its first child.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder) {
		if (holder.isGroup()) {
			List<DvrPacketHolder> packets = holder.getHolders(); 
			holder = packets.get(packets.size()-1);
			return getLastPacket(holder);
		} else {
			return holder.getPacket();
		}
	}

	/**
	 * Mirrors getLastPacket, but follows the first child at each level.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder) {
		if (holder.isGroup()) {
			holder = holder.getHolders().get(0);
			return getFirstPacket(holder);
		} else {			
			return holder.getPacket();
		}
	}
	
	public void addEncryption(IDvrEncryptionInfo hash) {
		// The field starts with a holder, and this check recreates it if it is null.
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(hash);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> hashes) {
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(hashes);
	}

	public DvrEncryptionInfoHolder getEncryptions() {
		return encryptions;
	}
	
	@Override
	public String toString() {
		// Builds the key and codec-config markers, each empty when its flag is false, for the
		// summary below.
		String keyTag = String.format(FileChunk.lastIndexOf(50 + 27, ""), this.key ? Base64.endsWith("", 480 / 108):"", 
				this.isCodecConfig() ? com.lanteza.io.FileChunk.lastIndexOf(106 - 34, ""):"");

		String codecTag = type == 8 ? "" : type == 9 ? "" : "";
		
		String str = String.format(FileChunk.lastIndexOf(9 * 41, ""),
				codecTag, this.realTimecode, this.packetTimecode, this.packetTimecode90, this.duration,
				keyTag, this.codec, this.packetCount, this.dataLen, this.encryptions.size(),
				this.packet);
		
		return str;
	}
}
