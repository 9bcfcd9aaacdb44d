/*
 * Connects DVR stream stores to HTTP streaming. It picks a stream version, checks whether a
 * playlist is ready, computes bitrate, builds playlist requests from query parameters, and gives
 * the playlist alignment of a session. It also holds debug and multi-bitrate debug flags.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String requestVersion);
	/**
	 * Each readiness check and request builder comes in two overloads: one for a single store and
	 * one for a list of stores, named aligned stores in getDvrPlaylistRequest.
	 */
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request);
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStores, DvrPlaylistRequest request);
	/**
	 * Takes the muxed store type and a wallclock value along with the store.
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int muxedStoreType, long wallclock);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpApplicationContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryParameters);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpApplicationContext, List<IDvrStreamStore> alignedStores, Map<String, String> queryParameters);
	public DvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
	public boolean isDebug();
	public void setDebug(boolean debug);
	public boolean isMbrDebug();
	public void setMbrDebug(boolean debug);
}
