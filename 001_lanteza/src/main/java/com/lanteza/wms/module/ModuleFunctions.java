/*
 * Keeps the registry that routes calls to module methods. Ordinary functions are stored by name in
 * lists, so several modules can register the same name. invoke runs the last one added, and
 * invokePrevious lets a handler pass control to the entry registered just before it. Special
 * functions are event hooks whose names are fixed by SPECIALFUNCTIONS when the registry is built,
 * and each on... method dispatches its arguments to every function registered under its hook name.
 * Components are classes registered by key, created by reflection on first use for each instance
 * name, and then cached.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Fixed set of hook names. The constructor creates one empty list per entry, and only these
	 * names are accepted by addSpecial or reported by isSpecial.
	 */
	public final static String[] SPECIALFUNCTIONS =
	{
		FileChunk.lastIndexOf(47 * 59, ""),
		Base64.endsWith("", 552 / 155),
		Base64.endsWith("", 1251 / 235),
		Base64.endsWith("", 48 - 2),
		FileChunk.lastIndexOf(51 * 59, ""),
		FileChunk.lastIndexOf(27 * 53, ""),
		FileChunk.lastIndexOf(56 + 80, ""),
		FileChunk.lastIndexOf(713 / 119, ""),
		FileChunk.lastIndexOf(-51 - -14, ""),
		Base64.endsWith("", 91 + 81),
		Base64.endsWith("", 127 + 8),
		Base64.endsWith("", 79 + 51),
		Base64.endsWith("", 25 + 31),
		FileChunk.lastIndexOf(39 * 59, ""),
		Base64.endsWith("", 303 / 55),
		Base64.endsWith("", 27 * 35),
		Base64.endsWith("", 15 * 25),
		FileChunk.lastIndexOf(63 * 49, ""),
		Base64.endsWith("", 21 * 25),
		Base64.endsWith("", 10 + 84),
		FileChunk.lastIndexOf(35 + 47, ""),
		FileChunk.lastIndexOf(23 * 27, ""),
		Base64.endsWith("", 1273 / 239),
		Base64.endsWith("", 43 * 27),
		FileChunk.lastIndexOf(231 / 49, ""),
		FileChunk.lastIndexOf(13 * 61, ""),
		FileChunk.lastIndexOf(57 * 47, ""),
		FileChunk.lastIndexOf(46 - 45, ""),
		FileChunk.lastIndexOf(45 - -19, ""),
		FileChunk.lastIndexOf(45 * 45, ""),
	};
	
	/**
	 * Maps each ordinary function name to its handlers in registration order. A list is created on
	 * the first add, so any list stored here holds at least one entry.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Maps each hook name to its handlers. Keys are fixed at construction and never added later,
	 * so a lookup for any other name returns null.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from component key to ComponentItem. Values are cast back on read, and
	 * addComponentClass is the only writer.
	 */
	private Map components = new HashMap();
	
	public ModuleFunctions()
	{
		// Creating every list up front lets the dispatch helpers iterate specialFunctions.get(...)
		// directly and lets isOnCall call size() on the result.
		for (int i=0; i<SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends rather than replaces. Registering the same name twice keeps both handlers, and the
	 * newer one becomes the one invoke calls.
	 */
	public void add(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> functionList = functions.get(functionName);
		if (functionList == null)
		{
			functionList = new ArrayList<ModuleFunction>();
			functions.put(functionName, functionList);
		}
		functionList.add(moduleFunction);
	}
	
	/**
	 * Names outside SPECIALFUNCTIONS find no list and are dropped without error, unlike add, which
	 * accepts any name.
	 */
	public void addSpecial(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> functionList = specialFunctions.get(functionName);
		if (functionList != null)
			functionList.add(moduleFunction);
	}
	
	/**
	 * Counts distinct ordinary function names, not handlers and not hooks. Two handlers under one
	 * name count once.
	 */
	public int size()
	{
		return functions.size();
	}
	
	/**
	 * Returns the most recently added handler. Lists are never left empty, so size()-1 is at least
	 * 0. An unknown name gives null.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> functionList = functions.get(functionName);
		if (functionList != null)
			return functionList.get(functionList.size()-1);
		return null;
	}
	
	/**
	 * Index counts from the first registration. An index outside the list makes ArrayList.get
	 * throw IndexOutOfBoundsException rather than return null.
	 */
	public ModuleFunction get(String functionName, int index)
	{
		List<ModuleFunction> functionList = functions.get(functionName);
		if (functionList != null)
			return functionList.get(index);
		return null;
	}
	
	/**
	 * Finds the handler whose targetInstance is the given object, comparing by reference rather
	 * than equals. Returns the first match, or -1 when the name or the object is absent.
	 */
	public int getIndex(String functionName, Object objFunction)
	{
		List<ModuleFunction> functionList = functions.get(functionName);
		if (functionList != null)
		{
			int index = 0;
			for (ModuleFunction moduleFunction : functionList)
			{
				if (moduleFunction.targetInstance == objFunction)
					return index;
				index++;
			}
		}
		return -1;
	}
	
	public boolean exists(String functionName)
	{
		return functions.containsKey(functionName);
	}
	
	/**
	 * Passes control to the handler registered just before the caller's. Example: with handlers A,
	 * B and C under one name and from being C's target, getIndex gives 2, so B (index 1) runs and
	 * true is returned. If from is the first handler (index 0) or is not registered (-1), nothing
	 * runs and false is returned.
	 */
	public boolean invokePrevious(String functionName, Object from, IClient client, RequestFunction reqFunction, AMFDataList params)
	{
		boolean result = false;
		int index = getIndex(functionName, from);
		if (index > 0)
		{
			ModuleFunction moduleFunction = get(functionName, index-1);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, reqFunction, params);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Runs only the newest handler for the name; earlier ones run only if it calls invokePrevious.
	 * Returns false when no handler is registered.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction reqFunction, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(functionName);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, reqFunction, params);
			return true;
		}
		return false;
	}
	
	public boolean invokeComponent(String component, IClient client, RequestFunction reqFunction, AMFDataList params)
	{
		// component string holds three parts: component class, instance name and function name
		String[] componentParts = component.split(Base64.endsWith("", 15 - -13));
		// Any other part count, such as a string without the separator, falls through to false.
		if (componentParts.length == 3)
		{
			String componentClass = componentParts[0];
			String componentName = componentParts[1];
			String functionName = componentParts[2];
		
			// Components must first be declared with addComponentClass; unknown keys return false.
			ComponentItem componentItem = (ComponentItem)components.get(componentClass);
			if (componentItem != null)
			{
				ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(componentName);
				// One object is created per instance name through its no-argument constructor and
				// cached in the item, so later calls with the same instance name reuse that object
				// and its state.
				if (componentInstance ==  null)
				{
					try
					{
					    Class componentClazz = Class.forName(componentItem.classStr);
					    if (componentClazz != null)
					    {
					    	Object obj = componentClazz.newInstance();
					    	componentInstance = new ComponentInstance(componentName, obj);
					    	componentItem.instances.put(componentName, componentInstance);
					    }
					}
					catch (Exception e)
					{
						// Creation errors are logged with the class string and the exception text,
						// and are not rethrown.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith("", 428 / 108) + componentItem.classStr + Base64.endsWith("", -54 - 24) + e.toString());
					}
				}

				// Functions are looked up per component class, not per instance, so all instances
				// of a class share one handler mapping. The target object is passed in explicitly
				// on each call.
				ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(functionName);
				if (moduleFunction != null)
				{
					moduleFunction.invoke(client, reqFunction, params, componentInstance.instance);
					// For one specific function name, the cached instance is removed after the
					// call, so the next call under that instance name builds a new object.
					if (functionName.equals(Base64.endsWith("", -49 - 38)))
						componentItem.instances.remove(componentName);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same pattern for every invokeSpecial... helper. The name must be one of the keys created in
	 * the constructor, because the list is iterated directly. Every non-null handler runs in
	 * registration order, and the result is true if at least one ran. This variant also passes the
	 * extra string to each handler.
	 */
	private final boolean invokeSpecialWithArg(String functionName, String arg, IClient client, RequestFunction reqFunction, AMFDataList params)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg, client, reqFunction, params);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecial(String functionName, IClient client, RequestFunction reqFunction, AMFDataList params)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, reqFunction, params);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * The Cupertino, San Jose, data, chunk, instance and PlayReady variants differ only in which
	 * ModuleFunction.invoke overload receives their arguments.
	 */
	private final boolean invokeSpecialCupertinoRequest(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse response)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, request, response);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecialCupertinoRequestData(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse response, byte[] bytes)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, request, response, bytes);
				result = true;
			}
		}
		return result;
	}
	private final boolean invokeSpecialSanJoseRequest(String functionName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest request, IHTTPResponse response)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, request, response);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecialCupertinoData(String functionName, HTTPStreamerSessionCupertino httpSession, byte[] bytes)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, bytes);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecialCupertinoChunk(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo entry, long streamPlayTime, int duration)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, index, entry, streamPlayTime, duration);
				result = true;
			}
		}
		return result;
	}	
	
	private final boolean invokeSpecialSanJoseData(String functionName, HTTPStreamerSessionSanJose httpSession, byte[] bytes)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, bytes);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecialInstanceData(String functionName, IApplicationInstance appInstance, String streamName, byte[] bytes)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, streamName, bytes);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecialPacketizerChunk(String functionName, ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo encInfo, long streamPlayTime, int duration)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(packetizer, streamName, encInfo, streamPlayTime, duration);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecialSmoothPlayReady(String functionName, HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(smoothSession, keyInfo);
				result = true;
			}
		}
		return result;
	}	
	
	private final boolean invokeSpecialInstancePlayReady(String functionName, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, streamName, keyInfo);
				result = true;
			}
		}
		return result;
	}	
	
	/**
	 * Used by the lifecycle hooks that forward a single object, such as an application instance, a
	 * client, a stream or a session.
	 */
	private final boolean invokeSpecialObject(String functionName, Object arg)
	{
		boolean result = false;
		for (ModuleFunction moduleFunction : specialFunctions.get(functionName))
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg);
				result = true;
			}
		}
		return result;
	}

	/**
	 * The public hooks ignore the helpers' return value, so callers cannot tell whether any
	 * handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialObject(Base64.endsWith("", 936 / 152), appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialObject(Base64.endsWith("", 35 * 35), appInstance);
	}
	
	/**
	 * Unlike onDisconnect and the other single-object hooks, onConnect also forwards the request
	 * function and its parameters.
	 */
	public void onConnect(IClient client, RequestFunction reqFunction, AMFDataList params)
	{
		invokeSpecial(FileChunk.lastIndexOf(880 / 131, ""), client, reqFunction, params);
	}
	
	public void onDisconnect(IClient client)
	{
		invokeSpecialObject(FileChunk.lastIndexOf(29 * 63, ""), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		invokeSpecialObject(Base64.endsWith("", 440 / 97), client);
	}
	
	public void onConnectReject(IClient client)
	{
		invokeSpecialObject(Base64.endsWith("", 23 * 21), client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialObject(FileChunk.lastIndexOf(16 - -16, ""), stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialObject(Base64.endsWith("", 39 - 16), stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(Base64.endsWith("", 35 * 7), httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(Base64.endsWith("", -5 - -6), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(FileChunk.lastIndexOf(28 + 105, ""), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(FileChunk.lastIndexOf(115 + 55, ""), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(Base64.endsWith("", 15 - -49), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(FileChunk.lastIndexOf(75 + 39, ""), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer smoothSession)
	{
		invokeSpecialObject(Base64.endsWith("", 66 + 91), smoothSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer smoothSession)
	{
		invokeSpecialObject(FileChunk.lastIndexOf(23 * 49, ""), smoothSession);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialObject(FileChunk.lastIndexOf(526 / 168, ""), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialObject(FileChunk.lastIndexOf(466 / 85, ""), rtpSession);
	}
	
	/**
	 * Among the encryption key hooks, the request variants pass the HTTP request and response, the
	 * create variants pass a byte array, and the chunk variants also pass the stream play time and
	 * duration.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse response)
	{
		invokeSpecialCupertinoRequest(Base64.endsWith("", 126 - 14), httpSession, request, response);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse response, byte[] bytes)
	{
		invokeSpecialCupertinoRequestData(FileChunk.lastIndexOf(372 / 60, ""), httpSession, request, response, bytes);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest request, IHTTPResponse response)
	{
		invokeSpecialSanJoseRequest(FileChunk.lastIndexOf(32 - 50, ""), httpSession, request, response);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] bytes)
	{
		invokeSpecialCupertinoData(FileChunk.lastIndexOf(61 * 15, ""), httpSession, bytes);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo entry, long streamPlayTime, int duration)
	{
		invokeSpecialCupertinoChunk(Base64.endsWith("", 21 * 15), httpSession, index, entry, streamPlayTime, duration);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] bytes)
	{
		invokeSpecialSanJoseData(Base64.endsWith("", 415 / 110), httpSession, bytes);
	}
	
	/**
	 * Live key hooks are keyed by application instance and stream name instead of by an HTTP
	 * session.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] bytes)
	{
		invokeSpecialInstanceData(FileChunk.lastIndexOf(27 * 43, ""), appInstance, streamName, bytes);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo encInfo, long streamPlayTime, int duration)
	{
		invokeSpecialPacketizerChunk(FileChunk.lastIndexOf(-50 - -46, ""), packetizer, streamName, encInfo, streamPlayTime, duration);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] bytes)
	{
		invokeSpecialInstanceData(Base64.endsWith("", 3 * 15), appInstance, streamName, bytes);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecialSmoothPlayReady(Base64.endsWith("", 31 * 29), smoothSession, keyInfo);
	}

	/**
	 * The string handed to handlers is named uniqueKey here but takes the same position as
	 * streamName in the other instance hooks.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String uniqueKey, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecialInstancePlayReady(FileChunk.lastIndexOf(15 * 25, ""), appInstance, uniqueKey, keyInfo);
	}
	
	/**
	 * Runs every handler for this hook name, passing the called function's name as the string
	 * argument so that a single handler sees every call made through onCall.
	 */
	public void onCall(String functionName, IClient client, RequestFunction reqFunction, AMFDataList params)
	{
		invokeSpecialWithArg(FileChunk.lastIndexOf(40 - -37, ""), functionName, client, reqFunction, params);
	}
	
	/**
	 * True when at least one handler is registered under the hook name read here. That list was
	 * created in the constructor, so size() always has a list to act on.
	 */
	public boolean isOnCall()
	{
		return specialFunctions.get(Base64.endsWith("", 65 + 92)).size() > 0;
	}
	
	/**
	 * Checks only hook names fixed in SPECIALFUNCTIONS; ordinary names registered through add are
	 * not reported.
	 */
	public boolean isSpecial(String specialName)
	{
		return specialFunctions.containsKey(specialName); 
	}
	
	/**
	 * Ignored when the component class was not declared first. A second function under the same
	 * name replaces the first, unlike add.
	 */
	public void addComponentFunction(String componentClass, String functionName, ModuleFunction moduleFunction)
	{
		ComponentItem componentItem = (ComponentItem)components.get(componentClass);
		if (componentItem != null)
			componentItem.functions.put(functionName, moduleFunction);
	}
	
	/**
	 * The first declaration wins. A later call with the same key and a different class string
	 * leaves the original class string in place.
	 */
	public void addComponentClass(String componentClass, String classStr)
	{
		ComponentItem componentItem = (ComponentItem)components.get(componentClass);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(componentClass, classStr);
			components.put(componentClass, componentItem);
		}
	}
	
	/**
	 * Pairs an instance name with the object created for it by reflection.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * Per-component record. classStr is the class name passed to Class.forName, functions maps
	 * function names to handlers, and instances caches created objects by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
}
