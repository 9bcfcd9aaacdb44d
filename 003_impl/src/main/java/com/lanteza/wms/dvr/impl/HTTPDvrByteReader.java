/*
 * Reads a whole HTTP response over the socket held by the inherited HTTPByteReader. getGetCommand
 * fills the shared msgBuf with the request text. readDirect turns that text into bytes and, for up
 * to maxRetries attempts, reconnects when needed and calls sendRequest until a 2xx response with a
 * buffer comes back. sendRequest writes the request and reads into a growing buffer until the
 * header parses, then resizes the buffer and reads until ret.size() bytes arrive. The connection
 * is closed on failure, when the response is not keep-alive, and after maxUsesBeforeReconnect
 * calls of readDirect.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{

    private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

    public HTTPDvrByteReader(String host, int port)
    {
        super(host, port);
    }

    protected void getGetCommand(String requestPath)
    {
        // Clearing msgBuf first keeps text from an earlier request out of this one; readDirect
        // reads msgBuf right after this call.
        msgBuf.setLength(0);
        msgBuf.append(Base64.endsWith("", 45 * 51) + getRequestPath(requestPath, host, port) + FileChunk.lastIndexOf(112 + 8, "") + FileChunk.lastIndexOf(11 * 47, ""));
        msgBuf.append(Base64.endsWith("", 15 * 61) + host + "" + port + FileChunk.lastIndexOf(1268 / 201, ""));
        // The user-agent part is added only when a user agent is set.
        if (userAgent != null)
        {
            msgBuf.append(Base64.endsWith("", 89 + 26) + userAgent + Base64.endsWith("", -34 - 11));
        }
        msgBuf.append(FileChunk.lastIndexOf(59 * 43, ""));
        msgBuf.append(FileChunk.lastIndexOf(17 * 57, ""));
        msgBuf.append(Base64.endsWith("", 854 / 132));
    }

    public HTTPByteReaderResult readDirect(String requestPath)
    {
        HTTPByteReaderResult ret = null;
        this.reqPath = requestPath;

        getGetCommand(requestPath);
        // The request bytes are built once and resent unchanged on each retry.
        byte[] reqHeaders = msgBuf.toString().getBytes();

        for (int retries = 0; retries < maxRetries; retries++)
        {
            debugPrefix = (Base64.endsWith("", 1145 / 206) + retries + Base64.endsWith("", 53 * 59));
            // A closed connection is reopened before each attempt; if reconnect fails, isOpen
            // stays false and the attempt passes with no request sent.
            if (!isOpen())
                reconnect();
            if (isOpen())
            {
                SendResult sendResult = sendRequest(reqHeaders, 0, false);
                if (sendResult != null)
                {

                    // Only a 2xx status with a buffer counts as success; anything else leaves ret
                    // null, so the loop retries and returns null after maxRetries attempts.
                    if (sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
                    {
                        ret = new HTTPByteReaderResult();
                        ret.buffer = sendResult.buffer;
                        ret.contentLength = sendResult.contentLength;
                        ret.headerLength = sendResult.headerLength;
                    }
                }
                if (ret != null)
                {
                    break;
                }
            }
        }

        // uses counts calls, not attempts; when it reaches maxUsesBeforeReconnect it is reset and
        // the socket closed, so the next call reconnects.
        uses++;
        if (uses >= maxUsesBeforeReconnect)
        {
            uses = 0;
            close();
        }

        return ret;
    }

    public SendResult sendRequest(byte[] reqByte, int offset, boolean returnPartialData)
    {
        // With no socket nothing is sent and null is returned, which readDirect treats as a failed
        // attempt.
        if (socket == null)
            return null;

        OutputStream os = null;
        InputStream is = null;
        SendResult ret = null;

        try
        {
            os = socket.getOutputStream();
            is = socket.getInputStream();
        }
        catch (Exception ex)
        {
            return null;
        }

        if (os == null || is == null)
            return null;

        ret = new SendResult();
        // The first buffer holds 4096 bytes plus offset; reads still start at index 0.
        ret.buffer = new byte[4096 + offset];

        try
        {
            int numBytesRead = 0;
            int readSize = 0;
            os.write(reqByte);

            while (true)
            {
                readSize = ret.buffer.length - numBytesRead;

                // A full buffer grows by 1024 bytes, e.g. from 4096 to 5120, so reading goes on
                // until the header is found.
                if (readSize <= 0)
                {
                    byte[] tempBuffer = new byte[ret.buffer.length + 1024];
                    System.arraycopy(ret.buffer, 0, tempBuffer, 0, ret.buffer.length);
                    ret.buffer = tempBuffer;
                    readSize = ret.buffer.length - numBytesRead;
                }

                int readResult = is.read(ret.buffer, numBytesRead, readSize);
                // End of stream before the response is complete counts as failure, even when part
                // of the data arrived.
                if (readResult == -1)
                {
                    ret = null;
                    break;
                }
                else
                    numBytesRead += readResult;

                if (!ret.gotHeader)
                {
                    // parseHeader runs again over all bytes read so far after each read, until it
                    // sets gotHeader.
                    parseHeader(ret, ret.buffer, 0, numBytesRead, returnPartialData);
                    if (ret.gotHeader)
                    {
                        // A negative length, or one whose sum with the bytes read would overflow
                        // int, is rejected; e.g. with 300 bytes read, any contentLength above
                        // Integer.MAX_VALUE - 300 fails.
                        if (ret.contentLength < 0 || ret.contentLength > Integer.MAX_VALUE - numBytesRead)
                        {
                            ret = null;
                            break;
                        }
                        // The new buffer is the bytes read so far plus contentLength; e.g. 300
                        // read and a contentLength of 1000 give 1300.
                        byte[] tempBuffer = new byte[numBytesRead + (int) ret.contentLength];
                        System.arraycopy(ret.buffer, 0, tempBuffer, 0, numBytesRead);
                        ret.buffer = tempBuffer;
                    }
                }

                // Reading stops once the header is in and ret.size() bytes have arrived, or right
                // after the header when returnPartialData is set.
                if (ret.gotHeader && (numBytesRead >= ret.size() || returnPartialData))
                {
                    break;
                }

            }

        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(-8 - -24, "") + getConextPath() + FileChunk.lastIndexOf(197 / 40, "") + ex.toString());
            ret = null;
        }

        // A failed read or a response without keep-alive closes the socket, so the next request
        // must reconnect.
        if (ret == null)
            close();
        else if (!ret.keepAlive)
            close();

        return ret;
    }

}
