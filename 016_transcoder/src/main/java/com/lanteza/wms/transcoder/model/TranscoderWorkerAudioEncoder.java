/*
 * Queues decoded audio frames, unchanged pass-through packets and sorter-released packets for one
 * transcoder destination, then drains them in run on a worker thread. For a decoded frame, run
 * passes its frame index to the native encoder and collects the encoded packets. When the session
 * asks for it, the first packets trigger codec config for Vorbis or AAC. Each packet then gets an
 * FLV audio tag prefix and goes either to the session packet sorter or straight to the destination
 * publisher. Call order matters: init, then setupEncoder (which gets the native handle), then
 * initializeEncoder (which uses that handle and sets the sampleRate every timecode conversion
 * divides by).
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Stays -1 until setupEncoder gets a handle from audioEncoderAdd; every native encoder call
	 * passes it.
	 */
	private long encoderHandle = -1;
	/**
	 * Mixed work items, appended by the add methods and removed from the front by run, always
	 * under lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;
	private boolean disable = false;
	private int codec = -1;
	/**
	 * Header blob built by initializeEncoder, later attached as Vorbis codec config.
	 */
	private byte[] audioConfig = null;

	private int channels = 0;
	/**
	 * Divisor in every timecode conversion; remains 0 until initializeEncoder runs.
	 */
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode encode = null;

	/**
	 * Cleared by the first pass-through packet that is not codec config, so the MP3 layer check
	 * runs once.
	 */
	private boolean firstPassThroughPending = true;

	public TranscoderWorkerAudioEncoder()
	{

	}

	/**
	 * Resolves the session audio state, destination and encode entry by destination name, and
	 * adopts the session audio lock as this worker's lock. That makes queue access and encode
	 * updates here serialize with any other code holding the same lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);

		this.destinationName = streamDestination.getDestination().getName();

		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		lock = sessionAudio.getLock();

		passThrough = streamDestination.isPassThrough();
		disable = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestination.getCodec();
		this.encode = sessionAudio.getEncode(this.destinationName);
	}

	/**
	 * Stores channels and sample rate first, since the send methods need them even without an
	 * encoder. It then configures the native encoder in a fixed order: sample rate, channels,
	 * quality 1.0, bitrate, initialize. It stops at the first nonzero status with a warning. Only
	 * after a full success are the encoder headers packed into audioConfig and published on the
	 * encode entry.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long r = 0;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;

			// setupEncoder creates no native encoder for these destinations, so only the fields
			// above are set.
			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

			long status = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 393 / 84) + destinationName + Base64.endsWith("", 100 + 94) + status);
			}
			else
			{
				status = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(93 + 25, "") + destinationName + Base64.endsWith("", 59 * 57) + status);
				}
				else
				{

					status = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
					doNativeLogging();
					if (status != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(97 - 15, "") + destinationName + Base64.endsWith("", 11 * 15) + status);
					}
					else
					{
						status = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
						doNativeLogging();
						if (status != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(25 * 49, "") + destinationName + Base64.endsWith("", 28 - 25) + status);
						}
						else
						{
							status = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
							doNativeLogging();
							if (status != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(29 * 5, "") + destinationName + Base64.endsWith("", 30 - -45) + status);
							}
							else
							{
								List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
								nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headers);
								doNativeLogging();
								// Sums the header lengths; when headerSize is zero, no private
								// data is built or stored.
								int headerSize = 0;
								int headerCount = 0;
								for (TranscoderPacket header : headers)
								{
									headerSize += header.len;
									headerCount++;
								}

								if (headerSize > 0)
								{
									// private data: marker byte, sizes of the first two headers, then all header bytes
									audioConfig = new byte[headerSize + 3];

									int offset = 3;
									for (TranscoderPacket header : headers)
									{
										System.arraycopy(header.buffer, 0, audioConfig, offset, (int)header.len);
										offset += header.len;
									}

									// Each size byte keeps only the low 8 bits. For example,
									// headers of 30 and 3000 bytes give a 3033-byte array with
									// byte 1 = 30 and byte 2 = 3000 & 0xff = 184. The layout needs
									// at least two header packets.
									audioConfig[0] = 0x02;
									audioConfig[1] = (byte)(headers.get(0).len & 0x000000ff);
									audioConfig[2] = (byte)(headers.get(1).len & 0x000000ff);

									// The encode entry is looked up again by name under the lock
									// and skipped if absent.
									synchronized (lock)
									{
										TranscoderSessionAudioEncode encode = sessionAudio.getEncode(destinationName);
										if (encode != null)
										{
											encode.setAudioPrivateData(audioConfig);
											encode.setEncoderAudioInfo(channels, sampleRate);
										}
									}
								}

							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception in the sequence only logs; channels and sampleRate stay set.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 21 * 7) + destinationName + FileChunk.lastIndexOf(31 * 23, "") + r);
		}
	}

	/**
	 * Adds a native encoder for the destination codec unless the destination is pass-through or
	 * disabled. On success it stores the handle and registers it in the session log context under
	 * the destination name. Whether or not the encoder was created, the encode entry is then
	 * marked set up and the transcoder is notified.
	 */
	public void setupEncoder()
	{
		long r = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference encoderHandleByRef = new TranscoderLongByReference();
				r = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, encoderHandleByRef);
				if (r != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 27 + 49) + r);
				}
				else
				{
					encoderHandle = encoderHandleByRef.value;
					transcodingSession.addLogContextMap(FileChunk.lastIndexOf(55 - 60, "") + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(17 - -64, "") + destinationName + Base64.endsWith("", 17 - 13) + r);
		}

		encode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(encode);
	}

	/**
	 * Builds one info line with the destination and bitrate. When codec info exists, it adds the
	 * codec name, profile, sample rate and channels. For codec ids 10 and 2 the object type is
	 * shown as an AAC profile name; other ids print the raw number.
	 */
	final private void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = encode.getCodecInfo();

		StringBuffer message = new StringBuffer();

		message.append(FileChunk.lastIndexOf(63 * 25, "") + destinationName + FileChunk.lastIndexOf(-4 - -32, ""));
		message.append(Base64.endsWith("", 551 / 98) + streamDestination.getBitrate() + Base64.endsWith("", 386 / 116));
		if (codecInfo != null)
		{
			message.append(FileChunk.lastIndexOf(67 + 74, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + FileChunk.lastIndexOf(867 / 156, ""));
			message.append(Base64.endsWith("", 756 / 137) + ((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : (codecInfo.getAudioObjectType() + "")) + Base64.endsWith("", -45 - 56));
			message.append(FileChunk.lastIndexOf(11 * 39, "") + codecInfo.getAudioSampleFrequency() + Base64.endsWith("", 9 + 84));
			message.append(FileChunk.lastIndexOf(10 + 102, "") + codecInfo.getAudioChannels());
		}

		// Logs only when getAndSetLogStop returns false.
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(message.toString() + "", null, FileChunk.lastIndexOf(53 * 55, ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Each add method wraps its item in a holder, queues it under lock and calls runIfNeeded so
	 * the worker gets scheduled. run later dispatches on whichever holder field is set.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Work is reported only while the worker is active and the queue is non-empty.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			if (frameQueue.size() > 0)
				return true;
		}
		return false;
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Sends a packet unchanged. If the session has a sorter, the packet goes there, tagged with 8
	 * and the packet's absolute timecode like the encoded paths. Otherwise it goes straight to the
	 * publisher under the destination lock. The result is true once handed off, even when no
	 * publisher exists.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{

			TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
			if (sorter != null)
			{
				TranscoderPacketSorterHolder sorterPacket = new TranscoderPacketSorterHolder(this, 8, packet.getAbsTimecode());
				sorterPacket.addFragment(packet.getData(), 0, packet.getSize());
				sorter.addAudioPacket(destinationName, sorterPacket);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}

			result = true;

			// Config packets do not clear the flag, so the layer check waits for the first real
			// audio packet.
			if (firstPassThroughPending)
			{
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					// MP3
					if (FLVUtils.getAudioCodec(packet) == 2)
					{
						int mp3Layer = FLVUtils.getAudioMP3Layer(packet);
						if (mp3Layer < 3)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 4 + 68) + destinationName + Base64.endsWith("", -6 - -62) + mp3Layer + FileChunk.lastIndexOf(9 + 126, ""));
						}
					}
					firstPassThroughPending = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 120 + 100) + destinationName + Base64.endsWith("", 5 * 51) + e.toString());
		}
		return result;
	}

	/**
	 * Called with a holder released by the sorter. It starts publisher audio data with the
	 * fragment list's size and the holder timecode, then appends each fragment's bytes in order.
	 * The result is true whenever the locked block completes, including when there is no
	 * publisher.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean result = false;
		try
		{

			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
					for (RTPPacketFragment fragment : (List<RTPPacketFragment>)(List)sorterHolder.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 47 * 45) + destinationName + Base64.endsWith("", 670 / 192) + e.toString());
		}
		return result;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	/**
	 * Without frameConfig, the 7-byte ADTS header is stripped and the two-byte FLV AAC raw tag
	 * (0xAF, then packet type 1) is prepended; a 200-byte packet becomes 2 + 193 bytes. With
	 * frameConfig, that buffer is sent as is, and the packet only has to pass the length check and
	 * supply the timecode.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] frameConfig)
	{
		boolean result = false;
		try
		{

			// frames must be larger than the 7-byte ADTS header
			if (packet.buffer == null || packet.len <= 0 || packet.len <= 7)
			{
				return result;
			}
			byte prefixBuf[] = null;
			byte buf[] = packet.buffer;
			int bufOffset = 0;
			int bufLen = 0;

			if (frameConfig != null)
			{
				buf = frameConfig;
				bufLen = buf.length;
			}
			else
			{
				bufOffset = 7;
				bufLen = (int)(packet.len - bufOffset);

				prefixBuf = new byte[2];
				prefixBuf[0] = (byte)0xAF;
				prefixBuf[1] = 1;
			}

			// convert sample-based timecode to milliseconds
			long pktTimecode = (packet.timecode * 10000 + 5) / (sampleRate * 10);

			try
			{
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null)
				{
					TranscoderPacketSorterHolder sorterPacket = new TranscoderPacketSorterHolder(this, 8, pktTimecode);
					if (prefixBuf != null)
						sorterPacket.addFragment(prefixBuf, 0, prefixBuf.length);
					sorterPacket.addFragment(buf, bufOffset, bufLen);
					sorter.addAudioPacket(destinationName, sorterPacket);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData(bufLen + (prefixBuf == null ? 0 : prefixBuf.length), pktTimecode);
							if (prefixBuf != null)
								publisher.addAudioDataInc(prefixBuf, 0, prefixBuf.length);

							publisher.addAudioDataInc(buf, bufOffset, bufLen);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Failures while handing off are logged, yet the method still reports true.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(336 / 111, "") + destinationName + Base64.endsWith("", 45 + 81) + e.toString());
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 9 + 79) + destinationName + Base64.endsWith("", -66 - -60) + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Prepends the single tag byte 0x90, whose high nibble is the codec id 9 used here for Vorbis,
	 * to the whole packet; nothing is stripped. A 100-byte packet is published as 101 bytes.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return result;

			byte prefixBuf[] = new byte[1];
			prefixBuf[0] = (byte)0x90;

			long pktTimecode = (packet.timecode * 10000 + 5) / (sampleRate * 10);

			try
			{
				TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
				if (sorter != null)
				{
					TranscoderPacketSorterHolder sorterPacket = new TranscoderPacketSorterHolder(this, 8, pktTimecode);

					sorterPacket.addFragment(prefixBuf, 0, 1);
					sorterPacket.addFragment(packet.buffer, 0, (int)packet.len);
					sorter.addAudioPacket(destinationName, sorterPacket);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData((int)(packet.len + 1), pktTimecode);
							publisher.addAudioDataInc(prefixBuf, 0, 1);
							publisher.addAudioDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 15 * 57) + destinationName + FileChunk.lastIndexOf(9 * 61, "") + e.toString());
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", -5 - -3) + destinationName + FileChunk.lastIndexOf(15 * 21, "") + e.toString());
		}
		return result;
	}

	/**
	 * Sends no bytes itself. It records Vorbis codec info, using the initializeEncoder header blob
	 * when present, on the encode entry and the destination, then notifies and logs it. The packet
	 * supplies only the timecode; run sends that same packet as a frame right after this returns
	 * true.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(9);

			codecInfo.setAudioChannels(channels);
			codecInfo.setAudioSampleFrequency(sampleRate);

			if (audioConfig != null)
				codecInfo.setCodecConfig(audioConfig);

			long pktTimecode = (packet.timecode * 10000 + 5) / (sampleRate * 10);

			encode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(pktTimecode, codecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encode, codecInfo);

			logCodecInfo();

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(29 * 11, "") + destinationName + FileChunk.lastIndexOf(84 + 102, "") + e.toString());
		}

		return result;
	}

	/**
	 * Parses the ADTS header at the start of the first encoded packet to build the two-byte AAC
	 * config. It records and announces the codec info, then publishes a 4-byte config frame (0xAF,
	 * packet type 0, two config bytes) through sendAACFrame. If no frame can be parsed, it returns
	 * false so the request stays pending.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			if (packet.buffer == null)
				return result;

			AACFrame frame = AACUtils.decodeFrame(packet.buffer, 0);
			if (frame != null)
			{
				byte aacConfig[] = new byte[2];
				AACUtils.encodeAACCodecConfig(frame, aacConfig, 0);

				MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(10);

				codecInfo.setAudioChannels(channels);
				codecInfo.setAudioSampleFrequency(sampleRate);
				codecInfo.setAudioObjectType(frame.getProfileObjectType());

				codecInfo.setCodecConfig(aacConfig);

				long pktTimecode = (packet.timecode * 10000 + 5) / (sampleRate * 10);

				encode.setCodecInfo(codecInfo);
				sessionDestination.updateEncodeCodecInfoAudio(pktTimecode, codecInfo);
				liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encode, codecInfo);

				logCodecInfo();

				byte configFrame[] = new byte[1 + aacConfig.length + 1];
				configFrame[0] = (byte)0xAF;
				configFrame[1] = 0;
				System.arraycopy(aacConfig, 0, configFrame, 2, aacConfig.length);

				sendAACFrame(packet, configFrame);

				result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(1 - 25, "") + destinationName + FileChunk.lastIndexOf(31 * 47, "") + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sets the audio codec id on the publisher's stream, only when a publisher exists.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}
	}

	/**
	 * Each call handles at most maxCycleCount + 1 items, because numRun is checked before it is
	 * incremented; with a maximum of 2, three items run. On stopping, it clears isRunning and
	 * calls runIfNeeded so remaining items get another pass. All processing happens outside the
	 * lock.
	 */
	public void run()
	{
		int numRun = 0;

		// Read once per call. Decoder frame counters are reduced modulo this total; for example,
		// total 8 and frame 19 pass index 3 to the native encoder.
		long decodedTotalFrames = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder decodeFrameHolder = null;

				synchronized (lock)
				{
					boolean doStop = false;
					if (!active || numRun > this.maxCycleCount)
						doStop = true;
					else if (frameQueue.size() > 0)
					{
						decodeFrameHolder = frameQueue.remove(0);
						numRun++;
					}
					else
					{
						doStop = true;
					}

					if (doStop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				if (decodeFrameHolder.encoderNextFrame != null)
				{
					boolean encodeFrame = true;

					if (disable)
						encodeFrame = false;

					if (encodeFrame)
					{
						try
						{
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();

							// A total of zero here throws; the inner catch logs it and the frame
							// is still marked done.
							long frameNum = decodeFrameHolder.encoderNextFrame.decoderNextFrame % decodedTotalFrames;

							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, frameNum, packetList);
							doNativeLogging();

							for (TranscoderPacket packet : packetList)
							{
								// The flag is held per destination, so config is sent ahead of the
								// first packet after each request. Codecs other than 9 and 10 just
								// clear it.
								boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if (sendPublisherCodecConfig)
								{
									setPublishCodec(codec);

									switch (codec)
									{
										case 9: // Vorbis
											if (sendVorbisCodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										case 10: // AAC
											if (sendAACCodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										default:
											sendPublisherCodecConfig = false;
											break;
									}

									sessionDestination.setSendPublisherCodecConfigAudio(sendPublisherCodecConfig);
								}

								// When config fails, that packet is not sent and the flag stays
								// set, so the next packet retries. Codecs other than 9 and 10 send
								// nothing.
								if (!sendPublisherCodecConfig)
								{
									switch (codec)
									{
										case 9:
											sendVorbisFrame(packet);
											break;
										case 10:
											sendAACFrame(packet);
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("", 1288 / 211) + destinationName + Base64.endsWith("", 46 + 115) + e.toString());
						}
					}

					// Reached for disabled destinations and after encoder exceptions too, so every
					// queued decoded frame is reported back to the decoder worker.
					audioDecoderWorker.markEncoderFrameDone(decodeFrameHolder.encoderNextFrame.decoderNextFrame);
				}

				if (decodeFrameHolder.packet != null)
				{
					sendPassThroughPacket(decodeFrameHolder.packet);
				}

				if (decodeFrameHolder.sorterHolder != null)
				{
					sendSorterHolder(decodeFrameHolder.sorterHolder);
				}

				// Runs after every item, whichever kind it was.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// The loop continues after an error, so one bad item does not end the run.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("", 88 + 16) + e.toString());
				e.printStackTrace();
			}

		}
	}

	/**
	 * Value captured in init from the destination.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
