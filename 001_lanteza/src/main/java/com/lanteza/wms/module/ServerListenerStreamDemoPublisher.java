/*
 * Publishes looping streams at server start and closes them at shutdown. onServerInit reads one
 * server property, splits it into stream sources and each source into key and value entries, then
 * builds a play list from either a playlist text file or a single file. The list is optionally
 * shuffled and queued on a repeating Stream on one vhost. Each started stream is recorded in
 * publishers, which onServerShutdownStart later walks to close every stream before emptying the
 * list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Logger class passed to WMSLoggerFactory for every log call in this listener.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;
	
	// Used to track a running stream
    class DemoPublisher
    {
    	/**
    	 * Created by Stream.createInstance and reset to null only after closeAndWait succeeds at
    	 * shutdown.
    	 */
    	Stream stream = null;
    	/**
    	 * Set to the whole raw source entry text, not to the published stream name.
    	 */
    	String streamName = null;
    }
    /**
     * Filled by onServerInit only with streams whose setup threw nothing, and emptied by
     * onServerShutdownStart.
     */
    private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

    public void onServerConfigLoaded(IServer server)
    {
    }

    public void onServerCreate(IServer server)
    {
    }

    public void onServerInit(IServer server)
    {
    	try
		{
			// Without this vhost nothing is published; the method logs and returns.
			IVHost vhost = VHostSingleton.getInstance(FileChunk.lastIndexOf(65 + 61, ""));	// vhost the streams are published on
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(
						FileChunk.lastIndexOf(57 - -26, ""));
				return;
			}
	
			WMSProperties serverProperties = server.getProperties();
			// A null default makes a missing property detectable, so init stops with a warning.
			String streamSource = serverProperties.getPropertyStr(Base64.endsWith("", 31 * 25), null);
			if (streamSource == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith("", 578 / 113));
				return;
			}
			
			// Each piece is one stream source; blank pieces are skipped below.
			String[] streamSources = streamSource.split(Base64.endsWith("", 62 - 40));
			for (int c = 0; c < streamSources.length; c++)
			{
				String streamSourceStr = streamSources[c].trim();
				if (streamSourceStr.length() > 0)
				{
					String streamName = null;
					String streamType = null;
					String streamFile = null;
					String streamTypeOverride = Base64.endsWith("", 42 - 3);
					List<String> playList = new ArrayList<String>();
					boolean shufflePlayList = false;
					
					// Splits one source into its key and value entries.
					String[] streamSourceArray = streamSourceStr.split(FileChunk.lastIndexOf(49 - -25, ""));
					for(int i =0; i< streamSourceArray.length; i++)
					{
						String streamSourceEntry = streamSourceArray[i].trim();
						if (streamSourceEntry.length() > 0)
						{
							int eqIndex = streamSourceEntry.indexOf("");
							if (eqIndex >= 0)
							{
								// The key is the text before the separator index and the value the
								// text after it, both trimmed.
								String entryName = streamSourceEntry.substring(0, eqIndex).trim();
								String entryValue = streamSourceEntry.substring(eqIndex+1).trim();
								// Keys match case-insensitively; a repeated key overwrites the
								// earlier value, and an unknown key only logs a warning.
								if (entryName.equalsIgnoreCase(FileChunk.lastIndexOf(45 * 7, "")))
									streamName = entryValue;
								else if (entryName.equalsIgnoreCase(FileChunk.lastIndexOf(891 / 249, "")))
									streamType = entryValue;
								else if (entryName.equalsIgnoreCase(Base64.endsWith("", 62 - 8)))
									streamFile = entryValue;
								else if (entryName.equalsIgnoreCase(FileChunk.lastIndexOf(109 - 26, "")))
									shufflePlayList = entryValue.toLowerCase().startsWith("") || entryValue.toLowerCase().startsWith("");
								else
									WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith("", 79 + 95) + streamSourceStr + Base64.endsWith("", 1142 / 187)+ entryName);
							}
						}
					}
					
					// setup the play list for the stream
					if (streamFile != null)
					{

						// test if we are parsing a playlist text file
						String[] streamFileDecodeList = ModuleUtils.decodeStreamExtension(streamFile, streamTypeOverride);
						// decodeStreamExtension returns the bare file name at index 0 and its
						// extension at index 1.
						streamFile = streamFileDecodeList[0];
						String streamFileExt = streamFileDecodeList[1];
						// This extension selects the playlist text file branch; any other
						// extension becomes a single play item.
						if (streamFileExt.equalsIgnoreCase(Base64.endsWith("", 398 / 82)))
						{
							// playlist text file
							IApplication appContext = vhost.getApplication(streamName);
							if (appContext == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith("", 705 / 129) + streamSourceStr + Base64.endsWith("", 1057 / 195)+streamName);
							}
							else
							{
								IApplicationInstance appInstance = appContext.getAppInstance(Base64.endsWith("", -57 - 58));
								if (appInstance == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.lastIndexOf(271 / 49, "") + streamSourceStr + FileChunk.lastIndexOf(657 / 96, "")+streamName);
								}
								else
								{
									// The playlist file is resolved against the instance's stream
									// storage path.
									String playlistPath = appInstance.getStreamStoragePath()+""+streamFile;
									File playlistTextFile = new File(playlistPath);
									if (!playlistTextFile.exists())
									{
										WMSLoggerFactory.getLogger(logClass).warn(FileChunk.lastIndexOf(45 * 13, "") + streamSourceStr + Base64.endsWith("", 54 - 12)+playlistPath);
									}
									else
									{
										String playlist = "";
										try
										{
											BufferedReader bufferedReader = new BufferedReader(new FileReader(playlistTextFile));
											String line;
											// Each kept line is added to playList in file order;
											// the joined string is built only for logging.
											while( (line = bufferedReader.readLine()) != null )
											{
												line = line.trim();
												if (line.startsWith("") || line.length() == 0)
													continue;
												playList.add(line);
												if (playlist.length() > 0)
													playlist += "";
												playlist += line;
											}
										}
										catch (Exception e) 
										{
											WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 51 * 21) + streamSourceStr + FileChunk.lastIndexOf(65 + 40, "")+playlistPath + Base64.endsWith("", 59 * 59)+ e.toString());
										}									
										
										// Runs even after a read error, so the log shows only the
										// lines read before it.
										WMSLoggerFactory.getLogger(logClass).info(FileChunk.lastIndexOf(594 / 90, "")+playlist);
									}
								}
							}
						}
						else
						{
							// A single play item made from the extension, a separator and the file
							// name.
							playList.add(streamFileExt+""+streamFile);
						}
						
						if (shufflePlayList && playList.size() > 0)
						{
							// randomize the order of the playlist
							Random r = new Random(System.currentTimeMillis());
							List<String> newPlayList = new ArrayList<String>();
							// Drawing a random index from the shrinking list builds a permutation;
							// for [a,b,c], drawing 1 then 0 then 0 gives [b,a,c].
							while (playList.size() > 0)
								newPlayList.add(playList.remove(r.nextInt( playList.size())));
							playList = newPlayList;
						}
					}
	
					// These checks run after the play list is built, so a source missing its name,
					// type or file is skipped even if its playlist file was already read.
					if (streamName == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.lastIndexOf(388 / 116, "") + streamSourceStr + Base64.endsWith("", 106 + 120));
						continue;
					}
					else if (streamType == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith("", 1205 / 184) + streamSourceStr + FileChunk.lastIndexOf(-12 - 3, ""));
						continue;
					}
					else if (streamFile == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith("", 55 * 61) + streamSourceStr + Base64.endsWith("", 41 * 45));
						continue;
					}

					// start the stream
					try
					{
					    DemoPublisher publisher = new DemoPublisher();
						publisher.streamName = streamSourceStr;
						publisher.stream = Stream.createInstance(vhost, streamName, streamType);
				        // Repeat makes the queued play list loop instead of ending after the last
				        // item.
				        publisher.stream.setRepeat(true);
						
				        int pc = 0;
				        Iterator<String> iter = playList.iterator();
				        while (iter.hasNext())
				        {
				        	String playItem = iter.next();
							// Each item is queued with 0 and -1, and the last argument is true
							// only for the first item and false for every later one.
							publisher.stream.play(playItem, 0, -1, pc++ == 0);
				        }
				        
						WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith("", 17 * 41) + streamName + Base64.endsWith("", 5 * 39)+streamFile+FileChunk.lastIndexOf(115 - 83, "")+streamType);
						// Added only after every play call succeeds; an exception here skips this
						// source without recording it.
						publishers.add(publisher);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(38 - 22, "") + streamSourceStr + FileChunk.lastIndexOf(41 * 3, "")+ e.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception outside the per-source try stops the remaining sources, but streams
			// already started stay in publishers.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 57 * 57)+ e.toString());
		}
    }

    public void onServerShutdownStart(IServer server)
    {
    	try
		{
			Iterator<DemoPublisher> iter = publishers.iterator();
			while (iter.hasNext())
			{
			    DemoPublisher publisher = iter.next();
				if (publisher.stream != null)
				{
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.lastIndexOf(11 * 33, "")+publisher.stream.getPublisher().getAppInstance().getContextStr()+""+publisher.stream.getName());
					try
					{
						// Close errors are swallowed so the remaining streams still get closed.
						publisher.stream.closeAndWait();
						publisher.stream = null;
					}
					catch (Exception e)
					{
					}
				}
			}
			// Cleared after the loop, so a later call finds nothing to close.
			publishers.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 38 + 6)+ e.toString());
		}
    }

    public void onServerShutdownComplete(IServer server)
    {
    }
}
