package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * PlayReady encryption of Smooth Streaming samples as the Smooth packetizer does it
 * (SmoothStreamingPacketHandler: PlayReadyUtils.encryptVideo into a PlayReadySampleData, flushed
 * into the fragment's sample encryption box) and the MP4 reader's reading of those entries back.
 */
public class PlayReadyTest
{
	private static final byte[] CONTENT_KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

	/** A video sample: length prefixed NAL units of the given sizes. */
	private static byte[] frame(int... nalSizes)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int size : nalSizes)
		{
			out.write(BufferUtils.intToByteArray(size), 0, 4);
			for (int i = 0; i < size; i++)
				out.write(i == 0 ? 0x65 : (i * 7) & 0xff);
		}
		return out.toByteArray();
	}

	private static PlayReadyEncryptor encryptor()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(CONTENT_KEY);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		return encryptor;
	}

	@Test
	public void videoSampleIsSplitIntoSubSamplesButLeftClear()
	{
		PlayReadyEncryptor encryptor = encryptor();
		byte[] sample = frame(40, 70);
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, sample, 0, sample.length, 5);

		// a fresh 8 byte CTR iv a sample, counting up
		byte[] iv = result.getIv();
		assertEquals(PlayReadyEncryptor.CTR_IVSIZESMALL, iv.length);
		byte[] nextIv = PlayReadyUtils.encryptAudio(encryptor, sample, 0, 16).getIv();
		assertEquals(BufferUtils.byteArrayToLong(iv) + 1, BufferUtils.byteArrayToLong(nextIv));

		// each NAL unit: 5 clear bytes plus what doesn't fill a 16 byte block, the rest encrypted
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		assertEquals(2, segments.size());
		assertEquals(12, segments.get(0).bytesClear);
		assertEquals(32, segments.get(0).bytesEncrypted);
		assertEquals(10, segments.get(1).bytesClear);
		assertEquals(64, segments.get(1).bytesEncrypted);

		// stop: the key algorithm and the cipher's algorithm and provider names are hidden literals
		// (PlayReadyEncryptor.java:64, Cipher.getInstance("", "") at :71), so the encryptor has no
		// cipher; encryptCtr's cipher.update (:164) throws, is caught, and the encrypted parts come back
		// as the clear bytes instead of the AES-CTR keystream (iv || 0) applied to them
		assertArrayEquals(sample, result.getFragments().toByteArray());
	}

	@Test
	public void firstIvIsNotTheRandomOfTheStartTime()
	{
		long before = System.currentTimeMillis();
		byte[] iv = encryptor().startEncrypt();
		long after = System.currentTimeMillis();
		for (long t = before; t <= after; t++)
		{
			byte[] guess = new byte[PlayReadyEncryptor.CTR_IVSIZESMALL];
			new Random(t).nextBytes(guess);
			assertFalse(Arrays.equals(guess, iv));
		}
	}

	@Test
	public void sampleEncryptionEntriesReachTheMp4ReaderUpToItsFile() throws Exception
	{
		PlayReadyEncryptor encryptor = encryptor();
		byte[] first = frame(40, 70);
		byte[] second = frame(100);
		PlayReadyEncryptionResult firstResult = PlayReadyUtils.encryptVideo(encryptor, first, 0, first.length, 5);
		PlayReadyEncryptionResult secondResult = PlayReadyUtils.encryptVideo(encryptor, second, 0, second.length, 5);

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(firstResult);
		sampleData.add(secondResult);
		sampleData.flush();
		assertEquals(2, sampleData.getCount());
		// iv 8 + count 2 + 2 x (clear 2 + encrypted 4), then iv 8 + count 2 + 1 x 6
		assertEquals(8 + 2 + 12 + 8 + 2 + 6, sampleData.getSize());

		// the index the MP4 reader makes of the sample encryption box (QTUtils: flags, iv size, position)
		PlayReadySampleIndex index = new PlayReadySampleIndex();
		index.setFlags(0x02);
		index.setAlgorithmID(sampleData.getAlgorithmId());
		index.setIvSize(sampleData.getIvLen());
		index.setFilePos(7);
		index.setSize(sampleData.getSize());
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
		trak.addPlayReadyIndex(0, index);

		// stop: the project's file reader opens its file in a hidden mode (DirectRandomAccessReader.java:165,
		// MediaReaderH264Test), so it has no file and reads nothing: the entry comes back with a zero iv and no sub-samples
		PlayReadySampleInfo info = trak.getPlayReadySampleInfo(new DirectRandomAccessReader(), 0);
		assertEquals(PlayReadyKeyInfo.ALGORITHMID_CTR, info.algorithmID);
		assertArrayEquals(new byte[firstResult.getIv().length], info.iv);
		assertNull(info.subSample);
	}

	@Test
	public void keyInfoOfAStreamGoesIntoTheDvrManifestButNotIntoTheSmoothManifest()
	{
		// the key a DRM module hands the Smooth session: key id, content key, checksum, licence URL
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		byte[] keyId = {0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f};
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(CONTENT_KEY);
		keyInfo.setChecksum(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
		keyInfo.setLicenseURL("http://127.0.0.1/license");
		assertTrue(keyInfo.isComplete());
		assertEquals("101112131415161718191A1B1C1D1E1F", keyInfo.getKeyIdAsString());

		// stop: the manifest's protection header is the header string in a hidden charset
		// (PlayReadyKeyInfo.java:174): the encoding fails and there is no header
		assertNull(keyInfo.getProtectionHeaderBytes());

		// the DVR keeps the key in its manifest and reads it back
		PlayReadyKeyInfo restored = (PlayReadyKeyInfo)DvrEncryptionInfoFactory.deserialize(keyInfo.serialize());
		assertEquals(PlayReadyKeyInfo.ALGORITHMID_CTR, restored.getAlgorithmId());
		assertEquals(keyInfo.getIvLen(), restored.getIvLen());
		assertArrayEquals(keyId, restored.getKeyId());
		assertArrayEquals(CONTENT_KEY, restored.getContentKey());
		assertArrayEquals(keyInfo.getChecksum(), restored.getChecksum());
		assertEquals("http://127.0.0.1/license", restored.getLicenseURL());
		assertNull(restored.getSeed());
	}
}
