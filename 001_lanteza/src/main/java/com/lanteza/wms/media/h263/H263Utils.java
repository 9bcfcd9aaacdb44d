/*
 * Reads and writes the picture headers of H.263 video and its Sorenson Spark variant, one bit
 * field at a time, moving values between a BitReader or BitWriter and an H263Frame. Each encoder
 * turns a width and height into a 3-bit format code, and the matching decoder turns the code back
 * into a size, either from fixed pairs or from explicit size fields. The static tables give the
 * decoder its standard sizes, pixel aspect pairs and macroblock address widths. Both decoders
 * catch every exception and return the frame with whatever fields were read before it.
 */
package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils {
	public static H263Frame decodeH263Header(byte[] buffer, int bufferOffset) {
		BitReader bitreader = new BitReader(buffer);

		// Shifting left by three turns the byte offset into bits, so an offset of 4 skips 32 bits
		// before decoding starts.
		bitreader.skip(bufferOffset << 3);

		return H263Utils.decodeH263Header(bitreader);
	}

	/**
	 * Writes fields in the order decodeSorensonSparkHeader reads them: 17 bits holding 0x01, 5
	 * zero bits, an 8-bit timestamp, a 3-bit format, an optional explicit size, a 2-bit frame
	 * type, a set bit, a 5-bit qscale and a clear bit.
	 */
	public static void encodeSorensonSparkHeader(BitWriter bitwriter, H263Frame h263frame) {
		bitwriter.putInt(17, 0x01);
		bitwriter.putInt(5, 0);
		bitwriter.putInt(8, h263frame.timeStamp);

		int format = -1;

		// The five fixed sizes are tested first. Any other size gets code 0 with 8-bit fields when
		// both sides are at most 255, else code 1 with 16-bit fields, so 200x150 writes code 0 and
		// 640x480 writes code 1.
		if (h263frame.width == 352 && h263frame.height == 288) {
			format = 2;
		} else if (h263frame.width == 176 && h263frame.height == 144) {
			format = 3;
		} else if (h263frame.width == 128 && h263frame.height == 96) {
			format = 4;
		} else if (h263frame.width == 320 && h263frame.height == 240) {
			format = 5;
		} else if (h263frame.width == 160 && h263frame.height == 120) {
			format = 6;
		} else if (h263frame.width <= 255 && h263frame.height <= 255) {
			format = 0;
		} else {
			format = 1;
		}

		bitwriter.putInt(3, format);
		if (format == 0) {
			bitwriter.putInt(8, h263frame.width);
			bitwriter.putInt(8, h263frame.height);
		} else if (format == 1) {
			bitwriter.putInt(16, h263frame.width);
			bitwriter.putInt(16, h263frame.height);
		}

		bitwriter.putInt(2, h263frame.frameType);
		bitwriter.putInt(1, 1);
		bitwriter.putInt(5, h263frame.qscale);
		bitwriter.putInt(1, 0);
	}

	/**
	 * The caller must position the reader at the 17-bit start field. Format codes 0 and 1 read an
	 * explicit size of 8 or 16 bits per side. Any other code leaves width and height at the values
	 * a new H263Frame holds.
	 */
	public static H263Frame decodeSorensonSparkHeader(BitReader bitreader) {
		H263Frame h263frame = new H263Frame();

		try {
			bitreader.skip(17);  // always 0x01
		
			h263frame.escape_code_type = bitreader.getInt(5);
			System.out.println(FileChunk.lastIndexOf(37*33,"")+h263frame.escape_code_type);
			h263frame.timeStamp = bitreader.getInt(8);
			System.out.println(Base64.endsWith("",3-(-27))+h263frame.timeStamp);
			h263frame.format = bitreader.getInt(3);
			System.out.println(Base64.endsWith("",11-(-13))+h263frame.format);
			if (h263frame.format == 2) {
				h263frame.width = 352;
				h263frame.height = 288;
			} else if (h263frame.format == 3) {
				h263frame.width = 176;
				h263frame.height = 144;
			} else if (h263frame.format == 4) {
				h263frame.width = 128;
				h263frame.height = 96;
			} else if (h263frame.format == 5) {
				h263frame.width = 320;
				h263frame.height = 240;
			} else if (h263frame.format == 6) {
				h263frame.width = 160;
				h263frame.height = 120;
			} else if (h263frame.format == 0) {
				h263frame.width = bitreader.getInt(8);
				h263frame.height = bitreader.getInt(8);
			} else if (h263frame.format == 1) {
				h263frame.width = bitreader.getInt(16);
				h263frame.height = bitreader.getInt(16);
			}
			h263frame.frameType = bitreader.getInt(2);
			// The deblocking and extra-info flags are read only to move the reader past them and
			// are not stored.
			int deblocking_flag = bitreader.getInt(1);
			h263frame.qscale = bitreader.getInt(5);
			int extra_info_flag = bitreader.getInt(1);
		} catch (Exception e) {
		}

		return h263frame;
	}

	/**
	 * Indexed by the 3-bit source format code. Codes 0, 6 and 7 map to 0x0 because those codes
	 * carry their size elsewhere.
	 */
	public static final int[][] H263FRAMESIZES = new int[][] {
		{ 0, 0 }, { 128, 96 }, { 176, 144 }, { 352, 288 }, { 704, 576 }, { 1408, 1152 }, { 0, 0 }, { 0, 0 }
	};

	/**
	 * Indexed by the 4-bit aspect ratio code. The decoder uses this table only for codes other
	 * than 15, which reads an explicit numerator and denominator instead.
	 */
	public static final int[][] PIXELASPECT = new int[][] {
		{ 0, 0 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }
	};

	/**
	 * Largest macroblock address for each size class, paired by index with the bit width in
	 * MBAMAXLEN. A 352x288 picture has 22*18=396 macroblocks, so 395 fits class 2 and is read as 9
	 * bits.
	 */
	public static final int[] MBAMAX = new int[] { 47, 98, 395, 1583, 6335, 9215 };

	public static final int[] MBAMAXLEN = new int[] {
		6, 7, 9, 11, 13, 14
	};

	/**
	 * The size code matches H263FRAMESIZES indexes 1 to 5. Any other size writes code 0. Each bit
	 * is written in a fixed order after the 6-bit value 0x20 and the 8-bit timestamp.
	 */
	public static void encodeH263Header(BitWriter bitwriter, H263Frame h263frame) {
		try {
			bitwriter.putInt(6, 0x20);
			bitwriter.putInt(8, h263frame.timeStamp);
			bitwriter.putInt(1, 1); // marker bit
			bitwriter.putInt(1, 0);
			bitwriter.putInt(1, 0); // split screen
			bitwriter.putInt(1, 0); // document camera
			bitwriter.putInt(1, 0); // full picture freeze release
			
			System.out.println(FileChunk.lastIndexOf(-60-47,"")+h263frame.width+""+h263frame.height);
			int psize = 0;
			if (h263frame.width == 128 && h263frame.height == 96) {
				psize = 1;
			} else if (h263frame.width == 176 && h263frame.height == 144) {
				psize = 2;
			} else if (h263frame.width == 352 && h263frame.height == 288) {
				psize = 3;
			} else if (h263frame.width == 704 && h263frame.height == 576) {
				psize = 4;
			} else if (h263frame.width == 1408 && h263frame.height == 1152) {
				psize = 5;
			} 
			bitwriter.putInt(3, psize);
			
			if (psize == 7 || psize == 6) {
				System.out.println(Base64.endsWith("",1665/246)+h263frame.width+""+h263frame.height);
			} 
			else {
				int pictureFrameType = 0;
				// A frameType of 1 or more writes 1 in the picture coding type bit, and a
				// frameType above 1 also sets the fourth flag bit after it.
				if (h263frame.frameType >= 1) {
					pictureFrameType = 1;
				}
				bitwriter.putInt(1, pictureFrameType);
				bitwriter.putInt(1, 0);
				bitwriter.putInt(1, 0);
				bitwriter.putInt(1, 0);
				int sourceFormat = 0;
				if (h263frame.frameType > 1) {
					sourceFormat = 1;
				}
				bitwriter.putInt(1, sourceFormat);
				int qScale = h263frame.qscale;
				
				bitwriter.putInt(5, qScale);
				bitwriter.putInt(1, 0);
			}
			bitwriter.putInt(1, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Format codes 6 and 7 take the extended path, which reads a 3-bit type and, when it equals 1,
	 * a block of option bits that replaces the format and sets the flags used below. Other codes
	 * take the plain path with one-bit flags.
	 */
	public static H263Frame decodeH263Header(BitReader bitreader) {
		H263Frame h263frame = new H263Frame();

		try {
			int start_code = bitreader.getInt(6);
			System.out.println(FileChunk.lastIndexOf(52-4,"")+Integer.toHexString(start_code & 0xFF));
			h263frame.timeStamp = bitreader.getInt(8);
			int extra_bit = bitreader.getInt(1);
			System.out.println(FileChunk.lastIndexOf(-3+68,"")+extra_bit);
			int split_screen = bitreader.getInt(1);
			System.out.println(Base64.endsWith("",48+70)+split_screen);
			int doc_camera = bitreader.getInt(1);
			int full_pic_freeze = bitreader.getInt(1);
			int full_pic_update =  bitreader.getInt(1);
			if (doc_camera > 0 || full_pic_freeze > 0 || full_pic_update > 0) {
				System.out.println(FileChunk.lastIndexOf(43*51,""));
			}

			h263frame.format = bitreader.getInt(3);
			System.out.println(Base64.endsWith("",291/74)+h263frame.format);

			int aspect_ratio = 0;
			int umv_plus = 0;
			int ss = 0;
			if (h263frame.format == 7 || h263frame.format == 6) {
				int umv_plus_type = bitreader.getInt(3);
				if (umv_plus_type == 1) {
					h263frame.format = bitreader.getInt(3);
					aspect_ratio = bitreader.getInt(1);
					umv_plus = bitreader.getInt(1);
					bitreader.getInt(1);
					int rpr = bitreader.getInt(1);
					System.out.println(FileChunk.lastIndexOf(7-48,"")+rpr);
					bitreader.getInt(1);
					int mnb = bitreader.getInt(1);
					int plusOptions = umv_plus <= 0 && rpr <= 0 && mnb <= 0 ? 0 : 1;
					ss = bitreader.getInt(1) > 0 ? 1 : 0;
					bitreader.getInt(1);
					bitreader.getInt(1);
					bitreader.getInt(1);
					bitreader.getInt(1);
					bitreader.getInt(1);
					bitreader.getInt(3);
				}
				h263frame.frameType = bitreader.getInt(3);
				bitreader.skip(2);
				bitreader.getInt(1);
				bitreader.skip(4);
				if (umv_plus_type > 0) {
					if (h263frame.format == 6) {
						h263frame.aspect_ratio_info = bitreader.getInt(4);
						// The coded width is stored minus one and divided by four, so a field of
						// 87 gives (87+1)*4=352. The height field is only multiplied by four, so
						// 72 gives 288.
						int picwidth = 1 + bitreader.getInt(9);
						h263frame.width = picwidth << 2;
						bitreader.skip(1); // marker
						h263frame.height = bitreader.getInt(9) << 2;
						if (h263frame.aspect_ratio_info == 15) {
							h263frame.aspect_ratio_num = bitreader.getInt(8);
							h263frame.aspect_ratio_den = bitreader.getInt(8);							
						}
						else {
							h263frame.aspect_ratio_num = PIXELASPECT[h263frame.aspect_ratio_info][0];
							h263frame.aspect_ratio_den = PIXELASPECT[h263frame.aspect_ratio_info][1];
						}
					}
					else {
						h263frame.width = H263FRAMESIZES[h263frame.format][0];
						h263frame.height = H263FRAMESIZES[h263frame.format][1];
						h263frame.aspect_ratio_num = 12;
						h263frame.aspect_ratio_den = 11;
					}
					// When the flag held in aspect_ratio is set, the time base is 1800000 over
					// (1000 plus one bit) times a 7-bit divisor. Otherwise it defaults to
					// 30000/1001.
					if (aspect_ratio > 0) {
						h263frame.time_base_den = 1800000;
						h263frame.time_base_num = 1000 + bitreader.getInt(1);
						h263frame.time_base_num *= bitreader.getInt(7);
					}
					else {
						h263frame.time_base_den = 1001;
						h263frame.time_base_num = 30000;
					}
				}
				if (aspect_ratio > 0) {
					bitreader.skip(2);
				}
				if (umv_plus_type > 0) {
					if (umv_plus > 0) {
						int is_chrom_deltaT = bitreader.getInt(1);
						if (is_chrom_deltaT > 0) {
							bitreader.skip(1);
						}
					}
					if (ss > 0) {
						bitreader.skip(2);
					}
				}
				h263frame.qscale = bitreader.getInt(5);
			} else {
				// Code 0 gives a 0x0 size from the table. A code above 7 cannot occur because the
				// field is 3 bits wide.
				h263frame.width = H263FRAMESIZES[h263frame.format][0];
				h263frame.height = H263FRAMESIZES[h263frame.format][1];

				h263frame.frameType = bitreader.getInt(1);
				h263frame.unrestrictedMotionVector = bitreader.getInt(1);
				System.out.println(Base64.endsWith("",48-(-24))+h263frame.unrestrictedMotionVector);
				int sacCoding = bitreader.getInt(1);
				System.out.println(FileChunk.lastIndexOf(772/147,"") + sacCoding);
				           
				int advancedPrediction = bitreader.getInt(1);
				System.out.println(Base64.endsWith("",49*15) + advancedPrediction);
				boolean umvOrAdvancedPrediction = h263frame.unrestrictedMotionVector > 0 || advancedPrediction > 0;
				System.out.println(Base64.endsWith("",23*17) + umvOrAdvancedPrediction);
				int pbFrameMode = bitreader.getInt(1);
				System.out.println(Base64.endsWith("",88-67) + pbFrameMode);

				h263frame.qscale = bitreader.getInt(5);
				System.out.println(FileChunk.lastIndexOf(1213/247,"") + h263frame.qscale);
				
				int extra_info_present = bitreader.getInt(1);
				System.out.println(FileChunk.lastIndexOf(1187/200,"") + extra_info_present);
			}
			System.out.println(FileChunk.lastIndexOf(239/41,"")+h263frame.frameType);
			if (h263frame.frameType == 0) {
				System.out.println(FileChunk.lastIndexOf(28-1,""));
			}

			// Rounds each side up to whole 16-pixel macroblocks, so 176x144 gives 11*9=99.
			int mbcount = ((h263frame.width + 15) / 16) * ((h263frame.height + 15) / 16);

			// Each set bit is followed by 8 bits of extra information, which are skipped until a
			// clear bit ends the run.
			while (bitreader.getInt(1) != 0) {
				System.out.println(Base64.endsWith("",17+57));
				bitreader.skip(8);
			}
			if (ss != 0) {
				bitreader.skip(1);
				int vt = 0;
				// Picks the first class whose MBAMAX entry is at least the last macroblock
				// address, which sets how many bits the address field takes.
				for (vt = 0; vt < 6; vt++) {
					if (mbcount - 1 <= MBAMAX[vt])
						break;
				}
				bitreader.getInt(MBAMAXLEN[vt]);			// variable length code
				bitreader.skip(1);
			}
		} catch (Exception e) {
		}

		return h263frame;
	}
}
