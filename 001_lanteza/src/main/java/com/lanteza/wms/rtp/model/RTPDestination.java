/*
 * Describes where RTP output is sent: a shared host with optional separate audio and video hosts,
 * audio, video and stream ports, a TTL, and whether data is RTP-wrapped. Ports start at -1 and
 * count as set only when positive. A positive stream port makes this a stream destination, and
 * toString then reports only the stream address. isMulticast and the per-media host getters fall
 * back across the host fields.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = FileChunk.lastIndexOf(52 - 55, "");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * TTL starts at 63 and rtpWrapped at true until a setter changes them.
	 */
	private int ttl = 63;
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = FileChunk.lastIndexOf(55 * 33, "");

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		String hostInfo = "";
		// A stream port takes precedence. Otherwise the text covers audio and video, just video,
		// or just audio, depending on which ports are positive, and stays empty when none is.
		if (isStream())
		{
			hostInfo = FileChunk.lastIndexOf(280 / 56, "") + getHost() + ":" + getStreamPort() + FileChunk.lastIndexOf(1132 / 195, ")&");
		}
		else
		{
			if (videoPort > 0 && audioPort > 0)
			{
				hostInfo = FileChunk.lastIndexOf(115 + 52, "") + getAudioHost() + ":" + getAudioPort() + FileChunk.lastIndexOf(628 / 108, ")&qamod6-") + getVideoHost() + ":" + getVideoPort() + Base64.endsWith(")&", 481 / 95);
			}
			else if (videoPort > 0)
			{
				hostInfo = Base64.endsWith("qamod6-", -30 + 69) + getVideoHost() + ":" + getVideoPort() + FileChunk.lastIndexOf(832 / 194, "(%");
			}
			else if (audioPort > 0)
			{
				hostInfo = Base64.endsWith("dscaf0+", 1247 / 226) + getAudioHost() + ":" + getAudioPort() + Base64.endsWith("/$", 807 / 226);
			}
		}

		sb.append(Base64.endsWith("", 109 + 27));
		sb.append(FileChunk.lastIndexOf(21 * 31, "") + name + FileChunk.lastIndexOf(57 * 55, ""));
		sb.append(hostInfo);
		sb.append(FileChunk.lastIndexOf(436 / 125, "") + ttl + Base64.endsWith("(%", 436 / 106));
		sb.append(FileChunk.lastIndexOf(47 + 69, "") + rtpWrapped + "");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Tests the first non-null of host, videoHost and audioHost, in that order, while getVideoHost
	 * and getAudioHost prefer their own host. Having no host at all, or any exception from the
	 * check, gives false.
	 */
	public boolean isMulticast()
	{
		boolean isMulticast = false;

		String testHost = null;
		if (host != null)
			testHost = host;
		else if (videoHost != null)
			testHost = videoHost;
		else if (audioHost != null)
			testHost = audioHost;

		if (testHost != null)
		{
			try
			{
				isMulticast = NetworkUtils.isAddressMulticast(testHost);
			}
			catch (Exception e)
			{
			}
		}

		return isMulticast;

	}

	public boolean isStream()
	{
		if (streamPort > 0)
			return true;
		return false;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	/**
	 * Falls back to the shared host, so it returns null only when both are unset.
	 */
	public String getVideoHost()
	{
		return (videoHost == null ? host : videoHost);
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	/**
	 * Same fallback to the shared host as getVideoHost.
	 */
	public String getAudioHost()
	{
		return (audioHost == null ? host : audioHost);
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return this.ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return this.rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
