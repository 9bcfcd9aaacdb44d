/*
 * Maps stream names to Verimatrix resource settings read from a text file at mapPath. loadMapFile
 * parses each usable line into a stream name and key/value fields, builds a fresh map, and swaps
 * it into the shared map under lock. streamToResource reloads the file whenever its modification
 * time or size differs from the last load, then converts the stored entry into a
 * VerimatrixResourceToStream. mapPath and the delimiter must be set before init, because init
 * loads the file immediately.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * The file's modification time and size at the last successful load; both are -1 until then,
	 * and mapFileChanged compares against them.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	/**
	 * Separates the stream name from the resource fields on each map line.
	 */
	protected String delimiter = "";

	public VerimatrixStreamToResourceMapper()
	{
	}
	
	/**
	 * One parsed map line; -1 in a numeric field means the field was absent or not a number.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long contentId = -1;
		long positionCount = -1;
		int regionId = -1;
	}
	
	/**
	 * Matches keys case-insensitively against three field names and parses each value as a long.
	 * Unknown keys are ignored.
	 */
	public ResourceHolder parseResource(String value)
	{
		ResourceHolder holder = new ResourceHolder();
		
		value = value.trim();
		
		if (value.startsWith(""))
			value = value.substring(1);
		
		if (value.endsWith(""))
			value = value.substring(0, value.length()-1);
			
		String[] ones = value.split("");
		for(int i=0; i<ones.length; i++)
		{
			String pieces = ones[i].trim();
			if (pieces.length() == 0)
				continue;
			
			int pos = pieces.indexOf("");
			if (pos >= 0)
			{
				String key = pieces.substring(0, pos).trim();
				String valStr = pieces.substring(pos+1).trim();
				
				if (key.equalsIgnoreCase(Base64.endsWith("", 48 - -2)))
				{
					long valLong = -1;
					// An unparsable number leaves the field at -1 without logging.
					try{valLong = Long.parseLong(valStr);}catch(Exception e){}
					holder.contentId = valLong;
				}
				else if (key.equalsIgnoreCase(Base64.endsWith("", 454 / 76)))
				{
					long valLong = -1;
					try{valLong = Long.parseLong(valStr);}catch(Exception e){}
					holder.positionCount = valLong;
				}
				else if (key.equalsIgnoreCase(Base64.endsWith("", 55 - 37)))
				{
					long valLong = -1;
					try{valLong = Long.parseLong(valStr);}catch(Exception e){}
					// The cast keeps only the low 32 bits of values outside the int range.
					holder.regionId = (int)valLong;
				}
			}
			
		}
		
		return holder;
	}
	
	/**
	 * Builds a complete new map before touching the shared one, so a reader sees either the old
	 * map or the new one, never a partial one. If the file is missing or reading throws, changed
	 * stays false and the old map and stamps are kept.
	 */
	public void loadMapFile()
	{
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		long newMapFileLastModDate = -1;
		long newMapFileLastSize = -1;
		boolean changed = false;

		BufferedReader in = null;
		
		try
		{
			File f = new File(mapPath);
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.endsWith("", 23 - 13)+mapPath+Base64.endsWith("", -18 - -11));
			}
			else
			{
				in = new BufferedReader(new FileReader(f));
				String line = null;
														
				while((line = in.readLine())!=null)
				{
					String trimLine = line.trim();
					if (trimLine.startsWith("") || trimLine.length()==0)
						continue;
					
					String streamName = null;
					String resValueStr = null;
					
					// Only the first delimiter splits the line, and a line without one is skipped.
					int pos = trimLine.indexOf(delimiter);
					if (pos >= 0)
					{
						streamName = trimLine.substring(0, pos).trim();
						resValueStr = trimLine.substring(pos+1).trim();
					}
					
					if (streamName != null && resValueStr != null)
					{
						ResourceHolder resValue = parseResource(resValueStr);
						resValue.streamName = streamName;
						
						// A missing, unparsable, zero or negative content id drops the line with a
						// warning. A repeated stream name overwrites the earlier line.
						if (resValue.contentId > 0)
							newMap.put(streamName, resValue);
						else
							WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.lastIndexOf(31 * 41, "")+streamName);
					}
				}
				
				in.close();
				in = null;
				
				newMapFileLastModDate = f.lastModified();
				newMapFileLastSize = f.length();
				changed = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.lastIndexOf(-6 - -53, "")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// Closes the reader when an exception left it open.
			if (in != null)
				in.close();
			in = null;
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.lastIndexOf(739 / 176, "")+e.toString());
		}
					
			
		if (changed)
		{
			int mapSize = 0;
			
			synchronized(lock)
			{
				map.clear();
				map.putAll(newMap);
				// File.lastModified returns 0 on an I/O error. In that case the stamps are not
				// updated, so the next lookup triggers another reload.
				if (newMapFileLastModDate > 0)
				{
					mapFileLastModDate = newMapFileLastModDate;
					mapFileLastSize = newMapFileLastSize;
				}
				
				mapSize = this.map.size();
			}

			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.lastIndexOf(328 / 49, "")+mapSize);
		}
	}	
	
	/**
	 * A missing file gives -1 for both values and returns false, so the current map stays in use.
	 * Example: last load 5000 ms and 200 bytes, file now 5000 ms and 250 bytes, so the size
	 * differs and the result is true.
	 */
	public boolean mapFileChanged()
	{
		long newMapFileDate = -1;
		long newMapFileSize = -1;
		
		try
		{
			File f = new File(mapPath);

			if (f.exists())
			{
				newMapFileDate = f.lastModified();
				newMapFileSize = f.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.endsWith("", 29 * 13)+e.toString());
		}
	
		return (((newMapFileDate>0)&&(newMapFileDate != mapFileLastModDate)) || ((newMapFileSize>0)&&(newMapFileSize != mapFileLastSize)));
	}

	/**
	 * With no mapPath set, the File constructor throws inside loadMapFile; the exception is logged
	 * and the map stays empty.
	 */
	public void init(IApplicationInstance vhost)
	{
		appInstance = vhost;
		loadMapFile();
	}
	
	public void setDelimiter(String value)
	{
		delimiter = value;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}
	
	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	/**
	 * The session argument is not used; the result depends only on the stream name.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino connInfo)
	{
		return streamToResource(streamName);
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer streamPack)
	{
		return streamToResource(streamName);
	}

	/**
	 * The file check runs on every call, so a lookup can reload the file synchronously. The result
	 * is null for an unmapped stream name.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resValue = null;
		
		synchronized(lock)
		{
			resValue = map.get(streamName);
		}
		
		VerimatrixResourceToStream res = null;
		if (resValue != null)
		{
			res = new VerimatrixResourceToStream();
			res.streamName = resValue.streamName;
			// the base class field, hidden by the subclass field of the same name
			((VerimatrixResource)res).resourceId = resValue.contentId;
			// positionCount and regionId are copied only when they were set, leaving the object's
			// own defaults otherwise.
			if (resValue.positionCount >= 0)
				res.positionCount = resValue.positionCount;
			if (resValue.regionId >= 0)
				res.regionId = resValue.regionId;
		}
		
		return res;
	}
}
