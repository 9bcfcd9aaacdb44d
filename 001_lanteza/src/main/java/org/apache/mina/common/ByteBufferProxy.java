/*
 * Wraps another ByteBuffer and forwards every call to it, so a subclass can override only the
 * methods it needs to change while everything else behaves like the wrapped buffer. The wrapped
 * buffer holds all the state: position, limit, mark, byte order, the auto-expand and pooled flags,
 * the reference count and the extra object. The proxy itself keeps only the reference. Mutating
 * calls return this rather than the wrapped buffer's return value, so chained calls keep passing
 * through the proxy and its overrides. Calls that build a new buffer (duplicate, slice,
 * asReadOnlyBuffer) hand back the wrapped buffer's result as it is, and that result is not
 * proxied.
 */
package org.apache.mina.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * The delegating byte buffer of mina-core 1.0.10; the extra object is the one of the buffer it delegates to.
 */
public class ByteBufferProxy extends ByteBuffer
{
	/**
	 * Target of every forwarded call. It is protected so subclasses can reach it directly, and it
	 * is never null once the constructor has returned.
	 */
	protected ByteBuffer buf;

	protected ByteBufferProxy(ByteBuffer buf)
	{
		// Null is rejected here, so none of the forwarding methods below needs its own null check.
		// Construction fails with a NullPointerException whose message is "buf".
		if (buf == null)
			throw new NullPointerException("buf");
		this.buf = buf;
	}

	public Object getExtra()
	{
		return buf.getExtra();
	}

	public void setExtra(Object extra)
	{
		buf.setExtra(extra);
	}

	/**
	 * Reference counting lives in the wrapped buffer. Acquiring or releasing through the proxy
	 * changes the same count that other holders of that buffer see.
	 */
	public void acquire()
	{
		buf.acquire();
	}

	public void release()
	{
		buf.release();
	}

	public boolean isDirect()
	{
		return buf.isDirect();
	}

	/**
	 * Exposes the wrapped buffer's underlying java.nio buffer. Reads and writes made through it
	 * bypass any method a subclass overrides here.
	 */
	public java.nio.ByteBuffer buf()
	{
		return buf.buf();
	}

	public int capacity()
	{
		return buf.capacity();
	}

	public int position()
	{
		return buf.position();
	}

	/**
	 * Returns this instead of the wrapped buffer's result, so a chain such as position(0).limit(4)
	 * stays on the proxy. Every setter below that returns ByteBuffer follows the same rule.
	 */
	public ByteBuffer position(int arg0)
	{
		buf.position(arg0);
		return this;
	}

	public int limit()
	{
		return buf.limit();
	}

	public ByteBuffer limit(int arg0)
	{
		buf.limit(arg0);
		return this;
	}

	public ByteBuffer mark()
	{
		buf.mark();
		return this;
	}

	public ByteBuffer reset()
	{
		buf.reset();
		return this;
	}

	public ByteBuffer clear()
	{
		buf.clear();
		return this;
	}

	/**
	 * Both sweep variants act on the wrapped buffer's state. The proxy changes nothing itself
	 * before or after the call.
	 */
	public ByteBuffer sweep()
	{
		buf.sweep();
		return this;
	}

	public ByteBuffer sweep(byte arg0)
	{
		buf.sweep(arg0);
		return this;
	}

	public ByteBuffer flip()
	{
		buf.flip();
		return this;
	}

	public ByteBuffer rewind()
	{
		buf.rewind();
		return this;
	}

	public int remaining()
	{
		return buf.remaining();
	}

	public boolean hasRemaining()
	{
		return buf.hasRemaining();
	}

	public byte get()
	{
		return buf.get();
	}

	public short getUnsigned()
	{
		return buf.getUnsigned();
	}

	public ByteBuffer put(byte arg0)
	{
		buf.put(arg0);
		return this;
	}

	public byte get(int arg0)
	{
		return buf.get(arg0);
	}

	public short getUnsigned(int arg0)
	{
		return buf.getUnsigned(arg0);
	}

	public ByteBuffer put(int arg0, byte arg1)
	{
		buf.put(arg0, arg1);
		return this;
	}

	public ByteBuffer get(byte[] arg0, int arg1, int arg2)
	{
		buf.get(arg0, arg1, arg2);
		return this;
	}

	public ByteBuffer get(byte[] arg0)
	{
		buf.get(arg0);
		return this;
	}

	/**
	 * Takes the argument as given. If the source is itself a proxy, its own overrides apply while
	 * it is read from.
	 */
	public ByteBuffer put(ByteBuffer arg0)
	{
		buf.put(arg0);
		return this;
	}

	public ByteBuffer put(java.nio.ByteBuffer arg0)
	{
		buf.put(arg0);
		return this;
	}

	public ByteBuffer put(byte[] arg0, int arg1, int arg2)
	{
		buf.put(arg0, arg1, arg2);
		return this;
	}

