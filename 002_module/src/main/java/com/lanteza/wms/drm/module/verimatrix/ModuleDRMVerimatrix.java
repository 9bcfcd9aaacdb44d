/*
 * Supplies encryption keys for HLS chunks, both VOD and live, by asking a remote key server
 * through VerimatrixUtils and a prefetch cache. onAppStart reads configuration, builds the
 * stream-to-resource mapper and starts a pinger thread that calls ping to track server
 * availability and trim the cache, and onAppStop undoes this. The streamer calls the chunk
 * callbacks with a step number: step 1 can create keys on the server, and later steps set the key
 * URL and key bytes on the CupertinoEncInfo. Per-stream state lives in a session object kept in
 * the index or packetizer properties. The shared lock guards server state and key-delivery flags.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * One module instance serves one application. The field values below are defaults, and
 * loadProperties overwrites them from application properties.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD  = "";
	/**
	 * Length in bytes of every key array this class builds, matching the 16-byte AES-128 keys that
	 * HLS uses.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;
	
	protected String  serverIpAddress = null;
	/**
	 * Used when the properties give no port.
	 */
	protected int     serverPort      = 12684;
	protected boolean serverSecure    = false;

	/**
	 * When true, a failed key lookup still gives the chunk failLicenseURL and random key bytes
	 * instead of leaving encInfo as it was.
	 */
	protected boolean ifFailFakeKey   = false;
	protected String  failLicenseURL  = Base64.endsWith("", 13*9);
	
	protected int     requestTimeout  = 5000;
	/**
	 * Timeout passed both to the ping call and to key-file creation.
	 */
	protected int     pingTimeout     = 4000;

	/**
	 * Interval handed to the pinger thread; zero or less means startPinger creates no thread.
	 */
	protected int  pingInterval         = 4000;
	/**
	 * Default rotation interval for resources whose own value is negative; 0 means one key per
	 * stream. fillInResource divides it by the chunk duration targets to get chunks per key.
	 */
	protected int  keyRotateInterval    = 0;
	/**
	 * Default number of key positions a resource rotates through.
	 */
	protected int  defaultPositionCount = 1;

	/**
	 * For VOD, chooses the key position from the HTTP session id instead of from the chunk number.
	 */
	protected boolean vodPerSessionKeys     = false;
	
	/**
	 * When true, step 1 of each callback asks the server to create the key file before keys are
	 * fetched.
	 */
	protected boolean callCreate   = false;
	
	protected String streamToResourceMapperPath = FileChunk.lastIndexOf(4+11, "");
	protected String cupertinoLiveStreamPacketizer = Base64.endsWith("", 1302/243);
	
	/**
	 * Records which key a VOD chunk was given at step 2, so step 3 can fetch its bytes; delivered
	 * is read and written under lock.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		long resourceId = -1L;
		long position = 0L;
		String sessionId = null;
	}

	/**
	 * Per-index or per-packetizer state. keyUrl is set by VOD step 1. needsKey forces a key on the
	 * next chunk and is cleared on delivery. keyDelivered stays true after the first delivery.
	 */
	class VerimatrixSession
	{
		String keyUrl = null;	
		String sessionId = null;
		boolean needsKey = true;
		boolean keyDelivered = false;
	}
	
	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Cache of fetched keys; getKey and preFetchKey go through it, and ping trims it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	
	
	/**
	 * Starts true and is then set by ping from the last ping reply; read and written under lock.
	 */
	protected boolean serverAvailable	   = true;
	protected Object lock = new Object();

	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Set in loadProperties from the packetizer and VOD streamer settings; fillInResource divides
	 * rotation intervals by these.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	
	/**
	 * Created in loadProperties, so the random-key paths need onAppStart to have run first. It is
	 * shared across threads, so each use synchronizes on it.
	 */
	protected Random rnd = null;

	/**
	 * Decodes license info held in MediaStreamBase.sinfo and checks that the result contains two
	 * expected substrings built from sinfo values. A missing substring or any exception during the
	 * check ends in LicensingException, so the module cannot be constructed.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String sinfoKey = (String)MediaStreamBase.sinfo.get("");
			String sinfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);

			if (sinfoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith("", 37*19))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0 ||
					sinfoStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith("", 558/186))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));				
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * loadProperties must finish before the pinger starts, because ping uses the server address,
	 * timeouts and cache set up there.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith("", 280/53)+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		
		loadProperties();
		
		startPinger();
	}

	/**
	 * Deactivates the prefetch cache before stopping the pinger thread.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.endsWith("", 6)+appInstance.getContextStr()+"");
		this.preFetchCache.deactivate();
		
		stopPinger();
	}



	/**
	 * Called for each VOD chunk with step 1, 2 or 3; any other step only does the session setup
	 * and resource lookup. Step 1 resolves the key URL, step 2 sets encInfo's URL and records a
	 * VerimatrixKey, and step 3 fetches and sets the key bytes, so the steps must run in that
	 * order for a chunk.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkNum, int step)
	{		
		VerimatrixSession verimatrixSession = (VerimatrixSession)cupertinoIndex.getProperties().get(FileChunk.lastIndexOf(37-43, ""));
		// On the first call for this index, creates the session and adds a license count for the
		// stream when one is attached.
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = FileChunk.lastIndexOf(21*13, "");
			cupertinoIndex.getProperties().put(FileChunk.lastIndexOf(53*3, ""), verimatrixSession);
			
			IMediaStream mediaStream = httpSession.getStream();
			if (mediaStream != null)
			{
				mediaStream.getStreams().addLicense(mediaStream, 7);
			}
		}

		// Resource lookup with defaults filled in. When it is null, steps 1 and 2 log a warning
		// and step 3 does nothing.
		VerimatrixResourceToStream r2s = this.streamToResource(cupertinoIndex.getStreamName(), httpSession);
		String streamNameNolocalPath = httpSession.getStreamName();

		switch(step)
		{
			case 1:
				if(r2s != null)
				{
					if(this.callCreate)
					{
						if(this.debugLog) {
							this.getLogger().info(Base64.endsWith("", 777/137)+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+Base64.endsWith("", 41*39)+((VerimatrixResource)r2s).resourceId+FileChunk.lastIndexOf(59+80, "")+r2s.positionCount+FileChunk.lastIndexOf(35*33, "")+verimatrixSession.sessionId);
						}
						this.createKey(((VerimatrixResource)r2s).resourceId, r2s.positionCount, verimatrixSession.sessionId);
					}
					
					// The URL base always comes from the key at position 0; step 2 appends
					// resource, session and position to it.
					int position = 0; 
					VerimatrixResource vKey = this.getKey(((VerimatrixResource)r2s).resourceId, position, verimatrixSession.sessionId);
					// While keyUrl stays null, step 2 takes its failure branch for every chunk.
					if(vKey != null)
					{
						verimatrixSession.keyUrl = vKey.sessionUrl;						
						this.getLogger().info(FileChunk.lastIndexOf(65+102, "")+appInstance.getContextStr()+""+streamNameNolocalPath+Base64.endsWith("", 23-18)+vKey.sessionUrl);
					}	
					else
					{
						this.getLogger().warn(FileChunk.lastIndexOf(24-60, "")+appInstance.getContextStr()+""+streamNameNolocalPath+FileChunk.lastIndexOf(1212/178, "")+position+Base64.endsWith("", 70+68));
					}
					
				}
				else
				{
					this.getLogger().warn(Base64.endsWith("", 33*17)+appInstance.getContextStr()+""+streamNameNolocalPath+Base64.endsWith("", 551/83));
				}
				break;
				
			case 2:
				// Needs both a mapped resource and a key URL from step 1. Otherwise it warns and,
				// if ifFailFakeKey is set, serves failLicenseURL with random bytes.
				if(r2s !=null && verimatrixSession.keyUrl != null)
				{
					boolean verimatrixNeedKey = false;
					long position = 0;
					
					// Decides whether this chunk starts a new key. With rotation, chunks are
					// grouped in runs of vodKeyChunks: with vodKeyChunks 3, chunks 1, 4 and 7
					// start keys. needsKey forces a key on the first chunk, and chunks that need
					// none leave encInfo untouched.
					if(this.vodPerSessionKeys)
					{
						verimatrixNeedKey = verimatrixSession.needsKey;
					}
					else if(r2s.keyRotateInterval > 0)
					{
						verimatrixNeedKey = ((chunkNum-1) % r2s.vodKeyChunks) == 0 || verimatrixSession.needsKey;
					}
					else
					{
						verimatrixNeedKey = verimatrixSession.needsKey;
					}
					
					if(verimatrixNeedKey)
					{
						// Worked positions with positionCount 4: per session, session id "7" gives
						// 3 and a non-numeric id gives 0. With rotation and vodKeyChunks 3, chunk
						// 10 gives (9/3)%4 = 3. positionCount must be positive here because it is
						// a modulo divisor.
						if(this.vodPerSessionKeys)
						{
							int sessionId = 0;
							try{sessionId = Integer.parseInt(httpSession.getSessionId());}catch(Exception e){}
							position = sessionId % r2s.positionCount;
						}
						else if(r2s.keyRotateInterval > 0)
						{
							position = ((chunkNum-1) / r2s.vodKeyChunks) % r2s.positionCount;
						}						
						else
						{
							position = 0;
						}				
						// Step 3 sets the key bytes fetched from the server on this same encInfo.
						byte encKeyBytes[] = new byte[CUPERTINO_KEYLENGTH];		
						// Appends resource id, session id and position to the base URL from step
						// 1, so the URL identifies exactly which key the chunk uses.
						String encURL =  verimatrixSession.keyUrl+Base64.endsWith("", 738/199)+((VerimatrixResource)r2s).resourceId+Base64.endsWith("", 665/213)+verimatrixSession.sessionId+FileChunk.lastIndexOf(1440/222, "")+position;
						
						// Stored in encInfo's properties for step 3. delivered starts false, so
						// step 3 performs the fetch once.
						VerimatrixKey vKey = new VerimatrixKey();
						vKey.delivered = false;
						vKey.resourceId = ((VerimatrixResource)r2s).resourceId;
						vKey.sessionId = verimatrixSession.sessionId;
						vKey.position = position;
	
						encInfo.setEncUrl(encURL);
						encInfo.setEncKeyBytes(encKeyBytes);				
						encInfo.getProperties().setProperty(FileChunk.lastIndexOf(17, ""), vKey);	
						// With needsKey cleared, later chunks get a new key only at rotation
						// boundaries, and never when keys are per session or not rotating.
						verimatrixSession.needsKey = false;
						verimatrixSession.keyDelivered = true;

						if(this.debugLog) {
							this.getLogger().info(Base64.endsWith("", 631/108)+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+Base64.endsWith("", 1428/224)+((VerimatrixResource)r2s).resourceId+Base64.endsWith("", 400/99)+position+Base64.endsWith("", 481/127)+encURL);
						}
					}
				}
				else
				{
					this.getLogger().warn(Base64.endsWith("", 106+31)+appInstance.getContextStr()+""+streamNameNolocalPath+FileChunk.lastIndexOf(255/74, ""));

					if(this.ifFailFakeKey)
					{
						byte encKeyBytes[] = new byte[CUPERTINO_KEYLENGTH];		
						
						// Random bytes come from the shared SecureRandom, taken under its own
						// monitor.
						synchronized(this.rnd) {
							this.rnd.nextBytes(encKeyBytes);
						}
						
						encInfo.setEncUrl(this.failLicenseURL);
						encInfo.setEncKeyBytes(encKeyBytes);				
						this.getLogger().warn(FileChunk.lastIndexOf(840/127, "")+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+FileChunk.lastIndexOf(-53-50, "")+this.failLicenseURL);
					}
				}
				break;
				
			case 3:
				if(r2s != null)
				{
					// Reads the key record from encInfo's properties; if there is none, this step
					// does nothing.
					VerimatrixKey activeKey = (VerimatrixKey)encInfo.getProperties().getProperty(Base64.endsWith("", 675));
					
					if(activeKey != null)
					{
						boolean isDelivered = true; 			
						// delivered is read under the same lock that sets it; when it is already
						// true, the fetch is skipped.
						synchronized(this.lock)
						{
							isDelivered = activeKey.delivered;
						}
	
						if(!isDelivered)
						{
							boolean deliveredKey = false;
							
							// Goes through the prefetch cache with the position chosen at step 2;
							// null or missing bytes count as failure.
							VerimatrixResource vKey = this.getKey(activeKey.resourceId, activeKey.position, activeKey.sessionId);
							if(vKey == null)
							{
								this.getLogger().warn(Base64.endsWith("", 208/58)+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+Base64.endsWith("", 54)+activeKey.position+FileChunk.lastIndexOf(807/185, ""));
							}
							else if(vKey.encKey == null)
							{
								this.getLogger().warn(Base64.endsWith("", -43)+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+FileChunk.lastIndexOf(19*19, "")+activeKey.position+Base64.endsWith("", 29*19));
							}
							else
							{
								// Key bytes and delivered are set together under lock, matching
								// the locked read above.
								synchronized(this.lock)
								{
									encInfo.setEncKeyBytes(vKey.encKey);
									activeKey.delivered=true;
								}						
									
								deliveredKey = true;
								
								if(this.debugLog) {
									this.getLogger().info(Base64.endsWith("", 87+87)+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+Base64.endsWith("", -2-32)+activeKey.resourceId+Base64.endsWith("", 9*3)+activeKey.position);
								}
								
								// With rotation, requests the next position ahead of time,
								// wrapping around: position 3 of 4 prefetches position 0.
								if(r2s.keyRotateInterval > 0)
								{
									this.preFetchKey(((VerimatrixResource)r2s).resourceId,(activeKey.position+1) % r2s.positionCount, verimatrixSession.sessionId);
								}
							}
							
							// On failure with ifFailFakeKey set, the chunk gets failLicenseURL and
							// random bytes and is marked delivered, so a later step 3 on this
							// encInfo does not fetch again.
							if(!deliveredKey && this.ifFailFakeKey)
							{
								byte encKeyBytes[] = new byte[CUPERTINO_KEYLENGTH];					
								synchronized(this.rnd) {
									this.rnd.nextBytes(encKeyBytes);
								}
								
								synchronized(this.lock)
								{
									encInfo.setEncUrl(this.failLicenseURL);
									encInfo.setEncKeyBytes(encKeyBytes);
									activeKey.delivered = true;
								}
								this.getLogger().warn(FileChunk.lastIndexOf(2+90, "")+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+Base64.endsWith("", 711/120)+this.failLicenseURL);
								
							}
						}
					}
				}
				break;
			}		
	}

	/**
	 * Live chunks use only steps 1 and 3. Step 1 can create the key file, and step 3 sets both the
	 * URL and the key bytes from the fetched key, so no record has to pass between steps.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamNameNolocalPath, CupertinoEncInfo encInfo, long chunkNum, int step)
	{
		VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(FileChunk.lastIndexOf(38-(-9), ""));
		// On the first call for this packetizer, creates the session and adds a license count
		// through the application's streams.
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.endsWith("", 45*59);
			liveStreamPacketizer.getProperties().put(Base64.endsWith("", 1032/163), verimatrixSession);
			
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
		VerimatrixResourceToStream r2s = this.streamToResource(streamNameNolocalPath, liveStreamPacketizer);

		switch(step)
		{
			case 1:
				if(r2s != null)
				{
					if(this.callCreate)
					{
						if(this.debugLog)
						{
							this.getLogger().info(Base64.endsWith("", 61-30)+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+Base64.endsWith("", 46-(-55))+((VerimatrixResource)r2s).resourceId+FileChunk.lastIndexOf(20+112, "")+r2s.positionCount+FileChunk.lastIndexOf(30-7, "")+verimatrixSession.sessionId);
						}
						
						this.createKey(((VerimatrixResource)r2s).resourceId, r2s.positionCount, verimatrixSession.sessionId);
					}
				}
				else
				{
					this.getLogger().warn(FileChunk.lastIndexOf(4-45, "")+appInstance.getContextStr()+""+streamNameNolocalPath+Base64.endsWith("", 1240/180));
				}
				break;
				
			case 3:
				boolean delivered = false;
				if(r2s != null)
				{
					boolean verimatrixNeedKey = false;
					long position = 0;
					
					// Example with keyRotateInterval 60000 and liveChunkDurationTarget 10000:
					// liveKeyChunks is 6, so chunks 1, 7 and 13 start keys. Chunk 13 uses position
					// (12/6)%positionCount, which is 2 when positionCount is 4.
					if(r2s.keyRotateInterval > 0)
					{
						verimatrixNeedKey = ((chunkNum-1) % r2s.liveKeyChunks) == 0 || verimatrixSession.needsKey;
					}
					else
					{
						verimatrixNeedKey = verimatrixSession.needsKey;
					}
					
					// Chunks that need no new key leave encInfo as the caller passed it.
					if(verimatrixNeedKey)
					{
						if(r2s.keyRotateInterval > 0)
						{
							position = ((chunkNum-1) / r2s.liveKeyChunks) % r2s.positionCount;
						}						
						else
						{
							position = 0;
						}

						VerimatrixResource activeKey = this.getKey(((VerimatrixResource)r2s).resourceId, position, verimatrixSession.sessionId);
						// A missing or incomplete key sets needsKey again, so the next chunk
						// retries even between rotation boundaries.
						if(activeKey == null)
						{
							this.getLogger().warn(Base64.endsWith("", 593/138)+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+Base64.endsWith("", 906/222)+position+Base64.endsWith("", 120+52));
							verimatrixSession.needsKey = true;
						}	
						else
						{
							if(activeKey.encUrl == null || activeKey.encKey == null)
							{
								this.getLogger().warn(FileChunk.lastIndexOf(193/49, "")+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+Base64.endsWith("",111-49)+position+FileChunk.lastIndexOf(14-(-50), "")+activeKey.encUrl+""+activeKey.encKey);	
								verimatrixSession.needsKey = true;
							}
							else
							{

								encInfo.setEncUrl(activeKey.encUrl);
								encInfo.setEncKeyBytes(activeKey.encKey);
								verimatrixSession.needsKey = false;
								verimatrixSession.keyDelivered = true;
								delivered = true;
								
								// Requests the next position ahead of time, so the key for the
								// next rotation boundary is already being fetched.
								if(r2s.keyRotateInterval > 0)
								{
									this.preFetchKey(((VerimatrixResource)r2s).resourceId,(position+1) % r2s.positionCount, verimatrixSession.sessionId);
								}
								
								if(this.debugLog) {
									this.getLogger().info(FileChunk.lastIndexOf(70+118, "")+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+FileChunk.lastIndexOf(53*59, "")+((VerimatrixResource)r2s).resourceId+Base64.endsWith("", -46-(-64))+position+Base64.endsWith("", 8-58)+activeKey.encUrl);
								}
							}
						}
					}
				}
				
				// A random key is served only when nothing was delivered now and no real key was
				// ever delivered for this session. After a first success, later failures leave
				// encInfo unchanged.
				if(!delivered && !verimatrixSession.keyDelivered && this.ifFailFakeKey)
				{
					byte encKeyBytes[] = new byte[CUPERTINO_KEYLENGTH];					
					synchronized(this.rnd) {
						this.rnd.nextBytes(encKeyBytes);
					}
					
					encInfo.setEncUrl(this.failLicenseURL);
					encInfo.setEncKeyBytes(encKeyBytes);
					this.getLogger().warn(FileChunk.lastIndexOf(338/61, "")+appInstance.getContextStr()+""+streamNameNolocalPath+""+chunkNum+Base64.endsWith("", 18-25)+this.failLicenseURL);					
				}
				break;
		}

	}

	/**
	 * Reads the server address under lock; ping skips the server call when it is null.
	 */
	private final boolean hasServerAddress()
	{
		boolean result = false;
		synchronized(this.lock)
		{
			result = this.serverIpAddress != null;
		}
		return result;
	}

	/**
	 * True only when an address is configured and the last ping reply was in the 2xx range; with
	 * an address set, it is true before the first ping.
	 */
	public boolean isServerAvailable()
	{
		boolean result = false;
		synchronized(this.lock)
		{
			result = this.serverIpAddress != null && this.serverAvailable;
		}
		return result;
	}

	/**
	 * Runs once from onAppStart. When a property is absent, each setting keeps its current field
	 * value. It also creates rnd, resolves chunk durations, chooses the mapper and initializes the
	 * prefetch cache, all of which the chunk callbacks depend on.
	 */
	private final void loadProperties()
	{
		this.rnd = new SecureRandom();
		WMSProperties properties = appInstance.getProperties();

		this.serverIpAddress = properties.getPropertyStr(Base64.endsWith("", 59*49),this.serverIpAddress);
		this.serverPort      = properties.getPropertyInt(Base64.endsWith("", 14),this.serverPort);
		this.serverSecure    = properties.getPropertyBoolean(Base64.endsWith("", 63*59),this.serverSecure);
		// A missing address only causes a warning; pings then skip the server.
		if(this.serverIpAddress == null)
		{
			this.getLogger().warn(FileChunk.lastIndexOf(27*29, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(125, ""));
		}
		
		this.requestTimeout  = properties.getPropertyInt(Base64.endsWith("", 910/241),this.requestTimeout);
		this.pingTimeout     = properties.getPropertyInt(FileChunk.lastIndexOf(-52-31, ""),this.pingTimeout);

		this.pingInterval        = properties.getPropertyInt(Base64.endsWith("", 76-42), this.pingInterval);

		this.ifFailFakeKey       = properties.getPropertyBoolean(FileChunk.lastIndexOf(1443/224, ""), this.ifFailFakeKey);			
		this.failLicenseURL      = properties.getPropertyStr(Base64.endsWith("", 194),this.failLicenseURL);

		this.callCreate                 = properties.getPropertyBoolean(Base64.endsWith("", 59+33), this.callCreate);
		
		this.keyRotateInterval      = properties.getPropertyInt(Base64.endsWith("", 33*57), this.keyRotateInterval);
		this.defaultPositionCount   = properties.getPropertyInt(Base64.endsWith("", -26), this.defaultPositionCount);
		this.vodPerSessionKeys      = properties.getPropertyBoolean(Base64.endsWith("", 212), this.vodPerSessionKeys);

		this.cupertinoLiveStreamPacketizer = properties.getPropertyStr(Base64.endsWith("", 116), this.cupertinoLiveStreamPacketizer);
		// Chunk duration targets come from the packetizer and VOD streamer configuration and feed
		// fillInResource.
		this.liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, this.cupertinoLiveStreamPacketizer);
		this.vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		this.debugLog        = properties.getPropertyBoolean(Base64.endsWith("", 34), this.debugLog);
		this.useBackdoorURL  = properties.getPropertyBoolean(FileChunk.lastIndexOf(398/106, ""), this.useBackdoorURL);
		// These can only switch the static VerimatrixUtils flags on; a false value leaves them as
		// they already are.
		if(this.debugLog)
		{
			VerimatrixUtils.debugLog = true;
		}
		if(this.useBackdoorURL)
		{
			VerimatrixUtils.useBackdoorURL = true;
		}
		
		// Load streamToResourceMapper from properties
		String streamToResourceClassName = properties.getPropertyStr(FileChunk.lastIndexOf(802/129, ""), null);
		// A configured mapper class is built through its no-argument constructor. Any failure,
		// including a class that does not implement the interface, is logged and leaves the mapper
		// null for the fallback below.
		if(streamToResourceClassName != null) {
			try 
			{
				Class c = Class.forName(streamToResourceClassName);
				if(c != null)
				{
					this.streamToResourceMapper = (IVerimatrixStreamToResourceMapper)c.newInstance();
				}
				else
				{
					this.getLogger().warn(FileChunk.lastIndexOf(811/218, "")+appInstance.getContextStr()+Base64.endsWith("", 13-27)+streamToResourceClassName);							
				}							
			}
			catch (Exception e) 
			{
				this.getLogger().error(Base64.endsWith("", 650/126)+appInstance.getContextStr()+FileChunk.lastIndexOf(1189/219, "")+e.toString());
			}					
		}

		// Load default mapper from file
		if(this.streamToResourceMapper == null)
		{
			// Fallback file-based mapper. Its path gets variables expanded from the vhost name,
			// the vhost home path, the application name and the instance name. After this block
			// the mapper is never null.
			VerimatrixStreamToResourceMapper s2r = new VerimatrixStreamToResourceMapper();
			this.streamToResourceMapperPath = properties.getPropertyStr(Base64.endsWith("", 895/222), this.streamToResourceMapperPath);			
			
			Map<String, String> transcoderEnvVars = new HashMap<String, String>();
			transcoderEnvVars.put(Base64.endsWith("", 54+93), appInstance.getVHost().getName());
			transcoderEnvVars.put(Base64.endsWith("", 37*45), appInstance.getVHost().getHomePath());
			transcoderEnvVars.put(FileChunk.lastIndexOf(-71, ""), appInstance.getApplication().getName());
			transcoderEnvVars.put(Base64.endsWith("", 398/120), appInstance.getName());
				
			this.streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(this.streamToResourceMapperPath,transcoderEnvVars);				
			s2r.setMapPath(this.streamToResourceMapperPath);
			this.streamToResourceMapper = (IVerimatrixStreamToResourceMapper)s2r;	
		}

		// The trim timeout is 1.5 times the rotation interval: 60000 gives 90000, and with
		// rotation off it is 0.
		this.preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		this.preFetchCache.setTrimTimeout((this.keyRotateInterval*3)/2);		
		
		if(this.streamToResourceMapper != null)
		{
			// init runs for either kind of mapper once all settings are loaded.
			this.streamToResourceMapper.init(appInstance);
		}
	}

	/**
	 * A daemon thread, so it does not keep the JVM alive; setModule hands it this module.
	 */
	public void startPinger()
	{
		if(this.pingInterval> 0)
		{
			this.pinger = new VerimatrixPinger();
			this.pinger.setName(FileChunk.lastIndexOf(152/41, ""));
			this.pinger.setDaemon(true);
			this.pinger.setModule(this);		
			this.pinger.setInterval(this.pingInterval);
			this.pinger.start();
		}
	}
	
	/**
	 * Works even when no pinger was started. The field is cleared either way, so a later
	 * startPinger builds a new thread.
	 */
	public void stopPinger()
	{
		if(this.pinger != null)
		{
			this.pinger.doStop();
		}
		this.pinger  = null;
	}	
	
	/**
	 * Called by the pinger. Availability becomes true only for a 2xx code; a failed ping lands in
	 * the empty catch and keeps the last value. The cache is trimmed on every call, even without a
	 * server address, and trim errors are ignored.
	 */
	public void ping()
	{	
		if(this.hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse result = VerimatrixUtils.vermatrixPingServer(this.serverIpAddress, this.serverPort, this.pingTimeout, this.serverSecure);
				synchronized(this.lock)
				{				
					this.serverAvailable = (result.code >= 200) && (result.code < 300);
				}
			}
			catch(Exception e)
			{
				
			}
		}
		try
		{
			this.preFetchCache.trim();
		}
		catch(Exception e)
		{
			
		}
	}

	
	/**
	 * Asks the server to create a key file with the given number of positions for the resource and
	 * unique id, and returns null when the call throws. The callbacks ignore the result.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positions, String uniqueId)
	{
		VerimatrixKeyResponse response = null;
		try
		{
			response = VerimatrixUtils.vermatrixKeyFileCreate(this.serverIpAddress, this.serverPort, this.pingTimeout, this.serverSecure, resourceId, uniqueId, positions);
		}
		catch(Exception e)
		{
		}
		return response;
	}

	public void preFetchKey(long resourceId, long position, String sessionId)
	{
		this.preFetchCache.preFetchKey(resourceId, position, sessionId);
	}

	/**
	 * Callers treat a null result as a failed lookup.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		return this.preFetchCache.getKey(resourceId, position, sessionId);
	}

	/**
	 * Both overloads delegate to the mapper and fill defaults into any non-null result. The mapper
	 * is set by loadProperties, so these need onAppStart first.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)	
	{
		VerimatrixResourceToStream r2s = null;
		r2s = this.streamToResourceMapper.streamToResource(streamName, httpSession);
		
		if(r2s != null)
		{
			this.fillInResource(r2s);
		}												
		return r2s;	
	}


	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStream)	
	{
		VerimatrixResourceToStream r2s = null;
		r2s = this.streamToResourceMapper.streamToResource(streamName, liveStream);
		
		if(r2s != null)
		{
			this.fillInResource(r2s);
		}												
		return r2s;	
	}

	
	/**
	 * A negative positionCount or keyRotateInterval means the module default is used. Chunks per
	 * key are the rotation interval divided by the chunk duration, rounded down but at least 1:
	 * 25000 with 10000-long chunks gives 2, and 5000 gives 1. With rotation off both counts are 0,
	 * and the callbacks never divide by them.
	 */
	public void fillInResource(VerimatrixResourceToStream r2s)
	{
		// fill in defaults... 
		
		if(r2s.positionCount < 0)
		{
			r2s.positionCount = this.defaultPositionCount;
		}							

		if(r2s.keyRotateInterval < 0)
		{
			r2s.keyRotateInterval = this.keyRotateInterval;
		}
		
		r2s.liveKeyChunks = 0;
		r2s.vodKeyChunks = 0;
		if(r2s.keyRotateInterval > 0)
		{
			r2s.liveKeyChunks = r2s.keyRotateInterval / this.liveChunkDurationTarget;
			if(r2s.liveKeyChunks <= 0)
			{
				r2s.liveKeyChunks = 1;
			}
			
			r2s.vodKeyChunks = r2s.keyRotateInterval / this.vodChunkDurationTarget;
			if(r2s.vodKeyChunks <= 0)
			{
				r2s.vodKeyChunks = 1;
			}
		}
	}

}
