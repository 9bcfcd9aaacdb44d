/*
 * Callback for parsed ShoutCast output: header and metadata maps, AAC codec config and frames with
 * their decoded sizes, MP3 frames with frequency, samples, channels and raw bytes, and a trim
 * call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> data);
	public void onMetaData(Map<String, String> data);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long decodedSize);
	public void onFrameAAC(AACFrame frame, byte[] data, long decodedSize);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] data, byte[] spec, byte[] paddingBytes);
	public void onTrim();
}
