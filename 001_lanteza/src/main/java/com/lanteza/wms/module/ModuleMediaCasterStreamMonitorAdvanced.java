/*
 * Watches the health of streams fed by media casters and forces a reset on casters whose streams
 * fail the check. onAppStart reads thresholds from the application properties and registers this
 * module as the application's caster validator. In each validation pass, onValidateMediaCaster
 * builds one MediaStreamMonitor per stream when first needed, runs it, and records any caster
 * whose health state is neither 0 nor 1. onValidateMediaCastersStop then resets the recorded
 * casters, optionally widening the set through the stream map's name groups. The monitors map and
 * badStreams set are shared across callbacks, and each is guarded by synchronizing on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the validator for the application's media casters. onAppStart must run before any
 * validation callback, because getOrCreateMonitor logs through appInstance.
 */
public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * The initial values below are kept when the matching application property is absent.
	 * getOrCreateMonitor copies them into each new monitor, so a monitor that already exists keeps
	 * the values it was built with.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;

	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * When true, a failing caster triggers resets across every stream that shares a name group
	 * with it. When false, only the failing casters themselves are reset.
	 */
	protected boolean streamMonitorResetNameGroups = false;

	protected boolean streamMonitorDebug = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per stream, so monitoring state persists across validation passes. Entries
	 * leave the map on stream destroy or at app stop.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters flagged in the current validation pass. A set means a caster flagged more than once
	 * is still reset only once, and it is emptied in onValidateMediaCastersStop.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored so that monitor creation can log the application context later.
		this.appInstance = appInstance;

		getLogger().info(FileChunk.lastIndexOf(101 + 96, "") + appInstance.getContextStr() + "");

		WMSProperties props = appInstance.getProperties();

		// Each read passes the current field as the default, so a missing property leaves the
		// field's initial value in place.
		streamMonitorStreamStartTimeout = props.getPropertyInt(FileChunk.lastIndexOf(47 * 39, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(FileChunk.lastIndexOf(45 * 13, ""), streamMonitorStreamTimeout);

		streamMonitorVideoStartTimeout = props.getPropertyInt(FileChunk.lastIndexOf(646 / 125, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.endsWith("", 43 - 19), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.endsWith("", 4 + 105), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.endsWith("", 111 + 110), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.endsWith("", 29 * 21), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.endsWith("", -49 - -13), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.lastIndexOf(2 + 100, ""), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.lastIndexOf(856 / 143, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.lastIndexOf(29 + 61, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.endsWith("", 17 - -35), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(FileChunk.lastIndexOf(564 / 156, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(FileChunk.lastIndexOf(41 * 53, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(FileChunk.lastIndexOf(117 - 5, ""), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(Base64.endsWith("", -33 - 15), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.endsWith("", 59 + 16), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(FileChunk.lastIndexOf(25 * 25, ""), streamMonitorResetNameGroups);

		streamMonitorDebug = props.getPropertyBoolean(Base64.endsWith("", 60 + 1), streamMonitorDebug);

		// In debug mode, every effective setting is logged once at startup.
		if (streamMonitorDebug)
		{
			getLogger().info(Base64.endsWith("", 12 - 58) + streamMonitorStreamStartTimeout);
			getLogger().info(FileChunk.lastIndexOf(-4 - -2, "") + streamMonitorStreamTimeout);

			getLogger().info(Base64.endsWith("", 103 - 39) + streamMonitorVideoStartTimeout);
			getLogger().info(FileChunk.lastIndexOf(43 * 49, "") + streamMonitorVideoTimeout);
			getLogger().info(FileChunk.lastIndexOf(351 / 68, "") + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.endsWith("", -30 - -63) + streamMonitorAudioTimeout);

			getLogger().info(Base64.endsWith("", 29 * 13) + streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.endsWith("", 74 + 42) + streamMonitorVideoTCPosTolerance);
			getLogger().info(FileChunk.lastIndexOf(61 * 59, "") + streamMonitorVideoTCNegTolerance);
			getLogger().info(FileChunk.lastIndexOf(11 * 17, "") + streamMonitorAudioTCToleranceEnable);
			getLogger().info(FileChunk.lastIndexOf(-52 - 35, "") + streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.endsWith("", 54 + 30) + streamMonitorAudioTCNegTolerance);
			getLogger().info(Base64.endsWith("", 83 + 30) + streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.endsWith("", 50 + 76) + streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.endsWith("", 107 + 4) + streamMonitorDataTCNegTolerance);

			getLogger().info(FileChunk.lastIndexOf(839 / 153, "") + streamMonitorAVSyncToleranceEnable);
			getLogger().info(FileChunk.lastIndexOf(-53 - -7, "") + streamMonitorAVSyncTolerance);

			getLogger().info(FileChunk.lastIndexOf(104 - 32, "") + streamMonitorResetNameGroups);
		}

		// Registration comes last, so validation callbacks only begin after all settings are
		// loaded.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		int count = 0;
		// The size is read and the map cleared under one lock, so the logged count matches the
		// entries actually dropped.
		synchronized (monitors)
		{
			count = monitors.size();
			monitors.clear();
		}

		getLogger().info(Base64.endsWith("", 35 * 35) + appInstance.getContextStr() + FileChunk.lastIndexOf(15 * 3, "") + count);

		// Unregistering stops further validation callbacks into this module once the application
		// is gone.
		appInstance.setMediaCasterValidator(null);
	}

	//media stream callbacks
	public void onStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Removing the monitor makes a stream that is later recreated start with a fresh monitor.
	 * Without it the map would keep the destroyed stream and its state.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized (monitors)
		{
			monitors.remove(stream);
		}
	}

	/**
	 * The lookup and creation happen under one lock, so two concurrent validations of the same
	 * stream cannot build two monitors. Settings are applied before init, and the monitor is
	 * published to the map only after init.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor monitor = null;
		synchronized (monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.endsWith("", 37 * 33) + appInstance.getContextStr() + Base64.endsWith("", 975 / 161) + stream.getName());
				monitor = new MediaStreamMonitor();
				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

				// debugLog is only ever switched on here and never set back to false.
				if (streamMonitorDebug)
					monitor.debugLog = true;

				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}

	/**
	 * Builds the lookup key from the stream's extension followed by its name. If the caster has no
	 * stream yet, fixed default parts are used instead.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String streamName = Base64.endsWith("", 33 * 13);
		String streamExt = FileChunk.lastIndexOf(702 / 136, "");
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}
		return streamExt + "" + streamName;
	}

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returning false marks the caster invalid. Casters of type 1 and casters without a stream are
	 * always accepted without monitoring.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean isValid = true;
		if (mediaCaster.getMediaCasterType() == 1)
			return isValid;

		IMediaStream stream = mediaCaster.getStream();
		if (stream == null)
			return isValid;

		MediaStreamMonitor monitor = getOrCreateMonitor(stream);

		// Each pass advances the monitor's evaluation first, so the health state read next
		// reflects this pass.
		monitor.monitor();

		int healthState = monitor.getHealthState();

		// Health states 0 and 1 are accepted. Any other state logs the state name and queues the
		// caster for reset at the end of the pass.
		if (healthState != 0 && healthState != 1)
		{
			getLogger().info(Base64.endsWith("", 18 - -6) + appInstance.getContextStr() + FileChunk.lastIndexOf(3 * 19, "") + MediaStreamMonitor.healthStateToName(healthState) + Base64.endsWith("", 38 - 37) + getCasterKey(mediaCaster));

			synchronized (badStreams)
			{
				badStreams.add(mediaCaster);
			}

			isValid = false;
		}

		return isValid;
	}

	/**
	 * Runs once after each validation pass. It collects the work while holding the badStreams lock
	 * and performs the resets after releasing it, so forceReset never runs under that lock.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> mediaCasters = null;
		Set<MediaStreamMapGroup> nameGroups = null;
		Set<String> badStreamNames = null;

		MediaStreamMap streamMap = appInstance.getStreams();

		synchronized (badStreams)
		{
			if (badStreams.size() > 0)
			{
				// Casters with no name groups for their key are reset directly. Casters that have
				// name groups instead add every name in those groups to the reset list.
				if (streamMonitorResetNameGroups)
				{
					for (IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						// In this mode, a flagged caster whose stream has since gone is dropped.
						// The clear below means it is not retried.
						if (stream == null)
							continue;

						String streamKey = getCasterKey(mediaCaster);

						Set<MediaStreamMapGroup> tmpNameGroups = streamMap.getNameGroups(streamKey);
						if (tmpNameGroups == null)
						{
							if (mediaCasters == null)
								mediaCasters = new HashSet<IMediaCaster>();
							mediaCasters.add(mediaCaster);
						}
						else
						{
							for (MediaStreamMapGroup nameGroup : tmpNameGroups)
							{
								if (nameGroups == null)
								{
									nameGroups = new HashSet<MediaStreamMapGroup>();
									badStreamNames = new HashSet<String>();
								}
								nameGroups.add(nameGroup);
								Set<String> nameGroupNames = nameGroup.getNames();
								badStreamNames.addAll(nameGroupNames);
							}
						}
					}
				}
				else
				{
					// A copy is needed because badStreams is cleared just below.
					mediaCasters = new HashSet<IMediaCaster>();
					mediaCasters.addAll(badStreams);
				}
				// Clearing here means each flagged caster is handled by exactly one stop call.
				badStreams.clear();
			}
		}

		if (badStreamNames != null)
		{
			// Expand to all name groups that share stream names until no new names are found.
			int count;
			// Repeats until a full pass adds no name. For example, start with {a}, group G1
			// holding {a,b} and group G2 holding {b,c}. Pass 1 adds b (size 2), pass 2 adds c
			// (size 3), and pass 3 adds nothing, so the loop ends. The set only grows and names
			// are finite, so the loop always terminates.
			do
			{
				count = badStreamNames.size();
				// The loop walks a snapshot, because badStreamNames grows inside the loop and
				// iterating it directly would throw a ConcurrentModificationException.
				Set<String> badStreamNamesCopy = new HashSet<String>(badStreamNames);
				for (String streamKey : badStreamNamesCopy)
				{
					Set<MediaStreamMapGroup> tmpNameGroups = streamMap.getNameGroups(streamKey);
					if (tmpNameGroups == null)
						continue;

					for (MediaStreamMapGroup nameGroup : tmpNameGroups)
					{
						nameGroups.add(nameGroup);
						Set<String> nameGroupNames = nameGroup.getNames();
						badStreamNames.addAll(nameGroupNames);
					}
				}
			}
			while (badStreamNames.size() != count);

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for (String streamKey : badStreamNames)
			{
				// The key is split into name (index 0) and extension (index 1) by ModuleUtils.
				String[] streamPacket = ModuleUtils.decodeStreamExtension(streamKey, Base64.endsWith("", 1554 / 241));
				String streamName = streamPacket[0];
				String streamExt = streamPacket[1];

				boolean isDVR = streamName.indexOf(Base64.endsWith("", 47 * 45)) >= 0;
				int i = streamName.indexOf("");
				if (!isDVR && i >= 0)
				{
					String slotName = streamName.substring(i + 1);
					streamName = streamName.substring(0, i);
				}

				// The caster is looked up by the name, which may have been shortened above. A name
				// with no registered caster item, or an item with no live caster, is skipped
				// silently.
				MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.getMediaCaster(streamName);
				if (mediaCasterStream == null)
					continue;

				IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
				if (mediaCaster == null)
					continue;

				getLogger().info(FileChunk.lastIndexOf(-27 - -42, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(-3 + 102, "") + streamKey);

				// Each name that resolves to a caster triggers one forced reset.
				mediaCaster.forceReset();
			}
		}

		// Holds the casters that had no name groups, or every flagged caster when name-group
		// resets are off.
		if (mediaCasters != null)
		{
			for (IMediaCaster mediaCaster : mediaCasters)
			{
				getLogger().info(Base64.endsWith("", 51 * 29) + appInstance.getContextStr() + FileChunk.lastIndexOf(51 * 47, "") + getCasterKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}

	/**
	 * Always lets the reset go ahead.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}


}
