/*
 * A single mutable long that stays 0 until a native call writes its result into it.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long handed to the native transcoder methods, which write their result into it.
 */
public class TranscoderLongByReference
{
	public long value = 0;

	public TranscoderLongByReference()
	{
	}
}
