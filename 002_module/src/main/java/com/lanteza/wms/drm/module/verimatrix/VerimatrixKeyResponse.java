package com.lanteza.wms.drm.module.verimatrix;

// what the key server answered: status code, key bytes and where the player fetches the key
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * True only for a 2xx code with a key of exactly CUPERTINO_KEYLENGTH bytes. For example, code
	 * 200 with a null key gives false.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH;
	}
}
