/*
 * Sets and clears the launcher icon's badge count through ShortcutBadger. Count updates are
 * skipped on devices whose manufacturer is Xiaomi; notification-based badges are applied on every
 * device.
 */
package com.obledex.pods.audiencefcm;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import me.leolin.shortcutbadger.ShortcutBadger;

public class PushNotifCount {

  public static void updateBadgeCount(int count, Context appContext) {
    if (!isXiaomiDevice(appContext)) {
      ShortcutBadger.applyCount(appContext, count);
    }
  }

  public static void applyNotificationBadge(Context context, Notification notification, int notificationId) {
    ShortcutBadger.applyNotification(context, notification, notificationId);
  }

  private static boolean isXiaomiDevice(Context appContext) {
    // The manufacturer string is compared ignoring case, so "XIAOMI" also matches.
    return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
  }

  public static void clearBadge(Context context) {
    if (!isXiaomiDevice(context)) {
      // Clearing is a count of 0. Like updateBadgeCount, it does nothing on Xiaomi devices.
      ShortcutBadger.applyCount(context, 0);
    }
  }
}
