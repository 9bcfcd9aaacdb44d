/*
 * Wraps a transcoding session and a transcoding stream for one live stream, gated by a license
 * check in the constructor and by a license holder on every packet. init loads the first template
 * it can find (a local file first, then a configuration service), reads tuning properties, and
 * only then initializes the session and stream, firing listener callbacks before and after each
 * phase. Packets and metadata pass straight to the session while the license holder stays valid.
 * Listeners are kept in a synchronized set and notified from a copied list, with each callback's
 * exception caught and logged so that one failing listener never stops the rest.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Receives every packet and metadata event while the license holder is valid; it is
	 * initialized after the template is loaded and closed after the stream on close.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by the template loader during init and then passed to both its own init and the
	 * session's init.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	
	/**
	 * Buffer counts default to 1 for decoding and 2 for encoding; init replaces each with a
	 * property value, passing the current field as the fallback.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Exposed only through a getter and set only from properties in init, so it stays fixed after
	 * init.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Packet sorting is on by default, with a sort buffer of 750 and a flush interval of 75; the
	 * property lookups in init may override all three.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	private String templateName = null;
	private String templateDir = null;
	/**
	 * A HashSet, so adding the same listener twice keeps one entry and notification order is not
	 * defined; every access locks on the set itself.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	/**
	 * Default rate of 29.97 and ceiling of 80.0 stay in effect unless init finds properties for
	 * them.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * Checked on every packet and metadata call; when it reports invalid, input is dropped
	 * silently rather than rejected.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

    /**
     * Checks the server license before the transcoder can be created.
     * 
     * @throws LicensingException
     */
	public LiveStreamTranscoder() throws LicensingException
	{
    	// The base class is built first, so a failed license check below aborts construction after
    	// base setup but before any instance is handed out.
    	super();
    	try
    	{
    		// Looks up values in the shared info map on MediaStreamBase; a missing entry makes the
    		// cast or toByteArray fail, which the catch turns into a LicensingException.
    		String inData = (String)MediaStreamBase.sinfo.get("");
        	BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
        	// Derives a text from the two looked-up values; both substring checks below search in
        	// this result.
        	String lictype = RTMPRequestAdapter.fS(bi.toByteArray(), inData);
        	// Builds the first required token from a map value joined with a decoded name; a
        	// negative index means the token is absent from the derived text.
        	int p1 = lictype.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith("", -13 - -50))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137)));
        	
        	// Either absent token rejects the license; both must be present for construction to
        	// succeed.
        	if (p1 < 0)
        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        	
        	int p2 = lictype.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(1015 / 160, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143)));
        	
        	if (p2 < 0)
        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    	catch (Exception e)
    	{
    		// Every failure in the try block, including the two LicensingExceptions thrown inside
    		// it and any runtime error, is replaced here by one LicensingException with the same
    		// message, so callers see a single outcome.
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
	}
	
	/**
	 * Logs a warning when the transcoder is unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
		
	/**
	 * Reads two system properties and reports availability only when both are non-null, the
	 * platform value matches one of two accepted names and the other property matches one required
	 * value.
	 */
	public static boolean isTranscoderAvailable(boolean enableLogging)
	{
		boolean isAvailable = false;
		String systemProperty = System.getProperty(Base64.endsWith("", 1239 / 254));
		// The platform property wins when set; the OS checks below are used only when it is null.
		String platformName = System.getProperty(FileChunk.lastIndexOf(45 * 25, ""));
		
		// On an operating system other than Windows, Linux or macOS the platform stays null and
		// the result is false.
		if (platformName == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				platformName = Base64.endsWith("", 58 + 125);
			else if (SystemUtils.IS_OS_LINUX)
				platformName = Base64.endsWith("", 41 * 23);
			else if (SystemUtils.IS_OS_MAC_OSX)
				platformName = Base64.endsWith("", 15 * 61);
		}
		
		// A null in either value skips the comparison, so availability is false by default.
		if (systemProperty != null && platformName != null)
		{
			if ((platformName.equals(Base64.endsWith("", -43 - -12)) || platformName.equals(FileChunk.lastIndexOf(866 / 136, ""))) && systemProperty.equals(FileChunk.lastIndexOf(33 * 37, "")))
				isAvailable = true;
		}

		// The warning includes both the platform value and the system property value, either of
		// which may print as null, to show why the check failed.
		if (enableLogging && !isAvailable)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(1092 / 173, "")+platformName+Base64.endsWith("", 105 + 2)+systemProperty);
		}
		
		return isAvailable;
	}

    /**
     * Loads the first matching template for the stream and reads the transcoder properties.
     */
	@Override
	public void init(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem streamNameGroup)
	{
    	// Listeners are told before the base class is initialized, so they see the raw arguments
    	// before any inherited state, such as properties, is set.
    	this.notifyInitStart(streamName, streamExt, appInstance, streamNameGroup);

    	// Must run before the property reads below, because the base class provides the properties
    	// object that they query.
    	super.init(streamName, streamExt, appInstance, streamNameGroup);

    	// Template name and directory come from the application's transcoder context, overwriting
    	// any values set through the setters before init.
    	LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
    	templateName = transcoderAppContext.getTemplateName();
    	templateDir = transcoderAppContext.getTemplateDir();
    	
    	IVHost vhost = appInstance.getVHost();
    	// Four variables are used to expand the template directory: the vhost name, the vhost home
    	// path, the application name and the application instance name.
    	Map vhostVars = new HashMap();
    	vhostVars.put(Base64.endsWith("", 872 / 247), vhost.getName());
    	vhostVars.put(FileChunk.lastIndexOf(45 - 39, ""), vhost.getHomePath());
    	vhostVars.put(FileChunk.lastIndexOf(829 / 182, ""), appInstance.getApplication().getName());
    	vhostVars.put(Base64.endsWith("", -23 - -12), appInstance.getName());
    	
    	// The expanded directory replaces the stored one, so getTemplateDir returns the expanded
    	// path after init.
    	templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir,vhostVars);
    	
    	// Listeners can call setTemplateName or setTemplateDir here, but the name and directory
    	// were already read into local use above, so only templateName is read again, by the loop
    	// below.
    	this.notifyInitBeforeLoadTemplate();

    	String templateFilePath = null;
    	// Tries each non-blank, trimmed piece of the template name in order and stops at the first
    	// one that resolves to a URI, so earlier entries take priority.
    	for(String theTemplateFilename: templateName.split(""))
    	{
    		theTemplateFilename = theTemplateFilename.trim();
    		if(theTemplateFilename.length() > 0)
    		{
        		// Substitutes the stream name for a placeholder token, which lets a single
        		// template name resolve to a different file for each stream.
        		theTemplateFilename = theTemplateFilename.replace(FileChunk.lastIndexOf(52 - -11, ""), streamName);
        		// The directory is joined to the filename as is, so the expanded directory must
        		// already end in the right form for the joined path to exist.
        		templateFilePath = templateDir+""+theTemplateFilename;
        		String templateURI = null;
        		// A local file that exists takes precedence; the configuration service below is
        		// consulted only when no file is found.
        		if (templateURI == null && new File(templateFilePath).exists())
        		{
        			templateURI = URLUtils.pathToFileURL(templateFilePath);
        		}

        		// fall back to the configuration service when no local template file exists
        		if (templateURI == null)
        		{
        			// With no configuration URL, a missing local file simply moves the loop on to
        			// the next entry.
        			String templateGetURI = Bootstrap.getConfigURL();
        			
        			if (templateGetURI != null)
        			{
        				String appName = appInstance.getApplication().getName();
        				// Asks the service whether the template exists, with a query built from
        				// the vhost name, a fixed value, the application name and the template
        				// filename, each URL-encoded; only a positive answer yields a URI to load
        				// from.
        				if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(templateGetURI, FileChunk.lastIndexOf(-9 - -17, "") + URLUtils.encodeValue(vhost.getName()) + FileChunk.lastIndexOf(22 + 121, "") + URLUtils.encodeValue(Base64.endsWith("", 43 - -20)) + Base64.endsWith("", 605 / 89) + URLUtils.encodeValue(appName) + Base64.endsWith("", 118 - 71) + URLUtils.encodeValue(theTemplateFilename)))) {
        					templateURI = URLUtils.appendParamsToUrl(templateGetURI, FileChunk.lastIndexOf(127 - 95, "") + URLUtils.encodeValue(vhost.getName()) + FileChunk.lastIndexOf(49 - 16, "") + URLUtils.encodeValue(Base64.endsWith("", 792 / 132)) + Base64.endsWith("", -12 - -38) + URLUtils.encodeValue(appName) + Base64.endsWith("", 926 / 207) + URLUtils.encodeValue(theTemplateFilename));
        				}
        			}
        		}

        		// The success message is logged at info level with the context and stream name
        		// before loading.
        		if (templateURI != null)
            	{
            		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.endsWith("", 1111 / 164)+appInstance.getContextStr()+""+streamName+Base64.endsWith("", 446 / 104) +templateURI);
        			TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateURI);
        			// Only the first template found is loaded; when no entry resolves, the
        			// transcoding stream is left as it was and init carries on without a template.
        			break;
            	}
        	}
    	}
    	// Fired whether or not a template was found, so listeners can inspect or adjust the
    	// transcoding stream after loading.
    	this.notifyInitAfterLoadTemplate();

    	// log the resulting transcoding stream
    	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    	// The full toString of the transcoding stream is built only when debug logging is on,
    	// since it can be large.
    	if(logger.isDebugEnabled())
    		logger.debug(Base64.endsWith("", 97 - 42)+appInstance.getContextStr()+""+streamName+FileChunk.lastIndexOf(-52 - -54, "")+transcodingStream.toString());

    	// get properties
    	this.videoDecodingBuffers = super.properties.getPropertyInt(Base64.endsWith("", 39 * 19), this.videoDecodingBuffers);
    	// Each lookup passes the current field value as the fallback, so a missing property keeps
    	// the default or a value set earlier through a setter.
    	this.videoEncodingBuffers = super.properties.getPropertyInt(Base64.endsWith("", 244 / 63), this.videoEncodingBuffers);
    	this.audioDecodingBuffers = super.properties.getPropertyInt(Base64.endsWith("", 13 * 53), this.audioDecodingBuffers);
    	this.audioEncodingBuffers = super.properties.getPropertyInt(FileChunk.lastIndexOf(847 / 246, ""), this.audioEncodingBuffers);

    	// Sorting settings are read after the template has loaded, so the properties may override
    	// values set by template loading or by listeners.
    	this.sortPackets = super.properties.getPropertyBoolean(FileChunk.lastIndexOf(43 * 3, ""), this.sortPackets);
    	this.sortBufferSize = super.properties.getPropertyInt(FileChunk.lastIndexOf(723 / 185, ""), this.sortBufferSize);
    	this.sortFlushInterval = super.properties.getPropertyInt(Base64.endsWith("", 5 * 19), this.sortFlushInterval);
    	
    	// Read with a long lookup; there is no setter, so this is the only place it changes.
    	this.streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.endsWith("", 109 + 106), this.streamNameGroupDelayStartTimeout);
    	
    	// Both frame-rate settings fall back to 29.97 and 80.0 when no property is set.
    	this.sourceStreamFrameRate = super.properties.getPropertyDouble(FileChunk.lastIndexOf(1100 / 187, ""), this.sourceStreamFrameRate);
    	this.sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.endsWith("", 27 + 60), this.sourceStreamMaxFrameRate);
    	
    	// The session and stream are initialized only after every property is read, so they see
    	// the final buffer, sort and frame-rate values; the stream receives itself as its second
    	// argument.
    	this.transcodingSession.init(this, transcodingStream);
    	this.transcodingStream.init(this, transcodingStream);

    	// Fired last, after the session and stream are initialized.
    	notifyInitStop();
	}

	public boolean isTemplateLoaded()
	{
		// Judged only by whether the transcoding stream has content, not by whether a template
		// file or URI was found.
		return !transcodingStream.isEmpty();
	}

	/**
	 * Joins the vhost name, the application context string and the stream name into one
	 * identifying string.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
	}

    /**
     * Looks up an integer property whose key is built from a prefix, the codec's string name and a
     * suffix, returning 0 when the property is absent.
     */
    public int getDecoderAudioImplementation(int audioCodec)
    {
        int value = 0;
    	value = properties.getPropertyInt(FileChunk.lastIndexOf(584 / 104, "")+FLVUtils.audioCodecToString(audioCodec)+Base64.endsWith("", 203 / 57), value);
        return value;
    }

    /**
     * Same scheme as the audio lookup, keyed by the video codec's string name and defaulting to 0.
     */
    public int getDecoderVideoImplementation(int videoCodec)
    {
        int value = 0;
        value = properties.getPropertyInt(Base64.endsWith("", -19 - -50)+FLVUtils.videoCodecToString(videoCodec)+Base64.endsWith("", 531 / 130), value);
        return value;
    }

    public TranscoderSession getTranscodingSession() { return transcodingSession; };
    public TranscoderStream getTranscodingStream() { return transcodingStream; };

    /**
     * Passes the packet to the transcoding session while the license is valid.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Packets are dropped silently while the license holder reports invalid; nothing is queued
		// for later.
		if(licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}

    /**
     * Metadata follows the same license gate as packets; the timestamp and duplicate filter flag
     * pass through unchanged.
     */
    public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long frameTS, boolean filterDuplicates)
    {
		if(licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, frameTS, filterDuplicates);
    }

    /**
     * Listeners are told before the session resets, so they observe the state from before the
     * reset.
     */
    public void resetStream(IMediaStream stream)
    {
		notifyResetStream();
        transcodingSession.resetStream(stream);
    }

	/**
	 * The transcoding stream is closed before the session, and no listener is notified on close,
	 * unlike shutdown.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Shutdown fires start and stop notifications around the teardown; a listener exception is
	 * logged and does not stop the teardown.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		
		// The stream is torn down before the session, matching the order used by close.
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		
		notifyShutdownStop();
	}

    /**
     * The buffer getters and setters below read and write the fields directly; init replaces these
     * values with properties, so setters called before init may be overwritten.
     */
    public int getVideoDecodingBuffers()
    {
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	/**
	 * Sort settings follow the same rule: properties read in init take the current value as their
	 * fallback.
	 */
	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize() {
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize) {
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval() {
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval) {
		this.sortFlushInterval = sortFlushInterval;
	}

	/**
	 * Before init this returns null; after init it holds the value from the application's
	 * transcoder context.
	 */
	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * Setting the directory after init has no effect on the template already loaded.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Safe to call from any thread, since the listener set is locked for each change; adding a
	 * listener that is already present changes nothing.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionNotify);
		}
	}
	
	// snapshot of the listeners, or null when there are none
	private final List<ILiveStreamTranscoderActionNotify> getActionListenerList()
	{
		// Returns null, not an empty list, when there are no listeners, so every notifier checks
		// for null before iterating.
		List<ILiveStreamTranscoderActionNotify> notifyList = null;
		
		synchronized(actionListeners)
		{
			// Copying under the lock lets callbacks run without holding it, so a listener can add
			// or remove listeners during a notification without deadlock or concurrent
			// modification errors.
			if (actionListeners.size() > 0)
			{
				notifyList = new ArrayList<ILiveStreamTranscoderActionNotify>();
				notifyList.addAll(actionListeners);
			}
		}
		
		return notifyList;
	}
	
	/**
	 * Each notifier follows the same pattern: take a snapshot, call every listener in turn, and
	 * catch and log each exception so the remaining listeners are still called.
	 */
	public void notifyInitStart(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				// The try is inside the loop, so one listener throwing does not skip the listeners
				// after it.
				try
				{
					notify.onInitStart(this, streamName, streamExt, appInstance, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 2 + 68)+e.toString());
				}
			}
		}
	}

	/**
	 * Called at the very end of init, after the session and stream are initialized.
	 */
	public void notifyInitStop()
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(584 / 118, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Called at the start of shutdown, before either the stream or the session is torn down.
	 */
	public void notifyShutdownStart()
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 29 * 19)+e.toString());
				}
			}
		}
	}

	/**
	 * Called after both the stream and the session have been shut down.
	 */
	public void notifyShutdownStop()
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 943 / 196)+e.toString());
				}
			}
		}
	}

	/**
	 * Called from resetStream before the session is reset.
	 */
	public void notifyResetStream()
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -47 - -43)+e.toString());
				}
			}
		}
	}

	/**
	 * Called from init after the template directory has been expanded and before any template
	 * lookup.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -63 - -54)+e.toString());
				}
			}
		}
	}

	/**
	 * Called from init after the template loop, whether or not a template was loaded.
	 */
	public void notifyInitAfterLoadTemplate()
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(69 - 11, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Public so that other components can report a computed bandwidth; this class only relays the
	 * value to listeners.
	 */
	public void notifyCalculateSourceVideoBitrate(long bandwidth)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onCalculateSourceVideoBitrate(this, bandwidth);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(392 / 84, "")+e.toString());
				}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long bandwidth)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onCalculateSourceAudioBitrate(this, bandwidth);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(3 * 3, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Relays creation of a session destination; this class never calls this notifier itself, so it
	 * is driven by the session.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionDestinationCreate(this, destination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 48 - 53)+e.toString());
				}
			}
		}
	}

	/**
	 * The create, init, setup and codec-info notifiers for the video, audio and data encoders all
	 * relay their objects unchanged to every listener.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoEncodeCreate(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -14 - -20)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioEncodeCreate(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 8 - 33)+e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -28 - -56)+e.toString());
				}
			}
		}
	}

	/**
	 * The init notifiers follow the create ones in name only; the order in which they fire is set
	 * by the caller, not by this class.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoEncodeInit(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -61 - 27)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioEncodeInit(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 9 * 37)+e.toString());
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionDataEncodeInit(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 25 * 55)+e.toString());
				}
			}
		}
	}

	/**
	 * Setup notifications exist for video and audio encoders only; there is none for data.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoEncodeSetup(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(108 + 68, "")+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioEncodeSetup(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -24 - -21)+e.toString());
				}
			}
		}
	}

	/**
	 * Passes the encoder together with its codec info, so a listener can tell which encoder the
	 * info belongs to.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo codecInfo)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoEncodeCodecInfo(this, videoEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(55 - -2, "")+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio codecInfo)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioEncodeCodecInfo(this, audioEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(126 + 25, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Decoder codec info carries no encoder object, since there is one decode path for each media
	 * type.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 755 / 199)+e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 54 + 124)+e.toString());
				}
			}
		}
	}

	/**
	 * Register and unregister are relayed separately, so a listener that tracks groups must handle
	 * both to stay consistent.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(123 - 112, "")+e.toString());
				}
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
    	List<ILiveStreamTranscoderActionNotify> notifyList = getActionListenerList();
		
		if (notifyList != null)
		{
			Iterator<ILiveStreamTranscoderActionNotify> iter = notifyList.iterator();
			while(iter.hasNext())
			{
				ILiveStreamTranscoderActionNotify notify = iter.next();
				try
				{
					notify.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(67 - 11, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * The value comes from the default or the property read in init; there is no setter.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return this.streamNameGroupDelayStartTimeout;
	}

	/**
	 * The frame-rate setters may be called at any time, but a later init replaces both values from
	 * properties.
	 */
	public double getSourceStreamFrameRate() {
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate) {
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate() {
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate) {
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Gives callers access to the holder whose validity gates packet and metadata handling.
	 */
	public LicenseHolder getLicenseHolder() {
		return licenseHolder;
	}

	/**
	 * Delegates entirely to the session; the timeout is passed through without being interpreted
	 * here.
	 */
	public boolean isTranscoderActive(long timeout)
	{
		return transcodingSession.isSessionActive(timeout);
	}
}
