/*
 * Keeps per-client play state behind one lock. For live play, that is the last packet sequence
 * handled, the target sequences and whether video has started. For file play, it is a cursor into
 * the media reader, the packets read but not yet sent, and the clock that paces them. play picks
 * the live or the file path; each path sends packets through the track packetizers and then
 * flushes the tracks that received data.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a stream to an RTSP/RTP client: it hands the audio and video packets to the RTP
 * packetizers of the RTP stream's audio and video tracks.
 *
 * A live stream is read from the published stream of the RTP stream's name, from the
 * packets announced in the RTP-Info of the play (the target packet sequences) or else from
 * the last video key frame; video starts at a key frame.
 *
 * A file (video on demand) is read from the RTP stream's media reader in real time: at each
 * call the packets up to the VOD start timecode plus the time played since the throttling
 * was reset (plus a read-ahead buffer time) are sent, up to the VOD play length if set.
 */
public class RTPPlayer
{
	/**
	 * Milliseconds of file packets sent ahead of the real-time position.
	 */
	public static final int DEFAULT_VODBUFFERTIME = 1000;

	protected IMediaStreamPlay player = null;
	protected Object lock = new Object();

	// live
	protected long lastSeq = -1;
	/**
	 * -1 means the play request gave no target. Otherwise, live packets of that kind with a lower
	 * sequence are skipped.
	 */
	protected long targetAudioPacketSeq = -1;
	protected long targetVideoPacketSeq = -1;
	protected boolean videoStarted = false;

	// video on demand
	protected PlaylistCursor cursor = new PlaylistCursor();
	/**
	 * Filled by the media reader across calls; reset keeps them.
	 */
	protected long[] readCounters = new long[8];
	protected List<AMFPacket> vodPending = new ArrayList<AMFPacket>();
	protected long vodReadTC = -1;
	protected boolean vodEnded = false;
	protected long vodBaseTC = -1;
	/**
	 * -1 means the clock is not running; the first file play then starts it at the VOD start
	 * timecode.
	 */
	protected long vodBaseTime = -1;
	protected int vodBufferTime = DEFAULT_VODBUFFERTIME;

