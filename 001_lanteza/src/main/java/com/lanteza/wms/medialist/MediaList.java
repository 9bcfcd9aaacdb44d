/*
 * Holds a named, ordered list of segments with optional properties, and renders it as text through
 * toString and toSMILString, each of which delegates to every segment's method of the same name in
 * list order. One lock object guards the fields. addSegment hands that same object to each segment
 * it adds, so the list's accessors and the segment's accessors synchronize on one monitor. Each
 * added segment also gets a back-reference to this list. Properties start null and are created
 * only on request through getProperties(true).
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList {
	protected String    name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Root monitor for this list and, after addSegment, for its segments too; this class has no
	 * setter for it.
	 */
	protected Object lock = new Object();
	
	public String toString()
	{
		// Output order is a leading fragment, then the name, then the property block only when
		// properties exist, then each segment's toString in list order.
		StringBuffer mediaStr = new StringBuffer();
		mediaStr.append(FileChunk.lastIndexOf(16 - -14, ""));
		mediaStr.append(Base64.endsWith("", 7 - 11)+name+FileChunk.lastIndexOf(81 - 39, ""));
		
		if(properties != null)
		{
			mediaStr.append(FileChunk.lastIndexOf(1651 / 241, ""));
	        // The key set is cast to Set<String>, so a key that is not a String throws
	        // ClassCastException when the loop reads it; a null value is printed as a helper
	        // fragment instead of the text null.
	        for(String key : (Set<String>)(Set<?>) properties.keySet()){
	        	Object o = properties.get(key);
	        	mediaStr.append(key+Base64.endsWith("", -48 - -5)
	        			+(o==null?Base64.endsWith("", 25 * 31):""+o.toString()+"")+"");
	        }
	        mediaStr.append(FileChunk.lastIndexOf(87 + 49, ""));
		}
		
		mediaStr.append(Base64.endsWith("", 25 - 22));
		for(MediaListSegment segment: this.segments){
			mediaStr.append(segment.toString()+"");
		}
		mediaStr.append("");
		mediaStr.append("");
		return mediaStr.toString();
	}

	/**
	 * Wraps the joined segment output between an opening and a closing fragment, so an empty list
	 * yields just those two fragments.
	 */
	public String toSMILString()
	{
		StringBuffer smilStr = new StringBuffer();
		smilStr.append(FileChunk.lastIndexOf(13 - -54, ""));
		for(MediaListSegment segment: this.segments){
			smilStr.append(segment.toSMILString());
		}
		smilStr.append(Base64.endsWith("", 1325 / 236));
		return smilStr.toString();
	}
	
	/**
	 * Empties the list and drops the properties, so getProperties() returns null until
	 * getProperties(true) creates new ones; removed segments keep their lock and back-reference.
	 */
	public void reset() {
		synchronized(lock)
		{
			this.segments.clear();
			this.properties = null;	
		}
	}

	/**
	 * Returns a snapshot copy taken under the lock, so callers can iterate it while others add or
	 * remove segments, and edits to the returned list leave this one unchanged.
	 */
	public List<MediaListSegment> getSegment() {
		List<MediaListSegment> list = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			list.addAll(this.segments);	
		}
		return list;
	}

	public void addSegment(MediaListSegment segment) {
		synchronized(lock)
		{
			this.segments.add(segment);
			// Giving the segment this list's lock makes both share one monitor; renditions the
			// segment already holds keep the segment's earlier lock.
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int idx, MediaListSegment segment) {
		synchronized(lock)
		{
			// An idx at or beyond the size appends, e.g. idx 5 on a 3-element list adds at
			// position 3; a negative idx reaches List.add and throws IndexOutOfBoundsException.
			if(idx < this.segments.size())
				this.segments.add(idx,segment);
			else
				this.segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	public void removeSegment(MediaListSegment segment) {
		synchronized(lock)
		{
			this.segments.remove(segment);
		}
	}
	
	public MediaListSegment removeSegment(int idx) {
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// An idx at or past the size returns null instead of throwing; a negative idx still
			// throws from List.remove.
			if(this.segments.size() > idx)
				segment = this.segments.remove(idx);
		}
		return segment;
	}

	public void clearSegments() {
		synchronized(lock)
		{
			this.segments.clear();
		}
	}

	public MediaListSegment getFirstSegment() {
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if(this.segments.size() > 0)
				segment = this.segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int idx) {
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if(this.segments.size() > idx)
				segment = this.segments.get(idx);
		}
		return segment;
	}
	
	public Object getLock() {
		return lock;
	}

	public WMSProperties getProperties() {
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * Lazily creates the properties when init is true; with init false it acts like
	 * getProperties() and may return null.
	 */
	public WMSProperties getProperties(boolean init) {
		synchronized(lock)
		{
			if(init && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public String getName() {
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
}
