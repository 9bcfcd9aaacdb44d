/*
 * Turns FLV-wrapped H.264 video packets into RTP payloads and builds the matching SDP description.
 * The first call to handleAMFPacket reads a stream property once and picks one of two modes. Both
 * modes walk the 4-byte length-prefixed NAL units that start at byte 5. Depending on size, each
 * unit is sent whole, grouped into STAP-A packets or split into FU-A fragments. Each payload
 * buffer keeps its first 12 bytes free and is queued with addPendingBlock, then sent by
 * writePendingBlocks. The multi mode shares state across its steps through pendingFragments,
 * pendingCount and pendingSize, and clears all three after every flush.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
   	/**
   	 * Payload size limit used to decide between whole, aggregated and fragmented NAL units.
   	 */
   	protected int maxPacketSize = 1360;
	/**
	 * Small NAL units waiting to be packed together; only the multi mode uses these, and
	 * flushFragments empties them.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * When true, the multi mode splits a large NAL into near-equal pieces rather than full-size
	 * pieces plus a short tail.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long lastTimecode = -1;
	/**
	 * Picks the mode; it is replaced at most once, from a stream property, on the first
	 * handleAMFPacket call.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	public RTPPacketizerRFC3984H264()
	{
		sdpTypeId = 97;
	}
	
	/**
	 * Reads the mode property only once; later calls skip the lookup even if stream was null the
	 * first time.
	 */
	public int handleAMFPacket(OutputStream inStream,IMediaStream stream,RTPTrack videoTrack, AMFPacket videoPacket, long baseTimecode)
	{
		// read properties for single or multi NAL optimizations
		if(!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					singleOptimization = props.getPropertyBoolean(FileChunk.lastIndexOf(59 * 21, ""), singleOptimization);
				}
			}
			inited = true;
		}
		
		if(singleOptimization)
			return handleAMFPacketSingleOptimization(inStream, stream, videoTrack, videoPacket, baseTimecode);
		
		return handleAMFPacketMultiOptimization(inStream, stream, videoTrack, videoPacket, baseTimecode);
	}

	/**
	 * Greedily packs consecutive small NAL units into STAP-A packets and flushes them before any
	 * unit larger than maxPacketSize, which is then sent as FU-A fragments. The RTCP send happens
	 * before any checks, so its byte count is returned even for packets that are skipped.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream inStream,IMediaStream stream,RTPTrack videoTrack, AMFPacket videoPacket, long baseTimecode)
	{
		int writeLen = 0;

		writeLen += rtcpSender.sendRTCP(inStream, this, stream, videoTrack, videoPacket, baseTimecode);
		
		try
		{
			// Fewer than 9 bytes leaves no room for the 5-byte FLV video header plus one 4-byte
			// NAL length.
			if (videoPacket.getSize() < 9)
				return writeLen;

			int frameStatusByte = videoPacket.getFirstByte();
			videoPacket.getSecondByte();
			FLVUtils.getVideoCodec(frameStatusByte);

			// Codec config packets produce no RTP output; their content is used by getDescribeInfo
			// instead.
			if (FLVUtils.isVideoCodecConfig(videoPacket))
			{
				return writeLen;
			}

			int dataSize = 0;
			byte[] data = videoPacket.getData();
			int len = videoPacket.getSize();

			int timescale = videoTrack.getTimescale();

			// Converts milliseconds to track ticks, for example 1000 ms at a timescale of 90000
			// gives 90000.
			long timecode = baseTimecode + FLVUtils.getVideoTimecodeOffset(data);
			timecode *= timescale;
			timecode /= 1000;

			lastTimecode = timecode;

			byte[] buf;

			int nalLen = 0;
			byte naluHeader;
			int packetType;

			// The loop advances by nalLen after the body has already moved past the 4-byte length
			// field, so each pass lands on the next length prefix.
			for (int inOffset = 5; inOffset + 4 <= len; inOffset += nalLen)
			{
				nalLen = BufferUtils.byteArrayToInt(data, inOffset, 4);
				inOffset += 4;

				// A zero, negative or overrunning length ends parsing, and units already collected
				// are still flushed below.
				if (nalLen <= 0 || (inOffset + nalLen) > len)
					break;

				// Pending small units are flushed first so the packets keep the NAL order of the
				// source.
				if (nalLen > maxPacketSize)
				{
					if (pendingCount > 0)
					{
						flushFragments(inStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					naluHeader = data[inOffset];

					int inDataSize = 0;
					int datalen;

					dataSize = 1;

					if (isBalanced)
					{
						// Worked example with maxPacketSize 1360 and nalLen 3000: the 2999 bytes
						// after the header need 3 fragments of at most 1358, so inDataSize is 1000
						// and the fragments carry 1000, 1000 and 999 bytes.
						int numFragments = (nalLen - 1) / (this.maxPacketSize - 2) + ((nalLen - 1) % (this.maxPacketSize - 2) > 0 ? 1 : 0);
						inDataSize = (nalLen - 1) / numFragments + ((nalLen - 1) % numFragments > 0 ? 1 : 0);
					}
					else
					{
						// Unbalanced mode, for example nalLen 3000 gives fragments of 1358, 1358
						// and 283 bytes.
						inDataSize = this.maxPacketSize - 2;
					}

					int fragment = 0;
					while (dataSize < nalLen)
					{
						datalen = dataSize + inDataSize > nalLen ? (nalLen - dataSize) : inDataSize;
						packetType = 28; // FU-A
						buf = new byte[12 + 2 + datalen];

						// The buffer is queued before it is filled, which works because the same
						// array is written afterwards.
						addPendingBlock(new PendingBlock(buf, buf.length, timecode));

						// FU indicator: keeps the F and NRI bits of the original NAL header and
						// uses type 28; the original header byte itself is not copied, since
						// dataSize starts at 1.
						buf[12] = (byte) ((naluHeader & 0xe0) + packetType);
						// FU header: the start bit 0x80 is set on the first fragment, the end bit
						// 0x40 on the one that reaches nalLen, and the low 5 bits hold the
						// original NAL type.
						buf[13] = (byte) ((fragment == 0 ? 0x80 : 0) + (dataSize + datalen == nalLen ? 0x40 : 0) + (naluHeader & 0x1f));
						System.arraycopy(data, inOffset + dataSize, buf, 14, datalen);
						dataSize += datalen;
						fragment++;
					}
				}
				else
				{
					// STAP-A size is 1 type byte plus 2 length bytes per unit plus the data; for
					// example, 2 pending units totalling 1000 bytes plus a new 400-byte unit gives
					// 1407, which exceeds 1360, so the batch is flushed first.
					if ((1 + 2 * (pendingCount + 1) + (pendingSize + nalLen)) > this.maxPacketSize)
					{
						flushFragments(inStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					RTPPacketFragment rtpPacketFragment = new RTPPacketFragment(data, inOffset, nalLen);

					pendingFragments.add(rtpPacketFragment);
					pendingCount++;
					pendingSize += nalLen;
				}

				// A unit that ends exactly at the packet end stops the loop.
				if (inOffset + nalLen >= len)
				{
					break;
				}
			}

			// Nothing stays pending between calls unless an exception interrupts the work.
			if (pendingCount > 0)
			{
				flushFragments(inStream, pendingCount, pendingSize, timecode);
				pendingCount = 0;
				pendingSize = 0;
			}

			int ret = writePendingBlocks(inStream, videoTrack, sdpTypeId);
			writeLen += ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.endsWith("", 45 * 29) + e.toString());
			e.printStackTrace();
		}

		return writeLen;
	}
	
	/**
	 * A single pending unit is sent as a plain NAL packet with no STAP-A wrapper; otherwise all
	 * units go into one STAP-A buffer sized from the counters. The numFragments and fullSize
	 * arguments must match the list contents.
	 */
	private final void flushFragments(OutputStream inStream, int numFragments, int fullSize, long timecode)
	{
		int len = pendingFragments.size();
		if (len > 0)
		{
			if (len == 1)
			{
				RTPPacketFragment fragment = pendingFragments.remove(0);
				int bufSize = 12 + fragment.getLen();
				byte[] buf = new byte[bufSize];

				addPendingBlock(new PendingBlock(buf, buf.length, timecode));

				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, 12, fragment.getLen());
			}
			else
			{
				// For example, 3 units totalling 900 bytes give 12 + 1 + 6 + 900 = 919 bytes.
				int bufSize = 12 + 1 + 2 * numFragments + fullSize;
				byte[] buf = new byte[bufSize];

				addPendingBlock(new PendingBlock(buf, buf.length, timecode));
				buf[12] = 24; // STAP-A

				int offset = 1;
				while (len > 0)
				{
					RTPPacketFragment fragment = pendingFragments.remove(0);
					// Each aggregated unit is preceded by its 2-byte length.
					BufferUtils.intToByteArray(fragment.getLen(), buf, 12 + offset, 2);
					offset += 2;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, 12 + offset, fragment.getLen());
					offset += fragment.getLen();
					len--;
				}
			}
		}
	}

	
	/**
	 * This packetizer keeps no partial output between packets, and this method writes nothing.
	 */
	public int flushPackets(OutputStream inStream, IMediaStream stream, RTPTrack videoTrack)
	{
		return 0;
	}

	/**
	 * Builds the SDP text for the video track from the AVCC config, falling back to values stored
	 * on the stream's video track. If an exception occurs, whatever text was appended so far is
	 * still returned.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket videoConfigPacket, int type, int timescale)
	{
		StringBuffer sb = new StringBuffer();

		// A missing or invalid timescale defaults to the usual 90000 Hz video clock.
		if (timescale <= 0)
			timescale = 90000;

		int sdpType = sdpTypeId;
		
		try
		{
			String sps = Base64.endsWith("", 42 - 6);
			String strSize = null;
			String strVRCSize = null;
			double fps = 0.0;
			
			boolean useDisplaySize = false;
			if(videoTrack != null)
			{
				RTPStream rtpStream = videoTrack.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance ai = rtpStream.getAppInstance();
					if(ai != null)
					{
						useDisplaySize = ai.getRTPProperties().getPropertyBoolean(FileChunk.lastIndexOf(1125 / 217, ""), useDisplaySize);
					}
				}
			}
			
			long timecode = 0;
			if (videoPacket != null)
			{
				timecode = videoPacket.getAbsTimecode();
			}
			
			// AVCC data begins after the 5-byte FLV video header.
			if (videoConfigPacket != null && videoConfigPacket.getSize()>=7)
			{
				int offset = 5;
								
				H264CodecConfigParts configParts = H264Utils.breakApartAVCC(videoConfigPacket.getData(), offset, videoConfigPacket.getSize()-offset);
				
				if(configParts != null)
				{
					// A failed decodeAVCC only loses the size and frame rate; the profile-level
					// and parameter-set strings below are still appended.
					try
					{
						H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(videoConfigPacket.getData(), offset);
						
						if(configInfo != null)
						{
							fps = configInfo.frameRate;
							
							if(useDisplaySize)
							{
								strSize = configInfo.displayWidth+""+configInfo.displayHeight;
								strVRCSize = Base64.endsWith("", 92 + 7)+configInfo.displayHeight+""+configInfo.displayWidth;
							}
							else
							{
								strSize = configInfo.width+""+configInfo.height;
								strVRCSize = Base64.endsWith("", 2 + 14)+configInfo.height+""+configInfo.width;
							}
						}
					}
					catch(Exception e)
					{
					}
					
					String paramLevel = configParts.getProfileLevelIdStr();
					if (paramLevel.length() > 0)
					{
						sps += FileChunk.lastIndexOf(59 * 11, "") + paramLevel.toUpperCase();
					}

					String paramPPS = configParts.getSpropParameterSetsStr();
					if (paramPPS.length() > 0)
					{
						sps += Base64.endsWith("", 50 - -57) + paramPPS;
					}
				}
			}
			
			// Track values fill in only what the config packet did not supply.
			if(strVRCSize == null || strSize == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack videoTrackObj = rtpStream.getVideoTrack();
						if (videoTrackObj != null)
						{
							if(strVRCSize == null)
							{
								String strRC = videoTrackObj.getTrackInfo(FileChunk.lastIndexOf(437 / 114, ""));
								if (strRC != null)
									strVRCSize = strRC;
							}
							
							if(strSize == null)
							{
								int frameWidth = videoTrackObj.getFrameWidth();
								int frameHeight = videoTrackObj.getFrameHeight();
								if(useDisplaySize)
								{
									frameWidth = videoTrackObj.getDisplayWidth();
									frameHeight = videoTrackObj.getDisplayHeight();
								}
								
								// A size is produced only when both dimensions are positive.
								if (frameWidth > 0 && frameHeight > 0)
									strSize = frameWidth + "" + frameHeight;
							}
						}
					}
				}
			}

			sb.append(FileChunk.lastIndexOf(21 * 39, "") + sdpType + FileChunk.lastIndexOf(1146 / 247, "") + timescale + FileChunk.lastIndexOf(25 - 50, ""));
			sb.append(Base64.endsWith("", 57 * 57) + sdpType + " " + sps + FileChunk.lastIndexOf(633 / 178, ""));
			if (strVRCSize != null)
				sb.append(FileChunk.lastIndexOf(244 / 79, "") + strVRCSize + Base64.endsWith("", 25 - 33));
			if (strSize != null)
			{
				sb.append(Base64.endsWith("", 26 + 107) + sdpType + " " + strSize + FileChunk.lastIndexOf(94 - 7, ""));
			}
			// Frame rate is emitted only when the decoded config reported a positive value.
			if (fps > 0)
				sb.append(FileChunk.lastIndexOf(61 * 43, "") + fps + Base64.endsWith("", 55 - 12));
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.lastIndexOf(407 / 121, "") + e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sb.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

	/**
	 * Makes a first pass that counts the units, sums their STAP-A size and notes any unit over the
	 * limit. A second pass then writes either one STAP-A packet or one packet per unit, splitting
	 * large units into FU-A fragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream inStream, IMediaStream stream, RTPTrack videoTrack, AMFPacket videoPacket, long baseTimecode)
	{
		int writeLen = 0;
		
		writeLen += rtcpSender.sendRTCP(inStream, this, stream, videoTrack, videoPacket, baseTimecode);
		
		try
		{
			if (videoPacket.getSize() < 9)
				return writeLen;

			if (FLVUtils.isVideoCodecConfig(videoPacket))
			{
				return writeLen;
			}

			byte[] data = videoPacket.getData();
			int len = videoPacket.getSize();

			int timescale = videoTrack.getTimescale();

			long timecode = baseTimecode + FLVUtils.getVideoTimecodeOffset(data);
			timecode *= timescale;
			timecode /= 1000;

			lastTimecode = timecode;

			byte[] buf;

			
			int nalLen = 0;
			byte naluHeader = 0;
			int packetType = 0;

			int offset = 5;
			int itemCount = 0;
			// Begins at 1 for the STAP-A type byte; each unit then adds 2 length bytes plus its
			// data.
			int totalLen = 1; // rtp content 1 byte for STAP-A
			boolean fragNALU = false;
			
			while (offset+4 <= len)
			{
				nalLen = BufferUtils.byteArrayToInt(data, offset, 4);
				offset += 4;

				if (nalLen <= 0 || (offset + nalLen) > len)
					break;
				
				itemCount++;
				totalLen += 2+nalLen; // size bytes + content

				if(nalLen > maxPacketSize)
					fragNALU = true;
				
				offset += nalLen;

				if (offset >= len)
				{
					break;
				}
			}

			// if more then one NALU then combine them in an STAP-A packet
			// if any of the NALUs are larger than the MTU then go for the single NALU fragmentation approach
			if(!fragNALU && itemCount > 1 && totalLen <= maxPacketSize)
			{
				// Reached only for two or more units that all fit, with a combined size of at most
				// maxPacketSize; a lone small unit goes to the single-packet branch instead.
				buf = new byte[12 + totalLen];
				addPendingBlock(new PendingBlock(buf, buf.length, timecode));
				
				int outOffset = 0;
				int writeOffset = 12;
			
				// The STAP-A type byte carries no NRI bits from the contained units.
				buf[writeOffset + outOffset] = 24; // STAP-A packet
				outOffset++;
				offset = 5;

				while (offset+4 <= len)
				{
					nalLen = BufferUtils.byteArrayToInt(data, offset, 4);
					offset += 4;

					if (nalLen <= 0 || (offset + nalLen) > len)
						break;

					BufferUtils.intToByteArray(nalLen, buf, writeOffset + outOffset, 2); // nal size
					outOffset += 2;
					System.arraycopy(data, offset, buf, writeOffset + outOffset, nalLen);
					outOffset += nalLen;
					offset += nalLen;
				}
			}
			else // single NALU packets, large NALUs are fragmented
			{
				offset = 5;
				while (offset+4 <= len)
				{
					nalLen = BufferUtils.byteArrayToInt(data, offset, 4);
					offset += 4;

					if (nalLen <= 0 || (offset+nalLen) > len)
						break;
					
					// A unit that fits is copied whole after the 12 reserved bytes, without an FU
					// or STAP header.
					if (nalLen <= maxPacketSize)
					{
						buf = new byte[12 + nalLen];
						addPendingBlock(new PendingBlock(buf, buf.length, timecode));
						System.arraycopy(data, offset, buf, 12, nalLen);
					}
					else
					{
						naluHeader = data[offset];
						int itemOffset = 1;


						int itemDataLen = maxPacketSize-2;
						int itemIdx = 0;

						while (itemOffset < nalLen)
						{
							// Fragments are full size except the last; for example, nalLen 3000
							// gives 1358, 1358 and 283 bytes after the 1-byte header.
							itemDataLen = itemOffset + itemDataLen > nalLen ? (nalLen - itemOffset) : (maxPacketSize-2);
							packetType = 28; // FU-A
							buf = new byte[12 + 2 + itemDataLen];

							addPendingBlock(new PendingBlock(buf, buf.length, timecode));

							buf[12] = (byte) ((naluHeader & 0xe0) + packetType);
							// Uses the same FU indicator and header layout as the multi mode, with
							// the end bit set when the fragment reaches the end of the NAL.
							buf[13] = (byte) ((itemIdx == 0 ? 0x80 : 0) + (itemOffset+itemDataLen >= nalLen ? 0x40 : 0) + (naluHeader & 0x1f));
							System.arraycopy(data, offset+itemOffset, buf, 14, itemDataLen);
							itemOffset += itemDataLen;
							itemIdx++;
						}
					}
					offset += nalLen;
	
					if (offset >= len)
					{
						break;
					}
				}
			}
			
			int ret = writePendingBlocks(inStream, videoTrack, sdpTypeId);
			writeLen += ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.lastIndexOf(57 * 31, "") + e.toString());
			e.printStackTrace();
		}

		return writeLen;
	}
}
