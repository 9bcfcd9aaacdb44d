/*
 * Declares the JNI bridge to a native transcoding library, plus the numeric constants that the
 * native calls read and return. Every native method returns a long status. Most take a long handle
 * as their first argument; createInstance and nativeInitialize are the only ones here that take
 * none. Results beyond the status come back through TranscoderLongByReference holders, frame and
 * parameter objects, or lists that the native side fills. When the class is loaded, a static
 * initializer reads a list file under the native library path, loads each listed library with
 * System.load, and then calls nativeInitialize. Load failures are only logged, so a missing
 * library first shows up when a native method is called.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative {

    // base
    public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
    public static final long MP3_SAMPLEBUFFER_SIZE = 2048;


	public static final long CODEC_IMPL_DEFAULT = 0;
	
    // frame result flags
	public static final long DECODERESULT_FRAMEDONE = 0x0001;
	/**
	 * The decode-result flags each use a distinct single bit, so one result can carry several at
	 * once. Test them with a mask, e.g. (result & DECODERESULT_FRAMEREADY) != 0.
	 */
	public static final long DECODERESULT_FRAMEREADY = 0x0002;
	public static final long DECODERESULT_FRAMEVALID = 0x0004;
	public static final long DECODERESULT_FRAMESKIP = 0x0008;
	public static final long DECODERESULT_FRAMEERROR = 0x0010;
	public static final long DECODERESULT_SEQHEADER = 0x0020;
	public static final long DECODERESULT_ERROR = 0x0040;
	
	// H264 types
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	/**
	 * LAST_H264_TYPE is one past the sequential presets 0..26, so it can serve as a count or an
	 * upper bound. HD_DVD_BD_MV, at 64, sits outside that range.
	 */
	public static final long H264_LAST_H264_TYPE = 27;
	public static final long H264_HD_DVD_BD_MV = (64);
	
	/**
	 * Called once from the static initializer after the library list has been processed.
	 */
	public native long nativeInitialize();
	
	/**
	 * The long returned here is the value the other native methods take as their first parameter.
	 */
	public native long createInstance();
	public native long destroyInstance(long pEncoder);
	
	/**
	 * The status is the return value, and the challenge length is written into the holder.
	 */
	public native long getLicenseChallenge(long pEncoder, TranscoderLongByReference pChallengeLength);
	public native long setLicenseResponse(long pEncoder, long i_response_len);

	// video
	public native long videoDecoderCreate(long pEncoder, long codecId, long codecImplementation, long flags);
	/**
	 * These overloads are the same calls without the flags argument.
	 */
	public native long videoDecoderCreate(long pEncoder, long codecId, long codecImplementation);
	public native long videoDecoderBuffersCreate(long pEncoder, long count);
	public native long videoDecoderBufferGetVideoFrame(long pEncoder, long index, TranscoderNativeVideoFrame nvf);
	public native long videoDecoderBufferSetOverlayVideoFrame(long pEncoder, long index, TranscoderNativeVideoFrame nvf);
	public native long videoDecoderSetGPUID(long pEncoder, long vendorId);
	public native long videoDecoderSetParameterValues(long pEncoder, TranscoderNativeParameterValue[] cpvs);
	public native long videoDecoderGetParameterValues(long pEncoder, TranscoderNativeParameterValue[] cfpvs);
	public native long videoDecoderInitialize(long pDecoder);
	/**
	 * The codec header is passed as a byte array with an offset and length, so a slice of a larger
	 * buffer can be given without copying it first.
	 */
	public native long videoDecoderDecodeCodecConfig(long pDecoder, byte[] codecHeader, long codecHeaderOffset, long codecHeaderLength);
	public native long videoDecoderAddFrame(long pDecoder, byte[] videoFrameData, long videoFrameOffset, long videoFrameLength, long frameDTS, long frameType);
	/**
	 * The frame length comes back through the holder, and videoDecoderTransferFrame takes a frame
	 * length plus a decoder buffer index, so the value from here can be handed on.
	 */
	public native long videoDecoderDecode(long pEncoder, long flags, TranscoderLongByReference frameLength);
	public native long videoDecoderTransferFrame(long pEncoder, long frameLength, long decoderBufferIndex);
	
	//video encoder
	
	public native long videoEncoderBufferSetsCreate(long pEncoder, long count);
	/**
	 * The new buffer's index is written into encoderBufferIndex. That index is the
	 * encoderBufferIndex accepted by the GetVideoFrame, SetOverlay, SetCrop, SetSourceRect and
	 * AddFrame encoder calls.
	 */
	public native long videoEncoderBufferAdd(long pEncoder, long maxInstances, long width, long height, long fourCC, TranscoderLongByReference encoderBufferIndex);
	public native long videoEncoderBufferAdd(long pEncoder, long maxInstances, long width, long height, TranscoderLongByReference encoderBufferIndex);
	public native long videoEncoderBufferGetVideoFrame(long pEncoder, long encoderBufferIndex, long frameIndex, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long pEncoder, long encoderBufferIndex, long frameIndex, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetCrop(long pEncoder, long encoderBufferIndex, long[] cropInfo);
	public native long videoEncoderBufferSetSourceRect(long pEncoder, long encoderBufferIndex, long[] sourceRectInfo);
	/**
	 * The index written into encoderIndex selects this encoder in every later videoEncoder call
	 * that takes an encoderIndex.
	 */
	public native long videoEncoderAdd(long pEncoder, long fourCC, long flags, TranscoderLongByReference encoderIndex);
	public native long videoEncoderSetDefaults(long pEncoder, long encoderIndex, long videoCodecType, long encoderProfile);
	public native long videoEncoderSetBitrate(long pEncoder, long encoderIndex, long bitrate);
	public native long videoEncoderSetFrameSize(long pEncoder, long encoderIndex, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long pEncoder, long encoderIndex, long keyFrameFollow);
	public native long videoEncoderSetFrameRate(long pEncoder, long encoderIndex, double fps);
	public native long videoEncoderSetGPUID(long pEncoder, long encoderIndex, long vendorID);
	public native long videoEncoderGetParameterValues(long pEncoder, long encoderIndex, TranscoderNativeParameterValue[] cfpvs);
	public native long videoEncoderSetParameterValues(long pEncoder, long encoderIndex, TranscoderNativeParameterValue[] cpvs);
	public native long videoEncoderInitialize(long pEncoder, long encoderIndex);
	public native long videoEncoderAddFrame(long pEncoder, long encoderIndex, long encoderBufferIndex, long frameDuration, long frameDTS);
	/**
	 * Encoded output is delivered by adding TranscoderPacket entries to the caller's list rather
	 * than by a return value.
	 */
	public native long videoEncoderGetEncodedFrames(long pEncoder, long encoderIndex, List<TranscoderPacket> packets);
	
	// audio decoder
	public native long audioDecoderCreate(long pEncoder, long codecId, long codecImplementation, long flags);
	public native long audioDecoderCreate(long pEncoder, long codecId, long codecImplementation);
	public native long audioDecoderSetParameterValues(long pEncoder, TranscoderNativeParameterValue[] cpvs);
	public native long audioDecoderGetParameterValues(long pEncoder, TranscoderNativeParameterValue[] cpvs);
	public native long audioDecoderInitialize(long pEncoder);
	public native long audioDecoderDecodeCodecConfig(long pEncoder, byte[] codecConfig, long codecConfigOffset, long codecConfigLength);
	public native long audioDecoderIsFirstFrameDecoded(long pEncoder);
	public native long audioDecoderDecodeFirstFrame(long pEncoder, byte[] frame, long putTimestamp, long getTimeStamp);
	/**
	 * Compared with audioDecoderDecodeFirstFrame, this call also takes the frame length and a
	 * forceDecode switch.
	 */
	public native long audioDecoderDecodeFrame(long pEncoder, byte[] frame, long decodeTimeStamp, long currentTimeStamp, long frameLength, long forceDecode);
	public native long audioDecoderResetDecodedFrameState(long pEncoder);
	public native long audioDecoderGetSampleRate(long pEncoder, TranscoderLongByReference getSampleRate);
	public native long audioDecoderGetChannels(long pEncoder, TranscoderLongByReference getChannels);
	public native long audioDecoderBuffersCreate(long pEncoder, long numBuffers);
	public native long audioDecoderBuffersAllocate(long pEncoder, long numDecoders, long maxInstances, long blockType);
	
	// audio encoder
	public native long audioEncoderAdd(long pEncoder, long fourCC, long channelCount, TranscoderLongByReference encoderIndex);
	public native long audioEncoderSetSampleRate(long pEncoder, long encoderIndex, long sampleRate);
	public native long audioEncoderSetChannels(long pEncoder, long encoderIndex, long channelCount);
	public native long audioEncoderSetQuality(long pEncoder, long encoderIndex, double qualityLevel);
	public native long audioEncoderSetBitrate(long pEncoder, long encoderIndex, long bitrate);
	public native long audioEncoderSetParameterValues(long pEncoder, long encoderIndex, TranscoderNativeParameterValue[] cpvs);
	public native long audioEncoderGetParameterValues(long pEncoder, long encoderIndex, TranscoderNativeParameterValue[] cpvs);
	public native long audioEncoderInitialize(long pEncoder, long encoderIndex);
	public native long audioEncoderGetHeaders(long pEncoder, long encoderIndex, List<TranscoderPacket> packets);
	/**
	 * Takes both an encoder index and a decoder index, linking one audio decoder's output to one
	 * encoder; the resulting packets are appended to the list.
	 */
	public native long audioEncoderAddSampleBuffer(long pEncoder, long encoderIndex, long decoderIndex, List<TranscoderPacket> packets);
	
	// logging
	public native long getLogStatements(long pEncoder, List<TranscoderLogStatement> tls);
	
	/**
	 * Starts true and is cleared as soon as the static block enters, so the loading body runs at
	 * most once for this loaded class.
	 */
	private static boolean initialized = true;
	private static Object initLock = new Object();
	
	/**
	 * The library loads and the nativeInitialize call all happen while the class is being
	 * initialized, under initLock.
	 */
	static
	{
		synchronized(initLock)
		{
			if(initialized)
			{
				initialized = false;
				// This path is both the base for the list file and the prefix for list entries.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				BufferedReader in = null;
				
				try
				{
					// The list file's location is a fixed name appended directly to nativeLibPath.
					File file = new File(nativeLibPath + FileChunk.lastIndexOf(45, ""));
					// If the list file is absent, only a warning is logged; no library is loaded,
					// but nativeInitialize is still called afterwards.
					if (!file.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.lastIndexOf(136, "")+nativeLibPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.endsWith("", 88)+nativeLibPath+Base64.endsWith("", -4));
						
						in = new BufferedReader(new FileReader(file));

						String line;

						// Reads the list one line at a time until readLine returns null at end of
						// file.
						while ((line = in.readLine()) != null)
						{
							// Trimming turns whitespace-only lines into empty strings so the
							// length check below catches them.
							line = line.trim();
							
							if (line.startsWith("") || line.length() == 0)
								continue;

							String lib = line.startsWith("") ? line : nativeLibPath + "" + line;
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.endsWith("", 54)+lib);
							try
							{
								// System.load expects a full path to a library file.
								System.load(lib);
							}
							catch (Exception e)
							{
								// A failure on one entry is logged, and the loop goes on to the
								// next entry.
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.lastIndexOf(3, "")+nativeLibPath+""+line);
							}
						}
					}
				}
				catch (Exception e)
				{
					// An error while opening or reading the list ends the loop; libraries already
					// loaded stay loaded.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.endsWith("", 41)+nativeLibPath);
				}
				
				// The reader is closed in its own try, after both the normal and the failed path;
				// a failure to close is only logged.
				try
				{
					if (in != null)
						in.close();
					in = null;
				}
				catch (Exception e) {WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.lastIndexOf(6, "")+e.toString());}

				// This runs whatever the outcome of the load loop. nativeInitialize is an instance
				// method, so a throwaway instance is created just to call it, and its return value
				// is ignored.
				TranscoderSessionNative t = new TranscoderSessionNative();
				t.nativeInitialize();
			}
		}
	}
}
