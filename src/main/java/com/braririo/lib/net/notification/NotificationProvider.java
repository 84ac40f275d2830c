/*
 * Pairs a notification with the id under which it is shown.
 */
package com.braririo.lib.net.notification;

import android.app.Notification;
import android.content.Context;

/**
 * Supplies a notification and its id.
 */
public interface NotificationProvider {
  int getId();
  Notification buildNotification(Context context);
}
