/*
 * Treats one remote URL as a readable file on top of HTTPDvrByteReader. init joins the base and
 * relative URL, takes host, port and path from the result and creates the byte reader. open sends
 * a head request and keeps the status, length and last-modified time, and it throws unless the
 * status is 2xx and the length is positive. read fetches the whole response and copies out only
 * the body. init must run before open; if init fails, byteReader stays null and open throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{

    private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

    private String baseUrl = null;
    private String url = null;
    private HTTPDvrByteReader byteReader = null;

    /**
     * Port 80 is kept when the URL gives no port.
     */
    private int port = 80;
    private String host = null;
    private String path = null;

    private boolean opened = false;

    /**
     * Status starts at 200 and length at -1, so before open exists() returns true and length()
     * returns -1; a null head response keeps these values, and open then fails its length check.
     */
    private long statusCode = 200L;
    private long contentLength = -1;
    private long lastModifiedTime = -1;

    public HTTPDvrRawChunkReader()
    {

    }

    public void init(String baseUrl, String url)
    {
        this.baseUrl = baseUrl;
        this.url = url;
        if (baseUrl != null)
        {
            // The base URL is put straight in front of url with only an empty string between them,
            // so any separator must already be part of one of them.
            this.url = baseUrl + "" + url;
        }

        try
        {
            URL urlObj = new URL(this.url);
            host = urlObj.getHost();
            if (urlObj.getPort() != -1)
                port = urlObj.getPort();
            path = urlObj.getPath();
            if (urlObj.getQuery() != null)
                path += "" + urlObj.getQuery();

            byteReader = new HTTPDvrByteReader(host, port);
            if (byteReader == null)
            {
                return;
            }
        }
        catch (Exception e)
        {
            // A malformed URL is only logged; byteReader stays null and a later open throws
            // IOException.
            WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 118 - 71) + e.toString());
        }
    }

    public void open() throws IOException
    {
        if (byteReader == null)
            throw new IOException(Base64.endsWith("", 69 - 46) + url);

        long[] headResponse = byteReader.head(path);
        if (headResponse != null)
        {
            statusCode = headResponse[HTTPDvrByteReader.HEADINDEX_STATUS];
            contentLength = headResponse[HTTPDvrByteReader.HEADINDEX_CONTENTLENGTH];
            lastModifiedTime = headResponse[HTTPDvrByteReader.HEADINDEX_LASTMODIFIED];
        }

        // A 404 status gets its own message and is checked ahead of the general 2xx check.
        if (statusCode == 404L)
        {
            throw new IOException(Base64.endsWith("", 23 * 57) + url);
        }

        if (statusCode < 200L || statusCode >= 300L)
        {
            throw new IOException(FileChunk.lastIndexOf(911 / 163, "") + statusCode + Base64.endsWith("", 34 - -13) + url);
        }

        if (contentLength <= 0)
            throw new IOException(FileChunk.lastIndexOf(109 + 35, "") + contentLength + FileChunk.lastIndexOf(21 * 55, "") + url);

        // opened is set only after all three checks pass; read does not consult it.
        opened = true;
    }

    public boolean isOpen()
    {
        return opened;
    }

    public void close() throws IOException
    {
        opened = false;
        // Closing also closes the byte reader's connection; a later read reconnects through
        // readDirect.
        if (byteReader != null)
            byteReader.close();
    }

    public boolean exists()
    {
        return statusCode >= 200L && statusCode < 300L;
    }

    public long lastModified()
    {
        return lastModifiedTime;
    }

    public long length()
    {
        return contentLength;
    }

    public byte[] read()
    {
        HTTPByteReaderResult result;
        byte[] ret = null;
        if (byteReader != null)
        {
            result = byteReader.readDirect(path);
            // The body is copied only if header and body fit inside the buffer; e.g. a 200-byte
            // header and 1000 bytes of content need a buffer of at least 1200, otherwise null is
            // returned.
            if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0 && result.headerLength + result.contentLength <= result.buffer.length)
            {
                ret = new byte[(int) result.contentLength];
                System.arraycopy(result.buffer, (int) result.headerLength, ret, 0, (int) result.contentLength);
            }
        }
        return ret;
    }

}
