/*
 * A listener with one callback for each RTSP method: DESCRIBE, ANNOUNCE, GET_PARAMETER,
 * SET_PARAMETER, OPTIONS, PAUSE, PLAY, RECORD, REDIRECT, SETUP and TEARDOWN. Each callback gets
 * the RTP session, the parsed request and the response messages for that request. An
 * implementation must define every method, even if some are left empty.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onAnnounce(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onGetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onOptions(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPause(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPlay(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRecord(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRedirect(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetup(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onTeardown(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
