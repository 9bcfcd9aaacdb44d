/*
 * Encoder registered by MediaCasterCodecFactory for outgoing ByteBuffer messages, which it passes
 * to the output unchanged. It logs at info level when constructed and on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder {
	/**
	 * Built once in the static block as an unmodifiable set holding only ByteBuffer.class;
	 * getMessageTypes returns it so the demultiplexing factory routes only ByteBuffer messages
	 * here.
	 */
	private static final Set messageTypes;
	
	static {
		Set set = new HashSet();
		set.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(set);
	}
	
	public MediaCasterEncoder() {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
		logger.info(Base64.endsWith("", 14 + 30));
	}

    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
		logger.info(FileChunk.lastIndexOf(533 / 114, ""));
    	
		// Any message that is not a ByteBuffer would throw ClassCastException at this cast; the
		// registered message types keep others from reaching it.
		ByteBuffer b = (ByteBuffer)message; 
		
    	out.write(b);               
    }
    
    public Set getMessageTypes() {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
		logger.info(Base64.endsWith("", 3 * 21));
        return messageTypes;
    }
}
