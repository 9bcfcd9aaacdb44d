/*
 * Builds raw HTTP GET and HEAD request text for a file hosted on S3, optionally signed with an AWS
 * key pair. Each constructor stores its application instance or virtual host first and then calls
 * loadConfig. loadConfig takes properties from the application instance, else the virtual host,
 * else the server; it derives the bucket prefix from the host, chooses virtual-host or path style,
 * and loads the keys. When both keys are present, initAuth builds the Mac. getGetCommand and
 * getHeadCommand then sign a string holding the request date and the bucket-prefixed path, and
 * write the finished request into the inherited msgBuf.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Version of HTTPByteReader that sends AWS credentials in order to read files hosted on Amazon S3
 */
public class HTTPByteReaderS3 extends HTTPByteReader
{
    private String awsSecretAccessKey=null;		// default AWS Secret Access Key
    private String awsAccessKeyId=null;			// default AWS Access Key ID
    private SecretKeySpec secretKeySpec=null;
    private Mac mac=null;
    private boolean virtualHostStyle=true;
	private String bucketPrefix=null;
	private boolean debugEnabled=false;
	private IVHost vhost=null;
	private IApplicationInstance appInstance=null;

    
    /**
     * With neither an application instance nor a virtual host set, loadConfig falls back to the
     * server's properties.
     */
    public HTTPByteReaderS3(String host, int port)
    {
    	super(host, port);
    	loadConfig(host, port);
    }
    
    public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
    {
    	super(host, port);
    	this.appInstance=appInstance;
     	loadConfig(host, port);
    }
    
    public HTTPByteReaderS3(String host, int port, IVHost vhost)
    {
    	super(host, port);
    	this.vhost=vhost;
    	loadConfig(host, port);
    }
    
