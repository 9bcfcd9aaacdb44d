/*
 * Holds the parsed fields of a track header atom: id, timestamps, duration, layer, alternate
 * group, volume, dimensions and flag bits. The two timestamp setters also derive Date values from
 * seconds counted from the QuickTime epoch. Four predicates each test one flag bit.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
    /**
     * Starts at -1 so that an id never set by setTrackId can be told apart.
     */
    private long trackId = -1;
    private long creationTime = 0;
    private long modificationTime = 0;
    private long duration = 0;
    private int layer = 0;
    private int alternateGroup = 0;
    private int volume = 0;
    private long trackWidth = 0;
    private long trackHeight = 0;
    private int flags = 0;
    /**
     * Until the matching setter runs, both Dates hold the time this object was built, not a time
     * derived from the header.
     */
    private Date creationTimeDate = new Date();
    private Date modificationTimeDate = new Date();
    
    public QTAtomtkhd(String type, long position, long size, long headerSize)
    {
        super(type, position, size, headerSize);
    }
    
    public QTAtomtkhd(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
    }
    
    @Override
    public String toString()
    {
        // Debug text of type, offset, size, id, duration, both Dates and the track dimensions.
        return FileChunk.lastIndexOf(63+23, "") + super.type + FileChunk.lastIndexOf(869/199, "") + super.offset + FileChunk.lastIndexOf(1033/152, "") + super.size + Base64.endsWith("", 39-16) + trackId + FileChunk.lastIndexOf(2+105, "") + duration + FileChunk.lastIndexOf(26-(-47), "") + creationTimeDate + Base64.endsWith("", -42-49) + modificationTimeDate + Base64.endsWith("", 55*51) + trackWidth + FileChunk.lastIndexOf(506/162, "") + trackHeight + "";
    }

    public long getTrackId()
    {
        return trackId;
    }

    public void setTrackId(long trackId)
    {
        this.trackId = trackId;
    }


    public long getCreationTime()
    {
        return this.creationTime;
    }
    
    public Date getCreationTimeDate()
    {
        return this.creationTimeDate;
    }

    /**
     * Worked example: 2082844800 maps to 0 ms, the Unix epoch, and 2082844801 maps to 1000 ms.
     * Smaller values give negative milliseconds. The arithmetic is done in long, so 32-bit header
     * values cannot overflow.
     */
    public void setCreationTime(long creationTime)
    {
        this.creationTime = creationTime;
        // QuickTime times count seconds from 1904-01-01; shift to the Unix epoch
        this.creationTimeDate = new Date((creationTime - 2082844800) * 1000);
    }

    public long getModificationTime()
    {
        return this.modificationTime;
    }
    
    public Date getModificationTimeDate()
    {
        return this.modificationTimeDate;
    }

    /**
     * Uses the same epoch shift and seconds-to-milliseconds scaling as setCreationTime.
     */
    public void setModificationTime(long modificationTime)
    {
        this.modificationTime = modificationTime;
        this.modificationTimeDate = new Date((modificationTime - 2082844800) * 1000);
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public int getLayer()
    {
        return layer;
    }

    public void setLayer(int layer)
    {
        this.layer = layer;
    }

    public int getAlternateGroup()
    {
        return alternateGroup;
    }

    public void setAlternateGroup(int alternateGroup)
    {
        this.alternateGroup = alternateGroup;
    }

    public int getVolume()
    {
        return volume;
    }

    public void setVolume(int volume)
    {
        this.volume = volume;
    }

    public long getTrackWidth()
    {
        return trackWidth;
    }

    public void setTrackWidth(long trackWidth)
    {
        this.trackWidth = trackWidth;
    }

    public long getTrackHeight()
    {
        return trackHeight;
    }

    public void setTrackHeight(long trackHeight)
    {
        this.trackHeight = trackHeight;
    }

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Each predicate tests a single bit regardless of the others; for example, flags 0x3 makes
	 * this and isTrackInMovie true but isTrackInPreview false.
	 */
	public boolean isTrackEnabled()
	{
		return (flags & 0x1) == 0x1;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 0x2) == 0x2;
	}
	
	/**
	 * Bit 0x4 is checked on its own and does not depend on the enabled bit.
	 */
	public boolean isTrackInPreview()
	{
		return (flags & 0x4) == 0x4;
	}
	
	/**
	 * Bit 0x8 is the highest flag bit tested; higher bits in flags are ignored by all four
	 * predicates.
	 */
	public boolean isTrackInPoster()
	{
		return (flags & 0x8) == 0x8;
	}
}
