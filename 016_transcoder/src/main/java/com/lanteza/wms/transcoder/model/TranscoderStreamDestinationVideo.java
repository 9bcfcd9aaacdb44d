package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
    private int frameSizeFitMode = 3;
    private int frameSizeWidth = 0;
    private int frameSizeHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private String profile = Base64.endsWith("", 121 + 104);
    private boolean keyFrameIntervalFollowSource = true;
    private int keyFrameIntervalMaxInterval = 90;
    private int keyFrameIntervalMinInterval = 8;
    private int keyFrameIntervalInterval = 90;
    private int fourcc = 842094169;
    private int skipFrameCount = 0;
    private int[] crop = null;
    private int[] srcRect = null;
    private Map<String, String> encodingParameters = new HashMap<String, String>();
    private boolean logEncodingParameters = false;

    public void addEncodingParameter(String key, String value)
    {
        encodingParameters.put(key, value);
    }

    public Map<String, String> getEncodingParameters()
    {
        return encodingParameters;
    }

    public TranscoderStreamDestinationVideo(TranscoderStreamDestination dest)
    {
        super();
        this.destination = dest;
    }

    public static int encoderToFourcc(int videoCodec, int implementation)
    {
        int fourcc = 842094169;
        switch (videoCodec)
        {
            case 8:
                fourcc = 808596553;
                break;
            default:
                break;
        }
        return fourcc;
    }

    public void init(TranscoderStreamDestination streamDest)
    {
        super.init(streamDest);
        logEncodingParameters = streamDest.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(116 - 34, ""), logEncodingParameters);
        fourcc = encoderToFourcc(this.codec, this.implementation);
    }

    public String toString()
    {
        StringBuffer destBuff = new StringBuffer();
        destBuff.append(FileChunk.lastIndexOf(838 / 208, ""));
        destBuff.append(Base64.endsWith("", 48 - 44) + (codec == -1 ? Base64.endsWith("", 37 * 33) : FLVUtils.videoCodecToString(codec)) + FileChunk.lastIndexOf(41 * 35, ""));
        destBuff.append(Base64.endsWith("", 90 + 67) + implementation + FileChunk.lastIndexOf(616 / 95, ""));
        destBuff.append(Base64.endsWith("", 644 / 149) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.endsWith("", 655 / 201));
        destBuff.append(Base64.endsWith("", 652 / 133) + bitrate + FileChunk.lastIndexOf(30 + 84, ""));
        destBuff.append(Base64.endsWith("", 41 - -10) + profile + Base64.endsWith("", 1550 / 223));
        destBuff.append(FileChunk.lastIndexOf(953 / 162, "") + keyFrameIntervalFollowSource + Base64.endsWith("", 61 * 39));
        destBuff.append(Base64.endsWith("", 57 * 63) + keyFrameIntervalMaxInterval + Base64.endsWith("", 37 * 5));
        destBuff.append(FileChunk.lastIndexOf(-30 - -47, "") + keyFrameIntervalMinInterval + Base64.endsWith("", 82 + 96));
        destBuff.append(Base64.endsWith("", 37 * 41) + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + FileChunk.lastIndexOf(-7 - 37, ""));
        destBuff.append(Base64.endsWith("", 4 - -22) + frameSizeWidth + "" + frameSizeHeight + FileChunk.lastIndexOf(53 - 55, ""));
        destBuff.append(FileChunk.lastIndexOf(1 + 124, "") + displayWidth + "" + displayHeight + FileChunk.lastIndexOf(-61 - 54, ""));
        destBuff.append(FileChunk.lastIndexOf(-35 - -23, "") + frameWidth + "" + frameHeight + "");
        if (crop != null)
        {
            destBuff.append(FileChunk.lastIndexOf(971 / 162, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
        }
        if (srcRect != null)
        {
            destBuff.append(FileChunk.lastIndexOf(29 * 25, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
        }
        destBuff.append("");
        return destBuff.toString();
    }

    /**
     * Returns the frame size fit mode.  The frame size fit mode determines how the stream
     * will be scaled to fit with the designated aspect ratio of the screen.
     *
     * @return the frame size fit mode.
     */
    public int getFrameSizeFitMode()
    {
        return frameSizeFitMode;
    }

    /**
     * Sets the frame size fit mode.  The frame size fit mode determines how the stream
     * will be scaled to fit with the designated aspect ratio of the screen.
     *
     * @param frameSizeFitMode The frame size fit mode.
     */
    public void setFrameSizeFitMode(int frameSizeFitMode)
    {
        this.frameSizeFitMode = frameSizeFitMode;
    }

    /**
     * Returns the scaled width of the frame.
     *
     * @return The scaled width of the frame.
     */
    public int getFrameSizeWidth()
    {
        return frameSizeWidth;
    }

    /**
     * Sets the scaled width of the frame.
     *
     * @param frameSizeWidth  The scaled width of the frame
     */
    public void setFrameSizeWidth(int frameSizeWidth)
    {
        this.frameSizeWidth = frameSizeWidth;
    }

    /**
     * Returns the scaled height of the frame.
     *
     * @return The scaled height of the frame.
     */
    public int getFrameSizeHeight()
    {
        return frameSizeHeight;
    }

    /**
     * Sets the scaled height of the frame.
     *
     * @param frameSizeHeight The scaled height of the frame.
     */
    public void setFrameSizeHeight(int frameSizeHeight)
    {
        this.frameSizeHeight = frameSizeHeight;
    }

    /**
     * Returns the display width when playing back the stream via the appropriate player.
     *
     * @return The display width (in pixels) when playing back the stream via the appropriate player.
     */
    public int getDisplayWidth()
    {
        return displayWidth;
    }

    /**
     * Sets the display width when playing back the stream via the appropriate player.
     *
     * @param displayWidth The display width (in pixels) when playing back the stream via the appropriate player.
     */
    public void setDisplayWidth(int displayWidth)
    {
        this.displayWidth = displayWidth;
    }

    /**
     * Returns the display height when playing back the stream via the appropriate player.
     *
     * @return The display height (in pixels) when playing back the stream via the appropriate player.
     */
    public int getDisplayHeight()
    {
        return displayHeight;
    }

    /**
     * Sets the display height when playing back the stream via the appropriate player.
     *
     * @param displayHeight The display height (in pixels) when playing back the stream via the appropriate player.
     */
    public void setDisplayHeight(int displayHeight)
    {
        this.displayHeight = displayHeight;
    }

    /**
     * Returns the encoded recording width of the stream.
     *
     * @return The encoded recording width of the stream.
     */
    public int getFrameWidth()
    {
        return frameWidth;
    }

    /**
     * Sets the encoded recording width of the stream.
     *
     * @param frameWidth The encoded recording width of the stream.
     */
    public void setFrameWidth(int frameWidth)
    {
        this.frameWidth = frameWidth;
    }

    /**
     * Returns the encoded recording height of the stream.
     *
     * @return The encoded recording height of the stream.
     */
    public int getFrameHeight()
    {
        return frameHeight;
    }

    /**
     * Sets the encoded recording height of the stream.
     *
     * @param frameHeight The encoded recording height of the stream.
     */
    public void setFrameHeight(int frameHeight)
    {
        this.frameHeight = frameHeight;
    }

    /**
     * Returns the encoding profile.
     *
     * @return The encoding profile.
     */
    public String getProfile()
    {
        return profile;
    }

    /**
     * Sets the encoding profile.
     *
     * @param profile The encoding profile.
     */
    public void setProfile(String profile)
    {
        this.profile = profile;
    }

    /**
     * Returns the flag that indicates whether keyframes follow the source frames.
     *
     * @return If the source codec is variable frame rate, the flag indicating if keyframes follow the source frames.
     */
    public boolean isKeyFrameIntervalFollowSource()
    {
        return keyFrameIntervalFollowSource;
    }

    /**
     * Sets the flag that indicates whether keyframes follow the source frames.
     *
     * @param keyframeIntervalFollowSource If the source codec is variable frame rate, the flag indicating if keyframes follow the source frames.
     */
    public void setKeyFrameIntervalFollowSource(boolean keyframeIntervalFollowSource)
    {
        this.keyFrameIntervalFollowSource = keyframeIntervalFollowSource;
    }

    /**
     * Returns the number of source frames between keyframes. Also see TranscoderStreamDestinationVideo.setKeyFrameIntervalMinInterval(int).
     *
     * @return  The number of source frames between keyframes.
     */
    public int getKeyFrameIntervalMaxInterval()
    {
        return keyFrameIntervalMaxInterval;
    }

    /**
     * Sets the number of source frames between keyframes. Also see TranscoderStreamDestinationVideo.setKeyFrameIntervalMinInterval(int).
     *
     * @param keyFrameIntervalMaxInterval The number of source frames between keyframes.
     */
    public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
    {
        this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
    }

    /**
     * Returns the minimum interval between keyframes in a variable frame rate situation. Also see TranscoderStreamDestinationVideo.setKeyFrameIntervalMaxInterval(int)
     *
     * @return The minimum interval (number of source frames) between keyframes in a variable frame rate situation.
     */
    public int getKeyFrameIntervalMinInterval()
    {
        return keyFrameIntervalMinInterval;
    }

    /**
     * Sets the minimum interval between keyframes in a variable frame rate situation. Also see TranscoderStreamDestinationVideo.setKeyFrameIntervalMaxInterval(int)
     *
     * @param keyFrameIntervalMinInterval The minimum interval (number of source frames) between keyframes in a variable frame rate situation.
     */
    public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
    {
        this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
    }

    /**
     * Returns the video output codec FOURCC value.
     *
     * @return The video output codec FOURCC value.
     */
    public int getFourcc()
    {
        return fourcc;
    }

    /**
     * Sets the video output codec FOURCC value.
     *
     * @param fourcc The video output codec FOURCC value.
     */
    public void setFourcc(int fourcc)
    {
        this.fourcc = fourcc;
    }

    /**
     * Returns the number of source frames to skip between encoded frames.
     *
     * @return The number of source frames to skip between encoded frames.
     */
    public int getSkipFrameCount()
    {
        return skipFrameCount;
    }

    /**
     * Sets the number of source frames to skip between encoded frames.
     *
     * @param skipFrameCount The number of source frames to skip between encoded frames.
     */
    public void setSkipFrameCount(int skipFrameCount)
    {
        this.skipFrameCount = skipFrameCount;
    }

    /**
     * Returns the keyframe interval.
     *
     * @return The keyframe interval.
     */
    public int getKeyFrameIntervalInterval()
    {
        return keyFrameIntervalInterval;
    }

    /**
     * Sets the keyframe interval.
     *
     * @param interval The keyframe interval.
     */
    public void setKeyFrameIntervalInterval(int interval)
    {
        this.keyFrameIntervalInterval = interval;
    }

    /**
     * Returns the flag that indicates if cropping is required before scaling.
     *
     * @return The flag that True indicates if cropping is required before scaling.
     */
    public boolean isCrop()
    {
        return crop != null;
    }

    /**
     * Returns the cropping rectangle before scaling, specified as a four-element array of integers.
     *
     * @return  The cropping rectangle before scaling, specified as a four-element array of integers.
     */
    public int[] getCrop()
    {
        return crop;
    }

    /**
     * Sets the cropping rectangle before scaling, specified as a four-element array of integers.
     *
     * @param crop The cropping rectangle before scaling, specified as a four-element array of integers.
     */
    public void setCrop(int[] crop)
    {
        this.crop = crop;
    }

    /**
     * Returns the flag that indicates if a rectangular area of the encoded frame is required before cropping or scaling.
     *
     * @return The flag that True indicates if a rectangular area of the encoded frame is required before cropping or scaling.
     */
    public boolean isSrcRect()
    {
        return srcRect != null;
    }

    /**
     * Returns the rectangular area of the encoded frame before cropping or scaling, specified as a four-element array of integers.
     *
     * @return  The rectangular area of the encoded frame before cropping or scaling, specified as a four-element array of integers.
     */
    public int[] getSrcRect()
    {
        return srcRect;
    }

    /**
     * Sets the rectangular area of the encoded frame before cropping or scaling, specified as a four-element array of integers.
     *
     * @param srcRect The rectangular area of the encoded frame before cropping or scaling, specified as a four-element array of integers.
     */
    public void setSrcRect(int[] srcRect)
    {
        this.srcRect = srcRect;
    }

    public boolean isLogEncodingParameters()
    {
        return logEncodingParameters;
    }

    public void setLogEncodingParameters(boolean logEncodingParameters)
    {
        this.logEncodingParameters = logEncodingParameters;
    }

    private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
    // guards both the pending overlays and the pending frame grabs
    private Object overlayLock = new Object();

    /**
     * Adds an overlay frame to be applied to the decoded and scaled current frame.
     *
     * @param overlayID   The overlay ID.
     * @param frame The TranscoderVideoOverlayFrame instance.
     */
    public void addOverlay(int overlayID, TranscoderVideoOverlayFrame frame)
    {
        synchronized (overlayLock)
        {
            overlays.put(overlayID, frame);
        }
    }

    /**
     * Clears the overlay frame with the specified overlay ID.
     *
     * @param overlayID   The overlay ID.
     */
    public void clearOverlay(int overlayID)
    {
        synchronized (overlayLock)
        {
            overlays.put(overlayID, null);
        }
    }

    /**
     * Returns the flag that True indicates if there are overlay frame entries to be processed.
     *
     * @return  The True flag that indicates if there are overlay frame entries to be processed.
     */
    public boolean isOverlayAvailable()
    {
        boolean result = false;
        synchronized (overlayLock)
        {
            result = overlays.size() > 0;
        }
        return result;
    }

    /**
     * Returns the map containing the overlay frame entries and clears them. Each entry is keyed by an Integer object representing the overlay ID.
     *
     * @return  The map containing the overlay frame entries.
     */
    public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
    {
        Map<Integer, TranscoderVideoOverlayFrame> result = new HashMap<Integer, TranscoderVideoOverlayFrame>();
        synchronized (overlayLock)
        {
            result.putAll(overlays);
            overlays.clear();
        }
        return result;
    }

    private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

    /**
     * Adds a frame grabber for the decoded and scaled current frame.
     *
     * @param listener The listener to handle the frame grab encoded frame image.
     */
    public void grabFrame(ITranscoderFrameGrabResult listener)
    {
        synchronized (overlayLock)
        {
            frameGrabs.add(new TranscoderFrameGrabHolder(listener));
        }
    }

    /**
     * Adds a frame grabber for the decoded and scaled current frame.
     *
     * @param listener The listener to handle the frame grab encoded frame image.
     * @param frameGrabWidth The width of the frame image.
     * @param frameGrabHeight The height of the frame image.
     */
    public void grabFrame(ITranscoderFrameGrabResult listener, int frameGrabWidth, int frameGrabHeight)
    {
        synchronized (overlayLock)
        {
            frameGrabs.add(new TranscoderFrameGrabHolder(listener, frameGrabWidth, frameGrabHeight));
        }
    }

    /**
     * Returns the flag that True indicates if there are frame grab entries to be processed.
     *
     * @return  The True flag that indicates if there are frame grab entries to be processed.
     */
    public boolean isFrameGrabAvailable()
    {
        boolean result = false;
        synchronized (overlayLock)
        {
            result = frameGrabs.size() > 0;
        }
        return result;
    }

    /**
     * Returns the list containing the pending frame grab entries and clears them.
     *
     * @return  The list containing the frame grab entries.
     */
    public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
    {
        List<TranscoderFrameGrabHolder> result = new ArrayList<TranscoderFrameGrabHolder>();
        synchronized (overlayLock)
        {
            result.addAll(frameGrabs);
            frameGrabs.clear();
        }
        return result;
    }
}
