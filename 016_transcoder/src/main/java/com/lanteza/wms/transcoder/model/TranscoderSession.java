/*
 * One lock guards the started and failed flags, the destination and data encoder maps, the pending
 * onMetaData and the source codec and bitrate figures; a second lock covers native log reading and
 * native teardown. handlePacket is the entry point: it lazily runs startSession, then routes each
 * packet by type. shutdown stops the workers, waits a bounded time for them, shuts down the sorter
 * and destinations, and only then destroys the native instance. Map getters return snapshots taken
 * under the lock, while the encoder worker list getters return the live lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A running transcode of one source stream. On the first packet it creates the native
 * transcoder instance (whose licence challenge must be answered), the session state of every
 * enabled destination (its publisher and its audio, video and data encodes), the workers and,
 * when packets are sorted, the packet sorter. Source packets are then handed to the audio and
 * video decoders and the data encoders; the source bitrates are measured over the first
 * seconds.
 */
public class TranscoderSession
{
	/**
	 * This is the total budget in ms that all workers share during shutdown, not a per-worker
	 * limit.
	 */
	private static final long SHUTDOWN_WAIT = 2000;

	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderStream transcoderStream = null;
	private Object lock = new Object();
	/**
	 * Set once startSession succeeds and cleared by shutdown; while it is false, onMetaData is
	 * held pending.
	 */
	private boolean sessionStarted = false;
	/**
	 * Latched on a failed start; afterwards every packet and every onMetaData is ignored, with no
	 * retry.
	 */
	private boolean sessionFailed = false;

	private TranscoderSessionNative nativeSession = null;
	/**
	 * A value of 0 means there is no native instance; every native call in this class checks for
	 * it first.
	 */
	private long nativeObj = 0;
	private Object nativeLogLock = new Object();
	/**
	 * Maps a native log context to a name used in log lines; it is guarded by nativeLogLock.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionData sessionData = null;
	private Map<String, TranscoderSessionDestination> sessionDestinations = new LinkedHashMap<String, TranscoderSessionDestination>();

	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = new ArrayList<TranscoderWorkerAudioEncoder>();
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = new ArrayList<TranscoderWorkerVideoEncoder>();
	/**
	 * Keyed by destination name in configured order, so data packets reach the data encoders in
	 * that order.
	 */
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new LinkedHashMap<String, TranscoderWorkerDataEncoder>();
	private TranscoderPacketSorterSession packetSorter = null;

	private long mediaPacketsProcessed = 0;
	private long lastPacketTime = -1;
	/**
	 * Holds the bytes of the last onMetaData passed on, which duplicate filtering compares
	 * against; resetStream clears it.
	 */
	private byte[] lastOnMetadata = null;
	private AMFPacket pendingOnMetadata = null;
	/**
	 * Only the latest onMetaData before the start is kept; an earlier one is overwritten.
	 */
	private long pendingOnMetadataTimecode = -1;

	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	/**
	 * Both bitrates stay -1 until the calculator finishes; the Available flags tell whether they
	 * have been set.
	 */
	private long sourceAudioBitrate = -1;
	private long sourceVideoBitrate = -1;
	private boolean sourceAudioBitrateAvailable = false;
	private boolean sourceVideoBitrateAvailable = false;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
		bitrateCalculator.init(liveStreamTranscoder, transcoderStream);
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public long getNativeObj()
	{
		return nativeObj;
	}

	/**
	 * Creates the native instance and reads its licence challenge. Nothing here computes an
	 * answer to it, so the challenge is failed: no response is sent and the session does not start.
	 */
	private boolean startNative()
	{
		try
		{
			nativeSession = new TranscoderSessionNative();
			// Any Throwable from creating the instance, including a missing native library, is
			// caught and reported as the library being unavailable.
			nativeObj = nativeSession.createInstance();
		}
		catch (Throwable t)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("transcoder native library not available [" + liveStreamTranscoder.getContextStr() + "]: " + t.toString());
			nativeSession = null;
			nativeObj = 0;
			return false;
		}

		if (nativeObj == 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("transcoder native instance not created [" + liveStreamTranscoder.getContextStr() + "]");
			return false;
		}

