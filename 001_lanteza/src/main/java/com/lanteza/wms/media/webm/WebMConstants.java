/*
 * Collects constants for EBML and Matroska (WebM) data: doc-type versions, track-type codes,
 * pixel-crop slot indexes and element IDs grouped by the master element they sit under. Each ID is
 * held as a long in its encoded form, with the EBML length-marker bits kept, so it can be compared
 * directly with ID bytes read as a big-endian number. A name table built during class
 * initialization is paired by index with ALLIDS, and idToName turns an ID into a name through that
 * pairing.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Only static members are declared, so the class is used through its constants and idToName
 * without creating an instance.
 */
public class WebMConstants 
{
	public static final String DOCTYPE_WEBM = "";

	public static final int DOCTYPE_VERSION = 2;
	/**
	 * Evaluates to 2 (-34 + 36), the same as DOCTYPE_VERSION; in EBML the read version is the
	 * lowest reader version able to parse the data.
	 */
	public static final int DOCTYPE_READVERSION = -34 - -36;
	
	/**
	 * Equals 2^56 - 1, the largest number that fits in 56 bits, which is the value room of an
	 * eight-byte EBML size field (7 value bits per byte).
	 */
	public static final long MAXEBMLGROUPSIZE = 72057594037927935L;
	
	/**
	 * The expressions in this group fold at compile time to 0, 1, 2, 3, 16, 17, 18 and 32; as
	 * constant expressions they are inlined into every class that reads them, so a changed value
	 * only reaches classes that are recompiled.
	 */
	public static final int TRACKTYPE_UNKNOWN = 12 + -12;
	public static final int TRACKTYPE_VIDEO = 616 / 616;
	public static final int TRACKTYPE_AUDIO = 898 / 449;
	public static final int TRACKTYPE_COMPLEX = 405 / 135;
	public static final int TRACKTYPE_LOGO = 29 + -13;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = -31 - -49;
	public static final int TRACKTYPE_CONTROL = -22 - -54;
	
	public static final String CODECID_VIDEO_VP8 = "";
	
	public static final String CODECID_AUDIO_VORBIS = "";

	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";
	
	/**
	 * These fold to BOTTOM 0, TOP 1, LEFT 2 and RIGHT 3, and TOTAL is 1 + 3 = 4, one past the last
	 * slot, so the four values can index an array of length TOTAL.
	 */
	public static final int PIXELCROP_BOTTOM = -28 + 28;
	public static final int PIXELCROP_TOP = -8 + 9;
	public static final int PIXELCROP_LEFT = 2 + 0;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 373 / 373 + 3;
	
	public static final long[] LENGTH_DESCRIPTOR = new long[] {};
	public static final long[] VALUE_MASK = new long[] {};
	
	// base EBML ids
	public static final long EBML_VERSION = 1L;
	/**
	 * IDs are written in decimal: 440786851 is 0x1A45DFA3, whose first byte 0x1A (0001 1010) has
	 * its leading 1 in the fourth bit, marking a four-byte ID.
	 */
	public static final long EBML_ID_HEADER = 440786851L;
	public static final long EBML_ID_EBMLVERSION = 17030L;
	public static final long EBML_ID_EBMLREADVERSION = 17143L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 17138L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 17139L;
	public static final long EBML_ID_DOCTYPE = 17026L;
	public static final long EBML_ID_DOCTYPEVERSION = 17031L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 17029L;
	/**
	 * Both are one-byte IDs: 236 is 0xEC and 191 is 0xBF, each with the top bit set.
	 */
	public static final long EBML_ID_VOID = 236L;
	public static final long EBML_ID_CRC32 = 191L;

	// Matroska ids
	public static final long MATROSKA_ID_SEGMENT = 408125543L;
	/**
	 * Like the segment ID, the top-level IDs here are four bytes; 357149030 is 0x1549A966.
	 */
	public static final long MATROSKA_ID_INFO = 357149030L;
	public static final long MATROSKA_ID_TRACKS = 374648427L;
	public static final long MATROSKA_ID_CUES = 475249515L;
	public static final long MATROSKA_ID_TAGS = 307544935L;
	public static final long MATROSKA_ID_SEEKHEAD = 290298740L;
	public static final long MATROSKA_ID_ATTACHMENTS = 423732329L;
	public static final long MATROSKA_ID_CLUSTER = 524531317L;
	public static final long MATROSKA_ID_CHAPTERS = 272869232L;
	
