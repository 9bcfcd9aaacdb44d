/*
 * Models a track atom: it links the track's header, media and user-data child atoms, answers track
 * id, media kind and language from them, and reads per-sample PlayReady encryption data. PlayReady
 * index blocks are stored by their starting sample number in a sorted map. getPlayReadySampleInfo
 * picks the block that covers a sample and walks its variable-length entries to reach that sample.
 * It keeps a cursor of sample number, file position and block, so calls for consecutive samples
 * read straight on without searching the map again.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom {

	/**
	 * Lookup table indexed directly by the media atom's language value; getLanguageStr uses it
	 * only for values up to 138 that fall inside the array, and its empty entries give an empty
	 * string.
	 */
	static String languageCodes[] = new String[] {
		Base64.endsWith("",53*51),
		Base64.endsWith("",61*21),
		Base64.endsWith("",-26-(-5)),
		FileChunk.lastIndexOf(-10-1,""),
		Base64.endsWith("",495/125),
		FileChunk.lastIndexOf(43*51,""),
		FileChunk.lastIndexOf(41*17,""),

		FileChunk.lastIndexOf(53-2,""),
		Base64.endsWith("",318/94),
		Base64.endsWith("",43-38),
		FileChunk.lastIndexOf(107-83,""),
		Base64.endsWith("",28+101),

		FileChunk.lastIndexOf(1016/205,""),
		FileChunk.lastIndexOf(-44-11,""),
		Base64.endsWith("",-16-59),
		Base64.endsWith("",5*15),
		Base64.endsWith("",61*57),

		Base64.endsWith("",1353/233),
		FileChunk.lastIndexOf(1118/182,""),
		Base64.endsWith("",167/42),
		FileChunk.lastIndexOf(59*33,""),
		Base64.endsWith("",65-3),
		FileChunk.lastIndexOf(206/35,""),

		Base64.endsWith("",11*61),
		FileChunk.lastIndexOf(527/167,""),
		Base64.endsWith("",-57-(-50)),
		Base64.endsWith("",43-23),
		Base64.endsWith("",29*19),
		Base64.endsWith("",57*49),

		"",
		FileChunk.lastIndexOf(-22-(-63),""),
		"",
		FileChunk.lastIndexOf(29*33,""),
		FileChunk.lastIndexOf(45*41,""),
		"",
		FileChunk.lastIndexOf(61*43,""),
		Base64.endsWith("",76+65),
		FileChunk.lastIndexOf(41*17,""),
		Base64.endsWith("",55*55),
		FileChunk.lastIndexOf(25*39,""),

		FileChunk.lastIndexOf(4+125,""),
		FileChunk.lastIndexOf(800/152,""),
		FileChunk.lastIndexOf(30-(-36),""),
		Base64.endsWith("",718/131),
		FileChunk.lastIndexOf(385/123,""),
		FileChunk.lastIndexOf(25*3,""),
		Base64.endsWith("",29*25),
		FileChunk.lastIndexOf(114+116,""),
		Base64.endsWith("",1-(-4)),
		Base64.endsWith("",62-58),
		Base64.endsWith("",-27-(-52)),
		Base64.endsWith("",718/108),
		FileChunk.lastIndexOf(-58-34,""),
		Base64.endsWith("",3*57),
		Base64.endsWith("",51*31),
		Base64.endsWith("",7*5),
		FileChunk.lastIndexOf(707/128,""),
		Base64.endsWith("",572/139),
		"",
		FileChunk.lastIndexOf(41*39,""),
		FileChunk.lastIndexOf(27*21,""),
		FileChunk.lastIndexOf(583/165,""),
		Base64.endsWith("",49-55),
		FileChunk.lastIndexOf(105+10,""),
		FileChunk.lastIndexOf(55*61,""),
		FileChunk.lastIndexOf(919/199,""),
		Base64.endsWith("",61-(-25)),
		FileChunk.lastIndexOf(-34-(-17),""),
		Base64.endsWith("",3*17),
		Base64.endsWith("",-41-(-20)),
		FileChunk.lastIndexOf(15*55,""),
		FileChunk.lastIndexOf(13-(-38),""),
		FileChunk.lastIndexOf(579/123,""),
		Base64.endsWith("",20-(-12)),
		Base64.endsWith("",40-(-35)),
		FileChunk.lastIndexOf(941/207,""),
		"",
		FileChunk.lastIndexOf(1149/187,""),
		Base64.endsWith("",13-(-55)),
		Base64.endsWith("",22-7),
		FileChunk.lastIndexOf(48-(-54),""),
		FileChunk.lastIndexOf(9*45,""),
		FileChunk.lastIndexOf(307/92,""),
		FileChunk.lastIndexOf(823/180,""),
		Base64.endsWith("",100+58),
		Base64.endsWith("",72-44),
		Base64.endsWith("",4+77),
		Base64.endsWith("",25*23),
		FileChunk.lastIndexOf(20-5,""),
		FileChunk.lastIndexOf(77+83,""),

		"",
		Base64.endsWith("",278/45),
		"",
		FileChunk.lastIndexOf(-53-(-48),""),
		FileChunk.lastIndexOf(1591/244,""),
		"",

		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"",
		FileChunk.lastIndexOf(536/106,""),
		Base64.endsWith("",86+98),
		Base64.endsWith("",1376/213),
		Base64.endsWith("",808/178),
		FileChunk.lastIndexOf(83-68,""),
		FileChunk.lastIndexOf(106-3,""),
		FileChunk.lastIndexOf(-48-56,""),
		FileChunk.lastIndexOf(204/49,""),
		Base64.endsWith("",481/93),
		FileChunk.lastIndexOf(634/137,""),
		Base64.endsWith("",37*41)
	};
	
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * The sorted keys let a lookup find the block that starts at, or nearest before, a requested
	 * sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();

	/**
	 * Cursor: the next sample, whose entry starts at currentFilePos inside currentIndex; -1 and
	 * null mean no position is held, so the next lookup searches the map.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	
	public QTAtomtrak(String type, long offset, long length, long parentOffset) {
		super(type, offset, length, parentOffset);
	}

	public QTAtomtrak(QTAtom atom) {
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

    public QTAtommdia getMdiaAtom() {
        return this.mdiaAtom;
    }

    public void setMdiaAtom(QTAtommdia mdiaAtom) {
        this.mdiaAtom = mdiaAtom;
    }

    
    public void addEditListEntry(QTEditListEntry editListEntry) {
    	this.editListEntries.add(editListEntry);
    }
    
    public String getMinfType() {
    	// Value returned when no media atom has been set.
    	String minfType = Base64.endsWith("",99-43);
    	if(this.mdiaAtom != null)
    		minfType = this.mdiaAtom.getMinfType();
    	return minfType;
    }
    
	public QTAtomudta getUdtaAtom() {
		return this.udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}

	/**
	 * True only when the media atom's minf type appears in the video list held by QTAtommoov.
	 */
	public boolean isVideo() {
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(this.getMinfType());
	}

	public boolean isAudio() {
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(this.getMinfType());
	}

	public QTAtomtkhd getTkhdAtom() {
		return this.tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom) {
		this.tkhdAtom = tkhdAtom;
	}
	
	public long getTrackId() {
		// Stays -1 when no track header atom has been set.
		long trackId = -1;
		if(tkhdAtom != null)
			trackId = tkhdAtom.getTrackId();
		return trackId;
	}
	
	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	/**
	 * A second block registered for the same start sample replaces the first.
	 */
	public void addPlayReadyIndex(long startSample, PlayReadySampleIndex playReadyIndex) {
		if(playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		playReadyIndexes.put(new Long(startSample), playReadyIndex);
	}
	
	/**
	 * Forces the next getPlayReadySampleInfo call to search the map instead of reading on from a
	 * stale position.
	 */
	private final void resetSampleCursor() {
		currentSample = -1;
		currentFilePos = -1;
		currentIndex = null;
	}
	
	public boolean isPlayReadySampleInfo() {
		if(playReadyIndexes == null)
			return false;
		if(playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}	
	
	/**
	 * Returns IV, key data and any subsample split for one sample. Returns null when no blocks
	 * exist, the sample cannot be reached, or reading throws; an exception is logged rather than
	 * passed on. The call moves the reader's file pointer.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleIndex) {
		if(playReadyIndexes == null)
			return null;
		if(playReadyIndexes.size() <= 0)
			return null;

		PlayReadySampleInfo playReadySampleInfo = null;
		try {

			byte[] buffer = new byte[4];
			// A request for the sample the cursor already points at skips the search and reads at
			// currentFilePos.
			if(sampleIndex != currentSample) {
				
				long indexSampleIndex = -1;
				PlayReadySampleIndex playReadyIndex = null;
				SortedMap<Long, PlayReadySampleIndex> subMap = playReadyIndexes.tailMap(sampleIndex);

				// Chooses a block that starts exactly at the sample, else the nearest one before
				// it, else the first one. With blocks at 0 and 100, sample 130 picks the block at
				// 100, and the loop below skips 30 entries.
				if(subMap.size() > 0 && subMap.firstKey().longValue() == sampleIndex) {
					indexSampleIndex = subMap.firstKey();
					playReadyIndex = subMap.get(subMap.firstKey());
				}
				else {
					subMap = playReadyIndexes.headMap(sampleIndex);
					if(subMap.size() > 0) {
						indexSampleIndex = subMap.lastKey();
						playReadyIndex = subMap.get(subMap.lastKey());
					}
					else {
						// Reached only when every block starts after the sample; the skip loop
						// then never meets the sample and stops at the block end, so the warning
						// branch runs.
						indexSampleIndex = playReadyIndexes.firstKey();
						playReadyIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}

				if(playReadyIndex != null) {
					currentSample = indexSampleIndex;
					currentIndex = playReadyIndex; 
					currentFilePos = currentIndex.getFilePos();

					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
					long pos = 0;
					reader.seek(currentFilePos);
					
					// skip the entries of the samples before the requested one
					while(currentSample != sampleIndex) {
						// Each entry is ivSize IV bytes, followed, when flag 0x02 is set, by a
						// 2-byte subsample count and 6 bytes per subsample. With ivSize 8 and 3
						// subsamples, one entry spans 8+2+18 = 28 bytes.
						pos += ivSize;
						reader.seek(currentFilePos+pos);
						if((flags & 0x02) == 0x02) {
							reader.read(buffer, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(buffer, 0, 2);
							pos += 2 + subSampleCount*6;
						}
						reader.seek(currentFilePos+pos);
						// Stopping at the block end leaves currentSample short of the request when
						// the sample lies beyond this block.
						if(reader.getFilePointer() >= (currentIndex.getFilePos() + currentIndex.getSize()))
							break;
						currentSample++;
					}
					
					// currentFilePos now marks the start of the requested sample's entry.
					currentFilePos = currentFilePos + pos;
				}
			}
			if(sampleIndex == currentSample) {
				playReadySampleInfo = new PlayReadySampleInfo();
				playReadySampleInfo.algorithmID = currentIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				playReadySampleInfo.ivSize = currentIndex.getIvSize();
				playReadySampleInfo.keyID = currentIndex.getKeyID();
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];
				
				reader.seek(currentFilePos);					
				reader.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);
						
				// The reader sits just after the IV here, so the count read next is this sample's
				// own.
				if((currentIndex.getFlags() & 0x02) == 0x02) {
					reader.read(buffer, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(buffer, 0, 2);
					
					if(subSampleCount > 0) {
						playReadySampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for(int i=0;i<subSampleCount;i++) {
							playReadySampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							// Each subsample is a 2-byte clear count followed by a 4-byte
							// encrypted count, which matches the 6 bytes per subsample skipped
							// above.
							reader.read(buffer, 0, 2);
							playReadySampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(buffer, 0, 2);
							reader.read(buffer, 0, 4);
							playReadySampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}
					}
				}
				
				// After a block's last entry the cursor is cleared; otherwise it advances one
				// sample, so the next sequential call reads on without a search.
				if(reader.getFilePointer() >= (currentIndex.getFilePos() + currentIndex.getSize()))
					resetSampleCursor();
				else {
					currentFilePos = reader.getFilePointer();
					currentSample++;
				}
			}
			else {
				// The search could not land on the sample, for instance when the sample lies past
				// the end of the chosen block.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(FileChunk.lastIndexOf(57+53,"")+sampleIndex+FileChunk.lastIndexOf(-21-7,""));
				resetSampleCursor();
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.endsWith("",221/62)+e.toString());
			e.printStackTrace();
		}

		return playReadySampleInfo;
	}
	
	public String getLanguageStr() {
		String languageStr = "";
		int languageCode = getMdiaAtom().getLanguage();
		
		// Values above 138 hold three packed 5-bit letters, each offset by 0x60. For example,
		// 0x15C7 splits into 5, 14 and 7, giving the bytes 0x65, 0x6E and 0x67, which is "eng".
		if(languageCode > 138) {
			//decode ISO-639-2/T language codes
			byte[] temp = new byte[3];
			for(int i=2; i>=0; i--) {
				temp[i] = (byte) (0x60 + (languageCode & 0x1f));
				languageCode >>= 5;
			}
			languageStr = new String(temp);
		} else if(languageCode < languageCodes.length ) {
			languageStr = languageCodes[languageCode];
		}
		return languageStr;
    }	
	
}
