/*
 * Plain holder for an output frame size. The constructor takes all six values and each can be
 * changed afterwards through its setter. toString renders width, height, fit mode and FOURCC
 * through TranscoderStreamUtils, and appends the crop and source rectangle only when they are set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * Holds a video frame size, fit mode, FOURCC, crop window and source rectangle.
 */
public class TranscoderVideoFrameSize
{
    protected int width = 0;
    protected int height = 0;
    protected int fitMode = 3;
    protected int fourcc = 842094169;
    /**
     * Null means no crop or source rectangle. When set, toString reads indexes 0 to 3, so an array
     * must have at least four entries.
     */
    protected int[] crop = null;
    protected int[] srcRect = null;

    public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc)
    {
        this.width = width;
        this.height = height;
        this.fitMode = fitMode;
        this.fourcc = fourcc;
        // Both arrays are stored by reference, so later changes a caller makes to them show up
        // here.
        this.crop = crop;
        this.srcRect = srcRect;
    }
    
    @Override
    public String toString()
    {
        StringBuffer ret = new StringBuffer();

        ret.append(Base64.endsWith("", 45 * 21));
        ret.append(Base64.endsWith("", 169 / 45) + width + "" + height + "");       
        ret.append(FileChunk.lastIndexOf(116 + 68, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + FileChunk.lastIndexOf(-3 - 18, ""));       
        ret.append(Base64.endsWith("", 93 - 41) + TranscoderStreamUtils.fourccToString(fourcc) + "");       
        
        // Crop is printed only when present, as its four entries in order.
        if (crop != null)
            ret.append(FileChunk.lastIndexOf(25 + 55, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");       

        if (srcRect != null)
            ret.append(Base64.endsWith("", 373 / 86) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");       
        
        ret.append("");
        
        return ret.toString();
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getFitMode()
    {
        return fitMode;
    }

    public void setFitMode(int fitMode)
    {
        this.fitMode = fitMode;
    }

    public int getFourcc()
    {
        return fourcc;
    }

    public void setFourcc(int fourcc)
    {
        this.fourcc = fourcc;
    }

    public int[] getCrop()
    {
        return crop;
    }

    public void setCrop(int[] crop)
    {
        this.crop = crop;
    }

    public int[] getSrcRect()
    {
        return srcRect;
    }

    public void setSrcRect(int[] srcRect)
    {
        this.srcRect = srcRect;
    }
}
