/*
 * Wraps a TranscoderStreamDestination in the shared destination base type, adding only the stored
 * reference and a fixed string form.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{

	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		return Base64.endsWith("", 42 - 5);
	}

}
