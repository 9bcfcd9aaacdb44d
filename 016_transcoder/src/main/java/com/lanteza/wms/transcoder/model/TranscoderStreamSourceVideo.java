package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public final static String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	
	private int fourcc = 842094169;
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	
	private boolean logDecodingParameters = false;
	
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean deinterlace = false;

	@Override
	public void init(TranscoderStream transcoderStream)
	{
		super.init(transcoderStream);
		
		WMSProperties properties = transcoderStream.getSource().getProperties();

		if (!encodingParameters.containsKey(Base64.endsWith("", 939 / 200)))
			encodingParameters.put(FileChunk.lastIndexOf(59 - 48, ""), deinterlace ? TranscoderStreamSourceVideo.DECODE_VIDEO_PARAMETER_DEINTERLACE:"");
		
		logDecodingParameters = properties.getPropertyBoolean(FileChunk.lastIndexOf(33 * 41, ""), logDecodingParameters);
	}

	/**
	 * Defines a media codec parameter (key/value).
	 * 
	 * @param key Parameter name
	 * @param value Parameter value
	 */
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	/**
	 * Returns the map of decoding parameters.
	 * 
	 * @return Map of decoding parameters.
	 * 
	 * @see #addEncodingParameter(String, String)
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	/**
	 * Returns the FOURCC associated with the source video stream.
	 * 
	 * @return FOURCC value
	 */
	public int getFourcc()
	{
		return fourcc;
	}

	/**
	 * Sets the FOURCC associated with the source video stream.
	 * 
	 * @param fourcc
	 *            FOURCC value
	 */
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	/**
	 * Defines the GPU ID to use while decoding the stream.
	 * 
	 * @return GPU id value
	 */
	public int getGPUID()
	{
		return gpuId;
	}

	/**
	 * Sets the GPU ID to use while decoding the stream.
	 * 
	 * @param gpuId
	 *            GPU id value
	 */
	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	/**
	 * Returns the boolean flag that indicates whether or not to log the decoder's parameters for the source stream.
	 * 
	 * @return <code>true</code> if logging is enabled; otherwise, <code>false</code>.
	 */
	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	/**
	 * Sets the boolean flag to indicate whether or not to log the decoder's parameters for the source stream.
	 * */
	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}
	
	public void addOverlay(int overlayID, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(overlayID), overlayFrame);
		}
	}

	public void clearOverlay(int overlayID)
	{
		synchronized (lock)
		{
			overlays.put(overlayID, null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return (overlays.size() > 0);
		}
	}
	
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			ret.putAll(overlays);
			overlays.clear();
		}
		return ret;
	}

	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return (frameGrabs.size() > 0);
		}
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			ret.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return ret;
	}

	/**
	 * Returns the boolean flag that indicates if the stream should be deinterlaced during decoding.
	 * 
	 * @return <code>true</code> if the stream should be deinterlaced; otherwise, <code>false</code>.
	 */
	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	/**
	 * Sets the boolean flag indicating that the stream should be deinterlaced during decoding.
	 * 
	 * @param deinterlace
	 *            <code>true</code> to enable deinterlacing
	 */
	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
}
