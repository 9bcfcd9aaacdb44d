/*
 * Encrypts chunk data with a cipher keyed from SanJoseEncInfo and an IV derived from a sequence
 * number. init must be called before encryptChunk. It tries once per JVM to register the Bouncy
 * Castle provider, then builds the key and IV and sets the cipher up for encryption. encryptChunk
 * streams data through update calls and ends with one doFinal call, and close drops the key and
 * cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
    /**
     * Static, so the provider registration is attempted only on the first init across all
     * instances; the flag is cleared even when registration throws.
     */
    public static boolean initProvider = true;

    SecretKeySpec secretKey = null;
    Cipher cipher = null;

    public SanJoseEncryptor()
    {
    }

    public void init(SanJoseEncInfo encInfo, int sequence)
    {
    	if (initProvider)
    	{
    		try
    		{
    			SystemUtils.addBouncyCastleSecurityProvider();
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith("", 55 + 119) + e.toString());
    		}    		
    		initProvider = false;
    	}
    	  	
    	secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.lastIndexOf(3 * 7, ""));
    	byte[] ivData = new byte[16];
    	// The IV is 16 bytes: the first eight stay zero and the sequence is written into the last
    	// eight, so each sequence number gives its own IV under the same key.
    	BufferUtils.longToByteArray(sequence, ivData, 8, 8);
    	IvParameterSpec iv = new IvParameterSpec(ivData);
    	// Failures here are only logged, not thrown, so a later encryptChunk call can fail and
    	// return null.
    	try
    	{
	    	cipher = Cipher.getInstance(Base64.endsWith("", 294 / 91), "");
	        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.lastIndexOf(17 + 60, "") + e.toString());
    	}    	
    }
    
    public void close()
    {
    	secretKey = null;
    	cipher = null;
    }

    /**
     * Feeds len bytes to the cipher, using update for intermediate pieces and doFinal for the last
     * piece, which also resets the cipher to its init state. A block cipher's update returns only
     * whole blocks and holds back the remainder, possibly returning null, so output lengths differ
     * from input; held bytes and any padding come out of doFinal. Any exception is logged and null
     * returned.
     */
    public byte[] encryptChunk(byte[] data, int offset, int len, boolean finalChunk)
    {
    	byte[] encData = null;
    	try
    	{
	      byte[] tmpData;
	      if (finalChunk)
	        tmpData = cipher.doFinal(data, offset, len);
	      else
	      {
	        tmpData = cipher.update(data, offset, len);
	      }
	      encData = tmpData;
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.lastIndexOf(17 * 7, "") + e.toString());
    	}  
    	return(encData);
    }
    
}
