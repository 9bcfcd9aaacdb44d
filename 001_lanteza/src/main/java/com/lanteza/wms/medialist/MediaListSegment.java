/*
 * Groups the renditions of one segment of a MediaList and keeps optional properties. It renders
 * itself by delegating to each rendition's toString or toSMILString in list order, between its own
 * fragments. Its lock starts as a private object, but MediaList.addSegment replaces it with the
 * list's lock. addRendition passes the lock held at that moment on to each rendition. A whole list
 * tree therefore shares one monitor only when segments join the list before renditions are added
 * to them. Each added rendition gets a back-reference to this segment.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment {
	protected Object lock = new Object();
	protected MediaList          mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;
	
	/**
	 * Prints the property block only when properties exist, then each rendition's toString in list
	 * order.
	 */
	public String toString()
	{
		StringBuffer segmentStr = new StringBuffer();
		segmentStr.append(Base64.endsWith("", 17 + 47));
		if(properties != null)
		{
			segmentStr.append(Base64.endsWith("", 7 * 11));
	        for(String key : (Set<String>)(Set<?>) properties.keySet()){
	        	Object o = properties.get(key);
	        	segmentStr.append(key+FileChunk.lastIndexOf(2 + 3, "")
	        			+(o==null?FileChunk.lastIndexOf(-48 - 42, ""):""+o.toString()+"")+"");
	        }
	        segmentStr.append(FileChunk.lastIndexOf(53 + 107, ""));
		}
		
		segmentStr.append(FileChunk.lastIndexOf(46 - -52, ""));
		for(MediaListRendition rendition: this.renditions){
			segmentStr.append(rendition.toString()+"");
		}
		segmentStr.append("");
		segmentStr.append("");
		return segmentStr.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer smilStr = new StringBuffer();
		smilStr.append(FileChunk.lastIndexOf(51 * 35, ""));
		for(MediaListRendition rendition: this.renditions){
			smilStr.append(rendition.toSMILString());
		}
		smilStr.append(FileChunk.lastIndexOf(30 + 115, ""));
		return smilStr.toString();
	}

	/**
	 * Snapshot copy made under the lock; callers can iterate it freely, and edits to it leave this
	 * segment unchanged.
	 */
	public List<MediaListRendition> getRenditions() {
		List<MediaListRendition> list = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			list.addAll(this.renditions);	
		}
		return list;
	}

	public void addRendition(MediaListRendition rendition) {
		synchronized(lock)
		{
			this.renditions.add(rendition);
			// Handing over this segment's lock ties the rendition's synchronized accessors to the
			// same monitor.
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void addRendition(int idx, MediaListRendition rendition) {
		synchronized(lock)
		{
			// An idx at or past the size appends; a negative idx throws from List.add.
			if(idx < this.renditions.size())
				this.renditions.add(idx,rendition);
			else
				this.renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}
	
	/**
	 * Removed renditions keep this segment's lock and back-reference.
	 */
	public void removeRendition(MediaListRendition rendition) {
		synchronized(lock)
		{
			this.renditions.remove(rendition);
		}
	}
	
	public MediaListRendition removeRendition(int idx) {
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if(this.renditions.size() > idx)
				rendition = this.renditions.remove(idx);
		}
		return rendition;
	}

	/**
	 * Clears the renditions despite the method's name; the properties and the list back-reference
	 * stay.
	 */
	public void clearSegments() {
		synchronized(lock)
		{
			this.renditions.clear();
		}
	}

	public MediaListRendition getFirstRendition() {
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if(this.renditions.size() > 0)
				rendition = this.renditions.get(0);
		}
		return rendition;
	}

	/**
	 * An idx at or past the size returns null; a negative idx throws from List.get.
	 */
	public MediaListRendition getRendition(int idx) {
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if(this.renditions.size() > idx)
				rendition = this.renditions.get(idx);
		}
		return rendition;
	}

	public Object getLock() {
		return lock;
	}
	
	/**
	 * Called by MediaList.addSegment while it holds the list lock; renditions added earlier are
	 * not updated and keep the previous lock.
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}

	public MediaList getMediaList() {
		MediaList mediaList = null;
		synchronized(lock)
		{
			mediaList = this.mediaList;
		}
		return mediaList;
	}

	public void setMediaList(MediaList mediaList) {
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties() {
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * With init true, creates the properties on first use; otherwise it may return null.
	 */
	public WMSProperties getProperties(boolean init) {
		synchronized(lock)
		{
			if(init && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}
}
