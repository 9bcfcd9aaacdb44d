/*
 * Writes 188-byte MPEG transport stream packets in place into a caller's byte array at a given
 * offset, and maps internal codec codes to PMT stream types. fillPAT, fillPMT and fillPMT2 write a
 * header and a table, then call fillBlock to pad the rest of the packet from RTPMPEGTSFill.FILL.
 * fillPCR writes a clock value instead of a table. Each fill method puts the low four bits of the
 * supplied continuity counter into header byte 3, so callers keep one counter per PID.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils {

	/**
	 * Every fill method pads up to offset + 188, so pkt must hold at least that many bytes from
	 * offset onward.
	 */
	public static final int TS_PACKETLEN = 188;

	public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0;
	public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0;
	public static final int STREAM_TYPE_VIDEO_MPEG1 = 1; // ISO/IEC 11172 Video
	public static final int STREAM_TYPE_VIDEO_MPEG2 = 2; // ISO/IEC 13818-2/H.262 Video
	public static final int STREAM_TYPE_AUDIO_MPEG1 = 3; // ISO/IEC 11172 Audio
	public static final int STREAM_TYPE_AUDIO_MPEG2 = 4; // ISO/IEC 13818-3 Audio
	public static final int STREAM_TYPE_PRIVATE_SECTION = 5; // MPEG-2 table
	public static final int STREAM_TYPE_PRIVATE_DATA = 6; // 13818-1 PES packets, private data
	public static final int STREAM_TYPE_AUDIO_AAC = 15; // 13818-7 ADTS AAC
	public static final int STREAM_TYPE_AUDIO_HEAAC = 17; // 14496-3 LATM AAC
	public static final int STREAM_TYPE_VIDEO_MPEG4 = 16; // 14496-2 Video
	public static final int STREAM_TYPE_VIDEO_H264 = 27; // 14496-10/H.264 Video
	public static final int STREAM_TYPE_AUDIO_AC3 = 0x81; // Audio (AC3)
	public static final int STREAM_TYPE_AUDIO_DTS = 0x8A; // Audio (DTS)

	/**
	 * Only codec 7 maps, to 27 (H.264). Any other code returns 0, which fillPMT treats as no video
	 * stream and writes no video entry.
	 */
	public static int videoCodecToStreamType(int codec)
	{
		int spt = STREAM_TYPE_VIDEO_UNKNOWN;
		switch(codec)
		{
			case 7: // H.264
				spt = STREAM_TYPE_VIDEO_H264;
				break;			
		}
		return spt;
	}
	
	/**
	 * Delegates with objectType -1. The two-argument form never reads objectType, so only codec
	 * matters: 10 gives 15 (ADTS AAC), 2 gives 4, and anything else gives 0.
	 */
	public static int audioCodecToStreamType(int codec)
	{
		return audioCodecToStreamType(codec,-1);
	}
	
	public static int audioCodecToStreamType(int codec,int objectType)
	{
		int spt = STREAM_TYPE_AUDIO_UNKNOWN;
		switch(codec)
		{
			case 10: // AAC
				spt = STREAM_TYPE_AUDIO_AAC;			
				break;
			case 2: // MP3
				spt = STREAM_TYPE_AUDIO_MPEG2;
				break;
		}
		return spt;
	}
	
	/**
	 * System.arraycopy throws if len is negative, if FILL holds fewer than len bytes, or if pkt
	 * lacks room past offset. Callers therefore pass 188 minus the header length they wrote.
	 */
	public static void fillBlock(byte[] pkt,int offset,int len)
	{
		// pad with the filler bytes
		int remlen = len;		
		System.arraycopy(RTPMPEGTSFill.FILL,0,pkt,offset,remlen);
	}
	
	public static void fillPCR(byte[] pkt,int offset, long continuityCounter,boolean addDiscontinuity,long pts)
	{
		int i = 0;
		byte[] data = new byte[]{};
		System.arraycopy(data,0,pkt,offset+i,data.length);
		
		// update continuity counter for this header.
		pkt[offset+i+3] &= 0xf0;
		// Keeps the high nibble of header byte 3 and replaces the low nibble. For example, a
		// counter of 17 is written as 1.
		pkt[offset+i+3] |= (byte)(continuityCounter & 0x0f);		
		
		// Sets the top bit of header byte 5. In a transport packet with an adaptation field, this
		// is the discontinuity indicator.
		if(addDiscontinuity)
			pkt[offset+i+5] |= 0x80;		
		// Multiplying by 90 converts milliseconds into 90 kHz clock ticks. The left shift by 7
		// then lines the 33-bit base up with byte boundaries.
		pts *= 90;
		pts <<= 7;
		// After the shift, big-endian bytes 3 to 6 of the long hold base bits 32 to 1, and the top
		// bit of byte 7 holds base bit 0. 0x7E adds the six reserved 1-bits. For example, pts 1
		// becomes 90, then 11520 (0x2D00): the writes are 00 00 00 2D 7E, and 0x2D is 90 >> 1.
		byte[] pcr = BufferUtils.longToByteArray(pts);
		int pcrOffset = 6;
		pkt[offset+pcrOffset+4] = (byte)((pcr[7]&0x80) + 0x7E);
		pkt[offset+pcrOffset+3] = (byte)(pcr[6]&0xff);
		pkt[offset+pcrOffset+2] = (byte)(pcr[5]&0xff);
		pkt[offset+pcrOffset+1] = (byte)(pcr[4]&0xff);
		pkt[offset+pcrOffset+0] = (byte)(pcr[3]&0xff);
		
		int hlen = i+data.length;
		int remlen = TS_PACKETLEN-hlen;
		fillBlock(pkt,offset+hlen,remlen);
	}
	
	
	public static void fillPATWrong(byte[] pkt,int offset, long continuityCounter, int streamID,int type)
	{
		int i = 0;	
		pkt[offset+i] = 0x47; 
		i++;
		byte[] data = null;
		if(streamID == 0)
			data = BufferUtils.decodeHexString(FileChunk.lastIndexOf(-46 - 34, "")); //wrong
		else
			data = BufferUtils.decodeHexString(FileChunk.lastIndexOf(35 - 17, "")); //wrong
	
		System.arraycopy(data,0,pkt,offset,data.length);

		// update continuity counter for this header.
		pkt[offset+i+3] &= 0xf0;
		pkt[offset+i+3] |= (byte)(continuityCounter & 0x0f);
		int hlen = data.length;
		int remlen = TS_PACKETLEN-hlen;
		fillBlock(pkt,offset+hlen,remlen);

	}

	/**
	 * Copies a fixed header and table decoded from a hex string, patches the continuity counter,
	 * and pads the rest. The decoded length therefore sets where padding begins and must not
	 * exceed 188.
	 */
	public static void fillPAT(byte[] pkt,int offset, long continuityCounter)
	{
		int i = 0;	
		byte[] data = BufferUtils.decodeHexString(Base64.endsWith("", 53 + 43));
		System.arraycopy(data,0,pkt,offset,data.length);

		// update continuity counter for this header.
		pkt[offset+i+3] &= 0xf0;
		pkt[offset+i+3] |= (byte)(continuityCounter & 0x0f);
		int hlen = i+data.length;
		int remlen = TS_PACKETLEN-hlen;
		fillBlock(pkt,offset+hlen,remlen);

	}

	
	/**
	 * Passes -1 as the metadata PID, so the program-info descriptor and the metadata stream entry
	 * are both left out.
	 */
	public static void fillPMT(byte[] pkt,int offset, long continuityCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		fillPMT(pkt,offset,continuityCounter,videoPID,audioPID,-1,videoStreamType,audioStreamType);
	}
	
	/**
	 * Builds a single-section PMT on PID 4095. The layout is: header, pointer, table id, section
	 * length, program fields, PCR PID, optional descriptor block with metadata entry, one 5-byte
	 * entry per nonzero stream type, then CRC and padding. The section length is written only
	 * after the entries are counted.
	 */
	public static void fillPMT(byte[] pkt,int offset, long continuityCounter, int videoPID, int audioPID, int mpg2id3PID,int videoStreamType, int audioStreamType)
	{
		int pmtPID = 4095;
		int i = 0;
				
		pkt[offset+i] = 0x47; i++;
		// 0x40 sets payload_unit_start. The masked PID high bits give 0x4F here, and the next byte
		// is 0xFF.
		pkt[offset+i] = (byte)(0x40 + ((pmtPID >> 8) & 0x1F)); i++; // pid hi + payload start bit
		pkt[offset+i] = (byte)(pmtPID & 0xFF); i++;	// pid lo
		// 0x10 marks payload only with no adaptation field, so the table starts right after the
		// 4-byte header.
		pkt[offset+i] = (byte)(0x10 | (continuityCounter & 0x0F));i++;// payload only + continuity counter
		// end 4 byte header

		pkt[offset+i] = 0x00;i++; // pointer
		pkt[offset+i] = 0x02;i++; // pmt table header
		pkt[offset+i] = (byte)0xb0;i++; // section length hi
		pkt[offset+i] = 0x00; i++; // section length lo (update later)
		int sectionOffset = i;
		pkt[offset+i] = 0x00; i++; // program number hi
		pkt[offset+i] = 0x01; i++; // program number lo
		pkt[offset+i] = (byte)0xc1;i++; // version/current flag
		pkt[offset+i] = 0x00; i++; // section number
		pkt[offset+i] = 0x00; i++; // last section number
		
		//pcr_pid
		int pcrPID = 0;
		// The clock reference follows the video PID whenever a video type is given. If both types
		// are 0, the audio PID is still used.
		if(videoStreamType != 0)
			pcrPID = videoPID;
		else
			pcrPID = audioPID;
		
		// 0xE0 fills the three reserved bits above the 13-bit PID. A PID above 0x1FFF would carry
		// into those bits. For example, PID 256 is written as E1 00.
		pkt[offset+i] = (byte)(0xe0 + (pcrPID>>8));i++;
		pkt[offset+i] = (byte)(pcrPID&0xff);i++;
		// 0xF0 holds the reserved bits and the zero high bits of program_info_length. The next
		// byte is its low byte: 17 when a metadata PID is given, counting the 17 descriptor bytes
		// written below, and otherwise 0.
		pkt[offset+i] = (byte)0xf0;i++;
		
		//for id3 tag
		pkt[offset+i] = ((mpg2id3PID>0) ? (byte)0x11 : (byte)0x00); i++;
		if(mpg2id3PID>0)
		{

			// The first byte is a descriptor tag and the second is its length, 0x0F. The 15 bytes
			// that follow bring the block to the 2 + 15 = 17 announced above.
			pkt[offset+i] = (byte)0x25; i++;
			pkt[offset+i] = (byte)0x0F; i++;
			pkt[offset+i] = (byte)0xFF; i++;
			pkt[offset+i] = (byte)0xFF; i++;
			pkt[offset+i] = (byte)0x49;	i++;
			pkt[offset+i] = (byte)0x44;	i++;
			pkt[offset+i] = (byte)0x33;	i++;
			pkt[offset+i] = (byte)0x20;	i++;
			pkt[offset+i] = (byte)0xFF; i++;
			pkt[offset+i] = (byte)0x49;	i++;
			pkt[offset+i] = (byte)0x44;	i++;
			pkt[offset+i] = (byte)0x33;	i++;
			pkt[offset+i] = (byte)0x20;	i++;
			pkt[offset+i] = (byte)0x00; i++;
			pkt[offset+i] = (byte)0x1F; i++;
			pkt[offset+i] = (byte)0x00; i++;
			pkt[offset+i] = (byte)0x01; i++;
			// Stream entry for the metadata PID with type 0x15. Its es_info_length of 0x0F matches
			// the 15 descriptor bytes written after it.
			pkt[offset+i] = (byte)0x15; i++;    //metadata stream type
			pkt[offset+i] = (byte)(0xe0 + (mpg2id3PID >> 8)); i++;
			pkt[offset+i] = (byte)(mpg2id3PID & 0xFF); i++;
			pkt[offset+i] = (byte)0xf0; i++;
			pkt[offset+i] = (byte)0x0f; i++;  //es info length
			pkt[offset+i] = (byte)0x26; i++;
			pkt[offset+i] = (byte)0x0D; i++;
			pkt[offset+i] = (byte)0xFF; i++;
			pkt[offset+i] = (byte)0xFF; i++;
			pkt[offset+i] = (byte)0x49; i++;
			pkt[offset+i] = (byte)0x44;	i++;
			pkt[offset+i] = (byte)0x33;	i++;
			pkt[offset+i] = (byte)0x20;	i++;
			pkt[offset+i] = (byte)0xFF; i++;
			pkt[offset+i] = (byte)0x49;	i++;
			pkt[offset+i] = (byte)0x44;	i++;
			pkt[offset+i] = (byte)0x33;	i++;
			pkt[offset+i] = (byte)0x20;	i++;
			pkt[offset+i] = (byte)0x00; i++;
			pkt[offset+i] = (byte)0x0F;	i++;
		}

		// Each stream entry is 5 bytes: type, two PID bytes with reserved bits, and two bytes of
		// zero es_info_length. A type of 0 omits the entry entirely.
		if(videoStreamType != 0)
		{
			pkt[offset+i] = (byte)videoStreamType;i++;
			pkt[offset+i] = (byte)(0xe0 + (videoPID>>8));i++;
			pkt[offset+i] = (byte)(videoPID&0xff);i++;
			pkt[offset+i] = (byte)0xf0;i++;
			pkt[offset+i] = 0x00;i++;
		}
		if(audioStreamType != 0)
		{
			pkt[offset+i] = (byte)audioStreamType;i++;
			pkt[offset+i] = (byte)(0xe0 + (audioPID>>8));i++;
			pkt[offset+i] = (byte)(audioPID&0xff);i++;
			pkt[offset+i] = (byte)0xf0;i++;
			pkt[offset+i] = 0x00;i++;
		}
		// write section length
		int section_len = i-sectionOffset+4; // + 4 bytes crc32
		// Adds the length into the low byte, which was left at 0. The count runs from the program
		// number through the CRC. With video and audio and no metadata: 5 program bytes, plus 4
		// for the PCR PID and info length, plus 10 for entries, plus 4 for the CRC, gives 23. The
		// low byte alone holds this, so the length must stay under 256.
		pkt[offset+sectionOffset-1] += section_len;
		
		// write crc32
		int crc32 = BufferUtils.doCRC32(-1,pkt,offset+5,section_len-1);
		for(int c=0;c<4;c++)
		{
			// Starts from table_id at offset + 5 and covers section_len - 1 bytes: the 3 bytes of
			// table id and length plus the section, minus the 4 CRC bytes. The four bytes are
			// stored lowest byte first.
			pkt[offset+i] = (byte)(crc32&0xFF); i++;
			crc32 >>= 8;	
		}
		
		// write stuffing bytes
		fillBlock(pkt,offset+i,TS_PACKETLEN-i);
	}
	
	
	/**
	 * Same layout as fillPMT without the metadata parts. program_info_length is always 0, so a PMT
	 * carrying at most one video and one audio entry ends up with a section length of at most 23.
	 */
	public static void fillPMT2(byte[] pkt,int offset, long continuityCounter, int videoPID, int audioPID,int videoStreamType, int audioStreamType)
	{
		int pmtPID = 4095;
		int i = 0;
		
		pkt[offset+i] = 0x47; i++;
		pkt[offset+i] = (byte)(0x40 + ((pmtPID >> 8) & 0x1F)); i++; // pid hi + payload start bit
		pkt[offset+i] = (byte)(pmtPID & 0xFF); i++;	// pid lo
		pkt[offset+i] = (byte)(0x10 | (continuityCounter & 0x0F));i++;// payload only + continuity counter
		// end 4 byte header

		pkt[offset+i] = 0x00;i++; // pointer
		pkt[offset+i] = 0x02;i++; // pmt table header
		pkt[offset+i] = (byte)0xb0;i++; // section length hi
		pkt[offset+i] = 0x00; i++; // section length lo (update later)
		int sectionOffset = i;
		pkt[offset+i] = 0x00; i++; // program number hi
		pkt[offset+i] = 0x01; i++; // program number lo
		pkt[offset+i] = (byte)0xc1;i++; // version/current flag
		pkt[offset+i] = 0x00; i++; // section number
		pkt[offset+i] = 0x00; i++; // last section number
		
		//pcr_pid
		int pcrPID = 0;
		if(videoStreamType == 0)
			pcrPID = audioPID;
		else
			pcrPID = videoPID;
		
		pkt[offset+i] = (byte)(0xe0 + (pcrPID>>8));i++;
		pkt[offset+i] = (byte)(pcrPID&0xff);i++;
		pkt[offset+i] = (byte)0xf0;i++;
		// Zero program_info_length, meaning no program descriptors follow.
		pkt[offset+i] = 0x00; i++;

		if(videoStreamType != 0)
		{
			pkt[offset+i] = (byte)videoStreamType;i++;
			pkt[offset+i] = (byte)(0xe0 + (videoPID>>8));i++;
			pkt[offset+i] = (byte)(videoPID&0xff);i++;
			pkt[offset+i] = (byte)0xf0;i++;
			pkt[offset+i] = 0x00;i++;
		}
		if(audioStreamType != 0)
		{
			pkt[offset+i] = (byte)audioStreamType;i++;
			pkt[offset+i] = (byte)(0xe0 + (audioPID>>8));i++;
			pkt[offset+i] = (byte)(audioPID&0xff);i++;
			pkt[offset+i] = (byte)0xf0;i++;
			pkt[offset+i] = 0x00;i++;
		}
		// write section length
		int section_len = i-sectionOffset+4; // + 4 bytes crc32
		// Section length counted as in fillPMT. For example, audio only gives 5 + 4 + 5 + 4 = 18.
		pkt[offset+sectionOffset-1] += section_len;
		
		// write crc32
		int crc32 = BufferUtils.doCRC32(-1,pkt,offset+5,section_len-1);
		// Writes the CRC lowest byte first, then pads from the current position to the end of the
		// packet.
		for(int c=0;c<4;c++)
		{
			pkt[offset+i] = (byte)(crc32&0xFF); i++;
			crc32 >>= 8;	
		}
		
		// write stuffing bytes
		fillBlock(pkt,offset+i,TS_PACKETLEN-i);
	}


}
