/*
 * Turns a packet payload, held as an ordered list of byte fragments, into a media packet and
 * pushes it into the track's IMediaStream. For H.264 video, write() walks the payload as 4-byte
 * length-prefixed NAL units. It can first unwrap start-code framing, then sets the frame type from
 * IDR, AUD and slice headers. It also gathers SPS/PPS into a codec config kept on the RTPTrack and
 * can drop NAL units by type. A tag header is then built from type, codec, frameType and
 * timeoffset, and the header and fragments are streamed in order. The size field tracks the summed
 * fragment lengths, and readers and copies size their buffers from it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{

	/**
	 * Collects what decodeAud finds across the NAL units inside an access unit delimiter: whether
	 * any marks a key frame, and any SPS/PPS seen.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	/**
	 * Payload pieces in order; their lengths sum to size as long as only addFragment and
	 * clearFragments change the list.
	 */
	protected List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Written into the video tag header as a 24-bit offset; only the low 24 bits of the int cast
	 * survive.
	 */
	protected long timeoffset = 0;
	/**
	 * Byte count of all fragments; readers, toArray and write() size buffers from it, so setSize
	 * must agree with the fragments.
	 */
	protected int size = 0;
	/**
	 * The defaults make a new packet H.264 video: type 9 selects the video path in write() and
	 * codec 7 the NAL unit parsing.
	 */
	protected int type = 9;
	protected int codec = 7;
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * When positive, write() drops NAL units whose type is at or above this value; loaded from the
	 * stream's properties.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean  isAllISliceKey = false;
	/**
	 * Cleared after the first property load so later writes skip the lookup.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	
	public RTPPacket()
	{
		
	}
	
	@Override
	public RTPPacket clone()
	{
		// Copies all scalar state; the new list holds the same fragment objects, so their byte
		// buffers are shared with this packet.
		RTPPacket rtpPacket = new RTPPacket();
		rtpPacket.seq = seq;
		rtpPacket.timecode = timecode;
		rtpPacket.timecodeMillis = timecodeMillis;
		rtpPacket.timeoffset = timeoffset;
		rtpPacket.size = size;
		rtpPacket.type = type;
		rtpPacket.codec = codec;
		rtpPacket.frameType = frameType;
		rtpPacket.debugLog = debugLog;
		rtpPacket.isRTPPacketDebug = isRTPPacketDebug;
		rtpPacket.nalUnitFilter = nalUnitFilter;
		rtpPacket.isISliceKey = isISliceKey;
		rtpPacket.isAllISliceKey = isAllISliceKey;
		rtpPacket.getProperties = getProperties;
		rtpPacket.fixH264WrappingProblems = fixH264WrappingProblems;
		rtpPacket.fragments.addAll(this.fragments);
		return rtpPacket;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public RTPPacket(long seq,long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}
	
	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}
	
	public RTPPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}
	
	public RTPPacketFragment getLastFragment()
	{
		int len = fragments.size();
		if (len > 0)
			return fragments.get(len-1);
		return null;
	}
	
	public long getSeq()
	{
		return seq;
	}
	
	public void setSeq(long seq)
	{
		this.seq = seq;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public void incSize(int size)
	{
		this.size += size;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Appends and grows size; the indexed overload keeps size in step the same way.
	 */
	public void addFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.size();
	}
	
	public void addFragment(int idx, RTPPacketFragment fragment)
	{
		fragments.add(idx, fragment);
		size += fragment.size();
	}

	/**
	 * Resets size as well, so toArray and readers see an empty packet.
	 */
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}
	
	public long getTimeoffset()
	{
		return timeoffset;
	}
	
	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Always performs stream I/O; the three-argument form returns at once when skipIO is true.
	 */
	public void write(RTPTrack rtpTrack, long tcOffset)
	{
		write(rtpTrack, tcOffset, false);
	}

	/**
	 * Returns null for an empty packet. A single fragment starting at offset 0 is returned as its
	 * own buffer without copying, so writes into the result change that fragment; otherwise all
	 * fragments are concatenated into a new array of size bytes.
	 */
	public byte[] toArray()
	{
		int len = fragments.size();
		if (len <= 0)
			return null;
		
		byte array[] = null;

		if (len == 1)
		{
			RTPPacketFragment rtpPacketFragment = fragments.get(0);
			if (rtpPacketFragment.getOffset() == 0)
				array = rtpPacketFragment.getBuffer();
		}
	
		// Reached when there are several fragments, or the only one has a nonzero offset.
		if (array == null)
		{
			array = new byte[size];

			int arrayOffset = 0;
			for (RTPPacketFragment rtpPacketFragment : fragments)
			{
				System.arraycopy(rtpPacketFragment.getBuffer(), rtpPacketFragment.getOffset(), array, arrayOffset, rtpPacketFragment.getLen());
				arrayOffset += rtpPacketFragment.getLen();
			}
		}
		
		return array;
	}
	
	/**
	 * Scans the payload as 4-byte length prefixes, each followed by a NAL unit whose first byte is
	 * its header. It collects SPS (type 7) and PPS (type 8) units, including those found inside
	 * AUD units. Missing sets are taken from rtpTrack when it is non-null, and the result is null
	 * unless both are present. An AUD holding a key frame also sets frameType.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo configInfo = null;
		byte[] nalUnitHeader = new byte[5];
		int packetSize = getSize();
		RTPPacketFragmentListReader fragmentReader = new RTPPacketFragmentListReader(fragments, packetSize);
		// A prefix and a header byte need 5 bytes, so fewer trailing bytes end the scan.
		while (fragmentReader.remaining() >= 5)
		{
			int totalRead = 0;
			
			fragmentReader.get(nalUnitHeader);
			// The prefix counts the header byte, so nalUnitSize - 1 body bytes follow; a prefix of
			// 10 leaves 9 bytes after the header.
			int nalUnitSize = BufferUtils.byteArrayToInt(nalUnitHeader, 0, 4);
			byte nalUnitType = (byte) (nalUnitHeader[4] & 0x1F);
			
			// A unit longer than what remains, or a negative size from a set top bit, stops
			// parsing and keeps what was found so far.
			if (nalUnitSize-1 > fragmentReader.remaining() || nalUnitSize < 0)
				break;
			
			// Sizes 0 and 1 have no body, so they fall here with the other non-parameter types and
			// are only skipped.
			if (nalUnitSize <= 1 || (nalUnitType != 7 && nalUnitType != 8))
			{
				if (nalUnitSize > 1 && nalUnitType == 9) // AUD AccessUnitDelimiter, SPS + PPS
				{
					if (fragmentReader.remaining() >= nalUnitSize - 1 - totalRead)
					{
						// The header byte goes first so the array holds the whole NAL unit;
						// totalRead records the body bytes consumed so the skip below passes only
						// the rest.
						byte[] nalUnitData = new byte[nalUnitSize];
						nalUnitData[0] = nalUnitHeader[4];	
						totalRead += nalUnitSize - 1;
						fragmentReader.get(nalUnitData, 1, totalRead);

						// decodeAud searches for 00 00 01 start codes from index 3 of this unit.
						AudDecode audDecode = decodeAud(nalUnitData, 3, nalUnitData.length-3);
						if (audDecode.isKeyFrame)
							this.frameType = FLVUtils.FLV_KFRAME;
						if (audDecode.codecConfigInfo != null)
							configInfo = audDecode.codecConfigInfo;
					}
				}
			}
			else if (fragmentReader.remaining() >= nalUnitSize - 1 - totalRead)
			{
				// Each complete parameter set is copied whole, header included; a later SPS
				// replaces an earlier one, while every PPS is appended.
				byte[] nalUnitData = new byte[nalUnitSize];
				nalUnitData[0] = nalUnitHeader[4];	
				totalRead += nalUnitSize - 1;
				fragmentReader.get(nalUnitData, 1, totalRead);
				
				if (configInfo == null)
					configInfo = new RTPPacketCodecConfigInfo();
				if (nalUnitType == 7) // SPS SequenceParameterSet 
			    	configInfo.sps = nalUnitData;
			    else if (nalUnitType == 8) // PPS PictureParameterSet
			    {
			    	if (configInfo.ppss == null)
			    		configInfo.ppss = new ArrayList<byte[]>();
			    	configInfo.ppss.add(nalUnitData);
			    }
			}
			
			// Once the body has been read this skip is 0; for skipped units it passes the whole
			// body, e.g. 9 bytes for a prefix of 10.
			if (fragmentReader.remaining() < nalUnitSize - 1 - totalRead)
				break;
			
			fragmentReader.skip(nalUnitSize - 1 - totalRead);
			
			if (fragmentReader.remaining() == 0)
				break;
		}

		if (configInfo != null)
		{
			// Track parameter sets fill the gaps, so a packet carrying only a PPS still yields a
			// config if the track has an SPS.
			if (configInfo.sps == null && rtpTrack != null)
				configInfo.sps = rtpTrack.getSPS();
			if (configInfo.ppss == null && rtpTrack != null)
				configInfo.ppss = rtpTrack.getPPS();
			if (configInfo.sps == null || configInfo.ppss == null)
				configInfo = null;
		}
		
		return configInfo;      
	}
	
    /**
     * Classifies one NAL unit (len bytes, starting at its header byte) into audDecode, ignoring
     * empty units. IDR (5) sets key frame, SPS and PPS are copied out, and a non-IDR slice (1)
     * sets key frame only when its slice_type is 2 or 7.
     */
    public void decodeAudNALUnit(AudDecode audDecode, byte[] buffer, int offset, int len)
	{
		if (len < 1)
			return;
	
		int i;
		// nal_unit_type is the 5 least significant bits of nal_unit_header
		int nalUnitType = buffer[offset + 0] & 0x1F;
		if (nalUnitType == 5) // IDR picture 
			audDecode.isKeyFrame = true;
		else if (nalUnitType == 7) // SPS SequenceParameterSet 
	    {
	    	int nalSize = len;
	    	if (audDecode.codecConfigInfo == null)
	    		audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
	    	byte[] nal = new byte[nalSize];
	    	System.arraycopy(buffer, offset, nal, 0, nalSize);
	    	audDecode.codecConfigInfo.sps = nal;
	    }
	    else if (nalUnitType == 8) // PPS PictureParameterSet
	    {
	    	int nalSize = len;
	    	if (audDecode.codecConfigInfo == null)
	    		audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
	    	byte[] nal = new byte[nalSize];
	    	System.arraycopy(buffer, offset, nal, 0, nalSize);
	    	if (audDecode.codecConfigInfo.ppss == null)
	    		audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
	    	audDecode.codecConfigInfo.ppss.add(nal);
	    }
	    else if (nalUnitType == 1) // slice
		{
			// At most 20 bytes after the header are gathered; only the first two Exp-Golomb fields
			// are read from them.
			byte[] aSrc = new byte[20];
			int bytesRead = 0;
			// strip emulation prevention bytes (00 00 03)
			for (i = 1; i < aSrc.length+1 && i < len; i++)
			{
				// The test reads the input buffer, so a 03 is dropped only when the two bytes
				// before it in the input are zero; 00 00 03 01 becomes 00 00 01. i < 2 keeps the
				// first body byte, whose two predecessors would reach before the header.
				if (i < 2 || buffer[offset + i] != 3 || buffer[offset + i - 1] != 0 || buffer[offset + i - 2] != 0)
				{
					aSrc[bytesRead] = buffer[offset + i];
					bytesRead++;
				}
			}
			
			BitReader bitReader = new BitReader(aSrc, bytesRead);
			bitReader.readExpGolomb();  // first_mb_in_slice
			int sliceType = bitReader.readExpGolomb(); 
			if (sliceType == 2 || sliceType == 7) // I or SI 
				audDecode.isKeyFrame=true;
		}
	}

	/**
	 * Finds 00 00 01 start codes in lenIn bytes from offset and hands each NAL unit between them
	 * to decodeAudNALUnit, so one AudDecode gathers the key-frame and parameter-set results for
	 * the whole run.
	 */
	public AudDecode decodeAud(byte[] buffer, int offset, int lenIn)
	{
		AudDecode audDecode = new AudDecode();
		
		// Search for 0x000001 start codes and decode each NAL unit between them.
		int i = 0;
		int start = -1;
		int count = 0;
		// The scan ends 3 bytes before lenIn, so a start code ending on the last byte is not
		// matched.
		for (i = 0; i < lenIn-3; i++)
		{
			if (buffer[offset + i] == 0 && buffer[offset + i + 1] == 0 && buffer[offset + i + 2] == 1)
			{
				// A start code ends the previous NAL unit, if there is one.
				if (start >= 0)
				{
					count++;					
					decodeAudNALUnit(audDecode, buffer, offset + start, i - start);
				}
				// A unit begins right after its start code; codes at 0 and 10 give a unit at 3
				// with length 7.
				start = i + 3;
			}
		}

		// decode the last NAL unit
		if (start > 0)
		{
			count++;
			decodeAudNALUnit(audDecode, buffer, offset + start, lenIn - start);
		}
		
		return audDecode;
	}

	/**
	 * Reads the NAL filter, I-slice key rules and debug switch once from the stream's properties.
	 * The current field values are the defaults, except the filter, which defaults to 0 (off). A
	 * null stream leaves getProperties set, so a later call tries again.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
	        nalUnitFilter = stream.getProperties().getPropertyInt(FileChunk.lastIndexOf(-12 - -20, ""), 0);
	        isISliceKey = stream.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(584 / 179, ""), isISliceKey);
	        isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.endsWith("", 45 * 21), isAllISliceKey);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(33 + 90, ""), isRTPPacketDebug);
			// The property switch also turns on debugLog, and those logs then go out at info
			// rather than debug level.
			if (isRTPPacketDebug)
				debugLog = true;
			getProperties = false;
		}
	}
	
    /**
     * Converts start-code framing in the payload to the 4-byte length prefixes that write()
     * parses. Payloads under 4 bytes, or not starting with a start code, are left unchanged.
     */
    public void h264StartCodesToLengths()
    {
    	int packetSize = getSize();
    	byte[] packetBuffer = new byte[packetSize];
    	
    	int packetOffset = 0;
		// Flattening first lets start codes that span two fragments still be found.
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), packetBuffer, packetOffset, fragment.getLen());
			packetOffset += fragment.getLen();
		}
		
    	if (packetBuffer.length < 4)
    		return;
    	
    	// A four-byte start code is as wide as a length prefix, so each is overwritten in place;
    	// 00 00 00 01 AA BB 00 00 00 01 CC gets length 2 at 0 and 1 at 6.
    	if (packetBuffer[0] == 0 && packetBuffer[1] == 0 && packetBuffer[2] == 0 && packetBuffer[3] == 1)
    	{
	    	// Starts at 0, the position of the leading start code, so the first length is written
	    	// there.
	    	int idxlen2 = 0;
			int idxlen1;
	    	for (int i = 4; i < packetBuffer.length-4; i++)
	    	{
	    		if (packetBuffer[i] == 0 && packetBuffer[i + 1] == 0 && packetBuffer[i + 2] == 0 && packetBuffer[i + 3] == 1)
	    		{
		    		idxlen1 = idxlen2;
		    		idxlen2 = i;
		    		if (idxlen1 >= 0)
		    			BufferUtils.intToByteArray(idxlen2-idxlen1-4, packetBuffer, idxlen1, 4);
	    		}
	    	}
	    	// The last unit runs to the end of the buffer.
	    	idxlen1 = idxlen2;
	    	idxlen2 = packetBuffer.length;
	    	if (idxlen1 >= 0)
	    		BufferUtils.intToByteArray(idxlen2-idxlen1-4, packetBuffer, idxlen1, 4);
	    	
	    	fragments.clear();
	    	fragments.add(new RTPPacketFragment(packetBuffer, 0, packetBuffer.length));
	    	size = packetBuffer.length;
    	}
    	else if (packetBuffer[0] == 0 && packetBuffer[1] == 0 && packetBuffer[2] == 1)
    	{
	    	int idxlen2 = 0;
			int idxlen1;
			
			// size is rebuilt from the fragments added below.
			fragments.clear();
			size = 0;
			
	    	for (int i = 3; i < packetBuffer.length-3; i++)
	    	{
	    		if (packetBuffer[i] == 0 && packetBuffer[i + 1] == 0 && packetBuffer[i + 2] == 1)
	    		{
		    		idxlen1 = idxlen2;
		    		idxlen2 = i;
		    		if (idxlen1 >= 0)
		    		{
		    			int len = idxlen2-idxlen1-3;
			    		
			    		byte[] hdr = BufferUtils.intToByteArray(len, 4);
						fragments.add(new RTPPacketFragment(hdr, 0, hdr.length));
						size += hdr.length;
						
						fragments.add(new RTPPacketFragment(packetBuffer, idxlen1+3, len));		
						size += len;
		    		}	    			
	    		}
	    	}
	    	idxlen1 = idxlen2;
	    	idxlen2 = packetBuffer.length;
	    	if (idxlen1 >= 0)
	    	{
    			int len = idxlen2-idxlen1-3;
	    		
	    		byte[] hdr = BufferUtils.intToByteArray(len, 4);
				fragments.add(new RTPPacketFragment(hdr, 0, hdr.length));
				size += hdr.length;
				
				fragments.add(new RTPPacketFragment(packetBuffer, idxlen1+3, len));
				size += len;
	    	}
    	}
    }	

	/**
	 * Parses the packet and delivers it into the track's stream unless skipIO is set. rtpTrack
	 * must be non-null, since its stream is fetched first. For H.264 the call may rewrite
	 * fragments and size by unwrapping, trimming or filtering them. Exceptions are caught and
	 * logged, not thrown.
	 */
	public void write(RTPTrack rtpTrack, long tcOffset, boolean skipIO)
	{
		if (skipIO)
			return;
		
		try
		{	
			// Audio and data packets stay active; the H.264 path clears this, only some NAL units
			// set it again, and inactive packets are not delivered.
			boolean streamIsActive = true;
			byte[] tagHeader = null;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			loadStreamProperties(stream);
			if (type == 9)
			{
				if (codec == 7) // h.264
				{
					// The default for H.264; IDR, AUD and slice units below may change it, and the
					// last one to set it wins, e.g. an IDR followed by a B slice ends as
					// FLV_DFRAME.
					frameType = FLVUtils.FLV_PFRAME;

					byte[] nalUnitHeader = new byte[5];
					byte[] nalUnitHeader2 = new byte[20];
					byte[] nalUnitHeaderSrc = new byte[20];
					int packetSize = getSize();
					RTPPacketFragmentListReader fragmentReader = new RTPPacketFragmentListReader(fragments, packetSize);
					
					// Handles a payload wrapped in one outer length prefix equal to size - 4 whose
					// body begins with 00 00 00 01. The inner start codes become length prefixes
					// and the outer 4 bytes are dropped.
					if (fixH264WrappingProblems && fragmentReader.remaining() > 8)
					{
						try
						{
							fragmentReader.get(nalUnitHeader, 0, 4);
							int nalUnitSize4 = BufferUtils.byteArrayToInt(nalUnitHeader, 0, 4);
							
							fragmentReader.get(nalUnitHeader, 0, 4);
							if (nalUnitSize4 == packetSize-4 && nalUnitHeader[0] == 0 && nalUnitHeader[1] == 0 && nalUnitHeader[2] == 0 && nalUnitHeader[3] == 1)
							{
						    	byte[] packetBuffer = toArray();
						    	// Starts at -1 because the first start code sits at index 4, after
						    	// the outer prefix, so nothing is written until that code is
						    	// found.
						    	int idxlen2 = -1;
								int idxlen1;
						    	for (int i = 4; i < packetBuffer.length-4; i++)
						    	{
						    		if (packetBuffer[i] == 0 && packetBuffer[i + 1] == 0 && packetBuffer[i + 2] == 0 && packetBuffer[i + 3] == 1)
						    		{
							    		idxlen1 = idxlen2;
							    		idxlen2 = i;
							    		if (idxlen1 >= 0)
							    			BufferUtils.intToByteArray(idxlen2-idxlen1-4, packetBuffer, idxlen1, 4);
						    		}
						    	}
						    	idxlen1 = idxlen2;
						    	idxlen2 = packetBuffer.length;
						    	if (idxlen1 >= 0)
						    		BufferUtils.intToByteArray(idxlen2-idxlen1-4, packetBuffer, idxlen1, 4);
						    	
						    	fragments.clear();
						    	// Offset 4 skips the outer prefix, so the payload begins with the
						    	// first converted length.
						    	fragments.add(new RTPPacketFragment(packetBuffer, 4, packetBuffer.length-4));
						    	size = packetBuffer.length-4;
							}
						}
						catch(Exception e) {}

						// The check consumed the first 8 bytes and may have replaced the
						// fragments, so size and the reader are taken afresh.
						packetSize = getSize();
						fragmentReader = new RTPPacketFragmentListReader(fragments, packetSize);						
					}
					
					int nalUnitSize;
					byte nalUnitType;
				    int preFilePos;
				    int totalRead;
				    RTPPacketCodecConfigInfo configInfo = null;
				    boolean isZeroLengthNALUnit = false;
					List<RTPPacketFragment> filteredFragments = null;
					// The list of kept units is built only when a positive filter is set.
					if (nalUnitFilter > 0)
						filteredFragments = new ArrayList<RTPPacketFragment>();
					boolean wroteNAL = false;

					// only picture related NAL units mark the stream as active
					streamIsActive = false;
					
					while (true)
					{
						// Fewer than 5 bytes cannot hold a prefix and header, so the packet is
						// trimmed to what was parsed and a warning logged. An empty payload ends
						// here with size 0 and is not delivered.
						if (fragmentReader.remaining() < 5)
						{
							int newTotalFileSize = fragmentReader.count();
							if (newTotalFileSize < 0)
								newTotalFileSize = 0;
							if (newTotalFileSize > 0)
								RTPPacketFragmentListReader.trim(fragments, newTotalFileSize);
							size = newTotalFileSize;
							if (!skipIO)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.lastIndexOf(400 / 67, ""));
							break;
						}
						
						totalRead = 0;
						// Position of this unit's prefix in the payload; it becomes the kept
						// fragment's offset when filtering.
						preFilePos = fragmentReader.count();
						
						fragmentReader.get(nalUnitHeader);
						nalUnitSize = BufferUtils.byteArrayToInt(nalUnitHeader, 0, 4);
						nalUnitType = (byte) (nalUnitHeader[4] & 0x1F);
						
						// Same bounds as in getH264CodecConfigInfo; breaks without trimming.
						if (nalUnitSize-1 > fragmentReader.remaining() || nalUnitSize < 0)
							break;
						
						if (debugLog)
						{
							String logStr = Base64.endsWith("", 33 * 39)+Integer.toHexString(nalUnitHeader[4]&0xff)+FileChunk.lastIndexOf(59 * 47, "")+nalUnitSize+""+packetSize+Base64.endsWith("", 242 / 43)+H264Utils.nalUnitTypeToStr(nalUnitType);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
						}
						
						isZeroLengthNALUnit = nalUnitType == 12;
			    		
						// An IDR unit makes the packet a key frame and active.
						if (nalUnitType == 5) // IDR picture  
						{
							frameType = FLVUtils.FLV_KFRAME;	
				    		streamIsActive = true;
						}
						else if (nalUnitType == 9) // AUD AccessUnitDelimiter
						{
				    		streamIsActive = true;						
							if (fragmentReader.remaining() >= nalUnitSize - 1 - totalRead)
							{
								byte[] nalUnitData = new byte[nalUnitSize];
								nalUnitData[0] = nalUnitHeader[4];	
								totalRead += nalUnitSize - 1;
								fragmentReader.get(nalUnitData, 1, totalRead);
	
								AudDecode audDecode = decodeAud(nalUnitData, 3, nalUnitData.length-3);
								if (audDecode.isKeyFrame)
									this.frameType = FLVUtils.FLV_KFRAME;
								if (audDecode.codecConfigInfo != null)
									configInfo = audDecode.codecConfigInfo;
							}
						}
						else if (nalUnitType == 7) // SPS SequenceParameterSet 
						{
							if (fragmentReader.remaining() >= nalUnitSize - 1 - totalRead)
							{
								byte[] nalUnitData = new byte[nalUnitSize];
								nalUnitData[0] = nalUnitHeader[4];	
								totalRead += nalUnitSize - 1;
								fragmentReader.get(nalUnitData, 1, totalRead);
								
								if (configInfo == null)
									configInfo = new RTPPacketCodecConfigInfo();
								configInfo.sps = nalUnitData;
							}
						}
						else if (nalUnitType == 8) // PPS PictureParameterSet
						{
							if (fragmentReader.remaining() >= nalUnitSize - 1 - totalRead)
							{
								byte[] nalUnitData = new byte[nalUnitSize];
								nalUnitData[0] = nalUnitHeader[4];	
								totalRead += nalUnitSize - 1;
								fragmentReader.get(nalUnitData, 1, totalRead);
								
								if (configInfo == null)
									configInfo = new RTPPacketCodecConfigInfo();
								if (configInfo.ppss == null)
									configInfo.ppss = new ArrayList<byte[]>();
								configInfo.ppss.add(nalUnitData);
							}
						}
						else if (nalUnitType == 1) // slice
						{
				    		streamIsActive = true;

							// Reads at most 20 body bytes, fewer if the unit or payload is
							// shorter, and keeps the count in totalRead so the later skip passes
							// only the rest.
							totalRead = nalUnitHeader2.length;
							if (totalRead > fragmentReader.remaining())
								totalRead = fragmentReader.remaining();
							if (totalRead > nalUnitSize - 1)
								totalRead = nalUnitSize - 1;
							fragmentReader.get(nalUnitHeader2, 0, totalRead);
							
							int bytesRead = 0;
							// Drops each 03 that follows two zeros within the read bytes before
							// Exp-Golomb decoding; i starts at 0 here, so i < 2 guards the first
							// two bytes.
							for (int i = 0; i < totalRead; i++)
							{
								if (i < 2 || nalUnitHeader2[i] != 3 || nalUnitHeader2[i - 1] != 0 || nalUnitHeader2[i - 2] != 0)
								{
									nalUnitHeaderSrc[bytesRead] = nalUnitHeader2[i];
									bytesRead++;
								}
							}
							
							BitReader bitReader = new BitReader(nalUnitHeaderSrc, bytesRead);
							bitReader.readExpGolomb();  // first_mb_in_slice
							int sliceType = bitReader.readExpGolomb(); 
							if (sliceType == 2 || sliceType == 7) // I or SI 
							{
								this.frameType = isISliceKey ? FLVUtils.FLV_KFRAME : FLVUtils.FLV_PFRAME;
							}
							else if (sliceType == 1 || sliceType == 6) // B, B slice
							{
								this.frameType = FLVUtils.FLV_DFRAME;
							}
							
							// Forces a key frame for every type-1 slice, whatever its slice type.
							if (isAllISliceKey)
								this.frameType = FLVUtils.FLV_KFRAME;
							
							if (debugLog)
							{
								String logStr = FileChunk.lastIndexOf(60 + 3, "")+sliceType+FileChunk.lastIndexOf(27 * 51, "")+frameType+""+ FLVUtils.frameTypeToString(this.frameType) +Base64.endsWith("", 89 - 33)+isISliceKey+Base64.endsWith("", -4 - 41)+isAllISliceKey;
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
							}
						}
			    		else if (nalUnitType <= 6)
			    		{
			    			// remaining slice data and SEI NAL units also mark the stream as active
			    			streamIsActive = true;
			    		}

						// A kept unit is described by its prefix position and length (body plus
						// the 4-byte prefix); its buffer is attached after the loop. wroteNAL is
						// set when a unit is dropped. A filter of 6 keeps types 1 and 5 and drops
						// SEI, SPS, PPS and AUD.
						if (filteredFragments != null)
						{
							if (nalUnitType < nalUnitFilter)
								filteredFragments.add(new RTPPacketFragment(null, preFilePos, nalUnitSize+4));
							else
								wroteNAL = true;
						}
						
						// For a body cut short, count() is preFilePos + 5 + totalRead, so trimming
						// to count() - 5 - totalRead drops this incomplete unit and keeps the
						// earlier ones.
						if (fragmentReader.remaining() < nalUnitSize - 1 - totalRead)
						{
							int newTotalLen = fragmentReader.count() - 5 - totalRead;
							if (newTotalLen < 0)
								newTotalLen = 0;
							if (newTotalLen > 0)
								RTPPacketFragmentListReader.trim(fragments, newTotalLen);
							size = newTotalLen;
							if (!skipIO)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.lastIndexOf(669 / 140, ""));
							break;
						}
						
						fragmentReader.skip(nalUnitSize - 1 - totalRead);

						if (fragmentReader.remaining() == 0)
							break;
					}

					// Runs only when at least one unit was dropped. The current fragments are
					// flattened, and every kept descriptor points into that array, where the
					// offsets from the reader line up.
					if (filteredFragments != null && wroteNAL && getSize() >= 0)
					{
				    	byte[] array = new byte[getSize()];
	
				    	int arrayOffset = 0;
						for (RTPPacketFragment fragment : fragments)
						{
							int len = fragment.getLen();
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), array, arrayOffset, len);
							arrayOffset += len;
						}
						
						size = 0;
						for (RTPPacketFragment fragment : filteredFragments)
						{
							fragment.setBuffer(array);
							size += fragment.getLen();
						}
						
						// size now counts only the kept units.
						fragments = filteredFragments;
					}

					boolean writeCodecConfig = false;
					boolean isNewCodecConfig = false;
					byte[] codecConfig = null;
					if (configInfo != null)
					{
						// Both the SPS and a PPS list are needed; the config is built with the
						// track's profile-level-id bytes and compared by content with the track's
						// current config.
						if (configInfo.sps != null && configInfo.ppss != null)
						{
							byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
							codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelIdBytes);
							if (codecConfig != null)
							{
								byte[] trackCodecConfig = rtpTrack.getCodecConfig();
								if (trackCodecConfig == null)
								{
									isNewCodecConfig = true;
									writeCodecConfig = true;
								}
								else 
								{
									if (!Arrays.equals(trackCodecConfig, codecConfig))
									{
										writeCodecConfig = true;
									}
								}
							}
						}
						
						if (debugLog && (writeCodecConfig || isNewCodecConfig))
						{
							String codecConfigStr = Base64.endsWith("", 26 - -32)+writeCodecConfig+FileChunk.lastIndexOf(53 * 41, "")+isNewCodecConfig+FileChunk.lastIndexOf(943 / 166, "") + DebugUtils.formatBytesShort(codecConfig);

							if (isRTPPacketDebug)
							{
								WMSLoggerFactory.getLogger(RTPPacket.class).info(codecConfigStr);
								H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (codecConfigParts != null)
								{
									String infoStr = "";
									String str = codecConfigParts.getProfileLevelIdStr();
									if (str.length() > 0)
										infoStr += FileChunk.lastIndexOf(63 * 45, "")+str.toUpperCase();
									str = codecConfigParts.getSpropParameterSetsStr();
									if (str.length() > 0)
										infoStr += Base64.endsWith("", 637 / 101)+str;
									if (infoStr.length() > 0)
										WMSLoggerFactory.getLogger(RTPPacket.class).info(infoStr);
								}
							}
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(codecConfigStr);
						}
						
						// A changed config updates the track, but it is sent into the stream only
						// when the track had no config before.
						if (writeCodecConfig)
							rtpTrack.setCodecConfig(codecConfig);
						if (isNewCodecConfig)
							RTPUtils.writeCodecConfig(rtpTrack, tcOffset, codecConfig);
					}				
				}
		
				// setup the header information
				switch (codec)
				{
					case 7: // h.264
					case 10:
					case 11:
						// Codecs 7, 10 and 11 get a 5-byte header: codec in the low nibble and
						// frameType in the high nibble, then 1, then timeoffset as 24 bits, high
						// byte first; codec 7, frameType 1 and timeoffset 300 give 17 01 00 01 2C.
						int cot = 1, t = (int)timeoffset;
						tagHeader = new byte[5];
						tagHeader[0] = (byte) (codec + (frameType << 4));
						tagHeader[1] = (byte) (cot);
						tagHeader[2] = (byte) (t >> 16 & 0xFF);
						tagHeader[3] = (byte) (t >> 8 & 0xFF);
						tagHeader[4] = (byte) (t & 0xFF);
						break;
					default:
						tagHeader = new byte[1];
						tagHeader[0] = (byte) (codec + (frameType << 4));
						break;
				}
			}
			else if (type == 8)
			{
				// setup the header information
				switch (codec)
				{
					// AAC puts the codec in the high nibble and frameType in the low nibble, then
					// 1; codec 10 with frameType 0 gives A0 01. Other audio codecs get only the
					// first byte.
					case 10: // aac
						tagHeader = new byte[2];
						tagHeader[0] = (byte) ((codec << 4) + frameType);
						tagHeader[1] = 1;
						break;
					default:
						tagHeader = new byte[1];
						tagHeader[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}
	
			// Inactive H.264 packets and empty payloads stop here, before any stream call.
			if (!streamIsActive || getSize() <= 0)
				return;
	
			// Header plus payload length; it is given to the stream as the packet size and matches
			// the header and fragment bytes added below.
			int tagPacketSize = (tagHeader != null ? tagHeader.length : 0) + getSize();
			
			if (stream != null)
			{
				rtpTrack.checkSendMetadata(tcOffset);
					
				if (debugLog)
				{
					String logStr = Base64.endsWith("", 32 - 16)+((type == 9)?Base64.endsWith("", 1188 / 233):FileChunk.lastIndexOf(11 * 25, ""))+FileChunk.lastIndexOf(27 * 35, "")+tagPacketSize+FileChunk.lastIndexOf(19 * 5, "")+tcOffset+""+timecode+""+System.currentTimeMillis()+""+timeoffset+((type == 9)?Base64.endsWith("", 360 / 60)+(frameType == FLVUtils.FLV_KFRAME):"");
					if (isRTPPacketDebug)
						WMSLoggerFactory.getLogger(RTPPacket.class).info(logStr);
					else
						WMSLoggerFactory.getLogger(RTPPacket.class).debug(logStr);
				}
				
				byte[] array = null;
				int arrayOffset = 0;
				// Each kind sets timecode and size, starts a packet and adds its header, then the
				// loop below appends the fragments in order. Types other than 9, 8, 18 and 15 get
				// no stream packet.
				if (type == 9)
				{
					int dlen = tagHeader.length;
					for (RTPPacketFragment fragment : fragments)
						dlen+=fragment.getLen();
					
					stream.setVideoTC(tcOffset, true);
					stream.setVideoSize(tagPacketSize);
					stream.startVideoPacket();
					stream.addVideoData(tagHeader, 0, tagHeader.length);
				}
				else if (type == 8)
				{					
					stream.setAudioTC(tcOffset, true);
					stream.setAudioSize(tagPacketSize);
					stream.startAudioPacket();
					stream.addAudioData(tagHeader, 0, tagHeader.length);					
				}
				else if (type == 18 || type == 15)
				{					
					stream.setDataType(type);
					stream.setDataTC(tcOffset, true);
					stream.setDataSize(tagPacketSize);
					stream.startDataPacket();
					// Data packets normally have no header, since only types 9 and 8 build one.
					if (tagHeader != null)
						stream.addDataData(tagHeader, 0, tagHeader.length);					
				}

				for (RTPPacketFragment fragment : fragments)
				{
					// Zero-length fragments are skipped.
					if (fragment.getLen() <= 0)
						continue;

					if (type == 9)
					{
						if (array != null)
						{
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), array, arrayOffset, fragment.getLen());
							arrayOffset +=fragment.getLen();					
						}

						stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
					else if (type == 8)
					{
						stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());						
					}
					else if (type == 18 || type == 15)
					{
						stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				
				if (array != null)
				{
					int maxNalUnitRefIdc = 0;
					int nalUnitCount = 0;
					    int nalUnitOffset = 0;
					    while (true)
					    {
					        // Check that a length prefix and NAL unit header remain.
					        if (array.length-nalUnitOffset < 5)
					            break;

					        // NAL units start with single-byte header followed by rbsp data.
					        int nalUnitSize = BufferUtils.byteArrayToInt(array, nalUnitOffset, 4);
					        byte nalUnitHeader = array[nalUnitOffset + 4];
					        // Decode NAL unit info.
					        int nalUnitType = (byte) (nalUnitHeader&(byte)0x1F);
					        int nalUnitRefIDC = nalUnitHeader >> 5 & 7;

                            if (nalUnitRefIDC > maxNalUnitRefIdc)
                                maxNalUnitRefIdc = nalUnitRefIDC;

					        // Seek to next (maybe not present)
					        nalUnitOffset += nalUnitSize + 4;
					        ++nalUnitCount;

					        // Check if we are done or not.
					        if (nalUnitOffset >= array.length)
					            break;
					    }
                }
			}
		}
		catch(Exception e)
		{
			// Any exception, including one from the stream calls, is logged with its message and
			// stack trace.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.endsWith("", 61 * 33) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Switches the outer-wrapper unwrapping in write() on or off; it is on by default.
	 */
	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
}
