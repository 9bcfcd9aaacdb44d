/*
 * Holds a media atom's timescale, duration, subtype and language, plus a link to its minf child.
 * getMinfType passes through to that child, and QTAtommoov uses it to sort tracks into categories.
 * Both constructors set subType to a fixed default that setSubType can replace.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	/**
	 * Timescale and duration are stored as given; nothing here converts between them.
	 */
	long  timescale = 0;
	long  duration = 0;
	String subType;
	int language = 0;

	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = FileChunk.lastIndexOf(857 / 156, "");
	}
	
	/**
	 * Copies the base fields of a generic atom, for example one already parsed as an unknown atom,
	 * into a media atom.
	 */
	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		subType = Base64.endsWith("", 37 + 33);
	}
	
	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
	
	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	/**
	 * Returns the child's minf type, or a fixed default when no minf atom has been attached.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		return FileChunk.lastIndexOf(51 + 26, "");
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public String getSubType()
	{
		return subType;
	}
	
	public void setSubType(String subType)
	{
		this.subType = subType;
	}
	
	public int getLanguage()
	{
		return language;
	}
	
	public void setLanguage(int language)
	{
		this.language = language;
	}

	/**
	 * Includes the base fields plus timescale, duration and subType; language and the minf child
	 * are left out.
	 */
	public String toString()
	{
		return FileChunk.lastIndexOf(7 * 21, "")+super.type+Base64.endsWith("", 80 + 72)+super.offset+Base64.endsWith("", 407 / 83)+super.size+Base64.endsWith("", 422 / 105)+timescale+FileChunk.lastIndexOf(290 / 45, "")+duration+Base64.endsWith("", 57 - -54)+subType;
	}
}
