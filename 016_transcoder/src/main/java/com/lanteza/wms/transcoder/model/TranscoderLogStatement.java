/*
 * A plain record that native code fills in, with levels running from 1 for errors to 4 for debug.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A log statement collected by the native transcoder: its level, the context it came from
 * (a decoder or encoder handle) and its message.
 */
public class TranscoderLogStatement
{
	public static final int LEVEL_ERROR = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_DEBUG = 4;

	/**
	 * Stored as a long but cast to int when read; TranscoderSession logs any value other than 1, 2
	 * or 4 at info.
	 */
	public long level = LEVEL_INFO;
	public String context = null;
	public String message = null;

	public TranscoderLogStatement()
	{
	}
}
