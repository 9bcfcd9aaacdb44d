/*
 * Audio settings for one destination, extending the shared base with free-form encoding parameters
 * and a flag for logging them. The flag's value is read from the destination's properties in init.
 * The codec, implementation, bitrate and destination fields used here come from the base class.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * A repeated name replaces the earlier value. getEncodingParameters returns this map itself,
	 * so callers' changes go straight into it.
	 */
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logEncodingParameters = false;
	

	public void init(TranscoderStreamDestination streamDestination)
	{
		super.init(streamDestination);
		// If the property is absent, the current field value is kept, which is false unless it was
		// set earlier.
		this.logEncodingParameters = streamDestination.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(1225, ""), this.logEncodingParameters);	
	}
	
	public void addEncodingParameter(String name,String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	/**
	 * Only stores the destination; properties are not read until init is called.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination streamDestination)
	{
		this.destination = streamDestination;
	}
	
	public String toString()
	{
		StringBuffer ret = new StringBuffer();
			
		ret.append(Base64.endsWith("", 5));
		// A pass-through codec prints a fixed label, and any other codec is named by
		// FLVUtils.audioCodecToString.
		ret.append(FileChunk.lastIndexOf(255, "") + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.endsWith("", 2115) : FLVUtils.audioCodecToString(codec))+FileChunk.lastIndexOf(61, ""));
		ret.append(Base64.endsWith("", 2565) + implementation +FileChunk.lastIndexOf(109, ""));
		ret.append(FileChunk.lastIndexOf(5, "") + bitrate + "");
		ret.append("");

		return ret.toString();
	}


	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}


	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
}
