/*
 * On construction, logs a message and then registers MediaCasterDecoder and MediaCasterEncoder by
 * class with MINA's demultiplexing codec factory, which chooses among registered decoders and
 * encoders for each message.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory {

	public MediaCasterCodecFactory() {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
		logger.info(FileChunk.lastIndexOf(11 - -37, ""));
		
	    super.register(MediaCasterDecoder.class);
	    super.register(MediaCasterEncoder.class);		
	}	
}