	/**
	 * 2807729 is 0x2AD7B1, a three-byte ID because 0x2A (0010 1010) has its leading 1 in the third
	 * bit; the two-byte IDs below, such as 17545 (0x4489), start with a byte in 0x40 to 0x7F.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 2807729L;
	public static final long MATROSKA_ID_DURATION = 17545L;
	public static final long MATROSKA_ID_TITLE = 31657L;
	public static final long MATROSKA_ID_WRITINGAPP = 22337L;
	public static final long MATROSKA_ID_MUXINGAPP = 19840L;
	public static final long MATROSKA_ID_DATEUTC = 17505L;
	public static final long MATROSKA_ID_SEGMENTUID = 29604L;

	/**
	 * The IDs from here on belong under a track entry; 174 is 0xAE, a one-byte ID.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 174L;
	public static final long MATROSKA_ID_TRACKNUMBER = 215L;
	public static final long MATROSKA_ID_TRACKUID = 29637L;
	public static final long MATROSKA_ID_TRACKTYPE = 131L;
	public static final long MATROSKA_ID_TRACKAUDIO = 225L;
	public static final long MATROSKA_ID_TRACKVIDEO = 224L;
	public static final long MATROSKA_ID_CODECID = 134L;
	public static final long MATROSKA_ID_CODECPRIVATE = 25506L;
	public static final long MATROSKA_ID_CODECNAME = 2459272L;
	public static final long MATROSKA_ID_CODECINFOURL = 3883072L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 2536000L;
	public static final long MATROSKA_ID_CODECDECODEALL = 170L;
	public static final long MATROSKA_ID_TRACKNAME = 21358L;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 2274716L;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 185L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 136L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 21930L;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 156L;
	public static final long MATROSKA_ID_TRACKMINCACHE = 28135L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 28152L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 2352003L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 28032L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 25152L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 2306383L;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 21998L;
	
	/**
	 * 2327523 is 0x2383E3, a three-byte ID, while pixel width and height (176, 186) are one byte.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 2327523L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 21680L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 21690L;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 176L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 186L;
	/**
	 * The four crop IDs are 0x54AA, 0x54BB, 0x54CC and 0x54DD, 17 apart in decimal, and they come
	 * in the same bottom, top, left, right order as the PIXELCROP indexes.
	 */
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 21674L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 21691L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 21708L;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 21725L;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 21682L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 154L;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 21433L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 21683L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 3061028L;
	
	/**
	 * 181 is 0xB5; the output sampling frequency and bit depth that follow use two-byte IDs.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 181L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 30901L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 25188L;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 159L;

	/**
	 * These four run consecutively, 0x5031 to 0x5034, so 20529 + 3 = 20532.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 20529L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 20530L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 20531L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 20532L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 16980L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 16981L;
	
	/**
	 * Cue IDs: a point entry holds a time and one or more track positions, each naming a track and
	 * a cluster position.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 187L;
	public static final long MATROSKA_ID_CUETIME = 179L;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 183L;
	public static final long MATROSKA_ID_CUETRACK = 247L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 241L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 21368L;
	
	/**
	 * Tag IDs, followed by the IDs of the target elements that say which track, chapter or
	 * attachment a tag applies to.
	 */
	public static final long MATROSKA_ID_TAG = 29555L;
	public static final long MATROSKA_ID_SIMPLETAG = 26568L;
	public static final long MATROSKA_ID_TAGNAME = 17827L;
	public static final long MATROSKA_ID_TAGSTRING = 17543L;
	public static final long MATROSKA_ID_TAGLANG = 17530L;
	public static final long MATROSKA_ID_TAGDEFAULT = 17588L;
	
	public static final long MATROSKA_ID_TAGTARGETS = 25536L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 25546L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 26826L;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 25541L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 25540L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 25542L;

	/**
	 * SeekID and SeekPosition are the adjacent values 0x53AB and 0x53AC inside a seek entry.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 19899L;
	public static final long MATROSKA_ID_SEEKID = 21419L;
	public static final long MATROSKA_ID_SEEKPOSITION = 21420L;
	
	/**
	 * 231 is 0xE7; these are child IDs read inside a cluster.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 231L;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 167L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 171L;
	
	/**
	 * Block IDs: 163 (0xA3) is a simple block, while 161 is a block that sits inside a block group
	 * (160) with its duration and reference.
	 */
	public static final long MATROSKA_ID_BLOCKGROUP = 160L;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 163L;
	public static final long MATROSKA_ID_BLOCK = 161L;
	public static final long MATROSKA_ID_BLOCKDURATION = 155L;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 251L;
	
