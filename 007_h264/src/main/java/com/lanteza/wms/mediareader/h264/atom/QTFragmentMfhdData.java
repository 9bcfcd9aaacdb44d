/*
 * Per-track values of one track fragment, made by QTAtommoof.getFragmentTrakData with every
 * default at zero.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * Values of one track fragment (tfhd/trun) of a movie fragment
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	/**
	 * Set when the track's runs carry no data offset; QTAtommoof.setMdatFileOffset places those
	 * runs and clears it.
	 */
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
