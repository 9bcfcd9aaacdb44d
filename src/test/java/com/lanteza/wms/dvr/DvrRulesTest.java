package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Rules the DVR jobs rest on: the store's packet to DVR time mapping, the conversion of playlist
 * requests in packet or UTC time across a stream reset, the manifest as the repeater sends it, and
 * which entries a purge keeps.
 */
public class DvrRulesTest
{
	/**
	 * A recording of 20 s whose packet times start at 50 s, then the publisher restarts: 10 s more
	 * with packet times from 1 s on, 100 s of wall clock later. Chunks of 2 s, video and audio.
	 */
	private static DvrInternalManifest recordingWithReset()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		addSpan(manifest, 0, 50000, 1000000, 10, null);
		addSpan(manifest, 20000, 1000, 1100000, 5, "republish");
		return manifest;
	}

	private static void addSpan(IDvrManifest manifest, long dvrStart, long packetStart, long utcStart, int chunks, String name)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		int chunkIndex = manifest.getNextChunkIndex();
		entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), chunkIndex, dvrStart, packetStart, utcStart, new TimeMapRecord(dvrStart, packetStart, utcStart, name)));
		entries.add(new DvrManifestCodecEntry(manifest.getNextCodecIndex(), dvrStart, packetStart, utcStart, new MediaCodecInfoAudio(), new MediaCodecInfoVideo()));
		for (int i = 0; i < chunks; i++)
		{
			long d = i * 2000L;
			for (int type : new int[]{9, 8})
				entries.add(new DvrManifestChunkEntry(type, chunkIndex + i, dvrStart + d, dvrStart + d + 2000, packetStart + d, utcStart + d, new DvrChunkArtifact("", type + "-" + (chunkIndex + i), 1000)));
		}
		manifest.addToManifest(entries);
	}

	private static DvrPlaylistRequest request(IDvrConstants.DvrTimeScale timeScale, long start, long end)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		request.setPlaylistStart(start);
		request.setPlaylistEnd(end);
		return request;
	}

	@Test
	public void timeMapperMapsPacketTimesFromItsReference()
	{
		DvrTimeMapper mapper = new DvrTimeMapper(6000);
		// no reference yet: DvrStreamStoreBase.storeChunks refuses the chunk
		assertEquals(-1, mapper.getDvrTime(1234));
		mapper.setMapping(6000, 500000);
		assertEquals(8000, mapper.getDvrTime(502000));
		// after a pause the next chunk sets a new reference, continuing at the next DVR time
		mapper.resetNextDvrTime(9000);
		assertEquals(-1, mapper.getDvrTime(502000));
		assertEquals(9000, mapper.getDvrTime());
	}

	@Test
	public void requestsInPacketOrUtcTimeAreConvertedAcrossAReset()
	{
		IDvrTimeMap timeMap = recordingWithReset().getTimeMap();

		// packet time 52 s is in the first span, 3 s in the second one; 40 s is past the recording,
		// where the span that starts before it (the second) goes on
		assertTrue(timeMap.containsTime(52000, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertTrue(timeMap.containsTime(3000, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertFalse(timeMap.containsTime(40000, IDvrConstants.DvrTimeScale.PACKET_TIME));
		DvrPlaylistRequest dvr = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, request(IDvrConstants.DvrTimeScale.PACKET_TIME, 3000, 40000));
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, dvr.getTimeScale());
		assertEquals(22000, dvr.getPlaylistStart());
		assertEquals(59000, dvr.getPlaylistEnd());

		dvr = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, request(IDvrConstants.DvrTimeScale.UTC_TIME, 1004000, 1102000));
		assertEquals(4000, dvr.getPlaylistStart());
		assertEquals(22000, dvr.getPlaylistEnd());

		// a DVR time request is taken as it is; without a time map other scales can't be converted
		DvrPlaylistRequest asIs = request(IDvrConstants.DvrTimeScale.DVR_TIME, 3000, 5000);
		assertSame(asIs, DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, asIs));
		assertNull(DvrTimeScaleUtils.convertToDvrTimeScale((IDvrTimeMap)null, request(IDvrConstants.DvrTimeScale.UTC_TIME, 1, 2)));
	}

	@Test
	public void manifestSurvivesTheRepeatersSerialization()
	{
		// as DvrStreamManagerBase.getInitialRepeaterItems sends it: the manifest's channels, then the
		// recorded entries one by one
		DvrInternalManifest manifest = recordingWithReset();
		DvrInternalManifest copy = new DvrInternalManifest();
		copy.deserialize(manifest.serialize(true));
		assertFalse(copy.hasVideo());
		for (int type : new int[]{999, 0, 998, 8, 9, 18})
		{
			for (DvrManifestEntry entry : manifest.getRecordedEntries(type))
			{
				List<DvrManifestEntry> received = new ArrayList<DvrManifestEntry>();
				received.add(DvrManifestEntryFactory.deserialize(entry.serialize()));
				copy.addToManifest(received);
			}
		}

		List<TimeMapRecord> records = copy.getTimeMap().getTimeMap();
		assertEquals(2, records.size());
		assertEquals("{dvr:20000 packet:1000 utc:1100000 name:republish}", records.get(1).toString());
		assertEquals(manifest.getNextChunkIndex(), copy.getNextChunkIndex());
		assertEquals(manifest.getNextTimeMapIndex(), copy.getNextTimeMapIndex());
		assertEquals(28000, copy.getLastRecordedEntry(9).getStartTimecode());
		assertEquals(22000, copy.getTimeMap().toDvr(3000, IDvrConstants.DvrTimeScale.PACKET_TIME));
	}

	@Test
	public void purgeKeepsTheEntriesThatStillApplyToTheKeptChunks()
	{
		DvrInternalManifest manifest = recordingWithReset();
		// purge everything before chunk 12 (24 s): the first span's time map and codec entries go,
		// the second's stay
		manifest.purgeEntries(manifest.getEntriesToPurge(12));
		assertEquals(24000, manifest.getFirstEntry(9).getStartTimecode());
		assertEquals(24000, manifest.getFirstEntry(8).getStartTimecode());
		assertEquals(1, manifest.getTimeMap().getTimeMap().size());
		assertEquals(20000, manifest.getCodecEntryForTime(24000).getStartTimecode());
		assertEquals(15, manifest.getNextChunkIndex());

		// the oldest chunk's entries stay as long as a chunk needs them
		manifest.purgeEntries(manifest.getEntriesToPurge(14));
		assertEquals(1, manifest.getTimeMap().getTimeMap().size());
		assertEquals(27000, manifest.getTimeMap().toDvr(1107000, IDvrConstants.DvrTimeScale.UTC_TIME));
	}

	@Test
	public void channelPurgeKeepsTheRetainedEntries()
	{
		DvrChannelManifest channel = recordingWithReset().getManifestChannel(9);
		// 15 chunks, 10 retained before chunk 11: chunk 0 goes, and a second purge takes no more
		assertEquals(1, channel.purge(10).size());
		assertEquals(0, channel.purge(10).size());
	}

	@Test
	public void timeMapEntryWithoutRecordIsWrittenLikeItsOwnTimes()
	{
		DvrManifestTimeMapEntry entry = new DvrManifestTimeMapEntry(0, 0, 2000, 50000, 1000000, new TimeMapRecord(2000, 50000, 1000000));
		assertEquals(entry.getManifestRepresentation(), new DvrManifestTimeMapEntry(0, 0, 2000, 50000, 1000000, null).getManifestRepresentation());
	}

	@Test
	public void mbrGapsSortByStartTimeMoreThanAMonthApart()
	{
		com.lanteza.wms.dvr.mbr.DvrChunkSpans spans = new com.lanteza.wms.dvr.mbr.DvrChunkSpans("low");
		spans.addGap(new com.lanteza.wms.dvr.mbr.DvrSpanGap(IDvrConstants.DvrTimeScale.UTC_TIME, 3000000000L, 3000002000L));
		spans.addGap(new com.lanteza.wms.dvr.mbr.DvrSpanGap(IDvrConstants.DvrTimeScale.UTC_TIME, 0, 2000));
		assertEquals(0, spans.getGaps().first().startTime);
	}
}
