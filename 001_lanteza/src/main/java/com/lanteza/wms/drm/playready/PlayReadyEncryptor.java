/*
 * Encrypts media sample bytes with the content key from a key info object, using either a counter
 * mode built by hand on the cipher or CBC mode. Call init once, then startEncrypt before each
 * sample, then one or more encryptChunk calls, then stopEncrypt. startEncrypt hands out the
 * sample's IV, puts its first 8 bytes into counterBlock and resets blockCounter. encryptCtr then
 * advances blockCounter across every chunk of that sample. The iv, ivCounter, blockCounter and
 * counterBlock fields carry this state between calls, so one instance serves one stream at a time.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static, so it is shared by every instance, and it is cleared after the first attempt whether
	 * or not registration succeeded, so later instances skip registration.
	 */
	public static boolean initProvider = true;
	
	/**
	 * Length of the CTR IV and of the IV prefix copied into counterBlock.
	 */
	public static final int CTR_IVSIZESMALL = 8;
	/**
	 * Length of the CBC IV and of the whole counter block passed to the cipher.
	 */
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Seeded randomly in init and raised by one on each startEncrypt, so each sample gets the next
	 * IV value.
	 */
	private long ivCounter = 0;
	/**
	 * Counts counter steps within the current sample; only its low 24 bits are written into
	 * counterBlock.
	 */
	private int blockCounter = 0;
	private byte[] iv = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	
	/**
	 * Bytes of keystream used per counter step in encryptCtr and the alignment unit read by
	 * encryptVideo; it must not exceed 16, the size of keystream.
	 */
	private int blockSize = 16;
	
	/**
	 * Bytes 0 to 7 hold the sample IV and bytes 13 to 15 the block counter; bytes 8 to 12 are
	 * never written and stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keystream = new byte[16];

	private final void addSecurityProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e) {WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.endsWith("", 932 / 175) + e.toString());}

			initProvider = false;
		}
	}

	/**
	 * For CTR the cipher is set up once here with no IV and only encrypts counter blocks; for CBC
	 * it is set up per chunk in encryptCbc because the IV changes per sample. An unknown algorithm
	 * id, or any exception, is logged and leaves cipher unset rather than throwing.
	 */
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		algorithmId = keyInfo.getAlgorithmId();
		
		addSecurityProvider();
		Random rand = new SecureRandom();
		byte[] ivSeed = new byte[CTR_IVSIZESMALL];
		rand.nextBytes(ivSeed);

		ivCounter = BufferUtils.byteArrayToLong(ivSeed);
		
		byte[] contentKey = keyInfo.getContentKey();

		keySpec = new SecretKeySpec(contentKey, Base64.endsWith("", 59 * 3));
		
		try
		{
			switch(algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR:
					cipher = Cipher.getInstance(FileChunk.lastIndexOf(19 * 43, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case PlayReadyKeyInfo.ALGORITHMID_CBC:
					cipher = Cipher.getInstance(Base64.endsWith("", 21 * 13), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith("", 363 / 77) + algorithmId);
					break;
			}
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.lastIndexOf(-6 - 44, "") + e.toString());}
	}
	
	/**
	 * CTR gets the 8-byte counter value, CBC gets 16 bytes holding the same 8-byte value twice,
	 * and any other algorithm gets null.
	 */
	private final byte[] buildIv(long ivCounter)
	{
		byte[] iv = null;
		
		switch(algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				iv = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(ivCounter, iv, 0, CTR_IVSIZESMALL);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				iv = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(ivCounter, iv, 0, CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(ivCounter, iv, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
				break;
		}
		
		return iv;
	}
	
	/**
	 * Example: with ivCounter at 5 this returns the IV for 5 and the next sample gets 6; resetting
	 * blockCounter makes CTR restart at block 0 for the new sample.
	 */
	public byte[] startEncrypt()
	{
		iv = buildIv(ivCounter);
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		ivCounter++;
		blockCounter = 0;
		
		return iv;
	}
	
	public void stopEncrypt()
	{
	}
	
	/**
	 * dst starts as a copy of the input, so the bytes past the last whole 16-byte block stay
	 * clear. Example: length 37 encrypts bytes 0 to 31 and leaves bytes 32 to 36 unchanged. The
	 * cipher is set up again with the current iv on each call, so each chunk of a sample starts
	 * from the same IV.
	 */
	private final byte[] encryptCbc(byte[] src, int offset, int length)
	{
		byte[] dst = new byte[length];

		System.arraycopy(src, offset, dst, 0, dst.length);
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			
			// encrypted packet must be a multiple of the block size
			int alignedLen = length - (length % 16);
			cipher.doFinal(src, offset, alignedLen, dst, 0);				
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith("", 1590 / 232) + e.toString());}

		return dst;		
	}
	
	public void startSegment()
	{
		
	}
	
	/**
	 * blockCounter is written into counterBlock before the loop, so a second chunk of the same
	 * sample continues from where the previous chunk stopped. Example: length 40 with blockSize 16
	 * runs parts of 16, 16 and 8 bytes and adds 3 to blockCounter. Because the loop is do-while,
	 * length 0 still runs once with partLen 0 and adds 1.
	 */
	private final byte[] encryptCtr(byte[] src, int offset, int length)
	{
		byte[] dst = new byte[length];
		System.arraycopy(src, offset, dst, 0, length);

		try
		{
			counterBlock[counterBlock.length-3] = (byte)((blockCounter >> 16) & 0xff);
			counterBlock[counterBlock.length-2] = (byte)((blockCounter >> 8) & 0xff);
			counterBlock[counterBlock.length-1] = (byte)(blockCounter & 0xff);
			
			int index = 0;
			int indexSrc = offset;
			
			do
			{
				int partLen = blockSize;
				
				if (index + partLen > length)
					partLen = length - index;
				
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystream, 0);
				
				for(int i=0; i<partLen; i++)
					dst[index + i] = (byte)(keystream[i] ^ src[indexSrc+i]);

				blockCounter++;
				counterBlock[counterBlock.length-3] = (byte)((blockCounter >> 16) & 0xff);
				counterBlock[counterBlock.length-2] = (byte)((blockCounter >> 8) & 0xff);
				counterBlock[counterBlock.length-1] = (byte)(blockCounter & 0xff);
				
				index += partLen;
				indexSrc += partLen;
			}
			while(index < length);
		}
		catch(Exception e) {WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.lastIndexOf(91 - 84, "") + e.toString()); e.printStackTrace();}

		return dst;
	}
	
	/**
	 * Returns null for any algorithm id other than CTR or CBC; callers check for null before
	 * adding fragments.
	 */
	public byte[] encryptChunk(byte[] src, int offset, int length)
	{
		byte[] dst = null;
		
		switch(algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				dst = encryptCtr(src, offset, length);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				dst = encryptCbc(src, offset, length);
				break;
			default:
				break;
		}
		
		return dst;
	}
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	/**
	 * This changes only the dispatch in buildIv and encryptChunk, not the cipher created in init.
	 */
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Always true, so encryptVideo moves bytes that do not fill a block into the clear part.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
}
