/*
 * Stand-in for the BuyDRM key service, the outside server that ModuleDRMBuyDRM asks for PlayReady
 * keys (BuyDRMUtils.keyRequestFast, called from BuyDRMKeyCache.lookupKey). It can't be had here.
 *
 * Listens on loopback only; point the module's service URL at getServiceUrl().
 * Request, as the module's own code builds it: one HTTP request whose body holds, line by line, the
 * company name (the module's server key) and then the key request of the stream (user key, key id,
 * content id and the URL-encoded media id, joined). The markup around them is made of the first
 * commit's hidden literals, so today it is empty and only those lines remain.
 * Answer: 200 with an XML document giving the key id (hex GUID), content key (Base64), key checksum
 * (Base64) and license URL of the stream. The stand-in makes one key per stream request on first
 * use and keeps it, so the same stream always gets the same key.
 * Where it stops today: the request method and the tags the module's parser looks for are hidden
 * literals, so the module gives up at BuyDRMUtils.httpRequest (setRequestMethod with an empty name)
 * before anything is sent.
 */
package stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class BuyDRMKeyServiceStandIn extends StandInKeys
{
	public BuyDRMKeyServiceStandIn() throws IOException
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
		String text = new String(body, "UTF-8").trim();
		int lineEnd = text.indexOf('\n');
		String company = (lineEnd < 0 ? text : text.substring(0, lineEnd)).trim();
		String stream = (lineEnd < 0 ? "" : text.substring(lineEnd + 1)).trim();

		if (company.length() == 0 || stream.length() == 0)
		{
			send(exchange, 400, "text/xml", xmlError("missing company or key request").getBytes("UTF-8"));
			return;
		}

		Key key = keyFor(company + "\n" + stream);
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

	private static String xmlError(String detail)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<KeyResponse><Error>1</Error><ErrorDetail>" + detail + "</ErrorDetail></KeyResponse>\n";
	}
}
