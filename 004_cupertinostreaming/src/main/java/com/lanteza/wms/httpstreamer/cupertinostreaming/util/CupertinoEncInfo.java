/*
 * Holds one stream's encryption settings: the key as bytes and as hex text, the URL clients fetch
 * it from, an encrypted copy of the key for repeaters, an internal flag and properties that are
 * created on first use. setEncKeyBytes keeps the hex text in step with the bytes. The two static
 * methods wrap and unwrap the key with a key derived from a repeater name. getSerializeSize and
 * serialize(byte[], int) must agree on layout, because serialize() allocates its buffer from the
 * size.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for storing
 * encryption info for DVR enabled live streams on a per-stream basis
 */
public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public final static String KEYPARAMPREFIX = "";
	public final static int ENCKEYBITLENGTH = 128;
	public final static int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH/8);
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";
	
	/**
	 * Hex text form of encKeyBytes when set through setEncKeyBytes; setEncKey alone leaves the
	 * bytes untouched, so the two can drift apart.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte encKeyBytes[] = null;
	/**
	 * Encrypted copy of the key for repeaters; equals, clone and toString include it, but the
	 * serialized record does not.
	 */
	private byte encRepeaterBytes[] = null;
	private boolean internal = false;
	
	private WMSProperties properties = null;
	
	/**
	 * The map is created on first access, so callers never get null here; the constructors leave
	 * it null, and clone copies entries only when a map already exists.
	 */
	public WMSProperties getProperties() 
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	
	
	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}
	
	public CupertinoEncInfo(String encKey,byte encKeyBytes[],String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Two infos are equal when key text, URL, internal flag and both byte arrays match by content;
	 * properties are not compared.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		CupertinoEncInfo o = (CupertinoEncInfo)obj;
		
		if (!Objects.equals(encKey, o.encKey) || !Objects.equals(encUrl, o.encUrl))
			return false;
		if (internal != o.internal)
			return false;
		if (!Arrays.equals(encKeyBytes, o.encKeyBytes))
			return false;
		if (!Arrays.equals(encRepeaterBytes, o.encRepeaterBytes))
			return false;
		return true;
	}
		
	/**
	 * Byte arrays and properties are copied into new objects, so later writes to the clone's
	 * arrays or properties leave this instance unchanged; strings can be shared because they are
	 * immutable.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo ret = new CupertinoEncInfo();
		ret.encKey = encKey;
		ret.encUrl = encUrl;
		if (encKeyBytes != null)
		{
			ret.encKeyBytes = new byte[encKeyBytes.length]; 
			System.arraycopy(encKeyBytes, 0, ret.encKeyBytes, 0, ret.encKeyBytes.length);
		}
		if (encRepeaterBytes != null)
		{
			ret.encRepeaterBytes = new byte[encRepeaterBytes.length]; 
			System.arraycopy(encRepeaterBytes, 0, ret.encRepeaterBytes, 0, ret.encRepeaterBytes.length);
		}
		ret.internal = internal;
		if (this.properties != null) 
		{
			ret.properties = new WMSProperties();
			ret.properties.putAll(this.properties);
		}
		
		return ret;
	}
	
	/**
	 * Only the key bytes and the URL are required; a key given only as hex text through setEncKey
	 * does not make the info valid.
	 */
	public boolean isValid()
	{
		return encKeyBytes != null && encUrl != null;
	}
	
	/**
	 * Hashes the repeater name with a fixed suffix appended and uses the digest as the key that
	 * encrypts the stream key. Any failure, such as an unavailable algorithm or a digest of
	 * unsuitable length, is logged and null is returned, so callers must check for null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte encKeyBytes[], String repeater)
	{
		byte ret[] = null;
		try
		{
			repeater = repeater + KEYPARAMPREFIX + FileChunk.lastIndexOf(589 / 135, "");
			MessageDigest md = MessageDigest.getInstance(Base64.endsWith("", -25 - -45));
			// getBytes uses the platform default charset, so for non-ASCII repeater names the
			// derived key depends on that charset.
			byte[] key = md.digest(repeater.getBytes());
			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.endsWith("", 5 * 53));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(key, FileChunk.lastIndexOf(930 / 198, ""));
			Cipher cipher = Cipher.getInstance(Base64.endsWith("", -37 - -54));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			ret = cipher.doFinal(encKeyBytes);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.endsWith("", 108 + 31) + ex.toString());
		}
		
		return ret;
	}
	
	/**
	 * Derives a key by hashing the repeater name plus a fixed suffix and decrypts the repeater
	 * bytes with it; any exception is logged and null is returned.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte repeaterBytes[], String repeater)
	{
		byte ret[] = null;
		try
		{
			repeater = repeater + KEYPARAMPREFIX + Base64.endsWith("", 1023 / 195);
			MessageDigest md = MessageDigest.getInstance(Base64.endsWith("", 48 - 47));
			byte[] key = md.digest(repeater.getBytes());
			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.lastIndexOf(63 * 61, ""));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec skeySpec = new SecretKeySpec(key, FileChunk.lastIndexOf(57 * 27, ""));
			Cipher cipher = Cipher.getInstance(FileChunk.lastIndexOf(59 * 3, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			ret = cipher.doFinal(repeaterBytes);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.endsWith("", 731 / 135) + ex.toString());
		}
		
		return ret;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter this info.
	 */
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * Setting bytes also rewrites encKey as their hex string; for example, the two bytes 0x0A 0xFF
	 * give four hex characters. Null clears both fields.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	@Override
	public int getEncryptionType()
	{
		return 1;
	}
	
	/**
	 * Must equal exactly what serialize(byte[], int) writes. Example: a 32-character key, a
	 * 20-character URL and 16 key bytes give 2 + 2+32 + 2+20 + 2+16 = 76.
	 */
	@Override
	public int getSerializeSize()
	{
		// two header bytes plus a 2-byte length before each field
		int size = 2 
			+ 2 
			+ StringUtils.length(encKey) 
			+ 2 
			+ StringUtils.length(encUrl)
			+ 2 
			+ ArrayUtils.length(encKeyBytes);
		
		return size;
	}
	
	public byte[] serialize() {
		byte [] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}
	
	/**
	 * Writes starting at currentIndex and returns the index just past the last byte, so a caller
	 * can append more data after the record. The buffer needs getSerializeSize() free bytes from
	 * currentIndex, and a null field writes only its two-byte length.
	 */
	public int serialize(byte[] buffer, int currentIndex) 
	{
		// header
		buffer[currentIndex++] = (byte) 0x01;
		buffer[currentIndex++] = (byte) 0x01; 
		
		// encKey
		int length = StringUtils.length(encKey);
		BufferUtils.intToByteArray(length, buffer, currentIndex, 2);
		currentIndex += 2;
		if (encKey != null) 
		{
			System.arraycopy(encKey.getBytes(), 0, buffer, currentIndex, length);
			currentIndex += length;
		}
		
		// encUrl
		length = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(length, buffer, currentIndex, 2);
		currentIndex += 2;
		if (encUrl != null) 
		{
			System.arraycopy(encUrl.getBytes(), 0, buffer, currentIndex, length);
			currentIndex += length;
		}
		
		// encKeyBytes
		length = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(length, buffer, currentIndex, 2);
		currentIndex += 2;
		if (encKeyBytes != null) 
		{
			System.arraycopy(encKeyBytes, 0, buffer, currentIndex, length);
			currentIndex += length;
		}
		
		return currentIndex;
	}
	
	/**
	 * Shows the repeater bytes and properties, but not the raw key bytes.
	 */
	@Override
	public String toString()
	{
		String ret = String.format(Base64.endsWith("", 47 * 39), encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
		return ret;
	}
	
}
