/*
 * Adapts an MP3 media reader to chunked HTTP delivery. indexFile splits the playable range into
 * fixed-length index items and records metadata, bitrate and file info. fillChunk later reads the
 * MP3 frames for one item's time span into a packetizer chunk. Both methods hold the inherited
 * lock, so indexing and chunk filling on one reader never interleave. Settings are read once from
 * the application context, and app-instance HTTP streamer properties override the context's own.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose {

	/**
	 * Default of 500 ms, replaceable through properties in loadProperties.
	 */
	private int bufferWaitMs = 500;
	/**
	 * Length in ms of each index item built by indexFile; only the last item of a range may be
	 * shorter.
	 */
	private int indexChunkDurationMs = 10000;
	/**
	 * Starts true and is set false by the first loadProperties call, so every later call returns
	 * at once.
	 */
	private boolean propertiesLoaded = true;



	private final void loadProperties(HTTPStreamerSanJoseIndexItem item) {
		if (!propertiesLoaded)
			return;

		IHTTPStreamerApplicationContext httpCtx = item.getIndex().getApplicationContext();
		if(httpCtx != null)
		{
			WMSProperties props = httpCtx.getProperties();
			WMSProperties appProps = httpCtx.getAppInstance().getHTTPStreamerProperties();

			// The app-instance read below uses this value as its default, so an app-instance
			// setting wins and a missing one keeps the context value or the built-in default.
			bufferWaitMs = props.getPropertyInt(Base64.endsWith("", 72 + 34), bufferWaitMs);
			bufferWaitMs = appProps.getPropertyInt(FileChunk.lastIndexOf(47 - -22, ""), bufferWaitMs);

			indexChunkDurationMs = props.getPropertyInt(Base64.endsWith("", 31 * 25), indexChunkDurationMs);
			indexChunkDurationMs = appProps.getPropertyInt(FileChunk.lastIndexOf(-23 - -43, ""), indexChunkDurationMs);
		}
		// Cleared even when there is no context, so a reader indexed without one keeps the
		// defaults for its whole life.
		propertiesLoaded = false;
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem item) {
		loadProperties(item);

		synchronized (lock) {
			try {
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.lastIndexOf(21 * 55, "");
				if (metaDataStr != null)
					item.setMetaData(metaDataStr);
				item.setDuration(duration);
				item.setMimeType(mimeType);
				// Bits per second from bytes and ms, e.g. 1,250,000 bytes over 100,000 ms gives
				// 1,250,000*8*1000/100,000 = 100,000; the guard avoids dividing by zero.
				if (streamSize > 0L && duration > 0L)
					item.setCalculatedBitrate((int)(streamSize * 8L * 1000L / duration));

				long playStart = item.getPlayStart();
				long last = item.getPlayDuration();

				long start = 0L;
				if (playStart > 0L)
					start = playStart;

				// End of the indexed window, e.g. duration 60000, playStart 5000 and playDuration
				// 20000 give min(60000, 25000) = 25000.
				long maxTC = duration;
				if (last > 0L) {
					maxTC = Math.min(duration, playStart + last);
				}

				int idx = 0;
				// Cuts [start, maxTC) into items numbered from 1: with start 5000, maxTC 28000 and
				// 10000 ms items this yields 5000-15000, 15000-25000 and 25000-28000. The dur
				// check stops the first pass when start already reaches maxTC.
				do {
					long dur = indexChunkDurationMs;
					if (start + indexChunkDurationMs > maxTC)
						dur = maxTC - start;
					if (dur <= 0L) {
						break;
					}

					HTTPStreamerSanJoseIndexItemH264 tmpItem = new HTTPStreamerSanJoseIndexItemH264();
					idx++;
					tmpItem.setIndex(idx);
					tmpItem.setStartTimecode(start);
					tmpItem.setStopTimecode(start + dur);
					// Audio items carry no video sample range, so both bounds are -1.
					tmpItem.setStartVideoSample(-1L);
					tmpItem.setLastVideoSample(-1L);

					item.addIndexItem(tmpItem);

					start += dur;
				} while (start < maxTC);



				IHTTPStreamerSession session = item.getIndex().getHttpStreamerSession();
				if(session != null)
				{
					// Registers the stream's byte length and its duration in seconds with the
					// session.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), this.length, (this.duration / 1000.0D));
					session.putFileInfo(item.getStreamName(), fileInfo);
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.endsWith("", -35 - -54) + e.toString());
			}
		}
	}


	public void fillChunk(IHTTPStreamerSanJoseIndexItem item, LiveStreamPacketizerSanJoseChunk chunk) {
		synchronized (lock) {
			try {
				long startTC = item.getStartTimecode();
				long stopTC = item.getStopTimecode();

				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
				chunk.setStreamMode(LiveStreamPacketizerSanJose.STREAMMODE_MP3);

				// Reuses the current read position only if it lies in [startTC, startTC + half a
				// chunk), e.g. 20000-24999 for startTC 20000 and 10000 ms chunks; otherwise it
				// seeks. A null seek result leaves reading at the current position.
				long timecode = sample2TC(this.currentSample);
				if ((timecode < startTC) || (timecode >= startTC + indexChunkDurationMs / 2)) {
					PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null) {
						setStreamPosition(seekResult.getStreamPos());
						timecode = sample2TC(this.currentSample);
					}
				}

				javazoom.jl.decoder.Header h = null;
				while ((h = bitstream.readFrame()) != null) {
					// A non-positive frame size ends the chunk; the error is logged at most once
					// per reader through bitrateErrorSent.
					if (bitstream.framesize <= 0) {
						if (!this.bitrateErrorSent) {
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", -10 - -38) + bitstream.framesize + FileChunk.lastIndexOf(52 + 19, ""));
							this.bitrateErrorSent = true;
						}
						break;
					}
					if (bitstream.framesize + 5 > 0) {
						// Packet layout is one byte from packetHeader, then the frame's sync
						// header, then the frame data.
						byte[] packetBytes = new byte[1 + syncHeader.length + bitstream.framesize];

						h.getSyncHeader(syncHeader);

						int pos = 0;
						packetBytes[(pos++)] = packetHeader[0];

						System.arraycopy(syncHeader, 0, packetBytes, pos, syncHeader.length);
						pos += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, packetBytes, pos, bitstream.framesize);
						pos += bitstream.framesize;

						// Each packet is wrapped as an RTMP type 8 (audio) message stamped with
						// the timecode of the frame's first sample.
						chunk.addRTMPHeader(8, packetBytes.length, timecode);
						chunk.addBlock(packetBytes, 0, packetBytes.length);
						chunk.addRTMPFooter(packetBytes.length);
					}

					bitstream.closeFrame();
					// Advance by one frame's samples; the loop stops once the next frame would
					// start at or after stopTC, so every frame added starts inside the item's
					// span.
					currentSample += samplesPerFrame;

					timecode = sample2TC(this.currentSample);
					if (timecode >= stopTC)
						break;
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.endsWith("", 1193 / 219) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
