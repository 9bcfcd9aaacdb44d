/*
 * Output stream contract that keeps what is written as a list of MINA buffers. The buffers can be
 * read back as one array or one buffer, or cleared with reset. Writes can also carry where the
 * bytes sit within a message and their channel and timecode, and the held bytes can be encrypted
 * through an RTMP handler.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// an abstract class rather than an interface: callers hand it on where an OutputStream is expected
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract int size();
	public abstract void reset();
	public abstract byte[] toByteArray();
	public abstract ByteBuffer toByteBuffer();
	public abstract List<ByteBuffer> getBuffers();
	// appends len bytes of buf from off; outOff is their offset within the message, channel and timecode its chunk stream and time
	public abstract int write(byte[] buf, int off, int len, int outOff, int channel, int timecode);
	// skipFirstByte: leaves the leading (response index) byte in the clear
	public abstract void encrypt(IRTMPEncrypt handler, boolean skipFirstByte);
}
