/*
 * Holds string templates for playlist tags and for chunk and media URLs built from {token}
 * placeholders, along with helpers used while packetizing a live stream. It maps a stream mode to
 * a chunk file extension, recovers a chunk index from a file name, and loads a stream's encryption
 * info from its key file. It also encrypts a chunk's blocks in place. getEncInfo returns null
 * unless it finds both a key URL and a hex key of the right length, and encryptChunk does nothing
 * when given null, so getEncInfo's result can be passed straight to encryptChunk. The shared
 * static initProvider flag makes encryptChunk try to register the security provider only once.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{	
	/**
	 * Public and mutable. It is cleared after the first registration attempt whether that attempt
	 * succeeded or threw, so registration is never retried.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR = "";

	public static final String PLAYLISTSTARTSTR = "";
	
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";

	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";

	public static final String AVAILABILITYSTR = "";

	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String SESSIONIDPLACHOLDER = "{session-id}";

	public static final String BITRATEPLACHOLDER = "{bitrate}";

	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";

	public static final String QUERYSTRPLACHOLDER = "{query}";
	
	/**
	 * Substituting {bitrate}=800000, {session-id}=12 and an empty {query} gives
	 * playlist_b800000_w12.abst.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + ".abst" + QUERYSTRPLACHOLDER;
	
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";

	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	
	public static final String MEDIAPLACHOLDER = "media_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + ".abst/";	
	
	/**
	 * Unlike MEDIAPLACHOLDER, this template puts the play start and duration tokens directly after
	 * the session id, with no separator between them.
	 */
	public static final String VODMEDIAPLACHOLDER = "media_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER + ".abst/";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	
	public static final String APPLICATIONPLACHOLDER = "{application}";

	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";

	public static final String STREAMPLACHOLDER = "{stream}";

	public static final String FILENAMEPLACHOLDER = "{filename}";
	
	public static final String INDEXPLACHOLDER = "{index}";

	public static final String EXTPLACEHOLDER = "";
	
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";

	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";

	/**
	 * Playlist key tag carrying the method and key URI tokens; ENCMETHOD_DEFAULT is a value that
	 * can fill the method token.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";

	/**
	 * Index 7 gives media_7 followed by the extension token. chunkFilenameToIndex reads the number
	 * back out of names built this way.
	 */
	public static final String FILENAMEPATTERN = "media_" + INDEXPLACHOLDER + "{ext}";
	
	public static final String URLPATTERN = "http://" + DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	/**
	 * The same as URLPATTERN but with the scheme, domain, application, instance and stream path
	 * segments dropped.
	 */
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	/**
	 * Mode 2 and mode 3 each get their own extension string. Any other mode keeps the default
	 * computed before the switch.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String fileExtension = Base64.endsWith("", 32 - 61);
		switch(streamMode)
		{
			case 2:
				fileExtension = Base64.endsWith("", 76 + 47);
				break;
			case 3:
				fileExtension = FileChunk.lastIndexOf(37 * 51, "");
				break;
		}	
		return fileExtension;
	}

	/**
	 * Returns the integer between the last '_' and the last '.', for example media_17.x gives 17.
	 * It returns -1 when there is no '_', when no '.' follows it, or when the text between them is
	 * not an integer (media_a.x gives -1 because the parse exception is swallowed).
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int chunkIndex = -1;
		int lastDotPos = filename.lastIndexOf("_");
		if (lastDotPos >= 0)
		{
			int lastExtPos = filename.lastIndexOf(".");
			// Requiring the '.' after the '_' keeps the substring bounds valid. For a.b_c the last
			// '.' comes first, so the result stays -1.
			if (lastExtPos >= 0 && lastDotPos < lastExtPos)
			{
				String indexStr = filename.substring(lastDotPos+1, lastExtPos);
				try
				{
					chunkIndex = Integer.parseInt(indexStr);
				}
				catch (Exception e) {}
			}
		}

		return chunkIndex;
	}
	
	/**
	 * Does nothing when encInfo is null. Otherwise it feeds every block through one cipher, keyed
	 * by the key bytes and with an IV derived from the chunk index, and replaces the block list
	 * with the encrypted output. If anything throws, it logs the error and leaves the original
	 * blocks in place.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
	        if (initProvider)
	        {
	            try {SystemUtils.addBouncyCastleSecurityProvider();} catch (Exception e) {WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.lastIndexOf(-17 - 48, "")+e.toString());}
		        initProvider = false;
	        }			
	        
			try
			{
				SecretKeySpec ivSpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.lastIndexOf(45 * 55, ""));
				long ivLong = chunk.getChunkIndex();
				// Only bytes 8 to 15 receive the chunk index, so bytes 0 to 7 stay zero.
				byte[] ivBytes = new byte[16]; 
				
				// chunk index goes into the low 8 bytes of the IV
				BufferUtils.longToByteArray(ivLong, ivBytes, 8, 8);
				IvParameterSpec iv = new IvParameterSpec(ivBytes);
				
	            Cipher c = Cipher.getInstance(FileChunk.lastIndexOf(7 * 33, ""), "");
	            c.init(Cipher.ENCRYPT_MODE, ivSpec, iv);	            
	            List<LiveStreamingSanJoseBlock> bufArr = chunk.getBlockList();
	            List<LiveStreamingSanJoseBlock> outArr = new ArrayList<LiveStreamingSanJoseBlock>();
	            
	            int totalBufLen = 0;
	            int endPos = 0;
	            
	            byte[] outBuf = null;
	            for(int i=0,n=bufArr.size();i<n;i++)
	            {
	            	LiveStreamingSanJoseBlock buf = bufArr.get(i);
	            	
	            	totalBufLen += buf.getLen();
	    			outBuf = null;
	            	// Only the last block goes through doFinal, which flushes bytes the cipher
	            	// still holds. Calling doFinal earlier would end the cipher stream after the
	            	// first block.
	            	if (i == n-1)
	            	{
	            		outBuf = c.doFinal(buf.getBuffer(), buf.getOffset(), buf.getLen());
	            	}
	            	else
	            	{
	            		outBuf = c.update(buf.getBuffer(), buf.getOffset(), buf.getLen());
	            	}
	            	
	            	// Cipher.update returns null when it has buffered its input without producing
	            	// output yet, so such blocks add nothing to the output list.
	            	if (outBuf != null)
	            	{
	            		endPos += outBuf.length;
	            		outArr.add(new LiveStreamingSanJoseBlock(outBuf, 0, outBuf.length)); 
	            	}
	    			
	            }
	            
	            // The list is swapped only after every block has been processed, so a failure
	            // midway keeps the plaintext list. An empty block list never reaches doFinal and
	            // ends up as an empty output list.
	            chunk.setBlockList(outArr);
			}
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 39 - 29)+e.toString());
	        }
		}
	}

	/**
	 * Reads the file in the stream key folder named after the stream plus a fixed suffix. The URL
	 * comes from the first non-null of four property keys and the hex key from the first of two.
	 * It returns null if the file is missing or if either value is absent or invalid.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyURL = null;
		String encKeyStr = null;
		byte[] encKeyBytes = null;
		
		String keyFolder = appInstance.getStreamKeyPath();
		File encKeyFile = new File(keyFolder+"/"+streamName+Base64.endsWith("", 32 + 89));
		if (encKeyFile.exists())
		{
			Map<String, String> properties = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyFile);		
			
			encKeyURL = properties.get(Base64.endsWith("", -55 - -59));
			if (encKeyURL == null)
			{
				encKeyURL = properties.get(Base64.endsWith("", 727 / 106));
				if (encKeyURL == null)
				{
					encKeyURL = properties.get(Base64.endsWith("", 122 + 105));
					if (encKeyURL == null)
					{
						encKeyURL = properties.get(Base64.endsWith("", 32 - 59));
					}
				}
			}
			
			encKeyStr = properties.get(Base64.endsWith("", 13 + 16));
			if (encKeyStr == null)
			{
				encKeyStr = properties.get(FileChunk.lastIndexOf(473 / 68, ""));
			}
			
			if (encKeyStr != null)
			{
				// ENCKEYBYTELENGTH is 16, so exactly 32 characters are accepted. A 31-character
				// value is logged together with its length and otherwise ignored.
				if (encKeyStr.length() == SanJoseEncInfo.ENCKEYBYTELENGTH*2) // two hex chars per key byte
				{
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.lastIndexOf(-62 - 10, "") + encKeyFile + FileChunk.lastIndexOf(64 - 16, "") + encKeyStr.length());
				}
			}
		}

		SanJoseEncInfo encInfo = null;
		// A key with no URL, or a URL with no valid key, yields null, which makes encryptChunk
		// skip encryption.
		if (encKeyURL != null && encKeyBytes != null)
		{
			encInfo = new SanJoseEncInfo(encKeyStr, encKeyBytes, encKeyURL);
		}
		
		return encInfo;
	}

}
