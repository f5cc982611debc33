/*
 * Checks that getInitialData replies the notification extras from the intent that launched the
 * activity, and the error codes used when there is none.
 */
package com.obledex.pods.audiencefcm;

import static com.obledex.pods.Engine.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.obledex.pods.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudienceFCMPluginTest {
  private static Engine launchedWith(Intent intent) {
    // The intent becomes the activity's launch intent, which the pod reads once the Engine
    // attaches.
    return new Engine(Robolectric.buildActivity(Activity.class, intent).setup().get());
  }

  @Test
  public void getInitialDataRepliesTheNotificationThatOpenedTheApp() {
    Engine engine = launchedWith(new Intent().putExtra("AudienceNotiClick", true)
        .putExtra("remoteMessage", "{\"id\":1}"));
    // eventSink is static and outlives any one Engine. Clearing it first shows that listening is
    // what sets it again.
    AudienceFCMPlugin.eventSink = null;
    engine.listen(FCM_EVENTS);

    assertEquals("{\"id\":1}", engine.call(FCM, "getInitialData", null).value);
    assertNotNull(AudienceFCMPlugin.eventSink);
  }

  @Test
  public void withoutANotificationClickThereIsNoInitialData() {
    // AUDIENCE_FCM_0001 is replied both when the click extra is missing and when it is false.
    assertEquals("AUDIENCE_FCM_0001", launchedWith(new Intent()).call(FCM, "getInitialData", null).code);
    Engine engine = launchedWith(new Intent().putExtra("AudienceNotiClick", false)
        .putExtra("remoteMessage", "{}"));
    assertEquals("AUDIENCE_FCM_0001", engine.call(FCM, "getInitialData", null).code);
    // Unknown methods get AUDIENCE_FCM_0000, not notImplemented.
    assertEquals("AUDIENCE_FCM_0000", engine.call(FCM, "unknown", null).code);
  }
}
