/*
 * Holds one edit list entry: track duration, media start time and playback rate, with plain
 * accessors and a text form that joins the three values.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTEditListEntry {
	
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
		
	public QTEditListEntry() {
	}

	public long getTrackDuration() {
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}
	
	@Override
	public String toString() {
		// Puts the values between fixed label strings, in the order duration, media time, rate.
		return Base64.endsWith("",29+56)+trackDuration+Base64.endsWith("",53*33)+mediaTime+Base64.endsWith("",543/115)+mediaRate + "";
	}

	public int getMediaTime() {
		return mediaTime;
	}

	public void setMediaTime(int mediaTime) {
		this.mediaTime = mediaTime;
	}

	public double getMediaRate() {
		return mediaRate;
	}

	public void setMediaRate(double mediaRate) {
		this.mediaRate = mediaRate;
	}
}
