/*
 * A plain holder whose public fields the caller fills in directly; a new one has no buffer and
 * both lengths at zero, and the content starts at offset headerLength of buffer.
 */
package com.lanteza.io;

/**
 * The answer to an HTTP byte range request: buffer holds the response header (headerLength bytes) followed by
 * contentLength bytes of content.
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;

	public HTTPByteReaderResult()
	{
	}
}
