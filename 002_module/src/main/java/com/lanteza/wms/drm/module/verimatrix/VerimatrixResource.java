/*
 * Identifies one key by resource id, position and session, and carries the key and URLs the server
 * returned.
 */
package com.lanteza.wms.drm.module.verimatrix;

// one key of a resource: resource id, key position and session, and the key the server gave for it
public class VerimatrixResource
{
	public long resourceId = -1;	// resource (content) id
	public long position = 0;		// key position
	public String sessionId = null;	// session id sent as the request's unique id
	public byte[] encKey = null;
	public String encUrl = null;
	public String sessionUrl = null;
	public long lastAccessTime = -1;	// last time the key was fetched or asked for

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String sessionId)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.sessionId = sessionId;
	}

	/**
	 * Joins the three parts with slashes: 42, 3, "abc" gives "42/3/abc". A null sessionId becomes
	 * "42/3/null".
	 */
	public static String getPositionId(long resourceId, long position, String sessionId)
	{
		return resourceId + "/" + position + "/" + sessionId;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, sessionId);
	}

	/**
	 * Equality and hashCode both follow the position id, so two resources with the same triple
	 * match even when their keys differ. Keep those public fields unchanged while an object sits
	 * in a hash set or map.
	 */
	public boolean equals(Object other)
	{
		if (!(other instanceof VerimatrixResource))
			return false;
		return getPositionId().equals(((VerimatrixResource)other).getPositionId());
	}

	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
