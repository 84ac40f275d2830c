/*
 * Builds the foreground notification and its id through one swappable, process-wide
 * NotificationProvider. Until setProvider is called, a default provider gives id 1094, the icon in
 * iconResId, and a title and text loaded from titleResId and contentResId. A resource id of 0
 * leaves that text empty. The static fields are read when buildNotification runs, so they must be
 * set before that call.
 */
package com.braririo.lib.net.notification;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.braririo.lib.net.R;

public class NotificationHelper {
  public static int titleResId = 0;
  public static int contentResId = 0;
  public static int iconResId = R.drawable.ic_launcher_background;

  static private NotificationProvider defaultProvider = new NotificationProvider() {
    @Override
    public int getId() {
      return 1094;
    }

    @Override
    public Notification buildNotification(Context context) {
      String sTitle = "";
      String sContent = "";
      if (titleResId != 0) {
        sTitle = context.getResources().getString(titleResId);
      }
      if (contentResId != 0) {
        sContent = context.getResources().getString(contentResId);
      }
      return new NotificationCompat
          .Builder(context)
          .setContentTitle(sTitle)
          .setContentText(sContent)
          .setSmallIcon(iconResId)
          .build();
    }
  };

  /**
   * buildNotification and getNotificationId both go through this one field, so replacing it
   * between the two calls makes them disagree.
   */
  static private NotificationProvider provider = defaultProvider;

  /**
   * Build a notification via provider
   * Default notification if not providing your own provider
   * - Default ID : 1094
   * - Default Icon : R.drawable.ic_launcher_background
   * - Default Title/Content : 0 (empty)
   * You can specific the resource icon/title/content for default notification
   * @param context can use to access resources
   * @return an instance of notification
   */
  static public Notification buildNotification(Context context) {
    return provider.buildNotification(context);
  }

  static public void setProvider(NotificationProvider provider) {
    // Passing null makes every later buildNotification or getNotificationId call throw
    // NullPointerException.
    NotificationHelper.provider = provider;
  }

  static public int getNotificationId() {
    return provider.getId();
  }
}
