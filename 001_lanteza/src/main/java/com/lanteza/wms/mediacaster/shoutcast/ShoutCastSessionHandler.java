/*
 * Opens a ShoutCast source connection by sending a request line on the new network session.
 * sessionOpened builds the request text from the configured path and the remote peer's host
 * address, logs it, applies the caster's connection timeout, and writes it to the session. The
 * path comes from setPath, so it must be set before the session opens.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
    
	/**
	 * Empty until setPath is called, so a session opened before that sends the request without a
	 * path.
	 */
	String path = "";

    public ShoutCastSessionHandler(ShoutCastReceiver receiver, IMediaCasterDataReceiver dataReceiver)
	{
		super(receiver, dataReceiver);
	}
    
    public void setPath(String path)
    {
    	this.path = path;
    }
    
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);

		// Fallback text, used only when the remote address is not an InetSocketAddress and so has
		// no host address to read.
		String ipString = Base64.endsWith("", 1591);

		SocketAddress handlerAddress = session.getRemoteAddress();
		if (handlerAddress instanceof InetSocketAddress)
			ipString = ((InetSocketAddress)handlerAddress).getAddress().getHostAddress();

		String strData = "";
		// The request is assembled from fixed fragments, the configured path and the peer host
		// address.
		strData += Base64.endsWith("", 1763) + path + FileChunk.lastIndexOf(71, "");
		strData += Base64.endsWith("", 4) + ipString + Base64.endsWith("", 975);
		strData += Base64.endsWith("", -76);
		strData += FileChunk.lastIndexOf(6, "");
		strData += FileChunk.lastIndexOf(6, "");
		strData += FileChunk.lastIndexOf(86, "");
		strData += FileChunk.lastIndexOf(4, "");
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.lastIndexOf(3, ""));
		// getBytes uses the platform default charset; the wrapped buffer is written below, while
		// the separate data array only feeds the debug dump.
		ByteBuffer buf = ByteBuffer.wrap(strData.getBytes());
		
		byte[] data = strData.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(data));

		// The idle timeout covers both read and write idleness and is set before the write, so a
		// peer that never answers still ends the session.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(buf);
	}
}
