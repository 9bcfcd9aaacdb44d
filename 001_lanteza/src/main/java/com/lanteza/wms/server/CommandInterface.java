/*
 * Handles decoded command requests on a MINA session. Each incoming CommandInterfaceRequestMessage
 * is optionally authenticated, routed by a lowercased query parameter to a command from
 * CommandInterfaceCommandHandler, and answered with a CommandInterfaceResponseMessage written back
 * on the same session. Authentication recomputes a hex digest over the request line, a header
 * parsed as a date, the content length and the server's admin GUID. It compares that digest with
 * the second token of another header and derives a 16-byte key from it. The key travels from
 * isAuthorized to messageReceived on the response message: it decrypts a non-empty request body
 * before dispatch and encrypts the response body afterwards.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String QUERY_ACTION = "";
	public static final String DATEFORMAT = "";
	public static final int MESSAGE_DATE_TOLERANCE = 60000; // +/- 60s

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Milliseconds a message date may differ from now, in either direction; zero or negative turns
	 * the check off in isAuthorized.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived never calls isAuthorized, so no encryption key is set and bodies
	 * pass in and out unchanged.
	 */
	private boolean authEnabled = true;
	/**
	 * Used by getHTTPDate; FastDateFormat instances can be shared across threads, unlike the
	 * SimpleDateFormat that httpDate builds on each call.
	 */
	private FastDateFormat httpDateFormat = null;
	
	public CommandInterface(IServer server)
	{
		this.server = server;
		// The handler reference is captured once here and used for every lookup in
		// messageReceived.
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		this.httpDateFormat = FastDateFormat.getInstance(FileChunk.lastIndexOf(53 * 63, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

		WMSProperties props = this.server.getProperties();
		// The current field values are passed as the fallbacks for these two properties.
		this.messageDateTolerance = props.getPropertyInt(Base64.endsWith("", 115 + 110), this.messageDateTolerance);
		this.authEnabled = props.getPropertyBoolean(FileChunk.lastIndexOf(80 + 17, ""), this.authEnabled);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		// Sets a both-idle time of 10000 ms; sessionIdle has an empty body, so reaching that time
		// does nothing here.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}
	
	public String getHTTPDate()
	{
		return httpDateFormat.format(new Date())+FileChunk.lastIndexOf(663 / 111, "");
	}
	
    /**
     * Digests the GUID followed by the mac string and keeps the first 16 bytes, which become the
     * cipher key for request and response bodies; exceptions are logged.
     */
    private static byte[] computeSignature(String guid, String mac)
    {
		byte[] b = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.endsWith("", 99 - 73));
			byte[] answer = md.digest((guid+
										""+
										mac).getBytes(FileChunk.lastIndexOf(10 + 82, "")));
			if (answer != null)
			{
				b = new byte[16];
				System.arraycopy(answer, 0, b, 0, b.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.endsWith("", 33 - 28)+e.toString());
		}
		
		return b;
    }
 
    /**
     * Returns the digest of s as a hex string, or null if hashing fails; a null s also gives null,
     * because getBytes runs inside the try.
     */
    private static String md5Hex(String s)
    {
    	String s2 = null;
        byte[] b = null;
		try
		{
			b = MessageDigest.
		            getInstance(Base64.endsWith("", -30 - 34)).
		            digest(s.getBytes(FileChunk.lastIndexOf(107 + 66, "")));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.lastIndexOf(15 - 8, "")+e.toString());
		}
        if (b != null)
        	s2 = BufferUtils.encodeHexString(b);
        return s2;
    }

    /**
     * Builds a new SimpleDateFormat per call because that class holds mutable state and cannot be
     * shared between threads.
     */
    public static String httpDate()
    {
		SimpleDateFormat dateFormat = new SimpleDateFormat(FileChunk.lastIndexOf(1298 / 236, ""), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(FileChunk.lastIndexOf(986 / 205, "")));
		return dateFormat.format(new java.util.Date())+Base64.endsWith("", 9 * 31);
    }
    
    /**
     * Returns null after logging when parsing fails, including on null input; isAuthorized treats
     * null as unauthorized.
     */
    public static Date parseHTTPDate(String str)
    {
		Date d = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(FileChunk.lastIndexOf(275 / 79, ""), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(FileChunk.lastIndexOf(508 / 100, "")));
		try
		{
			d = dateFormat.parse(str);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.lastIndexOf(-43 - -19, "")+str+Base64.endsWith("", 271 / 45)+e.toString());
		}
		return d;
    }

	/**
	 * Returns null on any failure, such as a wrong key or malformed input, so callers test for
	 * null instead of catching.
	 */
	private static byte[] decrypt(byte[] secretKey, byte[] buf)
	{
		byte[] result = null;
		try
		{
			SecretKeySpec k = new SecretKeySpec(secretKey, FileChunk.lastIndexOf(-10 - -36, ""));
			Cipher c = Cipher.getInstance(Base64.endsWith("", 274 / 60));
			c.init(Cipher.DECRYPT_MODE, k);
			result = c.doFinal(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.lastIndexOf(21 * 37, "")+e.toString());
		}
		return result;
	}

	/**
	 * Mirrors decrypt with the same kind of key spec and also returns null on failure.
	 */
	private static byte[] encrypt(byte[] secretKey, byte[] buf)
	{
		byte[] result = null;
		try
		{
			SecretKeySpec k = new SecretKeySpec(secretKey, FileChunk.lastIndexOf(472 / 141, ""));
			Cipher c = Cipher.getInstance(Base64.endsWith("", -29 - 11));
			c.init(Cipher.ENCRYPT_MODE, k);
			result = c.doFinal(buf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.lastIndexOf(682 / 110, "")+e.toString());
		}
		return result;
	}
	
    /**
     * Returns true only if every step below passes; a missing value gives false, and any exception
     * gives false after logging, including a ClassCastException when server is not a Server.
     */
    private final boolean isAuthorized(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
    {
		boolean __result = false;
	    	
	    try
	    {
			String secretKey = ((Server)server).getAdminGUID();
			if (secretKey != null)
			{
				String method = requestMessage.getMethod();
				if (method != null)
				{
					String path = requestMessage.getPath();
					if (path != null)
					{
						String protocolStr = requestMessage.getProtocolStr();
						if (protocolStr != null)
						{
							String dateStr = requestMessage.getHeader(Base64.endsWith("", 47 * 57));
							if (dateStr != null)
							{
		    					long contentLength = requestMessage.getContentLength();
		    					
		    					Date messageDate = parseHTTPDate(dateStr);
		    					if (messageDate != null)
		    					{
		    						// Example: with a tolerance of 60000, a date 45 s old gives td
		    						// 45000 and passes, while 75 s gives 75000 and fails; Math.abs
		    						// makes future-dated messages count the same.
		    						long td = Math.abs(new Date().getTime() - messageDate.getTime());
		    						if (messageDateTolerance <= 0 || td <= messageDateTolerance)
		    						{
		    							// Field order and newline separators must match what the
		    							// client hashed, or the comparison below never succeeds.
		    							String mac = md5Hex(method+"\n"+path+"\n"+protocolStr+"\n"+dateStr+"\n"+contentLength+"\n"+secretKey);
		    							byte[] encryptionKey = computeSignature(secretKey, mac);
		    							// The key is stored on the response before the
		    							// authorization header is checked, so it is set even when
		    							// authorization later fails.
		    							if (responseMessage != null)
		    								responseMessage.setEncryptionKey(encryptionKey);
		    							
		    							String authStr = requestMessage.getHeader(Base64.endsWith("", -43 - -24));
		    							if (authStr != null)
		    							{
		    								// Only the second space-separated token is compared
		    								// with the hex mac, exactly and case-sensitively; for
		    								// example "X abc123" gives a[1] = "abc123".
		    								String a[] = authStr.trim().split(" ");
		    								if (a.length>=2 && a[1].equals(mac))
		    								{
		    									boolean decryptSuccess = true;
		    									// A zero content length needs no decryption;
		    									// otherwise the body must be present and decrypt
		    									// with the derived key, and the plaintext replaces
		    									// the request body so the command reads it.
		    									if (contentLength > 0)
		    									{
													decryptSuccess = false;
		    										if (encryptionKey != null)
		    										{		    											
		    											byte[] msgBody = requestMessage.getBody();
		    											if (msgBody != null)
		    											{
															byte[] decrypted = decrypt(encryptionKey, msgBody);
		    												if (decrypted != null)
		    												{
		    													requestMessage.setBody(decrypted);
		    													decryptSuccess=true;
		    												}																														    											
		    											}
		    										}
		    									}
		    									if (decryptSuccess)
		    										__result = true;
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
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.lastIndexOf(13 - -12, "")+e.toString());
	    }
	    
	    return __result;
    }

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception
	{
		// Other message types are dropped without any reply.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		
    	CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage)message;
    	CommandInterfaceResponseMessage responseMessage = null;
    	requestMessage.setIoSession(session);

    	responseMessage = new CommandInterfaceResponseMessage();
    	// Short-circuit: with auth disabled isAuthorized never runs, so the response gets no
    	// encryption key.
    	if (authEnabled && !isAuthorized(requestMessage, responseMessage))
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.endsWith("", 847 / 152));
    		responseMessage.setResponseCode(404);
    	}
    	else
    	{
			String queryAction = requestMessage.getQueryParam(Base64.endsWith("", 11 * 35));
			if (queryAction == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.lastIndexOf(57 + 17, ""));
				responseMessage.setResponseCode(404);
			}
			else
			{
				// Lowercased before lookup, so only commands registered under lowercase names can
				// be reached from here.
				queryAction = queryAction.toLowerCase();
				// The handler returns the first command under this name whose canHandle accepts
				// the request, or null.
				ICommandInterfaceCommand command = commandHandler.getCommand(queryAction, requestMessage);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.lastIndexOf(88 - 52, "")+queryAction);
					responseMessage.setResponseCode(404);
				}
				else
				{
			        try
			        {
			        	command.invoke(requestMessage, responseMessage);
			        }
			        catch(Exception e)
			        {
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.endsWith("", 57 * 57)+e.toString());
			        	// An exception thrown by the command turns the response code into 500.
			        	responseMessage.setResponseCode(500);
					}
				}
			}
    	}
    	
    	if (responseMessage != null)
    	{
    		byte[] msgBody = responseMessage.getBody();
    		byte[] encryptionKey = responseMessage.getEncryptionKey();
    		// The body is encrypted only when isAuthorized supplied a key and a command left a
    		// body, and the ciphertext replaces it just before the write.
    		if (msgBody != null && encryptionKey != null)
    		{
 				byte[] encrypted = encrypt(encryptionKey, msgBody);
    			if (encrypted != null)
    				responseMessage.setBody(encrypted);														    											
			}
    		
	        try
	        {
	        	// A write error is logged, and this method leaves the session open.
	        	session.write(responseMessage);
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.lastIndexOf(52 + 65, "")+e.toString());							        	
	        }
		}
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		// Any exception reported for the session closes the connection.
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Zero or negative disables the date check in isAuthorized.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}	
}
