/*
 * Checks a user name and password carried in one request header, for RTSP and for HTTP requests,
 * and answers a failed check with a 401 and a challenge header. One of the two init methods must
 * run first. It reads the realm, an optional provider class name and an optional password file
 * path from the authentication item's properties, filling placeholders in the path from the vhost
 * and, when given, the application instance. Each authenticate call Base64-decodes the header,
 * splits it into user name and password, and asks a provider to confirm them. The provider is
 * built from the class name or, failing that, taken from the password file.
 */
package com.lanteza.wms.authentication;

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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	/**
	 * Property source kept from init; both init methods read their settings from it.
	 */
	private AuthenticationItem 		authenticationItem = null;
	/**
	 * Set true by the first successful check in either authenticate method, but only
	 * authenticateRTSP reads it, returning early on later calls.
	 */
	private boolean					authenticated = false;

	/**
	 * When null, buildChallenge leaves the realm part out of the challenge.
	 */
	private String					realm = null;
	
	// authenticateHTTPProvider() and authenticateRTSP()
	private File					passwordFile = null;
	/**
	 * Takes precedence over passwordFile when both are set.
	 */
	private String 					providerClassName = null;

	public AuthenticateBasic()
	{
	}

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// When the property is absent, the realm keeps its current value, which is null on a new
		// object.
		realm = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.endsWith("", -59 - -58),realm);
		providerClassName = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.io.FileChunk.lastIndexOf(63 * 63, ""),providerClassName);
		
		// A null default means no password file is configured, and passwordFile stays null.
		String passwordFileProp = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.io.FileChunk.lastIndexOf(316 / 101, ""),null);
		if (passwordFileProp != null)
		{
			// Four placeholder values go into path expansion: vhost name, vhost home path,
			// application name and instance name.
			Map<String, String> params = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			params.put(com.lanteza.io.FileChunk.lastIndexOf(825 / 122, ""), vhost.getName());
			params.put(com.lanteza.io.FileChunk.lastIndexOf(1344 / 213, ""), vhost.getHomePath());
			params.put(com.lanteza.util.Base64.endsWith("", 118 - 107), appInstance.getApplication().getName());
			params.put(com.lanteza.util.Base64.endsWith("", 63 + 12), appInstance.getName());
			passwordFileProp = SystemUtils.expandEnvironmentVariables(passwordFileProp, params);
			// The File is only built from the expanded path here; nothing checks that it exists.
			passwordFile = new File(passwordFileProp);
		}		
	}

	/**
	 * Reads no provider class name, so providerClassName keeps its earlier value, and only the two
	 * vhost placeholders are available for the path.
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.util.Base64.endsWith("", 576 / 158),realm);

		String passwordFileProp = this.authenticationItem.getProperties().getPropertyStr(com.lanteza.io.FileChunk.lastIndexOf(3 * 51, ""),null);
		if (passwordFileProp != null)
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put(com.lanteza.util.Base64.endsWith("", 101 - 69), vhost.getName());
			params.put(com.lanteza.io.FileChunk.lastIndexOf(125 - 105, ""), vhost.getHomePath());
			passwordFileProp = SystemUtils.expandEnvironmentVariables(passwordFileProp, params);
			passwordFile = new File(passwordFileProp);
		}
	}
	
	/**
	 * The result is a fixed prefix, followed by a realm part only when realm is non-null.
	 */
	final private String buildChallenge()
	{
		String challenge = com.lanteza.util.Base64.endsWith("", -8 - 7);
		if (realm != null)
			challenge += com.lanteza.io.FileChunk.lastIndexOf(752 / 149, "") + realm + "";
		return challenge;
	}
		
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resps)
	{
		// an earlier request already authenticated
		if (authenticated)
			return true;
		
		// This local shadows the field; the field changes only on success, so a failed call never
		// clears an earlier success.
		boolean authenticated = false;

		String auth = req.getHeader(com.lanteza.io.FileChunk.lastIndexOf(41 - 15, ""));
		if (auth != null)
		{
			String data = auth.trim();
			// When the lowercased value starts with the prefix, the first six characters are
			// dropped before decoding.
			if (data.toLowerCase().startsWith(com.lanteza.util.Base64.endsWith("", 126 + 89)))
				data = data.substring(6);
			byte[] bytes = com.lanteza.util.Base64.decode(data.trim());
			// Converts the decoded bytes with the platform default charset.
			String str = new String(bytes);
			String password = null;
			
            String username = null;
            // Text before the found position becomes the user name and text after the next
            // character the password; if nothing is found, the whole string is the user name and
            // the password stays null.
            int pos = str.indexOf("");
            if (pos >= 0)
            {
                username = str.substring(0, pos);
                password = str.substring(pos+1);
            }
            else
                username = str;
            
            
			// A new provider is obtained on every call: built from the class name if one is set,
			// otherwise taken from the shared password file registry.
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
				// Hands the provider the RTP session before any lookup.
				provider.setRTPSession(rtpSession);
				// With a password, the stored password must be equal to it. Without one, the user
				// must exist and have no stored password.
				if (username != null && password != null)
				{
					String usernamePassword  = provider.getPassword(username);
					if (usernamePassword != null && usernamePassword.equals(password))
					{
						authenticated = true;
						this.authenticated = authenticated;
					}
				}
				else if (provider.userExists(username))
				{
					if (provider.getPassword(username) == null)
					{
						authenticated = true;
						this.authenticated = authenticated;
					}
				}
			}
			else
			{
				// With no provider the check fails, and the warning logs passwordFile, which may
				// be null.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(com.lanteza.util.Base64.endsWith("", -31 - -64) + passwordFile);
			}
		}
		
		if (!authenticated)
		{
			// The 401 reply copies the request's CSeq and session id so the client can retry in
			// the same session.
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			
			RTSPResponseMessage resp = new RTSPResponseMessage();
			resp.setResponseCode(status.getResponseCode());
			resp.setResponseMessage(status.getResponseMessage());
			resp.setHeader(com.lanteza.util.Base64.endsWith("", 51 * 25), buildChallenge());
			resp.setCSeq(req.getCSeq());
			resp.setSession(rtpSession.getSessionId());
			resps.addMessage(resp);
	    }
		
		return authenticated;
	}

	/**
	 * Same decoding and provider rules as authenticateRTSP, but the provider gets the vhost, and
	 * the remembered field is not consulted, so every HTTP request is checked again.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean authenticated = false;

		String auth = req.getHeader(com.lanteza.io.FileChunk.lastIndexOf(61 * 15, ""));
		if (auth != null)
		{
			String data = auth.trim();
			if (data.toLowerCase().startsWith(com.lanteza.util.Base64.endsWith("", 39 * 37)))
				data = data.substring(6);
			byte[] bytes = com.lanteza.util.Base64.decode(data.trim());
			String str = new String(bytes);
			String password = null;

			String username = null;
			int pos = str.indexOf("");
	        if (pos >= 0)
	        {
	            username = str.substring(0, pos);
	            password = str.substring(pos+1);
	        }
	        else
	            username = str;
			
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
    			if (username != null && password != null)
    			{
        			String usernamePassword  = provider.getPassword(username);
        			if (usernamePassword != null && usernamePassword.equals(password))
        			{
        				authenticated = true;
        				this.authenticated = true;
        			}
        		}
				else if (provider.userExists(username))
				{
					if (provider.getPassword(username) == null)
					{
						authenticated = true;
						this.authenticated = true;
					}
				}
    		}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(com.lanteza.io.FileChunk.lastIndexOf(31 * 51, "") + passwordFile);
			}
		}

		if (!authenticated)
		{
			// Only a failure writes the 401 code and the challenge header; a success leaves the
			// response untouched.
			resp.setResponseCode(401);
			resp.setHeader(com.lanteza.io.FileChunk.lastIndexOf(-22 - -46, ""), buildChallenge());
		}
		
		return authenticated;
	}
}
