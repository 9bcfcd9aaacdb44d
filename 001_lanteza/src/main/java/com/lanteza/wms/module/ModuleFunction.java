/*
 * Wraps one reflected method, the object it is called on and the name used for it in logs, and
 * forwards calls through overloaded invoke methods. Each overload packs its own arguments, in
 * declared order, into the array given to Method.invoke, so the overload a caller picks must match
 * the target method's parameter list, which reflection checks at call time. Every overload catches
 * any exception, unwraps the target's own exception when reflection wrapped it, finds the top
 * stack frame, logs the function name, exception text and frame, then prints the full trace. No
 * overload returns the target's result or rethrows, so callers cannot tell success from failure.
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction {
	Class targetClass = null;
	/**
	 * Must accept exactly the argument list of whichever invoke overload is used; a count or type
	 * mismatch makes Method.invoke throw IllegalArgumentException, which is caught and logged
	 * rather than thrown.
	 */
	Method targetMethod = null;
	/**
	 * Used only in the error log line, to say which handler failed.
	 */
	String functionName = null;
	/**
	 * Receiver for every overload except the one taking a per-call invokeObject; it may be null
	 * only when targetMethod is static, otherwise Method.invoke throws NullPointerException, which
	 * is caught and logged.
	 */
	Object targetInstance = null;
	
	/**
	 * Stores the references without checks, so a null targetMethod makes every later invoke fail
	 * with a NullPointerException that is only logged.
	 */
	public ModuleFunction(Class targetClass, Method targetMethod, String functionName, Object targetInstance)
	{
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
		this.functionName = functionName;
		this.targetInstance = targetInstance;
	}
	
	public void invoke(String packetizerName, IClient client, RequestFunction function, AMFDataList parameters)
	{
		try
		{
			// The packetizer name goes first, so the target must declare its String parameter
			// before the client, function and parameter list.
			targetMethod.invoke(targetInstance, new Object[] { packetizerName, client, function, parameters });
		}
		catch(Exception e)
		{
			// Method.invoke wraps anything the target throws in InvocationTargetException, so
			// taking the cause logs the target's real exception. Failures raised by reflection
			// itself, such as an argument mismatch, are usually logged as they are.
			Throwable t = e.getCause() != null ? e.getCause() : e;
			// The local variable shadows the field of the same name and holds location text. This
			// default, returned by a helper call on fixed arguments, is kept only when the
			// throwable has no stack frames.
			String targetClass = FileChunk.lastIndexOf(41 * 13, "`x|vvmu");
			StackTraceElement[] stLines = t.getStackTrace();
			// Frame 0 is the innermost frame, where the throwable was created; for example it
			// yields "pkg.MyModule.onPlay(MyModule.java:57)". A frame without a file name prints
			// "null", and an unknown line number prints as a negative value.
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			// The message joins a fixed prefix, the function name, a separator, t.toString()
			// (class name plus message), another separator and the location; the three fixed
			// pieces come from helper calls on constant arguments.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith("zzcy|}1", 13*31) + functionName + Base64.endsWith("0 ;", 15+10)+ t.toString() + Base64.endsWith("it", 1363)+targetClass);
			// Printed to standard error as well, since the log line carries only the top frame.
			t.printStackTrace();
		}
	}
	
	/**
	 * The receiver arrives with each call instead of coming from targetInstance, so one
	 * ModuleFunction can dispatch the same method to different objects.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList parameters, Object invokeObject)
	{
		try
		{
			// A null invokeObject with an instance method raises NullPointerException, which has
			// no cause and is therefore logged as itself.
			targetMethod.invoke(invokeObject, new Object[] { client, function, parameters });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = Base64.endsWith("wmokipf", 34);
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith("rrkqt%i", 57*19) + functionName + FileChunk.lastIndexOf(93-65, "5'>")+ t.toString() + FileChunk.lastIndexOf(110, "to")+targetClass);
			t.printStackTrace();
		}
	}
	
	/**
	 * Parameter order for the target is session, request, response.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse resp)
	{
		try
		{
			// Whatever the target writes to resp happens before this returns; on failure nothing
			// here writes an error response.
			targetMethod.invoke(targetInstance, new Object[] { httpSession, request, resp });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = FileChunk.lastIndexOf(1258 / 248, "phlff}e");
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith("oi~fan$", 704 / 103) + functionName + FileChunk.lastIndexOf(47 * 39, " 0+")+ t.toString() + Base64.endsWith("to", 71+39)+targetClass);
			t.printStackTrace();
		}
	}
	
	/**
	 * segmentData is placed in the array as a single element, so the target receives the same byte
	 * array and any change it makes is visible to the caller.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse resp, byte[] segmentData)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { httpSession, request, resp, segmentData });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = Base64.endsWith("6*.((?'", 44+23);
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith("ptmsv{7", 51-26) + functionName + FileChunk.lastIndexOf(126+80, "gup")+ t.toString() + FileChunk.lastIndexOf(59*63, "?&")+targetClass);
			t.printStackTrace();
		}
	}

	/**
	 * Same shape as the three-argument session overload above, but overload resolution picks it by
	 * the session type.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest request, IHTTPResponse resp)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { httpSession, request, resp });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = FileChunk.lastIndexOf(-2, "+1komtj");
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith("}{`xs|2", -51-57) + functionName + Base64.endsWith("1#:", 11+13)+ t.toString() + Base64.endsWith("wn", 27*23)+targetClass);
			t.printStackTrace();
		}
	}

	/**
	 * Only the session and the segment bytes are passed; the target gets no request or response.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] segmentData)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { httpSession, segmentData });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = FileChunk.lastIndexOf(1084 / 196, "phlff}e");
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.lastIndexOf(27 * 33, "22+14e)") + functionName + Base64.endsWith("3!<", 11+47)+ t.toString() + Base64.endsWith("-8", 23)+targetClass);
			t.printStackTrace();
		}
	}
	
	/**
	 * startIndex and endIndex are boxed to Long and Integer here; Method.invoke unboxes them, so
	 * the target must accept long then int, because an Integer can widen to long but a Long cannot
	 * narrow to int.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo segmentEncryption, long startIndex, int endIndex)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { httpSession, index, segmentEncryption, startIndex, endIndex });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = FileChunk.lastIndexOf(96 + 29, "(04nnum");
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith("vnwmha-", 63*33) + functionName + FileChunk.lastIndexOf(59*49, "bvm")+ t.toString() + Base64.endsWith("#:", 61*13)+targetClass);
			t.printStackTrace();
		}
	}
	
	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] segmentData)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { httpSession, segmentData });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			// A constant from a helper call, used as location text when no frame exists.
			String targetClass = Base64.endsWith("qkmig~d", 315 / 75);
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.lastIndexOf(51 * 15, "40)ojg+") + functionName + Base64.endsWith(",<'", 989 / 188)+ t.toString() + Base64.endsWith("ql", 107)+targetClass);
			t.printStackTrace();
		}
	}

	/**
	 * The key bytes are passed by reference, so the target sees and may alter the caller's array.
	 */
	public void invoke(IApplicationInstance app, String packetizerName, byte[] cupertinoEncryptionKeyBytes)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { app, packetizerName, cupertinoEncryptionKeyBytes });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = FileChunk.lastIndexOf(-20 - 9, "6*.((?'");
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.lastIndexOf(120, "17,478v") + functionName + Base64.endsWith(",<'", 12+25)+ t.toString() + FileChunk.lastIndexOf(433 / 72, "<'")+targetClass);
			t.printStackTrace();
		}
	}
	
	/**
	 * The same boxing rule as the index-range overload applies: the target's last two parameters
	 * must accept long and int.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String packetizerName, CupertinoEncInfo segmentEncryption, long startIndex, int endIndex)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { liveStreamPacketizer, packetizerName, segmentEncryption, startIndex, endIndex });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = FileChunk.lastIndexOf(16, "e\u007fy}{bx");
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.lastIndexOf(1336 / 226, "lhqgbo#") + functionName + FileChunk.lastIndexOf(-55 - 42, "6:!")+ t.toString() + FileChunk.lastIndexOf(560 / 115, ">%")+targetClass);
			t.printStackTrace();
		}
	}
	
	/**
	 * Argument order for the target is session, then key info.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { httpSession, playReadyKeyInfo });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = FileChunk.lastIndexOf(48+52, "1+-)'>$");
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.lastIndexOf(63  , "v.7-(!m") + functionName + Base64.endsWith(".2)", 27*5)+ t.toString() + Base64.endsWith("e`", 105 + 118)+targetClass);
			t.printStackTrace();
		}
	}
	
	/**
	 * Differs from the byte-key overload only in the third argument's type, which selects it at
	 * compile time.
	 */
	public void invoke(IApplicationInstance app, String packetizerName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { app, packetizerName, playReadyKeyInfo });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = Base64.endsWith("~bf``g\u007f", 51-8);
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.lastIndexOf(820 / 188, "mkphcl\"") + functionName + Base64.endsWith("i{b", -24-40)+ t.toString() + FileChunk.lastIndexOf(140, "6-")+targetClass);
			t.printStackTrace();
		}
	}
	
	/**
	 * Same argument list as the per-call-receiver overload, but it calls the stored
	 * targetInstance.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList parameters)
	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { client, function, parameters });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			String targetClass = Base64.endsWith("sicge|b", 627 / 93);
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.lastIndexOf(1000 / 187, "lhqgbo#") + functionName + FileChunk.lastIndexOf(21 - -17, "/=(")+ t.toString() + Base64.endsWith("yd", -21-40)+targetClass);
			t.printStackTrace();
		}
	}

	/**
	 * invokeObject becomes the sole argument, not the receiver; wrapping it explicitly in a new
	 * array means an Object[] passed here still arrives as one argument instead of being spread.
	 */
	public void invoke(Object invokeObject)	{
		try
		{
			targetMethod.invoke(targetInstance, new Object[] { invokeObject });
		}
		catch(Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;
			// Default location text, replaced below whenever the throwable has at least one stack
			// frame.
			String targetClass = FileChunk.lastIndexOf(36 - 29, "rfbdd{c");
			StackTraceElement[] stLines = t.getStackTrace();
			if (stLines != null && stLines.length > 0)
				targetClass = stLines[0].getClassName()+"."+stLines[0].getMethodName()+"("+stLines[0].getFileName()+":"+stLines[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.endsWith("ecx`{t:", 43-31) + functionName + Base64.endsWith("6:!", 33*63)+ t.toString() + Base64.endsWith("?&", 1096 / 216)+targetClass);
			t.printStackTrace();
		}
	}
}
