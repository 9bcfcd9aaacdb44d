/*
 * Queues packet, metadata, reset, close and shutdown commands and runs them on the thread pool,
 * applying each command to every listed transcoder before the next one. A running flag under one
 * lock keeps at most one run active, so commands reach transcoders in the order they were added.
 * Per-transcoder state, kept by name, tracks the last codec of each track and whether a codec
 * configuration still has to go ahead of the next packet. A run stops after a fixed number of
 * commands and schedules itself again if more are waiting.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a live stream to its live stream transcoders on the virtual host's
 * handler thread pool, in arrival order and at most maxCycleCount commands per run. Before
 * the first packet of a transcoder (and after a reset or a codec change) the stream's codec
 * configuration packet is sent ahead of the first AAC audio or H.264 video packet. Close
 * and shutdown are queued behind the pending packets.
 */
public class LiveStreamTranscoderRunner implements Runnable
{
	private static final Class<LiveStreamTranscoderRunner> logClass = LiveStreamTranscoderRunner.class;

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_METADATA = 3;
	public static final int COMMAND_CLOSE = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	/**
	 * The caller's map itself: the shutdown command clears it, and the caller sees that too.
	 */
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Entries are created lazily by name in run and never removed, so state survives a close.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * A snapshot of the keys taken at set time. run visits only these names, so a transcoder added
	 * to the map later is skipped until setLiveStreamTranscoders is called again.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	/**
	 * Guarded by lock; true from scheduling a run until that run ends with an empty queue.
	 */
	private boolean running = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}

	public void handlePacket(AMFPacket packet)
	{
		addCommand(new PacketHolder(packet));
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean sendNow)
	{
		PacketHolder holder = new PacketHolder(COMMAND_METADATA);
		holder.packet = packet;
		holder.timecode = timecode;
		holder.sendNow = sendNow;
		addCommand(holder);
	}

	public void resetTimecodes()
	{
		addCommand(new PacketHolder(COMMAND_RESETSTREAM));
	}

	public void close()
	{
		addCommand(new PacketHolder(COMMAND_CLOSE));
	}

	public void shutdown()
	{
		addCommand(new PacketHolder(COMMAND_SHUTDOWN));
	}

	private final void addCommand(PacketHolder holder)
	{
		synchronized(lock)
		{
			packetQueue.add(holder);
			// Only a command reaching an idle runner schedules a run; later ones are picked up by
			// that run or by its reschedule.
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void run()
	{
		int cycleCount = 0;
		boolean done = false;
		do
		{
			PacketHolder pktHolder = null;
			try
			{
				synchronized(lock)
				{
					// With the limit of 20, commands 1 to 20 are taken and the 21st turn ends the
					// run without removing anything.
					if (++cycleCount > maxCycleCount)
						done = true;
					else if (packetQueue.size() > 0)
						pktHolder = packetQueue.remove(0);
					else
						done = true;
				}

				// A command is taken from the queue even when no transcoders are set, so it is
				// dropped.
				if (pktHolder != null && transcoders != null)
				{
					for(String name : transcoderNames)
					{
						ILiveStreamTranscoder transcoder = transcoders.get(name);
						if (transcoder == null)
							continue;

						TranscoderInfo info = transcoderInfos.get(name);
						if (info == null)
						{
							info = new TranscoderInfo();
							transcoderInfos.put(name, info);
						}

						switch(pktHolder.command)
						{
						case COMMAND_PACKET:
							handlePacket(transcoder, info, pktHolder.packet);
							break;
						case COMMAND_METADATA:
							transcoder.handleOnMetadata(stream, pktHolder.packet, pktHolder.timecode, pktHolder.sendNow);
							break;
						case COMMAND_RESETSTREAM:
							// Clearing the info first makes the next AAC or H.264 packet carry its
							// configuration again.
							info.reset();
							transcoder.resetStream(stream);
							break;
						case COMMAND_CLOSE:
							transcoder.close(stream);
							break;
						case COMMAND_SHUTDOWN:
							// The transcoder leaves the stream and the application instance is
							// told before the transcoder's own shutdown runs.
							stream.removeLiveStreamTranscoder(name);
							IApplicationInstance appInstance = stream.getStreams().getAppInstance();
							if (appInstance instanceof ApplicationInstance)
								((ApplicationInstance)appInstance).notifyLiveStreamTranscoderDestroy(transcoder, stream);
							transcoder.shutdown(stream);
							break;
						default:
							break;
						}
					}

					if (pktHolder.command == COMMAND_SHUTDOWN)
					{
						// Emptied once every transcoder has been shut down, so commands queued
						// afterwards reach none.
						transcoders.clear();
						transcoderNames.clear();
					}
				}
			}
			catch (Exception e)
			{
				// A failing command is logged and not retried. Transcoders after the failing one
				// miss that command, and the loop goes on with the next command.
				WMSLoggerFactory.getLogger(logClass).error("LiveStreamTranscoderRunner.run: "+e.toString());
			}
		}
		while(!done);

		synchronized(lock)
		{
			running = false;
			// A command added after the loop's last empty check but before this point would
			// otherwise wait with no run scheduled.
			if (packetQueue.size() > 0)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	private final void handlePacket(ILiveStreamTranscoder transcoder, TranscoderInfo info, AMFPacket packet)
	{
		int mediaType = packet.getType();
		boolean hasData = packet.getSize() > 0;

		// 8 = audio, 9 = video: a codec change restarts the transcoder on the stream
		if (hasData && (mediaType == 8 || mediaType == 9))
		{
			int codec = (mediaType == 8) ? FLVUtils.getAudioCodec(packet) : FLVUtils.getVideoCodec(packet);
			int lastCodec = (mediaType == 8) ? info.audioCodec : info.videoCodec;
			// -1 means no codec seen yet, so the first packet never counts as a change. Audio
			// codec 10 followed by 2 resets the stream and then records 2.
			if (lastCodec >= 0 && lastCodec != codec)
			{
				info.reset();
				transcoder.resetStream(stream);
			}
			if (mediaType == 8)
				info.audioCodec = codec;
			else
				info.videoCodec = codec;
		}

		AMFPacket codecConfigPacket = null;
		// The pending flag is cleared by the first packet of the track that has data, even when
		// nothing is sent. A stream that starts with its own configuration packet therefore gets
		// none injected later unless a reset or codec change sets the flag again.
		if (mediaType == 8 && info.audioConfigPending && hasData)
		{
			info.audioConfigPending = false;
			// 0x0a is the FLV AAC codec id; a packet that is itself the configuration needs none
			// in front.
			if (FLVUtils.getAudioCodec(packet) == 0x0a && !FLVUtils.isAudioCodecConfig(packet))
				codecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
		}
		else if (mediaType == 9 && info.videoConfigPending && hasData)
		{
			info.videoConfigPending = false;
			// 0x07 is the FLV AVC (H.264) codec id.
			if (FLVUtils.getVideoCodec(packet) == 0x07 && !FLVUtils.isVideoCodecConfig(packet))
				codecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
		}

		// When the stream has no configuration packet for that timecode, the media packet goes
		// alone and no later attempt is made.
		if (codecConfigPacket != null)
		{
			// A copy stamped with the media packet's timecode is sent, so the configuration
			// arrives just before it at the same time, and the stored packet keeps its own
			// timecode.
			AMFPacket configPacket = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
			configPacket.setAbsTimecode(packet.getAbsTimecode());
			configPacket.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
			transcoder.handlePacket(stream, configPacket);
		}

		transcoder.handlePacket(stream, packet);
	}

	class PacketHolder
	{
		AMFPacket packet = null;
		int command = COMMAND_PACKET;
		long timecode = 0;
		boolean sendNow = false;

		public PacketHolder(int command)
		{
			this.command = command;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}

	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int audioCodec = -1;
		int videoCodec = -1;

		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
}
