/*
 * Shared part of the key-service stand-ins in this folder (BuyDRMKeyServiceStandIn,
 * EZDRMKeyServiceStandIn, VerimatrixKeyServiceStandIn): the keys they make and keep per stream,
 * and the loopback HTTP plumbing. It stands in for nothing by itself.
 */
package stubs.drm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

abstract class StandInKeys implements HttpHandler
{
	// one key made for one stream: 16 byte key id, 16 byte AES content key, 8 byte checksum
	static class Key
	{
		final byte[] keyId;
		final byte[] contentKey;
		final byte[] checksum;

		Key(byte[] keyId, byte[] contentKey)
		{
			this.keyId = keyId;
			this.contentKey = contentKey;
			this.checksum = checksum(keyId, contentKey);
		}
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Key> keys = new HashMap<String, Key>();
	private int requestCount = 0;

	StandInKeys() throws IOException
	{
		// loopback only: no module request goes anywhere else
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public String getHost()
	{
		return server.getAddress().getAddress().getHostAddress();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://" + getHost() + ":" + getPort();
	}

	public synchronized int getRequestCount()
	{
		return requestCount;
	}

	public synchronized int getKeyCount()
	{
		return keys.size();
	}

	// the key kept for a stream, made on first use
	synchronized Key keyFor(String stream)
	{
		Key key = keys.get(stream);
		if (key == null)
		{
			byte[] keyId = new byte[16];
			byte[] contentKey = new byte[16];
			random.nextBytes(keyId);
			random.nextBytes(contentKey);
			key = new Key(keyId, contentKey);
			keys.put(stream, key);
		}
		return key;
	}

	synchronized boolean dropKey(String stream)
	{
		return keys.remove(stream) != null;
	}

	synchronized Key findKey(String stream)
	{
		return keys.get(stream);
	}

	public final void handle(HttpExchange exchange) throws IOException
	{
		synchronized(this)
		{
			requestCount++;
		}
		try
		{
			answer(exchange, readBody(exchange));
		}
		finally
		{
			exchange.close();
		}
	}

	abstract void answer(HttpExchange exchange, byte[] body) throws IOException;

	static byte[] readBody(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int code, String contentType, byte[] data) throws IOException
	{
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	// key checksum: the first 8 bytes of the key id encrypted with the content key (AES, one block)
	static byte[] checksum(byte[] keyId, byte[] contentKey)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
			byte[] block = cipher.doFinal(keyId);
			byte[] sum = new byte[8];
			System.arraycopy(block, 0, sum, 0, sum.length);
			return sum;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] data)
	{
		StringBuilder out = new StringBuilder();
		for (byte b : data)
			out.append(String.format("%02X", b & 0xff));
		return out.toString();
	}

	static String guid(byte[] keyId)
	{
		String h = hex(keyId);
		return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20);
	}

	static String base64(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
