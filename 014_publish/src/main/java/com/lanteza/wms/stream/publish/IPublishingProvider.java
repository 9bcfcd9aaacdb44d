/*
 * The contract Stream uses to drive one playlist item: repeated play calls, an optional seek and
 * duration in milliseconds, then close.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int seekPrecision);
	public void close();
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
}
