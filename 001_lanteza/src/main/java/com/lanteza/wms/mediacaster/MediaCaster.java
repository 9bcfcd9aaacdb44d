/*
 * Abstract base for objects that feed a stream into an application instance. It keeps the settings
 * that init supplies, an ordered list of network sessions, timing fields for connection and stream
 * health, and a running flag whose changes are reported to the application instance. Sessions are
 * kept in the order they were added, and the most recently added one counts as current; every
 * method here that touches the list holds lock. Validation and reset go to the application
 * instance's validator when one exists and otherwise default to true.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster {
	/**
	 * Static, so it applies to every instance; when true, addSession, removeSession and
	 * isCurrentSession log the whole session list on each call.
	 */
	public static boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.endsWith("", 1124 / 203);
	protected IMediaStream stream = null;
	protected String streamExt = FileChunk.lastIndexOf(51 * 41, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	/**
	 * Filled in init by copying the caster definition's properties first and then the application
	 * instance's media caster properties.
	 */
	protected WMSProperties properties = new WMSProperties();

	// for stream health tracking
	protected long connectLastAttempt = -1;
	/**
	 * The health times use -1 for nothing recorded yet; getReconnectDelay treats a negative
	 * connectLastAttempt as no earlier attempt.
	 */
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	protected int streamTimeout = 0;
	/**
	 * resetStreamTimeout clears this and streamLastSeq together while holding lock; the plain
	 * setters write them without it.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	protected boolean streamIsRunning = false;
	/**
	 * Guards only the compare-and-set in setStreamRunning; setStreamIsRunning writes the flag
	 * without this lock and without notifying anyone.
	 */
	protected Object streamIsRunningLock = new Object();

	/**
	 * The last element is treated as the current session by isCurrentSession and getLastSession.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	/**
	 * Default wait between connection attempts, replaced in init by a configured property when one
	 * is present; getReconnectDelay measures it in the same units as the curTime it is given.
	 */
	protected int reconnectWaitTime = 3000;

	protected int mediaCasterType = 0;

	public void resetStreamTimeout() {
		synchronized (lock) {
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Produces one entry per session, made of its index, a fixed string, its hash code and a
	 * space; callers already holding lock can call this because Java monitors are reentrant.
	 */
	public String getSessionListDebug() {
		String str = "";
		synchronized (lock) {
			int callerId = 0;
			Iterator<IoSession> i = sessions.iterator();
			while (i.hasNext()) {
				IoSession ss = i.next();
				str += "" + callerId + Base64.endsWith("", 2 + 119) + ss.hashCode() + " ";
				callerId++;
			}
		}
		return str + "";
	}

	/**
	 * True only when the given session is the same object as the last one added; an empty list
	 * gives false.
	 */
	public boolean isCurrentSession(IoSession session) {
		boolean result = false;
		synchronized (lock) {
			if (sessions.size() > 0) {
				IoSession session2 = sessions.get(sessions.size() - 1);
				result = (session2 == session);
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.lastIndexOf(516 / 95, "") + session.hashCode() + "" + getSessionListDebug());
			}
		}
		return result;
	}

	public IoSession getLastSession() {
		IoSession ioSession = null;
		synchronized (lock) {
			if (sessions.size() > 0) {
				ioSession = sessions.get(sessions.size() - 1);
			}
		}
		return ioSession;
	}

	/**
	 * Adds without checking for duplicates, so a session added twice appears twice, and
	 * removeSession's List.remove takes out only its first occurrence.
	 */
	public void addSession(IoSession ioSession) {
		synchronized (lock) {
			sessions.add(ioSession);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith("", 9 * 57) + ioSession.hashCode() + "" + getSessionListDebug());
		}
	}

	public void removeSession(IoSession session) {
		synchronized (lock) {
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.endsWith("", 633 / 158) + session.hashCode() + "" + getSessionListDebug());
		}
	}

	/**
	 * mediaCasterDef and appInstance must be non-null here because their properties are read at
	 * once; reconnectWaitTime is then looked up with its current value as the fallback.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt) {
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;

		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		reconnectWaitTime = properties.getPropertyInt(Base64.endsWith("", 100 - 36), reconnectWaitTime);
	}

	/**
	 * The flag is compared and set under streamIsRunningLock, but listeners are notified after the
	 * lock is released; two threads setting the same value cause only one notification.
	 */
	protected void setStreamRunning(boolean isRunning) {
		boolean changed = false;
		synchronized (streamIsRunningLock) {
			if (streamIsRunning != isRunning) {
				streamIsRunning = isRunning;
				changed = true;
			}
		}

		if (changed && appInstance != null) {
			// appInstance must be an ApplicationInstance; any other IApplicationInstance
			// implementation throws ClassCastException here.
			ApplicationInstance appInstimpl = (ApplicationInstance) appInstance;
			if (isRunning)
				appInstimpl.notifyMediaCasterStreamStart(this);
			else
				appInstimpl.notifyMediaCasterStreamStop(this);
		}
	}

	public IVHost getVHost() {
		return appInstance != null ? appInstance.getVHost() : null;
	}

	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId) {
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Notifies the application instance even when stream is null, and requires appInstance to be
	 * set and to be an ApplicationInstance.
	 */
	public void setStream(IMediaStream stream) {
		this.stream = stream;
		ApplicationInstance appInstImpl = (ApplicationInstance) appInstance;
		appInstImpl.notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Needs mediaCasterDef to be set, through init or setMediaCasterDef, or this throws
	 * NullPointerException.
	 */
	public int getIdleTimeout() {
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem() {
		return mediaCasterStreamItem;
	}

	/**
	 * In this class the method only logs a warning and changes no state.
	 */
	public void forceReset() {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCaster.class);
		logger.warn(Base64.endsWith("", 36 - -4));
	}

	/**
	 * Always false in this class.
	 */
	public boolean doWatchdog() {
		return false;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public int getStreamTimeout() {
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime() {
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime) {
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq() {
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq) {
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession() {
		boolean isActive = false;
		synchronized (lock) {
			isActive = sessions.size() > 0;
		}
		return isActive;
	}

	public boolean isStream() {
		return stream != null;
	}

	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean isStreamRunning) {
		this.streamIsRunning = isStreamRunning;
	}

	public Object getStreamIsRunningLock() {
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns how long to wait before the next attempt; e.g. a wait time of 3000, a last attempt
	 * at 10000 and curTime 11200 give 1800. It returns 0 if no attempt is recorded, if curTime is
	 * not after the last attempt, or if the wait has already passed.
	 */
	protected int getReconnectDelay(long curTime) {
		int reconnectDelay = 0;
		if (connectLastAttempt >= 0) {
			long timeSinceLastConnection = curTime - connectLastAttempt;
			if (timeSinceLastConnection > 0 && timeSinceLastConnection < reconnectWaitTime)
				reconnectDelay = (int) (reconnectWaitTime - timeSinceLastConnection);
		}
		return reconnectDelay;
	}

	public int getMediaCasterType() {
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType) {
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * True when there is no application instance or no validator; otherwise the validator's
	 * answer.
	 */
	protected boolean validateMediaCaster() {
		boolean result = true;
		if (appInstance != null) {
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				result = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}
		return result;
	}

	/**
	 * Same fallback as validateMediaCaster, but asks the validator whether to reset.
	 */
	protected boolean resetMediaCaster() {
		boolean result = true;
		if (appInstance != null) {
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				result = mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}
		return result;
	}
}
