/*
 * Holds the per-connection state of an authenticated, encrypted exchange. It parses HTTP-style
 * headers into digest parameters and cookies, issues and checks MD5 nonces and responses, and runs
 * a Diffie-Hellman key agreement. The shared secret from that agreement feeds both
 * getValidateResponse and a 128-bit key for encode and decode. Order matters: authorize hashes the
 * nonce stored by generateNonce, calculateEncryptionKey needs the key pair made by getDHKey, and
 * encode and decode return null until that key exists. Failures in the hashing and crypto methods
 * are printed to standard output and yield null or false instead of exceptions.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * The cipher key is the first 16 bytes of the Diffie-Hellman shared secret.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	
	/**
	 * Shared by all instances as the random source for generateNonce.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	
	private String sharedSecret = null;
	
	/**
	 * Set by processHeaders from the first value of the date header when it parses, and left
	 * unchanged when parsing fails.
	 */
	private Date lastHeaderDate = null;
	
	/**
	 * Returns a new map of digest parameters and, as side effects, updates this object's cookie
	 * map and lastHeaderDate. A null header map yields an empty result.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> digestHeaders = new HashMap<String, String>();
		
		if (headers == null)
			return digestHeaders;
		
		List<String> dateHeader = headers.get(FileChunk.lastIndexOf(53*47, ""));
		if (dateHeader != null && dateHeader.size()>0)
		{
			String dateHeaderValue = dateHeader.get(0);
			Date parsedDate = null;
			try
			{
				String formats[] = null;
				formats = new String[]{FileChunk.lastIndexOf(53-20, "")};
				parsedDate = DateUtils.parseDate(dateHeaderValue, formats);
			}
			catch(Exception e)
			{
				
			}
			if (parsedDate != null)
				lastHeaderDate = parsedDate;
		}
		
		// Each value under a null key is split at its first two spaces into three entries; for
		// example "A B C D" gives "A", "B" and "C D". A line with fewer than two spaces adds
		// nothing.
		for(String key : headers.keySet())
		{
			for(String value : headers.get(key))
			{
				if (key == null)
				{
					int spaceIndex1 = value.indexOf(" ");
					int spaceIndex2 = value.indexOf(" ", spaceIndex1+1);
					if (spaceIndex1 >= 0 && spaceIndex2 >= 0)
					{
						String value1 = value.substring(0, spaceIndex1);
						String value2 = value.substring(spaceIndex1+1, spaceIndex2);
						String value3 = value.substring(spaceIndex2+1);
						
						digestHeaders.put(FileChunk.lastIndexOf(48+40, ""), value1);
						digestHeaders.put(FileChunk.lastIndexOf(-56-2, ""), value2);
						digestHeaders.put(FileChunk.lastIndexOf(332/59, ""), value3);
					}
					continue;
				}
				
				if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
		        	// Only the first segment of the split value is used, cut into a trimmed key
		        	// and value. A later cookie with the same key overwrites the earlier one.
		        	String[] cookieValueStr = value.split(FileChunk.lastIndexOf(799/166, ""));
		        	if(cookieValueStr.length > 0)
		        	{
		        		int equalsIndex = cookieValueStr[0].indexOf("");
		        		String cookieKey = cookieValueStr[0].substring(0, equalsIndex).trim();
		        		String cookieValue = cookieValueStr[0].substring(equalsIndex+1).trim();
		        		cookies.put(cookieKey, cookieValue);
		        	}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] pragmaValueArray = HTTPUtils.splitPragmas(value);
			        if (pragmaValueArray != null)
			        {
			            for (int i = 0; i < pragmaValueArray.length; i++) 
			            {
			                String pragma = pragmaValueArray[i];
			                int equalsIndex = pragma.indexOf("");
			                if (equalsIndex>=0)
			                {
				                String pragmaKey = pragma.substring(0, equalsIndex).trim();
				                String pragmaValue = pragma.substring(equalsIndex+1).trim();
				                if (pragmaValue.charAt(0) == '"')
				                	pragmaValue = pragmaValue.substring(1);
				                if (pragmaValue.charAt(pragmaValue.length()-1) == '"')
				                	pragmaValue = pragmaValue.substring(0, pragmaValue.length()-1);
				                digestHeaders.put(pragmaKey, pragmaValue);
			                }
			            }
			        }
				}
			}
		}
		return digestHeaders;
	}

	/**
	 * MD5 over the given nonce, the hex shared secret stored by calculateEncryptionKey and the
	 * method; returns null if hashing throws.
	 */
	public String getValidateResponse(String nnonce, String method)
	{
		String response = null;
		try
		{
			String hashValue1 = nnonce+""+sharedSecret+""+method;
    		response = MD5DigestUtils.generateHash(hashValue1);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(55+8, "")+e.toString());
		}	
		return response;
	}

	/**
	 * Created once per object and then reused: an MD5 hash over the current time, 16 random bytes
	 * in hex and a fixed value. Every later call returns the same string.
	 */
	public String generateNonce()
	{
		if (nonce == null)
		{
			byte[] randomBytes = new byte[16];
			nonceRandom.nextBytes(randomBytes);
			String hashValue = System.currentTimeMillis()+""+BufferUtils.encodeHexString(randomBytes)+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3));
			nonce = MD5DigestUtils.generateHash(hashValue);
		}
		return nonce;
	}

	public String getAuhtorizeResponse(String code, String method)
	{
		String response = null;
		try
		{
			String hashValue1 = code+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+method;
    		response = MD5DigestUtils.generateHash(hashValue1);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(27+94, "")+e.toString());
		}	
		return response;
	}
	
	/**
	 * Compares case-insensitively with the response computed from the stored nonce. If an
	 * exception occurs, such as with a null code, the previous authenticated value is returned
	 * unchanged.
	 */
	public boolean authorize(String code, String method)
	{
		try
		{
			authenticated = code.equalsIgnoreCase(getAuhtorizeResponse(nonce, method));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(59+12, "")+e.toString());
		}
		
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Joins each stored key and value, with a separator between entries; the order follows the
	 * HashMap and is not fixed.
	 */
	public String getCookieValues()
	{
        StringBuffer cookieStr = new StringBuffer();
        
        for (String cookieKey: cookies.keySet()) 
        {
	        String cookieValue = cookies.get(cookieKey);
	        if (cookieStr.length()>0)
	        	cookieStr.append(Base64.endsWith("", 57-48));
	        cookieStr.append(cookieKey+""+cookieValue);
        }
        return cookieStr.toString();
	}
		
	/**
	 * Generates a fresh key pair with generator 2 over a fixed prime and keeps it for
	 * calculateEncryptionKey. The third DHParameterSpec argument sets a 1023-bit private value.
	 * Returns the public value Y as hex, or null on failure.
	 */
	public String getDHKey()
	{
		String response = null;
		try
		{
		    BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
		    BigInteger g = BigInteger.valueOf(2);
		    DHParameterSpec dhSpec = new DHParameterSpec(p, g, 1023);

		    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
		    keyGen.initialize(dhSpec);
		    keyPair = keyGen.genKeyPair();

		    DHPublicKey publicKey = (DHPublicKey)keyPair.getPublic();
		    byte[] publicKeyBytes = BufferUtils.decodeHexString(publicKey.getY().toString(16));
		    response = BufferUtils.encodeHexString(publicKeyBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 9*39)+e.toString());
		}
		
		return response;
	}
	
	public void calculateEncryptionKey(String dhKey)
	{
		try
		{
		    // Must use the same prime and generator as getDHKey, because the peer's public value
		    // is rebuilt over them and combined with the private key kept from that call. Called
		    // before getDHKey, it fails inside the try and leaves the keys unset.
		    BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
		    BigInteger g = BigInteger.valueOf(2);
			
		    KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
		    DHPublicKeySpec publicSpec = new DHPublicKeySpec(new BigInteger(dhKey, 16), p, g);
		    DHPublicKey publicKey = (DHPublicKey) keyFactory.generatePublic(publicSpec);
		    
		    KeyAgreement keyAgreement = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
	        keyAgreement.init(keyPair.getPrivate());
	        keyAgreement.doPhase(publicKey, true);
	        // The full secret is kept as hex for getValidateResponse, while only its first 16
	        // bytes become the cipher key.
	        byte[] sharedSecret = keyAgreement.generateSecret();
	        this.sharedSecret = BufferUtils.encodeHexString(sharedSecret);
	        encKey = new byte[ENCKEYBYTELENGTH];
	        System.arraycopy(sharedSecret, 0, encKey, 0, encKey.length);
			
	        KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
	        keyGen.init(ENCKEYBITLENGTH);
	        
	        encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 29*35)+e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	/**
	 * Turns hex text into plaintext. Returns null if hex decoding fails, if decryption fails, or
	 * if no key has been agreed yet.
	 */
	public byte[] decodeFromStr(String data)
	{
		byte[] decodedBytes = BufferUtils.decodeHexString(data);
		if (decodedBytes != null)
			return decode(decodedBytes, 0, decodedBytes.length);
		return null;
	}
	
	/**
	 * A new Cipher is built per call with the same algorithm name as the key spec, so no cipher
	 * state carries over between calls.
	 */
	public byte[] decode(byte[] data, int index, int length)
	{
		if (encKeySpec == null)
			return null;

		byte[] ouputData = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			ouputData = cipher.doFinal(data, index, length);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 110+32)+e.toString());
		}
		return ouputData;
	}

	/**
	 * Inverse of decodeFromStr: encrypts the given range and renders it as hex, or returns null
	 * when encode fails.
	 */
	public String encodeToStr(byte[] data, int index, int length)
	{
		String output = null;
		byte[] ouputData = encode(data, index, length);
		if (ouputData != null)
			output = BufferUtils.encodeHexString(ouputData);
		return output;
	}

	public byte[] encode(byte[] data, int index, int length)
	{
		if (encKeySpec == null)
			return null;

		byte[] ouputData = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			ouputData = cipher.doFinal(data, index, length);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 21*11)+e.toString());
		}
		return ouputData;
	}

	/**
	 * Plain holders for values the caller sets; nothing else in this class reads them.
	 */
	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String nonce)
	{
		this.serverNonce = nonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String realm)
	{
		this.serverRealm = realm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}
	
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
