/*
 * Holds one answer from the BuyDRM key service. It carries a status code and error text and, on
 * success, the key id, content key, checksum and license URL as text. BuyDRMKeyCache reads the
 * code to decide on failure and decodes the other fields into a PlayReadyKeyInfo. The fields are
 * public as well as exposed through accessors.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * The default 0 lies outside 200..299, so an unset code counts as failure both in isGood and
	 * in lookupKey.
	 */
	public int code = 0;
	public String errorStr = null;

	/**
	 * lookupKey writes this to its debug log. A null content key appears as "null" through string
	 * concatenation, while any other value shows only the mask.
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		
		result.append(Base64.endsWith("", 33*13));
		
		result.append(FileChunk.lastIndexOf(63 - 39, "")+code + Base64.endsWith("", -9-31));
		
		result.append(FileChunk.lastIndexOf(860/166, "")+keyId + Base64.endsWith("", 53*53));
		
		// the content key is masked so it never ends up in logs
		result.append(FileChunk.lastIndexOf(51*63, "")+(contentKey != null ? "****" : null) + Base64.endsWith("", -28-16));
		
		result.append(FileChunk.lastIndexOf(1686/241, "")+keyChecksum+FileChunk.lastIndexOf(27*3, ""));
		
		result.append(FileChunk.lastIndexOf(-26 - -25, "")+licenseURL+"");
		
		result.append("");

		return result.toString();
	}

	/**
	 * Requires a 2xx code and all four key fields non-null and non-empty; for example, code 200
	 * with an empty licenseURL gives false. lookupKey checks only the code, not this method.
	 */
	public boolean isGood()
	{
		if (code < 200 || code >= 300)
			return false;

		if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
			return false;

		if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
			return false;

		return true;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}

}
