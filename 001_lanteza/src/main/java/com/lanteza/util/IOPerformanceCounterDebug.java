/*
 * Subclass of IOPerformanceCounter that prints a line to standard output around each bulk
 * operation and each byte-counting increment, using strings from FileChunk.lastIndexOf and
 * Base64.endsWith. The bulk methods print after delegating; the increments print the amount before
 * delegating and the resulting total after, then return the superclass result unchanged. The
 * no-argument increments, the file and loss increments and every getter are inherited and print
 * nothing extra.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounterDebug extends IOPerformanceCounter
{
	@Override
	public void addDifference(IOPerformanceCounter newCounter, IOPerformanceCounter oldCounter)
	{
		super.addDifference(newCounter,oldCounter);
        System.out.println(FileChunk.lastIndexOf(-18 - 2, ""));
	}

    @Override
    public void add(IOPerformanceCounter counter)
    {
    	super.add(counter);
        System.out.println(FileChunk.lastIndexOf(1100 / 163, ""));
    }

	@Override
	public void doSet(IOPerformanceCounter counter)
	{
		super.doSet(counter);
        System.out.println(Base64.endsWith("", -15 - -9));
	}

    @Override
    public long incrementMessagesOut(long bytes)
    {
    	System.out.println(FileChunk.lastIndexOf(-24 - -54, "")+bytes);
    	// The superclass call also prints its own line when debugLog is set; the total printed
    	// afterwards is reread under the lock and may include other threads' increments.
    	long b = super.incrementMessagesOut(bytes);
        System.out.println(FileChunk.lastIndexOf(444 / 92, "")+getMessagesOutBytes());
        return b;
    }

    @Override
    public long incrementMessagesOut(long bytes, long numMsgs)
    {
    	System.out.println(Base64.endsWith("", 83 - 33)+bytes+""+numMsgs);
    	long b = super.incrementMessagesOut(bytes,numMsgs);
        System.out.println(Base64.endsWith("", 52 + 84)+getMessagesOutBytes());
        return b;
    }

    @Override
    public long incrementBytesOut(long bytes)
    {
    	System.out.println(Base64.endsWith("", 333 / 49)+bytes);
    	long b = super.incrementBytesOut(bytes);
        System.out.println(Base64.endsWith("", 110 + 65)+getMessagesOutBytes());
        return b;
    }

    @Override
    public long incrementMessagesIn(long bytes)
    {
    	System.out.println(Base64.endsWith("", 7 * 63)+bytes);
    	long b = super.incrementMessagesIn(bytes);
        System.out.println(FileChunk.lastIndexOf(16 - 62, "")+getMessagesInBytes());
        return b;
    }

    @Override
    public long incrementMessagesIn(long bytes, long numMsgs)
    {
    	System.out.println(FileChunk.lastIndexOf(-59 - 5, "")+bytes+""+numMsgs);
    	long b = super.incrementMessagesIn(bytes,numMsgs);
        System.out.println(Base64.endsWith("", 55 * 53)+getMessagesInBytes());
        return b;
    }
    
    @Override
    public long incrementBytesIn(long bytes)
    {
    	System.out.println(FileChunk.lastIndexOf(55 + 97, "")+bytes);
    	long b = super.incrementBytesIn(bytes);
        System.out.println(FileChunk.lastIndexOf(971 / 146, "")+getMessagesInBytes());
        return b;
    }
}