	public ByteBuffer put(byte[] arg0)
	{
		buf.put(arg0);
		return this;
	}

	public ByteBuffer compact()
	{
		buf.compact();
		return this;
	}

	public String toString()
	{
		return buf.toString();
	}

	public int hashCode()
	{
		return buf.hashCode();
	}

	/**
	 * Equality and ordering are decided by the wrapped buffer against the argument exactly as
	 * passed. A proxy argument is not unwrapped first.
	 */
	public boolean equals(Object arg0)
	{
		return buf.equals(arg0);
	}

	public int compareTo(Object arg0)
	{
		return buf.compareTo(arg0);
	}

	public ByteOrder order()
	{
		return buf.order();
	}

	public ByteBuffer order(ByteOrder arg0)
	{
		buf.order(arg0);
		return this;
	}

	public char getChar()
	{
		return buf.getChar();
	}

	public ByteBuffer putChar(char arg0)
	{
		buf.putChar(arg0);
		return this;
	}

	public char getChar(int arg0)
	{
		return buf.getChar(arg0);
	}

	public ByteBuffer putChar(int arg0, char arg1)
	{
		buf.putChar(arg0, arg1);
		return this;
	}

	/**
	 * The typed views from here on (char, short, int, long, float, double) are built by the
	 * wrapped buffer over its own contents, with its current byte order.
	 */
	public CharBuffer asCharBuffer()
	{
		return buf.asCharBuffer();
	}

	public short getShort()
	{
		return buf.getShort();
	}

	public int getUnsignedShort()
	{
		return buf.getUnsignedShort();
	}

	public ByteBuffer putShort(short arg0)
	{
		buf.putShort(arg0);
		return this;
	}

	public short getShort(int arg0)
	{
		return buf.getShort(arg0);
	}

	public int getUnsignedShort(int arg0)
	{
		return buf.getUnsignedShort(arg0);
	}

	public ByteBuffer putShort(int arg0, short arg1)
	{
		buf.putShort(arg0, arg1);
		return this;
	}

	public ShortBuffer asShortBuffer()
	{
		return buf.asShortBuffer();
	}

	public int getInt()
	{
		return buf.getInt();
	}

	public long getUnsignedInt()
	{
		return buf.getUnsignedInt();
	}

	public ByteBuffer putInt(int arg0)
	{
		buf.putInt(arg0);
		return this;
	}

	public int getInt(int arg0)
	{
		return buf.getInt(arg0);
	}

	public long getUnsignedInt(int arg0)
	{
		return buf.getUnsignedInt(arg0);
	}

	public ByteBuffer putInt(int arg0, int arg1)
	{
		buf.putInt(arg0, arg1);
		return this;
	}

	public IntBuffer asIntBuffer()
	{
		return buf.asIntBuffer();
	}

	public long getLong()
	{
		return buf.getLong();
	}

	public ByteBuffer putLong(long arg0)
	{
		buf.putLong(arg0);
		return this;
	}

	public long getLong(int arg0)
	{
		return buf.getLong(arg0);
	}

	public ByteBuffer putLong(int arg0, long arg1)
	{
		buf.putLong(arg0, arg1);
		return this;
	}

	public LongBuffer asLongBuffer()
	{
		return buf.asLongBuffer();
	}

	public float getFloat()
	{
		return buf.getFloat();
	}

	public ByteBuffer putFloat(float arg0)
	{
		buf.putFloat(arg0);
		return this;
	}

	public float getFloat(int arg0)
	{
		return buf.getFloat(arg0);
	}

	public ByteBuffer putFloat(int arg0, float arg1)
	{
		buf.putFloat(arg0, arg1);
		return this;
	}

	public FloatBuffer asFloatBuffer()
	{
		return buf.asFloatBuffer();
	}

	public double getDouble()
	{
		return buf.getDouble();
	}

	public ByteBuffer putDouble(double arg0)
	{
		buf.putDouble(arg0);
		return this;
	}

	public double getDouble(int arg0)
	{
		return buf.getDouble(arg0);
	}

	public ByteBuffer putDouble(int arg0, double arg1)
	{
		buf.putDouble(arg0, arg1);
		return this;
	}

	public DoubleBuffer asDoubleBuffer()
	{
		return buf.asDoubleBuffer();
	}

	/**
	 * The dump covers the wrapped buffer's contents, because the proxy holds no bytes of its own.
	 */
	public String getHexDump()
	{
		return buf.getHexDump();
	}

	public String getString(int arg0, CharsetDecoder arg1) throws CharacterCodingException
	{
		return buf.getString(arg0, arg1);
	}

	public String getString(CharsetDecoder arg0) throws CharacterCodingException
	{
		return buf.getString(arg0);
	}

	public String getPrefixedString(CharsetDecoder arg0) throws CharacterCodingException
	{
		return buf.getPrefixedString(arg0);
	}

	public String getPrefixedString(int arg0, CharsetDecoder arg1) throws CharacterCodingException
	{
		return buf.getPrefixedString(arg0, arg1);
	}

