/*
 * Turns a stored DVR chunk back into AMF packets. Both public methods parse the chunk bytes into
 * an atom tree, then look up child atoms by type and, for UUID atoms, by the GUID bytes that
 * DvrChunkCreator defines. createAMFPacketsFromAVChunk reads the codec info, the start time, the
 * per-sample keyframe flags and the sample sizes and durations. It emits an optional codec-config
 * packet first, then slices the sample data into one tagged packet per sample with running
 * timecodes. extractHeaderInfo only reads the DVR chunk header atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	/**
	 * Samples lie back to back in the sample data atom in trun order. The i-th trun record, the
	 * i-th sdtp byte and the i-th slice of sample data therefore describe the same sample, and
	 * sdtp must hold at least one byte per trun record.
	 */
	public List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk thisChunk, long baseTimecode)
	{
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();

		byte[] chunkBuffer = thisChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBuffer);

		IAtom containerAtom = rootAtom.getAtom(Base64.endsWith("", 29 * 49));
		IAtom sampleInfoAtom = containerAtom.getAtom(Base64.endsWith("", -39 - -43));

		// get the uuid atom for codec type
		IAtom uuidCodecAtom = containerAtom.getAtom(FileChunk.lastIndexOf(17 * 47, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
		int codecType = codecInfoData.type;

		// get the uuid dureation atom, contains real start time
		IAtom uuidDurationAtom = sampleInfoAtom.getAtom(FileChunk.lastIndexOf(32 - 22, ""), SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durData = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);

		// the sdtp atom gives the keyframe flags and the trun atom gives us the info about sample size and duration 
		IAtom sdtpAtom = sampleInfoAtom.getAtom(FileChunk.lastIndexOf(-17 - 33, ""));
		byte[] sdtpDataBuf = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;

		IAtom trunAtom = sampleInfoAtom.getAtom(Base64.endsWith("", 106 - 15));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		
		// The start time is divided by 10000 before the base is added; for example, a startTime of
		// 50000000 with a baseTimecode of 1000 gives 6000.
		long timeCode = durData.startTime / 10000;

		timeCode += baseTimecode;
		// The relative timecode is 0 for the config packet and the first sample; after that, each
		// packet gets the duration of the sample before it.
		long timeCodeNanos = 0;

		int hl = 0;

		// write config frame first....
		AMFPacket cfgPacket = buildCodecConfigPacket(codecInfoData);
		// The config packet takes the first sample's absolute timecode and is added ahead of it,
		// so it comes first in the list.
		if (cfgPacket != null)
		{
			cfgPacket.setAbsTimecode(timeCode);
			cfgPacket.setTimecode(timeCodeNanos);
			packetList.add(cfgPacket);
		}
		

		int count = trunRecords.size();

		IAtom sampleDataAtom = rootAtom.getAtom(Base64.endsWith("", -12 - 59));
		byte[] sampleData = sampleDataAtom.getData();
		int samplePos = 0;
		byte[] tagBuffer;
		
		for (int i = 0; i < count; i++)
		{
			TrunDataRecord rec = trunRecords.get(i);
			int len = rec.size;

			int dlen = 0;
			tagBuffer = null;
			if (codecType == 9)
			{
				boolean iskeyFrame = sdtpDataBuf[i] == (byte)0x24;		// 0x24 == keyframe

				// The upper nibble is 1 for a keyframe and 2 otherwise, and the lower nibble is 7,
				// giving 0x17 or 0x27.
				int videoType = iskeyFrame?(1 << 4 | 7): (2 << 4 | 7);
				
				byte compositionTime[] = { 0, 0, 0 };
				// The composition offset is divided by 10000 and packed into 3 bytes; for example,
				// a ctts of 400000 becomes 40.
				BufferUtils.longToByteArray(rec.ctts / 10000, compositionTime, 0, compositionTime.length);

				dlen = len + 5;
				tagBuffer = new byte[dlen];
				tagBuffer[0] = (byte) videoType;
				tagBuffer[1] = 1; // AVCNALu
				tagBuffer[2] = compositionTime[0];
				tagBuffer[3] = compositionTime[1];
				tagBuffer[4] = compositionTime[2];
				// hl is the header length, which is also where the sample bytes start in
				// tagBuffer.
				hl = 5;
			}
			else if (codecType == 8)
			{
				int audioType = 0;

				// Codec 10 gets the 2-byte header 0xaf, 1; codec 2 gets the single byte 0x2f; any
				// other audio codec gets a single 0 byte.
				if (codecInfoData.codec == 10)
				{
					hl = 2;
					dlen = hl + len;
					tagBuffer = new byte[dlen];

					audioType = 0xaf;
					tagBuffer[0] = (byte) audioType;
					tagBuffer[1] = 1;
				}
				else if (codecInfoData.codec == 2)
				{
					hl = 1;
					dlen = hl + len;
					tagBuffer = new byte[dlen];
					audioType = 0x2f;
					tagBuffer[0] = (byte) audioType;
				}
				else
				{
					hl = 1;
					dlen = hl + len;
					tagBuffer = new byte[dlen];
					tagBuffer[0] = 0;
				}
			}

			// samplePos advances by each sample's size, so the next record reads the bytes that
			// follow.
			System.arraycopy(sampleData, samplePos, tagBuffer, hl, len);
			samplePos += len;

			AMFPacket packet = new AMFPacket();
			packet.setDataBuffer(tagBuffer);
			packet.setAbsTimecode(timeCode);
			packet.setTimecode(timeCodeNanos);
			packet.setType(codecType);
			packetList.add(packet);

			// Durations are also divided by 10000; for example, a duration of 400000 advances
			// timeCode by 40 and becomes the next packet's relative timecode.
			long durationMS = rec.duration / 10000;
			timeCodeNanos = durationMS;
			timeCode += durationMS;
		}

		return packetList;
	}

	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk thisChunk)
	{
		byte[] chunkBuffer = thisChunk.getBytes();
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBuffer);

		IAtom containerAtom = rootAtom.getAtom(FileChunk.lastIndexOf(688 / 110, ""));

		// The header atom is matched inside the container by both type and
		// DVR_HEADER_INFO_GUID_BYTES.
		IAtom atom = containerAtom.getAtom(FileChunk.lastIndexOf(63 * 47, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		return AtomDetailParser.parseUUIDDvrHeader(atom);
	}

	/**
	 * Returns null when info, its codec info or its config bytes are missing. Video gets a 5-byte
	 * header whose first byte is 0x10 ORed with the codec id, so codec 7 gives 0x17. Its second
	 * byte is 0, whereas samples use 1. Audio codec 10 gets 0xaf, 0 and audio codec 2 gets 0x2f.
	 */
	private final AMFPacket buildCodecConfigPacket(UUIDCodecInfoData info)
	{
		AMFPacket packet = null;
		if (info != null)
		{
			IMediaCodecInfo codecInfo = info.codecInfo;
			if (codecInfo == null)
			{
				return null;
			}

			byte[] codecConfig = codecInfo.getCodecConfig();
			if (codecConfig == null)
			{
				return null;
			}

			int cfgLen = codecConfig.length;

			packet = new AMFPacket();
			packet.setType(info.type);
			int plen = 0;
			byte[] tagBuffer = null;
			
			if (info.type == 9)
			{
			    plen = 5;
			    tagBuffer = new byte[plen + cfgLen];
			    tagBuffer[0] = (byte) (0x10 | info.codec);
			    tagBuffer[1] = 0;
			    tagBuffer[2] = 0; tagBuffer[3] = 0;tagBuffer[4] = 0;
			}
			else if (info.type == 8)
			{
			    if (info.codec == 10)
			    {
			        plen = 2;
    			    tagBuffer = new byte[plen + cfgLen];
    			    tagBuffer[0] = (byte) 0xaf;
    			    tagBuffer[1] = 0;
			    }
			    else if (info.codec == 2)
			    {
			        plen = 1;
			        tagBuffer = new byte[plen + cfgLen];
                    tagBuffer[0] = (byte) 0x2f;
			    }
			}
			// A zero-length config leaves a packet holding only the header bytes.
			if (cfgLen > 0)
			{
				System.arraycopy(codecConfig, 0, tagBuffer, plen, cfgLen);
			}
			packet.setDataBuffer(tagBuffer);
		}
		return packet;
	}
}
