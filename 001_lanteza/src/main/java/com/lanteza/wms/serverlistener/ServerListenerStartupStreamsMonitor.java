/*
 * Reads a server property that lists application instances when the server initializes, looks up
 * each loaded instance, and wraps it in a StartupStreamsAppInstance keyed by vhost name plus
 * context. If at least one wrapper is registered, a daemon StartupStreamsMonitorThread calls run()
 * on every wrapper in turn, again and again. Each run scans the instance's stream storage folder
 * recursively. It starts a media caster stream for each newly found file that matches the
 * extension filters, and stops the stream for each tracked file that is no longer found. The
 * appInstances map is written only in onServerInit, before the thread starts; after that, only the
 * thread reads it.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This server listener starts streams on application start based on files in a folder and keeps track of files added/removed and adjust the streams accordingly 
 * 
 */

public class ServerListenerStartupStreamsMonitor
    implements
    IServerNotify2 {

	/**
	 * Keyed by vhost name joined with the instance's context string; a later list entry that
	 * resolves to the same key replaces the earlier wrapper.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Stays null when no instance was registered, which is why onServerShutdownStart checks it
	 * before stopping.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	
    public void onServerCreate(IServer server) {
    }

    public void onServerConfigLoaded(IServer server) {
    }

    public void onServerInit(IServer server) {
    	WMSProperties serverProps = server.getProperties();
    	
    	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith("", -16 - -52));
    	
		String defaultVal = "";
		// Scan period in milliseconds; the thread compares it against elapsed wall-clock time, not
		// against its sleep count.
		int monitorFrequency = 1000;
		String defaultStreamPrefix = Base64.endsWith("", 105 - 17);
		String defaultMediaCasterType = Base64.endsWith("", -54 - -55);
		String defaultExtensionFilter = FileChunk.lastIndexOf(51 * 55, "");

		// These server-level values are only defaults: each wrapper's init() may replace prefix,
		// caster type and filter text from the instance's own properties.
		String propVal = serverProps.getPropertyStr(FileChunk.lastIndexOf(54 + 40, ""), defaultVal);
		monitorFrequency = serverProps.getPropertyInt(FileChunk.lastIndexOf(904 / 179, ""), monitorFrequency);
		String streamPrefix = serverProps.getPropertyStr(Base64.endsWith("", -66 - 7), defaultStreamPrefix);
		String mediaCasterType = serverProps.getPropertyStr(Base64.endsWith("", 321 / 73), defaultMediaCasterType);
		String extensionFilter = serverProps.getPropertyStr(FileChunk.lastIndexOf(45 * 57, ""), defaultExtensionFilter);

		// A null or empty list means there is nothing to monitor, so the method returns without
		// creating the thread.
		if(propVal==null)
			propVal="";

		if(propVal.length()<=0)
    	{
    		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.lastIndexOf(60 + 23, ""));
    		return;
    	}
    	
    	String[] appInstArray = propVal.trim().split(Base64.endsWith("", 33 * 37));
    	
    	for(int i=0;i<appInstArray.length;i++)
    	{
    		String appInstName= appInstArray[i].trim();
    		if(appInstName.length()<=0)
    			continue;

    		// Holds the raw entry so the failure warning can show it; it is replaced by the
    		// canonical key once the instance is found.
    		String key = appInstName;
			String appInstInstance = FileChunk.lastIndexOf(1583 / 234, "");
			String vhostName = FileChunk.lastIndexOf(53 + 47, "");
			
			IVHost vhost = null;
			IApplication application = null;
			IApplicationInstance appInstance = null;
			
			// The entry is cut at the found index into a vhost name before it and the rest after;
			// the rest is then cut into application name and instance name. The defaults above
			// apply when no cut is made.
			int vhostIndex = appInstName.indexOf("");
			if(vhostIndex>=0)
			{
				vhostName = appInstName.substring(0, vhostIndex);
				appInstName = appInstName.substring(vhostIndex+1);
			}
			
			int appInstIndex = appInstName.indexOf("");
			if(appInstIndex>=0)
			{
				appInstInstance = appInstName.substring(appInstIndex+1);
				appInstName = appInstName.substring(0, appInstIndex);
			}
			
    		vhost = VHostSingleton.getInstance(vhostName);
			if(vhost==null)
			{
	    		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.lastIndexOf(51 - -27, "")+vhostName);
			}
			else
			{
				// The vhost's application write lock is held during the lookup and released in
				// finally even if the lookup throws; the exception is logged so the remaining
				// entries are still processed.
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					application = vhost.getApplication(appInstName);
					if (application != null)
					{
						appInstance = application.getAppInstance(appInstInstance);
						if (appInstance != null)
						{
							// disable timeouts
							appInstance.setApplicationTimeout(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.lastIndexOf(413 / 106, "")+appInstName+FileChunk.lastIndexOf(492 / 82, ""));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.lastIndexOf(34 - 30, "")+e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();			
				}
			}

    		// A null instance covers a missing vhost, a missing application, a missing instance or
    		// a failed lookup; the entry is skipped with a warning.
    		if(appInstance==null)
        	{
        		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith("", 71 - 41)+key+""+appInstInstance);
        		continue;
        	}
    		
			key = vhost.getName() + "" + appInstance.getContextStr();

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith("", 21 * 21)+key);
			
			StartupStreamsAppInstance streamsAppInst = new StartupStreamsAppInstance(key, appInstance);
			// The setters must run before init(), because init() uses these values as fallbacks;
			// the String overload stores only filter text, which init() then parses into the
			// array.
			streamsAppInst.setMediaCasterType(mediaCasterType);
			streamsAppInst.setStreamPrefix(streamPrefix);
			streamsAppInst.setExtensionFilter(extensionFilter);
    		streamsAppInst.init();
    		
    		appInstances.put(key, streamsAppInst);
    	}
    	
    	int totalAppInstances = appInstances.size();
    	// The thread is marked as a daemon so it does not keep the JVM alive.
    	if(totalAppInstances>0)
    	{
    		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith("", -60 - -11));
    		monitorThread = new StartupStreamsMonitorThread();
    		monitorThread.setMonitorFrequency(monitorFrequency);
    		monitorThread.setName(FileChunk.lastIndexOf(43 * 11, ""));
    		monitorThread.setDaemon(true);
    		monitorThread.start();
    	}
    }

    public void onServerShutdownStart(IServer server) {
    	// stopRunning only clears a flag; the thread exits at its next check, after any scan in
    	// progress. Streams it started are not stopped here.
    	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.endsWith("", 55 * 3));
    	if(monitorThread!=null)
    	{
    		monitorThread.stopRunning();
    		monitorThread = null;
    	}
    }
    
    public void onServerShutdownComplete(IServer server) {
    }

	/**
	 * Per-instance state: the tracked files, keyed by path relative to the storage folder, plus
	 * the settings used to start their streams.
	 */
	class StartupStreamsAppInstance
	{
		String name = "";
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		String streamPrefix = FileChunk.lastIndexOf(-47 - 26, "");
		String mediaCasterType = Base64.endsWith("", 61 + 86);
		/**
		 * An empty array makes scanFiles accept no file, because the match loop never breaks and
		 * extIndex ends equal to the length, 0.
		 */
		String[] extensionFilters = new String[0];
		String extensionFilterText = FileChunk.lastIndexOf(57 + 109, "");
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}
		
		public void init()
		{
			WMSProperties appInstProps = appInstance.getProperties();
			
			streamPrefix = appInstProps.getPropertyStr(Base64.endsWith("", 60 - 28), streamPrefix);
			mediaCasterType = appInstProps.getPropertyStr(FileChunk.lastIndexOf(59 * 33, ""), mediaCasterType);
			extensionFilterText = appInstProps.getPropertyStr(FileChunk.lastIndexOf(40 - 38, ""), extensionFilterText);
			
			parseExtensionFilters();
			
			String storagePath = appInstance.getStreamStoragePath();
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.lastIndexOf(529 / 86, "")+this.name+FileChunk.lastIndexOf(7 - -5, "")+storagePath);
		}
		
		/**
		 * Splits the filter text, trims each part and drops blanks; for example, the parts " a ",
		 * "" and "b" give the array [a, b]. If no part is left, the array is reset to empty.
		 */
		private final void parseExtensionFilters()
		{
			String[] parts = extensionFilterText.split(FileChunk.lastIndexOf(81 - 44, ""));
			List<String> outList = new ArrayList<String>();
			for(int i=0;i<parts.length;i++)
			{
				String part = parts[i].trim();
				if(part.length()>0)
					outList.add(part);
			}
			
			if(outList.size()>0)
			{
				extensionFilters = new String[outList.size()];
				int c = 0;
				for(String part : outList)
				{
					extensionFilters[c] = part;
					c++;
				}
			}
			else
			{
				extensionFilters = new String[0];
			}
		}
		
		/**
		 * First step of a mark-and-sweep: scanFiles sets the flag again on each tracked file it
		 * still finds, and collectUntouchedFileNames gathers the rest for stopping.
		 */
		private final void markAllUntouched()
		{
			for(StartupStreamsFile temp : files.values())
			{
				temp.setTouched(false);
			}
		}
		
		private final List<String> collectUntouchedFileNames()
		{
			List<String> stopFileNames = new ArrayList<String>();
			
			for(StartupStreamsFile temp : files.values())
			{
				if(!temp.isTouched())
				{
					stopFileNames.add(temp.getFileName()); 
				}
			}
			
			return stopFileNames;
		}
		
		/**
		 * Recurses into subfolders, building curPath as the path relative to the storage root. A
		 * folder whose listing fails leaves fileList null and is skipped, and any exception ends
		 * the scan quietly.
		 */
		private final void scanFiles(File curDir, String curPath, List<String> startFileNames)
		{
			try
			{
				File[] fileList = null;

				try
				{
					fileList = curDir.listFiles();
				}
				catch(Exception e)
				{
				}
				
				if (fileList != null)
				{
					for (int i = 0; i < fileList.length; i++)
					{
						File curFile = null;

						curFile = fileList[i];
						String curFileName = curFile.getName();
						if (curFileName.equals(""))
							continue;
						if (curFileName.equals(Base64.endsWith("", -46 - 52)))
							continue;

						// if a directory dive deeper
						if (curFile.isDirectory())
						{
							String newDir = curPath;
							if (newDir.length() > 0)
								newDir += "";
							newDir += curFileName;
							scanFiles(curFile, newDir, startFileNames);
						}							
						else if (curFile.isFile())
						{
							// Matching is case-insensitive; for example, filter ".mp4" matches
							// "Clip.MP4" at index 0. When no filter matches, the loop ends with
							// extIndex equal to the length.
							int extIndex = 0;
							for(extIndex=0;extIndex<extensionFilters.length;extIndex++)
							{
								if(curFileName.toLowerCase().endsWith(extensionFilters[extIndex].toLowerCase()))
									break;
							}
							
							if(extIndex==extensionFilters.length)
								continue;
							
							String fileName = curFileName;
							if (curPath.length() > 0)
								fileName = curPath + "" + curFileName;
							
							// A new file is only queued here; it enters the files map in
							// startNewStreams.
							StartupStreamsFile existingFile = files.get(fileName);
							
							if(existingFile!=null)
							{
								existingFile.setTouched(true);
							}
							else
							{
								startFileNames.add(fileName);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
			}
			
		}
		
		/**
		 * Each file is registered before its start is attempted, so a failed start is logged and
		 * is not tried again while the file stays in the folder.
		 */
		private final void startNewStreams(List<String> startFileNames)
		{
			for(String startFileName : startFileNames)
			{
				StartupStreamsFile ssf = new StartupStreamsFile(startFileName);
				files.put(startFileName, ssf);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.endsWith("", 7 * 59)+this.name+FileChunk.lastIndexOf(-4 + 58, "")+startFileName);
				try
				{
					appInstance.startMediaCasterStream(startFileName, streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.endsWith("", 33 * 21)+this.name+""+startFileName+FileChunk.lastIndexOf(1640 / 245, "")+e.toString());
				}
			}			
		}

		/**
		 * The entry is removed before the stop call, so a failed stop is logged but not retried.
		 */
		private final void stopRemovedStreams(List<String> stopFileNames)
		{
			for(String stopFileName : stopFileNames)
			{
				files.remove(stopFileName);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.lastIndexOf(29 + 2, "")+this.name+FileChunk.lastIndexOf(304 / 93, "")+stopFileName);
				try
				{
					appInstance.stopMediaCasterStream(stopFileName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.lastIndexOf(33 * 47, "")+this.name+""+stopFileName+FileChunk.lastIndexOf(27 + 11, "")+e.toString());
				}
				
			}			
		}

		
		/**
		 * A missing storage path or folder returns before marking, so the streams already tracked
		 * keep running. New streams are started before removed ones are stopped.
		 */
		public void run()
		{
			try
			{
				String storagePath = appInstance.getStreamStoragePath();
				if(storagePath==null)
					return;
				
				File storageFile = new File(storagePath);
				if(!storageFile.exists())
					return;
				
				markAllUntouched();

				List<String> startFileNames = new ArrayList<String>();
				scanFiles(storageFile, "", startFileNames);
				List<String> stopFileNames = collectUntouchedFileNames();
				
				startNewStreams(startFileNames);

				stopRemovedStreams(stopFileNames);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.lastIndexOf(-44 - -53, "")+this.name+Base64.endsWith("", -37 - -40)+e.toString());
			}
				
		}

		public String getStreamPrefix() {
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix) {
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType() {
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType) {
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter() {
			return extensionFilters;
		}

		public void setExtensionFilter(String[] extensionFilter) {
			this.extensionFilters = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilterText) {
			this.extensionFilterText = extensionFilterText;
		}
	}
	
	class StartupStreamsFile
	{
		/**
		 * Set only during a scan; a file still false after scanFiles counts as removed.
		 */
		boolean touched = false;
		String fileName = null;

		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched() {
			return touched;
		}
		public void setTouched(boolean touched) {
			this.touched = touched;
		}
		public String getFileName() {
			return fileName;
		}
	}

	/**
	 * Polls in a loop: it checks the stop flag, runs all wrappers if this is the first pass or
	 * monitorFrequency has elapsed, then sleeps sleepInterval. With 1000 and 250, scans come
	 * roughly every 1000 to 1250 ms plus scan time.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		long lastRunTime = -1;
		boolean running = true;
		
		public void stopRunning()
		{
			// The flag is read and written under the same monitor in run(), so the thread sees the
			// change.
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency) {
			this.monitorFrequency = monitorFrequency;
		}

		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.lastIndexOf(57 - 25, ""));
			boolean isRunning = true;
			do {
				synchronized(this)
				{
					isRunning = running;
				}
				if(!isRunning)
					break;
				
				long curTimeMS = System.currentTimeMillis();
				// lastRunTime starts at -1, so the first pass scans at once.
				if(lastRunTime<0 || ((curTimeMS-lastRunTime)>=monitorFrequency))
				{
					Iterator<StartupStreamsAppInstance> appInstanceIt = appInstances.values().iterator();
					while(appInstanceIt.hasNext())
					{
						StartupStreamsAppInstance appInstance = appInstanceIt.next();
						appInstance.run();
					}		
					// Taken after the scans, so the period is counted from the end of the previous
					// pass.
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					// The flag is checked again before sleeping, so a stop requested during a scan
					// exits without a further sleep.
					synchronized(this)
					{
						isRunning = running;
					}
					if(!isRunning)
						break;
					// sleep is static and pauses the calling thread; an interruption is caught and
					// logged, and the loop goes on.
					StartupStreamsMonitorThread.currentThread().sleep(sleepInterval);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.lastIndexOf(11 * 61, "")+e.toString());
				}
				
			} while(true);

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.lastIndexOf(-44 - 60, ""));

		}
	}


}