	public RTPPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * A null lock is ignored, so the player always has an object to synchronize on.
	 */
	public void setLock(Object lock)
	{
		if (lock != null)
			this.lock = lock;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetAudioPacketSeq = seq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetVideoPacketSeq = seq;
		}
	}

	/**
	 * Clears both the live and the file state and starts a fresh cursor. The next file play
	 * restarts the clock at the VOD start timecode.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
			targetAudioPacketSeq = -1;
			targetVideoPacketSeq = -1;
			videoStarted = false;
			vodPending.clear();
			vodReadTC = -1;
			vodEnded = false;
			vodBaseTC = -1;
			vodBaseTime = -1;
			cursor = new PlaylistCursor();
		}
	}

	protected RTPStream getRTPStream()
	{
		IMediaStream parent = player.getParent();
		return (parent == null) ? null : parent.getRTPStream();
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(true);
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(false);
	}

	/**
	 * Returns 1 when there is no RTP stream, no track of that kind, or no packetizer.
	 */
	private final int getNextSequence(boolean isVideo)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 1;
		RTPTrack track = isVideo ? rtpStream.getVideoTrack() : rtpStream.getAudioTrack();
		if (track == null || track.getRTPPacketizer() == null)
			return 1;
		return track.getRTPPacketizer().getNextSequence();
	}

	/**
	 * Starts the real time clock of a file play at the given timecode.
	 */
	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodBaseTC = timecode;
			vodBaseTime = System.currentTimeMillis();
		}
	}

	/**
	 * Reads the packets of the first duration milliseconds of a file play (from the VOD
	 * start timecode) ahead, without sending them, and returns the packets read so far.
	 */
	public List peekVODPackets(RTPStream rtpStream, long duration)
	{
		synchronized(lock)
		{
			IMediaReader reader = rtpStream.getMediaReader();
			if (reader != null && reader.isOpen())
				readVOD(rtpStream, reader, rtpStream.getVODStartTimeTC()+duration);
			return new ArrayList<AMFPacket>(vodPending);
		}
	}

	/**
	 * Returns 0 without an RTP stream. An exception from either path is logged, and the call then
	 * reports 0 written.
	 */
	public int play(OutputStream out, long[] playInfo)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 0;

		int written = 0;
		try
		{
			synchronized(lock)
			{
				if (rtpStream.isLive())
					written = playLive(out, rtpStream);
				else
					written = playVOD(out, rtpStream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play: "+e.toString());
		}

		if (playInfo != null && playInfo.length > 0)
			playInfo[0] += written;
		return written;
	}

	private final int playLive(OutputStream out, RTPStream rtpStream)
	{
		IMediaStream parent = player.getParent();
		IMediaStream source = parent.getStreams().getStream(rtpStream.getStreamName());
		if (source == null)
			return 0;

		List<AMFPacket> packets = source.getPlayPackets();
		if (packets == null || packets.size() == 0)
			return 0;

		// The start sequence is chosen once per reset: the lower of the two targets, else the last
		// video key frame, else the newest packet. An audio target of 120 and a video target of
		// 115 give 115, so lastSeq becomes 114.
		if (lastSeq < 0)
		{
			long startSeq = -1;
			if (targetAudioPacketSeq >= 0)
				startSeq = targetAudioPacketSeq;
			if (targetVideoPacketSeq >= 0 && (startSeq < 0 || targetVideoPacketSeq < startSeq))
				startSeq = targetVideoPacketSeq;
			if (startSeq < 0)
			{
				AMFPacket keyFrame = source.getLastKeyFrame();
				startSeq = (keyFrame != null) ? keyFrame.getSeq() : packets.get(packets.size()-1).getSeq();
			}
			lastSeq = startSeq - 1;
		}

		int written = 0;
		boolean sentAudio = false;
		boolean sentVideo = false;
		for(AMFPacket packet : packets)
		{
			long seq = packet.getSeq();
			// lastSeq moves past every newer packet, whether sent or skipped, so skipped packets
			// are never retried on a later call.
			if (seq <= lastSeq)
				continue;
			lastSeq = seq;

			int type = packet.getType();
			// Type 8 goes to the audio track and type 9 to the video track; other types are passed
			// over.
			if (type == 8)
			{
				if (targetAudioPacketSeq >= 0 && seq < targetAudioPacketSeq)
					continue;
				int len = sendPacket(out, source, rtpStream.getAudioTrack(), packet);
				if (len > 0)
					sentAudio = true;
				written += len;
			}
			else if (type == 9)
			{
				if (targetVideoPacketSeq >= 0 && seq < targetVideoPacketSeq)
					continue;
				// Video stays off until the first key frame, since the frames after it depend on
				// it.
				if (!videoStarted)
				{
					if (!FLVUtils.isVideoKeyFrame(packet))
						continue;
					videoStarted = true;
				}
				int len = sendPacket(out, source, rtpStream.getVideoTrack(), packet);
				if (len > 0)
					sentVideo = true;
				written += len;
			}
		}

		// Flushing only the tracks that received data sends whatever their packetizers still hold
		// for this call.
		if (sentAudio)
			written += flushTrack(out, parent, rtpStream.getAudioTrack());
		if (sentVideo)
			written += flushTrack(out, parent, rtpStream.getVideoTrack());
		return written;
	}

	private final void readVOD(RTPStream rtpStream, IMediaReader reader, long toTC)
	{
		// Reads are capped at the VOD play length when one is set. With a play length of 30000 and
		// a request up to 31000, the target becomes 30000.
		long playLen = rtpStream.getVODPlayLen();
		if (playLen > 0 && toTC > playLen)
			toTC = playLen;

		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		// Loops until the target timecode is reached, the file ends, or a read returns no packets.
		while(!vodEnded && vodReadTC < toTC)
		{
			List<AMFPacket> readPackets = new ArrayList<AMFPacket>();
			writeControl.setMaxTC(toTC);
			writeResults.setHitEnd(false);
			reader.writePackets(readPackets, cursor, writeControl, writeResults, readCounters, null);

			for(AMFPacket packet : readPackets)
			{
				long tc = packet.getAbsTimecode();
				// A packet past the play length ends the file play, and the packets after it in
				// this batch are dropped.
				if (playLen > 0 && tc > playLen)
				{
					vodEnded = true;
					break;
				}
				vodPending.add(packet);
				if (tc > vodReadTC)
					vodReadTC = tc;
			}

			if (writeResults.isHitEnd())
				vodEnded = true;
			// An empty read stops the loop without ending the play, so the next call tries again.
			if (readPackets.size() == 0)
				break;
		}
	}

	private final int playVOD(OutputStream out, RTPStream rtpStream)
	{
		IMediaReader reader = rtpStream.getMediaReader();
		if (reader == null || !reader.isOpen())
			return 0;

		if (vodBaseTime < 0)
		{
			vodBaseTC = rtpStream.getVODStartTimeTC();
			vodBaseTime = System.currentTimeMillis();
		}

		// Example: a clock started at timecode 5000 two seconds ago gives playTC 7000. The file is
		// then read up to 8000 with the default buffer, and pending packets up to 8000 are sent.
		long playTC = vodBaseTC + (System.currentTimeMillis() - vodBaseTime);
		readVOD(rtpStream, reader, playTC + vodBufferTime);

		IMediaStream parent = player.getParent();
		int written = 0;
		boolean sentAudio = false;
		boolean sentVideo = false;
		while(vodPending.size() > 0)
		{
			AMFPacket packet = vodPending.get(0);
			long tc = packet.getAbsTimecode();
			if (tc > playTC + vodBufferTime)
				break;
			vodPending.remove(0);

			int type = packet.getType();
			int len = 0;
			if (type == 8)
			{
				len = sendPacket(out, parent, rtpStream.getAudioTrack(), packet);
				if (len > 0)
					sentAudio = true;
			}
			else if (type == 9)
			{
				len = sendPacket(out, parent, rtpStream.getVideoTrack(), packet);
				if (len > 0)
					sentVideo = true;
			}
			written += len;
			// Records the timecode of every packet taken from the list, whether it was sent or
			// not.
			rtpStream.setVODLastTimeTC(tc);
		}

		if (sentAudio)
			written += flushTrack(out, parent, rtpStream.getAudioTrack());
		if (sentVideo)
			written += flushTrack(out, parent, rtpStream.getVideoTrack());
		return written;
	}

	private final int sendPacket(OutputStream out, IMediaStream stream, RTPTrack track, AMFPacket packet)
	{
		// A packet with no track or no payload counts as 0 bytes.
		if (track == null || packet.getSize() <= 0)
			return 0;
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		return packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
	}

	private final int flushTrack(OutputStream out, IMediaStream stream, RTPTrack track)
	{
		if (track == null)
			return 0;
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		return packetizer.flushPackets(out, stream, track);
	}
}
