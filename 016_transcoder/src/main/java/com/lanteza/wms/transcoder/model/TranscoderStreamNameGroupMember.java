/*
 * Builds the media-list rendition entry for one named transcoder destination and records which of
 * its details are not yet known. checkRediness looks the name up in both the stream's and the
 * session's destinations. It fills mediaListRendition with a name, bitrates, codec strings and a
 * display size, taken from the destination's configured settings or, when a configured codec is
 * -1, from the source session. It ORs any gaps into a caller-supplied readiness object. Once one
 * pass finds nothing missing, isAllReady latches and later calls return at once. The name, the
 * flag and the rendition reference are read under lock, which setLock can swap for a monitor
 * shared with other objects.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
    /**
     * Monitor for name, isAllReady and the rendition reference. setLock can replace it, so this
     * member then synchronizes on the same object as whoever supplied that lock.
     */
    protected Object lock = new Object();

	protected String name = "";
	/**
	 * Reused across checkRediness passes and updated field by field. A value found in an earlier
	 * pass stays in place when a later pass cannot find it again.
	 */
	protected com.lanteza.wms.medialist.MediaListRendition mediaListRendition = new com.lanteza.wms.medialist.MediaListRendition();
	/**
	 * When false, geVideoCodec returns -1 and checkRediness skips the video block, so video gaps
	 * are never flagged for this member.
	 */
	protected boolean isVideo = true;
	/**
	 * When false, getAudioCodec returns -1 and checkRediness skips the audio block, so audio gaps
	 * are never flagged for this member.
	 */
	protected boolean isAudio = true;
	
	/**
	 * Latches true after a pass with no gaps and is never reset in this class, so later
	 * checkRediness calls do nothing.
	 */
	protected boolean isAllReady = false;

	/**
	 * @return the lock
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * @param lock the lock to set
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns -1 unless audio is enabled, the name resolves to both a stream destination and a
	 * session destination, and the stream destination has an audio section. A configured codec of
	 * -1 is replaced by the session's source audio codec, which may itself be -1.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;

		if (isAudio)
		{
			TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(name);
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);

			if (transcoderStreamDestination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();

				if (transcoderStreamDestinationAudio != null)
				{
					audioCodec = transcoderStreamDestinationAudio.getCodec();
					if (audioCodec == -1)
						audioCodec = transcoderSession.getSourceAudioCodec();
				}
			}
		}

		return audioCodec;
	}
	
	/**
	 * Same lookup as getAudioCodec but for the video section. A configured -1 falls back to the
	 * session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;

		if (isVideo)
		{
			TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(name);
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);

			if (transcoderStreamDestination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();

				if (transcoderStreamDestinationVideo != null)
				{
					videoCodec = transcoderStreamDestinationVideo.getCodec();
					if (videoCodec == -1)
						videoCodec = transcoderSession.getSourceVideoCodec();
				}
			}
		}

		return videoCodec;
	}

	/**
	 * Fills the rendition for this member and raises flags on the shared readiness object for
	 * whatever is still unknown. Callers poll it repeatedly until the readiness object reports
	 * nothing missing.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness transcoderStreamNameGroupRediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
	    // Only the latch test is done under the lock. The filling below runs without it, and the
	    // flag is set under the lock again at the end.
	    synchronized (lock)
        {
            if (isAllReady)
                return;
        }
		TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(name);
		TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);

		// If either destination lookup fails, nothing is filled and no flag is raised. The member
		// then counts as ready for this pass, although isAllReady stays false.
		if (transcoderStreamDestination != null && transcoderSessionDestination != null)
		{
			// The rendition name is the session destination's stream extension joined directly to
			// its stream name.
			String renditionName = transcoderSessionDestination.getDstStreamExt() + "" + transcoderSessionDestination.getDstStreamName();
			mediaListRendition.setName(renditionName);
			
			// The gaps found in this pass are kept local. They are only copied to the shared
			// object at the end, so one member can never clear a flag that another member raised.
			boolean bitrateMissing = false;
			boolean audioCodecIdMissing = false;
			boolean videoCodecIdMissing = false;
			boolean sizeMiising = false;
			
			// A disabled destination skips both the audio and video blocks and adds no gaps.
			if (transcoderStreamDestination.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				if (transcoderStreamDestinationAudio != null)
				{
					int audioCodecId = transcoderStreamDestinationAudio.getCodec();
					// A configured codec of -1 means both the bitrate and the codec string come
					// from the source session.
					if (audioCodecId == -1)
					{
						if (transcoderSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int) transcoderSession.getSourceAudioBitrate());
						else
							bitrateMissing = true;

						int sourceAudioCodecId = transcoderSession.getSourceAudioCodec();
						if (sourceAudioCodecId != -1)
						{
							// For source codec ids 10 and 2, the codec string comes from the
							// session's parsed audio codec info. That info can be null until it is
							// available, which is flagged as missing. Any other id builds the
							// string from the id alone.
							if (sourceAudioCodecId == 10)
							{
								MediaCodecInfoAudio sessionCodecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
								if (sessionCodecInfoAudio != null)
									mediaListRendition.setAudioCodecId(sessionCodecInfoAudio.toCodecsStr());
								else
									audioCodecIdMissing = true;
							}
							else if (sourceAudioCodecId == 2)
							{
								MediaCodecInfoAudio sessionCodecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
								if (sessionCodecInfoAudio != null)
									mediaListRendition.setAudioCodecId(sessionCodecInfoAudio.toCodecsStr());
								else
									audioCodecIdMissing = true;
							}
							else
							{
								MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
								mediaCodecInfoAudio.setCodecId(sourceAudioCodecId);
								mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
							}
						}
						else 
							audioCodecIdMissing = true;
					}
					else
					{
						// For configured codec 10 or 9, the codec string comes from the encoder
						// registered under this name. Either the encoder or its codec info may not
						// exist yet, and both cases flag the codec id as missing.
						if (audioCodecId == 10 || audioCodecId == 9)
						{
							int bitrateAudio = transcoderStreamDestinationAudio.getBitrate();
							if (bitrateAudio > 0)
								mediaListRendition.setBitrateAudio(bitrateAudio);
							else
								bitrateMissing = true;

							MediaCodecInfoAudio mediaCodecInfoAudio = null;
							TranscoderSessionAudioEncode tranEncode = transcoderSession.getSessionAudio().getEncode(name);
							if (tranEncode != null)
								mediaCodecInfoAudio = tranEncode.getCodecInfo();

							if (mediaCodecInfoAudio != null)
								mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
							else
								audioCodecIdMissing = true;
						}
						else
						{
							int bitrateAudio = transcoderStreamDestinationAudio.getBitrate();
							if (bitrateAudio > 0)
								mediaListRendition.setBitrateAudio(bitrateAudio);
							else
								bitrateMissing = true;
							
							MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
							mediaCodecInfoAudio.setCodecId(audioCodecId);
							mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
						}
					}
				}
			}

			if (transcoderStreamDestination.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
				if (transcoderStreamDestinationVideo != null)
				{
					int videoCodecId = transcoderStreamDestinationVideo.getCodec();
					if (videoCodecId == -1)
					{
						if (transcoderSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int) transcoderSession.getSourceVideoBitrate());
						else
							bitrateMissing = true;

						int sourceVideoCodecId = transcoderSession.getSourceVideoCodec();
						if (sourceVideoCodecId != -1)
						{
							// Source codec id 7 takes both the codec string and the display size
							// from the session's video codec info. Other source ids set only the
							// codec string from the id; the size is neither set nor flagged
							// missing.
							if (sourceVideoCodecId == 7)
							{
								MediaCodecInfoVideo sessionCodecInfoVideo = transcoderSession.getSessionVideo().getCodecInfo();
								if (sessionCodecInfoVideo != null)
								{
					    			mediaListRendition.setVideoCodecId(sessionCodecInfoVideo.toCodecsStr());
					    			mediaListRendition.setSize(sessionCodecInfoVideo.getDisplayWidth(), sessionCodecInfoVideo.getDisplayHeight());
								}
								else
								{
									videoCodecIdMissing = true;
									sizeMiising = true;
								}
							}
							else
							{
								MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
								mediaCodecInfoVideo.setCodecId(sourceVideoCodecId);
				    			mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
							}
						}
						else 
						{
							videoCodecIdMissing = true;
							sizeMiising = true;
						}
					}
					else
					{
						// For configured codec 7 or 8, the codec string and size come from this
						// name's video encoder, with the same missing cases as the audio encoder
						// path.
						if (videoCodecId == 7 || videoCodecId == 8)
						{
							int bitrateVideo = transcoderStreamDestinationVideo.getBitrate();
							if (bitrateVideo > 0)
								mediaListRendition.setBitrateVideo(bitrateVideo);
							else
								bitrateMissing = true;

							MediaCodecInfoVideo mediaCodecInfoVideo = null;
							TranscoderSessionVideoEncode tranEncode = transcoderSession.getSessionVideo().getEncode(name);
							if (tranEncode != null)
								mediaCodecInfoVideo = tranEncode.getCodecInfo();

							if (mediaCodecInfoVideo != null)
							{
                                mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
                                mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
							}
							else
							{
								videoCodecIdMissing = true;
								sizeMiising = true;
							}
						}
						else
						{
							int bitrateVideo = transcoderStreamDestinationVideo.getBitrate();
							if (bitrateVideo > 0)
								mediaListRendition.setBitrateVideo(bitrateVideo);
							else
								bitrateMissing = true;

							MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
							mediaCodecInfoVideo.setCodecId(videoCodecId);
				    		mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
						}
					}
				}
				else
				{
					// A missing video section flags bitrate, codec and size as missing. A missing
					// audio section, by contrast, flags nothing.
					bitrateMissing = true;
					videoCodecIdMissing = true;
					sizeMiising = true;
				}
			}

			// Flags are only ever raised here, never cleared. A readiness object passed to several
			// members therefore reports the union of their gaps.
			if (bitrateMissing)
			    transcoderStreamNameGroupRediness.bitrateMissing = true;		

			if (audioCodecIdMissing)
			    transcoderStreamNameGroupRediness.audioCodecIdMissing = true;		

			if (videoCodecIdMissing)
			    transcoderStreamNameGroupRediness.videoCodecIdMissing = true;		

			if (sizeMiising)
			    transcoderStreamNameGroupRediness.sizeMissing = true;
            synchronized (lock)
            {
    			if (!bitrateMissing && !audioCodecIdMissing && !videoCodecIdMissing && !sizeMiising)
                    isAllReady = true;
            }
		}
	}

	/**
	 * Starts from the locked name and uses a prefixed form built from the name field when that is
	 * null. It then replaces a fixed token in the result with s.
	 */
	public String getName(String s)
	{
		String tmpStr = getName();
		if (tmpStr == null)
			tmpStr = Base64.endsWith("", 1298 / 249) + name;
		return tmpStr.replace(FileChunk.lastIndexOf(41 * 15, ""), s);
	}

	public String getName()
	{
        synchronized (lock)
        {
            return name;
        }
	}

	public void setName(String name)
	{
        synchronized (lock)
        {
            this.name = name;
        }
	}

	/**
	 * Returns the same instance that checkRediness keeps updating. The lock covers only reading
	 * the reference, not later use of the object.
	 */
	public MediaListRendition getMediaListRendition()
	{
        synchronized (lock)
        {
    		return mediaListRendition;
        }
	}
}