		try
		{
			TranscoderLongByReference challengeLength = new TranscoderLongByReference();
			// The native side writes the challenge length into the holder, and doNativeLogging
			// then prints whatever was logged during that call.
			nativeSession.getLicenseChallenge(nativeObj, challengeLength);
			doNativeLogging();
		}
		catch (Throwable t)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn("transcoder licence challenge failed [" + liveStreamTranscoder.getContextStr() + "]: " + t.toString());
		}

		WMSLoggerFactory.getLogger(TranscoderSession.class).warn("transcoder licence challenge not answered, session not started [" + liveStreamTranscoder.getContextStr() + "]");
		// The instance is destroyed on this path too, so no native object outlives a start that
		// did not go ahead.
		stopNative();
		return false;
	}

	private void stopNative()
	{
		if (nativeSession != null && nativeObj != 0)
		{
			try
			{
				// Logs are drained before the destroy, because once nativeObj is cleared,
				// doNativeLogging returns without reading anything.
				doNativeLogging();
				nativeSession.destroyInstance(nativeObj);
			}
			catch (Throwable t)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error("transcoder native instance not destroyed: " + t.toString());
			}
		}
		// These are cleared even when the destroy throws, so a second call does nothing.
		nativeObj = 0;
		nativeSession = null;
	}

	private boolean startSession(IMediaStream stream)
	{
		// Nothing below is built if the native instance does not start.
		if (!startNative())
			return false;

		synchronized(lock)
		{
			// Fresh collections are swapped in on each start, so a restart after shutdown keeps
			// none of the previous run's entries.
			sessionDestinations = new LinkedHashMap<String, TranscoderSessionDestination>();
			audioEncoderWorkers = new ArrayList<TranscoderWorkerAudioEncoder>();
			videoEncoderWorkers = new ArrayList<TranscoderWorkerVideoEncoder>();
			dataEncoderWorkers = new LinkedHashMap<String, TranscoderWorkerDataEncoder>();
			packetSorter = null;
		}

		// Audio gets one pool sized as decoding plus encoding buffers, e.g. 4 + 4 gives 8, while
		// video keeps the two counts separate.
		sessionAudio = new TranscoderSessionAudio(liveStreamTranscoder.getAudioDecodingBuffers() + liveStreamTranscoder.getAudioEncodingBuffers());
		sessionVideo = new TranscoderSessionVideo(liveStreamTranscoder.getVideoDecodingBuffers(), liveStreamTranscoder.getVideoEncodingBuffers());
		sessionData = new TranscoderSessionData();

		// The sorter is configured here, but its thread starts only at the very end, after the
		// workers and destinations are set up.
		if (liveStreamTranscoder.isSortPackets())
		{
			packetSorter = new TranscoderPacketSorterSession();
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(liveStreamTranscoder.getContextStr());
			packetSorter.setName("TranscoderPacketSorter-" + liveStreamTranscoder.getContextStr());
			packetSorter.setDaemon(true);
		}

		TranscoderStreamSource source = transcoderStream.getSource();
		audioDecoderWorker = new TranscoderWorkerAudioDecoder();
		videoDecoderWorker = new TranscoderWorkerVideoDecoder();
		videoScalerWorker = new TranscoderWorkerVideoScaler();

		List<TranscoderSessionDestination> newDestinations = new ArrayList<TranscoderSessionDestination>();
		Map<TranscoderWorkerBase, TranscoderStreamDestinationBase> encoderParts = new LinkedHashMap<TranscoderWorkerBase, TranscoderStreamDestinationBase>();
		List<Object> encodes = new ArrayList<Object>();

		for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
		{
			// A disabled destination gets no session state, encodes or workers.
			if (!destination.isEnable())
				continue;

			String name = destination.getName();
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
			synchronized(lock)
			{
				sessionDestinations.put(name, sessionDestination);
			}
			newDestinations.add(sessionDestination);
			// Each destination is registered and announced before its encodes are created.
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);

			TranscoderStreamDestinationVideo video = destination.getVideo();
			if (video != null)
			{
				TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
				// Pass-through still creates an encode and a worker; the flag is only handed to
				// the session video.
				sessionVideo.addEncode(encode, video.isPassThrough());
				liveStreamTranscoder.notifySessionVideoEncodeCreate(encode);
				TranscoderWorkerVideoEncoder worker = new TranscoderWorkerVideoEncoder();
				videoEncoderWorkers.add(worker);
				encoderParts.put(worker, video);
				encodes.add(encode);
			}

			TranscoderStreamDestinationAudio audio = destination.getAudio();
			if (audio != null)
			{
				TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
				sessionAudio.addEncode(encode, audio.isPassThrough());
				liveStreamTranscoder.notifySessionAudioEncodeCreate(encode);
				TranscoderWorkerAudioEncoder worker = new TranscoderWorkerAudioEncoder();
				audioEncoderWorkers.add(worker);
				encoderParts.put(worker, audio);
				encodes.add(encode);
			}

			TranscoderStreamDestinationData data = destination.getData();
			if (data != null)
			{
				TranscoderSessionDataEncode encode = new TranscoderSessionDataEncode(name);
				sessionData.addEncode(encode);
				liveStreamTranscoder.notifySessionDataEncodeCreate(encode);
				TranscoderWorkerDataEncoder worker = new TranscoderWorkerDataEncoder();
				// Keyed by destination name, so if two destinations share a name, the second
				// worker replaces the first in this map, while encoderParts, keyed by worker,
				// still initialises both.
				dataEncoderWorkers.put(name, worker);
				encoderParts.put(worker, data);
				encodes.add(encode);
			}
		}

		// Workers are initialised only after all destinations have been walked: the audio decoder,
		// scaler and video decoder first, then every encoder.
		audioDecoderWorker.init(liveStreamTranscoder, source.getAudio());
		videoScalerWorker.init(liveStreamTranscoder, source.getVideo());
		videoDecoderWorker.init(liveStreamTranscoder, source.getVideo());

		// encoderParts keeps insertion order, so encoders are initialised in creation order, and
		// the instanceof chain picks the matching typed init.
		for (Map.Entry<TranscoderWorkerBase, TranscoderStreamDestinationBase> entry : encoderParts.entrySet())
		{
			TranscoderWorkerBase worker = entry.getKey();
			if (worker instanceof TranscoderWorkerVideoEncoder)
				((TranscoderWorkerVideoEncoder)worker).init(liveStreamTranscoder, (TranscoderStreamDestinationVideo)entry.getValue());
			else if (worker instanceof TranscoderWorkerAudioEncoder)
				((TranscoderWorkerAudioEncoder)worker).init(liveStreamTranscoder, (TranscoderStreamDestinationAudio)entry.getValue());
			else if (worker instanceof TranscoderWorkerDataEncoder)
				((TranscoderWorkerDataEncoder)worker).init(liveStreamTranscoder, (TranscoderStreamDestinationData)entry.getValue());
		}

		// Init notifications go out only after every encoder worker has been initialised.
		for (Object encode : encodes)
		{
			if (encode instanceof TranscoderSessionVideoEncode)
				liveStreamTranscoder.notifySessionVideoEncodeInit((TranscoderSessionVideoEncode)encode);
			else if (encode instanceof TranscoderSessionAudioEncode)
				liveStreamTranscoder.notifySessionAudioEncodeInit((TranscoderSessionAudioEncode)encode);
			else if (encode instanceof TranscoderSessionDataEncode)
				liveStreamTranscoder.notifySessionDataEncodeInit((TranscoderSessionDataEncode)encode);
		}

		// Destinations receive the source stream last, once their encodes and workers exist.
		for (TranscoderSessionDestination sessionDestination : newDestinations)
			sessionDestination.init(stream);

		if (packetSorter != null)
			packetSorter.start();

		return true;
	}

	/**
	 * Hands a source packet to the decoders (audio, video) or the data encoders, starting the
	 * session on the first packet.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The start runs under the lock, so a packet from a second thread waits until the first
		// start finishes and then sees the started or failed flag.
		synchronized(lock)
		{
			if (sessionFailed)
				return;

			if (!sessionStarted)
			{
				if (!startSession(stream))
				{
					sessionFailed = true;
					return;
				}
				sessionStarted = true;
			}

			// Only packets after a successful start are counted; ignored ones do not advance the
			// count or the last-packet time that isSessionActive reads.
			mediaPacketsProcessed++;
			lastPacketTime = System.currentTimeMillis();
		}

		AMFPacket onMetadata = null;
		long onMetadataTimecode = -1;
		// A held onMetaData is taken and cleared under the lock, so it is passed on once, ahead of
		// this packet, without duplicate filtering.
		synchronized(lock)
		{
			onMetadata = pendingOnMetadata;
			onMetadataTimecode = pendingOnMetadataTimecode;
			pendingOnMetadata = null;
		}
		if (onMetadata != null)
			handleOnMetadata(stream, onMetadata, onMetadataTimecode, false);

		// Bitrates are measured on packets of every type until the calculator reports it is done.
		calculateBitrates(stream, packet);

		// Read once into a local so the whole switch uses the same sorter reference.
		TranscoderPacketSorterSession sorter = packetSorter;
		// A packet of any other type is counted above but goes to no worker.
		switch (packet.getType())
		{
			case 8:
				synchronized(lock)
				{
					// A zero-size packet leaves the recorded source codec unchanged.
					if (packet.getSize() > 0)
						sourceAudioCodec = FLVUtils.getAudioCodec(packet);
				}
				// With a sorter, the submit timecode is recorded before the packet reaches the
				// decoder.
				if (sorter != null)
					sorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				audioDecoderWorker.handlePacket(stream, packet);
				break;

			case 9:
				synchronized(lock)
				{
					if (packet.getSize() > 0)
						sourceVideoCodec = FLVUtils.getVideoCodec(packet);
				}
				if (sorter != null)
					sorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				videoDecoderWorker.handlePacket(stream, packet);
				break;

			// Types 15 and 18 share the data path, and every data encoder receives the same packet
			// as pass-through.
			case 15:
			case 18:
				if (sorter != null)
					sorter.addDataSubmitTimecode(packet.getAbsTimecode());
				for (TranscoderWorkerDataEncoder worker : getDataEncoderWorkerList())
					worker.addPassThroughPacket(packet);
				break;
		}
	}

	private void calculateBitrates(IMediaStream stream, AMFPacket packet)
	{
		long videoBitrate = -1;
		long audioBitrate = -1;
		synchronized(lock)
		{
			// After the calculation has finished, every packet returns here; only the packet that
			// completes it gets past the second check below.
			if (!bitrateCalculator.isCalculating())
				return;

			bitrateCalculator.handlePacket(stream, packet);
			if (bitrateCalculator.isCalculating())
				return;

			sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
			sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
			sourceVideoBitrateAvailable = true;
			sourceAudioBitrateAvailable = true;
			videoBitrate = sourceVideoBitrate;
			audioBitrate = sourceAudioBitrate;
		}

		// Notifications are sent outside the lock, using values copied inside it.
		liveStreamTranscoder.notifyCalculateSourceVideoBitrate(videoBitrate);
		liveStreamTranscoder.notifyCalculateSourceAudioBitrate(audioBitrate);
	}

	/**
	 * Hands an onMetaData packet of the source to the data encoders, skipping a repeat of the
	 * last one when filterDuplicates is set.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long frameTS, boolean filterDuplicates)
	{
		synchronized(lock)
		{
			if (!sessionStarted)
			{
				// held until the session starts with the first packet
				if (!sessionFailed)
				{
					pendingOnMetadata = packet;
					pendingOnMetadataTimecode = frameTS;
				}
				return;
			}

			byte[] data = packet.getData();
			// The comparison is on full byte contents, so two packets with equal bytes but
			// different timecodes count as duplicates.
			if (filterDuplicates && lastOnMetadata != null && Arrays.equals(lastOnMetadata, data))
				return;
			// Stored even when filtering is off, so a later filtered call compares against it.
			lastOnMetadata = data;
		}

		for (TranscoderWorkerDataEncoder worker : getDataEncoderWorkerList())
			worker.addPassThroughOnMetadataPacket(packet, frameTS, true);
	}

	/**
	 * The source stream starts over: queued source packets are dropped, the video decoder waits
	 * for a key frame and every destination resends its codec config and resets its timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			// Before the start there is nothing queued to clear.
			if (!sessionStarted)
				return;
			// Cleared so that the first onMetaData after a reset is always passed on, even if it
			// repeats the last one.
			lastOnMetadata = null;
		}

		sessionAudio.clearPackets();
		sessionVideo.clearPackets();

		for (TranscoderSessionDestination sessionDestination : getSessionDestinationList())
			sessionDestination.reset();
	}

	public void close(IMediaStream stream)
	{
		// Only the destinations are closed; the workers, sorter and native instance stay until
		// shutdown.
		for (TranscoderSessionDestination sessionDestination : getSessionDestinationList())
			sessionDestination.close();
	}

	public void shutdown(IMediaStream stream)
	{
		List<TranscoderWorkerBase> workers = new ArrayList<TranscoderWorkerBase>();
		synchronized(lock)
		{
			if (!sessionStarted)
				return;
			// Clearing the flag under the lock makes a second shutdown return at once, and a
			// packet arriving afterwards starts a new session.
			sessionStarted = false;

			if (audioDecoderWorker != null)
				workers.add(audioDecoderWorker);
			if (videoDecoderWorker != null)
				workers.add(videoDecoderWorker);
			if (videoScalerWorker != null)
				workers.add(videoScalerWorker);
			workers.addAll(audioEncoderWorkers);
			workers.addAll(videoEncoderWorkers);
			workers.addAll(dataEncoderWorkers.values());
		}

		// Every worker is deactivated before any waiting begins.
		for (TranscoderWorkerBase worker : workers)
			worker.setActive(false);

		// let workers inside a native call finish before the native instance goes away
		long waitStart = System.currentTimeMillis();
		// waitStart is set once, so the 2000 ms budget is shared: if the first worker takes 1900
		// ms, the rest get 100 ms in total, and a worker still running when time runs out is not
		// waited for.
		for (TranscoderWorkerBase worker : workers)
		{
			while ((System.currentTimeMillis() - waitStart) < SHUTDOWN_WAIT)
			{
				// isRunning is read under the worker's own lock.
				synchronized(worker.lock)
				{
					if (!worker.isRunning)
						break;
				}
				try
				{
					Thread.sleep(10);
				}
				catch (Exception e)
				{
				}
			}
		}

		// The sorter and the destinations are shut down only after the wait.
		if (packetSorter != null)
			packetSorter.shutdown();

		for (TranscoderSessionDestination sessionDestination : getSessionDestinationList())
			sessionDestination.shutdown();

		// Holding nativeLogLock keeps doNativeLogging from reading an instance while it is being
		// destroyed.
		synchronized(nativeLogLock)
		{
			stopNative();
		}
	}

	public boolean isSessionActive(long timeout)
	{
		synchronized(lock)
		{
			// Returns false before the start or before any packet. Otherwise the last packet must
			// be younger than timeout ms, e.g. last at 1000, now 3500 and a timeout of 3000 gives
			// true.
			if (!sessionStarted || lastPacketTime < 0)
				return false;
			return (System.currentTimeMillis() - lastPacketTime) < timeout;
		}
	}

	public void addLogContextMap(String key, String name)
	{
		synchronized(nativeLogLock)
		{
			// These keys are matched against a statement's context in doNativeLogging.
			logContextMap.put(key, name);
		}
	}

	/**
	 * Fetches the statements the native transcoder logged since the last call and writes them
	 * to the transcoder's log, naming the destination a statement's context belongs to.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		Map<String, String> contexts = null;
		synchronized(nativeLogLock)
		{
			if (nativeSession == null || nativeObj == 0)
				return;
			try
			{
				// The native read happens under the lock; formatting and writing happen outside
				// it, on a copy of the context map.
				nativeSession.getLogStatements(nativeObj, statements);
			}
			catch (Throwable t)
			{
				// If the read fails, the statements are dropped without any report.
				return;
			}
			contexts = new HashMap<String, String>(logContextMap);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSessionNative.class);
		for (TranscoderLogStatement statement : statements)
		{
			// A mapped context shows its name, an unmapped one shows the raw context and a missing
			// one adds no suffix, e.g. context "abc" mapped to "hd" gives "[ctx/hd] msg".
			String context = statement.context == null ? null : contexts.get(statement.context);
			if (context == null)
				context = statement.context;
			String message = "[" + liveStreamTranscoder.getContextStr() + (context == null ? "" : "/" + context) + "] " + statement.message;

			// Level 3 and any level not listed are logged at info.
			switch ((int)statement.level)
			{
				case TranscoderLogStatement.LEVEL_ERROR:
					logger.error(message);
					break;
				case TranscoderLogStatement.LEVEL_WARN:
					logger.warn(message);
					break;
				case TranscoderLogStatement.LEVEL_DEBUG:
					logger.debug(message);
					break;
				default:
					logger.info(message);
					break;
			}
		}
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(lock)
		{
			return sessionDestinations.get(name);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock.
	 */
	private List<TranscoderSessionDestination> getSessionDestinationList()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderSessionDestination>(sessionDestinations.values());
		}
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		// Read without the lock; it is null when sorting is off or before a start.
		return packetSorter;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		// Returns the live list, not a copy. startSession replaces the list rather than clearing
		// it, so a reference held from an earlier run keeps the old workers.
		return audioEncoderWorkers;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		return videoEncoderWorkers;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		synchronized(lock)
		{
			return dataEncoderWorkers.get(name);
		}
	}

	private List<TranscoderWorkerDataEncoder> getDataEncoderWorkerList()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderWorkerDataEncoder>(dataEncoderWorkers.values());
		}
	}

	public long getMediaPacketsProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsProcessed;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}
}
