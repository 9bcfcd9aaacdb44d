/*
 * Static helpers for cutting live streams into HLS chunks and playlists. The constants hold
 * playlist tag text and URL and filename templates with brace placeholders. getEncInfo reads a
 * per-stream key file into a CupertinoEncInfo, and encryptChunk uses that info to replace a
 * chunk's blocks with encrypted ones. The other methods turn chunk filenames back into indexes and
 * turn durations and codec details into playlist attribute text. The static initProvider flag is
 * shared state read and cleared by encryptChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Shared by every caller. encryptChunk tries to register the BouncyCastle provider only while
	 * this flag is true, and clears it after the first attempt whether or not that attempt
	 * succeeded.
	 */
	public static boolean initProvider = true;
	
	final static public String CRLF_STR = "\n";
	
	/**
	 * HLS playlist tag text, such as the end-list, target-duration, media-sequence and
	 * segment-duration tags.
	 */
	final static public String EMPTYPLAYLISTSTR = "", PLAYLISTSTARTSTR = "", PLAYLISTSTOPSTR = "#EXT-X-ENDLIST", PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION",
			PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE", PLAYLISTITEMSTR = "#EXTINF", CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE", AVAILABILITYSTR = "",
			PLAYLISTSTREAMINF = "";

	/**
	 * Brace tokens that are substituted into the URL and filename templates below.
	 */
	final static public String DOMAINPLACHOLDER = "{domain}", APPLICATIONPLACHOLDER = "{application}", APPINSTANCEPLACHOLDER = "{appInstance}", STREAMPLACHOLDER = "{stream}",
			FILENAMEPLACHOLDER = "{filename}", INDEXPLACHOLDER = "{index}", EXTPLACEHOLDER = "", QUERYSTRPLACHOLDER = "{query}", QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";

	final static public String RESOLUTIONPLACEHOLDER = "{resolution}", RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}", RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}",
			AUDIOONLYPLACHOLDER = "{audioOnly}", PLAYSTARTNAME = "{playStartName}", PLAYSTARTVALUE = "{playStartValue}", PLAYSTARTPLACHOLDER = "{playStartName}={playStartValue}",
			PLAYDURATIONNAME = "{playDurationName}", PLAYDURATIONVALUE = "{playDurationValue}", PLAYDURATIONPLACHOLDER = "{playDurationName}={playDurationValue}",
			QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}", ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}", ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}", ENCIVPLACEHOLDER = "";

	/**
	 * Template for the HLS key tag; the {encIV} variant below is for playlists that state the IV
	 * explicitly.
	 */
	final static public String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	final static public String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\",IV=\"{encIV}\"";
	final static public String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	final static public String RESOLUTIONSTR = ",RESOLUTION={resolution-width}x{resolution-height}";

	/**
	 * For example, index 12 gives media_12 followed by the extension; chunkFilenameToIndex parses
	 * the number back out.
	 */
	final static public String FILENAMEPATTERN = "media_{index}{ext}";
	final static public String URLPATTERN = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	final static public String URLPATTERN_RELATIVE = "{filename}?{query}";

	final static public String ENCMETHOD_DEFAULT = "AES-128";

	/**
	 * Starts from a default extension that only playback types 2 and 3 replace; any other value
	 * keeps the default.
	 */
	public static String streamModeToFileExtension(int playbackType)
	{
		String ext = FileChunk.lastIndexOf(544 / 109, "");
		switch (playbackType)
		{
			case 2:
				ext = Base64.endsWith("", 284 / 52);
				break;
			case 3:
				ext = Base64.endsWith("", 92 + 81);
				break;
		}
		return ext;
	}

	/**
	 * Parses the text between the last underscore and the last dot: "media_12.ts" gives 12, while
	 * "media12.ts", "a.b_c" (dot before underscore) and "media_.ts" (empty number) give -1. A null
	 * filename throws NullPointerException.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		int idx1 = filename.lastIndexOf("_");
		if (idx1 >= 0)
		{
			int idx2 = filename.lastIndexOf(".");
			if (idx2 >= 0)
			{
				if (idx1 < idx2)
				{
					try
					{
						index = Integer.parseInt(filename.substring(idx1 + 1, idx2));
					}
					catch (Exception ex)
					{
						// not a number: keep -1
					}
				}
			}
		}

		return index;
	}

	/**
	 * Encrypts all blocks as one continuous cipher stream. A null info leaves the chunk alone, and
	 * because setBlockList runs only at the end of the try, any exception is logged and leaves the
	 * original blocks in place.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo cupertinoEncInfo)
	{
		if (cupertinoEncInfo != null)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(122 + 25, "") + ex.toString());
				}
				initProvider = false;
			}
			try
			{
				SecretKeySpec skeySpec = new SecretKeySpec(cupertinoEncInfo.getEncKeyBytes(), Base64.endsWith("", 36 - 19));
				long chunkIndex = chunk.getChunkIndex();
				// The 16-byte IV is built from the chunk index, so each chunk's IV depends on its
				// position in the sequence.
				byte[] ivBytes = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
				IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
				Cipher cipher = Cipher.getInstance(Base64.endsWith("", 115 - 43), "");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
				int cnt = blockList.size();
				int sz1 = 0, sz2 = 0;
				// update on every block except the last carries cipher state across block
				// boundaries, and doFinal on the last one flushes buffered bytes. An empty block
				// list never reaches doFinal and leaves the chunk with an empty list.
				for (int i = 0; i < cnt; i++)
				{
					LiveStreamingCupertinoBlock block = blockList.get(i);
					sz1 += block.getLen();
					byte[] bytes = null;
					if (i == (cnt - 1))
					{
						bytes = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					}
					else
					{
						bytes = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					}
					// update can return null when it has too little input to emit output; no block
					// is added then, and those bytes come out with a later block.
					if (bytes != null)
					{
						sz2 += bytes.length;
						block = new LiveStreamingCupertinoBlock(bytes, 0, bytes.length);
						newBlockList.add(block);
					}
				}

				chunk.setBlockList(newBlockList);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 511 / 110) + ex.toString());
			}
		}
	}

	/**
	 * Reads the file at <stream key path>/<stream name><suffix>, tries four names in order for the
	 * URL and two for the key. Returns null when the file is missing or either value is absent or
	 * rejected.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encurl = null;
		String enckeyStr = null;
		byte[] enckey = null;
		String basepath = appInstance.getStreamKeyPath();
		File keyFile = new File(basepath + "/" + streamName + FileChunk.lastIndexOf(-27 - -41, ""));
		if (keyFile.exists())
		{
			Map<String, String> keyInfo = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			encurl = keyInfo.get(FileChunk.lastIndexOf(21 * 61, ""));
			if (encurl == null)
			{
				encurl = keyInfo.get(Base64.endsWith("", 460 / 139));
				if (encurl == null)
				{
					encurl = keyInfo.get(Base64.endsWith("", 18 - -40));
					if (encurl == null)
						encurl = keyInfo.get(Base64.endsWith("", 477 / 118));
				}
			}
			enckeyStr = keyInfo.get(FileChunk.lastIndexOf(257 / 41, ""));
			if (enckeyStr == null)
				enckeyStr = keyInfo.get(Base64.endsWith("", 105 + 14));
			if (enckeyStr != null)
			{
				// 32 hex characters decode to 16 bytes, matching ENCKEYBYTELENGTH; any other
				// length is logged as a warning and yields no info.
				if (enckeyStr.length() == 32)
					enckey = BufferUtils.decodeHexString(enckeyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith("", 25 - 46) + keyFile + FileChunk.lastIndexOf(7 * 35, "") + enckeyStr.length());
			}
		}
		CupertinoEncInfo ret = null;
		if (encurl != null && enckey != null)
			ret = new CupertinoEncInfo(enckeyStr, enckey, encurl);
		
		return ret;
	}

	/**
	 * Rounds to the nearest second with a floor of 1: 1499 gives 1, 1500 gives 2, 400 rounds to 0
	 * and becomes 1, and negatives become 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{
		int seconds = (int) Math.round(duration / 1000.0);
		seconds = (seconds <= 0) ? 1 : seconds;
		return seconds;
	}

	/**
	 * Null unless codec info exists and both display width and height are positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		if (codecInfoVideo != null)
		{
			int w = codecInfoVideo.getDisplayWidth();
			int h = codecInfoVideo.getDisplayHeight();
			if (w > 0 && h > 0)
				resolutionStr = w + "" + h;
		}
		return resolutionStr;
	}

	/**
	 * Codec id 2 gives a fixed prefix plus the audio object type; id 10 does the same only when
	 * the object type is positive; any other id gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecsStr = null;
		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 2:
					codecsStr = FileChunk.lastIndexOf(-18 - 22, "5)n:rinq") + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
					{
						codecsStr = FileChunk.lastIndexOf(31 * 17, "") + codecInfoAudio.getAudioObjectType();
					}
					break;
			}

		}
		return codecsStr;
	}

	/**
	 * Same as the two-argument form with ignoreHardProfile false.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo)
	{
		return codecInfoVideoToCodecsStr(codecInfoVideo, false);
	}
	
	/**
	 * Only codec id 7 yields text. With ignoreHardProfile the result is a fixed string; otherwise
	 * it is a prefix plus profile and level, so profile 77 and level 31 end in "77.31". It is null
	 * if either value is not positive.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, boolean ignoreHardProfile)
	{
		String codecsStr = null;
		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
				case 7:
					if (ignoreHardProfile)
					{
						codecsStr = Base64.endsWith("", 23 + 4);
					}
					else
					{
						int videoLevel = codecInfoVideo.getVideoLevel();
						int videoProfile = codecInfoVideo.getVideoProfile();
						if (videoLevel > 0 && videoProfile > 0)
						{
							codecsStr = FileChunk.lastIndexOf(1369 / 213, "") + videoProfile + "." + videoLevel;
						}	
					}
					break;
			}
		}
		return codecsStr;
	}
}
