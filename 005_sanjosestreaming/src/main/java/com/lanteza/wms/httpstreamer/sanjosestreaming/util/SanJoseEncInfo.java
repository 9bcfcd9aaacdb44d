/*
 * Holds one stream's encryption key as both text and bytes, the URL clients use to fetch it, an
 * optional repeater form of the key, and an internal flag. Two static helpers convert key bytes to
 * and from the repeater form. Each derives a cipher key by digesting the stream name with a fixed
 * suffix appended, then encrypts or decrypts with it. Each returns null and logs the error on any
 * failure.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public static final int ENCKEYBITLENGTH = 128;
	
    /**
     * 128 / 8 = 16 bytes, which is also the key length getEncInfo checks as 32 hex characters.
     */
    public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

    public static final String HASH_ALGO = "";
	
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	/**
	 * Repeater bytes stay null and internal stays false until their setters are called.
	 */
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * The digest output is used directly as the cipher key, so the digest length must be a key
	 * size the cipher accepts, or init throws and null is returned.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String streamName)
    {
    	byte[] repeaterKeyBytes = null;
    	
    	try
    	{
	        streamName += "" + FileChunk.lastIndexOf(-15 - 47, "");
	        MessageDigest md = MessageDigest.getInstance(FileChunk.lastIndexOf(3 + 43, ""));
	        // String.getBytes() uses the platform default charset, so for names outside ASCII the
	        // derived key depends on that charset.
	        byte[] key = md.digest(streamName.getBytes());
	        
	        KeyGenerator kg = KeyGenerator.getInstance(FileChunk.lastIndexOf(746 / 127, ""));
	        kg.init(ENCKEYBITLENGTH);
	        SecretKeySpec key_spec = new SecretKeySpec(key, FileChunk.lastIndexOf(767 / 112, ""));
	        Cipher c = Cipher.getInstance(Base64.endsWith("", 49 * 63));
	        c.init(Cipher.ENCRYPT_MODE, key_spec);
	        
	        repeaterKeyBytes = c.doFinal(encKeyBytes);	        
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.lastIndexOf(3 * 39, "")+e.toString());
        }
    	
    	return repeaterKeyBytes;
    }
	
	/**
	 * Decrypts repeater bytes with a key derived from the stream name plus a suffix in the same
	 * way. A wrong stream name, a different suffix or corrupt input usually fails in doFinal and
	 * returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encRepeaterKeyBytes, String streamName)
    {
		byte[] encKeyBytes = null;
    	
		try
    	{
            streamName += "" + FileChunk.lastIndexOf(788 / 123, "");
            MessageDigest md = MessageDigest.getInstance(FileChunk.lastIndexOf(57 + 111, ""));
            byte[] key = md.digest(streamName.getBytes());
            
            KeyGenerator kg = KeyGenerator.getInstance(Base64.endsWith("", 887 / 220));
            kg.init(ENCKEYBITLENGTH); 
            SecretKeySpec key_spec = new SecretKeySpec(key, Base64.endsWith("", 76 + 5));
            Cipher c = Cipher.getInstance(FileChunk.lastIndexOf(82 - 19, ""));
            c.init(Cipher.DECRYPT_MODE, key_spec);
            
            encKeyBytes = c.doFinal(encRepeaterKeyBytes);
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.lastIndexOf(20 + 46, "")+e.toString());
        }
		
    	return encKeyBytes;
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
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * Never computed inside this class; it only returns what setEncRepeaterBytes stored.
	 */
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

}
