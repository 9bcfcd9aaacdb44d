package org.apache.mina.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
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
import java.nio.charset.CoderResult;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.support.ByteBufferHexDumper;

/**
 * The byte buffer of mina-core 1.0.10 with in addition an extra object riding with the buffer (a message written
 * as a list of buffers travels as the extra object of a one byte buffer).
 */
public abstract class ByteBuffer implements Comparable
{
	private static ByteBufferAllocator allocator = new PooledByteBufferAllocator();

	private static boolean useDirectBuffers = true;

	private static final Set primitiveTypeNames = new HashSet();

	static
	{
		primitiveTypeNames.add("void");
		primitiveTypeNames.add("boolean");
		primitiveTypeNames.add("byte");
		primitiveTypeNames.add("char");
		primitiveTypeNames.add("short");
		primitiveTypeNames.add("int");
		primitiveTypeNames.add("long");
		primitiveTypeNames.add("float");
		primitiveTypeNames.add("double");
	}

	private Object extra = null;

	public static ByteBufferAllocator getAllocator()
	{
		return allocator;
	}

	public static void setAllocator(ByteBufferAllocator newAllocator)
	{
		if (newAllocator == null)
			throw new NullPointerException("allocator");
		ByteBufferAllocator oldAllocator = allocator;
		allocator = newAllocator;
		if (null != oldAllocator)
			oldAllocator.dispose();
	}

	public static boolean isUseDirectBuffers()
	{
		return useDirectBuffers;
	}

	public static void setUseDirectBuffers(boolean useDirectBuffers)
	{
		ByteBuffer.useDirectBuffers = useDirectBuffers;
	}

	public static ByteBuffer allocate(int capacity)
	{
		if (useDirectBuffers)
		{
			try
			{
				// first try to allocate direct buffer
				return allocate(capacity, true);
			}
			catch (OutOfMemoryError e)
			{
				// fall through to heap buffer
			}
		}
		return allocate(capacity, false);
	}

	public static ByteBuffer allocate(int capacity, boolean direct)
	{
		return allocator.allocate(capacity, direct);
	}

	public static ByteBuffer wrap(java.nio.ByteBuffer nioBuffer)
	{
		return allocator.wrap(nioBuffer);
	}

	public static ByteBuffer wrap(byte[] byteArray)
	{
		return wrap(java.nio.ByteBuffer.wrap(byteArray));
	}

	public static ByteBuffer wrap(byte[] byteArray, int offset, int length)
	{
		return wrap(java.nio.ByteBuffer.wrap(byteArray, offset, length));
	}

	protected ByteBuffer()
	{
	}

	/**
	 * The object riding with this buffer, or null.
	 */
	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public abstract void acquire();

	public abstract void release();

	public abstract java.nio.ByteBuffer buf();

	public abstract boolean isDirect();

	public abstract boolean isReadOnly();

	public abstract int capacity();

	public abstract ByteBuffer capacity(int newCapacity);

	public abstract boolean isAutoExpand();

	public abstract ByteBuffer setAutoExpand(boolean autoExpand);

	public ByteBuffer expand(int expectedRemaining)
	{
		return expand(position(), expectedRemaining);
	}

	public abstract ByteBuffer expand(int pos, int expectedRemaining);

	public abstract boolean isPooled();

	public abstract void setPooled(boolean pooled);

	public abstract int position();

	public abstract ByteBuffer position(int newPosition);

	public abstract int limit();

	public abstract ByteBuffer limit(int newLimit);

	public abstract ByteBuffer mark();

	public abstract int markValue();

	public abstract ByteBuffer reset();

	public abstract ByteBuffer clear();

	public ByteBuffer sweep()
	{
		clear();
		return fillAndReset(remaining());
	}

	public ByteBuffer sweep(byte value)
	{
		clear();
		return fillAndReset(value, remaining());
	}

	public abstract ByteBuffer flip();

	public abstract ByteBuffer rewind();

	public int remaining()
	{
		return limit() - position();
	}

	public boolean hasRemaining()
	{
		return remaining() > 0;
	}

	public abstract ByteBuffer duplicate();

	public abstract ByteBuffer slice();

	public abstract ByteBuffer asReadOnlyBuffer();

	public abstract byte[] array();

	public abstract int arrayOffset();

