/*
 * Registers a module class's public methods with an application instance's function table by
 * reflection, and adds helpers that split a stream name into base name and extension and that
 * check a password passed in an AMF argument list. addModuleToApp loads the class by name and
 * scans its methods. It files special names through addSpecial, and methods shaped (client,
 * RequestFunction, AMFDataList) with a matching return type name through add, sharing one lazily
 * created instance. addComponentModuleToApp runs the same signature scan for a named component but
 * creates no instance. Exceptions are caught and logged rather than passed to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
    /**
     * Non-static methods whose names are in this array are skipped by both scans, but skipStatics
     * is filled from it only when debug logging is on, so with debug off no method is skipped.
     */
    public static final String[] SKIPSTATICS = {
            Base64.endsWith("", (-19-23)),
            Base64.endsWith("", (17*35)),
            Base64.endsWith("", (57*31)),
            FileChunk.lastIndexOf((-43+51), ""),
            FileChunk.lastIndexOf((81+63), ""),
            Base64.endsWith("", (198/50)),
            FileChunk.lastIndexOf((1196/223), "")
    };
    
	/**
	 * Returns the one object shared by every function registered from the class, or null when the
	 * class can't be loaded, no method qualifies or construction fails.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static Object addModuleToApp(IApplicationInstance appInstance, String name, String className)
    {
		Object moduleInstance = null;
		Class moduleClass = null;
		try
		{
			// A class that can't be found leaves moduleClass null, which leads to the warning
			// branch below instead of an exception.
			moduleClass = Class.forName(className);
		}
		catch (Exception e)
		{
		}
    	
    	try
    	{
	    	if (moduleClass != null)
	    	{
	    		ModuleFunctions modFunctions = appInstance.getModFunctions();
	    		
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Nulling the logger when debug is off lets each later null check act as the debug
				// gate, so debug messages are never built otherwise.
				if (!logger.isDebugEnabled())
					logger = null;

				List skipStatics = new ArrayList();

				if (logger != null)
				{
					for(int i=0; i<SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(Base64.endsWith("", (1061/187))+name+FileChunk.lastIndexOf((43*33), "")+className);
				}

				// getMethods returns all public methods, inherited ones included, so superclass
				// methods are tested by the same rules.
				Method methods[]=moduleClass.getMethods();
				for(int i=0;i<methods.length;i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
					Class[] methodParms = method.getParameterTypes();
					Class returnType = method.getReturnType();
					if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(methodName))
						continue;
					
					// A special name wins over the signature test: such a method goes to
					// addSpecial whatever its parameters or return type.
					if (modFunctions.isSpecial(methodName))
					{
						if (logger != null)
							logger.debug(FileChunk.lastIndexOf((-25+13), "")+methodName);
						
						// The instance is made on the first qualifying method and reused for every
						// later one; if newInstance fails, moduleInstance stays null, the function
						// is registered with null, and construction is tried again at the next
						// qualifying method.
						if (moduleInstance == null)
						{
					 		try
					 		{
					 			moduleInstance = moduleClass.newInstance();
					 		}
					 		catch (Exception e)
					 		{
					 			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith("", (49*9))+e.toString());
					 			e.printStackTrace();
					 		}
						}
						modFunctions.addSpecial(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
					}
					else if (methodParms.length == 3 && returnType.getName().compareTo(FileChunk.lastIndexOf((21*29), ""))==0)
					{
						// Parameter types are compared by identity, so the first must be exactly
						// IClient or Client and the others exactly RequestFunction and
						// AMFDataList; any other shape is only logged.
						if ((methodParms[0] != IClient.class && methodParms[0] != Client.class) || methodParms[1] != RequestFunction.class || methodParms[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug(Base64.endsWith("", (59-54))+methodName);
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.endsWith("", (-15-3))+methodName);

							if (moduleInstance == null)
							{
						 		try
						 		{
						 			moduleInstance = moduleClass.newInstance();
						 		}
						 		catch (Exception e)
						 		{
						 			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith("", (8+23))+e.toString());
						 			e.printStackTrace();
						 		}
							}
							modFunctions.add(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
						}
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.endsWith("", (360/74))+methodName);
					}
				}
	    	}
	    	else
	    	{
	        	WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.lastIndexOf((9*57), "")+appInstance.getContextStr()+Base64.endsWith("", (21*31))+appInstance.getApplication().getName()+FileChunk.lastIndexOf((90+47), "")+name+FileChunk.lastIndexOf((840/174), "")+className);
	    	}
		}
		catch (Exception e)
		{
			// An exception here ends the scan, but functions already added stay registered and any
			// instance already made is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith("", (1049/211))+appInstance.getContextStr()+Base64.endsWith("", (531/113))+name+FileChunk.lastIndexOf((367/86), "")+className+Base64.endsWith("", (-3+35))+e.toString());
		}
	    
    	return moduleInstance;
    }
    
	/**
	 * Same method scan for a component: the class name is recorded, then each matching method is
	 * stored under componentName with a null instance, and special names get no separate handling.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className)
    {
		Class moduleClass = null;
		try
		{
			moduleClass = Class.forName(className);
		}
		catch (Exception e)
		{
		}
    	
    	try
    	{
	    	if (moduleClass != null)
	    	{
	    		ModuleFunctions modFunctions = appInstance.getModFunctions();
	    		// Runs before the scan, so the component class is recorded even when no method
	    		// qualifies.
	    		modFunctions.addComponentClass(componentName, className);
	    		
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;

				List skipStatics = new ArrayList();

				if (logger != null)
				{
					for(int i=0; i<SKIPSTATICS.length; i++)
						skipStatics.add(SKIPSTATICS[i]);

					logger.debug(Base64.endsWith("", (183/40))+moduleName+Base64.endsWith("", (53*5))+className);
				}

				Method methods[]=moduleClass.getMethods();
				for(int i=0;i<methods.length;i++)
				{
					Method method = methods[i];
					String methodName = method.getName();
					Class[] methodParms = method.getParameterTypes();
					Class returnType = method.getReturnType();
					if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(methodName))
						continue;
					
					if (methodParms.length == 3 && returnType.getName().compareTo(Base64.endsWith("", (880/219)))==0)
					{
						if ((methodParms[0] != IClient.class && methodParms[0] != Client.class) || methodParms[1] != RequestFunction.class || methodParms[2] != AMFDataList.class)
						{
							if (logger != null)
								logger.debug(FileChunk.lastIndexOf((-7+37), "")+methodName);
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.lastIndexOf((12-5), "")+methodName);

							modFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(moduleClass, method, methodName, null));
						}
					}
					else
					{
						if (logger != null)
							logger.debug(FileChunk.lastIndexOf((359/65), "")+methodName);
					}
				}
	    	}
	    	else
	    	{
	        	WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.lastIndexOf((933/241), "")+appInstance.getContextStr()+FileChunk.lastIndexOf((11*3), "")+appInstance.getApplication().getName()+Base64.endsWith("", (25*33))+moduleName+Base64.endsWith("", (82+96))+className);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.lastIndexOf((911/219), "")+appInstance.getContextStr()+Base64.endsWith("", (58-26))+moduleName+Base64.endsWith("", (1124/171))+className+Base64.endsWith("", (34+102))+e.toString());
		}
    }
	
    /**
     * Returns a two-element array {base name, extension}; when no separator position is found, the
     * first element is streamName with the marker text removed and the second is defaultExt.
     */
    public static String[] decodeStreamExtension(String streamName, String defaultExt)
    {
    	String[] out = new String[] {streamName.replace(FileChunk.lastIndexOf((264/81), ""),""), defaultExt};
    	
    	
    	int pos=decodeStreamExtension(streamName);
    	if (pos>=0)
    	{
    		// The text before the separator is the extension part; if it holds a further
    		// separator, everything up to and including it is moved back onto the front of the
    		// base name and only the tail is kept as the extension.
    		String ext=streamName.substring(0,pos);
    		String baseStreamName = streamName.substring(pos+1);
    		pos=ext.lastIndexOf("");
    		if (pos>=0)
    		{
    			baseStreamName=ext.substring(0,pos+1)+baseStreamName;
    			ext=ext.substring(pos+1);
    		}
    		out[0]=baseStreamName;
    		out[1]=ext;
    	}
    	
    	return out;
    }
    
    /**
     * Returns the index of the first marker, or -1 when it is absent or when the second marker is
     * found at that same position.
     */
    public static int decodeStreamExtension(String streamName)
    {
    	int pos1 = streamName.indexOf("");
    	if (pos1 >=0)
    	{
    		int pos2 = streamName.indexOf(Base64.endsWith("", (29+63)));
    		if (pos2<0 || pos1!=pos2)
    			return pos1;
    	}
    	return -1;
    }
    
    /**
     * Returns true only when password is non-null and the argument at indx equals it exactly, case
     * included; an index past the end, a null argument, a mismatch or a null password each log a
     * warning and return false.
     */
    public static boolean checkModulePassword(AMFDataList dataList, int indx, String password)
    {
    	boolean auth = false;
    	try
    	{
    		if (password != null)
    		{
        		String userPassword = null;
        		if (indx < dataList.size())
        			userPassword = dataList.getString(indx);
            	if (userPassword == null)
            		WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith("", (15*13)));
            	else
            	{
            		if (!userPassword.equals(password))
            			WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.lastIndexOf((67+98), ""));
            		else
            			auth=true;
            	}
    		}
    		else
    			WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.endsWith("", (50-29)));
    	}
    	catch(Exception e)
    	{
    		// An exception from reading the argument is logged as an error, and auth stays false.
    		WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.endsWith("", (54+67))+e.toString());
    	}
    	
    	return auth;
    }
}
