/*
 * Runs a challenge and response check for RTSP and HTTP requests. Key and value entries from a
 * request header are compared with a hash that MD5DigestUtils computes from the stored password
 * and a server-issued nonce. The provider is chosen as in the Basic class. For RTSP, one nonce
 * field holds the latest challenge's nonce, and a success is remembered in a field so later RTSP
 * calls pass at once. For HTTP, each issued nonce is stored as an HTTPProviderSessions entry in a
 * map that is always accessed while synchronized on the map itself. The run method, queued by
 * scheduleTrim on the vhost handler thread pool, removes entries idle for more than ten minutes.
 * An init method must be called before either authenticate method.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Idle limit for an HTTP nonce entry: 10*60*1000 = 600000 ms.
	 */
	public final static int HTTPPROVIDERTIMEOUT = 10*60*1000;
	/**
	 * Minimum gap between trim runs: 5*1000 = 5000 ms.
	 */
	public final static int TRIMTIME = 5*1000;
	
	public final static String NOUNCEKEY = "";

	private AuthenticationItem authenticationItem = null;
	/**
	 * Only authenticateRTSP reads and sets this; the HTTP path never does.
	 */
	private boolean authenticated = false;

	private String realm = null;

	// authenticateHTTPProvider() and authenticateRTSP()
	private File passwordFile = null;
	/**
	 * Overwritten by every buildChallenge call, so authenticateRTSP accepts only the nonce from
	 * the most recent RTSP challenge issued by this object.
	 */
	private String nonce = null;
	private String providerClassName = null;
	
	// authenticateHTTPProvider()
	private Map<String, HTTPProviderSessions> httpProviderSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * The value -1 means no HTTP request has been seen yet, and the first scheduleTrim call only
	 * records the time.
	 */
	private long lastTrimTime = -1;
	
	/**
	 * One entry per issued HTTP nonce; its last touch time decides when run removes it.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = NOUNCEKEY;
		String cNonce = "";
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;	
			// Touching in the constructor makes the timeout count from creation.
			this.touch();
		}
		
		public void setCNonce(String cNonce)
		{
			this.cNonce = cNonce;
		}
		
		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		/**
		 * Strictly greater than the limit: an entry touched at t=0 is still valid at t=600000 and
		 * times out at t=600001.
		 */
		public boolean isTimeout()
		{
			long timeoutTime = HTTPPROVIDERTIMEOUT;
			return System.currentTimeMillis() - lastTouchTime > timeoutTime;
		}
	}

	public AuthenticateDigest()
	{
	}

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// Same settings and placeholder expansion as the Basic class's application-instance init.
		realm = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.endsWith("", 110 + 29),realm);
		providerClassName = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.io.FileChunk.lastIndexOf(49 * 45, ""),providerClassName);
		
		String passwordFileProp = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.io.FileChunk.lastIndexOf(21 * 27, ""),null);
		if (passwordFileProp != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			params.put(com.lanteza.io.FileChunk.lastIndexOf(818 / 206, ""), vhost.getName());
			params.put(com.lanteza.io.FileChunk.lastIndexOf(31 + 19, ""), vhost.getHomePath());
			params.put(com.lanteza.util.Base64.endsWith("", 657 / 162), appInstance.getApplication().getName());
			params.put(com.lanteza.io.FileChunk.lastIndexOf(668 / 173, ""), appInstance.getName());
					
			passwordFileProp = SystemUtils.expandEnvironmentVariables(passwordFileProp, params);

			passwordFile = new File(passwordFileProp);
		}
	}

	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// As in the vhost init of the Basic class, no provider class name is read and only two
		// placeholders are filled.
		realm = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.endsWith("", -24 - 25),realm);

		String passwordFileProp = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.endsWith("", 43 - -19),null);
		if (passwordFileProp != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put(com.lanteza.util.Base64.endsWith("", 31 * 15), vhost.getName());
			params.put(com.lanteza.io.FileChunk.lastIndexOf(116 + 52, ""), vhost.getHomePath());
			passwordFileProp = SystemUtils.expandEnvironmentVariables(passwordFileProp, params);
			passwordFile = new File(passwordFileProp);
		}
	}

	/**
	 * Has a side effect: it replaces the nonce field. Any older challenge, even one sent to
	 * another client, then stops matching.
	 */
	final private String buildChallenge(String clientIpAddr)
	{
		String challenge = com.lanteza.util.Base64.endsWith("", -66 - -44);
		String authenticate = "";
		if (realm != null)
		{
			if (authenticate.length() > 0)
				authenticate += com.lanteza.util.Base64.endsWith("", 3 * 25);
			authenticate += com.lanteza.io.FileChunk.lastIndexOf(-1 + 34, "") + realm + "";
		}
		if (authenticate.length() > 0)
			authenticate += com.lanteza.util.Base64.endsWith("", 14 + 35);
		// The nonce is a hash of the client IP address, the current time in milliseconds and fixed
		// text, so two challenges in different milliseconds differ.
		nonce = com.lanteza.util.MD5DigestUtils.generateHash(clientIpAddr + "" + System.currentTimeMillis() + "" + com.lanteza.io.FileChunk.lastIndexOf(56 - 27, ""));
		authenticate += com.lanteza.io.FileChunk.lastIndexOf(25 - -19, "") + nonce + "";
		challenge += authenticate;
		return challenge;
	}

	final private String unquote(String str)
	{
		return unquoteValue(str, false);
	}
	
	/**
	 * If the value starts with a double quote, or the flag is true, the outer characters are
	 * stripped: "ab" in quotes gives ab, and a value of two characters or fewer gives an empty
	 * string. Otherwise the value is returned unchanged.
	 */
	final private String unquoteValue(String str, boolean returnOriginalQuotedValue)
	{
		if (str.length() > 0 && str.charAt(0) == '"' || returnOriginalQuotedValue)
		{
			if (str.length() > 2)
				return str.substring(1, str.length()-1);
			return new String();
		}
		return str;
	}
	
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resps)
	{
		// an earlier request already authenticated
		if (authenticated)
			return true;
		
		boolean authenticated = false;
		
		String username = null;
		String digestRealm = null;
		String digestNonce = null;
		String digestNonceCount = null;
		String digestCNonce = null;
		String digestQop = null;
		String digestURI = null;
		String digestResponse = null;
		String digestMethod = null;

		String auth = req.getHeader(com.lanteza.util.Base64.endsWith("", -9 - -19));
		if (auth != null)
		{
			String data = auth.trim();
			if (data.toLowerCase().startsWith(com.lanteza.io.FileChunk.lastIndexOf(544 / 141, "")))
				data = data.substring(7);
			data = data.trim();

			// The header body is split into entries, and each entry is split at its first '=' into
			// a trimmed key and value.
			String pragmas[] = HTTPUtils.splitPragmas(data);
			for (int i = 0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;
				int pos = pragma.indexOf('=');
				// parsing stops at the first entry without a value
				if (pos < 0)
					break;
				
				String key = pragma.substring(0, pos).trim();
				String val = pragma.substring(pos+1).trim();

				// A key seen twice keeps its last value. The realm is always stripped of its outer
				// characters because the flag is true.
				if (com.lanteza.io.FileChunk.lastIndexOf(681 / 214, "").equals(key))
					username = unquote(val);
				if (com.lanteza.util.Base64.endsWith("", 47 - -39).equals(key))
					digestRealm = unquoteValue(val, true);
				if (com.lanteza.util.Base64.endsWith("", 14 - 36).equals(key))
					digestNonce = unquote(val);
				if (com.lanteza.util.Base64.endsWith("", 31 * 11).equals(key))
					digestNonceCount = unquote(val);
				if (com.lanteza.io.FileChunk.lastIndexOf(21 * 63, "").equals(key))
					digestCNonce = unquote(val);
				if (com.lanteza.util.Base64.endsWith("", -59 - 61).equals(key))
					digestQop = unquote(val);
				if (com.lanteza.util.Base64.endsWith("", 17 * 27).equals(key))
					digestURI = unquote(val);
				if (com.lanteza.util.Base64.endsWith("", 22 + 85).equals(key))
					digestResponse = unquote(val);
			}
			
			// The method used in the hash comes from a request header, not from the request line.
			digestMethod = req.getHeader(com.lanteza.util.Base64.endsWith("", 33 * 51));
			
			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerClassName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
            if (provider != null)
            {
            	provider.setRTPSession(rtpSession);
                // Each nested check must pass in turn: method, URI, user name, stored password, a
                // realm, and a nonce. If any one is missing, the result is a failure.
                if (digestMethod != null)
                {
                    if (digestURI != null)
                    {
                        if (username != null)
                        {
                            String password  = provider.getPassword(username);
                            if (password != null)
                            {
                            	// When the client sends no realm, the configured realm is used.
                            	String requestRealm = digestRealm != null ? digestRealm : realm;
                                if (requestRealm != null)
                                {
                                    if (digestNonce != null)
                                    {
                                        if (nonce != null && digestNonce.equals(nonce))
                                        {
                                            // The expected response is computed from the stored
                                            // password and the client's fields. A null client
                                            // response never equals it, so the check fails.
                                            String actualResponse = com.lanteza.util.MD5DigestUtils.generateAuth(digestMethod,  digestURI, username, password, requestRealm, digestNonce, digestQop, digestNonceCount,  digestCNonce);
                                            if (actualResponse  != null)
                                            {
                                                if (actualResponse.equals(digestResponse))
                                                {
                                                    authenticated =  true;
                                                    this.authenticated = authenticated;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(com.lanteza.io.FileChunk.lastIndexOf(-18 - -57, "") + passwordFile);
            }
		}

		if (!authenticated)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			
			RTSPResponseMessage resp = new RTSPResponseMessage();
			// The client's IP address feeds into the fresh nonce placed in the challenge.
			String clientIpAddr = req.getWMSSessionInfo().getIpAddress();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			resp.setHeader(com.lanteza.io.FileChunk.lastIndexOf(77 + 46, ""), buildChallenge(clientIpAddr));
			resp.setCSeq(req.getCSeq());
			resp.setSession(rtpSession.getSessionId());
			resps.addMessage(resp);
		}
		
		return authenticated;
	}

	/**
	 * Returns an array with the nonce at index 0 and the full header value at index 1. This nonce
	 * is a local value, seeds its hash with the realm instead of a client address, and does not
	 * touch the nonce field.
	 */
	private final String[] buildHTTPChallenge()
	{
		String[] result = new String[2];		
		String challenge = com.lanteza.io.FileChunk.lastIndexOf(371 / 59, "");
		String authenticate = "";
		if (realm != null)
		{
			if (authenticate.length() > 0)
				authenticate += com.lanteza.io.FileChunk.lastIndexOf(59 * 47, "");
			authenticate += com.lanteza.util.Base64.endsWith("", 479 / 117) + realm + "";
		}
		
		String nonce = com.lanteza.util.MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + com.lanteza.util.Base64.endsWith("", 67 + 60));
		result[0] = nonce;
		if (authenticate.length() > 0)
			authenticate += com.lanteza.io.FileChunk.lastIndexOf(107 + 6, "");
		// Fixed parts are added after the nonce part. A realm separator appears only when realm is
		// non-null.
		authenticate += com.lanteza.io.FileChunk.lastIndexOf(12 - -31, "") + nonce + "";
		authenticate += com.lanteza.io.FileChunk.lastIndexOf(592 / 103, "");
		authenticate += com.lanteza.io.FileChunk.lastIndexOf(13 * 3, "");
		challenge += authenticate;
		
		result[1] = challenge;
		
		return result;
	}

	/**
	 * Queues run at most once per TRIMTIME. For example, with lastTrimTime at 1000, a call at 5500
	 * does nothing, since 4500 is not above 5000, while a call at 6001 queues run and records
	 * 6001.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long t = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if (t - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = t;
			}
		}
		else
		{
			lastTrimTime = t;
		}
	}

	/**
	 * Copies the keys while holding the lock, then takes the lock again for each key. Requests can
	 * add nonces during a scan, and the null check skips keys removed in the meantime.
	 */
	public void run()
	{
		List<String> keys = new ArrayList<String>();
		synchronized(httpProviderSessions)
		{
			keys.addAll(httpProviderSessions.keySet());
		}

		for (String key: keys)
		{
			HTTPProviderSessions httpProviderSession = null;
			synchronized(httpProviderSessions)
			{
				httpProviderSession = httpProviderSessions.get(key);
				
				if (httpProviderSession == null)
					continue;
				
				if (httpProviderSession.isTimeout())
					httpProviderSessions.remove(key);
			}
		}
	}
	
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authenticated = false;

		// Trimming is driven by incoming HTTP requests; without traffic, expired entries stay in
		// the map.
		scheduleTrim(vhost);

		HTTPProviderSessions httpProviderSession = null;

		String username = null;
		String digestRealm = null;
		String digestNonce = null;
		String digestNonceCount = null;
		String digestCNonce = null;
		String digestQop = null;
		String digestURI = null;
		String digestResponse = null;
		String digestMethod = null;
		
		String auth = req.getHeader(com.lanteza.util.Base64.endsWith("", 41 - 48));
		if (auth != null)
		{
			String data = auth.trim();
			if (data.toLowerCase().startsWith(com.lanteza.io.FileChunk.lastIndexOf(7 * 17, "")))
				data = data.substring(7);
			data = data.trim();

			String pragmas[] = HTTPUtils.splitPragmas(data);
			for (int i = 0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;
				int pos = pragma.indexOf('=');
				// parsing stops at the first entry without a value
				if (pos < 0)
					break;
				
				String key = pragma.substring(0, pos).trim();
				String val = pragma.substring(pos+1).trim();

				if (com.lanteza.io.FileChunk.lastIndexOf(57 * 61, "").equals(key))
					username = unquote(val);
				if (com.lanteza.io.FileChunk.lastIndexOf(33 - 22, "").equals(key))
					digestRealm = unquoteValue(val, true);
				if (com.lanteza.util.Base64.endsWith("", 822 / 175).equals(key))
					digestNonce = unquote(val);
				if (com.lanteza.util.Base64.endsWith("", 25 * 21).equals(key))
					digestNonceCount = unquote(val);
				if (com.lanteza.util.Base64.endsWith("", 59 + 50).equals(key))
					digestCNonce = unquote(val);
				if (com.lanteza.io.FileChunk.lastIndexOf(68 + 90, "").equals(key))
					digestQop = unquote(val);
				if (com.lanteza.util.Base64.endsWith("", -58 - 61).equals(key))
					digestURI = unquote(val);
				if (com.lanteza.util.Base64.endsWith("", 8 + 26).equals(key))
					digestResponse = unquote(val);
			}

			// The method header value is upper-cased before it is used in the hash.
			digestMethod = req.getHeader(com.lanteza.util.Base64.endsWith("", 36 + 13)).toUpperCase();
			
			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerClassName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
            if (provider != null)
            {
            	provider.setVHost(vhost);
                if (digestMethod != null)
                {
                    if (digestURI != null)
                    {
                        if (username != null)
                        {
                            String password  = provider.getPassword(username);
                            if (password != null)
                            {
                            	String requestRealm = digestRealm != null ? digestRealm : realm;
                                if (requestRealm != null)
                                {
                                    if (digestNonce != null)
                                    {
                                    	HTTPProviderSessions httpProviderSessionLocal = null;
                                    	// The client's nonce must be one this object issued and
                                    	// has not yet trimmed; an unknown nonce fails the check.
                                    	synchronized(httpProviderSessions)
                                    	{
                                    		httpProviderSessionLocal = httpProviderSessions.get(digestNonce);
                                        	if (httpProviderSessionLocal != null)
                                        		httpProviderSession = httpProviderSessionLocal;
                                    	}
                                
                                    	if (httpProviderSession != null)
                                    	{
                                    		// The touch happens before the comparison, so any
                                    		// request that uses a known nonce, even a failed one,
                                    		// extends the entry's lifetime.
                                    		httpProviderSession.touch();
	                                        String actualResponse = com.lanteza.util.MD5DigestUtils.generateAuthHTTP(digestMethod,  digestURI, username, password, requestRealm, digestNonce, digestQop, digestNonceCount,  digestCNonce);
	                                        if (actualResponse  != null)
	                                        {
	                                            if (actualResponse.equals(digestResponse))
	                                        	{
	                                            	// A success stores the client nonce, keeps the entry
	                                            	// in the map for later requests, and leaves the
	                                            	// authenticated field unchanged.
	                                            	httpProviderSession.setCNonce(digestCNonce);
	                                                authenticated =  true;
	                                        	}
	                                        }
                                    	}
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(com.lanteza.util.Base64.endsWith("", 607 / 115) + passwordFile);
            }
		}

		if (!authenticated)
		{
			resp.setResponseCode(401);
			// Every failure issues a new nonce instead of reusing an old one.
			String[] challenge = buildHTTPChallenge();
			resp.setHeader(com.lanteza.util.Base64.endsWith("", 123 + 52), challenge[1]);
			
			// keep the original nonce for validation
			synchronized(httpProviderSessions)
			{
				httpProviderSessions.put(challenge[0], new HTTPProviderSessions(challenge[0]));
			}
		}

		return authenticated;
	}
}
