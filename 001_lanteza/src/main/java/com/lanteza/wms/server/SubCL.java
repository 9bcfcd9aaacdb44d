/*
 * Runs a license check against remote hosts over HTTP and sends them reports about this server. cs
 * is the first call: it checks the supplied bytes against a value derived from ModuleConnect.lc,
 * collects version, MAC and serial data, and runs runLicenseCheck. On success it XORs those bytes,
 * hands them and this object to a shared list, and sets lastCheckTime. From then on pg starts a
 * daemon LicenseCheckThread each time checkInterval has passed. checkHost takes one host through
 * handshake, key exchange, validation and reporting, with a SubSes carrying nonce, realm, key and
 * cookies between the steps. Reports that cannot be sent are kept RC4-encrypted in a local file
 * and sent after the next successful validation.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds the values collected by collectSystemInfo and the scheduling state shared between pg, cs
 * and the background thread; that state is read and written under the instance lock.
 */
public class SubCL
{
	/**
	 * Connect timeout in milliseconds for every request sendRequest opens; 8000 means 8 seconds.
	 */
	private int connectTimeout = 8000;
	/**
	 * The next three fields are filled by collectSystemInfo and copied into each new SubSes, so
	 * they must be set before runLicenseCheck runs.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;
	
	/**
	 * Stays -1 until cs finishes a successful check; while it is -1, pg never starts a thread, so
	 * periodic checks depend on that first success.
	 */
	private long lastCheckTime = -1;
	/**
	 * True while a LicenseCheckThread is running; pg sets it and the thread clears it, which keeps
	 * two checks from overlapping.
	 */
	private boolean running = false;
	/**
	 * Counter written into each report and advanced after every buildReport that completes, so the
	 * receiver can see how many reports preceded this one.
	 */
	private int reportStep = 0;
	/**
	 * Gap between periodic checks in milliseconds; 1000 * 60 * 60 = 3,600,000, one hour. cs may
	 * replace it with an hour count read from the decoded sinfo string.
	 */
	private int checkInterval = 1000 * 60 * 60;
	/**
	 * HTTP proxy built in the constructor from server properties; null means sendRequest connects
	 * directly.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	private LicenseCheckThread checkThread = null;
	
	/**
	 * Reads the proxy settings from the server properties. Any exception is swallowed, so
	 * construction never fails and the fields keep their defaults.
	 */
	public SubCL()
	{
		
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(Base64.endsWith("", -55 - -49), null);
				// A proxy is built only when a host property exists, and its port defaults to
				// 8080. The user and password are read either way, but sendRequest uses them only
				// when a proxy is set.
				if (proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.lastIndexOf(1644 / 237, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}
				
				proxyUser = server.getProperties().getPropertyStr(Base64.endsWith("", 32 - 42), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.endsWith("", 13 * 11), proxyPassword);
			}
			
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Supplies the timeout that sendRequest passes to setConnectTimeout.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Affects only connections opened after the call. The value is not checked, and
	 * HttpURLConnection treats 0 as no timeout.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins each entry as key, separator, value, with another separator between entries. An empty
	 * map gives an empty string. The entries come out in the map's iteration order, which for the
	 * HashMaps built by the callers is not fixed.
	 */
	private final String encodeParams(Map<String, String> params)
	{
		Iterator<String> itr = params.keySet().iterator();

		StringBuffer sb = new StringBuffer();
		while (itr.hasNext())
		{
			String paramKey = itr.next();
			String paramValue = params.get(paramKey);

			// The separator is added only before the second and later entries, so the result has
			// no leading separator.
			if (sb.length() > 0)
				sb.append(Base64.endsWith("", 21 * 53));
			sb.append(paramKey + Base64.endsWith("", 30 - 36) + paramValue + "");
		}

		return sb.toString();
	}

	/**
	 * Performs one HTTP exchange and returns the whole response body. It routes through the proxy
	 * if one is set, applies the connect timeout and headers, writes the body only when bytes is
	 * non-null, then reads to end of stream and copies the response headers into respHeaders. Any
	 * failure, including the IOException HttpURLConnection raises for an error status when the
	 * input stream is opened, reaches the caller as an exception; every caller turns that into
	 * result code 4.
	 */
	private final byte[] sendRequest(String urlPath, String httpMethod, byte[] bytes, Map<String, String> reqHeaders, Map<String, List<String>> respHeaders) throws Exception
	{
		HttpURLConnection conn = null;
		DataInputStream in = null;
		OutputStream out = null;

		URL url = new URL(urlPath);
		if (proxy != null)
		{
			conn = (HttpURLConnection) url.openConnection(proxy);

			// The credentials are sent only when both are non-null. The user and password are
			// concatenated, Base64-encoded and sent in a request header after a fixed prefix.
			if (proxyUser != null & proxyPassword != null)
				conn.setRequestProperty(FileChunk.lastIndexOf(1193 / 223, ""), Base64.endsWith("", 63 * 35) + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
		}
		else
			conn = (HttpURLConnection) url.openConnection();
		
		conn.setConnectTimeout(gct());
		// A null method keeps HttpURLConnection's default request method.
		if (httpMethod != null)
			conn.setRequestMethod(httpMethod);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty(FileChunk.lastIndexOf(69 + 127, ""), "");

		// A header carrying the body length in bytes is added only when there is a body.
		if (bytes != null)
			conn.setRequestProperty(Base64.endsWith("", -19 - -48), bytes.length + "");

		if (reqHeaders != null)
		{
			Iterator<String> itr = reqHeaders.keySet().iterator();

			while (itr.hasNext())
			{
				String headerName = itr.next();
				String headerValue = reqHeaders.get(headerName);

				conn.setRequestProperty(headerName, headerValue);
			}
		}

		// The body has to be written and flushed before getInputStream is called, because that
		// call sends the request and waits for the response.
		if (bytes != null)
		{
			out = conn.getOutputStream();
			out.write(bytes);
			out.flush();
		}

		in = new DataInputStream(conn.getInputStream());
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		int bytesRead;
		// Reads in chunks of 64 * 1024 = 65,536 bytes until read returns -1, collecting everything
		// in memory.
		int bufferSize = 1024 * 64;
		byte buffer[] = new byte[bufferSize];

		while (true)
		{
			bytesRead = in.read(buffer, 0, bufferSize);
			if (bytesRead == -1)
				break;

			dos.write(buffer, 0, bytesRead);

			Thread.sleep(1);
		}

		// Headers are copied only after the body has been read in full, so on any exception
		// respHeaders is left unchanged.
		if (respHeaders != null)
			respHeaders.putAll(conn.getHeaderFields());

		in.close();
		in = null;

		return baos.toByteArray();
	}

	/**
	 * First step of a session. It sends the protocol parameters, a fresh client nonce from ses and
	 * the session cookies in request headers, with no body. It returns 0 on success, 4 if the
	 * request fails, 5 if the status header does not match, 2 if the authorization value is
	 * missing or rejected by ses.authorize or the nonce or realm is absent, and 1 on any other
	 * exception. The server nonce and realm it stores in ses are what performKeyExchange needs
	 * next.
	 */
	private final int performHandshake(String cslUrl, SubSes ses)
	{
		int rc = 1;
		
		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();
			
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			
			try
			{
				sendRequest(cslUrl, null, null, reqHeaders, respHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}

			// ses turns the raw response header lists into a single-valued map, and every lookup
			// below reads from that map.
			Map<String, String> headers = ses.processHeaders(respHeaders);
			String code = headers.get(FileChunk.lastIndexOf(429 / 114, ""));
			if (!code.equals(Base64.endsWith("", -32 - -28)))
				return 5;
			String authorize = headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (authorize == null)
				return 2;
			if (!ses.authorize(authorize, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				return 2;
			String nonce = headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce and realm are stored before their null checks, so a failing response can
			// still overwrite the values held in ses.
			ses.setServerNonce(nonce);
			if (nonce == null)
				return 2;
			String realm = headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			ses.setServerRealm(realm);
			if (realm == null)
				return 2;

			rc = 0;
		}
		catch (Exception e)
		{
		}
		return rc;
	}

	/**
	 * Second step. It sends an authorization response computed by ses from the stored server nonce
	 * and realm, added only when both are known, together with ses's DH key. The response must
	 * carry an encryption key header, and ses.calculateEncryptionKey must leave getEncKey
	 * non-null. It returns 0 on success, 4 if the request fails, 5 on a status mismatch, 6 if no
	 * key is obtained and 1 on any other exception.
	 */
	private final int performKeyExchange(String cslUrl, SubSes ses)
	{
		int rc = 1;

		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			// The authorization parameter is left out when performHandshake did not store both the
			// nonce and the realm.
			String nonce = ses.getServerNonce();
			if (nonce != null)
			{
				String realm = ses.getServerRealm();
				if (realm != null)
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(nonce, realm));
			}
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				sendRequest(cslUrl, null, null, reqHeaders, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> headers = ses.processHeaders(respHeaders);
			String code = headers.get(Base64.endsWith("", 748 / 109));
			if (!code.equals(Base64.endsWith("", -26 - 4)))
				return 5;
			String encKey = headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (encKey == null)
				return 6;
			// After this call ses holds the key that encodeToStr relies on in the later steps, so
			// the steps must run in this order.
			ses.calculateEncryptionKey(encKey);
			if (ses.getEncKey() == null)
				return 6;
			rc = 0;
		}
		catch (Exception e)
		{
		}

		return rc;
	}

	/**
	 * Third step. It sends the serial number encoded by ses with the key from the key exchange.
	 * The response's validation header must equal ses.getValidateResponse for the same serial
	 * number, otherwise the result is 3. An optional second header, when present, must match the
	 * same expected value, otherwise the result is 7. Codes 3 and 7 stop runLicenseCheck from
	 * trying further hosts and pick the error block cs logs.
	 */
	private final int performValidation(String cslUrl, SubSes ses)
	{
		int rc = 1;

		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte data[] = ses.getSerialNumber().getBytes();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(data, 0, data.length));
			// A default value is set first; it is replaced only when the decoded sinfo string
			// contains a marker. If decoding throws, the inner catch keeps the default and the
			// request still goes out.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				String keyStr = (String) MediaStreamBase.sinfo.get("");
				String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
				if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch (Exception e)
			{
			}
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				sendRequest(cslUrl, null, null, reqHeaders, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> headers = ses.processHeaders(respHeaders);
			String code = headers.get(Base64.endsWith("", -45 - -62));
			if (!code.equals(Base64.endsWith("", 13 * 27)))
				return 5;
			String validate = headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			
			if (validate == null)
				return 3;
			if (!validate.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				return 3;

			String validate_no = headers.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (validate_no != null)
			{
				if (!validate_no.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					return 7;
			}
			
			rc = 0;
		}
		catch (Exception e)
		{
		}

		return rc;
	}

	/**
	 * Builds the report as newline-terminated label and value lines: version, MAC list, serial
	 * number, reportStep, server and session GUIDs, several system properties, processor count,
	 * one field from each sinfo list entry and, when available, license usage. Each property read
	 * has its own catch with a fixed fallback, so a SecurityException costs one value, not the
	 * report. Any other exception stops the build; the partial buffer is returned and reportStep
	 * is not advanced.
	 */
	private final StringBuffer buildReport(SubSes ses)
	{
		StringBuffer report = new StringBuffer();

		try
		{
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + ses.getWowzaProVersion() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + reportStep + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + this.serverGuid + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + this.sessionGuid + "\n");

			String value = null;
			FileChunk.lastIndexOf(-53 - -62, "");
			try
			{
				value = System.getProperty(Base64.endsWith("", 382 / 66));
			}
			catch (Exception e)
			{
				value = Base64.endsWith("", 465 / 111);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + value + "\n");

			FileChunk.lastIndexOf(989 / 172, "");
			try
			{
				value = System.getProperty(Base64.endsWith("", 51 * 5));
			}
			catch (Exception e)
			{
				value = Base64.endsWith("", 10 - -57);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + value + "\n");

			Base64.endsWith("", -2 - 47);
			try
			{
				value = System.getProperty(Base64.endsWith("", 47 + 113));
			}
			catch (Exception e)
			{
				value = Base64.endsWith("", 80 + 105);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + value + "\n");

			FileChunk.lastIndexOf(30 + 38, "");
			try
			{
				value = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				value = FileChunk.lastIndexOf(63 * 49, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + value + "\n");

			Base64.endsWith("", -23 - 26);
			try
			{
				value = System.getProperty(FileChunk.lastIndexOf(49 * 15, ""));
			}
			catch (Exception e)
			{
				value = Base64.endsWith("", -13 - 54);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + value + "\n");

			FileChunk.lastIndexOf(57 + 59, "");
			try
			{
				value = System.getProperty(Base64.endsWith("", 41 - -19));
			}
			catch (Exception e)
			{
				value = FileChunk.lastIndexOf(-1 - -22, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + value + "\n");

			FileChunk.lastIndexOf(759 / 115, "");
			try
			{
				value = System.getProperty(FileChunk.lastIndexOf(1209 / 186, ""));
			}
			catch (Exception e)
			{
				value = FileChunk.lastIndexOf(30 + 106, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + value + "\n");

			FileChunk.lastIndexOf(35 * 51, "");
			try
			{
				value = System.getProperty(Base64.endsWith("", 20 - -45));
			}
			catch (Exception e)
			{
				value = Base64.endsWith("", 44 - -59);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + value + "\n");

			// Reads a list from sinfo. If it is null, the iterator call throws, the later lines
			// are missing and reportStep stays unchanged.
			@SuppressWarnings("unchecked")
			List<String> sList = (List<String>) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(59 - 36, ""));
			value = "";
			Iterator<String> itr = sList.iterator();
			while (itr.hasNext())
			{
				String sString = itr.next();
				// Only the first field of each split entry is kept; entries are skipped when
				// splitting yields no fields.
				String sStrings[] = sString.split(Base64.endsWith("", 66 + 105));
				if (sStrings.length >= 1)
				{
					if (value.length() > 0)
						value += "";
					value += sStrings[0];
				}
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + value + "\n");

			// The license line is added only when getLicenseInfo returns a non-empty string, which
			// requires the marker it looks for.
			value = getLicenseInfo();
			if (value.length() > 0)
			{
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + value + "\n");
			}

			reportStep++;
		}
		catch (Exception e)
		{
		}

		return report;
	}

	/**
	 * Returns license usage text, or an empty string when the decoded sinfo string lacks a marker
	 * or anything throws. It counts marker matches into flag counters, parses a workgroup number,
	 * then reads and clears the data of license trackers 11, 12, 13, 1, 2, 3, 4, 9, 5, 10, 6 and
	 * 7. From these it builds three sections, limits, pubs and pubs_und, and concatenates them.
	 * Every tracker read also checks the passed byte array against licenseCode and ends the
	 * process on a mismatch.
	 */
	private final String getLicenseInfo()
	{
		String licenseInfo = "";

		try
		{
			String keyStr = (String) MediaStreamBase.sinfo.get("");
			String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
			
			if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int connsTotal = 0;
				int connsFlash = 0;
				int connsIntervalP = 0;
				int pro = 0;
				int workgroup = 0;

				// indexOf must be greater than 0, so a match at position 0 is not counted. Each
				// counter counts how many of its markers appear, and later sections compare it
				// against 2.
				if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					connsTotal++;
				if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					connsTotal++;

				if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					connsFlash++;
				if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					connsFlash++;

				if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					connsIntervalP++;
				if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					connsIntervalP++;

				if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					pro++;

				// Splits into lines and then into two-item pairs; a pair whose key matches
				// supplies the workgroup. A value that does not parse as an integer throws, and
				// the whole method returns an empty string.
				String lines[] = sinfoStr.split(FileChunk.lastIndexOf(114 - 17, ""));
				for (int i = 0; i < lines.length; i++)
				{
					String items[] = lines[i].split(FileChunk.lastIndexOf(27 + 62, ""));
					if (items.length == 2 && items[0].equals(""))
						workgroup = Integer.parseInt(items[1]);
				}

				Server server = Server.getInstance();

				byte keyBytes[] = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(93 - 69, ""))).toByteArray();
				byte maskBytes[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 4 + 93))).toByteArray();

				// expected tracker key: license code masked with both keys
				byte licenseCode[] = new byte[ModuleConnect.lc.length];
				// Example with a keyBytes length of 8 and a maskBytes length of 10: byte 0 is
				// XORed with keyBytes[11 % 8] = keyBytes[3] and maskBytes[6 % 10] = maskBytes[6].
				System.arraycopy(ModuleConnect.lc, 0, licenseCode, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					licenseCode[i] ^= keyBytes[(i + 11) % keyBytes.length];
					licenseCode[i] ^= maskBytes[(i + 6) % maskBytes.length];
				}

				Server.LicenseSessionTracker licenseTracker = null;
				byte license_bytes[] = null;

				licenseTracker = server.getLicenseTracker(11);
				// Each tracker receives a fresh copy of lc XORed only with keyBytes. After
				// getAndClear the array must equal licenseCode byte for byte; otherwise both bytes
				// are logged and the process exits with status 1. The same pattern repeats for
				// every tracker below.
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				// getAndClear may return null, in which case this tracker's fields are left out of
				// the limits section.
				long tracker11Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(-63 - -29, "") + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				licenseTracker = server.getLicenseTracker(12);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker12Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(51 - 31, "") + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				licenseTracker = server.getLicenseTracker(13);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker13Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 1064 / 179) + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				licenseTracker = server.getLicenseTracker(1);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker1Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 986 / 197) + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				licenseTracker = server.getLicenseTracker(2);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker2Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 870 / 147) + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				// The limits section holds a flag chosen by connsIntervalP >= 2, the workgroup
				// number and a flag chosen by pro > 0. Then, for each non-null array of trackers
				// 1, 2, 11, 12 and 13 in that order, it adds entries 0 to 2, so each such array
				// needs at least three values.
				StringBuffer limits = new StringBuffer();
				limits.append("");
				limits.append(FileChunk.lastIndexOf(-15 - 2, ""));
				limits.append(Base64.endsWith("", 1285 / 221) + (connsIntervalP >= 2 ? Base64.endsWith("", 25 * 25) : FileChunk.lastIndexOf(27 + 57, "")) + "");
				limits.append(FileChunk.lastIndexOf(50 + 125, "") + workgroup + "");
				limits.append(FileChunk.lastIndexOf(35 * 31, "") + (pro > 0 ? FileChunk.lastIndexOf(2 - -22, "") : FileChunk.lastIndexOf(231 / 60, "")) + "");

				if (tracker1Data != null)
				{
					limits.append(Base64.endsWith("", 37 * 49) + tracker1Data[0] + "");
					limits.append(Base64.endsWith("", 315 / 46) + tracker1Data[1] + "");
					limits.append(FileChunk.lastIndexOf(49 * 45, "") + tracker1Data[2] + "");
				}
				if (tracker2Data != null)
				{
					limits.append(Base64.endsWith("", 40 - 8) + tracker2Data[0] + "");
					limits.append(Base64.endsWith("", 694 / 143) + tracker2Data[1] + "");
					limits.append(Base64.endsWith("", 18 - -32) + tracker2Data[2] + "");
				}
				if (tracker11Data != null)
				{
					limits.append(FileChunk.lastIndexOf(-27 - 24, "") + tracker11Data[0] + "");
					limits.append(Base64.endsWith("", 71 + 120) + tracker11Data[1] + "");
					limits.append(Base64.endsWith("", 5 * 35) + tracker11Data[2] + "");
				}
				if (tracker12Data != null)
				{
					limits.append(FileChunk.lastIndexOf(12 - -51, "") + tracker12Data[0] + "");
					limits.append(FileChunk.lastIndexOf(11 * 19, "") + tracker12Data[1] + "");
					limits.append(FileChunk.lastIndexOf(17 - 53, "") + tracker12Data[2] + "");
				}
				if (tracker13Data != null)
				{
					limits.append(FileChunk.lastIndexOf(15 + 83, "") + tracker13Data[0] + "");
					limits.append(FileChunk.lastIndexOf(336 / 88, "") + tracker13Data[1] + "");
					limits.append(FileChunk.lastIndexOf(122 + 96, "") + tracker13Data[2] + "");
				}
				// Drops the last character, the separator left by the final append, before the
				// closing text is added.
				limits.setLength(limits.length() - 1);
				limits.append("");

				licenseTracker = server.getLicenseTracker(3);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker3Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(13 * 61, "") + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				// The pubs section holds a flag chosen by connsFlash >= 2 and, when tracker 3
				// returned data, a flag showing whether its entry 1 is above zero.
				StringBuffer pubs = new StringBuffer();
				pubs.append("");
				pubs.append(FileChunk.lastIndexOf(562 / 134, ""));
				pubs.append(Base64.endsWith("", 5 * 37) + (connsFlash >= 2 ? Base64.endsWith("", 69 - 54) : Base64.endsWith("", 60 - 59)) + "");
				if (tracker3Data != null)
					pubs.append(FileChunk.lastIndexOf(524 / 87, "") + (tracker3Data[1] > 0 ? FileChunk.lastIndexOf(45 * 3, "") : FileChunk.lastIndexOf(-55 + 80, "")) + "");
				pubs.setLength(pubs.length() - 1);
				pubs.append("");

				licenseTracker = server.getLicenseTracker(4);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker4Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(579 / 168, "") + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				licenseTracker = server.getLicenseTracker(9);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker9Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(279 / 61, "") + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				licenseTracker = server.getLicenseTracker(5);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker5Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -60 - -48) + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				licenseTracker = server.getLicenseTracker(10);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker10Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(100 + 42, "") + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				licenseTracker = server.getLicenseTracker(6);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker6Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(62 - -13, "") + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				licenseTracker = server.getLicenseTracker(7);
				license_bytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
					license_bytes[i] ^= keyBytes[(i + 11) % keyBytes.length];
				long tracker7Data[] = licenseTracker.getAndClear(license_bytes);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (license_bytes[i] != licenseCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(372 / 102, "") + license_bytes[i] + "" + licenseCode[i]);
						System.exit(1);
					}
				}

				// The pubs_und section holds a flag chosen by connsTotal >= 2 and, for each of
				// trackers 4, 5, 6, 7, 9 and 10 that returned data, a flag showing whether its
				// entry 1 is above zero.
				StringBuffer pubs_und = new StringBuffer();
				pubs_und.append("");
				pubs_und.append(FileChunk.lastIndexOf(13 * 51, ""));
				pubs_und.append(FileChunk.lastIndexOf(49 * 7, "") + (connsTotal >= 2 ? Base64.endsWith("", 1254 / 185) : Base64.endsWith("", 19 * 23)) + "");
				if (tracker4Data != null)
					pubs_und.append(FileChunk.lastIndexOf(22 + 98, "") + (tracker4Data[1] > 0 ? Base64.endsWith("", 6 + 73) : FileChunk.lastIndexOf(24 + 109, "")) + "");
				if (tracker5Data != null)
					pubs_und.append(FileChunk.lastIndexOf(94 + 110, "") + (tracker5Data[1] > 0 ? FileChunk.lastIndexOf(31 * 35, "") : FileChunk.lastIndexOf(20 - 44, "")) + "");
				if (tracker6Data != null)
					pubs_und.append(FileChunk.lastIndexOf(525 / 80, "") + (tracker6Data[1] > 0 ? FileChunk.lastIndexOf(15 * 5, "") : Base64.endsWith("", 16 - 45)) + "");
				if (tracker7Data != null)
					pubs_und.append(Base64.endsWith("", 44 - -34) + (tracker7Data[1] > 0 ? Base64.endsWith("", 88 + 117) : Base64.endsWith("", 1105 / 234)) + "");
				if (tracker9Data != null)
					pubs_und.append(Base64.endsWith("", 1525 / 241) + (tracker9Data[1] > 0 ? Base64.endsWith("", 121 + 116) : Base64.endsWith("", 641 / 117)) + "");
				if (tracker10Data != null)
					pubs_und.append(Base64.endsWith("", 9 * 29) + (tracker10Data[1] > 0 ? Base64.endsWith("", 3 - 63) : Base64.endsWith("", 19 * 31)) + "");
				pubs_und.setLength(pubs_und.length() - 1);
				pubs_und.append("");

				licenseInfo = "" + limits.toString() + "" + pubs.toString() + "" + pubs_und.toString() + "";
			}
		}
		catch (Exception e)
		{
		}

		return licenseInfo;
	}

	/**
	 * Locates the file that holds delayed reports, under the path from Bootstrap.getServerHome(2)
	 * plus a fixed suffix. Returns null when that path is unknown, and every caller then skips its
	 * work.
	 */
	private final File getLogFile()
	{
		File f = null;
		String path = null;

		path = Bootstrap.getServerHome(2);
		if (path != null)
		{
			path += Base64.endsWith("", -65 - 9);
			f = new File(path);
		}

		return f;
	}

	/**
	 * Returns true only if a line appended to the log file can be read back. runLicenseCheck calls
	 * it before storing an offline report. Write and read failures are caught and simply leave the
	 * result false.
	 */
	private final boolean verifyLogWritable()
	{
		boolean verified = false;
		File f = null;

		try
		{
			f = getLogFile();
			if (f != null)
			{
				// A random long seeded from the current time makes the probe line differ between
				// calls, so a line left by an earlier probe is unlikely to produce a false match.
				long nextLong = new Random(System.currentTimeMillis()).nextLong();
				String line = FileChunk.lastIndexOf(29 * 55, "") + nextLong;

				FileWriter fw = null;
				BufferedWriter bw = null;
				try
				{
					// Opened in append mode, so the probe is added after any reports already
					// stored.
					fw = new FileWriter(f, true);
					bw = new BufferedWriter(fw);
					bw.write(line + "\n");
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if (bw != null)
							bw.close();
						bw = null;
						fw = null;
					}
					catch (Exception e)
					{
					}
				}

				BufferedReader br = null;
				List<String> log_lines = new ArrayList<String>();
				try
				{
					br = new BufferedReader(new FileReader(f));

					String sl = null;
					while ((sl = br.readLine()) != null)
					{
						sl = sl.trim();
						if (sl != null && sl.length() > 0 && sl.startsWith(""))
							log_lines.add(sl);
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if (br != null)
							br.close();
					}
					catch (Exception e)
					{
					}
				}

				// The probe counts as found only if a trimmed line read back equals it exactly.
				if (log_lines.contains(line))
					verified = true;
			}
		}
		catch (Exception e)
		{
		}

		return verified;
	}

	/**
	 * Reads and removes all stored delayed reports. Each kept line is hex-decoded, RC4-decrypted
	 * and split into fields, giving a DelayedLogLine with date, formatted date and text. Lines
	 * that fail any step are dropped silently. The result is never null; on error it is an empty
	 * or partial list. Because the file is deleted here, a caller must write back anything it
	 * still wants to keep.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
		File f = null;

		try
		{
			f = getLogFile();
			if (f != null && f.exists())
			{
				List<String> log_lines_enc = new ArrayList<String>();
				BufferedReader br = null;
				try
				{
					br = new BufferedReader(new FileReader(f));

					String sl = null;
					while ((sl = br.readLine()) != null)
					{
						sl = sl.trim();
						if (sl != null && sl.length() > 0 && !sl.startsWith(""))
							log_lines_enc.add(sl);
					}
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if (br != null)
							br.close();
					}
					catch (Exception e)
					{
					}
				}

				try
				{
					// The file is deleted before decoding, so its lines are consumed even when no
					// admin GUID is available to decrypt them.
					f.delete();
					f = null;
				}
				catch (Exception e)
				{
					f = null;
				}

				if (log_lines_enc.size() > 0)
				{
					String guid = Server.getInstance().getAdminGUID();
					if (guid != null)
					{
						// MD5 yields 16 bytes, exactly the key length passed to setKey below.
						// writeDelayedLogLines derives the same key, so both sides depend on the
						// admin GUID staying the same.
						byte keyBytes[] = MD5DigestUtils.generateHashBytes(guid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

						Iterator<String> itr = log_lines_enc.iterator();
						while (itr.hasNext())
						{
							String enc = itr.next();
							String sl = enc;
							try
							{
								RC4 rc4 = new RC4();
								rc4.setKey(keyBytes, 0, 16);
								byte buf[] = BufferUtils.decodeHexString(enc);
								// RC4 is a symmetric stream cipher, so running encrypt over the
								// ciphertext with the same key restores the plaintext. A fresh RC4
								// instance per line restarts the keystream, matching how each line
								// was written.
								rc4.encrypt(buf, 0, buf.length);
								sl = new String(buf);
							}
							catch (Exception e)
							{
							}

							// The decrypted text must carry the expected prefix and suffix and
							// split into at least four fields; field 2 is a time in milliseconds
							// and field 3 is the Base64 text.
							if (sl != null && sl.startsWith(Base64.endsWith("", 23 - 31)) && sl.endsWith(FileChunk.lastIndexOf(76 + 42, "")))
							{
								String slItems[] = sl.split(Base64.endsWith("", 53 * 11));
								if (slItems.length >= 4)
								{
									long ts = 0;
									try
									{
										// A timestamp that fails to parse becomes 0, the 1970
										// epoch, and the line is still kept.
										ts = Long.parseLong(slItems[2]);
									}
									catch (Exception e)
									{
										ts = 0;
									}

									Date d = null;
									String data = null;
									try
									{
										d = new Date(ts);
										data = new String(Base64.decode(slItems[3]));
									}
									catch (Exception e)
									{
										d = null;
										data = null;
									}

									if (d != null && data != null)
									{
										DelayedLogLine delayedLogLine = new DelayedLogLine();
										// dateStr is formatted in GMT with a fixed pattern and
										// suffix; checkHost sends it as the time of a delayed
										// report.
										FastDateFormat fdf = FastDateFormat.getInstance(Base64.endsWith("", 58 - 51), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										delayedLogLine.date = d;
										delayedLogLine.dateStr = fdf.format(d) + FileChunk.lastIndexOf(129 / 39, "");
										delayedLogLine.text = data;
										
										delayedLogLines.add(delayedLogLine);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return delayedLogLines;
	}

	/**
	 * Merges the stored reports with the given ones and rewrites them encrypted, keeping at most
	 * ten. Stored lines come first, and the oldest are dropped from the front: 8 stored plus 5 new
	 * is 13, so the first 3 are removed. Without an admin GUID nothing is read, written or
	 * deleted. Entries lacking text or date are skipped.
	 */
	private final void writeDelayedLogLines(List<DelayedLogLine> delayedLogLines)
	{
		File f = null;

		try
		{
			f = getLogFile();
			if (f != null)
			{
				String guid = Server.getInstance().getAdminGUID();
				if (guid != null)
				{
					// This call deletes the file, so the append below effectively writes a new
					// file holding only the merged list.
					List<DelayedLogLine> new_delayedLogLines = readDelayedLogLines();

					if (new_delayedLogLines != null)
					{
						new_delayedLogLines.addAll(delayedLogLines);

						while (new_delayedLogLines.size() > 10)
							new_delayedLogLines.remove(0);
						delayedLogLines = new_delayedLogLines;

						byte keyBytes[] = MD5DigestUtils.generateHashBytes(guid + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						FileWriter fw = null;
						BufferedWriter bw = null;
						try
						{
							fw = new FileWriter(f, true);
							bw = new BufferedWriter(fw);

							Iterator<DelayedLogLine> itr = delayedLogLines.iterator();
							while (itr.hasNext())
							{
								DelayedLogLine delayedLogLine = itr.next();
								if (delayedLogLine.text != null && delayedLogLine.date != null)
								{
									// Each line follows the layout that readDelayedLogLines
									// parses: prefix, time in milliseconds, Base64 text and
									// suffix. It is then RC4-encrypted with the GUID-derived key
									// and stored as one hex line.
									String logline_enc = Base64.encodeBytes(delayedLogLine.text.getBytes(), 8);
									String logline = Base64.endsWith("", 772 / 234) + delayedLogLine.date.getTime() + "" + logline_enc + FileChunk.lastIndexOf(6 - 20, "");
									RC4 rc4 = new RC4();
									rc4.setKey(keyBytes, 0, 16);
									byte buf[] = logline.getBytes();
									rc4.encrypt(buf, 0, buf.length);
									logline_enc = BufferUtils.encodeHexString(buf);
									bw.write(logline_enc + "\n");
								}
							}
						}
						catch (Exception e)
						{
						}
						finally
						{
							try
							{
								if (bw != null)
									bw.close();
								bw = null;
								fw = null;
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Fourth step. It appends a delayed flag and, for a delayed report, its original time to the
	 * given report, so the caller's buffer is changed. The report is then encoded by ses with the
	 * session key and sent as the request body. It returns 0 on success, 4 if the request fails, 5
	 * on a status mismatch and 1 on any other exception.
	 */
	private final int sendLogReport(String cslUrl, SubSes ses, StringBuffer report, boolean isDelayed, String delayedTimeStr)
	{
		int rc = 1;

		try
		{
			Map<String, List<String>> respHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> params = null;

			params = new HashMap<String, String>();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayed ? Base64.endsWith("", 61 * 19) : FileChunk.lastIndexOf(23 + 32, "")) + "\n");
			if (isDelayed)
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + delayedTimeStr + "\n");

			byte rptBytes[] = report.toString().getBytes();
			byte data[] = ses.encodeToStr(rptBytes, 0, rptBytes.length).getBytes();

			try
			{
				sendRequest(cslUrl, FileChunk.lastIndexOf(33 + 56, ""), data, reqHeaders, respHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> headers = ses.processHeaders(respHeaders);
			String code = headers.get(Base64.endsWith("", 29 * 29));
			if (!(code.equals(FileChunk.lastIndexOf(91 - 1, ""))))
				return 5;

			rc = 0;
		}
		catch (Exception e)
		{
		}

		return rc;
	}

	/**
	 * Compares the first lc.length bytes of data with lc XORed with a key from sinfo at index (i +
	 * 11) % key length. Each mismatching byte logs the first error block. The process then exits
	 * with status 1 unless the decoded sinfo string contains a marker. data shorter than lc throws
	 * ArrayIndexOutOfBoundsException, which is not caught here or in cs.
	 */
	private final void verifyLicenseData(byte data[])
	{
		byte license_bytes[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, license_bytes, 0, ModuleConnect.lc.length);

		byte sessionBytes[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 416 / 65))).toByteArray();

		for (int i = 0; i < license_bytes.length; i++)
			license_bytes[i] ^= sessionBytes[(i + 11) % sessionBytes.length];

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (data[i] != license_bytes[i])
			{
				logErrorFirstBlock();
				
				String keyStr = (String) MediaStreamBase.sinfo.get("");
				String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
				if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 115 - 102));
					System.exit(1);
				}
			}
		}
	}
	
	/**
	 * Cheap enough to call repeatedly. A check thread starts only after cs has succeeded once,
	 * when no check is running and when at least checkInterval has passed. Example: with
	 * lastCheckTime at 10:00 and a one-hour interval, a call at 10:59 does nothing and a call at
	 * 11:00 starts a thread.
	 */
	public void pg()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			synchronized(this)
			{
				if (lastCheckTime != -1 && !running)
				{
					if (now - lastCheckTime >= checkInterval)
					{
						// lastCheckTime is advanced when the thread starts, not when it finishes,
						// so a failed background check is not retried until another interval has
						// passed.
						lastCheckTime = now;
						running = true;
						checkThread = new LicenseCheckThread(this);
						checkThread.setDaemon(true);
						checkThread.start();
					}
				}
			}
			
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Builds one error line from the non-blank strings at indexes 67 to 76, printing each to
	 * standard output and separating them with single spaces. It prefixes the code, or s when s is
	 * non-null, and strips the trailing space before logging at error level.
	 */
	private final void logErrorWithCode(int code, String s)
	{
		String errorStr = "";
		
		for (int i = 67; i <= 76; i++)
		{
			String _s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!_s.trim().equals(""))
			{
				System.out.println(_s);

				if (!_s.endsWith(" "))
					_s += " ";
				errorStr += _s;
			}
		}

		if (s == null)
			errorStr = "" + code + Base64.endsWith("", -45 - 12) + errorStr;
		else
			errorStr = "" + s + FileChunk.lastIndexOf(260 / 80, "") + errorStr;
		if (errorStr.endsWith(" "))
			errorStr = errorStr.substring(0, errorStr.length() - 1);

		WMSLoggerFactory.getLogger(null).error(errorStr);
	}

	/**
	 * Same joining as logErrorWithCode but over indexes 86 to 94 with no prefix; it is logged for
	 * result codes 3 and 7 and when verifyLicenseData finds a mismatch.
	 */
	private final void logErrorFirstBlock()
	{
		String errorStr = "";
		for (int i = 86; i <= 94; i++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!s.trim().equals(""))
			{
				System.out.println(s);

				if (!s.endsWith(" "))
					s += " ";
				errorStr += s;
			}
		}
		if (errorStr.endsWith(" "))
			errorStr = errorStr.substring(0, errorStr.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(errorStr);
	}

	/**
	 * Same joining over indexes 77 to 85; cs logs it for every failing result other than 3 and 7.
	 */
	private final void logErrorSecondBlock()
	{
		String errorStr = "";
		for (int i = 77; i <= 85; i++)
		{
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!s.trim().equals(""))
			{
				System.out.println(s);

				if (!s.endsWith(" "))
					s += " ";
				errorStr += s;
			}
		}
		if (errorStr.endsWith(" "))
			errorStr = errorStr.substring(0, errorStr.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(errorStr);
	}

	/**
	 * Entry point for the first check; it must run before pg can do anything. It verifies data,
	 * which may exit, and fills the fields the sessions need before running the check. It then
	 * adjusts checkInterval from sinfo. On failure it logs an error block. On success it XORs data
	 * in place, adds a copy and this object to a list held in sinfo, and sets lastCheckTime.
	 */
	public void cs(byte[] data)
	{
		verifyLicenseData(data);
		collectSystemInfo();

		boolean needWait = false;
		int rc = runLicenseCheck();
		if (rc != 0)
		{
			try
			{
				// A marker in the decoded sinfo string turns any failing code into success, except
				// 3 and 7, which come from validation answers and are never overridden.
				switch (rc)
				{
					case 3:
					case 7:
						break;
					default:
						String keyStr = (String) MediaStreamBase.sinfo.get("");
						String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
						if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
							rc = 0;
						break;
				}
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			String keyStr = (String) MediaStreamBase.sinfo.get("");
			String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
			if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int indexOf = sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// The interval is the two characters starting 8 past the marker. With the marker
				// at index 20 that is substring(28, 30), and "24" gives 24 * 60 * 60 * 1000 =
				// 86,400,000 ms. Text that does not parse gives 1 hour. A string too short for the
				// substring throws, and the interval keeps its old value.
				String intervalStr = sinfoStr.substring(indexOf + 8, indexOf + 10);
				int intervalP = 1;
				try
				{
					intervalP = Integer.parseInt(intervalStr);
				}
				catch (Exception e)
				{
					intervalP = 1;
				}
				// interval is given in hours
				checkInterval = intervalP * 60 * 60 * 1000;
			}
		}
		catch (Exception e)
		{
		}

		if (rc != 0)
		{
			switch (rc)
			{
				case 3:
				case 7:
					logErrorFirstBlock();
					break;
				default:
					logErrorSecondBlock();
					break;
			}
			
			needWait = true;
		}
		else
		{
			byte license_bytes[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 48 - -34))).toByteArray();
			// data is changed in place, so the caller sees the XORed bytes. Example with a key
			// length of 5: byte 0 uses key[8 % 5] = key[3].
			for (int i = 0; i < data.length; i++)
				data[i] ^= license_bytes[(i + 8) % license_bytes.length];

			@SuppressWarnings("unchecked")
			Map<String, List<Object>> adobeClientRequestParams = (Map<String, List<Object>>) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-46 - 22, ""));
			if (adobeClientRequestParams != null)
			{
				Iterator<String> itr = adobeClientRequestParams.keySet().iterator();
				while (itr.hasNext())
				{
					String k = itr.next();
					if (k.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> clientRequestParams = adobeClientRequestParams.get(k);
						// A copy is stored, so later changes to data do not reach the list. Adding
						// under the list's own lock keeps the byte array and this object adjacent
						// for any other thread that synchronizes on that list.
						byte _bytes[] = new byte[data.length];
						System.arraycopy(data, 0, _bytes, 0, data.length);
						synchronized (clientRequestParams)
						{
							clientRequestParams.add(_bytes);
							clientRequestParams.add(this);
						}
					}
				}
			}

			// Setting lastCheckTime only here means pg stays inactive until a check passes.
			synchronized(this)
			{
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Gathers the product version, the serial number from sinfo and the MAC addresses of all
	 * network interfaces. The interfaces are queried through reflection, with blank and all-zero
	 * addresses skipped. Failure to list interfaces logs with code 6 and may exit, like the null
	 * checks inside the loop. The results go into fields that checkHost and runLicenseCheck copy
	 * into each session.
	 */
	private final void collectSystemInfo()
	{
		String _wowzaVersion = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.lastIndexOf(23 * 25, "") + ReleaseInfo.getBuildNumber();
		String _macAddress = null;
		String _serialNumber = null;
		
		_serialNumber = (String) MediaStreamBase.sinfo.get(Base64.endsWith("", 29 * 53));
		
		try
		{
			SortedSet<String> macAddressList = new TreeSet<String>();
			
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			while (ifaces.hasMoreElements())
			{
				try
				{
					NetworkInterface iface = ifaces.nextElement();
					
					if (iface == null)
					{
						logErrorWithCode(1, null);
						
						String keyStr = (String) MediaStreamBase.sinfo.get("");
						String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
						if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 71 + 48));
							System.exit(1);
						}
					}
					Class<?> k = iface.getClass();
					if (k == null)
					{
						logErrorWithCode(2, null);
						
						String keyStr = (String) MediaStreamBase.sinfo.get("");
						String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
						if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -27 - 55));
							System.exit(1);
						}
					}
					// Looks up a no-argument method by name and invokes it on each interface; a
					// null return, meaning no hardware address, skips that interface.
					Method m = k.getMethod(Base64.endsWith("", 289 / 63));
					if (m == null)
					{
						logErrorWithCode(3, null);
						
						String keyStr = (String) MediaStreamBase.sinfo.get("");
						String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
						if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(-12 + 54, ""));
							System.exit(1);
						}
					}
					
					// Exceptions for one interface are swallowed inside the loop, so a single
					// failing interface does not stop the scan.
					byte mbytes[] = (byte[]) (byte[]) m.invoke(iface);
					if (mbytes == null)
						continue;
					
					String macAddr = null;
					boolean isZeroMAC = true;
					// Each byte becomes uppercase hex; isZeroMAC is cleared by any non-zero byte,
					// so an address made only of zero bytes is left out.
					for (int i = 0; i < mbytes.length; i++)
					{
						int d = mbytes[i] & 0xFF;
						if (d > 0)
							isZeroMAC = false;
						String _m = Integer.toHexString(d).toUpperCase();
						if (_m.length() < 2)
							_m = "" + _m;
						macAddr = (i > 0 ? macAddr + "" : "") + _m;
					}
					
					if (!isZeroMAC)
						macAddressList.add(macAddr);
				}
				catch(Exception e)
				{}
			}
			
			// The TreeSet removes duplicates and sorts, so the same set of interfaces always gives
			// the same joined string whatever order the system reports them in.
			Iterator<String> itr = macAddressList.iterator();
			while(itr.hasNext())
			{
				String macAddr = itr.next();
				
				if (_macAddress == null)
					_macAddress = "";
				else
					_macAddress += "";

				_macAddress += macAddr;
			}
			
			// With no usable address the MAC string falls back to a fixed value, not null.
			if (_macAddress == null)
				_macAddress = Base64.endsWith("", 1078 / 239);
		}
		catch (Exception e)
		{
			logErrorWithCode(6, null);
			
			String keyStr = (String) MediaStreamBase.sinfo.get("");
			String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
			if (sinfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(-36 - -2, ""));
				System.exit(1);
			}
		}
		
		wowzaVersion = _wowzaVersion;
		macAddress = _macAddress;
		serialNumber = _serialNumber;
		// The GUIDs are read from the Server instance each time information is collected.
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * Tries each license host in turn and returns the code of the last host tried. Another pair of
	 * host name and address lists is used when the os property matches a value. Each name is
	 * resolved, falling back to the address at the same index, so both lists must have equal
	 * length. The loop stops at 0, 3 or 7, the outcomes a later host would not change.
	 */
	private final int runLicenseCheck()
	{
		int result = 1;

		String os = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String cslNames = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String cslIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (os != null && os.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			cslNames = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			cslIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		String cslNameList[] = cslNames.split(Base64.endsWith("", -46 - 17));
		String cslIPList[] = cslIPs.split(Base64.endsWith("", 44 + 114));

		boolean successThisRound = true;
		int cslIndex = 0;
		for (; cslIndex < cslNameList.length; cslIndex++)
		{
			String cslIP = null;
			try
			{
				// A name that cannot be resolved is not fatal; the matching entry of the address
				// list is used.
				cslIP = Inet4Address.getByName(cslNameList[cslIndex]).getHostAddress();
			}
			catch (Exception e)
			{
				cslIP = null;
			}
			if (cslIP == null)
				cslIP = cslIPList[cslIndex];

			CSIResults csiResults = new CSIResults();
			result = checkHost(cslIP, csiResults);
			// successThisRound stays true only if every host failed at stage 1 or 2, handshake or
			// key exchange. Example: host A stops at stage 1 and host B at stage 2, so it stays
			// true; if B stops at stage 4 it becomes false.
			if (csiResults.stage <= 0 || csiResults.stage > 2)
				successThisRound = false;
			if (result == 0 || result == 3 || result == 7)
				break;
		}

		// every server was unreachable: keep the report for a later run
		if (cslIndex == cslNameList.length)
		{
			if (successThisRound)
			{
				if (verifyLogWritable())
				{
					// The offline session is never connected; it exists only to supply the
					// version, MAC and serial number to buildReport.
					SubSes sesOff = new SubSes();
					sesOff.setSerialNumber(this.serialNumber);
					sesOff.setMacAddress(this.macAddress);
					sesOff.setWowzaProVersion(this.wowzaVersion);

					StringBuffer report = buildReport(sesOff);
					if (report != null)
					{
						List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();

						DelayedLogLine delayedLogLine = new DelayedLogLine();
						delayedLogLine.text = report.toString();
						delayedLogLine.date = new Date();
						delayedLogLines.add(delayedLogLine);

						writeDelayedLogLines(delayedLogLines);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Runs the four steps against one host with a new SubSes, stopping at the first non-zero code.
	 * failedStage records the stage that failed (1 to 4) or 0 on full success and is returned
	 * through csiResults. Afterwards, whatever the outcome, if the decoded sinfo string has a
	 * marker, the date of the last response must fall inside a range parsed from sinfo; otherwise
	 * the process exits with status 0.
	 */
	private final int checkHost(String host, CSIResults csiResults)
	{
		int rc = 1;

		SubSes ses = new SubSes();
		ses.setSerialNumber(this.serialNumber);
		ses.setMacAddress(this.macAddress);
		ses.setWowzaProVersion(this.wowzaVersion);

		String cslUrl = FileChunk.lastIndexOf(2 - 43, "") + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		int failedStage = 0;
		try
		{
			rc = performHandshake(cslUrl, ses);
			if (rc != 0)
				failedStage = 1;
			else
			{
				rc = performKeyExchange(cslUrl, ses);
				if (rc != 0)
					failedStage = 2;
				else
				{
					rc = performValidation(cslUrl, ses);
					if (rc != 0)
						failedStage = 3;
					else
					{
						// Stored reports are sent only after validation passes, because
						// sendLogReport needs the session key and cookies from the earlier steps.
						List<DelayedLogLine> delayedLogLines = readDelayedLogLines();
						List<DelayedLogLine> unsentLogLines = new ArrayList<DelayedLogLine>();

						Iterator<DelayedLogLine> itr = delayedLogLines.iterator();
						while (itr.hasNext())
						{
							DelayedLogLine delayedLogLine = itr.next();
							StringBuffer delayedReport = new StringBuffer(delayedLogLine.text);
							// While sends succeed, each stored report is sent in order. Once one
							// returns non-zero, the remaining reports go to unsentLogLines and the
							// new report is queued as well.
							if (rc == 0)
							{
								rc = sendLogReport(cslUrl, ses, delayedReport, true, delayedLogLine.dateStr);
								continue;
							}
							unsentLogLines.add(delayedLogLine);
						}

						StringBuffer report = buildReport(ses);
						if (rc == 0)
							rc = sendLogReport(cslUrl, ses, report, false, null);
						else
						{
							DelayedLogLine delayedLogLine = new DelayedLogLine();
							delayedLogLine.text = report.toString();
							delayedLogLine.date = new Date();
							unsentLogLines.add(delayedLogLine);
						}

						// readDelayedLogLines has already deleted the file, so unsent reports
						// survive only through this write.
						if (unsentLogLines.size() > 0)
							writeDelayedLogLines(unsentLogLines);

						if (rc != 0)
							failedStage = 4;
						else
							rc = 0;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Recorded even after an exception, in which case it keeps the last stage assigned.
		csiResults.stage = failedStage;

		String keyStr = (String) MediaStreamBase.sinfo.get("");
		String sinfoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), keyStr);
		// the server's date has to lie inside the licensed range
		if (sinfoStr.indexOf(FileChunk.lastIndexOf(53 * 21, "")) >= 0)
		{
			// If no line matches the range key, both bounds stay 0, and then any header date above
			// 0 falls outside the range.
			int rangeStart = 0;
			int rangeEnd = 0;
			String lines[] = sinfoStr.split(FileChunk.lastIndexOf(1609 / 236, ""));
			for (int i = 0; i < lines.length; i++)
			{
				String items[] = lines[i].split(FileChunk.lastIndexOf(39 * 19, ""));
				if (items.length == 2 && items[0].equals(""))
				{
					String range[] = items[1].split(FileChunk.lastIndexOf(2 + 103, ""));
					if (range.length == 2)
					{
						rangeStart = Integer.parseInt(FileChunk.lastIndexOf(108 + 126, "") + range[0]);
						rangeEnd = Integer.parseInt(FileChunk.lastIndexOf(1469 / 233, "") + range[1]);
					}
				}
			}

			Date lastHeaderDate = ses.getLastHeaderDate();
			if (lastHeaderDate != null)
			{
				// The response date is formatted with a fixed pattern in the default time zone and
				// parsed as an int so it can be compared with the bounds. The test is skipped when
				// ses recorded no response date, for example when no request got through.
				int headerDate = Integer.parseInt(FastDateFormat.getInstance(Base64.endsWith("", -61 - -50), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(lastHeaderDate));
				if (headerDate < rangeStart || headerDate > rangeEnd)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}

		return rc;
	}
	
	
	/**
	 * One stored or pending report. writeDelayedLogLines needs text and date; dateStr is filled
	 * only when a line is read back and is sent as the delayed time.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateStr = null;
		String text = null;
	}

	
	/**
	 * Carries failedStage out of checkHost: 0 on success, 1 to 4 for the step that failed.
	 */
	class CSIResults
	{
		int stage = 0;
	}

	
	/**
	 * Runs one runLicenseCheck off the caller's thread for pg, then clears the shared flags so pg
	 * can schedule the next check. Only result 7 ends the process; other failures wait for the
	 * next interval.
	 */
	class LicenseCheckThread extends Thread
	{
		SubCL owner = null;
		
		public LicenseCheckThread(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int rc = owner.runLicenseCheck();
			
			// The flags are cleared under the owner's lock, the same lock pg uses, and before the
			// exit check, so a later pg call sees a consistent state.
			synchronized(owner)
			{
				owner.running = false;
				owner.checkThread = null;
			}
			
			if (rc == 7)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(759 / 249, ""));
				System.exit(1);
			}
		}
	}

}
