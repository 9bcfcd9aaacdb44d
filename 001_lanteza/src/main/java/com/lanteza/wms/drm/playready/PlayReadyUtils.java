/*
 * Static helpers that name an algorithm id for the text header and build a key info from a key
 * file's properties under a prefix. They also run an encryptor over an audio sample or over a
 * video frame made of 4-byte length-prefixed units. Both encrypt paths return a result that holds
 * the sample IV, the clear and encrypted fragments and, for video, the clear and encrypted length
 * of each unit.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Ids other than CBC and CTR keep the default name.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
		String strAlgorithmId = FileChunk.lastIndexOf(26 - -61, "");
	
		switch(algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				strAlgorithmId = Base64.endsWith("", -53 - -20);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				strAlgorithmId = Base64.endsWith("", 602 / 124);
				break;
		}
		
		return strAlgorithmId;
	}

	/**
	 * Each value is looked up under the prefix plus a fixed suffix; a missing or unparsable value
	 * leaves that field at its default, so the result may be incomplete and isComplete should be
	 * checked. Only the key id string gets a fixed prefix added before conversion.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File file, String prefix)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		
		Map keyProperties = HTTPStreamerUtils.parseEncryptionKeyFile(file);

		String keyIdStr = (String)keyProperties.get(prefix + FileChunk.lastIndexOf(1061 / 209, ""));
		if (keyIdStr != null)
		{
			keyIdStr = keyIdStr.replace("", "");
			byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(Base64.endsWith("", 25 * 49) + keyIdStr);
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}
		
		String licenseURL = (String)keyProperties.get(prefix + Base64.endsWith("", 105 + 85));
		if (licenseURL != null)
			keyInfo.setLicenseURL(licenseURL);

		String contentKeyStr = (String)keyProperties.get(prefix + Base64.endsWith("", 45 * 41));
		if (contentKeyStr != null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(contentKeyStr);
			if (contentKey != null)
				keyInfo.setContentKey(contentKey);
		}

		String checksumStr = (String)keyProperties.get(prefix + FileChunk.lastIndexOf(49 * 25, ""));
		if (checksumStr != null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(checksumStr);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}
		
		String seedStr = (String)keyProperties.get(prefix + Base64.endsWith("", 695 / 206));
		if (seedStr != null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(seedStr);
			if (seed != null)
				keyInfo.setSeed(seed);
		}
		
		// The lowercased value is searched for the CBC marker first and then the CTR marker; if
		// neither is found, the CTR default stays.
		String algorithmStr = (String)keyProperties.get(prefix + FileChunk.lastIndexOf(53 * 33, ""));
		if (algorithmStr != null)
		{
			if (algorithmStr.toLowerCase().indexOf(FileChunk.lastIndexOf(37 + 114, "")) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			else if (algorithmStr.toLowerCase().indexOf(FileChunk.lastIndexOf(11 * 29, "")) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		}
		
		return keyInfo;
	}
	
	/**
	 * The whole sample is one chunk under one IV; if encryptChunk returns null, no fragment is
	 * added but the IV is still set.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		PlayReadyEncryptionResult encryptionResult = new PlayReadyEncryptionResult();
		
		byte[] iv = encryptor.startEncrypt();
		encryptionResult.setIv(iv);

		byte[] encBlock = encryptor.encryptChunk(data, offset, len);
		if (encBlock != null)
			encryptionResult.getFragments().addPacketFragment(new RTPPacketFragment(encBlock, 0, encBlock.length));
		
		encryptor.stopEncrypt();

		return encryptionResult;
	}

	/**
	 * Each unit, its 4-byte prefix included, keeps clearBytesCount bytes clear plus any tail that
	 * does not fill a block. Example: clearBytesCount 5 and unit size 40 give 44 bytes, 39 to
	 * encrypt, a tail of 7, then clearLen 12 and encLen 32. Clear fragments refer to the caller's
	 * data array without copying it. All units share one IV, and in CTR mode the block counter
	 * runs on across them.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearBytesCount)
	{
		PlayReadyEncryptionResult encryptionResult = new PlayReadyEncryptionResult();
		
		encryptionResult.setIv(encryptor.startEncrypt());
		
		RTPPacketFragmentList fragmentList = encryptionResult.getFragments();
		
		int frameDataLen = len;
		int i = 0;
		
		boolean blockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		while (i + 4 <= frameDataLen)
		{
			int nalUnitSize = BufferUtils.byteArrayToInt(data, offset + i, 4);
			
			// A zero or negative size, or a unit running past len, ends the walk; any bytes left
			// after that point get no fragment.
			if (nalUnitSize <= 0 || i + 4 + nalUnitSize > frameDataLen)
				break;
			
			int clearBytesLen = clearBytesCount;
			// The clear count is capped at the unit size, so encBytesLen never goes negative.
			if (clearBytesLen > nalUnitSize+4)
				clearBytesLen = nalUnitSize+4;
			
			int encBytesLen = (nalUnitSize+4) - clearBytesLen;
			
			// bytes that do not fill a whole block stay in the clear part
			int unalignedLen = blockAligned ? encBytesLen % blockSize : 0;
			int clearLen = clearBytesLen + unalignedLen;
			int encLen = encBytesLen - unalignedLen;
			
			fragmentList.addPacketFragment(new RTPPacketFragment(data, offset+i, clearLen));
			
			if (encLen > 0)
			{
				byte[] encData = encryptor.encryptChunk(data, offset+i+clearLen, encLen);
				if (encData != null)
					fragmentList.addPacketFragment(new RTPPacketFragment(encData, 0, encData.length));
			}
			
			encryptionResult.addSegment(clearLen, encLen);
			
			i += nalUnitSize + 4;
			if (i >= frameDataLen)
				break;
		}
		
		encryptor.stopEncrypt();

		return encryptionResult;
	}
	


}
