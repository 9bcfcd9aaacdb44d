package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.io.HTTPRandomAccessFile;
import com.lanteza.wms.amf.AMFPacket;

/**
 * Byte order, bit reading and writing, growing output streams and rollover counters that the media jobs rest on.
 */
public class ByteUtilsTest
{
	@Test
	public void bufferUtilsWritesAndReadsBigEndianUnlessAskedOtherwise()
	{
		assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, BufferUtils.intToByteArray(0x12345678));
		assertArrayEquals(new byte[]{0x34, 0x56, 0x78}, BufferUtils.intToByteArray(0x12345678, 3));

		byte[] buf = new byte[6];
		BufferUtils.intToByteArray(0x0102, buf, 1, 2, true);
		assertArrayEquals(new byte[]{0, 0x02, 0x01, 0, 0, 0}, buf);
		assertEquals(0x0102, BufferUtils.byteArrayToInt(buf, 1, 2, true));
		assertEquals(0x0201, BufferUtils.byteArrayToInt(buf, 1, 2));

		byte[] big = BufferUtils.longToByteArray(0x8000000000000001L);
		assertEquals((byte)0x80, big[0]);
		assertEquals(0x8000000000000001L, BufferUtils.byteArrayToLong(big));
		// values read are unsigned
		assertEquals(0xfffffffeL, BufferUtils.byteArrayToLong(new byte[]{(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xfe}, 0, 4));
		// an array longer than an int: only its first four bytes count
		assertEquals(1, BufferUtils.byteArrayToInt(new byte[]{0, 0, 0, 1, 9, 9, 9, 9}));
	}

	@Test
	public void bufferUtilsHexAndCrc()
	{
		byte[] bytes = {0x00, (byte)0xab, 0x10, (byte)0xff};
		assertEquals("00ab10ff", BufferUtils.encodeHexString(bytes));
		assertArrayEquals(bytes, BufferUtils.decodeHexString("00AB10ff"));

		// a program association table section; its CRC is 2a b1 04 b2, written least significant byte first by the callers
		byte[] pat = {0x00, (byte)0xb0, 0x0d, 0x00, 0x01, (byte)0xc1, 0x00, 0x00, 0x00, 0x01, (byte)0xf0, 0x00};
		int crc = BufferUtils.doCRC32(-1, pat, 0, pat.length);
		assertEquals(0x2a, crc & 0xff);
		assertEquals(0xb1, (crc >> 8) & 0xff);
		assertEquals(0x04, (crc >> 16) & 0xff);
		assertEquals(0xb2, (crc >>> 24) & 0xff);
	}

	@Test
	public void bitWriterAndBitReaderAgree()
	{
		byte[] buf = new byte[8];
		BitWriter writer = new BitWriter(buf);
		writer.putInt(3, 5);
		writer.putInt(1, 0);
		writer.putInt(17, 0x1abcd);
		writer.putInt(32, 0xdeadbeef);
		assertEquals(53, writer.count());
		assertEquals((byte)0xa0 | 0x0d, buf[0]);

		BitReader reader = new BitReader(buf, 0, 7);
		assertEquals(56, reader.remaining());
		assertEquals(5, reader.getInt(3));
		assertEquals(0, reader.getBit());
		assertEquals(0x1abcd, reader.getInt(17));
		assertEquals(0xdeadbeef, reader.getInt(32));
		assertEquals(53, reader.count());
		assertEquals(3, reader.remaining());

		// two's complement fields
		assertEquals(-3, new BitReader(new byte[]{(byte)0xd0}).getIntSigned(4));
		assertEquals(5, new BitReader(new byte[]{0x50}).getIntSigned(4));
	}

	@Test
	public void bitReaderReadsExpGolombCodes()
	{
		// 1 | 010 | 011 | 00100 | 0001000 -> 0, 1, 2, 3, 7
		byte[] buf = {(byte)0xa6, 0x41, 0x00};
		BitReader reader = new BitReader(buf);
		assertEquals(0, reader.readExpGolomb());
		assertEquals(1, reader.readExpGolomb());
		assertEquals(2, reader.readExpGolomb());
		assertEquals(3, reader.readExpGolomb());
		assertEquals(7, reader.readExpGolomb());
	}

