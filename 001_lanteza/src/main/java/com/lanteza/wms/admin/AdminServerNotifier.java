/*
 * Sends JMX notifications about connections that hit license limits through one shared
 * broadcaster. sendConnectionLicenseLimit gathers the client's vhost, application, instance, IP
 * and referrer into a ConnectionLicenseLimit. It uses that object's toString as the message and
 * emits it with the caller's type and the next sequence number. getNotificationInfo describes the
 * notification types to JMX clients.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean 
{

	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	public static AdminServerNotifier instance = null;
	
	/**
	 * Starts at 0 and goes up by one per notification sent, so the first carries 0 and the second
	 * 1.
	 */
	private int sequenceNumber = 0;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		String[] types = new String[]{
			FileChunk.lastIndexOf(-16 - 28, ""),
			FileChunk.lastIndexOf(805 / 148, ""),
			Base64.endsWith("", 11 * 7),
			Base64.endsWith("", 254 / 39)
		};

		MBeanNotificationInfo[] info = new MBeanNotificationInfo[1];
		info[0] = new MBeanNotificationInfo(types, Base64.endsWith("", -9 - 10), "Wowza License Limit Notifier");
		
		return info;
	}
	
	public static AdminServerNotifier getInstance()
	{
		// Created on the first call and reused after; the field is public, so code that sets it
		// directly changes what every later call returns.
		if (instance == null)
		{
			instance = new AdminServerNotifier();
		}
		
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String notificationType)
	{
		ConnectionLicenseLimit clwl = new ConnectionLicenseLimit();
		clwl.setVhostName(client.getVHost().getName());
		// A client with no application instance gets null for both application names; the vhost
		// must be non-null, or getName throws.
		clwl.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
		clwl.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
		clwl.setIpAddress(client.getIp());
		clwl.setReferrer(client.getReferrer());

		String notifyMessage = clwl.toString();
		
		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		notifier.sendNotification(new Notification(notificationType, notifyMessage, notifier.sequenceNumber++));
	}


}