	/**
	 * 24999 is 0x61A7, a two-byte ID for one attached file and its description, name, MIME type,
	 * data and UID.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 24999L;
	public static final long MATROSKA_ID_FILEDESC = 18046L;
	public static final long MATROSKA_ID_FILENAME = 18030L;
	public static final long MATROSKA_ID_FILEMIMETYPE = 18016L;
	public static final long MATROSKA_ID_FILEDATA = 18012L;
	public static final long MATROSKA_ID_FILEUID = 18094L;

	/**
	 * Edition and chapter-atom IDs, mixing one-byte values such as 182 (0xB6) with two-byte ones
	 * such as 17849 (0x45B9).
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 17849L;
	public static final long MATROSKA_ID_CHAPTERATOM = 182L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 145L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 146L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 128L;
	public static final long MATROSKA_ID_CHAPSTRING = 133L;
	public static final long MATROSKA_ID_CHAPLANG = 17276L;
	public static final long MATROSKA_ID_EDITIONUID = 17852L;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 17853L;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 17883L;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 17885L;
	public static final long MATROSKA_ID_CHAPTERUID = 29636L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 152L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 17816L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 25539L;

	/**
	 * idToName treats this array and ALLNAMES as parallel: the name for ALLIDS[k] is ALLNAMES[k],
	 * so an entry added to one must go into the other at the same position.
	 */
	public static final long[] ALLIDS = new long[] {};