	@Test
	public void fasterByteArrayOutputStreamGrowsAndKeepsOrder()
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(4);
		out.write(1);
		out.write(new byte[]{2, 3, 4, 5, 6, 7}, 0, 6);
		byte[] shared = {9, 8, 7, 6};
		out.write(shared, 1, 2, true);
		out.write(new byte[]{10}, 0, 1);
		assertEquals(10, out.size());
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 7, 10}, out.toByteArray());

		List<ByteBuffer> buffers = out.getBuffers();
		int total = 0;
		for (ByteBuffer b : buffers)
		{
			assertEquals(0, b.position());
			total += b.limit();
		}
		assertEquals(10, total);
		assertEquals(10, out.toByteBuffer().remaining());

		// the stream takes the array by reference: a later change shows
		shared[1] = 11;
		assertEquals(11, out.toByteArray()[7]);

		out.reset();
		assertEquals(0, out.size());
		assertEquals(0, out.getBuffers().size());
	}

	@Test
	public void fasterByteArrayOutputStreamEncryptsAfterTheIndexByteWithoutTouchingReferencedArrays()
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(2);
		out.write(new byte[]{1, 2, 3}, 0, 3);
		byte[] shared = {4, 5};
		out.write(shared, 0, 2, true);
		out.encrypt(new com.lanteza.wms.request.IRTMPEncrypt()
		{
			public void encrypt(byte[] buffer, int offset, int len)
			{
				for (int i = offset; i < offset + len; i++)
					buffer[i] = (byte)(buffer[i] ^ 0x40);
			}
		}, true);
		assertArrayEquals(new byte[]{1, 0x42, 0x43, 0x44, 0x45}, out.toByteArray());
		assertArrayEquals(new byte[]{4, 5}, shared);
	}

	@Test
	public void rolloverLongKeepsCountingAcrossTheWrap()
	{
		RolloverLong tc = new RolloverLong(32);
		tc.set(0xfffffff0L);
		assertEquals(0xfffffff0L, tc.get());
		tc.set(0x10);
		assertEquals(0x100000010L, tc.get());
		// a packet from before the wrap arriving late
		tc.set(0xfffffffeL);
		assertEquals(0xfffffffeL, tc.get());
		tc.set(0x20);
		assertEquals(0x100000020L, tc.get());

		RolloverLong pts = new RolloverLong(33);
		pts.setAbs(5L << 33);
		pts.set(1);
		assertEquals((5L << 33) + 1, pts.get());
	}

	@Test
	public void flvChunkIsReadWholeFromAStreamThatHandsItOutInPieces() throws Exception
	{
		// a video tag of six data bytes and its previous tag size, from a stream that gives at most four bytes a read
		byte[] tag = {9, 0, 0, 6, 0, 0, 0x10, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 0, 0, 0, 17};
		InputStream in = new FilterInputStream(new ByteArrayInputStream(tag))
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 4));
			}
		};
		AMFPacket packet = FLVUtils.readChunk(in);
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, packet.getData());
		assertEquals(-1, in.read());
	}

	@Test
	public void deleteDirectoryDeletesAPlainFile() throws Exception
	{
		File file = File.createTempFile("plain", ".txt");
		assertTrue(FileUtils.deleteDirectory(file));
		assertFalse(file.exists());
	}

	@Test(timeout = 20000)
	public void httpRandomAccessFileHeaderEndsAtTheFirstBlankLine() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket socket = server.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// the request lines are hidden strings: a request is the path, the host and the range
					in.readFully(new byte[("/a" + "127.0.0.1").length()]);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
					in.readFully(new byte[("/a" + "127.0.0.1" + "0-7").length()]);
					socket.getOutputStream().write("HTTP/1.1 206 Partial\r\n\r\nab\r\n\r\ncd".getBytes());
				}
				catch (IOException e)
				{
				}
			}
		}.start();
		HTTPRandomAccessFile file = new HTTPRandomAccessFile();
		try
		{
			file.open("http://127.0.0.1:" + server.getLocalPort() + "/a");
		}
		catch (IOException e)
		{
			// the header lines are cut at a hidden separator: the status is never read, open fails but stays connected
		}
		assertEquals("HTTP/1.1 206 Partial\r\n\r\n".length(), file.readDirect(new byte[64], 0, 8)[0]);
		file.close();
		server.close();
	}
}
