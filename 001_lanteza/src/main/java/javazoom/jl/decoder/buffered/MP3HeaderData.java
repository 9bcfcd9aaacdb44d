package javazoom.jl.decoder.buffered;

/**
 * The fields of one MPEG audio frame header, filled by MP3BufferedDecoder.
 */
public class MP3HeaderData
{
	// MPEG version: 0 MPEG-2 LSF, 1 MPEG-1, 2 MPEG-2.5
	public int h_version = 0;
	// layer 1, 2 or 3
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	// sample rate index within the version
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;
	public int h_emphasis = 0;

	public MP3HeaderData()
	{
	}

	/**
	 * The bitrate of this frame in bits per second (0 for free format).
	 */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