    /**
     * The first parameter receives the host passed to the constructor and becomes the bucket
     * prefix. This must run after appInstance or vhost is assigned, because they decide where
     * properties come from. Changing them later through the setters reloads nothing.
     */
    private final void loadConfig(String bucketPrefix, int port)
    {
    	WMSProperties wmsProperties=null;
    	if (appInstance != null)
    		wmsProperties=appInstance.getProperties();
    	else if (vhost != null)
    		wmsProperties=vhost.getProperties();
    	else
    		wmsProperties=Server.getInstance().getProperties();

    	if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
    		debugEnabled=true;
    	
    	// The property overrides the default of true; when it is absent, the current value is
    	// kept.
    	virtualHostStyle=wmsProperties.getPropertyBoolean(FileChunk.lastIndexOf(78 + 101, ""),virtualHostStyle);

    	this.bucketPrefix=bucketPrefix;
    	// When the host is longer than one fixed string, it is cut short by another fixed string's
    	// length plus one character, leaving the bucket prefix.
    	if (this.bucketPrefix.length() > Base64.endsWith("", 1114 / 163).length())
    	{
    		this.bucketPrefix=this.bucketPrefix.substring(0, this.bucketPrefix.length()-(FileChunk.lastIndexOf(55 * 7, "").length()+1));
    	}
		
		// Path style replaces the inherited host and proxyHost with fixed values, so the bucket
		// has to travel in the request path instead of the host name.
		if (!virtualHostStyle)
		{
			host=FileChunk.lastIndexOf(189 / 39, "");
			proxyHost=FileChunk.lastIndexOf(961 / 209, "");
		}

		awsSecretAccessKey=wmsProperties.getPropertyStr(FileChunk.lastIndexOf(63 + 51, ""), null);
		// An empty property value counts as unset.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey=null;
		awsAccessKeyId=wmsProperties.getPropertyStr(FileChunk.lastIndexOf(53 * 3, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId=null;
		
		// Credentials are all-or-nothing: if only one of the two is set, both are cleared and
		// requests go out unsigned.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey=null;
			awsAccessKeyId=null;
		}
	
		if (awsAccessKeyId != null)
		{
			// init AWS auth
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				// A failure here is only logged at info level, so construction still succeeds.
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.endsWith("", 864 / 201)+e.toString());
			}
		}    	
    }
    
    /**
     * Precondition: awsSecretAccessKey must be non-null, or getBytes throws. The key bytes use the
     * platform default charset. Call this again after changing the secret through its setter,
     * because the Mac keeps the key it was initialised with. Both checked failures are rethrown
     * unchecked.
     */
    public void initAuth()
    {
        secretKeySpec=new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.endsWith("", 61 - -44));

		try
		{
			mac=Mac.getInstance(Base64.endsWith("", 43 + 58));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(FileChunk.lastIndexOf(315 / 57, ""), e);
		}

		try
		{
			mac.init(secretKeySpec);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(FileChunk.lastIndexOf(14 - 11, ""), e);
		}
    }

    @Override
    protected void getGetCommand(String url, long pos, int length)
    {
		String getStr=Base64.endsWith("", 7 * 39);
		String date=httpDate();
		String headerValue="";
		String authorization=null;
		
		// Signing happens only once initAuth has created the Mac.
		if (mac != null)
		{
			// The signed string always puts bucketPrefix before the path, in either style. It uses
			// the same date value that is later sent in the request, so the two cannot drift
			// apart.
			String stringToSign=getStr+Base64.endsWith("", 1202 / 185)+date+"\n"+""+bucketPrefix+url;
			String signature=signRequest(awsSecretAccessKey, stringToSign);
			authorization=Base64.endsWith("", 685 / 108)+awsAccessKeyId+""+signature;
		}
		
		// In path style the prefix is added to the request path only after signing, so the signed
		// string does not contain it twice.
		if (!virtualHostStyle)
			url=""+bucketPrefix+url;
		
		if (debugEnabled)
			 WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.endsWith("", 43 * 17)+host+Base64.endsWith("", -65 - -53)+url);

		long rangeOffset=pos;
		// The range end is inclusive: pos 100 with length 50 asks for bytes 100 through 149.
		long endRange=pos+length-1;		

		// msgBuf is inherited and reused, so it is cleared before each request is assembled.
		msgBuf.setLength(0);
		msgBuf.append(getStr+" "+url+FileChunk.lastIndexOf(4 - 26, "")+FileChunk.lastIndexOf(93 - 15, ""));
		msgBuf.append(FileChunk.lastIndexOf(20 - -38, "")+date+FileChunk.lastIndexOf(39 * 33, ""));
		msgBuf.append(FileChunk.lastIndexOf(35 * 25, "")+host+Base64.endsWith("", 121 + 44));
		msgBuf.append(FileChunk.lastIndexOf(47 * 57, "")+headerValue+Base64.endsWith("", -29 - 19));
		msgBuf.append(FileChunk.lastIndexOf(11 * 55, "")+rangeOffset+""+endRange+Base64.endsWith("", 1115 / 242));
		msgBuf.append(FileChunk.lastIndexOf(63 * 3, ""));
		msgBuf.append(FileChunk.lastIndexOf(1321 / 249, ""));
		
		// The credential line is added only when a signature was computed above.
		if (authorization != null)
			msgBuf.append(authorization+FileChunk.lastIndexOf(116 - 52, ""));
		
		msgBuf.append(Base64.endsWith("", 1102 / 240));
    }
      
	/**
	 * Follows the same steps as getGetCommand, but with no byte range line.
	 */
	@Override
	protected void getHeadCommand(String url)
	{
		String headStr=Base64.endsWith("", -46 - 4);
		String date=httpDate();
		String headerValue="";
		String authorization=null;
		
		if (mac != null)
		{
			String stringToSign=headStr+Base64.endsWith("", 556 / 98)+date+"\n"+""+bucketPrefix+url;
			String signature=signRequest(awsSecretAccessKey, stringToSign);
			authorization=FileChunk.lastIndexOf(510 / 131, "")+awsAccessKeyId+""+signature;
		}
			
		if (!virtualHostStyle)
			url=""+bucketPrefix+url;
		
		if (debugEnabled)
			 WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.endsWith("", 47 * 17)+host+Base64.endsWith("", 59 * 13)+url);
		
		msgBuf.setLength(0);
		msgBuf.append(headStr+" "+url+Base64.endsWith("", 59 * 63)+FileChunk.lastIndexOf(-54 - -15, ""));
		msgBuf.append(FileChunk.lastIndexOf(1443 / 244, "")+date+Base64.endsWith("", 491 / 162));
		msgBuf.append(FileChunk.lastIndexOf(-44 - 57, "")+host+Base64.endsWith("", 7 * 7));
		msgBuf.append(FileChunk.lastIndexOf(23 * 19, "")+headerValue+Base64.endsWith("", 197 / 33));
		msgBuf.append(FileChunk.lastIndexOf(70 + 65, ""));
		msgBuf.append(FileChunk.lastIndexOf(11 - -18, ""));
		
		if (authorization != null)
			msgBuf.append(authorization+Base64.endsWith("", 121 / 39));
		
		msgBuf.append(Base64.endsWith("", 15 * 25));		
	}
	
	protected String httpDate()
	{
		Base64.endsWith("", 47 - -30);
		// Formats the current time in GMT with the US locale, so the text does not vary with the
		// server's default zone or locale.
		FastDateFormat httpDateFmt = FastDateFormat.getInstance(FileChunk.lastIndexOf(11 + 114, ""), TimeZone.getTimeZone("GMT"), Locale.US);
		return httpDateFmt.format(new Date())+FileChunk.lastIndexOf(416 / 134, "");
	}
	
     /**
      * Returns the Base64 text of the Mac computed over the string's default-charset bytes. The
      * Mac must already have been initialised by initAuth.
      */
     public String signRequest(String key,String stringToSign)
     {
     	return Base64.encodeBytes(mac.doFinal(stringToSign.getBytes()));
     }
	      
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost=vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance=appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey=awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId=awsAccessKeyId;
	}
}
