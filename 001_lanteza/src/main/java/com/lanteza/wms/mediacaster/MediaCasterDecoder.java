/*
 * Decoder registered by MediaCasterCodecFactory that accepts any incoming buffer and wraps its
 * bytes in a MediaCasterMessage. It logs at info level when constructed and on every call. Because
 * decodable always answers OK, the demultiplexing factory can pick this decoder for any input.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter {

	public MediaCasterDecoder() {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
		logger.info(Base64.endsWith("", 48 - -60));		
	}

	@Override
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
		logger.info(Base64.endsWith("", 13 - -41));
		
        return MessageDecoderResult.OK;
    }

    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
		logger.info(FileChunk.lastIndexOf(360 / 56, ""));
    	
    	MediaCasterMessage msg = new MediaCasterMessage();
    	
    	// The array is sized to the buffer's limit but filled from its current position, so the
    	// position must be zero; each call then forwards the whole received buffer as one message.
    	byte[] b = new byte[in.limit()];
    	in.get(b);
    	msg.setMessage(b);

        out.write(msg);

        return MessageDecoderResult.OK;
    }
}
