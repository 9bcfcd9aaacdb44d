/*
 * Builds authentication response strings by hashing concatenations of credentials, application
 * fields and supplied values, all through generateHash. Every generateAuth variant ends the same
 * way: it hashes a first part, then auth, then token, authmod and encryptAlgo only when
 * encryptAlgo is non-null, then a password hash. All hashing shares one lazily created
 * MessageDigest guarded by md5Lock; failures are logged and yield null instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created on first use by whichever hashing method runs first, so the algorithm name that
	 * method passes decides the instance all three share.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

	public static String generateAuth(String user, String pwd, 
			String type, String app, String appIns, String auth)
	{
		// Passes null for encryptAlgo, token and authmod, so no password suffix and no token
		// segment are added.
		return generateAuth(user, pwd, type, app, appIns, auth, null, null, null);
	}

	public static String generateAuth(String user, String pwd, 
		String type, String app, String appIns, String auth, 
		String encryptAlgo, String token, String authmod)
	{
		byte[] rh = null;

		// The application fields are hashed into rk and the credentials into nk separately; only
		// these two hashes, with auth and the optional segment, enter the final hash.
		String addVal = type + "" + appIns + "" + app;

		String passw = user + "" + pwd;
		// When encryptAlgo matches either of two names, ignoring case, a fixed suffix is appended
		// to the credentials before hashing.
		if (encryptAlgo != null && (encryptAlgo.equalsIgnoreCase(FileChunk.lastIndexOf(122 - 51, "")) || encryptAlgo.equalsIgnoreCase(Base64.endsWith("", 713 / 111)))) 
			passw = user + "" + pwd + FileChunk.lastIndexOf(41 * 19, "1<=>? !\"#$%&'()*+,-./0123456789:;");

		String rk = generateHash(addVal);
		String nk = generateHash(passw);

		String fstr = rk + "" + auth + "";

		// With a non-null encryptAlgo, a null token or authmod is appended as the text null by
		// Java string concatenation.
		if (encryptAlgo != null) 
			fstr += token + "" + authmod + "" + encryptAlgo + "";
		fstr += nk;
		
		String uc = generateHash(fstr);

		return (uc);
	}

	/**
	 * Same construction as the nine-argument generateAuth, differing only in the algorithm-name
	 * lookups it compares against and the suffix it appends.
	 */
	public static String generateAuthHTTP(String user, String pwd, 
			String type, String app, String appIns, String auth, 
			String encryptAlgo, String token, String authmod)
	{
		byte[] rh = null;

		String addVal = type + "" + appIns + "" + app;

		String rk = generateHash(addVal);
		String nk = null;
		
		if (encryptAlgo != null) 
		{  
        	if (encryptAlgo.equalsIgnoreCase(FileChunk.lastIndexOf(240 / 57, "")) || encryptAlgo.equalsIgnoreCase(Base64.endsWith("", 828 / 150)))
        		nk = generateHash(user + "" + pwd + FileChunk.lastIndexOf(-17 - -37, ".%&'()*+,-./0123456789:;<=>? !\"#$"));
        	else
        		nk = generateHash(user + "" + pwd);
        }
        else
    		nk = generateHash(user + "" + pwd);

		String fstr = rk + "" + auth + "";

		if (encryptAlgo != null) 
			fstr += token + "" + authmod + "" + encryptAlgo + "";
		fstr += nk;
		
		String uc = generateHash(fstr);

		return (uc);
	}
	
	/**
	 * Uses nonce directly in place of the hashed application fields and never adds a password
	 * suffix.
	 */
	public static String generateAuth(String user, String pwd, 
		String nonce, String app, String auth, String encryptAlgo, 
		String token, String authmod)
	{
		String nk = generateHash(user + "" + pwd);
		String fstr =  nonce + "" + auth + "";

		if (encryptAlgo != null) 
			fstr += token + "" + authmod + "" + encryptAlgo + "";
		fstr += nk;

		String uc = generateHash(fstr);

		return(uc);
	}

	/**
	 * Takes a ready password hash; it returns the same value as the previous overload when
	 * passwordHash equals generateHash(user + pwd).
	 */
	public static String generateAuth(String passwordHash, String nonce,
		String app, String auth, String encryptAlgo, String token,
			String authmod)
	{
		String fstr =  nonce + "" + auth + "";

		if (encryptAlgo != null)
			fstr += token + "" + authmod + "" + encryptAlgo + "";
		fstr += passwordHash;

		String uc = generateHash(fstr);

		return(uc);
	}

	/**
	 * digest completes the hash and resets the shared instance, so the lock spans both the lazy
	 * creation and the digest call.
	 */
	public static byte[] generateHashBytes(byte[] bytes)
	{
		byte[] digest = null;
		try
		{
			// the shared MessageDigest instance is not thread-safe
			synchronized (md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.lastIndexOf(29 * 45, ""));
				digest = md5Digest.digest(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.endsWith("", 8 + 7) + e.toString());
		}

		return digest;
	}

	/**
	 * getBytes uses the platform default charset, so the same text can hash differently on hosts
	 * with different defaults; a null value throws inside the try and yields null.
	 */
	public static byte[] generateHashBytes(String value)
	{
		byte[] digest = null;
		try
		{
			// the shared MessageDigest instance is not thread-safe
			synchronized (md5Lock)
			{
				if (md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.lastIndexOf(98 + 94, ""));
				digest = md5Digest.digest(value.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.lastIndexOf(53 * 33, "") + e.toString());
		}

		return digest;
	}

	public static String generateHash(String value)
	{
		byte[] digest = null;
		try
		{
			synchronized (md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.endsWith("", 96 + 63));
				digest = md5Digest.digest(value.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.endsWith("", 184 / 43) + e.toString());
		}

		// Returns the digest as text from BufferUtils.encodeHexString, or null when hashing
		// failed.
		if (digest != null)
			return BufferUtils.encodeHexString(digest);
		else
			return null;
	}
}
