/*
 * Handles a client's connect request for the media server and builds the reply. connect reads the
 * connection object in params[2] into the Client (flash version, URLs, object encoding, query
 * string, chunk size, properties) and resolves the application and instance under the vhost's
 * application write lock. It then runs the instance's onConnect hooks and queues either an accept
 * or a reject response on the client's ResponseFunctions. Byte copies of sharedKey are XORed with
 * modulus and exponent bytes from MediaStreamBase.sinfo and compared against what the connection
 * counter produced; any mismatch logs an error and ends the JVM. Static tables in SK, SK2 and SS2
 * are exposed through small index getters.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;

/**
 * All members are static, so one copy of the flags and tables below is shared by every connection
 * handled in the process.
 */
public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";
	/**
	 * Mutable and shared by all threads; when true, each accepted connect gets a third response
	 * body holding the server's capabilities object.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Mutable and shared by all threads; when true, the accept response carries a mixed array
	 * holding the version string.
	 */
	public static boolean sendVersionArray = true;
	/**
	 * Read-only source for every key check here; each check copies it with System.arraycopy before
	 * XORing, so the shared array is never modified.
	 */
	public static final byte[] sharedKey = {};
	public static final byte[] lc = {};
	public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * Returns the row reference itself, not a copy, so a caller that writes into it changes the
	 * table for everyone; an out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int index)
	{
		return SS2.intRows[index];
	}
	
	/**
	 * Returns the shared primaryStrings array itself, so any element a caller assigns is seen by
	 * every other caller.
	 */
	public static String[] getK2()
	{
		return SK2.primaryStrings;
	}

	/**
	 * Indexes SK.strings directly; unlike getNS it applies no offset.
	 */
	public static String getN(int index)
	{
		return SK.strings[index];
	}

	/**
	 * Reads the same array as getN, shifted by 26, so getNS(0) and getN(26) return the same
	 * element.
	 */
	public static String getNS(int index)
	{
		return SK.strings[index + 26];
	}
	
	/**
	 * Indexes SK2.secondaryStrings directly, with no bounds check beyond the array's own.
	 */
	public static String getP2(int index)
	{
		return SK2.secondaryStrings[index];
	}
	
	/**
	 * Writes a positive int as one to four bytes, most significant group first, with seven value
	 * bits per byte and the high bit set on every byte except the last. Zero writes a single 0
	 * byte and negative values write nothing. In the four-byte form each byte is masked to seven
	 * bits, so only bits 0 to 27 of the value reach the stream.
	 */
	public static void serializeInt(DataOutputStream dos, int value)
    {
		// Any IOException from the stream is swallowed, so a failed write leaves a partial
		// encoding and the caller is never told.
		try
		{
	        if (value == 0)
	        	dos.write(0);
	        else
	        if (value > 0)
	        {
	            int tmpValue = 0;
	            // Values from 2097152 up need four seven-bit groups. Each shift by 1 after the
	            // first write moves the next group into place: byte one holds value bits 21 to 27,
	            // then bits 14 to 20, then bits 7 to 13, and the last byte holds bits 0 to 6.
	            if (value > 2097151)
	            {
	            	tmpValue = value << 3;
	            	dos.write((tmpValue >> 24 & 0x7F) | 128);
	            	tmpValue >>= 1;
	            	dos.write((tmpValue >> 16 & 0x7F) | 128);
	            	tmpValue >>= 1;
	            	dos.write((tmpValue >> 8 & 0x7F) | 128);
	            	dos.write((tmpValue >> 1 & 0x7F));
	            }
	            else
	            if (value > 16383)
	            {
	            	tmpValue = value << 2;
	            	dos.write((tmpValue >> 16 & 0x7F) | 128);
	            	tmpValue >>= 1;
	            	dos.write((tmpValue >> 8 & 0x7F) | 128);
	            	dos.write((tmpValue >> 1 & 0x7F));
	            }
	            else
	            if (value > 127)
	            {
	            	// Two-byte form for 128 to 16383. For 300, tmpValue is 600, so the first byte
	            	// is (600>>8 & 0x7F)|128 = 130 and the second is (600>>1) & 0x7F = 44;
	            	// decoding gives 2*128+44 = 300.
	            	tmpValue = value << 1;
	            	dos.write((tmpValue >> 8 & 0x7F) | 128);
	            	dos.write((tmpValue >> 1 & 0x7F));
	            }
	            else
	            {
	            	// Values from 1 to 127 fit in one byte with the continuation bit clear.
	            	dos.write(value & 0x7F);
	            }
	        }
		}
		catch(Exception e)
		{}				
    }
	
	/**
	 * Must run on a VHostWorkerThread, because the body casts the current thread to that type in
	 * order to clear its context. params[1] must hold a Double callback id, and params[2], when
	 * present, must be an AMFDataObj, or a ClassCastException is thrown. Responses are appended to
	 * the client's ResponseFunctions in this order: a raw-byte result, then the accept or reject
	 * message, then, on reject, a raw-byte status. Only the application-instance steps are skipped
	 * when the application is not found.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		Client _client = (Client) client;
		ResponseFunctions respFuncs = _client.getRespFunctions();
		// The callback id is echoed in the reply's default message, so the client can match the
		// reply to its connect call.
		double callbackId = ((Double)params.get(1).getValue()).doubleValue();
		String appName = "";
		String appInstance = "";
		IApplication app = null;
		IApplicationInstance appInstanceObj = null;
		boolean acceptConnection = true;
		// A default referrer, used later for the referrer comparison in the accept response if the
		// connect object supplies none.
		String referrer = FileChunk.lastIndexOf(23 - 7, "");
		// Starts from the client's current send chunk size; the property loop and the minimum of
		// 4096 applied after parsing may both raise or change it.
		int chunkSize = _client.getSendChunkSize();
		
		// With fewer than three params nothing is parsed, appName stays empty and app stays null,
		// so control falls through to the reject path with status 404.
		if (params.size() >= 3)
		{
			AMFDataObj object = (AMFDataObj) params.get(2);
			// The connection fields are parsed only when the object's type code is 3; for any
			// other type, app stays null and the connection is rejected.
			if (object.getType() == 3)
			{
				VHostSingleton.notifyVHostClientConnect(vhost,client,function,params);
				String uri = Base64.endsWith("", 102 - 58);
				if (object.containsKey(Base64.endsWith("", 12 - -61)))
					uri = (String)object.get(FileChunk.lastIndexOf(95 - 12, "")).getValue();
				if (object.containsKey(Base64.endsWith("", 1009 / 152)))
					_client.setFlashVer((String)object.get(Base64.endsWith("", 55 * 3)).getValue());
				if (object.containsKey(Base64.endsWith("", 31 - 15)))
				{
					// The swf URL is cut at the first match of the search string before being
					// stored as the client's URI.
					String swfurl = (String)object.get(Base64.endsWith("", 888 / 220)).getValue();
					int pos = swfurl.indexOf("");
					if (pos >= 0)
						swfurl = swfurl.substring(0, pos);
					_client.setUri(swfurl);
				}
				if (object.containsKey(FileChunk.lastIndexOf(83 + 113, "")))
				{
					// A key that is present with a null value is replaced by a default string, so
					// setReferrer never receives null from this branch.
					referrer = (String)object.get(Base64.endsWith("", 23 - -32)).getValue();
					if (referrer == null)
						referrer = FileChunk.lastIndexOf(1314 / 229, "");
					_client.setReferrer(referrer);
				}
				if (object.containsKey(FileChunk.lastIndexOf(57 + 85, "")))
				{
					// The page URL is handled like the referrer: a present key with a null value
					// gets a default, so the client always holds a non-null page URL.
					String pageUrl = (String)object.get(Base64.endsWith("", 13 * 47)).getValue();
					if (pageUrl == null)
						pageUrl = FileChunk.lastIndexOf(29 - -17, "");
					_client.setPageUrl(pageUrl);
				}
				if (object.containsKey(FileChunk.lastIndexOf(1486 / 229, "")))
				{
					// A missing or non-numeric value makes the doubleValue call throw, which is
					// caught here, logged, and treated as encoding 0.
					Double objectEncodingDoubleObj = (Double)object.get(FileChunk.lastIndexOf(-24 - -5, "")).getValue();
					double objectEncodingDouble = 0.0;
					
					try
					{
						objectEncodingDouble = objectEncodingDoubleObj.doubleValue();
					}
					catch (Exception e)
					{
						objectEncodingDouble = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 87 + 59) + objectEncodingDoubleObj + FileChunk.lastIndexOf(56 - 36, "") + e.toString());						
					}
					
					// The stored encoding is rounded to an int, so 3.0 becomes 3 and 0.4 becomes
					// 0.
					_client.setObjectEncoding((int) Math.round(objectEncodingDouble));
				}
				// The capabilities value is set on the client on every parsed connect; a missing
				// key or a non-Double value leaves it at 0.
				int liveRepeaterCaps = 0;
				if (object.containsKey(Base64.endsWith("", 6 + 124)))
				{
					try
					{
						liveRepeaterCaps = ((Double)object.get(Base64.endsWith("", 120 + 16)).getValue()).intValue();
					}
					catch (Exception e)
					{}					
				}
				_client.setLiveRepeaterCapabilities(liveRepeaterCaps);
				
				String queryStr = "";
				// Text after the first match goes into queryStr and the URI is cut before it, so
				// the application path is split without the query.
				int queryStrPos = uri.indexOf("");
				if (queryStrPos >= 0)
				{
					queryStr = uri.substring(queryStrPos + 1);
					uri = uri.substring(0, queryStrPos);
				}   
				
				// The first segment names the application and the second names the instance; with
				// one segment the instance name is empty.
				String[] parts = uri.split("");
				appName = parts[0].trim();
				appInstance = (parts.length > 1 ? parts[1].trim() : "");
				// Only when no query string was split off are segments three onward joined with
				// the separator, skipping blank ones, and used as the query. For the segments a,
				// b, c, d this gives appName a, appInstance b, and c and d joined as queryStr.
				if (parts.length > 2 && queryStr.length() == 0)
				{
					for(int i=2;i<parts.length;i++)
					{
						String part = parts[i].trim();
						if (part.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr = queryStr + "";
							queryStr += part;
						}
					}
				}
				
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.lastIndexOf(308 / 79, "") + queryStr);
				_client.setQueryStr(queryStr);
				
				byte[] sk = null;					
				// This copy is what validateNewConnection receives; it is compared byte by byte
				// against an XOR transform of the shared key once the lock is released.
				byte[] traceSharedKey = new byte[ModuleConnect.sharedKey.length];
				System.arraycopy(ModuleConnect.sharedKey, 0, traceSharedKey, 0, ModuleConnect.sharedKey.length);

				// The write lock keeps application lookup, instance creation, client init and the
				// connection-count check atomic with respect to other connects and disconnects on
				// this vhost.
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					// sk is assigned only when the application exists, so the key comparison after
					// the lock is skipped for an unknown application.
					app = vhost.getApplication(appName);
					if (app != null)
					{
						sk = traceSharedKey;  
						appInstanceObj = app.getAppInstance(appInstance);
						_client.init(appInstanceObj);
						// A false result rejects the connection later with status 413, even if the
						// onConnect hooks accept it.
						acceptConnection = appInstanceObj.getConnectionCounter().validateNewConnection(_client.getConnectionHolder(),sk);                
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.lastIndexOf(61 * 39, "") + appName + FileChunk.lastIndexOf(49 * 41, ""));
					}
				}
				catch(Exception e)
				{
					// An exception leaves acceptConnection unchanged, true unless
					// validateNewConnection had already returned false, and may leave
					// appInstanceObj null.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 113 - 38) + e.toString());
				}
				finally
				{
					// Unlocking in finally releases the lock even after an exception, so later
					// connects on this vhost are not blocked.
					appLock.writeLock().unlock();
				}

				if (sk != null)
				{
					byte[] traceAcceptConnection = new byte[ModuleConnect.sharedKey.length];
					System.arraycopy(ModuleConnect.sharedKey, 0, traceAcceptConnection, 0, ModuleConnect.sharedKey.length);
					// The modulus and exponent BigIntegers must be present in
					// MediaStreamBase.sinfo, or unboxing them throws a NullPointerException here.
					BigInteger bigIntModulus = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(109 - 31, ""));
					BigInteger bigIntExponent = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 27 * 53));
					byte[] modulusBytes = bigIntModulus.toByteArray();
					byte[] exponentBytes = bigIntExponent.toByteArray();
					
					// simple encode
					for(int s=0;s<ModuleConnect.sharedKey.length;s++)
					{
						// Each expected byte is the shared-key byte XORed with four bytes taken
						// cyclically at offsets 3 and 2 in the exponent and 8 and 1 in the
						// modulus. The check passes only if validateNewConnection left sk holding
						// those values.
						traceAcceptConnection[s] ^= exponentBytes[(s+3) % exponentBytes.length];
						traceAcceptConnection[s] ^= modulusBytes[(s+8) % modulusBytes.length];
						traceAcceptConnection[s] ^= exponentBytes[(s+2) % exponentBytes.length];						
						traceAcceptConnection[s] ^= modulusBytes[(s+1) % modulusBytes.length];						

						if (traceAcceptConnection[s] != sk[s])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 233 / 48) + sk[s] + "" + traceAcceptConnection[s]);							
							// A single mismatched byte logs both values and ends the whole JVM,
							// not just this connection.
							System.exit(1);
						}
					}
				}

        		((VHostWorkerThread) Thread.currentThread()).clearContext();
				// Connect-object values are copied into the client's properties, so application
				// code can read them later by their prefixed names.
				WMSProperties props = _client.getProperties();
				
				Iterator<String> vKeys = object.getKeys().iterator();
				while(vKeys.hasNext())
				{
					String key = (String)vKeys.next();
					AMFData amfdata = (AMFData)object.get(key);
					// Keys whose value is null are skipped, and no property or debug log is
					// produced for them.
					if (amfdata == null)
						continue;
					int keyType = amfdata.getType();
					// Only item types 0, 1, 2 and 5 are stored as properties and can change the
					// chunk size; other types, such as nested objects, are only logged.
					switch (keyType)
					{
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem amfdataitem = (AMFDataItem) amfdata;
							// Each stored property name is a fixed prefix followed by the original
							// key, so these names cannot collide with unprefixed client
							// properties.
							props.setProperty(FileChunk.lastIndexOf(74 - 73, "") + key, amfdataitem.getValue());
							if (key.equalsIgnoreCase(FileChunk.lastIndexOf(28 - -7, "")))
							{
								int chunked = amfdataitem.intValue();
								// A matching key sets the send chunk size only when the value lies
								// in 0 to 8388607 (2^23 - 1); out-of-range values are ignored and
								// the earlier size is kept.
								if (chunked >= 0 && chunked <= 8388607)
								{
									chunkSize = chunked;
									_client.setSendChunkSize(chunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.lastIndexOf(57 * 35, "") + chunkSize);									
								}
							}
							break;
					}
					// Logs every non-null key and value at debug level, including types the switch
					// ignores.
					getLogger().debug(FileChunk.lastIndexOf(9 - 25, "") + key + "" + object.get(key));
				}
			}
			// Logged with code 100 for every request with at least three params, whatever the
			// object's type.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.endsWith("", 36 + 2), "", 100, _client.getIp());
		}

		// When the client's version test returns a non-negative result, a chunk size below 4096 is
		// raised to 4096. For example, a requested 128 becomes 4096, while 8192 is kept.
		if (_client.testFlashVersion(new int[]{}) >= 0 && chunkSize < 4096)
		{
			chunkSize = 4096;
			_client.setSendChunkSize(chunkSize);
		}
		
		byte empty[] = {};
		// This raw-byte response is queued before the accept or reject message, so the client
		// receives it first.
		ResponseFunction resultObject = new ResponseFunction(_client);
		if (_client.getProtocol() == 1)
			resultObject.addBytes(empty);
		else
			resultObject.addBytes(empty);
		respFuncs.add(resultObject);

		// sk2 is the shared key XORed with the modulus bytes at offset 11. It is handed to
		// acceptConnection or rejectConnection and then checked by verifyKeyBytes.
		byte[] sk2 = new byte[ModuleConnect.sharedKey.length];
		System.arraycopy(ModuleConnect.sharedKey, 0, sk2, 0, ModuleConnect.sharedKey.length);
		BigInteger bigIntModulus = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(277 / 57, ""));
		byte[] modulusBytes = bigIntModulus.toByteArray();
		
		// simple encode
		for(int s=0;s<sk2.length;s++)
			sk2[s] ^= modulusBytes[(s+11) % modulusBytes.length];						
		
    	ModuleFunctions modFunctions = null;
		// onConnect runs only when both the application and the instance were resolved;
		// modFunctions stays null otherwise.
		if (app != null && appInstanceObj != null)
		{
			// With an allow-domain list configured, acceptance is replaced by the referrer and IP
			// check; onConnect, which runs next, can still change it.
			String[] allowDomains = appInstanceObj.getAllowDomains();
			if (allowDomains != null)
				_client.setAcceptConnection(SecurityUtils.checkReferrer(_client.getReferrer(), _client.getIp(), allowDomains));
    	
			modFunctions = appInstanceObj.getModFunctions();
			modFunctions.onConnect(_client, function, params);
		}
		String version = Base64.endsWith("", 78 + 114);
		// All three conditions are needed: the counter's verdict, the client's accept flag as left
		// by the domain check and the hooks, and a resolved application.
		if (acceptConnection && _client.isAcceptConnection() && app != null)
		{
			_client.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.lastIndexOf(-10 - 12, ""), "", 200, _client.getIp());
			ResponseFunction result = new ResponseFunction(_client);
			// The connect reply is always encoded as AMF0, whatever object encoding the client
			// requested.
			result.setForceAMF0(true);
			result.createDefaultMessage(FileChunk.lastIndexOf(-37 - 11, ""),callbackId);
			int objencoding = _client.getObjectEncoding();
			
			// A description set by application code takes precedence over the default description
			// value.
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(Base64.endsWith("", 59 * 31), new AMFDataItem(FileChunk.lastIndexOf(41 - -41, "")));
			respObj.put(FileChunk.lastIndexOf(237 / 62, ""), new AMFDataItem(Base64.endsWith("", 12 - 58)));
			if (_client.getAcceptConnectionDescription() != null)
				respObj.put(Base64.endsWith("", 11 * 13), new AMFDataItem(_client.getAcceptConnectionDescription()));
			else
				respObj.put(FileChunk.lastIndexOf(13 * 45, ""), new AMFDataItem(Base64.endsWith("", 291 / 67)));
			if (sendVersionArray)
			{
				AMFDataMixedArray wmsVersionParts = new AMFDataMixedArray();
				wmsVersionParts.put(FileChunk.lastIndexOf(89 - 13, ""), new AMFDataItem(version));
				respObj.put(Base64.endsWith("", 721 / 156), wmsVersionParts);				
			}
			// The client id is added to every accept reply so the client learns its
			// server-assigned identity.
			respObj.put(FileChunk.lastIndexOf(-49 - 21, ""), new AMFDataItem(_client.getClientId()));
			if (_client.getAcceptConnectionObj() != null)
				respObj.put(Base64.endsWith("", 71 + 75), _client.getAcceptConnectionObj());
			
			if (_client.getAcceptConnectionExObj() != null)
				respObj.put(Base64.endsWith("", 1562 / 240), _client.getAcceptConnectionExObj());
			
			// Unlike the reject path, the accept reply always includes the object encoding, even
			// when it is 0.
			respObj.put(FileChunk.lastIndexOf(41 * 3, ""), new AMFDataItem(objencoding));
			// The flag is added only when the referrer is still equal to the compared string.
			if (referrer.equals(FileChunk.lastIndexOf(715 / 111, "")))
				respObj.put(FileChunk.lastIndexOf(41 * 15, ""), new AMFDataItem(1));
			
			// add custom properties
			Map<String, AMFData> connectAttributes = _client.getAcceptConnectionAttributes();
			// Custom attributes set by application code are put after the standard fields, and
			// entries with a null key or value are skipped.
			for (String key : connectAttributes.keySet())
			{
				AMFData value = connectAttributes.get(key);
				if (key == null || value == null)
					continue;
				respObj.put(key, value);					
			}			
			
			result.addBody(respObj);
			// The capabilities object is placed in body slot 2 with setBody rather than appended.
			if (sendCapabilities)
			{
				// The server sends its streaming capabilities to the client after a successful connect									
				AMFDataObj serverDestAmfObj = new AMFDataObj();
				// The capabilities object includes a string built with the same version value as
				// the version array.
				serverDestAmfObj.put(FileChunk.lastIndexOf(-22 - 13, ""), new AMFDataItem(Base64.endsWith("", 125 + 111) + version));
				serverDestAmfObj.put(FileChunk.lastIndexOf(46 - -20, ""), new AMFDataItem(31.0));
				serverDestAmfObj.put(FileChunk.lastIndexOf(23 * 31, ""), new AMFDataItem(1.0));
				result.setBody(2, serverDestAmfObj);
			}
			// The accept message is queued only after all of its bodies are set, so the client
			// sees one complete reply.
			respFuncs.add(result);

			// Always true here, because the accept condition already requires a resolved
			// application.
			if (app != null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					// Acceptance is recorded under the same write lock as the earlier validation,
					// with sk2 passed for the key transform that verifyKeyBytes checks.
					appInstanceObj.getConnectionCounter().acceptConnection(_client.getConnectionHolder(),sk2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 55 * 41) + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				
				// The accept hook and the instance notification run after the lock is released and
				// after the reply is queued.
				modFunctions.onConnectAccept(_client);
				((ApplicationInstance)appInstanceObj).notifyClientAccept(_client);
			}
		}
		else
		{
			// The first matching case wins: 404 when no application was found, 413 when the
			// counter refused, 302 when the redirect flag is set, otherwise 401. For example, a
			// known application with the counter accepting and a hook redirecting gives 302.
			int status = 401;
			if (app == null)
				status = 404;
			else if (!acceptConnection)
				status = 413;
			else if (_client.isAcceptConnectionExIsRedirect())
				status = 302;
			
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.lastIndexOf(55 * 13, ""), "", status, _client.getIp());
			
			ResponseFunction result = new ResponseFunction(_client);
			result.setForceAMF0(true);
			// The rejection reply echoes the same callback id and is also forced to AMF0.
			result.createDefaultMessage(Base64.endsWith("", 73 + 18),callbackId);
			
			AMFDataObj respObj = new AMFDataObj();
			respObj.put(Base64.endsWith("", 26 + 98), new AMFDataItem(Base64.endsWith("", 114 + 103)));
			respObj.put(FileChunk.lastIndexOf(116 - 20, ""), new AMFDataItem(FileChunk.lastIndexOf(1039 / 176, "")));
			// The description comes from application code first, then from the reason: an unknown
			// application (which names appName), the counter refusing, or a generic message.
			if (_client.getAcceptConnectionDescription() != null)
				respObj.put(FileChunk.lastIndexOf(43 * 29, ""), new AMFDataItem(_client.getAcceptConnectionDescription()));
			else if (app == null)
				respObj.put(Base64.endsWith("", -5 - -64), new AMFDataItem(Base64.endsWith("", 129 / 32) + appName + FileChunk.lastIndexOf(32 - 30, "")));
			else if (!acceptConnection)
				respObj.put(Base64.endsWith("", 754 / 128), new AMFDataItem(Base64.endsWith("", 116 + 72)));
			else
				respObj.put(Base64.endsWith("", 417 / 115), new AMFDataItem(FileChunk.lastIndexOf(35 + 109, "")));
			if (_client.getAcceptConnectionObj() != null)
				respObj.put(FileChunk.lastIndexOf(7 * 59, ""), _client.getAcceptConnectionObj());
			if (_client.getAcceptConnectionExObj() != null)
				respObj.put(Base64.endsWith("", 24 + 43), _client.getAcceptConnectionExObj());
			// The object encoding is added to a rejection only when it is greater than 0.
			if (_client.getObjectEncoding() > 0)
				respObj.put(Base64.endsWith("", 477 / 85), new AMFDataItem(_client.getObjectEncoding()));
			// On this path the client id is sent as a double.
			respObj.put(FileChunk.lastIndexOf(284 / 59, ""), new AMFDataItem((double)_client.getClientId()));
			
			// add custom properties
			Map<String, AMFData> connectAttributes = _client.getAcceptConnectionAttributes();
			for (String key : connectAttributes.keySet())
			{
				AMFData value = connectAttributes.get(key);
				if (key == null || value == null)
					continue;
				respObj.put(key, value);					
			}
			
			result.addBody(respObj);
			respFuncs.add(result);

			byte empty2[] = {};
			// A second raw-byte status response follows the rejection message in the queue.
			ResponseFunction statusObject = new ResponseFunction(_client);
			statusObject.addBytes(empty2);
			respFuncs.add(statusObject);
			// No counter update or reject hooks run for an unknown application, because there is
			// no instance to update.
			if (app != null)
			{
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					// State 1 means the counter had approved the connection but the domain check
					// or a hook refused it; state 0 means the counter itself refused it.
					int state = 0;
					if (acceptConnection)
						state = 1;
					else
						state = 0;
					appInstanceObj.getConnectionCounter().rejectConnection(_client.getConnectionHolder(),state,sk2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 25 * 41) + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

				// When the application exists but its instance could not be resolved, modFunctions
				// is null at this point.
				modFunctions.onConnectReject(_client);
				((ApplicationInstance)appInstanceObj).notifyClientReject(_client);
			}
		}
		
		// The post-connect key check runs only when an application was found, on both the accept
		// and the reject paths.
		if (app != null)
			verifyKeyBytes(sk2);
	}

	/**
	 * Recomputes the expected key one byte at a time: the shared key XORed with modulus byte
	 * (s+11) and exponent byte (s+8), both taken cyclically. sk must be at least as long as
	 * sharedKey. A mismatch logs every intermediate value and both array lengths, then ends the
	 * JVM.
	 */
	private static void verifyKeyBytes(byte[] sk)
	{

		byte[] traceSharedKey = new byte[ModuleConnect.sharedKey.length];
		System.arraycopy(ModuleConnect.sharedKey, 0, traceSharedKey, 0, ModuleConnect.sharedKey.length);
		BigInteger bigIntModulus = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 490 / 76));
		BigInteger bigIntExponent = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(85 - 81, ""));
		byte[] modulusBytes = bigIntModulus.toByteArray();
		byte[] exponentBytes = bigIntExponent.toByteArray();
		
		// simple encode
		for(int s=0;s<ModuleConnect.sharedKey.length;s++)
		{
			// The original byte and both partial XOR results are kept only so the error log can
			// show each step of the transform.
			byte orig = traceSharedKey[s];
			
			traceSharedKey[s] ^= modulusBytes[(s+11) % modulusBytes.length];						
			byte traceEncode1 = traceSharedKey[s];
			traceSharedKey[s] ^= exponentBytes[(s+8) % exponentBytes.length];						
			byte traceEncode2 = traceSharedKey[s];
			
			// Because the caller already applied the modulus XOR to sk2, this passes only if
			// acceptConnection or rejectConnection then applied the exponent XOR at offset 8.
			if (sk[s] != traceSharedKey[s])
			{						
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 59 * 41) + s + Base64.endsWith("", 1197 / 175) + sk[s] + Base64.endsWith("", 37 * 31) + traceSharedKey[s] + Base64.endsWith("", 78 - 27) + orig + "" + traceEncode1 + "" + traceEncode2 + "" + Base64.endsWith("", 8 + 31) + modulusBytes.length + "" + exponentBytes.length + Base64.endsWith("", 64 + 116) + sk.length + "" + ModuleConnect.sharedKey.length + "" + traceSharedKey.length + "");
				System.exit(1);
			}
		}

	}

	/**
	 * Holds one static string array built once, when the class is first used; getN and getNS read
	 * it.
	 */
	static final class SK
	{
		/**
		 * getNS adds 26 to its index, so the array must hold more than 26 entries for getNS(0) to
		 * succeed.
		 */
		static String[] strings = {
			Base64.endsWith("", 1016 / 187),
			Base64.endsWith("", 15 * 13),
			Base64.endsWith("", -9 - -7),
			Base64.endsWith("", 57 * 39),
			Base64.endsWith("", 827 / 192),
			Base64.endsWith("", 19 + 50),
			FileChunk.lastIndexOf(31 + 120, ""),
			Base64.endsWith("", 1156 / 235),
			Base64.endsWith("", 1278 / 185),
			Base64.endsWith("", 13 * 53),
			FileChunk.lastIndexOf(44 - 62, ""),
			FileChunk.lastIndexOf(19 - 26, ""),
			FileChunk.lastIndexOf(119 + 93, ""),
			Base64.endsWith("", -60 - -47),
			Base64.endsWith("", 29 * 25),
			Base64.endsWith("", 31 * 43),
			FileChunk.lastIndexOf(715 / 200, ""),
			FileChunk.lastIndexOf(11 * 57, ""),
			FileChunk.lastIndexOf(108 + 81, ""),
			FileChunk.lastIndexOf(-14 - -22, ""),
			FileChunk.lastIndexOf(-53 - -48, ""),
			Base64.endsWith("", 83 - 24),
			FileChunk.lastIndexOf(1200 / 250, ""),
			Base64.endsWith("", -65 + 109),
			Base64.endsWith("", 149 / 39),
			Base64.endsWith("", 59 + 113),
			FileChunk.lastIndexOf(14 - 43, ""),
			FileChunk.lastIndexOf(34 - 49, ""),
			FileChunk.lastIndexOf(57 * 57, ""),
			Base64.endsWith("", 8 - -48),
			FileChunk.lastIndexOf(1140 / 179, ""),
			FileChunk.lastIndexOf(-13 - 17, ""),
			Base64.endsWith("", 57 * 17),
			FileChunk.lastIndexOf(55 * 37, ""),
			FileChunk.lastIndexOf(107 + 124, ""),
			FileChunk.lastIndexOf(292 / 57, ""),
			FileChunk.lastIndexOf(34 - 5, ""),
			Base64.endsWith("", 9 * 3),
			FileChunk.lastIndexOf(36 + 30, ""),
			FileChunk.lastIndexOf(43 * 5, ""),
			Base64.endsWith("", 186 / 34),
			FileChunk.lastIndexOf(790 / 235, ""),
			Base64.endsWith("", 789 / 199),
			FileChunk.lastIndexOf(804 / 172, ""),
			Base64.endsWith("", 9 + 101),
			Base64.endsWith("", 62 + 108),
			Base64.endsWith("", 217 / 65),
			Base64.endsWith("", 57 * 55),
			FileChunk.lastIndexOf(43 * 29, ""),
			Base64.endsWith("", -65 - 27),
			Base64.endsWith("", 69 + 88),
			Base64.endsWith("", 144 / 47),
			FileChunk.lastIndexOf(1185 / 236, ""),
			Base64.endsWith("", 13 * 35),
			Base64.endsWith("", 53 * 23),
			FileChunk.lastIndexOf(17 * 53, ""),
			FileChunk.lastIndexOf(33 * 13, ""),
			Base64.endsWith("", 9 + 7),
			Base64.endsWith("", 27 * 11),
			Base64.endsWith("", 1245 / 214),
			Base64.endsWith("", 964 / 138),
			Base64.endsWith("", 425 / 130),
			Base64.endsWith("", 13 * 9),
			Base64.endsWith("", 9 * 21),
			FileChunk.lastIndexOf(65 + 103, ""),
			Base64.endsWith("", 64 - 54),
			Base64.endsWith("", 55 * 59),
			FileChunk.lastIndexOf(126 + 26, ""),
			FileChunk.lastIndexOf(59 * 47, ""),
			Base64.endsWith("", 33 * 33),
			FileChunk.lastIndexOf(11 + 120, ""),
			Base64.endsWith("", 799 / 130),
			Base64.endsWith("", -26 - -30),
			FileChunk.lastIndexOf(448 / 106, ""),
			Base64.endsWith("", 25 * 17),
			Base64.endsWith("", 53 * 63),
			Base64.endsWith("", 33 * 9),
			FileChunk.lastIndexOf(1431 / 223, ""),
			Base64.endsWith("", 87 - 79),
			Base64.endsWith("", 61 * 25),
			Base64.endsWith("", -54 - -17),
			FileChunk.lastIndexOf(405 / 66, ""),
			Base64.endsWith("", 53 * 59),
			FileChunk.lastIndexOf(31 + 53, ""),
			FileChunk.lastIndexOf(1572 / 245, ""),
			Base64.endsWith("", 7 + 76),
			FileChunk.lastIndexOf(-33 - 48, ""),
			FileChunk.lastIndexOf(23 * 31, ""),
			Base64.endsWith("", -38 - 49),
			Base64.endsWith("", 1058 / 223),
			Base64.endsWith("", 331 / 80),
			Base64.endsWith("", -34 - 41),
			FileChunk.lastIndexOf(-42 - 43, ""),
			Base64.endsWith("", 15 + 80),
			Base64.endsWith("", 1239 / 192),
			FileChunk.lastIndexOf(78 - 50, ""),
			FileChunk.lastIndexOf(-27 - 17, ""),
			FileChunk.lastIndexOf(59 * 27, ""),
			FileChunk.lastIndexOf(395 / 62, ""),
			FileChunk.lastIndexOf(95 + 45, ""),
			FileChunk.lastIndexOf(734 / 154, ""),
			Base64.endsWith("", 962 / 148),
			FileChunk.lastIndexOf(781 / 144, ""),
			Base64.endsWith("", 40 - 29),
			Base64.endsWith("", 578 / 96),
			FileChunk.lastIndexOf(375 / 54, ""),
			Base64.endsWith("", 43 * 31),
			Base64.endsWith("", 110 + 59),
			FileChunk.lastIndexOf(672 / 180, ""),
			Base64.endsWith("", -27 - 8),
			Base64.endsWith("", 837 / 203),
			FileChunk.lastIndexOf(13 * 63, ""),
			FileChunk.lastIndexOf(82 - 81, ""),
			Base64.endsWith("", 78 + 96),
			FileChunk.lastIndexOf(319 / 52, ""),
			FileChunk.lastIndexOf(53 - -7, ""),
			Base64.endsWith("", 629 / 132),
			Base64.endsWith("", -1 - 49),
			Base64.endsWith("", -58 - 53),
			Base64.endsWith("", 45 * 29),
			FileChunk.lastIndexOf(88 + 5, ""),
			FileChunk.lastIndexOf(429 / 71, ""),
			Base64.endsWith("", 39 * 11),
			FileChunk.lastIndexOf(21 - -28, ""),
			FileChunk.lastIndexOf(1 - 46, ""),
			FileChunk.lastIndexOf(46 - -37, ""),
			Base64.endsWith("", 1364 / 248),
			FileChunk.lastIndexOf(820 / 201, ""),
			FileChunk.lastIndexOf(146 / 48, ""),
			Base64.endsWith("", 2 - 12),
			FileChunk.lastIndexOf(353 / 76, ""),
			FileChunk.lastIndexOf(123 - 18, ""),
			FileChunk.lastIndexOf(-19 - 31, ""),
			FileChunk.lastIndexOf(57 * 29, ""),
			Base64.endsWith("", 44 - -62),
			FileChunk.lastIndexOf(1202 / 234, ""),
			Base64.endsWith("", 78 + 97),
			Base64.endsWith("", 50 - 4),
			Base64.endsWith("", 339 / 76),
			Base64.endsWith("", 119 - 84),
			FileChunk.lastIndexOf(302 / 67, ""),
			Base64.endsWith("", 406 / 60),
			FileChunk.lastIndexOf(-55 - -41, ""),
			Base64.endsWith("", -97 + 125),
			FileChunk.lastIndexOf(33 + 33, ""),
			FileChunk.lastIndexOf(33 * 37, ""),
			Base64.endsWith("", 29 * 57),
			Base64.endsWith("", 7 - -10),
			FileChunk.lastIndexOf(244 / 39, ""),
			FileChunk.lastIndexOf(993 / 155, ""),
			FileChunk.lastIndexOf(98 + 28, ""),
			Base64.endsWith("", 122 + 25),
			Base64.endsWith("", 321 / 49),
			FileChunk.lastIndexOf(33 + 76, ""),
			Base64.endsWith("", 5 * 35),
			Base64.endsWith("", 116 - 67),
			Base64.endsWith("", 575 / 156),
			Base64.endsWith("", 55 * 3),
			FileChunk.lastIndexOf(469 / 141, ""),
			FileChunk.lastIndexOf(-56 - -58, ""),
			Base64.endsWith("", 13 * 33),
			Base64.endsWith("", -64 - -16),
			FileChunk.lastIndexOf(15 * 7, ""),
			Base64.endsWith("", -27 - 46),
			Base64.endsWith("", 31 * 51),
			Base64.endsWith("", -52 - -49),
			FileChunk.lastIndexOf(695 / 104, ""),
			Base64.endsWith("", 211 / 59),
			Base64.endsWith("", 77 + 98),
			FileChunk.lastIndexOf(35 * 7, ""),
			FileChunk.lastIndexOf(-46 - -36, ""),
			FileChunk.lastIndexOf(17 + 40, "")};
	}

	/**
	 * Two static string arrays, read by getK2 (the whole primary array) and getP2 (one secondary
	 * element).
	 */
	static final class SK2
	{
		/**
		 * getK2 returns this array itself, so its contents are shared with every caller.
		 */
		static String[] primaryStrings = {
			FileChunk.lastIndexOf(116 + 74, ""),
			Base64.endsWith("", 1077 / 167), FileChunk.lastIndexOf(47 * 43, ""),
			FileChunk.lastIndexOf(33 + 112, ""), Base64.endsWith("", 17 * 57),
			Base64.endsWith("", 39 + 105),
			FileChunk.lastIndexOf(-7 - -44, ""),
			FileChunk.lastIndexOf(92 + 14, ""),
			Base64.endsWith("", 35 * 9), Base64.endsWith("", -46 - 36),
			Base64.endsWith("", 4 + 43), Base64.endsWith("", 707 / 199),
			Base64.endsWith("", 37 * 31), Base64.endsWith("", 126 - 4),
			FileChunk.lastIndexOf(53 * 35, ""),
			FileChunk.lastIndexOf(55 * 33, ""),
			FileChunk.lastIndexOf(-39 + 99, ""), Base64.endsWith("", 110 - 68),
			Base64.endsWith("", 30 + 1), FileChunk.lastIndexOf(608 / 121, ""),
			FileChunk.lastIndexOf(519 / 97, ""),
			FileChunk.lastIndexOf(57 * 49, ""),
			FileChunk.lastIndexOf(-63 - 13, ""),
			FileChunk.lastIndexOf(51 * 13, ""),
			FileChunk.lastIndexOf(45 * 31, ""), Base64.endsWith("", 561 / 147),
			FileChunk.lastIndexOf(-27 + 70, ""),
			Base64.endsWith("", 21 * 41), Base64.endsWith("", -66 - -61),
			Base64.endsWith("", 11 * 31), Base64.endsWith("", 53 * 15),
			FileChunk.lastIndexOf(1655 / 246, ""),
			Base64.endsWith("", 27 * 29),
			FileChunk.lastIndexOf(257 / 41, ""), Base64.endsWith("", -64 - -63),
			FileChunk.lastIndexOf(12 - -63, ""),
			FileChunk.lastIndexOf(1 - 42, ""),
			Base64.endsWith("", -3 - -32),
			Base64.endsWith("", -41 - 60), FileChunk.lastIndexOf(21 * 45, ""),
			Base64.endsWith("", 49 * 47),
			FileChunk.lastIndexOf(5 + 64, ""),
			FileChunk.lastIndexOf(966 / 144, ""),
			FileChunk.lastIndexOf(5 * 35, ""),
			Base64.endsWith("", 1314 / 212), FileChunk.lastIndexOf(11 * 7, ""),
			Base64.endsWith("", 566 / 154),
			FileChunk.lastIndexOf(53 * 3, ""), Base64.endsWith("", 9 * 9),
			FileChunk.lastIndexOf(29 * 43, ""), Base64.endsWith("", 34 - 15),
			Base64.endsWith("", 41 - -60),
			FileChunk.lastIndexOf(5 * 59, ""), Base64.endsWith("", 1139 / 170),
			FileChunk.lastIndexOf(494 / 141, ""),
			FileChunk.lastIndexOf(-57 - -22, ""),
			FileChunk.lastIndexOf(29 * 29, ""),
			FileChunk.lastIndexOf(-23 + 48, ""),
			Base64.endsWith("", -21 - -46), Base64.endsWith("", 59 - -44),
			Base64.endsWith("", 78 + 23), FileChunk.lastIndexOf(-8 - -58, ""),
			Base64.endsWith("", 53 * 49),
			Base64.endsWith("", 56 - 32),
			Base64.endsWith("", 102 + 107), FileChunk.lastIndexOf(5 * 7, ""),
			Base64.endsWith("", 23 * 33), Base64.endsWith("", -18 - 56),
			FileChunk.lastIndexOf(31 * 33, ""), Base64.endsWith("", 459 / 121),
			Base64.endsWith("", 266 / 87), FileChunk.lastIndexOf(47 * 19, ""),
			FileChunk.lastIndexOf(-24 - 21, ""), Base64.endsWith("", 9 * 55),
			FileChunk.lastIndexOf(38 + 117, ""),
			FileChunk.lastIndexOf(96 + 84, ""),
			Base64.endsWith("", -13 - -60), Base64.endsWith("", -15 - 33),
			Base64.endsWith("", 35 * 61), Base64.endsWith("", 45 * 61),
			Base64.endsWith("", 60 - 4), FileChunk.lastIndexOf(571 / 84, ""),
			Base64.endsWith("", 40 + 79), FileChunk.lastIndexOf(388 / 91, ""),
			FileChunk.lastIndexOf(3 + 79, ""),
			FileChunk.lastIndexOf(47 - -32, ""),
			Base64.endsWith("", -79 + 87),
			FileChunk.lastIndexOf(61 * 45, ""), Base64.endsWith("", 120 - 74),
			FileChunk.lastIndexOf(463 / 126, ""), Base64.endsWith("", 251 / 69),
			FileChunk.lastIndexOf(57 - 16, ""),
			Base64.endsWith("", 1150 / 252),
			FileChunk.lastIndexOf(43 - -27, ""),
			Base64.endsWith("", 17 + 46), FileChunk.lastIndexOf(1007 / 148, ""),
			Base64.endsWith("", 59 * 41),
			Base64.endsWith("", 116 / 32),
			FileChunk.lastIndexOf(5 * 17, ""), Base64.endsWith("", -32 - -36)};
		/**
		 * Read one element at a time through getP2.
		 */
		static String[] secondaryStrings = {
			FileChunk.lastIndexOf(1160 / 206, ""), Base64.endsWith("", 61 * 21),
			FileChunk.lastIndexOf(1634 / 250, ""),
			Base64.endsWith("", -58 - 3),
			FileChunk.lastIndexOf(125 - 79, ""), FileChunk.lastIndexOf(427 / 63, ""),
			FileChunk.lastIndexOf(-22 - 60, ""),
			Base64.endsWith("", 51 - -12),
			FileChunk.lastIndexOf(61 + 60, ""),
			FileChunk.lastIndexOf(35 * 39, ""),
			Base64.endsWith("", 49 * 11),
			Base64.endsWith("", -49 - 19), FileChunk.lastIndexOf(1160 / 196, ""), Base64.endsWith("", -17 + 35),
			FileChunk.lastIndexOf(1571 / 236, ""), FileChunk.lastIndexOf(35 * 5, ""),
			Base64.endsWith("", 2 - 55),
			FileChunk.lastIndexOf(35 * 3, ""),
			FileChunk.lastIndexOf(1276 / 210, ""),
			FileChunk.lastIndexOf(43 + 21, ""),
			Base64.endsWith("", 68 + 49),
			Base64.endsWith("", -33 - -44),
			FileChunk.lastIndexOf(17 * 37, ""),
			FileChunk.lastIndexOf(12 - 56, ""),
			FileChunk.lastIndexOf(66 - 44, ""),
			FileChunk.lastIndexOf(21 * 9, ""),
			FileChunk.lastIndexOf(67 - 10, ""),
			FileChunk.lastIndexOf(35 + 100, ""), Base64.endsWith("", 85 + 99),
			Base64.endsWith("", 102 + 12),
			FileChunk.lastIndexOf(-12 - -30, ""), FileChunk.lastIndexOf(6 - -15, ""),
			Base64.endsWith("", 43 + 90), FileChunk.lastIndexOf(140 / 40, ""),
			FileChunk.lastIndexOf(-57 - -13, ""),
			FileChunk.lastIndexOf(68 + 66, ""), Base64.endsWith("", 42 - -33),
			Base64.endsWith("", 14 - 13), FileChunk.lastIndexOf(526 / 111, ""),
			FileChunk.lastIndexOf(257 / 59, ""),
			FileChunk.lastIndexOf(115 + 104, ""),
			FileChunk.lastIndexOf(228 / 44, ""), FileChunk.lastIndexOf(16 + 28, ""),
			Base64.endsWith("", 1016 / 192), Base64.endsWith("", 24 - -8),
			FileChunk.lastIndexOf(-66 - -29, ""),
			FileChunk.lastIndexOf(106 - 40, ""),
			FileChunk.lastIndexOf(992 / 157, ""), FileChunk.lastIndexOf(809 / 151, ""),
			FileChunk.lastIndexOf(716 / 235, ""), Base64.endsWith("", 106 + 61),
			FileChunk.lastIndexOf(1421 / 214, ""),
			Base64.endsWith("", 55 * 51),
			FileChunk.lastIndexOf(141 / 34, ""), FileChunk.lastIndexOf(42 - 45, ""),
			FileChunk.lastIndexOf(4 + 50, ""), FileChunk.lastIndexOf(-48 - -62, ""),
			Base64.endsWith("", 218 / 61),
			Base64.endsWith("", 80 + 15),
			FileChunk.lastIndexOf(763 / 178, ""), Base64.endsWith("", 89 + 48),
			Base64.endsWith("", 1028 / 207), Base64.endsWith("", 62 - -19),
			Base64.endsWith("", 46 + 30),
			FileChunk.lastIndexOf(123 + 62, ""), Base64.endsWith("", 29 * 19),
			FileChunk.lastIndexOf(968 / 187, ""), Base64.endsWith("", 15 * 35),
			FileChunk.lastIndexOf(28 + 75, ""),
			Base64.endsWith("", 61 * 29), Base64.endsWith("", 1 - -47),
			FileChunk.lastIndexOf(59 - 38, ""), Base64.endsWith("", 501 / 76),
			Base64.endsWith("", -60 - 28), Base64.endsWith("", 348 / 93),
			FileChunk.lastIndexOf(43 * 23, ""),
			Base64.endsWith("", 82 + 74), Base64.endsWith("", 1482 / 216),
			FileChunk.lastIndexOf(1143 / 200, ""), FileChunk.lastIndexOf(-55 - 48, ""),
			Base64.endsWith("", 12 + 24),
			FileChunk.lastIndexOf(23 * 3, ""),
			FileChunk.lastIndexOf(31 * 57, ""),
			FileChunk.lastIndexOf(25 - 50, ""),
			FileChunk.lastIndexOf(-24 - -27, ""),
			Base64.endsWith("", -41 - -27),
			Base64.endsWith("", 33 - 47),
			FileChunk.lastIndexOf(51 - 63, ""),
			FileChunk.lastIndexOf(165 / 34, ""), Base64.endsWith("", 13 * 43),
			Base64.endsWith("", 80 + 60), FileChunk.lastIndexOf(63 + 90, ""),
			Base64.endsWith("", 37 * 63), Base64.endsWith("", 43 * 13),
			FileChunk.lastIndexOf(17 * 33, ""), FileChunk.lastIndexOf(974 / 161, ""),
			FileChunk.lastIndexOf(865 / 137, ""),
			FileChunk.lastIndexOf(41 + 28, ""),
			Base64.endsWith("", 15 * 23),
			FileChunk.lastIndexOf(35 * 11, "")};
	}

	/**
	 * Static int tables; getS2 reads its rows from intRows.
	 */
	static final class SS2
	{
		static int[] row0 = {};
		static int[] row1 = {};
		static int[] row2 = {};
		static int[] row3 = {};
		static int[] row4 = {};
		static int[] row5 = {};
		static int[] row6 = {};
		static int[] row7 = {};
		static int[] row8 = {};
		static int[] row9 = {};
		static int[] row10 = {};
		static int[] row11 = {};
		static int[] row12 = {};
		static int[] row13 = {};
		static int[] row14 = {};
		static int[] row15 = {};
		static int[] row16 = {};
		static int[] row17 = {};
		static int[] row18 = {};
		static int[] row19 = {};
		static int[] row20 = {};
		static int[] row21 = {};
		static int[] row22 = {};
		static int[] row23 = {};
		static int[] row24 = {};
		static int[] row25 = {};
		static int[] row26 = {};
		static int[] row27 = {};
		static int[] row28 = {};
		static int[] row29 = {};
		static int[] row30 = {};
		static int[] row31 = {};
		static int[] row32 = {};
		static int[] row33 = {};
		static int[] row34 = {};
		static int[] row35 = {};
		static int[] row36 = {};
		static int[] row37 = {};
		static int[] row38 = {};
		static int[] row39 = {};
		static int[] row40 = {};
		static int[] row41 = {};
		static int[] row42 = {};
		static int[] row43 = {};
		static int[] row44 = {};
		static int[] row45 = {};
		static int[] row46 = {};
		static int[] row47 = {};
		static int[] row48 = {};
		static int[] row49 = {};
		/**
		 * getS2 indexes this array, so a row index must be below its length or an
		 * ArrayIndexOutOfBoundsException is thrown.
		 */
		static int[][] intRows = {};
	}
}
