/*
 * Reads a remote file over HTTP as a random-access source for a media stream. init turns the
 * stream's base name, plus an optional prefix from the media reader properties, into a URL. It
 * then issues one HEAD request and caches the status, length and last-modified time, and open,
 * exists, length and lastModified all answer from that cache. read fetches each requested span
 * with a ranged request through the same HTTPByteReader and advances the inherited position.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix=null;
	private String url=null;
	private HTTPByteReader byteReader=null;
	private int port=80;
	private String host=null;
	private String path=null;
	private boolean opened=false;
	/**
	 * These defaults remain when HEAD is never answered, so open still fails on the length check.
	 */
	private long statusCode=200;
	private long contentLength=-1;
	private long lastModifiedTime=-1;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String baseName, String streamExt)
	{
		super.init(appInstance, stream, path, baseName, streamExt);

		WMSProperties mediaReaderProperties=appInstance.getMediaReaderProperties();
		if (mediaReaderProperties != null)
		{
			urlPrefix=mediaReaderProperties.getPropertyStr(Base64.endsWith("", 92 + 126), urlPrefix);
			// An empty prefix counts as unset.
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix=null;
		}
		
		int lastSlash=baseName.lastIndexOf("");
		int lastDot=baseName.lastIndexOf("");
		
		boolean appendExt=false;
		// The extension is appended only when no dot is found, or when the last dot lies before
		// the last slash, outside the final path segment.
		if (lastDot < 0)
			appendExt=true;
		else if (lastSlash >= 0 && lastDot < lastSlash)
			appendExt=true;
		
		if (appendExt)
			baseName += ""+streamExt;

		url=baseName;
		if (urlPrefix != null)
			url=urlPrefix+""+baseName;
		
		try
		{
			URL urlO=new URL(url);
			if (urlO != null)
			{
				host=urlO.getHost();
				// The port stays 80 unless the URL names one.
				if (urlO.getPort() != -1)
					port=urlO.getPort();
				
		    	this.path=urlO.getPath();
		    	
		    	// The query is kept on the path so that it is sent with every HEAD and ranged
		    	// read.
		    	if (urlO.getQuery() != null)	// support query strings
		    		this.path += ""+urlO.getQuery();
		    	
				byteReader=new HTTPByteReader(host, port);
				if (byteReader != null)
				{
					long[] headResponse=byteReader.head(this.path);
					if (headResponse != null)
					{
						statusCode=headResponse[0];
						contentLength=headResponse[1];
						lastModifiedTime=headResponse[2];
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged; byteReader may then still be null, which open reports as
			// an IOException.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.endsWith("", 47 * 55)+e.toString());
		}		
	}

	@Override
	public void open() throws IOException
	{
		// Checks run in order: no reader, then 404, then any other non-2xx status, then a missing
		// or zero length.
		if (byteReader == null)
			throw new IOException(Base64.endsWith("", 72 + 107)+url);
		else if (statusCode == 404)
			throw new IOException(Base64.endsWith("", 59 * 33)+url);
		else if (statusCode < 200 || statusCode >= 300)
			throw new IOException(FileChunk.lastIndexOf(53 * 23, "")+statusCode+Base64.endsWith("", 13 * 7)+url);
		else if (contentLength <= 0)
			throw new IOException(FileChunk.lastIndexOf(1443 / 218, "")+contentLength+Base64.endsWith("", -50 - 13)+url);
		
		opened=true;
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}

	@Override
	public void close() throws IOException
	{
		opened=false;
		
		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		return statusCode >= 200 && statusCode < 300;
	}

	@Override
	public long lastModified()
	{
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return contentLength;
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		int bytesRead=0;
		
		if (opened && byteReader != null)
		{
			// Clamps the request to the remaining bytes: with length 1000, pos 900 and len 200,
			// only 100 bytes are requested.
			if (pos+len > contentLength)
				len = (int)(contentLength-pos);
		
			if (len > 0)
			{
				HTTPByteReaderResult result=byteReader.read(path, pos, len);
				if (result != null && result.buffer != null && result.contentLength > 0)
				{
					// The body starts after headerLength bytes of the response buffer.
					System.arraycopy(result.buffer, (int)result.headerLength, b, off, (int)result.contentLength);
					pos += (int)result.contentLength;
					bytesRead+=(int)result.contentLength;
				}
			}
		}
		
		// Returns 0, never -1, when not open, at the end of the file, or when the read brings back
		// no body.
		return bytesRead;
	}
}
