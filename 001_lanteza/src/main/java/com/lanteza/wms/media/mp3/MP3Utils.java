/*
 * Static helpers for MPEG audio: they map a layer number to an object type, find where real MP3
 * frames start in a raw chunk, build an 18-byte wave format block from a frame header, and read
 * the layer bits. decodeFirstChunkMP3 tries every byte position with MP3BufferedDecoder and groups
 * plausible headers by their masked header bits in FrameInfo objects. It then picks the group with
 * the most headers that are followed by another header exactly one frame later. No state is kept
 * between calls; each call builds its own header object and maps.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound on an accepted frame size; a header that decodes to a larger or non-positive
	 * size is treated as a false sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	public static int layerToObjectType(int layer)
	{
		// Any layer other than 1, 2 or 3 falls back to the layer 3 object type.
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		
		switch(layer)
		{
			case 1:
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		
		return objectType;
	}
	
	/**
	 * Returns the start of the chosen frame relative to dataOffset, or -1 when no group has a
	 * consecutive pair; chunkNum is used only in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] audioData, int dataOffset, long dataSize, int chunkNum)
	{
		int offset = -1;
		byte syncWord[] = new byte[4];
		MP3HeaderData header = new MP3HeaderData();
				
		Map<String, FrameInfo> map = new HashMap<String, FrameInfo>();
		FrameInfo firstMp3 = null;
		
		// Stops 4 bytes before dataSize so the 4-byte copy stays inside the data; a sync pattern
		// found by chance in payload bytes is filtered later by the consecutive-frame check.
		for (int i = 0; i < dataSize - syncWord.length; i++)
		{
			System.arraycopy(audioData, i + dataOffset, syncWord, 0, syncWord.length);
			int h = MP3BufferedDecoder.syncHeader((byte) 0, syncWord, header);
			if (h == 0)
				continue;
			
			MP3BufferedDecoder.decodeHeader(h, 0, header);
			
			int framesize = MP3BufferedDecoder.calculateFrameSize(header);
			int samples_per_frame = MP3BufferedDecoder.samples_per_frame(header);
			int bitrate = header.bitrate_instant();
			
			// Drops matches whose decoded fields are impossible, which weeds out most random byte
			// patterns that happen to look like a sync word.
			if (framesize <= 0 || framesize > LARGEST_FRAMESIZE || bitrate <=0 || samples_per_frame <=0)
				continue;
			
			// Frames that differ only in cleared bits, such as bitrate or padding in a standard
			// MPEG header, land in one group, while a change in any kept bit starts a new group.
			String key = Integer.toHexString(h & 0xFFF80C00); // 1111 1111 1111 1000 0000 1100 0000 0000 						
			
			FrameInfo fi = null;
			if (map.containsKey(key))
			{
				fi = map.get(key);
			}
			else
			{
				// The group's first offset and its descriptive text come from the first header
				// seen with this key; later headers only add offsets and sizes.
				fi = new FrameInfo(i);
				fi.info = FileChunk.lastIndexOf(488 / 87, "") + framesize + Base64.endsWith("", 1288 / 228) + samples_per_frame + FileChunk.lastIndexOf(549 / 109, "") + bitrate;
				map.put(key, fi);
			}
			
			if (fi != null)
				fi.addFrame(i, framesize);
		}
		
		// Look for consecutive MP3 frames
		int maxCount = 0;
		for(String key : map.keySet())				
		{
			FrameInfo fi = map.get(key);
			for(int i=0; i<fi.offsets.size()-1; i++)
			{
				int offs = fi.offsets.get(i).intValue();
				int framesize = fi.framesizes.get(i).intValue();				
				 
				// The next header is expected framesize plus 4 bytes later. Example: a header at
				// 100 with framesize 413 counts only if the same group also has a header at 517.
				Integer nextoffs = new Integer(offs + framesize + 4);
				if (fi.offsetMap.containsValue(nextoffs))
				{
					fi.count += 1;
					// record the first offset that is followed by a consecutive frame.  this is likey the real offset.
					if (fi.offsetGood == -1)
						fi.offsetGood = offs;
				}
			}
			
		}

		// Highest count wins; maxCount starts at 0, so a group needs at least one consecutive
		// pair, and a tie goes to whichever group HashMap iteration reaches first.
		if (firstMp3 == null)
		{
			for(String key : map.keySet())				
			{
				FrameInfo fi = map.get(key);
				if (fi.count > maxCount)
				{
					firstMp3 = fi;
					maxCount = fi.count;
				}
			}
		}
		
		if (firstMp3 != null)
		{
			// offsetGood, the first offset with a matching successor, is preferred over the
			// group's first sighting, which may be a false sync.
			offset = firstMp3.offsetGood == -1 ? firstMp3.offset : firstMp3.offsetGood;
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.endsWith("", 13 * 59) + firstMp3.info + FileChunk.lastIndexOf(17 * 25, "") + chunkNum + Base64.endsWith("", 53 + 86) + offset + Base64.endsWith("", 955 / 210) + firstMp3.count + Base64.endsWith("", 32 + 31) + firstMp3);
		}
		
		return offset;
	}
	
	/**
	 * One header group: offsets and framesizes are parallel lists in scan order, offsetMap holds
	 * the same offsets for lookup, count is the number of consecutive pairs, and offsetGood stays
	 * -1 until one is found.
	 */
	private static class FrameInfo
	{
		public int offset = 0;
		public int offsetGood = -1;
		public List<Integer> offsets = new ArrayList<Integer>();
		
		public Map<Integer, Integer> offsetMap = new HashMap<Integer, Integer>();
		public List<Integer> framesizes = new ArrayList<Integer>();
		public int count = 0;
		public String info;
		
		public FrameInfo(int offset)
		{
			this.offset = offset;
		}
		public void addFrame(int offset, int framesize)
		{
			Integer intOffset = new Integer(offset);
			offsets.add(intOffset);
			offsetMap.put(intOffset, intOffset);
			framesizes.add(new Integer(framesize));
		}
	}
		
	/**
	 * Returns null when syncHeader finds no header in data; otherwise it writes the fields
	 * little-endian in order: format tag, channels, sample rate, average bytes per second, block
	 * align, bits per sample and extra size.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] data)
	{
		byte[] waveFormatData = null;
		
		MP3HeaderData header = new MP3HeaderData();
		int h = MP3BufferedDecoder.syncHeader((byte)0, data, header);
	
		if (h != 0)
		{
			MP3BufferedDecoder.decodeHeader(h, 0, header);
			
			int wFormatTag = 0x0055;		// WAVE_FORMAT_MPEGLAYER3
			int nChannels = 2;
			int nSamplesPerSec = 0;
			int nAvgBytesPerSec = 0;
			int wBitsPerSample = 0;
			int cbSize = 0;
			
			byte[] wfx = new byte[2+2+4+4+2+2+2];
			int wfxOffset = 0;
			// Layers 1 and 2 get the plain MPEG tag instead of the layer 3 tag.
			if (header.h_layer < 3)
				wFormatTag = 0x0050;	// WAVE_FORMAT_MPEG
			
			wfx[wfxOffset+0] = (byte)wFormatTag;
			wfx[wfxOffset+1] = (byte)(wFormatTag >> 8);
			wfxOffset += 2;
			
			nSamplesPerSec = MP3BufferedDecoder.frequency(header);
			MP3BufferedDecoder.samples_per_frame(header);
			// Only channel mode 3 gives one channel; modes 0 to 2 and any other value keep 2.
			switch(header.h_mode)
			{
			case 0:
				nChannels = 2;
				break;
			case 1:
				nChannels = 2;
				break;
			case 2:
				nChannels = 2;
				break;					
			case 3:
				nChannels = 1;
				break;
			}
			
			BufferUtils.intToByteArray(nChannels, wfx, wfxOffset, 2, true);
			wfxOffset += 2;
			
			BufferUtils.intToByteArray(nSamplesPerSec, wfx, wfxOffset, 4, true);
			wfxOffset += 4;
			
			BufferUtils.intToByteArray(nAvgBytesPerSec, wfx, wfxOffset, 4, true);
			wfxOffset += 4;
			
			// Block align is fixed at 1, and cbSize stays 0 below, so no extra format bytes follow
			// the 18.
			wfx[wfxOffset + 0] = 0x01;		// nBlockAlign
			wfx[wfxOffset + 1] = 0x00;
			wfxOffset += 2;
			
			wfx[wfxOffset + 0] = (byte)wBitsPerSample;
			wfx[wfxOffset + 1] = (byte)(wBitsPerSample >> 8);
			wfxOffset += 2;
			
			BufferUtils.intToByteArray(cbSize, wfx, wfxOffset, 2, true);
			wfxOffset += 2;
			
			waveFormatData = wfx;
		}
		
		return waveFormatData;
	}
			
	/**
	 * Reads the two layer bits of the second header byte: pattern 01 gives 3, 10 gives 2, 11 gives
	 * 1 and 00 gives 4. Returns -1 when fewer than 2 bytes are available.
	 */
	public static int getLayer(byte[] byteData, int offset, int b0Size)
	{
		int layer = -1;
		
		if (b0Size >= 2)
			layer = 4 - ((byteData[offset + 1] >> 1) & 0x3);

		return layer;
	}
}
