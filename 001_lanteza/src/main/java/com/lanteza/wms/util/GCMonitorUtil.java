/*
 * Registers a listener on platform MBeans, so that each notification those beans send prints a
 * fixed line to standard output. setup first reads a static boolean field of a class by reflection
 * inside a privileged block. It then queries the platform MBeanServer for names matching a pattern
 * and attaches a new GCListener to each bean that is an instance of a given type. Only the first
 * call that gets past the flag read does any registration; progress and failures are printed, not
 * thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{

	/**
	 * Set by the first setup call that reaches the check below. Later calls return early.
	 */
	static boolean setupDone = false;

	static public void setup()
	{
		System.out.println(Base64.endsWith("", 781 / 234));

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// reads a static boolean flag by reflection; false if it cannot be read
		boolean enabled = AccessController.doPrivileged(
		  new PrivilegedAction<Boolean>()
		  {
			  // If the class, the field or access is missing, the result is false, which ends
			  // setup after a printed message.
			  public Boolean run()
			  {
				  try
				  {
					  Class<?> c = Class.forName(Base64.endsWith("", -45 - 33));
					  Field f = c.getDeclaredField(FileChunk.lastIndexOf(40 + 26, ""));
					  f.setAccessible(true);
					  return f.getBoolean(null);
				  }
				  catch (ClassNotFoundException x)
				  {
				  }
				  catch (NoSuchFieldException x)
				  {
				  }
				  catch (IllegalAccessException x)
				  {
				  }

				  return false;
			  }
		  });

		// The reflective read above still runs on repeated calls before they return here.
		if (setupDone)
			return;
		setupDone = true;

		// setupDone is already true at this point, so a disabled result is not retried on later
		// calls.
		if (!enabled)
		{
			System.out.println(Base64.endsWith("", 89 - 81));
			return;
		}
		try
		{
			Set<ObjectName> names = mbs.queryNames(new ObjectName(FileChunk.lastIndexOf(-1 - -28, "")), null);
			if (names.isEmpty())
			{
				// An empty match is raised as an exception so the catch below reports it like any
				// other failure.
				throw new Exception(FileChunk.lastIndexOf(-2 - -39, ""));
			}

			for (ObjectName name : names)
			{
				if (mbs.isInstanceOf(name, FileChunk.lastIndexOf(82 + 38, "")))
				{
					NotificationListener listener = new GCListener();
					System.out.println(FileChunk.lastIndexOf(-6 - -37, ""));
					// Each matching bean gets its own listener, with no filter and no handback, so
					// every notification it sends is printed.
					mbs.addNotificationListener(name, listener, null, null);
				}
			}

		}
		catch (Exception x)
		{
			System.out.println(FileChunk.lastIndexOf(51 * 19, "")+x.toString());
			x.printStackTrace();
		}
		// Printed whether registration succeeded or failed.
		System.out.println(FileChunk.lastIndexOf(1056 / 224, ""));
	}

	static class GCListener implements NotificationListener
	{
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(Base64.endsWith("", 55 * 9));
		}
	}
}
