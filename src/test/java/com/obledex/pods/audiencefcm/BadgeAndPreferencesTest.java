/*
 * Checks the badge counts that PushNotifCount broadcasts and the integers that MySharedPreferences
 * stores, under Robolectric. Each test first installs a home launcher, a launcher activity for
 * this app and a receiver for the badge action in the shadow package manager. The tests then count
 * the captured broadcasts that carry the badge action.
 */
package com.obledex.pods.audiencefcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class BadgeAndPreferencesTest {
  private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
  private final Application app = RuntimeEnvironment.getApplication();

  /** A launcher that takes badges, as ShortcutBadger needs to find one. */
  @Before
  public void installLauncher() {
    ComponentName home = new ComponentName("launcher", "launcher.Home");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(home,
        filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME));
    // The app's own launcher activity, registered beside the home activity so that both a HOME and
    // a LAUNCHER entry resolve.
    ComponentName main = new ComponentName(app.getPackageName(), "Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main,
        filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
    // The receiver that matches the badge broadcast action.
    ComponentName receiver = new ComponentName("launcher", "launcher.Badges");
    shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
    shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, filter(BADGE, null));
  }

  private static IntentFilter filter(String action, String category) {
    IntentFilter filter = new IntentFilter(action);
    if (category != null) {
      filter.addCategory(category);
    }
    // CATEGORY_DEFAULT is added to every filter because implicit intents resolve only to
    // activities whose filters declare it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  private List<Intent> badges() {
    // Only broadcasts with the badge action are kept; any other broadcast is ignored.
    return shadowOf(app).getBroadcastIntents().stream().filter(i -> BADGE.equals(i.getAction())).toList();
  }

  @Test
  public void badgeCountIsSetAndCleared() {
    PushNotifCount.updateBadgeCount(5, app);
    PushNotifCount.clearBadge(app);

    assertEquals(2, badges().size());
    // The fallback of -1 means a missing badge_count extra fails the test rather than reading as
    // 0.
    assertEquals(5, badges().get(0).getIntExtra("badge_count", -1));
    // clearBadge broadcasts a count of 0.
    assertEquals(0, badges().get(1).getIntExtra("badge_count", -1));
  }

  @Test
  public void xiaomiDevicesAreSkipped() {
    // The manufacturer set here holds for this test only, since Robolectric resets ShadowBuild
    // between tests.
    ShadowBuild.setManufacturer("Xiaomi");
    PushNotifCount.updateBadgeCount(5, app);
    PushNotifCount.clearBadge(app);
    PushNotifCount.applyNotificationBadge(app, new Notification(), 3);

    // None of the three calls sends any broadcast at all on this manufacturer.
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }

  @Test
  public void preferencesKeepNumbers() {
    MySharedPreferences.putPreferenceInt(app, "count", 7);

    assertEquals(7, MySharedPreferences.getPreferenceInt(app, "count"));
    // A key never stored reads as 0.
    assertEquals(0, MySharedPreferences.getPreferenceInt(app, "unset"));
  }
}
