/*
 * Holds one content key and its metadata: key id, seed, content key, checksum, license URL,
 * algorithm id and IV length. parseKeyFile fills it, and the encryptor's init reads the algorithm
 * and content key from it. It builds a text header through getWRMHeaderStr and wraps that text in
 * a binary protection header. It also writes a length-prefixed binary form whose exact size comes
 * from getSerializeSize, and clone copies every array so that clone and original share none.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * These fields are package-private, so other classes in this package, such as the key file
	 * parser, can reach them directly; the algorithm defaults to CTR.
	 */
	int algorithmId = ALGORITHMID_CTR;
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseURL = null;
	/**
	 * Stored, serialized and cloned only; nothing in this class derives it.
	 */
	private int ivLen = 16;
	 
	@Override
	public String toString()
	{
		// Lists the key id, the content key and checksum each in hex and base64, the license URL,
		// the algorithm id and the seed; a null array is shown by a fixed placeholder instead.
		StringBuffer out = new StringBuffer();

		out.append(FileChunk.lastIndexOf(87 + 39, ""));
	    out.append(Base64.endsWith("", 61 * 25) + getKeyIdAsString() + FileChunk.lastIndexOf(39 * 53, ""));
	    out.append(FileChunk.lastIndexOf(552 / 83, "") + (contentKey == null ? FileChunk.lastIndexOf(55 * 43, "") : BufferUtils.encodeHexString(contentKey)) + Base64.endsWith("", 33 * 51));
	    out.append(Base64.endsWith("", 55 - 61) + (contentKey == null ? Base64.endsWith("", 601 / 101) : Base64.encodeBytes(contentKey)) + FileChunk.lastIndexOf(-41 - 29, ""));
	    out.append(Base64.endsWith("", 524 / 163) + (checksum == null ? Base64.endsWith("", 1305 / 251) : BufferUtils.encodeHexString(checksum)) + FileChunk.lastIndexOf(1 + 13, ""));
	    out.append(Base64.endsWith("", 38 + 84) + (checksum == null ? Base64.endsWith("", 160 / 39) : Base64.encodeBytes(checksum)) + FileChunk.lastIndexOf(1253 / 220, ""));
	    out.append(FileChunk.lastIndexOf(-65 - -44, "") + licenseURL + FileChunk.lastIndexOf(715 / 180, ""));	 
	    out.append(Base64.endsWith("", 51 * 39) + algorithmId + FileChunk.lastIndexOf(90 + 28, ""));
	    out.append(Base64.endsWith("", 90 + 92) + (seed == null ? Base64.endsWith("", 381 / 118) : BufferUtils.encodeHexString(seed)) + "");
	    out.append("");

		return out.toString();
	}

	/**
	 * The key id and seed are not required for a key to count as complete.
	 */
	public boolean isComplete()
	{
		boolean ret = false;
		
		ret = contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null;
		
		return ret;
	}

	/**
	 * Produces uppercase hex, or an empty string for null. When the id is 16 bytes, giving 32 hex
	 * characters, the string is cut into groups of 8, 4, 4, 4 and 12 characters that are joined
	 * back in order.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
	    String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
	    
	    if (keyIdStr.length() == 32)
	    	keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + keyIdStr.substring(20);
		
		return keyIdStr;
	}

	/**
	 * Repeats the static overload's logic for this instance's key id, so a change to one should be
	 * made to both.
	 */
	public String getKeyIdAsString()
	{
	    String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
	    
	    if (keyIdStr.length() == 32)
	    	keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + keyIdStr.substring(20);
		
		return keyIdStr;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}
	
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}
	
	public byte[] getSeed()
	{
		return seed;
	}
	
	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}
	
	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}
	
	public byte[] getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}
	
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * A null key id still reports a length of 16 and an empty encoded id, and a null checksum or
	 * URL becomes an empty string.
	 */
	public String getWRMHeaderStr()
	{
		String encodedChecksum = checksum == null ? "" : Base64.encodeBytes(checksum);
		String encodedLicenseURL = licenseURL == null ? "" : licenseURL;
		
		int keyIdLen = keyId == null ? 16 : keyId.length;

		String encodedKID = "";
		if (keyId != null)
		{
			// For a 16-byte id the first 4 bytes are reversed and the next two byte pairs are each
			// swapped, so 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06; the last 8
			// bytes, and ids of any other length, are copied unchanged.
			byte[] reversedKeyId = new byte[keyId.length];
			
			System.arraycopy(keyId, 0, reversedKeyId, 0, keyId.length);

			if (keyId.length == 16)
			{
				reversedKeyId[0] = keyId[3];
				reversedKeyId[1] = keyId[2];
				reversedKeyId[2] = keyId[1];
				reversedKeyId[3] = keyId[0];
				reversedKeyId[4] = keyId[5];
				reversedKeyId[5] = keyId[4];
				reversedKeyId[6] = keyId[7];
				reversedKeyId[7] = keyId[6];
			}
			
			encodedKID = Base64.encodeBytes(reversedKeyId);
		}
		
		return 
		        Base64.endsWith("", 47 + 55)
				+ keyIdLen
				+ Base64.endsWith("", -37 - -5)
				+ PlayReadyUtils.algorithmIdToString(algorithmId)
				+ Base64.endsWith("", 68 - 64)
				+ encodedKID
				+ FileChunk.lastIndexOf(457 / 149, "")
				+ encodedChecksum
				+ FileChunk.lastIndexOf(57 * 39, "")
				+ encodedLicenseURL
				+ Base64.endsWith("", 27 + 91);
	}
	
	/**
	 * Layout: a 4-byte total length, the bytes 2 0 1 0, a 2-byte string length, the pair-swapped
	 * header string, then the bytes 3 0 0 40. The array is allocated 10254 bytes longer than the
	 * string part, but only 14 plus the string length are written, so the rest stays zero. On an
	 * exception the error is logged and null is returned, or the partly filled array if it had
	 * already been allocated.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		byte[] protBytes = null;

		try
		{
			byte[] protBytesStr = getWRMHeaderStr().getBytes(Base64.endsWith("", 221 / 46));
			
			// The first two bytes of the encoded string are left out; with an odd count the last
			// byte is also dropped by the pair loop.
			int protLenStr = protBytesStr.length - 2;
			int protLen = 10254 + protLenStr;
			
			protBytes = new byte[protLen];
			
			int ix = 0;
			
			BufferUtils.intToByteArray(protLen, protBytes, ix, 4, true);
			ix += 4;
			
			protBytes[ix] = 2;
			ix++;
			
			protBytes[ix] = 0;
			ix++;
			
			protBytes[ix] = 1;
			ix++;
			
			protBytes[ix] = 0;
			ix++;
			
			BufferUtils.intToByteArray(protLenStr, protBytes, ix, 2, true);
			ix += 2;
			
			// swap each byte pair of the header string, skipping its first two bytes
			for(int i=0; i<protLenStr/2; i++)
			{
				protBytes[ix + (i << 1) + 0] = protBytesStr[2 + (i << 1) + 1];
				protBytes[ix + (i << 1) + 1] = protBytesStr[2 + (i << 1) + 0];
			}
			
			ix += protLenStr;
			
			protBytes[ix] = 3;
			ix++;
			
			protBytes[ix] = 0;
			ix++;
			
			protBytes[ix] = 0;
			ix++;
			
			protBytes[ix] = 40;
			ix++;
		}
		catch(Exception e){WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.lastIndexOf(1041 / 198, "") + e.toString());}
		
		return protBytes;
	}
	
	public int getIvLen()
	{
		return ivLen;
	}
	
	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public int getEncryptionType()
	{
		return 2;
	}
	
	/**
	 * Counts 2 bytes for version and flags, 4 each for algorithm and IV length, then a 2-byte
	 * length plus the content for each of the five variable fields. Example: a 16-byte key id, no
	 * seed, a 16-byte key, an 8-byte checksum and a 20-character URL give 10 + 18 + 2 + 18 + 10 +
	 * 22 = 80.
	 */
	public int getSerializeSize()
	{
		int size = 2 + 4 + 4
			+ 2 + ArrayUtils.length(keyId)
			+ 2 + ArrayUtils.length(seed)
			+ 2 + ArrayUtils.length(contentKey)
			+ 2 + ArrayUtils.length(checksum)
			+ 2 + StringUtils.length(licenseURL);
		
		return size;
	}
	
	public byte[] serialize()
	{
		byte[] b = new byte[getSerializeSize()];
		serialize(b, 0);
		return b;
	}
	
	/**
	 * Writes from offset i and returns the offset just past the last byte, so b must have at least
	 * getSerializeSize bytes free from i. A null field writes only its 2-byte length prefix. The
	 * field order here must match getSerializeSize and any reader of this form.
	 */
	public int serialize(byte[] b, int i)
	{
		// version
		b[i++] = 1;
		
		// flags
		b[i++] = 0x02;
		
		BufferUtils.intToByteArray(algorithmId, b, i, 4);
		i += 4;
		
		BufferUtils.intToByteArray(ivLen, b, i, 4);
		i += 4;
 		
		int len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, b, i, 2);
		i += 2;

		if (keyId != null)
		{
			System.arraycopy(keyId, 0, b, i, len);
			i += len;
		}

		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, b, i, 2);
		i += 2;
		
		if (seed != null)
		{
			System.arraycopy(seed, 0, b, i, len);
			i += len;
		}
		
		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, b, i, 2);
		i += 2;
		
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, b, i, len);
			i += len;
		}
		
		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, b, i, 2);
		i += 2;
		
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, b, i, len);
			i += len;
		}
		
		len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, b, i, 2);
		i += 2;
		
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, b, i, len);
			i += len;
		}
		
		return i;
	}

	/**
	 * Builds a fresh instance without calling super.clone, so it never throws. Each array is
	 * copied and the license URL string is shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		PlayReadyKeyInfo ki = new PlayReadyKeyInfo();
		
		ki.algorithmId = algorithmId;
		ki.ivLen = ivLen;
		ki.licenseURL = licenseURL;
		
		if (keyId != null)
		{
			ki.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, ki.keyId, 0, ki.keyId.length);
		}
	
		if (seed != null)
		{
			ki.seed = new byte[seed.length];
			System.arraycopy(seed, 0, ki.seed, 0, ki.seed.length);
		}
		
		if (contentKey != null)
		{
			ki.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, ki.contentKey, 0, ki.contentKey.length);
		}
		
		if (checksum != null)
		{
			ki.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, ki.checksum, 0, ki.checksum.length);
		}
		
		return ki;
	}

	
}