	/**
	 * Encoding errors from the wrapped buffer reach the caller unchanged. This applies to every
	 * putString and putPrefixedString variant.
	 */
	public ByteBuffer putString(CharSequence arg0, int arg1, CharsetEncoder arg2) throws CharacterCodingException
	{
		buf.putString(arg0, arg1, arg2);
		return this;
	}

	public ByteBuffer putString(CharSequence arg0, CharsetEncoder arg1) throws CharacterCodingException
	{
		buf.putString(arg0, arg1);
		return this;
	}

	public ByteBuffer putPrefixedString(CharSequence arg0, CharsetEncoder arg1) throws CharacterCodingException
	{
		buf.putPrefixedString(arg0, arg1);
		return this;
	}

	public ByteBuffer putPrefixedString(CharSequence arg0, int arg1, CharsetEncoder arg2) throws CharacterCodingException
	{
		buf.putPrefixedString(arg0, arg1, arg2);
		return this;
	}

	public ByteBuffer putPrefixedString(CharSequence arg0, int arg1, int arg2, CharsetEncoder arg3) throws CharacterCodingException
	{
		buf.putPrefixedString(arg0, arg1, arg2, arg3);
		return this;
	}

	public ByteBuffer putPrefixedString(CharSequence arg0, int arg1, int arg2, byte arg3, CharsetEncoder arg4) throws CharacterCodingException
	{
		buf.putPrefixedString(arg0, arg1, arg2, arg3, arg4);
		return this;
	}

	public ByteBuffer skip(int arg0)
	{
		buf.skip(arg0);
		return this;
	}

	public ByteBuffer fill(byte arg0, int arg1)
	{
		buf.fill(arg0, arg1);
		return this;
	}

	public ByteBuffer fillAndReset(byte arg0, int arg1)
	{
		buf.fillAndReset(arg0, arg1);
		return this;
	}

	public ByteBuffer fill(int arg0)
	{
		buf.fill(arg0);
		return this;
	}

	public ByteBuffer fillAndReset(int arg0)
	{
		buf.fillAndReset(arg0);
		return this;
	}

	public boolean isAutoExpand()
	{
		return buf.isAutoExpand();
	}

	/**
	 * Sets the flag on the wrapped buffer, which is also where puts land. Any growth therefore
	 * happens inside the wrapped object, and the proxy keeps referring to that same object
	 * afterwards.
	 */
	public ByteBuffer setAutoExpand(boolean arg0)
	{
		buf.setAutoExpand(arg0);
		return this;
	}

	public ByteBuffer expand(int arg0, int arg1)
	{
		buf.expand(arg0, arg1);
		return this;
	}

	public ByteBuffer expand(int arg0)
	{
		buf.expand(arg0);
		return this;
	}

	public boolean isPooled()
	{
		return buf.isPooled();
	}

	/**
	 * The pooled flag belongs to the wrapped buffer, so whether it returns to a pool on release is
	 * decided there.
	 */
	public void setPooled(boolean arg0)
	{
		buf.setPooled(arg0);
	}

	/**
	 * ClassNotFoundException from deserialising in the wrapped buffer propagates unchanged. The
	 * overload below passes the caller's class loader through.
	 */
	public Object getObject() throws ClassNotFoundException
	{
		return buf.getObject();
	}

	public Object getObject(ClassLoader arg0) throws ClassNotFoundException
	{
		return buf.getObject(arg0);
	}

	public ByteBuffer putObject(Object arg0)
	{
		buf.putObject(arg0);
		return this;
	}

	public InputStream asInputStream()
	{
		return buf.asInputStream();
	}

	public OutputStream asOutputStream()
	{
		return buf.asOutputStream();
	}

	/**
	 * The returned buffer is the wrapped buffer's own duplicate. It is not a proxy, so overrides
	 * in a subclass no longer apply to calls made on it.
	 */
	public ByteBuffer duplicate()
	{
		return buf.duplicate();
	}

	public ByteBuffer slice()
	{
		return buf.slice();
	}

	public ByteBuffer asReadOnlyBuffer()
	{
		return buf.asReadOnlyBuffer();
	}

	/**
	 * Returns the wrapped buffer's backing array, along with arrayOffset below. Writes to the
	 * array change the wrapped buffer's contents directly.
	 */
	public byte[] array()
	{
		return buf.array();
	}

	public int arrayOffset()
	{
		return buf.arrayOffset();
	}

	/**
	 * Changes capacity in the wrapped buffer, then returns this so chaining stays on the proxy.
	 */
	public ByteBuffer capacity(int arg0)
	{
		buf.capacity(arg0);
		return this;
	}

	public boolean isReadOnly()
	{
		return buf.isReadOnly();
	}

	/**
	 * Reports the mark the wrapped buffer holds. A mark set through the proxy is the same one.
	 */
	public int markValue()
	{
		return buf.markValue();
	}
}
