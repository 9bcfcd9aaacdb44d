/*
 * Builds an index of one or more renditions for a requested stream and answers client requests
 * from it with a playlist text, a per-rendition bootstrap box and media chunks. init either
 * expands a playlist-type source into one index item per video rendition, keyed by total bitrate,
 * or adds a single item for the file itself. indexFile, open and close then forward to every item
 * in list order, logging each item's failure and moving on. getPlaylistStr, getABSTData and
 * getChunk read from those items: with exactly one item they use it directly, otherwise they look
 * it up by its bitrate string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Maps a total bitrate, as a decimal string, to its item. Only indexPlaylist fills it, so a
	 * single-file index has an empty map. With duplicate bitrates the later item replaces the
	 * earlier one here, but both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in insertion order; it drives the name and bitrate lists, playlist renditions,
	 * indexing, open and close. Writes to it are made while holding the lock on items.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamFilename, long playStart, long playDuration)
	{
		// The base init runs first; the steps below read appInstance, streamExt and the play range
		// through inherited members.
		super.init(httpStreamerApplicationContext, httpStreamerSession, streamName, streamExt, streamFilename, playStart, playDuration);

		MediaStreamMap streams = appInstance.getStreams();
		// A disconnected stream named after the requested file, kept in the inherited stream
		// field.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamFilename, null, streamExt, null, 0.0, -1.0, 1);
		// content type 2 is a playlist
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// Non-playlist source: one item named by the extension joined to the filename, with no
			// bitrate set and no map entry, so later lookups reach it only through the single-item
			// case.
			HTTPStreamerSanJoseIndexItem htIndexItem = new HTTPStreamerSanJoseIndexItem(this);
			htIndexItem.setStreamName(streamExt + "" + streamFilename);
			htIndexItem.setPlayStart(getPlayStart());
			htIndexItem.setPlayDuration(getPlayDuration());

			synchronized (items)
			{
				order.add(htIndexItem);
			}
		}
	}

	/**
	 * Stored names, without passing them through adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> rawNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			rawNames.add(item.getStreamName());
		}
		return rawNames;
	}

	/**
	 * Items for which adjustStreamName returns null are dropped, so this list can be shorter than
	 * order and its positions may not line up with getBitrates.
	 */
	public List<String> getStreamNames()
	{
		List<String> sjsNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String sjsStreamName = adjustStreamName(item.getStreamName());
			if (sjsStreamName != null)
				sjsNames.add(sjsStreamName);
		}
		return sjsNames;
	}

	/**
	 * One entry per item in order, including the single-file item, which never had a bitrate set
	 * here.
	 */
	public List<Long> getBitrates()
	{
		List<Long> rates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			rates.add(new Long(item.getBitrate()));
		}
		return rates;
	}

	/**
	 * The key is a total bitrate as text, e.g. "800000". Returns null when no item has that key or
	 * adjustStreamName yields null.
	 */
	public String bitrateStrToStreamName(String strBandwidth)
	{
		String strRequestedStreamName = null;
		HTTPStreamerSanJoseIndexItem item = items.get(strBandwidth);
		if (item != null)
			strRequestedStreamName = adjustStreamName(item.getStreamName());
		return strRequestedStreamName;
	}

	public void indexPlaylist()
	{
		// Only used to identify the playlist in log messages.
		String playlistDesc = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			// A null list, a missing first segment or an empty rendition list each log a warning
			// and add no items.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.lastIndexOf(1028 / 156, "") + playlistDesc + Base64.endsWith("", 120 + 73));
			}
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.endsWith("", 827 / 154) + playlistDesc + FileChunk.lastIndexOf(7 * 33, ""));
				}
				else
				{
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.lastIndexOf(5 * 35, "") + playlistDesc + Base64.endsWith("", 49 * 45));
					}
					else
					{
						for (MediaListRendition rendition : renditions)
						{
							// type 9 is video
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String name = rendition.getName();
								long bitrate = rendition.getBitrateTotal();

								HTTPStreamerSanJoseIndexItem htIndexItem = new HTTPStreamerSanJoseIndexItem(this);
								htIndexItem.setStreamName(name);
								htIndexItem.setBitrate(bitrate);
								// Alias resolution is turned on only for items that come from a
								// playlist.
								htIndexItem.setResolvePlayAlias(true);

								htIndexItem.setPlayStart(getPlayStart());
								htIndexItem.setPlayDuration(getPlayDuration());

								synchronized (items)
								{
									// The key is the bitrate's decimal text, e.g. 1500000 becomes
									// "1500000", the same form getChunk builds from its int ID.
									items.put(bitrate + "", htIndexItem);
									order.add(htIndexItem);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and returns; items added before the failure are kept.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.lastIndexOf(770 / 188, "") + playlistDesc + FileChunk.lastIndexOf(-55 - -64, "") + e.toString());
		}
	}

	/**
	 * Each item is indexed with the given session; a failure on one item is logged and the loop
	 * continues with the next.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamContextName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpStreamerSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.endsWith("", 810 / 117) + streamContextName + Base64.endsWith("", -49 - 24) + e.toString());
			}
		}
	}

	public void close()
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamContextName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				// As in open and indexFile, one item's failure does not stop the others from being
				// closed.
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.endsWith("", 36 - 52) + streamContextName + Base64.endsWith("", 1036 / 184) + e.toString());
			}
		}
	}

	public void open()
	{
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamContextName = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.lastIndexOf(53 * 47, "") + streamContextName + Base64.endsWith("", 51 * 47) + e.toString());
			}
		}
	}

	/**
	 * With one item, that item is used whatever name is passed. With more, streamName must be a
	 * bitrate key. An empty order or a null name with several items returns null.
	 */
	public byte[] getABSTData(String streamName)
	{
		init();

		byte data[] = null;
		HTTPStreamerSanJoseIndexItem item = null;
		if (order.size() == 1)
		{
			item = order.get(0);
		}
		else if (streamName != null && order.size() > 1)
		{
			item = items.get(streamName);
		}

		if (item != null)
		{
			data = getABSTData(item);
		}

		return data;
	}

	/**
	 * Writes the bootstrap box for one item into memory. Returns null if item is null, if it has
	 * no index entries, or if any step throws.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();

		byte data[] = null;

		if (item != null)
		{
			SanJoseRandomAccessBuffer randomAccessBuffer = null;

			try
			{
				int countEntries = item.getIndexCount();
				if (countEntries > 0)
				{
					int stEntryCount = 1;

					String macStr = "";
					String revisionsStr = "";
					String release1Str = "";
					String release2Str = "";
					String movieIdStr = "";

					// The number of fragments, used both to size the buffer and as the fragment
					// run entry count.
					int followId = countEntries;

					// atomLen adds up the fixed-size fields and string fields so the buffer can be
					// sized before writing.
					int atomLen = 8; // mdat, reserved
					atomLen += 4; // length
					atomLen += 4; // abst
					atomLen += 1; // version
					atomLen += 4; // flags
					atomLen += 8; // boot strap info version
					atomLen += 8; // movie id

					atomLen += SanJoseUtilities.getABSTStringLength(macStr); // mac

					atomLen += 1;
					atomLen += 1;
					atomLen += 1;

					atomLen += SanJoseUtilities.getABSTStringLength(revisionsStr);
					atomLen += SanJoseUtilities.getABSTStringLength(release1Str);
					atomLen += SanJoseUtilities.getABSTStringLength(release2Str);

					atomLen += 1; // count

					atomLen += 8; // timestamp
					atomLen += 4; // duration
					atomLen += 1; // quality

					atomLen += SanJoseUtilities.getABSTStringLength(movieIdStr);
					atomLen += 4; // string data count

					// Sixteen bytes per fragment entry (4-byte number, 8-byte start, 4-byte
					// duration), e.g. 10 fragments reserve 160 bytes.
					int estimatedDataLen = (followId << 4);

					// Eight bytes per segment run entry (two 4-byte ints); with one entry that is
					// 8.
					atomLen += stEntryCount << 3;

					atomLen += 1; // count

					atomLen += 8; // timestamp
					atomLen += 4; // fsv
					atomLen += 4; // frs
					atomLen += 1; // value

					String tagStr = "";
					atomLen += SanJoseUtilities.getABSTStringLength(tagStr);

					atomLen += 4; // count

					randomAccessBuffer = new SanJoseRandomAccessBuffer(atomLen + estimatedDataLen);

					byte[] tmpBytes4 = new byte[4];
					byte[] tmpBytes8 = new byte[8];

					long atomSizeBegin = randomAccessBuffer.getFilePointer();
					// Four placeholder bytes; the start position is recorded first so
					// writeAtomSize can fill in the final size once the box is complete.
					randomAccessBuffer.write(tmpBytes4); // set atom size after atom has been written

					// abst
					randomAccessBuffer.write(FileChunk.lastIndexOf(63 - -1, "").getBytes());

					// version
					BufferUtils.longToByteArray(1, tmpBytes4, 0, 1);
					// Only the first byte of tmpBytes4 is written for the version, and only the
					// first three for the flags below.
					randomAccessBuffer.write(tmpBytes4, 0, 1);

					// flags
					BufferUtils.longToByteArray(0, tmpBytes4, 0, 3);
					randomAccessBuffer.write(tmpBytes4, 0, 3);

					// boot strap info version
					BufferUtils.intToByteArray(1, tmpBytes4, 0, 4);
					randomAccessBuffer.write(tmpBytes4);

					// profile - 0~1
					// live - bit 5
					// update - bit 6
					// reserved - bits 7, 8
					int abstByte = (0 << 6) + (0 == 1 ? (1 << 5) : 0) + (0 == 1 ? (1) : 0);
					BufferUtils.intToByteArray(abstByte, tmpBytes4, 0, 1);
					randomAccessBuffer.write(tmpBytes4, 0, 1);

					// timescale
					long timescale = 1000;
					// 1000 ticks per second, so all timecodes written below are milliseconds.
					BufferUtils.longToByteArray(timescale, tmpBytes8, 0, 4);
					randomAccessBuffer.write(tmpBytes8, 0, 4);

					// current media time
					BufferUtils.longToByteArray(item.getIndexItem(countEntries - 1).getStopTimecode(), tmpBytes8, 0, 8);
					randomAccessBuffer.write(tmpBytes8);

					// smpte time code offset
					BufferUtils.longToByteArray(0, tmpBytes8, 0, 8);
					randomAccessBuffer.write(tmpBytes8);

					// mac
					randomAccessBuffer.write(macStr.getBytes());
					// Each string is written as its bytes followed by a 0 terminator; the same
					// pattern follows for revisions and both release strings.
					randomAccessBuffer.write(0);

					// These three single bytes are the ones counted by the three one-byte
					// additions to atomLen.
					randomAccessBuffer.write(1);
					randomAccessBuffer.write(0);
					randomAccessBuffer.write(1);

					// revisions
					randomAccessBuffer.write(revisionsStr.getBytes());
					randomAccessBuffer.write(0);

					// release 1
					randomAccessBuffer.write(release1Str.getBytes());
					randomAccessBuffer.write(0);

					// release 2
					randomAccessBuffer.write(release2Str.getBytes());
					randomAccessBuffer.write(0);

					// follow
					randomAccessBuffer.write(1);

					// segment run table
					long asrtSizeBegin = randomAccessBuffer.getFilePointer();
					randomAccessBuffer.write(tmpBytes4); // set atom size after atom has been written
					randomAccessBuffer.write(FileChunk.lastIndexOf(64 - 10, "").getBytes());
					BufferUtils.longToByteArray(1, tmpBytes4, 0, 1); // version
					randomAccessBuffer.write(tmpBytes4, 0, 1);
					BufferUtils.longToByteArray(0, tmpBytes4, 0, 3); // flags
					randomAccessBuffer.write(tmpBytes4, 0, 3);

					// quality single selection expectedd
					randomAccessBuffer.write(1);
					randomAccessBuffer.write(movieIdStr.getBytes());
					randomAccessBuffer.write(0);

					// segment run entry count
					BufferUtils.longToByteArray(stEntryCount, tmpBytes4, 0, 4);
					randomAccessBuffer.write(tmpBytes4);

					// A single entry puts every fragment into segment 1, e.g. 25 fragments are
					// written as the pair (1, 25).
					int idxCnt = 1;
					for (int idx = 0; idx < stEntryCount; idx++)
					{
						// first segment
						BufferUtils.longToByteArray(idxCnt, tmpBytes4, 0, 4);
						randomAccessBuffer.write(tmpBytes4);

						// fragments per segment
						BufferUtils.longToByteArray(countEntries, tmpBytes4, 0, 4);
						randomAccessBuffer.write(tmpBytes4);

						idxCnt++;
					}

					// Sets the segment run table's size now that all of its entries are written.
					randomAccessBuffer.writeAtomSize(asrtSizeBegin);

					// fragment run table count
					randomAccessBuffer.write(1);

					// fragment run table
					long afrtSizeBegin = randomAccessBuffer.getFilePointer();
					randomAccessBuffer.write(tmpBytes4); // set atom size after atom has been written
					randomAccessBuffer.write(Base64.endsWith("", 933 / 143).getBytes());
					BufferUtils.longToByteArray(1, tmpBytes4, 0, 1); // version
					randomAccessBuffer.write(tmpBytes4, 0, 1);
					BufferUtils.longToByteArray(0, tmpBytes4, 0, 3); // flags
					randomAccessBuffer.write(tmpBytes4, 0, 3);

					// timescale
					BufferUtils.longToByteArray(1000, tmpBytes4, 0, 4);
					randomAccessBuffer.write(tmpBytes4);

					// quality single selection expectedd
					randomAccessBuffer.write(1);
					randomAccessBuffer.write(tagStr.getBytes());
					randomAccessBuffer.write(0);

					// fragment run entry count
					BufferUtils.longToByteArray(followId, tmpBytes4, 0, 4);
					randomAccessBuffer.write(tmpBytes4);

					// Each entry holds a 1-based fragment number, the start in ms and the duration
					// in ms; an entry from 4000 to 8000 gives number n, start 4000, duration 4000
					// stored in four bytes.
					for (int idx = 0; idx < countEntries; idx++)
					{
						idxCnt = (idx + 1);

						IHTTPStreamerSanJoseIndexItem subItem = item.getIndexItem(idx);

						long startTimecodeMS = subItem.getStartTimecode();
						long durationMS = subItem.getStopTimecode() - subItem.getStartTimecode();

						// first fragment
						BufferUtils.longToByteArray(idxCnt, tmpBytes4, 0, 4);
						randomAccessBuffer.write(tmpBytes4);

						// fragment timestamp
						BufferUtils.longToByteArray(startTimecodeMS, tmpBytes8, 0, 8); // fragment start
						randomAccessBuffer.write(tmpBytes8);

						BufferUtils.longToByteArray(durationMS, tmpBytes4, 0, 4); // fragment duration
						randomAccessBuffer.write(tmpBytes4);
					}

					// write complete header
					randomAccessBuffer.writeAtomSize(afrtSizeBegin);
					randomAccessBuffer.writeAtomSize(atomSizeBegin);
					randomAccessBuffer.close();

					// The bytes are taken out after the buffer is closed.
					data = randomAccessBuffer.toArray();
				}
			}
			catch (Exception e)
			{
				// Failures go to the packetizer class's logger and leave data null.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 838 / 155) + e.toString());
				e.printStackTrace();
			}
		}

		return data;
	}

	public String getPlaylistStr()
	{
		// Builds the playlist text: a header with the largest picture size, the duration and the
		// MIME type, then one bootstrap node and one entry per rendition.
		init();

		StringBuffer sb = new StringBuffer();

		int playlistWidth = -1;
		int playlistHeight = -1;

		long playlistDuration = -1;
		String playlistMime = null;

		// First pass: the size is replaced only when both width and height exceed the current
		// values, so 640x360 then 1280x720 gives 1280x720, while 1280x720 then 1920x700 keeps
		// 1280x720. Duration and MIME type come from the first item that supplies them.
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			int width = item.getWidth();
			int height = item.getHeight();
			if (height > 0 && width > 0)
			{
				if (width > playlistWidth && height > playlistHeight)
				{
					playlistWidth = width;
					playlistHeight = height;
				}
			}

			if (playlistDuration < 0)
			{
				playlistDuration = item.getTrimmedDuration();
			}

			if (playlistMime == null)
			{
				playlistMime = item.getMimeType();
			}
		}

		try
		{
			sb.append(Base64.endsWith("", 3 * 43));
			sb.append(Base64.endsWith("", 206 / 68));

			if (streamName != null)
			{
				sb.append(FileChunk.lastIndexOf(-23 - -52, "") + xmlCleanStr(streamName) + FileChunk.lastIndexOf(524 / 153, "") + "\n");
			}

			if (playlistWidth > 0 && playlistHeight > 0)
			{
				sb.append(FileChunk.lastIndexOf(11 * 37, "") + playlistWidth + FileChunk.lastIndexOf(37 * 63, "") + "\n");
				sb.append(FileChunk.lastIndexOf(695 / 180, "") + playlistHeight + Base64.endsWith("", 19 * 29) + "\n");
			}

			if (playlistDuration > 0)
			{
				// Milliseconds shown as seconds, e.g. 90500 becomes 90.5.
				sb.append(Base64.endsWith("", 123 + 69) + ((double) playlistDuration) / 1000.0 + Base64.endsWith("", 15 + 43) + "\n");
			}

			if (playlistMime != null)
			{
				sb.append(FileChunk.lastIndexOf(21 * 39, "") + playlistMime + Base64.endsWith("", -18 - -57) + "\n");
			}

			sb.append(Base64.endsWith("", 67 + 41));
			sb.append(FileChunk.lastIndexOf(35 - -39, ""));

			// abst nodes
			Iterator<HTTPStreamerSanJoseIndexItem> iter = order.iterator();
			int renditionCnt = 1;

			// Identical bootstrap payloads across renditions are written once. They are keyed by
			// CRC32 and shared through the node's sequence number, which starts at 1.
			Map<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem> abstNodes = new HashMap<String, HTTPStreamerSanJoseIndexBase.ABSTCacheItem>();
			int abstNodeIdx = 1;

			while (iter.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = iter.next();

				// The declared bitrate is used first, then the calculated one, then 125000. kbps
				// is bw/1024 with a floor of 1, e.g. 125000 gives 122.
				long bw = item.getBitrate() > 0 ? item.getBitrate() : item.getCalculatedBitrate() > 0 ? item.getCalculatedBitrate() : 125000;
				long kbps = bw / 1024;
				if (kbps <= 0)
					kbps = 1;

				String strBW = bw + "";
				String strKBPS = kbps + "";
				String strBitrateBlock = strBW;

				// When no bootstrap data comes back, abstRef stays 0 and no node is written for
				// this item.
				byte abstData[] = getABSTData(item);

				String uuid = Base64.endsWith("", 664 / 167);
				int abstRef = 0;

				if (abstData != null)
				{
					// Two renditions with the same bytes both refer to node 1; a third with
					// different bytes gets node 2.
					if (order.size() > 1)
					{
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long crc32 = checksum.getValue();

						HTTPStreamerSanJoseIndexBase.ABSTCacheItem abstCacheItem = abstNodes.get(uuid + "" + crc32);
						if (abstCacheItem == null)
						{
							abstCacheItem = new HTTPStreamerSanJoseIndexBase.ABSTCacheItem(abstNodeIdx, Base64.encodeBytes(abstData, 8));
							abstNodeIdx++;

							abstNodes.put(uuid + "" + crc32, abstCacheItem);

							sb.append(FileChunk.lastIndexOf(38 - -23, "") + uuid + FileChunk.lastIndexOf(7 * 25, "") + abstCacheItem.sequence + FileChunk.lastIndexOf(565 / 137, "") + abstCacheItem.payload + Base64.endsWith("", 52 - -17)).append("\n");
						}

						abstRef = abstCacheItem.sequence;
					}
					else
					{
						// With a single item there is no checksum lookup, and the one node always
						// has reference 1.
						abstRef = 1;
						sb.append(FileChunk.lastIndexOf(8 + 50, "") + uuid + Base64.endsWith("", 7 + 49) + abstRef + FileChunk.lastIndexOf(19 * 27, "") + Base64.encodeBytes(abstData, 8) + Base64.endsWith("", 47 * 9)).append("\n");
					}
				}

				String strWidth = "";
				int width = item.getWidth();
				int height = item.getHeight();

				// The size text is added only when both width and height are positive; otherwise
				// it stays empty.
				if (width <= 0 || height <= 0)
				{
				}
				else
				{
					strWidth = Base64.endsWith("", 43 * 53) + width + FileChunk.lastIndexOf(77 + 126, "") + height + FileChunk.lastIndexOf(34 - 8, "");
				}

				// The URL template's start and duration parts get the value when it is positive
				// and are removed otherwise; then the bitrate placeholder is replaced with the
				// full bitrate text.
				String strBitrateBlockURL = Base64.endsWith("", 53 * 51);
				if (playStart > 0)
				{
					strBitrateBlockURL = strBitrateBlockURL.replace(Base64.endsWith("", 58 + 79), Base64.endsWith("", 27 * 35) + playStart);
				}
				else
				{
					strBitrateBlockURL = strBitrateBlockURL.replace(FileChunk.lastIndexOf(493 / 92, ""), "");
				}
				if (playDuration > 0)
				{
					strBitrateBlockURL = strBitrateBlockURL.replace(FileChunk.lastIndexOf(27 * 7, ""), FileChunk.lastIndexOf(1351 / 236, "") + playDuration);
				}
				else
				{
					strBitrateBlockURL = strBitrateBlockURL.replace(Base64.endsWith("", 48 - 40), "");
				}
				strBitrateBlockURL = strBitrateBlockURL.replace(FileChunk.lastIndexOf(45 * 21, ""), strBitrateBlock);

				// Renditions are numbered from 1 in list order and point at their bootstrap node
				// by abstRef.
				sb.append(Base64.endsWith("", 594 / 98) + renditionCnt + Base64.endsWith("", 85 + 67) + abstRef + FileChunk.lastIndexOf(5 + 77, "") + strWidth + FileChunk.lastIndexOf(43 * 29, "") + strKBPS + Base64.endsWith("", 33 * 55) + strBitrateBlockURL + Base64.endsWith("", 42 + 2) + "\n");

				// The metadata block is optional and only written when the item has metadata.
				String metaData = item.getMetaData();
				if (metaData != null)
				{
					sb.append(FileChunk.lastIndexOf(55 - -46, "") + metaData + FileChunk.lastIndexOf(-43 - 27, "")).append("\n");
				}

				sb.append(FileChunk.lastIndexOf(826 / 249, ""));

				renditionCnt++;
			}

			sb.append(FileChunk.lastIndexOf(21 - 26, ""));
		}
		catch (Exception e)
		{
			// Any exception is logged, and the text built up to that point is still returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.lastIndexOf(36 + 65, "") + e.toString());
		}

		return sb.toString();
	}

	/**
	 * An ID of 0 or less becomes a null key. A single item ignores the ID; with several, e.g.
	 * 800000 looks up "800000". Returns null when no item matches.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateStrID, long timecodeVal)
	{
		LiveStreamPacketizerSanJoseChunk streamPacketizerChunk = null;

		String bitrate = bitrateStrID > 0 ? bitrateStrID + "" : null;

		HTTPStreamerSanJoseIndexItem item = null;
		if (order.size() == 1)
		{
			item = order.get(0);
		}
		else if (bitrate != null && order.size() > 1)
		{
			item = items.get(bitrate);
		}

		if (item != null)
		{
			// The item finds the chunk for the timecode itself.
			streamPacketizerChunk = item.getChunk(timecodeVal);
		}

		return streamPacketizerChunk;
	}

}
