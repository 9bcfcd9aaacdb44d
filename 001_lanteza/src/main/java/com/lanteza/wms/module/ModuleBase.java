/*
 * Static helpers for module methods that receive the client's call as an AMFDataList. Index 0
 * holds the method name, index 1 the callback ID, and user arguments start at index 3. The
 * parameter readers compare the index with the list size and return a default when the index is
 * past the end or the AMF type does not match. The sendResult overloads queue a reply on the
 * client only when the callback ID is positive. The status-error senders always queue an info
 * object and log any exception instead of throwing.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase {

	/**
	 * User arguments start at 3, so indexes 1 and 2 are never read through these; getParamCount
	 * subtracts the same 3 leading slots.
	 */
	public static final int PARAMMETHODNAME = 0;
    public static final int PARAM1 = 3;
    public static final int PARAM2 = 4;
    public static final int PARAM3 = 5;
    public static final int PARAM4 = 6;
    public static final int PARAM5 = 7;
    public static final int PARAM6 = 8;
    public static final int PARAM7 = 9;
    public static final int PARAM8 = 10;
    public static final int PARAM9 = 11;
    public static final int PARAM10 = 12;

    /**
     * Callback results carry one leading slot, so these start at 1; getCallbackParamCount
     * subtracts that one slot.
     */
    public static final int CALLBACK_PARAM1	= 1;
    public static final int CALLBACK_PARAM2 = 2;
    public static final int CALLBACK_PARAM3 = 3;
    public static final int CALLBACK_PARAM4 = 4;
    public static final int CALLBACK_PARAM5 = 5;
    public static final int CALLBACK_PARAM6 = 6;
    public static final int CALLBACK_PARAM7 = 7;
    public static final int CALLBACK_PARAM8 = 8;
    public static final int CALLBACK_PARAM9 = 9;
    public static final int CALLBACK_PARAM10 = 10;
    
    /**
     * The codes are not contiguous (4 to 9 and 11 have no constant), so compare against the named
     * values rather than testing ranges.
     */
    public static final int PLAYTRANSITION_APPEND								=	0;
    public static final int PLAYTRANSITION_RESET								= 	1;
    public static final int PLAYTRANSITION_APPEND_IMMEDIATE						= 	2;
    public static final int PLAYTRANSITION_RESET_IMMEDIATE						= 	3;
    public static final int PLAYTRANSITION_STOP									= 	10;
    public static final int PLAYTRANSITION_SWAP									= 	12;
    public static final int PLAYTRANSITION_SWITCH								= 	13;
    public static final int PLAYTRANSITION_UNKNOWN								= 	14;
    
    public static final String PLAYTRANSITIONSTR_APPEND							=	"";
    public static final String PLAYTRANSITIONSTR_RESET							= 	"";
    public static final String PLAYTRANSITIONSTR_STOP							= 	"";
    public static final String PLAYTRANSITIONSTR_SWAP							= 	"";
    public static final String PLAYTRANSITIONSTR_SWITCH							= 	"";
    public static final String PLAYTRANSITIONSTR_UNKNOWN						= 	"";
    
	/**
	 * A list of size 5 gives 2 user arguments; a list shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList paramList)
	{
		return paramList.size()-3;		
	}
	
	/**
	 * A list of size 4 gives 3 callback values.
	 */
	protected static int getCallbackParamCount(AMFDataList paramList)
	{
		return paramList.size()-1;
	}
	
	/**
	 * An out-of-range index and a null entry both report the fallback type, so callers cannot tell
	 * a missing argument from an explicit null.
	 */
	protected static int getParamType(AMFDataList paramList,int paramNum)
	{
		// AMF0 null type
		int paramType=5;
		if(paramList.size()>paramNum)
		{
			AMFData item = paramList.get(paramNum);
			if(item != null)
			{
				paramType=item.getType();
			}
		}
		return paramType;
	}
    
	/**
	 * Returns null when paramNum is at or past the end; the item's type is not checked.
	 */
	protected static AMFData getParam(AMFDataList paramList,int paramNum)
	{
		AMFData param = null;
		if(paramList.size()>paramNum)
		{
			param = paramList.get(paramNum);	
		}
		return param;
	}
    
	/**
	 * The cast is not type-checked, so any other AMF type at that index throws ClassCastException;
	 * an out-of-range index gives null.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList paramList,int paramNum)
	{
		AMFDataMixedArray mixedArray=null;
		if(paramList.size()>paramNum)
		{
			mixedArray=(AMFDataMixedArray)paramList.get(paramNum);	
		}
		return mixedArray;
	}
	/**
	 * Same contract as getParamMixedArray: null past the end, ClassCastException for a non-object
	 * item.
	 */
	protected static AMFDataObj getParamObj(AMFDataList paramList,int paramNum)
	{
		AMFDataObj amfObj=null;
		if(paramList.size()>paramNum)
		{
			amfObj=(AMFDataObj)paramList.get(paramNum);	
		}
		return amfObj;
	}

	protected static String getParamString(AMFDataList paramList,int paramNum)
	{
		return getParamString(paramList, paramNum,null);
	}

	/**
	 * A string item returns its value, an explicit AMF null returns null even when defVal is set,
	 * and any other type keeps defVal. A null entry in the list throws NullPointerException on
	 * getType.
	 */
	protected static String getParamString(AMFDataList paramList,int paramNum,String defVal)
	{
		String paramValue=defVal;
		if(paramList.size()>paramNum)
		{
			AMFData param=paramList.get(paramNum);
			if(param.getType()==AMFData.DATA_TYPE_STRING)
				paramValue=(String)param.getValue();
			else if(param.getType()==AMFData.DATA_TYPE_NULL)
				paramValue=null;
		}
		return paramValue;
	}
	
	/**
	 * Only a DATA_TYPE_DATE item yields a value; anything else, including an out-of-range index,
	 * gives null.
	 */
	protected static Date getParamDate(AMFDataList paramList,int paramNum) 
	{
		Date paramValue=null;
		if(paramList.size()>paramNum)
		{
			AMFData param=paramList.get(paramNum);
			if(param.getType()==AMFData.DATA_TYPE_DATE)
				paramValue=(Date)param.getValue();
		}
		return paramValue;
	}

	protected static int getParamInt(AMFDataList paramList,int paramNum)
	{
		return getParamInt(paramList, paramNum, 0);
	}
	
	/**
	 * AMF numbers arrive as Double, and intValue truncates toward zero, so 3.9 gives 3 and -2.7
	 * gives -2. Values beyond the int range saturate at Integer.MAX_VALUE or MIN_VALUE.
	 */
	protected static int getParamInt(AMFDataList paramList,int paramNum,int defVal)
	{
		int paramValue=defVal;
		if(paramList.size()>paramNum)
		{
			AMFData param = paramList.get(paramNum);
			if(param.getType() == AMFData.DATA_TYPE_NUMBER)
				paramValue = ((Double)param.getValue()).intValue();
		}
		return paramValue;
	}

	protected static double getParamDouble(AMFDataList paramList,int paramNum)
	{
		return getParamDouble(paramList, paramNum, 0.0);
	}
	
	/**
	 * The Double is unboxed unchanged; a non-number item keeps defVal.
	 */
	protected static double getParamDouble(AMFDataList paramList,int paramNum,double defVal)
	{
		double paramValue=defVal;
		if(paramList.size()>paramNum)
		{
			AMFData param = paramList.get(paramNum);
			if(param.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				paramValue = (Double)param.getValue();
			}
		}
		return paramValue;
	}
	
	protected static long getParamLong(AMFDataList paramList,int paramNum)
	{
		return getParamLong(paramList, paramNum, 0);
	}
	
	/**
	 * longValue truncates like getParamInt but keeps larger values, so 1.5e10 becomes 15000000000,
	 * which would saturate as an int.
	 */
	protected static long getParamLong(AMFDataList paramList,int paramNum,long defVal)
	{
		long paramValue=defVal;
		if(paramList.size()>paramNum)
		{
			AMFData param = paramList.get(paramNum);
			if(param.getType() == AMFData.DATA_TYPE_NUMBER)
				paramValue = ((Double)param.getValue()).longValue();
		}
		return paramValue;
	}
	
	protected static boolean getParamBoolean(AMFDataList paramList,int paramNum)
	{
		return getParamBoolean(paramList, paramNum, false);
	}
	
	/**
	 * A boolean item is used directly. A string item is compared case-insensitively with two
	 * strings, and a string matching neither gives false, not defVal. Other types keep defVal.
	 */
	protected static boolean getParamBoolean(AMFDataList paramList,int paramNum,boolean defVal)
	{
		boolean paramValue=defVal;
		if(paramList.size()>paramNum)
		{
			AMFData param = paramList.get(paramNum);
			if(param.getType() == AMFData.DATA_TYPE_BOOLEAN)
				paramValue = ((Boolean)param.getValue()).booleanValue();
			else if(param.getType() == AMFData.DATA_TYPE_STRING)
			{
				String paramString = (String)param.getValue();
				paramValue = (paramString.compareToIgnoreCase(Base64.endsWith("",126 - 7)) == 0 || paramString.compareToIgnoreCase(Base64.endsWith("",93 + 3)) == 0);
			}
		}
		return paramValue;
	}
	
	
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		return appInstance;
	}

	/**
	 * Chains through the app instance, so a client without one throws NullPointerException.
	 */
	protected static IApplication getApplication(IClient client)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		IApplication app = appInstance.getApplication();
		return app;
	}
	
	/**
	 * Index 1 must hold an AMF number, or the Double cast throws. This is the same positive-ID
	 * test the sendResult overloads apply before queuing a reply.
	 */
	protected static boolean isSendResult(AMFDataList paramList)
	{
		double callbackID = (Double)paramList.get(CALLBACK_PARAM1).getValue();
		return (callbackID > 0.0);
	}

	protected static IVHost getVHost(IClient client)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		IApplication app = appInstance.getApplication();
		IVHost vhost = app.getVHost();
		return vhost;
	}
	
	
	/**
	 * The callback ID is passed to createDefaultMessage with the message name. Returns true once
	 * the reply is queued; a zero or negative ID queues nothing and returns false.
	 */
	protected static boolean sendResult(IClient client,AMFDataList paramList,String param1)
	{
		double callbackID = (Double)paramList.get(CALLBACK_PARAM1).getValue();

		if(callbackID > 0.0)
		{
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.endsWith("",9 - -48),callbackID);
			responseFunction.addBody(new AMFDataItem(param1));
			// The reply is added to the client's response list, not written out here.
			client.getRespFunctions().add(responseFunction);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Same flow as the String overload, with the boolean wrapped as the single body item.
	 */
	protected static boolean sendResult(IClient client,AMFDataList paramList,boolean param1)
	{
		double callbackID = (Double)paramList.get(CALLBACK_PARAM1).getValue();

		if(callbackID > 0.0)
		{
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.endsWith("",165 / 45),callbackID);
			responseFunction.addBody(new AMFDataItem(param1));
			client.getRespFunctions().add(responseFunction);
			return true;
		}
		return false;
	}

	
	/**
	 * Widens to double so the body is an AMF number; 7 is sent as 7.0 through the double overload.
	 */
	protected static boolean sendResult(IClient client,AMFDataList paramList,int param1)
	{
		return sendResult(client, paramList, (double)param1);
	}
	
	protected static boolean sendResult(IClient client,AMFDataList paramList,double param1)
	{
		double callbackID = (Double)paramList.get(CALLBACK_PARAM1).getValue();

		if(callbackID > 0.0)
		{
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(FileChunk.lastIndexOf(18 - 10,""),callbackID);
			responseFunction.addBody(new AMFDataItem(param1));
			client.getRespFunctions().add(responseFunction);
			return true;
		}
		return false;
	}


	/**
	 * The AMFData is added as the body unwrapped, so callers can return objects or arrays.
	 */
	protected static boolean sendResult(IClient client,AMFDataList paramList,AMFData param1)
	{
		double callbackID = (Double)paramList.get(CALLBACK_PARAM1).getValue();

		if(callbackID > 0.0)
		{
			ResponseFunction responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(FileChunk.lastIndexOf(31 + 23,""),callbackID);
			responseFunction.addBody(param1);
			client.getRespFunctions().add(responseFunction);
			return true;
		}
		return false;
	}
	
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * getSrc gives the stream index the call was made on. An index of 0 or below returns null
	 * without a lookup.
	 */
	protected static IMediaStream getStream(IClient client,RequestFunction function)
	{
		IMediaStream stream = null;
		int streamIdx = function.getSrc();
		if(streamIdx > 0)
		{
			stream = getAppInstance(client).getStreams().getStream(client,streamIdx);
		}
		
		return stream;
	}

	/**
	 * The method name at index 0 selects which chained handler ModuleFunctions runs, with module
	 * passed through. A null client, app instance or ModuleFunctions makes this a silent no-op.
	 */
	protected static void invokePrevious(Object module,IClient client,RequestFunction function,AMFDataList commandList) 
	{
		if(client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if(appInstance != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if(modFunctions != null)
				{
					String methodName = commandList.getString(PARAMMETHODNAME);
					modFunctions.invokePrevious(methodName,module, client, function, commandList);
				}
			}
		}
	}
	
	/**
	 * Instance form that passes this module as the caller.
	 */
	protected void invokePrevious(IClient client,RequestFunction function,AMFDataList commandList)
	{
		invokePrevious(this,client, function, commandList);
	}

	/**
	 * Queues an info object with four entries: a fixed value, code, description and the client ID.
	 * Any exception is logged, so the caller never sees a failure.
	 */
	protected static void sendClientOnStatusError(IClient client,String code,String description)
	{
        try
        {
            RequestFunction function = null;
            ResponseFunction messageCall = new ResponseFunction(client);
            // Callback ID 0.0 is passed instead of one from the request.
            messageCall.createDefaultMessage(Base64.endsWith("", 5 * 33),0.0);

            AMFDataObj newErrortInfo = null;
            AMFDataObj errortInfo = new AMFDataObj();
            errortInfo.put(FileChunk.lastIndexOf(53 * 9,""),new AMFDataItem(Base64.endsWith("", 267 / 41)));
            errortInfo.put(FileChunk.lastIndexOf(59 * 47,""),new AMFDataItem(code));
            errortInfo.put(Base64.endsWith("", 321 / 58),new AMFDataItem(description));
            // The client ID is stored as a double because AMF numbers are doubles.
            errortInfo.put(Base64.endsWith("", 884 / 219),new AMFDataItem((double) client.getClientId()));
            
            messageCall.addBody(errortInfo);
            client.getRespFunctions().add(messageCall);
        } 
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(37 * 13,"")+e.toString());
        }
	}
	
	/**
	 * Builds the same four-entry info object as sendClientOnStatusError, but from the stream's
	 * response object and tagged with the stream's source index.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream,String code,String description)
	{
		// These two calls run before the try, so a null stream throws to the caller instead of
		// being logged.
		@SuppressWarnings("unused")
		String streamName = stream.getName();
		IClient streamClient = stream.getClient();
        try
        {
            RequestFunction function = null;
                
            ResponseFunction messageStream = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
            messageStream.createDefaultMessage(FileChunk.lastIndexOf(3 * 51,""),0.0);
            // Copies the stream's src, the same index getStream uses to look streams up.
            messageStream.setSrc(stream.getSrc());
            AMFDataObj newErrortInfo = null;
            AMFDataObj errortInfo = new AMFDataObj();
            errortInfo.put(Base64.endsWith("",21 * 29),new AMFDataItem(Base64.endsWith("", 52 - -22)));
            errortInfo.put(FileChunk.lastIndexOf(5 * 13,""),new AMFDataItem(code));
            errortInfo.put(FileChunk.lastIndexOf(116 - 90,""),new AMFDataItem(description));
            errortInfo.put(Base64.endsWith("", -38 - -26),new AMFDataItem((double) streamClient.getClientId()));
    
            messageStream.addBody(errortInfo);
            // Queued on the stream's owning client, not on a client passed in.
            streamClient.getRespFunctions().add(messageStream);            
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("",3 * 49)+e.toString());
        }
	}

}
