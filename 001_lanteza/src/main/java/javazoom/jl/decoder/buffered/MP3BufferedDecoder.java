package javazoom.jl.decoder.buffered;

/**
 * Finds and decodes MPEG audio (MP1, MP2, MP3) frame headers held in byte arrays.
 */
public class MP3BufferedDecoder
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000},
		{44100, 48000, 32000},
		{11025, 12000, 8000}};

	// kbit/s by [MPEG-1 ? 1 : 0][layer - 1][bitrate index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}},
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}}};

	/**
	 * Takes the first four bytes of buf as a frame header. Returns the header as an int, or 0 if they are not a
	 * valid header. With a syncMode other than 0 the header must also have the version, layer and sample rate
	 * already held in header (a following frame of the same stream).
	 */
	public static int syncHeader(byte syncMode, byte[] buf, MP3HeaderData header)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int h = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if ((h & 0xffe00000) != 0xffe00000)
			return 0;
		int versionBits = (h >>> 19) & 0x03;
		int layerBits = (h >>> 17) & 0x03;
		int bitrateIndex = (h >>> 12) & 0x0f;
		int frequencyIndex = (h >>> 10) & 0x03;
		if (versionBits == 1 || layerBits == 0 || bitrateIndex == 0x0f || frequencyIndex == 3)
			return 0;
		if (syncMode != 0 && header != null)
		{
			if (versionOf(versionBits) != header.h_version || (4 - layerBits) != header.h_layer || frequencyIndex != header.h_sample_frequency)
				return 0;
		}
		return h;
	}

	private static int versionOf(int versionBits)
	{
		if (versionBits == 3)
			return MPEG1;
		if (versionBits == 2)
			return MPEG2_LSF;
		return MPEG25_LSF;
	}

	/**
	 * Fills header with the fields of the frame header h (as returned by syncHeader).
	 */
	public static void decodeHeader(int h, int syncMode, MP3HeaderData header)
	{
		header.h_version = versionOf((h >>> 19) & 0x03);
		header.h_layer = 4 - ((h >>> 17) & 0x03);
		header.h_protection_bit = (h >>> 16) & 0x01;
		header.h_bitrate_index = (h >>> 12) & 0x0f;
		header.h_sample_frequency = (h >>> 10) & 0x03;
		header.h_padding_bit = (h >>> 9) & 0x01;
		header.h_mode = (h >>> 6) & 0x03;
		header.h_mode_extension = (h >>> 4) & 0x03;
		header.h_copyright = (h >>> 3) & 0x01;
		header.h_original = (h >>> 2) & 0x01;
		header.h_emphasis = h & 0x03;
	}

	// sample rate in Hz
	public static int frequency(MP3HeaderData header)
	{
		if (header.h_sample_frequency < 0 || header.h_sample_frequency > 2)
			return 0;
		return FREQUENCIES[header.h_version][header.h_sample_frequency];
	}

	// bitrate in bits per second, 0 for free format or an invalid header
	static int bitrate(MP3HeaderData header)
	{
		if (header.h_layer < 1 || header.h_layer > 3 || header.h_bitrate_index < 0 || header.h_bitrate_index > 14)
			return 0;
		return BITRATES[header.h_version == MPEG1 ? 1 : 0][header.h_layer - 1][header.h_bitrate_index] * 1000;
	}

	public static int samples_per_frame(MP3HeaderData header)
	{
		switch (header.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return header.h_version == MPEG1 ? 1152 : 576;
		}
		return 0;
	}

	/**
	 * The number of bytes of the frame that follow its four byte header; 0 for free format or an invalid header.
	 */
	public static int calculateFrameSize(MP3HeaderData header)
	{
		int bitrate = bitrate(header);
		int frequency = frequency(header);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		int frameSize = 0;
		if (header.h_layer == 1)
			frameSize = ((12 * bitrate) / frequency + header.h_padding_bit) * 4;
		else
		{
			int samplesPerFrame = samples_per_frame(header);
			frameSize = (samplesPerFrame / 8) * bitrate / frequency + header.h_padding_bit;
		}
		return frameSize - 4;
	}
}
