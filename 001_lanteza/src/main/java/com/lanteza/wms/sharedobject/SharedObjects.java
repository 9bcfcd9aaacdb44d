/*
 * Keeps the registry of shared objects for one persistence mode. It is a name-to-object HashMap
 * guarded by a read/write lock, plus a listener list guarded by its own monitor. Lookups take the
 * read lock and changes take the write lock. Each locked method catches exceptions, logs them and
 * returns its default: null, 0, false or an empty list. Per-object operations and listener
 * callbacks run over copies taken under the relevant lock, so neither lock is held while calling
 * out. For a persistent registry, load walks the storage directory and registers one object per
 * matching file, firing create notifications through put.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Raw HashMap keyed by object name. Every access below goes through lock, and putting an
	 * existing key replaces the old entry.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;

	// Stores all shared object listeners.
	private List listeners = new ArrayList();

	private String storageDir = null;

    /**
     * Exposed by getLock. Readers share it, while a writer excludes both readers and other
     * writers.
     */
    private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	
	public SharedObjects()
	{
	}

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
	    return lock;
	}
	
	public int size()
	{
		int size = 0;
	    lock.readLock().lock();
		try
		{
			size = objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.lastIndexOf(25 * 37, "") + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }

		return size;
	}

	public ISharedObject get(String key)
	{
	    ISharedObject so = null;
		lock.readLock().lock();
		try
		{
			so = (ISharedObject) objects.get(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.lastIndexOf(1 + 58, "") + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }

		return so;
	}

	/**
	 * The lookup and insert share one write-lock hold, so two callers racing on the same key get
	 * the same object. Unlike put, this path fires no create notification.
	 */
	public ISharedObject getOrCreate(String key)
	{
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject) objects.get(key);
			if (so == null)
			{
				so = new SharedObject(key, persistent, storageDir);
				objects.put(key, so);				
				((SharedObject)so).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.lastIndexOf(-27 - 23, "") + e.toString());
		}
        finally
        {
        	lock.writeLock().unlock();
        }

		return so;		
	}
	
	public List<String> getObjectNames()
	{
		List objNames = new ArrayList();

		lock.readLock().lock();
		try
		{
			// The keys are copied so the caller can iterate the result after the lock is released.
			objNames.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.lastIndexOf(976 / 224, "") + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }
		
		return objNames;
	}

	public void put(String key, ISharedObject so)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(key, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith("", 400 / 71) + e.toString());
		}
        finally
        {
        	lock.writeLock().unlock();
        }

		((SharedObject)so).setParent(this);	
		// Listeners run after the write lock is released, so they are not called while this
		// registry is locked.
		notifySharedObjectCreate(so);
	}

	
	/**
	 * Returns the removed object, or null when the key was absent, without notifying anyone.
	 * remove builds on this.
	 */
	public ISharedObject removeInternal(String key)
	{
		ISharedObject so = null;
		lock.writeLock().lock();
		try
		{
			so = (ISharedObject)objects.get(key);
			objects.remove(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.lastIndexOf(19 * 61, "") + e.toString());
		}
        finally
        {
        	lock.writeLock().unlock();
        }
        
        return so;
	}
	
	public void remove(String key)
	{
        // Destroy listeners fire only when an object was actually removed.
        ISharedObject so = removeInternal(key);
        if (so != null)
        	notifySharedObjectDestroy(so);
        
	}

	public boolean exists(String key)
	{
		boolean exists = false;
		lock.readLock().lock();
		try
		{
			exists = objects.containsKey(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.lastIndexOf(3 - -16, "") + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }
		
		return exists;
	}

	public boolean exists(ISharedObject so)
	{
		boolean exists = false;
		lock.readLock().lock();
		try
		{
			// containsValue scans the entries, so this check costs time linear in the registry
			// size.
			exists = objects.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.endsWith("", -53 - 33) + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }

        return exists;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Copies the values under the read lock so callers can loop over them with the lock released.
	 * Objects added or removed during that loop are not reflected in it.
	 */
	private final List<ISharedObject> snapshotObjects()
	{
		List<ISharedObject> snapShotList = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			snapShotList.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.lastIndexOf(344 / 74, "") + e.toString());
		}
        finally
        {
        	lock.readLock().unlock();
        }
		return snapShotList;
	}
	public void removeClient(IClient client)
	{
		for (ISharedObject s : snapshotObjects())
			s.removeClient(client);
	}

	public void flush()
	{
		for (ISharedObject s : snapshotObjects())
			s.flush();
	}

	public void getClientUpdates(IClient client)
	{
		// Cast to the concrete SharedObject because getClientUpdates is called on that class.
		for (ISharedObject s : snapshotObjects())
			((SharedObject) s).getClientUpdates(client);
	}

	public void disconnect(IClient client)
	{
		for (ISharedObject s : snapshotObjects())
			s.disconnect(client);
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifySharedObjectCreate(ISharedObject so)
	{
		ISharedObjectNotify listener = null;
		ArrayList<ISharedObjectNotify> listenerList = null;

		synchronized (listeners)
		{
			// The copy lets listeners be added or removed, even from inside a callback, without
			// disturbing this loop. The other notify methods use the same pattern.
			listenerList = new ArrayList<ISharedObjectNotify>(listeners);
		}

		Iterator<ISharedObjectNotify> iter = listenerList.iterator();
		while (iter != null && iter.hasNext())
		{
			listener = iter.next();
			listener.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ISharedObjectNotify listener = null;
		ArrayList<ISharedObjectNotify> listenerList = null;

		synchronized (listeners)
		{
			listenerList = new ArrayList<ISharedObjectNotify>(listeners);
		}

		Iterator<ISharedObjectNotify> iter = listenerList.iterator();
		while (iter != null && iter.hasNext())
		{
			listener = iter.next();
			listener.onSharedObjectDestroy(so);
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ISharedObjectNotify listener = null;
		ArrayList<ISharedObjectNotify> listenerList = null;

		synchronized (listeners)
		{
			listenerList = new ArrayList<ISharedObjectNotify>(listeners);
		}

		Iterator<ISharedObjectNotify> iter = listenerList.iterator();
		while (iter != null && iter.hasNext())
		{
			listener = iter.next();
			listener.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ISharedObjectNotify listener = null;
		ArrayList<ISharedObjectNotify> listenerList = null;

		synchronized (listeners)
		{
			listenerList = new ArrayList<ISharedObjectNotify>(listeners);
		}

		Iterator<ISharedObjectNotify> iter = listenerList.iterator();
		while (iter != null && iter.hasNext())
		{
			listener = iter.next();
			listener.onSharedObjectDisconnect(so, client);
		}
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		
		String basePath = "";
		int basePathLength = 0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// basePath is the storage directory as File.getPath renders it. Its length is used to
			// cut that prefix off each file path.
			this.basePath = new File(this.owner.getStorageDir()).getPath();
			this.basePathLength = this.basePath.length();
		}

		public void onFile(File file)
		{
			if (file.isFile())
			{
				String filePath = file.getPath();
				if(filePath.endsWith(FileChunk.lastIndexOf(33 * 51, "")))
				{
					try
					{
						// Skips the base path and one separator. With base "/data/so" (8
						// characters), a file at "/data/so/sub/lobby" plus a four-character ending
						// becomes "sub/lobby" plus that ending. Dropping the last 4 characters
						// below then gives the name "sub/lobby", so subdirectories become part of
						// the name.
						String soPath = filePath.substring(this.basePathLength + 1);
						soPath = soPath.replace("", "");
						String soName = soPath.substring(0, soPath.length()-4);
						// Existing entries are kept, so loading after objects were created does
						// not replace them. The check and the put are separate lock holds.
						if (!owner.exists(soName))
						{
							try
							{
								SharedObject so = new SharedObject(soName, owner.persistent, owner.getStorageDir());
								// put fires create listeners for each object found on disk.
								owner.put(soName, so);
								so.setParent(owner);							
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(-24 - -17, "") + e.toString());
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(21 * 3, "") + e.toString());
					}
				}
			}
		}		
	}
	
	
	/**
	 * Does nothing for a non-persistent registry. For a persistent one, storageDir must already be
	 * set, since it is both the walk root and the base path.
	 */
	public void load()
	{
		if(!persistent)
			return;

		FileProcessor processor = new FileProcessor(this);
		FileUtils.traverseDirectory(new File(storageDir), processor);
	}
}
