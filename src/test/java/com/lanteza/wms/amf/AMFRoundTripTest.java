/*
 * Serializes AMFDataList values, reads them back through AMFDataList or the inner deserializer,
 * and compares them field by field, so writer and reader are checked together. assertSame checks
 * show that repeated references come back as one shared instance, not as copies. readAMF3 decodes
 * a single AMF3 value without a list around it.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * AMF0 and AMF3 values through AMFDataList serialization and back, as commands and data messages carry them.
 */
public class AMFRoundTripTest
{
	@Test
	public void amf0ValuesSurviveADataMessageCarriedInChunks()
	{
		AMFDataObj inner = new AMFDataObj();
		inner.put("b", "x");
		AMFDataObj obj = new AMFDataObj();
		obj.put("z", 1);
		obj.put("a", inner);
		AMFDataArray array = new AMFDataArray();
		array.add(1);
		array.add("two");
		char[] big = new char[70000];
		Arrays.fill(big, 'q');
		// A millisecond timestamp; an exact round trip shows that the date's number loses no
		// precision.
		Date date = new Date(1234567890123L);

		AMFDataList list = new AMFDataList();
		list.add("name");
		list.add(3.5);
		list.add(true);
		// An AMFDataItem made without a value comes back as DATA_TYPE_NULL, as the check below
		// expects.
		list.add(new AMFDataItem());
		list.add(date);
		list.add(obj);
		list.add(array);
		// 70000 characters exceed the 65535 that a plain AMF0 string's 16-bit length can hold, so
		// this value exercises the long form.
		list.add(new String(big));
		byte[] bytes = list.serialize();

		// the payload arrives in 128 byte chunks, as RequestProcessData hands them to a stream
		AMFPacket packet = new AMFPacket(18, 1, bytes.length);
		int missing = -1;
		for (int pos = 0; pos < bytes.length; pos += 128)
			missing = packet.addData(bytes, pos, Math.min(128, bytes.length - pos));
		assertEquals(0, missing);

		AMFDataList back = new AMFDataList(packet.getDataBuffer());
		assertEquals(8, back.size());
		assertEquals("name", back.getString(0));
		assertEquals(3.5, back.getDouble(1), 0.0);
		assertTrue(back.getBoolean(2));
		assertEquals(AMFData.DATA_TYPE_NULL, back.getType(3));
		assertEquals(date, back.getDate(4));
		AMFDataObj objBack = back.getObject(5);
		// Keys come back in insertion order, z before a, not sorted.
		assertEquals(Arrays.asList("z", "a"), objBack.getKeys());
		assertEquals(1, objBack.getInt("z"));
		assertEquals("x", objBack.getObject("a").getString("b"));
		AMFDataArray arrayBack = (AMFDataArray) back.get(6);
		assertEquals(2, arrayBack.size());
		assertEquals("two", arrayBack.getString(1));
		assertEquals(70000, back.getString(7).length());
	}

	@Test
	public void amf3KeepsObjectReferencesMixedArraysAndByteArrays()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("name", "s");
		AMFDataArray sharedInArray = new AMFDataArray();
		sharedInArray.add(shared);
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("0", "x");
		mixed.put("1", "y");
		mixed.put("k", "v");
		AMFDataObj top = new AMFDataObj();
		top.put("a", shared);
		top.put("b", shared);
		top.put("arr", sharedInArray);
		top.put("mixed", mixed);
		top.put("bin", new AMFDataByteArray(new byte[] { 1, 2, 3 }));
		top.put("int", -5);

