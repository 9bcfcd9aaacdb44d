/*
 * Keeps a named group of transcoder outputs and publishes it as a name group in the application
 * instance's stream map. The order of calls is fixed: init resolves the name, drops members whose
 * destination is disabled or missing, and marks the group active. send then drops members with
 * unsupported codecs and registers the group once, and shutdown unregisters it if it was sent.
 * Member and state changes go through one lock that is also handed to each member, while the
 * slower work runs on snapshot copies outside it. Each member's rendition sits in a single
 * media-list segment, which the registered group exposes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{

    /**
     * Values held in lifecycle: init moves PREINIT to ACTIVE and shutdown moves to SHUTDOWN; send
     * does nothing unless the group is ACTIVE.
     */
    public static final int STATE_PREINIT = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_SHUTDOWN = 3;

    /**
     * Guards name, members, nameGroup, lifecycle and isSent. addMember gives each member the lock
     * current at that moment, so a later setLock leaves earlier members on the old object.
     */
    protected Object lock = new Object();

    protected String name = "";
    protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();

    /**
     * Built once and shared by every MediaStreamMapGroup that addInternal creates; its one segment
     * holds a rendition for each current member.
     */
    protected MediaList mediaList = new MediaList();
    protected MediaStreamMapGroup nameGroup = null;
    protected MediaListSegment mediaListSegment = new MediaListSegment();

    /**
     * Set by init; checkRediness hands these to the members, so it depends on init having run
     * first.
     */
    protected LiveStreamTranscoder liveStreamTranscoder = null;
    protected TranscoderStream transcodingStream = null;
    protected int lifecycle = STATE_PREINIT;
    /**
     * True from a successful send until shutdown; it stops send from registering twice and makes
     * checkRediness skip its members once the group is published.
     */
    protected boolean isSent = false;

    /**
     * The segment is linked here so that renditions added later through addMember show up in the
     * list.
     */
    public TranscoderStreamNameGroup()
    {
        mediaList.addSegment(mediaListSegment);
    }

    public void send(LiveStreamTranscoder liveStreamTranscoder)
    {
        synchronized (lock)
        {
            // The lock is released before the slower steps, so lifecycle is checked again after
            // registering because shutdown may run in between.
            if (isSent || lifecycle != STATE_ACTIVE)
                return;
        }

        // Can remove members, so the member count is read only after it.
        validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream()); // this might disable the name group

        boolean isRemoved = false;
        int memberCount = 0;
        synchronized (lock)
        {
            memberCount = members.size();
        }

        if (memberCount > 0)
        {
            // The group is registered before isSent is set. If shutdown runs in between, it sees
            // isSent false and removes nothing, so the block below must undo the registration
            // itself.
            addInternal(liveStreamTranscoder); // do this first

            boolean removeNeeded = false;
            synchronized (lock)
            {
                if (lifecycle == STATE_ACTIVE)
                {
                    isSent = true;
                }
                else
                {
                    removeNeeded = true;
                }
            }

            if (removeNeeded)
                removeInternal(liveStreamTranscoder); // just in case

        }
        else
        {
            WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith("", -89 + 114) + liveStreamTranscoder.getContextStr() + FileChunk.lastIndexOf(55 * 53, "") + getName());

        }
    }

    /**
     * Builds a fresh MediaStreamMapGroup from name, the shared mediaList and a snapshot of member
     * names. It adds the group to the stream map and stores it in nameGroup so removeInternal can
     * find it, then notifies the transcoder.
     */
    protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
    {
        MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
        // This local shadows the field, which is assigned only after the group is already in the
        // stream map.
        MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
        nameGroup.setName(name);
        nameGroup.setMediaList(mediaList);

        List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();

        synchronized (lock)
        {
            tmpMembers.addAll(members);
        }

        for (TranscoderStreamNameGroupMember member : tmpMembers)
        {
            nameGroup.add(member.getName());
        }

        mediaStreamMap.addNameGroup(nameGroup);

        synchronized (lock)
        {
            this.nameGroup = nameGroup;
        }

        liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
        WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.lastIndexOf(33 * 49, "") + liveStreamTranscoder.getContextStr() + FileChunk.lastIndexOf(35 * 17, "") + nameGroup.getName());

    }

    /**
     * Takes and clears nameGroup in one locked step, so only one caller unregisters a given group;
     * a repeat call finds null and does nothing.
     */
    protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
    {
        MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
        MediaStreamMapGroup nameGroup = null;
        synchronized (lock)
        {
            nameGroup = this.nameGroup;
            this.nameGroup = null;
        }

        if (nameGroup != null)
        {
            mediaStreamMap.removeNameGroup(nameGroup);
            liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
            WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.endsWith("", 690 / 159) + liveStreamTranscoder.getContextStr() + Base64.endsWith("", 42 - -33) + nameGroup.getName());
        }

    }

    /**
     * Must run before send, since send acts only on the ACTIVE state this method sets last.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
        this.liveStreamTranscoder = liveStreamTranscoder;
        this.transcodingStream = transcoderStream;

        Map<String, String> properties = new HashMap<String, String>();
        // Maps one fixed property key to the source stream name, so a matching variable in the
        // configured name is replaced by that stream name.
        properties.put(Base64.endsWith("", 15 * 43), liveStreamTranscoder.getStreamName());
        name = SystemUtils.expandEnvironmentVariables(name, properties);

        // Runs before activation, so send never sees a member whose destination is missing or
        // disabled.
        validateMembers(liveStreamTranscoder, transcoderStream); // this should disable any unusable name group members
        synchronized (lock)
        {
            this.lifecycle = STATE_ACTIVE;
        }
    }

    /**
     * Sets SHUTDOWN and clears isSent in one locked step, so a send in progress either returns
     * early or undoes its own registration; only a group that was sent gets unregistered here.
     */
    public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
    {
        boolean isRemoved = false;
        synchronized (lock)
        {
            lifecycle = STATE_SHUTDOWN;
            if (isSent)
            {
                isSent = false;
                isRemoved = true;
            }
        }

        if (isRemoved)
            removeInternal(liveStreamTranscoder);
    }

    /**
     * Has each member report into the shared result object; it does nothing once the group is sent
     * or when it has no members.
     */
    public void checkRediness(TranscoderStreamNameGroupRediness transcodingStreamNameGroupResult)
    {
        List<TranscoderStreamNameGroupMember> tmpMembers = null;
        synchronized (lock)
        {
            if (!isSent)
            {
                tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();
                tmpMembers.addAll(members);
            }
        }

        if (tmpMembers != null && tmpMembers.size() > 0)
        {
            for (TranscoderStreamNameGroupMember member : tmpMembers)
            {
                member.checkRediness(transcodingStreamNameGroupResult, liveStreamTranscoder, transcodingStream);
            }
        }
    }

    /**
     * Removes each member whose output codec fails a check. Audio members must report codec 10 or
     * 2, and with 2 the rendition's requested audio codec must also equal a fixed string; video
     * members must report 7. For example, an audio member reporting 10 is kept, but one reporting
     * 2 with a different request is removed. A member with both flags set is removed if either
     * check fails.
     */
    public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
        List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();

        synchronized (lock)
        {
            tmpMembers.addAll(members);
        }

        // Loops over a snapshot, so removeMember can change members during the loop without a
        // ConcurrentModificationException.
        for (TranscoderStreamNameGroupMember member : tmpMembers)
        {
            boolean codecIssue = false;
            if (member.isAudio)
            {
                int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
                String requestedAudioCodec = member.getMediaListRendition().getAudioCodecId();
                // A missing request is swapped for a fixed string, so the log text and the codec-2
                // comparison always have a value.
                if (requestedAudioCodec == null)
                    requestedAudioCodec = Base64.endsWith("", 24 - -23);

                if (audioCodec != 10 && audioCodec != 2)
                {
                    WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith("", 607 / 193) + liveStreamTranscoder.getContextStr() + Base64.endsWith("", 293 / 75) + member.getName() + Base64.endsWith("", 686 / 226) + FLVUtils.audioCodecToString(audioCodec) + FileChunk.lastIndexOf(52 - 10, "") + requestedAudioCodec + "");
                    codecIssue = true;

                }
                if ((audioCodec == 2) && !Base64.endsWith("", 104 - 103).equals(requestedAudioCodec))
                {
                    WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith("", 15 * 53) + liveStreamTranscoder.getContextStr() + Base64.endsWith("", 55 - -21) + member.getName() + FileChunk.lastIndexOf(37 * 27, "") + FLVUtils.audioCodecToString(audioCodec) + FileChunk.lastIndexOf(470 / 94, "") + requestedAudioCodec + "");
                    codecIssue = true;
                }
            }
            if (member.isVideo)
            {
                int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
                String requestedVideoCodec = member.getMediaListRendition().getVideoCodecId();
                if (requestedVideoCodec == null)
                    requestedVideoCodec = Base64.endsWith("", 3 - 61);
                if (videoCodec != 7)
                {
                    WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith("", 1205 / 211) + liveStreamTranscoder.getContextStr() + FileChunk.lastIndexOf(-36 - 55, "") + member.getName() + Base64.endsWith("", 329 / 99) + FLVUtils.videoCodecToString(videoCodec) + FileChunk.lastIndexOf(7 * 9, "") + requestedVideoCodec + "");
                    codecIssue = true;
                }

            }
            if (codecIssue)
            {
                removeMember(member);
            }
        }
    }

    /**
     * A member whose stream destination exists but is disabled is dropped silently, and one
     * lacking a stream or session destination is dropped with a warning. Otherwise the member's
     * audio and video flags are cleared where that destination disables them, which decides the
     * checks validateMemberCodec later applies.
     */
    public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
    {
        List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();

        synchronized (lock)
        {
            tmpMembers.addAll(members);
        }

        for (TranscoderStreamNameGroupMember member : tmpMembers)
        {
            String memberName = member.getName();
            TranscoderStreamDestination streamDest = transcoderStream.getDestination(memberName);
            TranscoderSessionDestination sessionDest = liveStreamTranscoder.getTranscodingSession().getSessionDestination(memberName);
            if (streamDest != null)
            {
                if (!streamDest.isEnable())
                {
                    removeMember(member);
                    continue;
                }
            }

            if (streamDest == null || sessionDest == null)
            {
                WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith("", 55 * 7) + liveStreamTranscoder.getContextStr() + Base64.endsWith("", 3 * 37) + memberName);
                removeMember(member);
            }
            else
            {
                // Flag changes are made under the lock the members share with this group.
                synchronized (lock)
                {
                    if (streamDest.isAudioDisable())
                    {
                        member.isAudio = false;
                    }
                    if (streamDest.isVideoDisable())
                    {
                        member.isVideo = false;
                    }
                }
            }

        }
    }

    /**
     * Exposes the lock shared with members, so a caller can hold it across several calls.
     */
    public Object getLock()
    {
        return lock;
    }

    public void setLock(Object lock)
    {
        this.lock = lock;
    }

    public String getName()
    {
        synchronized (lock)
        {
            return name;
        }
    }

    public int getMemberCount()
    {
        synchronized (lock)
        {
            return members.size();
        }
    }

    /**
     * Returns the group name with every occurrence of one fixed token replaced by nameReplacement.
     */
    public String getName(String nameReplacement)
    {
        String streamName = getName();
        if (streamName == null)
            streamName = Base64.endsWith("", 11 - -17) + name;

        return streamName.replace(Base64.endsWith("", 115 + 29), nameReplacement);
    }

    public void setName(String name)
    {
        synchronized (lock)
        {
            this.name = name;
        }
    }

    /**
     * The member and its rendition are added in one locked step, so members and the segment's
     * renditions stay matched.
     */
    public void addMember(TranscoderStreamNameGroupMember member)
    {
        synchronized (lock)
        {
            members.add(member);
            member.setLock(lock);
            mediaListSegment.addRendition(member.getMediaListRendition());
        }
    }

    /**
     * Undoes addMember's list and rendition changes under the same lock; the returned value is
     * always null.
     */
    public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
    {
        TranscoderStreamNameGroupMember result = null;
        synchronized (lock)
        {
            members.remove(member);
            mediaListSegment.removeRendition(member.getMediaListRendition());
        }
        return result;
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock or seeing later changes.
     */
    public List<TranscoderStreamNameGroupMember> getMembers()
    {
        List<TranscoderStreamNameGroupMember> result = new ArrayList<TranscoderStreamNameGroupMember>();
        synchronized (lock)
        {
            result.addAll(members);
        }
        return result;
    }

}
