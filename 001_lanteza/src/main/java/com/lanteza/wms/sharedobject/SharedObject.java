/*
 * Holds a named, versioned set of slots that many clients share, and turns changes to them into
 * binary messages queued on each client's response list. Each slot set or delete raises the object
 * version and stamps the slot with it. A deleted slot stays in the map with operation 10 and no
 * data until purge drops it, so getClientUpdates can send each client only what changed since the
 * version it last saw, or a reset after clear. Slot data, name, version and persistence sit behind
 * rwLock, while the client map and refCount sit behind activeLock, which setParent can swap for
 * the parent's lock. addClient and acquire raise refCount and removeClient and release lower it;
 * at zero a persistent object is flushed to a file that load parses as XML at construction.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public static final int	READACCESS	= 0;
	public static final int	WRITEACCESS	= 1;

	/**
	 * Maps slot name to ISharedObjectSlot. It holds live slots (operation 3, stamped by
	 * setSlotValue) and deleted ones (operation 10, stamped by deleteSlot and clear) until purge
	 * removes them.
	 */
	private Map		slots				= new HashMap();
	/**
	 * Raised by one for each slot set or delete and once more by clear, and copied into each
	 * changed slot as its soVersion.
	 */
	private int		version				= 0;
	private boolean	persistent			= false;
	private String	name;
	private List	slotListeners		= new ArrayList();
	/**
	 * Object versions at which clear ran, oldest first; getClientUpdates reads only the last entry
	 * to decide whether a client must be reset.
	 */
	private List	versionHistory		= new ArrayList();
	private String  storageDir          = null;
	/**
	 * Guards slots, version, name, persistence and storageDir; it is also the lock that lock() and
	 * unlock() expose.
	 */
	private WMSReadWriteLock rwLock     = new WMSReentrantReadWriteLock();
	private ISharedObjects parent       = null;
	/**
	 * Maps client id, boxed as Integer, to SharedObjectClient, guarded by activeLock.
	 */
	private Map     clients             = new HashMap();
	/**
	 * Raised by addClient and acquire, lowered by removeClient and release; reaching zero flushes
	 * a persistent object and detaches it from its parent.
	 */
	private int     refCount            = 0;
	
	/**
	 * Lock for clients and refCount: rwLock until setParent hands in the parent's lock, so every
	 * object under one parent shares one membership lock.
	 */
	private WMSReadWriteLock activeLock = null;

	public SharedObject(String name)
	{
		init(name, false, null);
		// Set after init so that a standalone object guards its clients with the same lock as its
		// data.
		activeLock = rwLock;
	}

	public SharedObject(String name, boolean persistent, String storageDir)
	{
		init(name, persistent, storageDir);
		activeLock = rwLock;
	}

	/**
	 * Runs load while holding the write lock, so a persistent object's stored name, version and
	 * slots are in place before the constructor returns; a load failure is logged and the object
	 * stays empty.
	 */
	private final void init(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if (this.persistent)
				load();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(5 * 43, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
		
	/**
	 * Counts only live slots; deleted slots still in the map are skipped, so this can be smaller
	 * than the map's own size.
	 */
	public int size()
	{
		int size = 0;
		rwLock.readLock().lock();
		try
		{
			Set ks = slots.keySet();
			Iterator iterator = ks.iterator();
			while (iterator.hasNext())
			{
				String key = (String) iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getLastOperation() == 3)
					size++;
		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(46 - 17, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Drops deleted slots whose soVersion is below the given version and returns how many went.
	 * Keys are collected first and removed in a second pass, because removing from the HashMap
	 * while its key iterator runs would throw ConcurrentModificationException. Example: tombstones
	 * at versions 4 and 9 with purge(8) remove only the first and return 1. Live slots are never
	 * removed.
	 */
	public int purge(int version)
	{
		int numPurged = 0;
		rwLock.writeLock().lock();
		
		try
		{
			List s = new ArrayList();
			Set ks = slots.keySet();
			Iterator iterator = ks.iterator();
			while (iterator.hasNext())
			{
				String key = (String) iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getSoVersion() < version && slot.getLastOperation() == 10)
					s.add(key);
			}
			if (s.size() > 0)
			{
				iterator = s.iterator();
				while (iterator.hasNext())
				{
					String key = (String) iterator.next();
					slots.remove(key);
					numPurged++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 1344 / 254) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}	
		return numPurged;
	}

	/**
	 * Turns every live slot into a deleted one, each with its own version, then raises the version
	 * once more and records it in versionHistory. Example: at version 10 with two live slots, they
	 * get soVersion 11 and 12 and version ends at 13, which is appended; a client at 10 then gets
	 * a reset record and no slot records, since no slot is newer than 13.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			Set ks = slots.keySet();
			Iterator iterator = ks.iterator();
			while (iterator.hasNext())
			{
				String key = (String) iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[]) null);
					notifySlotDelete(slot);
				}
			}
			// This step gives the clear its own version above every slot it touched, so clients
			// catching up after it skip those tombstones and just reset.
			version++;
			versionHistory.add(new Integer(version));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 25 - 20) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list holding the live slot objects themselves, not copies of them.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List list = new ArrayList();
		rwLock.readLock().lock();
		try
		{
			Set ks = slots.keySet();
			Iterator iterator = ks.iterator();
			while (iterator.hasNext())
			{
				String key = (String) iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getLastOperation() == 3)
					list.add(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(73 + 33, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}	
		return list;
	}

	/**
	 * Names of live slots only, in HashMap iteration order.
	 */
	public List<String> getSlotNames()
	{
		List list = new ArrayList();
		rwLock.readLock().lock();
		
		try
		{
			Set ks = slots.keySet();
			Iterator iterator = ks.iterator();
			while (iterator.hasNext())
			{
				String key = (String) iterator.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
				if (slot.getLastOperation() == 3)
					list.add(key);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 701 / 127) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Returns the slot even when it is deleted, unlike containsSlot, so callers must check its
	 * last operation; null only when the name was never set or has been purged.
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot slot = null;
		rwLock.readLock().lock();

		try
		{
			slot = (ISharedObjectSlot) slots.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 13 * 7) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return slot;
	}
	/**
	 * Stores the slot as given without touching version, operation or listeners; setSlotValue uses
	 * it to insert a new slot before stamping it.
	 */
	public void putSlot(String name, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock();
		try
		{
			slots.put(name, slot);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(-36 - 29, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}	
	}

	/**
	 * Returns a snapshot list, so callers can iterate it while clients join or leave.
	 */
	public List<SharedObjectClient> getClients()
	{
		List clients = new ArrayList();

		// The lock is copied to a local so the same lock is unlocked even if setParent swaps
		// activeLock in between; the other client methods do the same.
		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();

		try
		{
			clients.addAll(this.clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(17 * 51, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return clients;
	}

	public boolean isClient(IClient client)
	{
		boolean yesno = false;

		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();
		try
		{
			yesno = clients.containsKey(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 59 - 46) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return yesno;
	}

	/**
	 * Adds the client once per client id; a repeat call for the same id changes nothing and sends
	 * no notices. Each successful add raises refCount.
	 */
	public void addClient(IClient client)
	{
		boolean added = false;

		WMSReadWriteLock lock = activeLock;

		lock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (!clients.containsKey(key))
			{
				clients.put(key, new SharedObjectClient(client));
				refCount++;
				added = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(951 / 218, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		// Registration with the client and the parent's notice run after the lock is released, so
		// those callbacks never run while activeLock is held.
		if (added)
			((Client)client).registerSharedObject(this);
		if(added && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, client);
	}

	/**
	 * Removes the client by id and lowers refCount; an unknown client is ignored. When the count
	 * reaches zero, a persistent object is flushed and the parent drops it by name, both still
	 * under the lock.
	 */
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean notifyDestroy = false;

		WMSReadWriteLock lock = activeLock;

		lock.writeLock().lock();
		try
		{
			Integer key = new Integer(client.getClientId());
			if (clients.containsKey(key))
			{
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				removed = true;
				if (refCount == 0 && persistent)
					flush();
				if (refCount == 0)
				{
					notifyDestroy = true;
					if (parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 9 + 120) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		// These callbacks follow the lock release in a fixed order: the client forgets the object,
		// then the parent hears of the disconnect, then of the destroy.
		if (removed)
			((Client)client).unregisterSharedObject(this);
		if(removed && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
		if (notifyDestroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Holds a reference without adding a client. It must be paired with release, or the count
	 * never returns to zero and the object is never flushed or removed from its parent.
	 */
	public void acquire()
	{
		WMSReadWriteLock lock = activeLock;

		lock.writeLock().lock();
		try
		{
			refCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 13 * 43) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Handles zero the same way as removeClient, with the destroy notice sent only after the lock
	 * is released.
	 */
	public void release()
	{
		boolean notifyDestroy = false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();

		try
		{
			refCount--;
			if (refCount == 0 && persistent)
				flush();
			if (refCount == 0)
			{
				notifyDestroy = true;
				if (parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", -3 - 24) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (notifyDestroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}

	public int getRefCount()
	{
		int val = 0;

		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();
		try
		{
			val = refCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(25 * 21, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return val;
	}
	
	public boolean isPersistent()
	{
		boolean yesno = false;

		rwLock.readLock().lock();
		try
		{
			yesno = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(-28 - -11, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return yesno;
	}
	
	/**
	 * Only the flag changes; nothing is written or loaded here, so the change takes effect at the
	 * next flush.
	 */
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(248 / 52, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	public int getVersion()
	{
		int val = 0;
		rwLock.readLock().lock();
		
		try
		{
			val = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 53 * 13) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return val;
	}
	
	/**
	 * Replaces the version without touching slots or versionHistory; load uses it to restore the
	 * stored version.
	 */
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(19 - -23, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Deletes on behalf of the server, recorded with client id 0.
	 */
	public void deleteSlot(String name)
	{
		deleteSlot(null, name);
	}

	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}

	/**
	 * True only for a live slot; a deleted slot still held in the map yields false.
	 */
	public boolean containsSlot(String name)
	{
		boolean yesno = false;
		rwLock.readLock().lock();
		
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
			if (slot != null && slot.getLastOperation() == 3)
				yesno = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", -51 - -63) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return yesno;
	}

	/**
	 * Keeps the slot in the map as a tombstone with operation 10, null data and a new soVersion,
	 * so clients behind this version get a delete record in getClientUpdates. A missing name does
	 * nothing and leaves the version unchanged.
	 */
	public void deleteSlot(IClient client, String name)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[]) null);
				notifySlotDelete(slot);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(696 / 161, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns null both for an unknown name and for a deleted slot, whose data was set to null.
	 */
	public AMFData getProperty(String name)
	{
		AMFData slotValue = null;
		
			rwLock.readLock().lock();
			
			try
			{
				ISharedObjectSlot slot = getSlot(name);
				if (slot != null)
					slotValue = slot.getData();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(-58 - 36, "") + e.toString());
			}
			finally
			{
				rwLock.readLock().unlock();
			}

		return slotValue;
	}

	/**
	 * Each typed overload wraps the value in an AMFDataItem and stores it as a server-side set
	 * with client id 0.
	 */
	public void setProperty(String name, boolean slotValue)
	{
		setProperty(name, new AMFDataItem(slotValue));
	}

	public void setProperty(String name, Date slotValue)
	{
		setProperty(name, new AMFDataItem(slotValue));
	}

	public void setProperty(String name, double slotValue)
	{
		setProperty(name, new AMFDataItem(slotValue));
	}

	public void setProperty(String name, long slotValue)
	{
		setProperty(name, new AMFDataItem(slotValue));
	}

	public void setProperty(String name, int slotValue)
	{
		setProperty(name, new AMFDataItem(slotValue));
	}

	public void setProperty(String name, String slotValue)
	{
		setProperty(name, new AMFDataItem(slotValue));
	}

	public void setProperty(String name, AMFData slotValue)
	{
		setSlotValue(null, name, slotValue);
	}

	public void setSlotValue(IClient client, String slot, AMFData slotValue)
	{
		setSlotValue(client, slot, null, slotValue, null);
	}

	public void setSlotValue(IClient client, String slot, byte[] slotBytes)
	{
		setSlotValue(client, slot, slotBytes, null, null);
	}

	public void setSlotValue(IClient client, String slot, byte[] slotBytes, AMFDataContextDeserialize dc)
	{
		setSlotValue(client, slot, slotBytes, null, dc);
	}

	public void setSlotValue(IClient client, String slot, byte[] slotBytes, AMFData slotValue)
	{
		setSlotValue(client, slot, slotBytes, slotValue, null);
	}

	/**
	 * Every overload ends here. It creates the slot when missing, raises the object version and
	 * stamps the slot with it, with operation 3 and the caller's client id (0 when none). Raw
	 * bytes win over slotValue when both are given and are decoded with dc. Listeners are notified
	 * while the write lock is still held. Example: at version 4, setting a new slot leaves version
	 * 5 and the slot at soVersion 5.
	 */
	public void setSlotValue(IClient client, String slot, byte[] slotBytes, AMFData slotValue, AMFDataContextDeserialize dc)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slotObj = getSlot(slot);
			if (slotObj == null)
			{
				slotObj = new SharedObjectSlot(slot);
				putSlot(slot, slotObj);
			}
	
			if (slotObj != null)
			{
				version++;
				slotObj.setLastOperation(3);
				slotObj.setLastClientId(client != null ? client.getClientId() : 0);
				slotObj.incSlotVersion();
				slotObj.setSoVersion(version);
				if (slotBytes != null)
					slotObj.setData(slotBytes, dc);
				else
					slotObj.setData(slotValue);
				notifySlotSetValue(slotObj);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(40 - 8, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Queues an error message for one client without reading object state, which is why it is
	 * static and takes no lock. The layout is a leading 0 byte when the client's object encoding
	 * is above 0, the name, version 0, a mode field, a zero int, then one type 7 record holding
	 * the message and level strings. Mode adds 20 for persistent and 2 for allowed, so both
	 * together give 22.
	 */
	public static void writeError(IClient client, String name, boolean allowed, String errMsg, boolean persistent)
	{
		ByteArrayOutputStream	outBuffer	= new ByteArrayOutputStream();
		DataOutputStream		dos			= new DataOutputStream(outBuffer);
		String					level		= FileChunk.lastIndexOf(997 / 173, "");
		int						objectEncoding = client.getObjectEncoding();
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(0); // the server version
			int mode = 0;
			if (persistent)
				mode = mode + 20;
			if (allowed)
				mode = mode + 2;
			dos.writeInt(mode);
			dos.writeInt(0);

			// Each writeUTF string carries a two-byte length prefix, hence the two added 2s; for
			// ASCII text the character counts match the written bytes. A 4-character level with a
			// 10-character message gives 18.
			int size = 2 + level.length() + 2 + errMsg.length();
			dos.writeByte(7);
			dos.writeInt(size);
			dos.writeUTF(errMsg);
			dos.writeUTF(level);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.lastIndexOf(196 / 48, "") + errMsg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 296 / 87) + e.toString());
		}

		byte[] msgBytes = outBuffer.toByteArray();
		ResponseFunction responseFunction = new ResponseFunction(client);
		responseFunction.createSOMessage(msgBytes, objectEncoding);
		((Client)client).getRespFunctions().add(responseFunction);
	}

	/**
	 * Like writeError, but with the object's current version and its persistence flag (2 or 0)
	 * read under the read lock, and a type 9 record naming the slot placed before the type 7 error
	 * record.
	 */
	public void writeSetValueError(IClient client, String name, boolean persistent, String slot, String msg)
	{
		ByteArrayOutputStream	outBuffer	= new ByteArrayOutputStream();
		DataOutputStream		dos			= new DataOutputStream(outBuffer);
		String					level		= Base64.endsWith("", 28 - -36);
		int						objectEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(version);
			if (this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			dos.writeInt(0);

			int size = 2 + name.length();
			dos.writeByte(9);
			dos.writeInt(size);
			dos.writeUTF(slot);

			size = 2 + level.length() + 2 + msg.length();
			dos.writeByte(7);
			dos.writeInt(size);

			dos.writeUTF(msg);
			dos.writeUTF(level);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.lastIndexOf(47 * 17, "") + msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(846 / 218, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte[] msgBytes = outBuffer.toByteArray();
		ResponseFunction responseFunction = new ResponseFunction(client);
		responseFunction.createSOMessage(msgBytes, objectEncoding);
		((Client)client).getRespFunctions().add(responseFunction);
	}

	/**
	 * Error reply for a refused delete. When the slot still exists, a type 4 record carries its
	 * name and current value, serialized at the client's encoding, ahead of the type 7 error
	 * record. When the slot is missing, only the error record follows the header.
	 */
	public void writeDeleteError(IClient client, String name, boolean persistent, String slot, String msg)
	{
		ByteArrayOutputStream	outBuffer	= new ByteArrayOutputStream();
		DataOutputStream		dos			= new DataOutputStream(outBuffer);
		String					level		= Base64.endsWith("", 51 * 49);
		int						objectEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
			
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(version);
			if (this.persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			dos.writeInt(0);

			int size = 0;

			ISharedObjectSlot sl = (ISharedObjectSlot) slots.get(slot);
			if (sl != null)
			{
				byte[] payloadBytes = null;
				AMFData so = sl.getData();
				if (so != null)
					payloadBytes = serializeData(so, objectEncoding);

				size = size + 2 + name.length();
				if (payloadBytes != null)
					size = size + payloadBytes.length;

				dos.writeByte(4);
				dos.writeInt(size);
				dos.writeUTF(slot);
				if (payloadBytes != null)
					dos.write(payloadBytes);
			}

			size = 2 + level.length() + 2 + msg.length();
			dos.writeByte(7);
			dos.writeInt(size);

			dos.writeUTF(msg);
			dos.writeUTF(level);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.lastIndexOf(-19 - 7, "") + msg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 57 * 61) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		
		byte[] msgBytes = outBuffer.toByteArray();
		ResponseFunction responseFunction = new ResponseFunction(client);
		responseFunction.createSOMessage(msgBytes, objectEncoding);
		((Client)client).getRespFunctions().add(responseFunction);
	}

	/**
	 * Builds one message holding everything this client has not yet seen and queues it on the
	 * client. Nothing is sent when getAccess denies read access or the client's stored version
	 * already equals the object version. A client never added through addClient has no
	 * SharedObjectClient, so reading its version throws; the error is logged and nothing is
	 * queued.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean firstUpdate = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream outBuffer = null;
		int objectEncoding = client.getObjectEncoding();
		// One serialization context is shared by every slot payload in this message.
		AMFDataContextSerialize cs = AMFData.createContextSerialize(0);
		cs.setTargetEncoding(objectEncoding);
		WMSReadWriteLock lock = activeLock;
		
		lock.readLock().lock();
		try
		{
			soClient = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 1664 / 240) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}	

		// The client record is read under activeLock, which is released before slot data is read
		// under rwLock, so this method never holds both locks at once.
		rwLock.readLock().lock();

		try
		{
			if (getAccess(client, name)[0])
			{
				if (version != soClient.getVersion())
				{
					int cver = soClient.getVersion();
					int clientId = client.getClientId();

					// endVersion is the version of the latest clear, or -1 if clear never ran.
					int endVersion = -1;
					int size = versionHistory.size();
					if (size > 0)
						endVersion = ((Integer) versionHistory.get(size - 1)).intValue();

					// a client without a version gets the full state
					boolean isNewClient = (cver == -1);
					boolean needReset = false;

					// A clear after the client's version voids everything older, so the client is
					// reset and only slots stamped after the clear are sent. Example: a client at
					// 5, a clear at 7 and an object at 9 give cver 7, a type 8 record, then slots
					// with soVersion 8 or 9.
					if (!isNewClient && endVersion > cver)
					{
						cver = endVersion;
						needReset = true;
					}

					outBuffer = new ByteArrayOutputStream();

					DataOutputStream dos = new DataOutputStream(outBuffer);
					if (!firstUpdate)
					{
						if (objectEncoding > 0)
							dos.write(0);
						dos.writeUTF(name);
						dos.writeInt(version);
						// A first-time client gets flags 32 (34 when persistent), a type 11 record
						// of size 0 and, for a non-persistent object, a type 8 record; a returning
						// client gets flags 2 or 0.
						if (isNewClient)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.lastIndexOf(94 + 54, ""));

							int acc = 32;
							if (persistent)
								acc += 2;
							dos.writeInt(acc);
							dos.writeInt(0);
							dos.writeByte(11);
							dos.writeInt(0);
							if (!persistent)
							{
								dos.writeByte(8);
								dos.writeInt(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.lastIndexOf(-44 - 19, ""));
							if (persistent)
								dos.writeInt(2);
							else
								dos.writeInt(0);
							dos.writeInt(0);
						}
						firstUpdate = true;
					}
					if (needReset)
					{
						dos.writeByte(8);
						dos.writeInt(0);
					}
					Set ks = slots.keySet();
					Iterator iterator = ks.iterator();
					while (iterator.hasNext())
					{
						String key = (String) iterator.next();
						ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
						// Only slots changed after cver go out. Type 4 carries the value; a live
						// slot last set by this same client goes out as type 5 and a deleted slot
						// as type 9, both holding only the name.
						if (slot.getSoVersion() > cver)
						{
							int messageType = 4;
							switch (slot.getLastOperation())
							{
								case 3:
									if (slot.getLastClientId() == clientId)
										messageType = 5;
									break;
								case 10:
									messageType = 9;
									break;
							}
							// Size is the two-byte UTF length prefix plus the key characters, plus
							// the payload bytes for type 4; key "score" with a 9-byte payload
							// gives 2 + 5 + 9 = 16.
							int messageSize = 2 + key.length();

							byte[] payloadBinaryData = null;
							if (messageType == 4)
							{
								AMFData so = slot.getData();
								if (so != null)
									payloadBinaryData = serializeData(so, objectEncoding, cs);
								if (payloadBinaryData != null)
									messageSize = messageSize + payloadBinaryData.length;
							}

							// A first-time client holds nothing to delete, so deleted slots are
							// left out of its message.
							if (!isNewClient || (messageType != 9))
							{
								dos.writeByte(messageType);
								dos.writeInt(messageSize);
								dos.writeUTF(key);
								if (payloadBinaryData != null)
									dos.write(payloadBinaryData);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(-17 - -11, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}	

		// The client's version is set to the object version after its message is built, so the
		// next call sends only later changes.
		if (outBuffer != null && firstUpdate)
		{
			if (soClient != null)
			{	
				rwLock.writeLock().lock();
				try
				{
					soClient.setVersion(version);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 3 * 63) + e.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}
			byte[] msgBytes = outBuffer.toByteArray();
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createSOMessage(msgBytes, objectEncoding);
			((Client)client).getRespFunctions().add(responseFunction);
		}
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public String getName()
	{
		String strName = null;
		rwLock.readLock().lock();
		try
		{
			strName = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(-60 - 43, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return strName;
	}
	
	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 58 + 116) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}	
	}
	
	public void send(String handler, Object... args)
	{
		sendInternal(handler, AMFUtils.convertParams(args));
	}

	public void send(String handler)
	{
		sendToClients(handler, null, 0);
	}

	private final void sendToClients(String handler, byte[] inboundBuffer, int objectEncoding)
	{
		sendToClients(handler, inboundBuffer, objectEncoding, null);
	}

	/**
	 * Builds one message that calls handler and queues the same bytes on every client. Its type 6
	 * record has size 3 + handler length + argument bytes: one byte for the marker 2 written
	 * before the handler, plus the handler's two-byte length prefix. Example: handler "ping" with
	 * 12 argument bytes gives 3 + 4 + 12 = 19.
	 */
	private final void sendToClients(String handler, byte[] inboundBuffer, int objectEncoding, AMFDataContextDeserialize cs)
	{
		int bufferSize = 64 + handler.length();
		int bytesLength = (inboundBuffer == null) ? 0 : inboundBuffer.length;
		bufferSize = bufferSize + bytesLength;

		ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
		DataOutputStream dos = new DataOutputStream(baos);

		// Clients are copied under the lock and messages queued after it is released, so queuing
		// does not hold activeLock.
		List clientsRef = new ArrayList();
		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();
		try
		{
			clientsRef.addAll(this.clients.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 53 - -60) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}	

		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(version);
			if (persistent)
				dos.writeInt(2);
			else
				dos.writeInt(0);
			dos.writeInt(0);
			dos.writeByte(6);
			dos.writeInt(3 + handler.length() + (inboundBuffer == null ? 0 : inboundBuffer.length));
			dos.writeByte(2);
			dos.writeUTF(handler);
			if (inboundBuffer != null)
				dos.write(inboundBuffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(47 + 119, "") + e.toString());
		}

		if (clientsRef != null)
		{
			byte[] buffer = baos.toByteArray();
			Iterator itr = clientsRef.iterator();
			while (itr.hasNext())
			{
				SharedObjectClient soClient = (SharedObjectClient) itr.next();
				ResponseFunction responseFunction = new ResponseFunction(soClient.getClient());
				responseFunction.createSOMessage(buffer, objectEncoding);
				soClient.getClient().getRespFunctions().add(responseFunction);
			}
		}
	}

	/**
	 * Lowest object encoding among current clients, so one payload suits all of them. -1 marks
	 * that no client has been seen yet and becomes 0 when there are none. Example: encodings 3, 0
	 * and 3 give 0.
	 */
	private final int getMinObjectEncoding()
	{
		int objectEncoding = -1;
		Iterator iterator = getClients().iterator();
		while (iterator.hasNext())
		{
			SharedObjectClient soClient = (SharedObjectClient) iterator.next();
			int clientObjEnc = soClient.getClient().getObjectEncoding();
			if (objectEncoding == -1)
				objectEncoding = clientObjEnc;
			else if (clientObjEnc < objectEncoding)
				objectEncoding = clientObjEnc;
		}
		if (objectEncoding == -1)
			objectEncoding = 0;
		return objectEncoding;
	}

	private final byte[] serializeData(AMFData soData, int objectEncoding)
	{
		return serializeData(soData, objectEncoding, null);
	}

	/**
	 * Serializes one value, creating a context at the given encoding when none is passed. When the
	 * target encoding is above 0 and triggerAMF3Switch accepts the value, an AMF3 marker byte is
	 * written and the context switches to encoding 3. It is reset to 0 afterwards, so the next
	 * value sharing the context starts again. Returns null if serialization throws.
	 */
	private final byte[] serializeData(AMFData soData, int objectEncoding, AMFDataContextSerialize cs)
	{
		byte[] payloadBytes = null;

		try
		{
			if (cs == null)
			{
				cs = AMFData.createContextSerialize(0);
				cs.setTargetEncoding(objectEncoding);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			if (cs.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(soData))
			{
				dos.write(AMFData.DATA_TYPE_AMF3);
				cs.setObjectEncoding(3);
			}
			soData.serialize(dos, cs);
			cs.setObjectEncoding(0);
			payloadBytes = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(87 + 29, "") + e.toString());
		}
		return payloadBytes;
	}

	/**
	 * Wraps the parameters in an AMFDataList, serializes them once at the lowest client encoding
	 * and sends the bytes to every client; a null array sends an empty list.
	 */
	public void sendInternal(String handler, AMFData[] params)
	{
		AMFDataList bList = new AMFDataList();
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				bList.add(params[i]);
		}

		int objectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize cs = AMFData.createContextSerialize(0);
		cs.setTargetEncoding(objectEncoding);
		byte[] bytesBuffer = serializeData(bList, objectEncoding, cs);

		sendToClients(handler, bytesBuffer, objectEncoding);
	}

	public void sendInternal(IClient client, String handler, byte[] bytesBuffer)
	{
		sendInternal(client, handler, bytesBuffer, null);
	}

	/**
	 * Forwards bytes a client has already encoded, tagged with that client's encoding, to every
	 * client, the sender included.
	 */
	public void sendInternal(IClient client, String handler, byte[] bytesBuffer, AMFDataContextDeserialize cs)
	{
		sendToClients(handler, bytesBuffer, client.getObjectEncoding(), cs);
	}

	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.add(listener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the list monitor and called outside it, so a listener may add or
	 * remove listeners during its callback without a ConcurrentModificationException. Calls from
	 * setSlotValue, deleteSlot and clear still hold the write lock here.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slotObj)
	{
		List list = null;
		synchronized (slotListeners)
		{
			list = new ArrayList(slotListeners);
		}
		Iterator iterator = list.iterator();
		while(iterator.hasNext()) {
			((ISharedObjectSlotNotify)iterator.next()).onSlotSetValue(this, slotObj);
		}
	}

	/**
	 * Same copy-then-call pattern as notifySlotSetValue.
	 */
	public void notifySlotDelete(ISharedObjectSlot slotObj)
	{
		List list = null;
		synchronized (slotListeners)
		{
			list = new ArrayList(slotListeners);
		}
		Iterator iterator = list.iterator();
		while(iterator.hasNext()) {
			((ISharedObjectSlotNotify)iterator.next()).onSlotDelete(this, slotObj);
		}
	}
	
	public String getStorageDir()
	{
		String sd = null;
		rwLock.readLock().lock();
		
		try
		{
			sd = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.lastIndexOf(-45 - -23, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return sd;
	}
	
	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", -3 - -41) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Compares canonical paths, which resolve ".." parts and symbolic links; the trailing
	 * separator keeps a sibling such as /data/so2 from passing as inside /data/so. Any IOException
	 * counts as outside.
	 */
	private static boolean isWithin(File base, File target)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return targetPath.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Builds the storage path from storageDir (or the working directory when it is null) and the
	 * object name, and throws IllegalArgumentException when the resolved file falls outside that
	 * directory.
	 */
	private final String getFilePath()
	{
		String filePath;
		if (storageDir == null)
			filePath = getName() + "" + Base64.endsWith("", 124 + 13);
		else
			filePath = storageDir + File.separatorChar + getName() + "" + FileChunk.lastIndexOf(16 - 24, "");

		File baseDir = (storageDir == null) ? new File("").getAbsoluteFile() : new File(storageDir + File.separatorChar).getAbsoluteFile();
		if (!isWithin(baseDir, new File(filePath).getAbsoluteFile()))
			throw new IllegalArgumentException(filePath);

		// create the parent folders for every leading part of the name
		String[] pieces = getName().replace("", "").split(Base64.endsWith("", 29 * 51));
		// mkdir creates one level at a time, so the loop extends sp part by part; a name of three
		// parts creates two nested folders and leaves the last part as the file name. Failures
		// here are ignored.
		if (pieces.length > 1)
		{
			String sp = (storageDir == null) ? "" : storageDir;
			for (int i = 0; i < pieces.length - 1; i++)
			{
				sp += File.separatorChar + pieces[i];
				File fp = new File(sp);
				if (!fp.exists())
				{
					try
					{
						fp.mkdir();
					}
					catch (Exception e)
					{}
				}
			}
		}

		return filePath;
	}

	/**
	 * Does nothing unless persistent. Otherwise it writes the whole object as text, with one
	 * section per stored slot, deleted ones included. Only the read lock is taken, so other
	 * readers continue while the file is written.
	 */
	public void flush() 
	{
		rwLock.readLock().lock();
		
		try
		{
			if (persistent)
			{
				// PrintWriter creates or truncates the file; if getFilePath or the open throws,
				// the catch logs it and nothing is written.
				PrintWriter writer = new PrintWriter(getFilePath());
				writer.println(FileChunk.lastIndexOf(25 * 27, ""));
				writer.println(Base64.endsWith("", 35 * 43));
				writer.println(FileChunk.lastIndexOf(49 * 17, ""));
				writer.println(Base64.endsWith("", -12 - 30) + this.getName() + Base64.endsWith("", -8 - -53));
				writer.println(FileChunk.lastIndexOf(70 + 124, "") + version
						+ Base64.endsWith("", 61 * 3));
				writer.println(Base64.endsWith("", -1 - 61));

				Set ks = slots.keySet();
				Iterator iterator = ks.iterator();

				while (iterator.hasNext())
				{
					writer.println(Base64.endsWith("", 25 * 21));
					String key = (String) iterator.next();
					SharedObjectSlot slot = (SharedObjectSlot) slots.get(key);
					slot.flush(writer, FileChunk.lastIndexOf(40 + 29, ""));
					writer.println(FileChunk.lastIndexOf(806 / 141, ""));
				}

				writer.println(FileChunk.lastIndexOf(78 + 6, ""));
				writer.println(Base64.endsWith("", -33 - 6));
				writer.println(Base64.endsWith("", 24 + 117));
				writer.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", -7 - 42) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}	
	}

	/**
	 * Reads the stored file if it exists; a missing file leaves the object unchanged. The name,
	 * version and persistence nodes must all be present, or the file is logged and skipped. Each
	 * slot element found by the XPath query is rebuilt by SharedObjectSlot.load and put by name,
	 * replacing any slot with that name; a null result is skipped.
	 */
	public void load()
	{
		rwLock.writeLock().lock();
		
		try
		{
			File file = new File(getFilePath());

			if (file.exists())
			{
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// stored files are read without resolving external entities or DTDs
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document document = docBuilder.parse(file);
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xpath = xpathFactory.newXPath();

				if (document != null)
				{
					Element root = document.getDocumentElement();

					FileChunk.lastIndexOf(158 / 33, "");

					Node soNameNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 391 / 115));
					Node soVersionNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 122 + 104));
					Node soPersistentNode = XMLUtils.getNodeByTagName(root, Base64.endsWith("", 27 * 37));

					if ((soNameNode == null) || (soVersionNode == null) || (soPersistentNode == null))
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.lastIndexOf(1124 / 226, "")
								+ file + FileChunk.lastIndexOf(49 * 29, ""));
					}
					else
					{
						XMLUtils.getNodeValue(soPersistentNode);
						String soNameStr = XMLUtils.getNodeValue(soNameNode);
						String soVersionStr = XMLUtils.getNodeValue(soVersionNode);

						this.setName(soNameStr);
						// A non-numeric version makes parseInt throw; the catch logs it after the
						// name is already set, and no slots are read.
						this.setVersion(Integer.parseInt(soVersionStr));

						XPathExpression slotExpr = xpath.compile(FileChunk.lastIndexOf(-1 - -13, ""));
						NodeList slotsNode = (NodeList) slotExpr.evaluate(root, XPathConstants.NODESET);
						if (slotsNode != null)
						{
							for (int x = 0; x < slotsNode.getLength(); x++)
							{
								Element elem = (Element)slotsNode.item(x);
								SharedObjectSlot slot = SharedObjectSlot.load(elem);
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.endsWith("", 43 * 21) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}	
	}

	public void close()
	{
	}
	
	/**
	 * Holds rwLock's write lock so a caller can group several operations; every call must be
	 * matched by unlock. It does not guard clients while a parent lock is active.
	 */
	public void lock()
	{
		rwLock.writeLock().lock();
	}
	  
	public void unlock()
	{
		rwLock.writeLock().unlock();
	}
	
	/**
	 * Switches activeLock, so client and reference-count methods called afterwards use the
	 * parent's lock; a null parent returns them to rwLock.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (parent != null)
		{
			activeLock = ((SharedObjects)parent).getLock();
		}
		else
			activeLock = rwLock;
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}

	/**
	 * Returns a two-element array of read and write rights. An empty access string grants that
	 * right. Otherwise the string is split into tokens, and the right is granted if any trimmed,
	 * non-empty token is a prefix of the object name. Example: tokens "chat" and "game" grant
	 * access to "chat/room1" but not to "lobby". A null access string throws NullPointerException.
	 */
	public static boolean[] getAccess(IClient client, String nameOfObject)
	{
		boolean[] access = new boolean[2];

		String sRead = client.getSharedObjectReadAccess();
		String sWrite = client.getSharedObjectWriteAccess();
		if (sRead.equals(""))
			access[READACCESS] = true;
		else if (!sRead.equals(""))
		{
			access[READACCESS] = false;
			String[] tokens = sRead.split(Base64.endsWith("", 41 * 47));
			for (int i = 0; i < tokens.length; i++)
			{
				String str = tokens[i].trim();
				if (str.length() > 0)
				{
					if (nameOfObject.startsWith(str))
					{
						access[READACCESS] = true;
						break;
					}
				}
			}
		}
		else
			access[READACCESS] = false;
		if (sWrite.equals(""))
			access[WRITEACCESS] = true;
		else if (!sWrite.equals(""))
		{
			access[WRITEACCESS] = false;
			String[] tokens = sWrite.split(Base64.endsWith("", 13 * 37));
			for (int i = 0; i < tokens.length; i++)
			{
				String str = tokens[i].trim();
				if (str.length() > 0)
				{
					if (nameOfObject.startsWith(str))
					{
						access[WRITEACCESS] = true;
						break;
					}
				}
			}
		}
		else
			access[WRITEACCESS] = false;
		return access;
	}
}
