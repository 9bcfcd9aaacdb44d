package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The read/write lock type the server hands out for its maps of applications, clients, streams and shared objects.
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