	/**
	 * Each entry is computed during class initialization by a static call on one of the two
	 * imported helpers with a number and a string, so an exception thrown by a helper surfaces as
	 * an ExceptionInInitializerError the first time the class is used.
	 */
	public static final String[] ALLNAMES = new String[] {
		Base64.endsWith("", 33 + 15),
		FileChunk.lastIndexOf(47 * 9, ""),
		FileChunk.lastIndexOf(403 / 69, ""),
		Base64.endsWith("", 1401 / 205),
		FileChunk.lastIndexOf(22 + 43, ""),
		FileChunk.lastIndexOf(20 - -11, ""),
		FileChunk.lastIndexOf(83 - 63, ""),
		FileChunk.lastIndexOf(35 - 17, ""),
		FileChunk.lastIndexOf(225 / 47, ""),
		FileChunk.lastIndexOf(-1 - 10, ""),
		FileChunk.lastIndexOf(538 / 165, ""),
		Base64.endsWith("", 931 / 146),
		Base64.endsWith("", 7 * 35),
		FileChunk.lastIndexOf(-20 - 25, ""),
		FileChunk.lastIndexOf(40 - 2, ""),
		FileChunk.lastIndexOf(-61 - -39, ""),
		FileChunk.lastIndexOf(41 * 49, ""),
		Base64.endsWith("", 78 + 91),
		FileChunk.lastIndexOf(-8 - -23, ""),
		Base64.endsWith("", 1009 / 206),
		FileChunk.lastIndexOf(57 * 43, ""),
		FileChunk.lastIndexOf(52 - -45, ""),
		FileChunk.lastIndexOf(-10 + 54, ""),
		FileChunk.lastIndexOf(41 * 51, ""),
		FileChunk.lastIndexOf(654 / 132, ""),
		FileChunk.lastIndexOf(37 + 99, ""),
		FileChunk.lastIndexOf(329 / 108, ""),
		Base64.endsWith("", 63 * 59),
		FileChunk.lastIndexOf(37 + 119, ""),
		Base64.endsWith("", 37 * 51),
		FileChunk.lastIndexOf(-53 - 13, ""),
		FileChunk.lastIndexOf(610 / 145, ""),
		FileChunk.lastIndexOf(40 - 32, ""),
		Base64.endsWith("", 23 * 35),
		FileChunk.lastIndexOf(3 - 58, ""),
		FileChunk.lastIndexOf(-37 - -30, ""),
		Base64.endsWith("", 1098 / 160),
		Base64.endsWith("", 334 / 66),
		Base64.endsWith("", 61 + 22),
		FileChunk.lastIndexOf(442 / 125, ""),
		Base64.endsWith("", 221 / 35),
		FileChunk.lastIndexOf(21 * 37, ""),
		FileChunk.lastIndexOf(1061 / 155, ""),
		Base64.endsWith("", 89 - 24),
		Base64.endsWith("", 581 / 133),
		Base64.endsWith("", 45 * 25),
		Base64.endsWith("", 753 / 182),
		FileChunk.lastIndexOf(23 * 19, ""),
		FileChunk.lastIndexOf(865 / 249, ""),
		FileChunk.lastIndexOf(7 - 2, ""),
		Base64.endsWith("", 51 * 7),
		FileChunk.lastIndexOf(15 * 33, ""),
		FileChunk.lastIndexOf(26 - 52, ""),
		Base64.endsWith("", 462 / 75),
		Base64.endsWith("", 305 / 62),
		Base64.endsWith("", 63 + 80),
		Base64.endsWith("", 1092 / 159),
		FileChunk.lastIndexOf(-26 - -38, ""),
		FileChunk.lastIndexOf(29 * 3, ""),
		Base64.endsWith("", 1122 / 174),
		FileChunk.lastIndexOf(887 / 192, ""),
		FileChunk.lastIndexOf(643 / 187, ""),
		FileChunk.lastIndexOf(57 + 48, ""),
		FileChunk.lastIndexOf(841 / 167, ""),
		FileChunk.lastIndexOf(994 / 190, ""),
		Base64.endsWith("", 21 * 19),
		FileChunk.lastIndexOf(43 + 55, ""),
		Base64.endsWith("", 1413 / 226),
		Base64.endsWith("", 108 + 35),
		FileChunk.lastIndexOf(492 / 153, ""),
		Base64.endsWith("", -37 - 62),
		Base64.endsWith("", 21 * 29),
		Base64.endsWith("", -15 - -11),
		Base64.endsWith("", -64 - -43),
		Base64.endsWith("", 61 - -15),
		Base64.endsWith("", 112 + 96),
		Base64.endsWith("", 47 * 17),
		Base64.endsWith("", 39 * 21),
		FileChunk.lastIndexOf(45 * 19, ""),
		Base64.endsWith("", 50 - -52),
		FileChunk.lastIndexOf(39 - -44, ""),
		FileChunk.lastIndexOf(-13 - 62, ""),
		FileChunk.lastIndexOf(118 + 24, ""),
		Base64.endsWith("", 509 / 86),
		FileChunk.lastIndexOf(-64 - 9, ""),
		Base64.endsWith("", 927 / 144),
		FileChunk.lastIndexOf(-32 - -48, ""),
		Base64.endsWith("", 731 / 127),
		FileChunk.lastIndexOf(26 + 80, ""),
		FileChunk.lastIndexOf(55 * 49, ""),
		FileChunk.lastIndexOf(14 - -50, ""),
		Base64.endsWith("", -61 - -10),
		Base64.endsWith("", 275 / 77),
		Base64.endsWith("", 348 / 52),
		FileChunk.lastIndexOf(807 / 142, ""),
		FileChunk.lastIndexOf(1185 / 205, ""),
		Base64.endsWith("", 125 / 37),
		Base64.endsWith("", 39 * 59),
		FileChunk.lastIndexOf(110 - 39, ""),
		FileChunk.lastIndexOf(57 * 17, ""),
		Base64.endsWith("", -54 - -36),
		Base64.endsWith("", -6 - 52),
		Base64.endsWith("", 334 / 50),
		Base64.endsWith("", -30 - 60),
		Base64.endsWith("", 41 * 11),
		FileChunk.lastIndexOf(-60 - 23, ""),
		FileChunk.lastIndexOf(31 * 17, ""),
		Base64.endsWith("", 1155 / 199),
		FileChunk.lastIndexOf(799 / 233, ""),
		Base64.endsWith("", 702 / 184),
		FileChunk.lastIndexOf(21 * 53, ""),
		FileChunk.lastIndexOf(-48 - 63, ""),
		FileChunk.lastIndexOf(487 / 80, ""),
		Base64.endsWith("", 99 + 55),
		Base64.endsWith("", 1553 / 229),
		Base64.endsWith("", 1375 / 216),
		FileChunk.lastIndexOf(887 / 174, ""),
		FileChunk.lastIndexOf(805 / 144, ""),
		Base64.endsWith("", 11 * 57),
		Base64.endsWith("", 28 + 32),
		FileChunk.lastIndexOf(-12 - -16, ""),
		FileChunk.lastIndexOf(889 / 179, ""),
		Base64.endsWith("", 67 + 110),
		Base64.endsWith("", 3 + 40),
		FileChunk.lastIndexOf(93 + 112, "")};

	/**
	 * Finds id with a linear scan of ALLIDS that stops at the first match, so a duplicated ID
	 * always resolves to its earlier index, and then reads the name at that index from ALLNAMES.
	 */
	public static String idToName(long id) 
	{
		// Index shared by both arrays: after the scan it is the matching position, or
		// ALLIDS.length when id is absent.
		int i = 0;
		// Default result, returned unchanged when the index after the scan is not a valid position
		// in ALLNAMES.
		String name = Base64.endsWith("", 38 + 32);
		// The length test comes first so that short-circuit && never reads ALLIDS[i] at i ==
		// ALLIDS.length; reversing the two tests would throw ArrayIndexOutOfBoundsException on a
		// miss.
		while(i < ALLIDS.length && ALLIDS[i] != id)
			i++;
		// The bound is checked against ALLNAMES rather than ALLIDS, so the read below cannot go
		// past the end of the name table; a miss with i == ALLIDS.length still reads
		// ALLNAMES[ALLIDS.length] when the name table is longer.
		if (i < ALLNAMES.length)
		{
			name = ALLNAMES[i];
		}
		return name;
	}
    	
}
