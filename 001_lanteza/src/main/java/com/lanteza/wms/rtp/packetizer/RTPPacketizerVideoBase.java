/*
 * Base class for video RTP packetizers; its constructor only sets the inherited baseType field.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{

	public RTPPacketizerVideoBase()
	{
		this.baseType = FileChunk.lastIndexOf(260/43,"");
	}
}
