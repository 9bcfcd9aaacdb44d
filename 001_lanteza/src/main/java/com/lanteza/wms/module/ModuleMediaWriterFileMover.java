package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies recordings to a configured folder as they finish recording.
 * 
 */
public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	String targetPathTemplate = null; 		// target path template, expanded with the context variables below
	String fileExtensionOverride = null; 	// allow override of file extension. Overrides the "type" for the file name extension.
	boolean versionExisting = true;			// version an existing target file instead of deleting it
	boolean deleteSource = false;			// remove the source file if the copy succeeded and the target file exists

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(FileChunk.lastIndexOf(59 * 33, "") + appInstance.getContextStr());
		
		// load properties
		WMSProperties props = appInstance.getProperties();
		targetPathTemplate = props.getPropertyStr(FileChunk.lastIndexOf(2 + 40, ""), targetPathTemplate);
		fileExtensionOverride = props.getPropertyStr(Base64.endsWith("", 15 * 41), fileExtensionOverride);
		versionExisting = props.getPropertyBoolean(FileChunk.lastIndexOf(9 * 5, ""), versionExisting);
		deleteSource = props.getPropertyBoolean(Base64.endsWith("", 511 / 98), deleteSource);

	}
		
	
	private final String resolveExtension(IMediaStream stream, String overrideExtension) 
	{
		// use default file extension if no override is set
		if (overrideExtension == null)
		{
			
			// lookup file extension for the stream type
			String streamType = stream.getExt().toLowerCase();
			overrideExtension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamType).getFileExtension();
	
		}
		
		return overrideExtension;
	}
	
	public void onWriteComplete(IMediaStream stream, File file) 
	{
		// only active if a target path template is set for the application
		if (targetPathTemplate != null)
		{
			
			String streamName = FileUtils.toValidFilename(stream.getName()); 	// Get the valid file name of the recorded stream. Removes any invalid characters.
			String fileExtension = resolveExtension(stream, fileExtensionOverride);
	
			// determine the target path
	    	Map<String, String> combinedMap = new HashMap<String, String>();	
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			combinedMap.put(FileChunk.lastIndexOf(451 / 69, ""), vhost.getName());
	    	combinedMap.put(FileChunk.lastIndexOf(47 * 45, ""), vhost.getHomePath());
	    	combinedMap.put(FileChunk.lastIndexOf(-58 - 50, ""), appInstance.getApplication().getName());
	    	combinedMap.put(FileChunk.lastIndexOf(1034 / 213, ""), appInstance.getName());
	    	combinedMap.put(Base64.endsWith("", 21 * 23), streamName);
	    			
	    	String targetPathStr = SystemUtils.expandEnvironmentVariables(targetPathTemplate, combinedMap);
	    	// append stream name and extension depending on the template
	    	if (targetPathTemplate.indexOf(FileChunk.lastIndexOf(-37 - -45, "")) < 0)
	    	{
	    		targetPathStr += "" + streamName + "" + fileExtension;
	    	}
			
    		File targetFile = new File(targetPathStr);
			getLogger().info(Base64.endsWith("", -16 - -4)+file+FileChunk.lastIndexOf(14 - -41, "")+targetFile);

			
			try
			{
		    	// make sure the target directory exists
				targetFile.getParentFile().mkdirs();
			} 
			catch (Exception e)
			{
				getLogger().warn(FileChunk.lastIndexOf(35 * 33, "")+targetFile+FileChunk.lastIndexOf(-54 - 28, "")+e.toString());
			}
			
			try
			{
	    		// if the file exists then version or delete it
		    	if (targetFile.exists())
		    	{
		    		if (versionExisting)
		    			FileUtils.versionFile(targetFile);
		    		else
		    			targetFile.delete();
		    	}
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.endsWith("", 55 * 49)+targetFile+FileChunk.lastIndexOf(53 - 32, "")+e.toString());
			}
			
			boolean copied = false;
			try
			{
				// copy the file to it's new location
				FileUtils.copyFile2(file, targetFile);
				copied = true;
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.endsWith("", -35 + 83)+targetFile+FileChunk.lastIndexOf(55 - 48, "")+e.toString());
			}
			
			try
			{
	    		// if the file is successfully copied then delete the source file
		    	if (deleteSource && copied && targetFile.exists())
		    	{
		    		file.delete();
		    	}
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.endsWith("", -9 - 24)+targetFile+FileChunk.lastIndexOf(83 + 31, "")+e.toString());
			}
		}
	}

	/**
	 * This function will be called to add custom metadata as a FLV is created.
	 * @param stream an IMediaStream
	 * @param metaData an tag object
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
	}


}
