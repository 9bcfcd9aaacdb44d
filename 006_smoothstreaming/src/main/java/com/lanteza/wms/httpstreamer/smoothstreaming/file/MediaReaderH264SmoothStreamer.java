/*
 * indexEntry reads each selected track's bitrate, duration and codec setup into the entry's media
 * info. It also stores fragment start lists built by addFrag and endFrags. A fragment request
 * finds its start in that list by exact match and takes its end from the next start, the trimmed
 * end or the track end. It then reads the samples in between from the file and puts a moof and
 * mdat header, sized for them, in front. Both paths lock on the inherited lock because they share
 * the parsed container and the file's seek position.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * The MP4 reader of Smooth file streaming: indexes the video or the audio track of a file for an index
 * entry (a video fragment starts at each key frame, an audio fragment about every two seconds; times in
 * 100 ns units, trimmed to the entry's play range) and writes a fragment's boxes over the file's samples
 * as the live packetizer does (SmoothStreamingPacketHandler).
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer
{
	/**
	 * Units per second: 10,000,000 is one second.
	 */
	private static final long UNITS = 10000000L;
	/**
	 * An audio fragment starts at the first sample at least this far past the previous fragment
	 * start.
	 */
	private static final long AUDIOFRAGMENTDURATION = 2 * UNITS;

	/**
	 * Both false by default, so indexEntry serves neither track unless a setter enables it.
	 */
	private boolean smoothVideo = false;
	private boolean smoothAudio = false;
	/**
	 * Below 2, getFragment sends video as delimited NAL units with the codec configuration instead
	 * of raw sample bytes.
	 */
	private int smoothStreamingMediaMajorVersion = 2;
	private IHTTPStreamerSession httpStreamerSession = null;

	public void setSmoothVideo(boolean smoothVideo)
	{
		this.smoothVideo = smoothVideo;
	}

	public void setSmoothAudio(boolean smoothAudio)
	{
		this.smoothAudio = smoothAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		this.smoothStreamingMediaMajorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
		// the fragments are the same for every minor version
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	/**
	 * Multiplies before dividing to keep precision: 45,000 at timescale 90,000 gives 5,000,000,
	 * half a second.
	 */
	private static long toUnits(long time, long timescale)
	{
		return time * UNITS / timescale;
	}

	/**
	 * Type 9 selects the video track and any other type the audio track, each by the inherited
	 * track index; null when there is no container.
	 */
	private QTAtomtrak getTrak(int type)
	{
		if (container == null)
			return null;
		return type == 9 ? container.getMoovAtom().getVideoTrack(trackIndexVideo) : container.getMoovAtom().getAudioTrack(trackIndexAudio);
	}

	/**
	 * Average bits per second over the track: 1,000,000 bytes over a duration of 8,000 at
	 * timescale 1,000 gives 1,000,000; zero when the media duration is not positive.
	 */
	private static int getBitrate(QTAtomtrak trak, QTMediaCursor track)
	{
		long duration = trak.getMdiaAtom().getDuration();
		return duration > 0 ? (int)(track.getTotalSize() * 8 * track.getTimescale() / duration) : 0;
	}

	// a fragment starting at or before the play start replaces those before it; none starts at or after the play end
	private static void addFrag(List<SmoothStreamerIndexBaseFrag> frags, long timecode, long playStart, long playEnd)
	{
		// With a play range of 10 to 20 s and key frames every 4 s, 0, 4 and 8 s each clear the
		// list, 12 and 16 s are appended and 20 s is dropped. That leaves 8, 12 and 16, so
		// playback opens at the last key frame at or before the start; a playEnd of -1 sets no
		// bound.
		if (playEnd >= 0 && timecode >= playEnd)
			return;
		if (timecode <= playStart)
			frags.clear();
		SmoothStreamerIndexBaseFrag frag = new SmoothStreamerIndexBaseFrag();
		frag.timecode = timecode;
		frags.add(frag);
	}

	private static List<SmoothStreamerIndexBaseFrag> endFrags(List<SmoothStreamerIndexBaseFrag> frags, long playEnd)
	{
		// The last fragment gets an end only when a play duration was given; otherwise it stays -1
		// and getFragment uses the track duration.
		if (playEnd >= 0 && frags.size() > 0)
			frags.get(frags.size() - 1).endTimecode = playEnd;
		return frags;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		synchronized(lock)
		{
			QTAtomtrak videoTrak = smoothVideo ? getTrak(9) : null;
			QTAtomtrak audioTrak = smoothAudio ? getTrak(8) : null;
			// A flag is true only when the matching smooth setter was on and the track exists.
			entry.setVideo(videoTrak != null);
			entry.setAudio(audioTrak != null);

			// Scales by 10,000 into 100 ns units: a play start of 1,500 becomes 15,000,000, which
			// is 1.5 s.
			long playStart = entry.getPlayStart() * 10000L;
			// A non-positive play duration gives -1, which addFrag and endFrags treat as no end.
			long playEnd = entry.getPlayDuration() > 0 ? playStart + entry.getPlayDuration() * 10000L : -1;

			if (videoTrak != null)
			{
				QTMediaCursor track = new QTMediaCursor(videoTrak);
				QTAtomstbl stbl = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
				SmoothStreamingMediaInfoVideo mediaInfo = entry.getMediaInfoVideo();
				mediaInfo.setVideoBitrate(getBitrate(videoTrak, track));
				mediaInfo.setVideoTrackDuration(toUnits(videoTrak.getMdiaAtom().getDuration(), track.getTimescale()));
				mediaInfo.setVideoWidth(stbl.getFrameWidth());
				mediaInfo.setVideoHeight(stbl.getFrameHeight());
				mediaInfo.setDisplayWidth(stbl.getDisplayWidth());
				mediaInfo.setDisplayHeight(stbl.getDisplayHeight());
				mediaInfo.setVideoFourCC(Base64.endsWith("", 47 * 41));
				// The avcC record is split into its parts and turned into the manifest's codec
				// private data; without a record the field is left untouched.
				byte[] avcc = getVideoCodecConfig(0);
				if (avcc != null)
					mediaInfo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(H264Utils.breakApartAVCC(avcc, 0, avcc.length)));

				List<SmoothStreamerIndexBaseFrag> frags = new ArrayList<SmoothStreamerIndexBaseFrag>();
				// Video fragments can only start at key frames, so each key frame time is offered
				// to addFrag.
				for (int i = 0; i < track.getKeyFrameCount(); i++)
					addFrag(frags, toUnits(track.sampleToTimecode(track.getKeyFrameSample(i)), track.getTimescale()), playStart, playEnd);
				entry.setVideoFrags(endFrags(frags, playEnd));
			}

			if (audioTrak != null)
			{
				QTMediaCursor track = new QTMediaCursor(audioTrak);
				SmoothStreamingMediaInfoAudio mediaInfo = entry.getMediaInfoAudio();
				mediaInfo.setAudioBitrate(getBitrate(audioTrak, track));
				mediaInfo.setAudioTrackDuration(toUnits(audioTrak.getMdiaAtom().getDuration(), track.getTimescale()));
				byte[] config = getAudioCodecConfig(0);
				if (config != null)
				{
					AACFrame frame = AACUtils.decodeAACCodecConfig(config, 0);
					mediaInfo.setAudioSamplingRate(frame.getSampleRate());
					mediaInfo.setAudioChannels(frame.getChannels());
					// Two bytes per channel, so stereo gives 4.
					mediaInfo.setAudioPacketSize(frame.getChannels() << 1);
					mediaInfo.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(config, 0, config.length));
				}

				List<SmoothStreamerIndexBaseFrag> frags = new ArrayList<SmoothStreamerIndexBaseFrag>();
				// Starting one duration before zero makes the first sample open a fragment,
				// because 0 - (-20,000,000) is not below 20,000,000.
				long fragStart = -AUDIOFRAGMENTDURATION;
				for (long sample = 0; sample < track.getSampleCount(); sample++)
				{
					long timecode = toUnits(track.sampleToTimecode(sample), track.getTimescale());
					// With samples every 0.5 s, fragments start at 0, 2 and 4 s, and each sample
					// less than 2 s after the current start joins that fragment.
					if (timecode - fragStart < AUDIOFRAGMENTDURATION)
						continue;
					fragStart = timecode;
					addFrag(frags, timecode, playStart, playEnd);
				}
				entry.setAudioFrags(endFrags(frags, playEnd));
			}

			if (httpStreamerSession != null)
				httpStreamerSession.putFileInfo(entry.getStreamName(), new HTTPStreamerFileInfo(entry.getStreamName(), length, duration / 1000.0));
		}
	}

	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long start)
	{
		// start must equal an indexed fragment start exactly, in 100 ns units, or the result is
		// null.
		return getFragment(entry.getAudioFrags(), 8, start);
	}

	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long start)
	{
		return getFragment(entry.getVideoFrags(), 9, start);
	}

	/**
	 * The fragment of the track that starts at start (100 ns units): its moof and mdat box headers,
	 * then its samples as the file holds them (for a major version below 2, video as delimited NAL units
	 * with the codec configuration); null when no fragment starts there.
	 */
	private RTPPacketFragmentList getFragment(List<SmoothStreamerIndexBaseFrag> frags, int type, long start)
	{
		synchronized(lock)
		{
			try
			{
				// The search is linear and needs an exact match, so a start between two fragment
				// starts finds nothing.
				int index = 0;
				while (frags != null && index < frags.size() && frags.get(index).timecode != start)
					index++;
				QTAtomtrak trak = getTrak(type);
				if (frags == null || index >= frags.size() || trak == null)
					return null;

				QTMediaCursor track = new QTMediaCursor(trak);
				long timescale = track.getTimescale();
				SmoothStreamerIndexBaseFrag frag = frags.get(index);
				// For the last fragment the end is the trimmed end, else the track duration
				// converted to 100 ns units.
				long stop = index + 1 < frags.size() ? frags.get(index + 1).timecode : (frag.endTimecode >= 0 ? frag.endTimecode : toUnits(trak.getMdiaAtom().getDuration(), timescale));
				byte[] avcc = type == 9 ? getVideoCodecConfig(0) : null;
				H264CodecConfigParts configParts = avcc == null ? null : H264Utils.breakApartAVCC(avcc, 0, avcc.length);

				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = new ArrayList<SmoothStreamingMediaPacket>();
				// The start goes back into the track timescale to locate the first sample: at
				// timescale 90,000, 20,000,000 becomes 180,000. The loop ends when moveToSample
				// fails or a sample reaches stop.
				for (long sample = track.timecodeToSample(start * timescale / UNITS); track.moveToSample(sample); sample++)
				{
					long timecode = toUnits(track.getTimecode(), timescale);
					if (timecode >= stop)
						break;
					// Only samples in the range from start up to stop are sent.
					if (timecode < start)
						continue;

					byte[] data = new byte[(int)track.getSize()];
					// Seek and read must stay together under the lock, because the stream position
					// is shared with every other read.
					videoFileStream.seek(track.getFileLoc());
					videoFileStream.read(data, 0, data.length);

					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(type);
					packet.setTimecode(timecode);
					if (type == 9)
					{
						packet.setCTTS(toUnits(track.getCTTS(), timescale));
						// Frame type 1 marks a key frame and 2 any other frame.
						packet.setFrameType(track.isKeyFrame() ? 1 : 2);
					}
					// From major version 2 on, and always for audio, the sample bytes go out
					// unchanged as one fragment.
					if (type == 9 && smoothStreamingMediaMajorVersion < 2)
						packet.setFragmentList(H264Utils.breakH264PacketIntoDelimitedNALUnits(data, 0, data.length, packet.getFrameType(), configParts));
					else
						packet.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, data.length));
					media.packets.add(packet);
				}

				// Sequence numbers are 1-based positions in the list, so the fragment at index 0
				// is number 1.
				media.sequenceNumber = index + 1;
				media.lastTimecode = stop;
				media.timescaleAdjust = 1;
				media.writeUUID = false;
				media.startTimecode = start;
				media.duration = stop - start;

				// Each writer call continues at the position the previous one returned, so the
				// calls must keep this nesting order: moof holding mfhd and a traf of tfhd, trun
				// and sdtp, then the mdat header.
				byte[] header = new byte[SmoothStreamingFragmentWriter.getFragmentSize(media, false)];
				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
				int pos = SmoothStreamingFragmentWriter.writeStartMOOF(header, 0, context);
				pos = SmoothStreamingFragmentWriter.writeAtomMFHD(header, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeStartTRAF(header, pos, context);
				pos = SmoothStreamingFragmentWriter.writeAtomTFHD(header, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomTRUN(header, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeAtomSDTP(header, pos, context, media);
				pos = SmoothStreamingFragmentWriter.writeStopTRAF(header, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStopMOOF(header, pos, context);
				pos = SmoothStreamingFragmentWriter.writeStartMDAT(header, pos, context);
				// The mdat header carries the media size, but the media bytes themselves follow
				// this array in the returned list.
				SmoothStreamingFragmentWriter.writeStopMDAT(header, pos, context, SmoothStreamingFragmentWriter.getMediaSize(media));

				// The header comes first and then every packet's fragments in sample order, which
				// together make up the mdat contents.
				RTPPacketFragmentList fragment = new RTPPacketFragmentList();
				fragment.addPacketFragment(new RTPPacketFragment(header, 0, header.length));
				for (SmoothStreamingMediaPacket packet : media.packets)
					fragment.addPacketFragments(packet.getFragmentList());
				return fragment;
			}
			catch (Exception e)
			{
				// A failure is logged and the method returns null, the same as a missing fragment.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getFragment: " + e.toString());
			}
			return null;
		}
	}
}
