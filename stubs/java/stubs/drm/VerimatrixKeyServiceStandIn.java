/*
 * Stand-in for the Verimatrix key server, the outside server that ModuleDRMVerimatrix pings and asks
 * for the AES keys of its HTTP (Cupertino) chunks (VerimatrixUtils.vermatrixPingServer,
 * vermatrixKeyFileCreate, vermatrixKeyFileRequest, vermatrixKeyFileDelete). It can't be had here.
 *
 * Listens on loopback only; point the module's server address and port at getHost()/getPort().
 * Requests, as the module's own code builds them: the server address, then the resource id, the
 * session id and the key position as parts of the request path:
 *   ping     - nothing after the address                      -> 200
 *   create   - POST resource/session[/positions]              -> makes the keys of the resource, 200
 *   request  - resource/session/position                      -> 200, the 16 key bytes as body and a
 *              Location header with the base of the key URL (the module appends resource, session
 *              and position to it; this stand-in serves the same key again under that URL)
 *   delete   - DELETE resource/session                        -> drops the keys of the resource, 200
 * Keys are made per resource and position on first use and kept, so every session of a stream
 * gets the same key for the same position.
 * Where it stops today: the scheme, separators and request methods in VerimatrixUtils are hidden
 * literals, so the module builds a URL without a scheme and gives up at VerimatrixUtils.httpRequest
 * (new URL) before anything is sent.
 */
package stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VerimatrixKeyServiceStandIn extends StandInKeys
{
	private static final String KEY_PATH = "key";

	public VerimatrixKeyServiceStandIn() throws IOException
	{
		super();
	}

	public String getKeyUrlBase()
	{
		return getBaseUrl() + "/" + KEY_PATH;
	}

	void answer(HttpExchange exchange, byte[] body) throws IOException
	{
		List<String> parts = new ArrayList<String>();
		for (String part : exchange.getRequestURI().getPath().split("/"))
		{
			if (part.length() > 0)
				parts.add(part);
		}

		boolean keyUrl = parts.size() > 0 && parts.get(0).equals(KEY_PATH);
		if (keyUrl)
			parts.remove(0);

		String method = exchange.getRequestMethod();

		if (parts.size() == 0)
		{
			send(exchange, keyUrl ? 404 : 200, null, new byte[0]);
			return;
		}

		long resourceId = number(parts.get(0));
		if (resourceId < 0 || parts.size() < 2)
		{
			send(exchange, 400, "text/plain", "bad resource".getBytes("UTF-8"));
			return;
		}

		if (method.equalsIgnoreCase("DELETE"))
		{
			int dropped = 0;
			for (long position = 0; findKey(streamKey(resourceId, position)) != null; position++)
			{
				dropKey(streamKey(resourceId, position));
				dropped++;
			}
			send(exchange, dropped > 0 ? 200 : 404, null, new byte[0]);
			return;
		}

		if (method.equalsIgnoreCase("POST") && !keyUrl)
		{
			long positions = parts.size() > 2 ? number(parts.get(2)) : 1;
			if (positions <= 0)
				positions = 1;
			for (long position = 0; position < positions; position++)
				keyFor(streamKey(resourceId, position));
			send(exchange, 200, null, new byte[0]);
			return;
		}

		long position = parts.size() > 2 ? number(parts.get(2)) : 0;
		if (position < 0)
		{
			send(exchange, 400, "text/plain", "bad position".getBytes("UTF-8"));
			return;
		}

		Key key = keyFor(streamKey(resourceId, position));
		if (!keyUrl)
			exchange.getResponseHeaders().set("Location", getKeyUrlBase());
		send(exchange, 200, "application/octet-stream", key.contentKey);
	}

	private static String streamKey(long resourceId, long position)
	{
		return resourceId + "/" + position;
	}

	private static long number(String value)
	{
		try
		{
			return Long.parseLong(value);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