		AMFDataList list = new AMFDataList();
		list.add("cmd");
		list.add(top);
		// as ResponseFunction writes for an AMF3 client: AMF0 values, switching to AMF3 (marker 17) where needed
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] bytes = list.serialize(context);
		// The AMF0 string cmd takes six bytes (marker 2, a two-byte length of 3 and three
		// characters), so index 6 is the marker of the second value, the switch into AMF3.
		assertEquals(AMFData.DATA_TYPE_AMF3, bytes[6]);

		AMFDataList back = new AMFDataList(bytes);
		assertEquals("cmd", back.getString(0));
		AMFDataObj topBack = back.getObject(1);
		AMFDataObj sharedBack = topBack.getObject("a");
		assertEquals("s", sharedBack.getString("name"));
		// The one object put under a, under b and inside arr is returned as a single instance all
		// three times.
		assertSame(sharedBack, topBack.getObject("b"));
		assertSame(sharedBack, topBack.getArray("arr").getObject(0));
		AMFDataMixedArray mixedBack = (AMFDataMixedArray) topBack.get("mixed");
		// Index-like keys and a named key all come back by name, in the order they were put.
		assertEquals(Arrays.asList("0", "1", "k"), mixedBack.getKeys());
		assertEquals("y", mixedBack.getString("1"));
		assertEquals("v", mixedBack.getString("k"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((AMFDataByteArray) topBack.get("bin")).toArray());
		assertEquals(-5, topBack.getInt("int"));
	}

	@Test
	public void amf0ReferenceMarkerPointsToAnEarlierObject()
	{
		byte[] bytes = {
			0x03, // object #0
			0x00, 0x01, 'a', 0x03, // a: object #1
			0x00, 0x01, 'x', 0x00, 0x3f, (byte) 0xf0, 0, 0, 0, 0, 0, 0, // x: 1.0
			0x00, 0x00, 0x09,
			0x00, 0x01, 'b', 0x07, 0x00, 0x01, // b: reference to object #1
			0x00, 0x00, 0x09 };
		AMFDataList back = new AMFDataList(bytes);
		AMFDataObj top = back.getObject(0);
		assertEquals(1, top.getObject("a").getInt("x"));
		// assertSame shows the reference resolves to the instance already built for a, not to a
		// second copy.
		assertSame(top.getObject("a"), top.getObject("b"));
	}

	@Test
	public void amf3IntegersUseTheShortestFormAndKeepTheirSign()
	{
		int[] values = { 0, 0x7f, 0x80, 0x3fff, 0x4000, 0x1fffff, 0x200000, AMF3Utils.INT_MAX, AMF3Utils.INT_MIN, -1 };
		// The lengths include the one-byte type marker. The value itself takes 1 to 4 bytes,
		// holding 7, 14, 21 and 29 bits, so 0x7f fits in one byte, 0x80 needs two, and 0x200000
		// and above, like every negative, take all four.
		int[] lengths = { 2, 2, 3, 3, 4, 4, 5, 5, 5, 5 };
		for (int i = 0; i < values.length; i++)
		{
			byte[] bytes = new AMFDataItem(values[i]).serialize(3);
			assertEquals("length of " + values[i], lengths[i], bytes.length);
			assertEquals(AMFData.AMF3_TYPE_INTEGER, bytes[0]);
			assertEquals(values[i], readAMF3(bytes).intValue());
		}
		// beyond 29 bits an integer becomes a double
		byte[] bytes = new AMFDataItem(AMF3Utils.INT_MAX + 1).serialize(3);
		assertEquals(AMFData.AMF3_TYPE_DOUBLE, bytes[0]);
		assertEquals(AMF3Utils.INT_MAX + 1, readAMF3(bytes).intValue());
	}

	@Test
	public void amf0MixedArrayWithNamedKeysStopsAtHiddenCharsetName()
	{
		AMFDataMixedArray mixed = new AMFDataMixedArray();
		mixed.put("k", "v");
		AMFDataList list = new AMFDataList();
		list.add(mixed);
		list.add("after");
		byte[] bytes = list.serialize();
		// the writer is complete: marker 8, highest index 0, "k", string "v", end marker
		assertArrayEquals(new byte[] { 8, 0, 0, 0, 0, 0, 1, 'k', 2, 0, 1, 'v', 0, 0, 9 }, Arrays.copyOf(bytes, 15));

		// the reader stops at AMFDataMixedArray.java:102: new String(name, <hidden charset name>) throws,
		// the array stays empty and the list goes on reading at the member's value
		AMFDataList back = new AMFDataList(bytes);
		AMFDataMixedArray mixedBack = (AMFDataMixedArray) back.get(0);
		assertEquals(0, mixedBack.size());
		assertNull(mixedBack.get("k"));
		assertEquals("v", back.getString(1));
	}

	private static AMFDataItem readAMF3(byte[] bytes)
	{
		// Object encoding 3 makes the deserializer treat the first byte as an AMF3 marker, as it
		// does for values after an AMF3 switch.
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		context.setObjectEncoding(3);
		return (AMFDataItem) AMFData.deserializeInnerObject(ByteBuffer.wrap(bytes), context);
	}
}