	public abstract byte get();

	public short getUnsigned()
	{
		return (short)(get() & 0xff);
	}

	public abstract ByteBuffer put(byte b);

	public abstract byte get(int index);

	public short getUnsigned(int index)
	{
		return (short)(get(index) & 0xff);
	}

	public abstract ByteBuffer put(int index, byte b);

	public abstract ByteBuffer get(byte[] dst, int offset, int length);

	public ByteBuffer get(byte[] dst)
	{
		return get(dst, 0, dst.length);
	}

	public abstract ByteBuffer put(java.nio.ByteBuffer src);

	public ByteBuffer put(ByteBuffer src)
	{
		return put(src.buf());
	}

	public abstract ByteBuffer put(byte[] src, int offset, int length);

	public ByteBuffer put(byte[] src)
	{
		return put(src, 0, src.length);
	}

	public abstract ByteBuffer compact();

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		if (isDirect())
			buf.append("DirectBuffer");
		else
			buf.append("HeapBuffer");
		buf.append("[pos=");
		buf.append(position());
		buf.append(" lim=");
		buf.append(limit());
		buf.append(" cap=");
		buf.append(capacity());
		buf.append(": ");
		buf.append(getHexDump());
		buf.append(']');
		return buf.toString();
	}

	public int hashCode()
	{
		int h = 1;
		int p = position();
		for (int i = limit() - 1; i >= p; i--)
			h = 31 * h + get(i);
		return h;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ByteBuffer))
			return false;

		ByteBuffer that = (ByteBuffer)o;
		if (this.remaining() != that.remaining())
			return false;

		int p = this.position();
		for (int i = this.limit() - 1, j = that.limit() - 1; i >= p; i--, j--)
		{
			byte v1 = this.get(i);
			byte v2 = that.get(j);
			if (v1 != v2)
				return false;
		}
		return true;
	}

	public int compareTo(Object o)
	{
		ByteBuffer that = (ByteBuffer)o;
		int n = this.position() + Math.min(this.remaining(), that.remaining());
		for (int i = this.position(), j = that.position(); i < n; i++, j++)
		{
			byte v1 = this.get(i);
			byte v2 = that.get(j);
			if (v1 == v2)
				continue;
			if (v1 < v2)
				return -1;
			return +1;
		}
		return this.remaining() - that.remaining();
	}

	public abstract ByteOrder order();

	public abstract ByteBuffer order(ByteOrder bo);

	public abstract char getChar();

	public abstract ByteBuffer putChar(char value);

	public abstract char getChar(int index);

	public abstract ByteBuffer putChar(int index, char value);

	public abstract CharBuffer asCharBuffer();

	public abstract short getShort();

	public int getUnsignedShort()
	{
		return getShort() & 0xffff;
	}

	public abstract ByteBuffer putShort(short value);

	public abstract short getShort(int index);

	public int getUnsignedShort(int index)
	{
		return getShort(index) & 0xffff;
	}

	public abstract ByteBuffer putShort(int index, short value);

	public abstract ShortBuffer asShortBuffer();

	public abstract int getInt();

	public long getUnsignedInt()
	{
		return getInt() & 0xffffffffL;
	}

	public abstract ByteBuffer putInt(int value);

	public abstract int getInt(int index);

	public long getUnsignedInt(int index)
	{
		return getInt(index) & 0xffffffffL;
	}

	public abstract ByteBuffer putInt(int index, int value);

	public abstract IntBuffer asIntBuffer();

	public abstract long getLong();

	public abstract ByteBuffer putLong(long value);

	public abstract long getLong(int index);

	public abstract ByteBuffer putLong(int index, long value);

	public abstract LongBuffer asLongBuffer();

	public abstract float getFloat();

	public abstract ByteBuffer putFloat(float value);

	public abstract float getFloat(int index);

	public abstract ByteBuffer putFloat(int index, float value);

	public abstract FloatBuffer asFloatBuffer();

	public abstract double getDouble();

	public abstract ByteBuffer putDouble(double value);

	public abstract double getDouble(int index);

	public abstract ByteBuffer putDouble(int index, double value);

	public abstract DoubleBuffer asDoubleBuffer();

	public InputStream asInputStream()
	{
		return new InputStream()
		{
			public int available()
			{
				return ByteBuffer.this.remaining();
			}

			public synchronized void mark(int readlimit)
			{
				ByteBuffer.this.mark();
			}

			public boolean markSupported()
			{
				return true;
			}

			public int read()
			{
				if (ByteBuffer.this.hasRemaining())
					return ByteBuffer.this.get() & 0xff;
				return -1;
			}

			public int read(byte[] b, int off, int len)
			{
				int remaining = ByteBuffer.this.remaining();
				if (remaining > 0)
				{
					int readBytes = Math.min(remaining, len);
					ByteBuffer.this.get(b, off, readBytes);
					return readBytes;
				}
				return -1;
			}

			public synchronized void reset()
			{
				ByteBuffer.this.reset();
			}

			public long skip(long n)
			{
				int bytes;
				if (n > Integer.MAX_VALUE)
					bytes = ByteBuffer.this.remaining();
				else
					bytes = Math.min(ByteBuffer.this.remaining(), (int)n);
				ByteBuffer.this.skip(bytes);
				return bytes;
			}
		};
	}

	public OutputStream asOutputStream()
	{
		return new OutputStream()
		{
			public void write(byte[] b, int off, int len)
			{
				ByteBuffer.this.put(b, off, len);
			}

			public void write(int b)
			{
				ByteBuffer.this.put((byte)b);
			}
		};
	}

	public String getHexDump()
	{
		return ByteBufferHexDumper.getHexdump(this);
	}

	// decodes what the decoder gives for the buffer from its position to its new limit, moving the position to end
	private String decode(CharsetDecoder decoder, int oldLimit, int end) throws CharacterCodingException
	{
		if (!hasRemaining())
		{
			limit(oldLimit);
			position(end);
			return "";
		}
		decoder.reset();

		int expectedLength = (int)(remaining() * decoder.averageCharsPerByte()) + 1;
		CharBuffer out = CharBuffer.allocate(expectedLength);
		for (;;)
		{
			CoderResult cr;
			if (hasRemaining())
				cr = decoder.decode(buf(), out, true);
			else
				cr = decoder.flush(out);

			if (cr.isUnderflow())
				break;

			if (cr.isOverflow())
			{
				CharBuffer o = CharBuffer.allocate(out.capacity() + expectedLength);
				out.flip();
				o.put(out);
				out = o;
				continue;
			}

			if (cr.isError())
			{
				// Revert the buffer back to the previous state.
				limit(oldLimit);
				position(end);
				cr.throwException();
			}
		}

		limit(oldLimit);
		position(end);
		return out.flip().toString();
	}

	public String getString(CharsetDecoder decoder) throws CharacterCodingException
	{
		if (!hasRemaining())
			return "";

		boolean utf16 = decoder.charset().name().startsWith("UTF-16");

		int oldPos = position();
		int oldLimit = limit();
		int end;

		if (!utf16)
		{
			while (hasRemaining())
			{
				if (get() == 0)
					break;
			}

			end = position();
			if (end == oldLimit && get(end - 1) != 0)
				limit(end);
			else
				limit(end - 1);
		}
		else
		{
			while (remaining() >= 2)
			{
				boolean highZero = (get() == 0);
				boolean lowZero = (get() == 0);
				if (highZero && lowZero)
					break;
			}

			end = position();
			if (end == oldLimit || end == oldLimit - 1)
				limit(end);
			else
				limit(end - 2);
		}

		position(oldPos);
		return decode(decoder, oldLimit, end);
	}

	public String getString(int fieldSize, CharsetDecoder decoder) throws CharacterCodingException
	{
		checkFieldSize(fieldSize);

		if (fieldSize == 0)
			return "";

		if (!hasRemaining())
			return "";

		boolean utf16 = decoder.charset().name().startsWith("UTF-16");

		if (utf16 && ((fieldSize & 1) != 0))
			throw new IllegalArgumentException("fieldSize is not even.");

		int oldPos = position();
		int oldLimit = limit();
		int end = position() + fieldSize;

		if (oldLimit < end)
			throw new BufferUnderflowException();

		int i;

		if (!utf16)
		{
			for (i = 0; i < fieldSize; i++)
			{
				if (get() == 0)
					break;
			}

			if (i == fieldSize)
				limit(end);
			else
				limit(position() - 1);
		}
		else
		{
			for (i = 0; i < fieldSize; i += 2)
			{
				boolean highZero = (get() == 0);
				boolean lowZero = (get() == 0);
				if (highZero && lowZero)
					break;
			}

			if (i == fieldSize)
				limit(end);
			else
				limit(position() - 2);
		}

		position(oldPos);
		return decode(decoder, oldLimit, end);
	}

	public ByteBuffer putString(CharSequence val, CharsetEncoder encoder) throws CharacterCodingException
	{
		if (val.length() == 0)
			return this;

		CharBuffer in = CharBuffer.wrap(val);
		encoder.reset();

		int expandedState = 0;

		for (;;)
		{
			CoderResult cr;
			if (in.hasRemaining())
				cr = encoder.encode(in, buf(), true);
			else
				cr = encoder.flush(buf());

			if (cr.isUnderflow())
				break;
			if (cr.isOverflow())
			{
				if (isAutoExpand())
				{
					switch (expandedState)
					{
						case 0:
							autoExpand((int)Math.ceil(in.remaining() * encoder.averageBytesPerChar()));
							expandedState++;
							break;
						case 1:
							autoExpand((int)Math.ceil(in.remaining() * encoder.maxBytesPerChar()));
							expandedState++;
							break;
						default:
							throw new RuntimeException("Expanded by " + (int)Math.ceil(in.remaining() * encoder.maxBytesPerChar()) + " but that wasn't enough for '" + val + "'");
					}
					continue;
				}
			}
			else
			{
				expandedState = 0;
			}
			cr.throwException();
		}
		return this;
	}

	public ByteBuffer putString(CharSequence val, int fieldSize, CharsetEncoder encoder) throws CharacterCodingException
	{
		checkFieldSize(fieldSize);

		if (fieldSize == 0)
			return this;

		autoExpand(fieldSize);

		boolean utf16 = encoder.charset().name().startsWith("UTF-16");

		if (utf16 && ((fieldSize & 1) != 0))
			throw new IllegalArgumentException("fieldSize is not even.");

		int oldLimit = limit();
		int end = position() + fieldSize;

		if (oldLimit < end)
			throw new BufferOverflowException();

		if (val.length() == 0)
		{
			if (!utf16)
				put((byte)0x00);
			else
			{
				put((byte)0x00);
				put((byte)0x00);
			}
			position(end);
			return this;
		}

		CharBuffer in = CharBuffer.wrap(val);
		limit(end);
		encoder.reset();

		for (;;)
		{
			CoderResult cr;
			if (in.hasRemaining())
				cr = encoder.encode(in, buf(), true);
			else
				cr = encoder.flush(buf());

			if (cr.isUnderflow() || cr.isOverflow())
				break;
			cr.throwException();
		}

		limit(oldLimit);

		if (position() < end)
		{
			if (!utf16)
				put((byte)0x00);
			else
			{
				put((byte)0x00);
				put((byte)0x00);
			}
		}

		position(end);
		return this;
	}

	public String getPrefixedString(CharsetDecoder decoder) throws CharacterCodingException
	{
		return getPrefixedString(2, decoder);
	}

	public String getPrefixedString(int prefixLength, CharsetDecoder decoder) throws CharacterCodingException
	{
		if (!prefixedDataAvailable(prefixLength))
			throw new BufferUnderflowException();

		int fieldSize = 0;

		switch (prefixLength)
		{
			case 1:
				fieldSize = getUnsigned();
				break;
			case 2:
				fieldSize = getUnsignedShort();
				break;
			case 4:
				fieldSize = getInt();
				break;
		}

		if (fieldSize == 0)
			return "";

		boolean utf16 = decoder.charset().name().startsWith("UTF-16");

		if (utf16 && ((fieldSize & 1) != 0))
			throw new BufferDataException("fieldSize is not even for a UTF-16 string.");

		int oldLimit = limit();
		int end = position() + fieldSize;

		if (oldLimit < end)
			throw new BufferUnderflowException();

		limit(end);
		decoder.reset();

		int expectedLength = (int)(remaining() * decoder.averageCharsPerByte()) + 1;
		CharBuffer out = CharBuffer.allocate(expectedLength);
		for (;;)
		{
			CoderResult cr;
			if (hasRemaining())
				cr = decoder.decode(buf(), out, true);
			else
				cr = decoder.flush(out);

			if (cr.isUnderflow())
				break;

			if (cr.isOverflow())
			{
				CharBuffer o = CharBuffer.allocate(out.capacity() + expectedLength);
				out.flip();
				o.put(out);
				out = o;
				continue;
			}

			cr.throwException();
		}

		limit(oldLimit);
		position(end);
		return out.flip().toString();
	}

	public ByteBuffer putPrefixedString(CharSequence in, CharsetEncoder encoder) throws CharacterCodingException
	{
		return putPrefixedString(in, 2, 0, encoder);
	}

	public ByteBuffer putPrefixedString(CharSequence in, int prefixLength, CharsetEncoder encoder) throws CharacterCodingException
	{
		return putPrefixedString(in, prefixLength, 0, encoder);
	}

	public ByteBuffer putPrefixedString(CharSequence in, int prefixLength, int padding, CharsetEncoder encoder) throws CharacterCodingException
	{
		return putPrefixedString(in, prefixLength, padding, (byte)0, encoder);
	}

	public ByteBuffer putPrefixedString(CharSequence val, int prefixLength, int padding, byte padValue, CharsetEncoder encoder) throws CharacterCodingException
	{
		int maxLength;
		switch (prefixLength)
		{
			case 1:
				maxLength = 255;
				break;
			case 2:
				maxLength = 65535;
				break;
			case 4:
				maxLength = Integer.MAX_VALUE;
				break;
			default:
				throw new IllegalArgumentException("prefixLength: " + prefixLength);
		}

		if (val.length() > maxLength)
			throw new IllegalArgumentException("The specified string is too long.");
		if (val.length() == 0)
		{
			switch (prefixLength)
			{
				case 1:
					put((byte)0);
					break;
				case 2:
					putShort((short)0);
					break;
				case 4:
					putInt(0);
					break;
			}
			return this;
		}

		int padMask;
		switch (padding)
		{
			case 0:
			case 1:
				padMask = 0;
				break;
			case 2:
				padMask = 1;
				break;
			case 4:
				padMask = 3;
				break;
			default:
				throw new IllegalArgumentException("padding: " + padding);
		}

		CharBuffer in = CharBuffer.wrap(val);
		int expectedLength = (int)(in.remaining() * encoder.averageBytesPerChar()) + 1;

		skip(prefixLength); // make a room for the length field
		int oldPos = position();
		encoder.reset();

		for (;;)
		{
			CoderResult cr;
			if (in.hasRemaining())
				cr = encoder.encode(in, buf(), true);
			else
				cr = encoder.flush(buf());

			if (position() - oldPos > maxLength)
				throw new IllegalArgumentException("The specified string is too long.");

			if (cr.isUnderflow())
				break;
			if (cr.isOverflow() && isAutoExpand())
			{
				autoExpand(expectedLength);
				continue;
			}
			cr.throwException();
		}

		// Write the length field
		fill(padValue, padding - ((position() - oldPos) & padMask));
		int length = position() - oldPos;
		switch (prefixLength)
		{
			case 1:
				put(oldPos - 1, (byte)length);
				break;
			case 2:
				putShort(oldPos - 2, (short)length);
				break;
			case 4:
				putInt(oldPos - 4, length);
				break;
		}
		return this;
	}

	public Object getObject() throws ClassNotFoundException
	{
		return getObject(Thread.currentThread().getContextClassLoader());
	}

	public Object getObject(final ClassLoader classLoader) throws ClassNotFoundException
	{
		if (!prefixedDataAvailable(4))
			throw new BufferUnderflowException();

		int length = getInt();
		if (length <= 4)
			throw new BufferDataException("Object length should be greater than 4: " + length);

		int oldLimit = limit();
		limit(position() + length);
		try
		{
			ObjectInputStream in = new ObjectInputStream(asInputStream())
			{
				protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException
				{
					int type = read();
					if (type < 0)
						throw new EOFException();
					switch (type)
					{
						case 0: // Primitive types
							return super.readClassDescriptor();
						case 1: // Non-primitive types
							String className = readUTF();
							Class clazz = Class.forName(className, true, classLoader);
							return ObjectStreamClass.lookup(clazz);
						default:
							throw new StreamCorruptedException("Unexpected class descriptor type: " + type);
					}
				}

				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					String name = desc.getName();
					try
					{
						return Class.forName(name, false, classLoader);
					}
					catch (ClassNotFoundException ex)
					{
						return super.resolveClass(desc);
					}
				}
			};
			return in.readObject();
		}
		catch (IOException e)
		{
			throw new BufferDataException(e);
		}
		finally
		{
			limit(oldLimit);
		}
	}

	public ByteBuffer putObject(Object o)
	{
		int oldPos = position();
		skip(4); // Make a room for the length field.
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(asOutputStream())
			{
				protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException
				{
					String className = desc.getName();
					if (primitiveTypeNames.contains(className))
					{
						write(0);
						super.writeClassDescriptor(desc);
					}
					else
					{
						write(1);
						writeUTF(desc.getName());
					}
				}
			};
			out.writeObject(o);
			out.flush();
		}
		catch (IOException e)
		{
			throw new BufferDataException(e);
		}

		// Fill the length field
		int newPos = position();
		position(oldPos);
		putInt(newPos - oldPos - 4);
		position(newPos);
		return this;
	}

	public boolean prefixedDataAvailable(int prefixLength)
	{
		return prefixedDataAvailable(prefixLength, Integer.MAX_VALUE);
	}

	public boolean prefixedDataAvailable(int prefixLength, int maxDataLength)
	{
		if (remaining() < prefixLength)
			return false;

		int dataLength;
		switch (prefixLength)
		{
			case 1:
				dataLength = getUnsigned(position());
				break;
			case 2:
				dataLength = getUnsignedShort(position());
				break;
			case 4:
				dataLength = getInt(position());
				break;
			default:
				throw new IllegalArgumentException("prefixLength: " + prefixLength);
		}

		if (dataLength < 0 || dataLength > maxDataLength)
			throw new BufferDataException("dataLength: " + dataLength);

		return remaining() - prefixLength >= dataLength;
	}

	public ByteBuffer skip(int size)
	{
		autoExpand(size);
		return position(position() + size);
	}

	public ByteBuffer fill(byte value, int size)
	{
		autoExpand(size);
		int q = size >>> 3;
		int r = size & 7;

		if (q > 0)
		{
			int intValue = value | (value << 8) | (value << 16) | (value << 24);
			long longValue = intValue;
			longValue <<= 32;
			longValue |= intValue;

			for (int i = q; i > 0; i--)
				putLong(longValue);
		}

		q = r >>> 2;
		r = r & 3;

		if (q > 0)
		{
			int intValue = value | (value << 8) | (value << 16) | (value << 24);
			putInt(intValue);
		}

		q = r >> 1;
		r = r & 1;

		if (q > 0)
		{
			short shortValue = (short)(value | (value << 8));
			putShort(shortValue);
		}

		if (r > 0)
			put(value);

		return this;
	}

	public ByteBuffer fillAndReset(byte value, int size)
	{
		autoExpand(size);
		int pos = position();
		try
		{
			fill(value, size);
		}
		finally
		{
			position(pos);
		}
		return this;
	}

	public ByteBuffer fill(int size)
	{
		autoExpand(size);
		int q = size >>> 3;
		int r = size & 7;

		for (int i = q; i > 0; i--)
			putLong(0L);

		q = r >>> 2;
		r = r & 3;

		if (q > 0)
			putInt(0);

		q = r >> 1;
		r = r & 1;

		if (q > 0)
			putShort((short)0);

		if (r > 0)
			put((byte)0);

		return this;
	}

	public ByteBuffer fillAndReset(int size)
	{
		autoExpand(size);
		int pos = position();
		try
		{
			fill(size);
		}
		finally
		{
			position(pos);
		}
		return this;
	}

	protected ByteBuffer autoExpand(int expectedRemaining)
	{
		if (isAutoExpand())
			expand(expectedRemaining);
		return this;
	}

	protected ByteBuffer autoExpand(int pos, int expectedRemaining)
	{
		if (isAutoExpand())
			expand(pos, expectedRemaining);
		return this;
	}

	private static void checkFieldSize(int fieldSize)
	{
		if (fieldSize < 0)
			throw new IllegalArgumentException("fieldSize cannot be negative: " + fieldSize);
	}
}
