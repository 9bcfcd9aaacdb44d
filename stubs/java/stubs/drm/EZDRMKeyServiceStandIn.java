/*
 * Stand-in for the EZDRM key service, the outside server that ModuleDRMEZDRM asks for its PlayReady
 * key (EZDRMUtils.keyRequest). It can't be had here.
 *
 * Listens on loopback only; point the module's service URL at getServiceUrl().
 * Request, as the module's own code builds it: one HTTP request whose body holds, line by line, the
 * authentication line, the user id (the module's user name), the asset id (the module's password)
 * and the authentication user again. The markup and the authentication values are the first
 * commit's hidden literals, so today they are empty and only the user and asset lines remain.
 * Answer: 200 with an XML document giving the key id (hex GUID), content key (Base64), key checksum
 * (Base64) and license URL. The stand-in makes one key per user and asset on first use and keeps it.
 * Where it stops today: the request method is a hidden literal, so the module gives up at
 * EZDRMUtils.httpRequest (setRequestMethod with an empty name) before anything is sent, and the
 * XPath expressions its parser uses are hidden too.
 */
package stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EZDRMKeyServiceStandIn extends StandInKeys
{
	public EZDRMKeyServiceStandIn() throws IOException
	{
		super();
	}

	public String getServiceUrl()
	{
		return getBaseUrl() + "/keys";
	}

	public String getLicenseUrl()
	{
		return getBaseUrl() + "/license";
	}

	void answer(HttpExchange exchange, byte[] body) throws IOException
	{
		List<String> lines = new ArrayList<String>();
		for (String line : new String(body, "UTF-8").split("\n"))
		{
			if (line.trim().length() > 0)
				lines.add(line.trim());
		}

		// a ping carries no body: the service is up
		if (lines.size() == 0)
		{
			send(exchange, 200, null, new byte[0]);
			return;
		}

		if (lines.size() < 2)
		{
			send(exchange, 400, "text/plain", "missing user or asset id".getBytes("UTF-8"));
			return;
		}

		// user id and asset id are the two lines after the (today empty) authentication line
		String stream = lines.get(0) + "\n" + lines.get(1);

		Key key = keyFor(stream);
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<KeyResponse>\n");
		xml.append("<KeyID>").append(guid(key.keyId)).append("</KeyID>\n");
		xml.append("<ContentKey>").append(base64(key.contentKey)).append("</ContentKey>\n");
		xml.append("<KeyChecksum>").append(base64(key.checksum)).append("</KeyChecksum>\n");
		xml.append("<LicenseURL>").append(getLicenseUrl()).append("</LicenseURL>\n");
		xml.append("</KeyResponse>\n");
		send(exchange, 200, "text/xml", xml.toString().getBytes("UTF-8"));
	}
}
