package com.lanteza.wms.admin;

import javax.management.NotificationEmitter;

/**
 * Management interface of the server notifier: it emits the license limit notifications.
 */
public interface AdminServerNotifierMBean extends NotificationEmitter
{
}
