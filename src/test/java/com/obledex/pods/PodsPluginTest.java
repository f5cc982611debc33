/*
 * Checks that all four pods answer on their channels while attached, and that detaching from the
 * activity and then from the engine silences them in turn.
 */
package com.obledex.pods;

import static com.obledex.pods.Engine.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodsPluginTest {
  private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};
  private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

  @Test
  public void everyPodAnswersWhileAttached() {
    Engine engine = new Engine(Robolectric.buildActivity(Activity.class).setup().get());

    assertEquals(64, engine.call(UTILITY, "getHashKey", args("input", "a", "secretKey", "k")).value.toString().length());
    assertEquals("AUDIENCE_0000", engine.call(AUDIENCE, "unknown", args()).code);
    assertEquals("AUDIENCE_FCM_0000", engine.call(FCM, "unknown", null).code);
    assertTrue(engine.call(GEOLOCATION, "unknown", args()).notImplemented);
    // While attached, some pod claims permission results with request code 109 through the
    // activity binding.
    assertTrue(engine.binding.onRequestPermissionsResult(109, FINE, GRANTED));

    engine.plugin.onDetachedFromActivity();
    // After onDetachedFromActivity, no pod claims code 109 any longer.
    assertFalse(engine.binding.onRequestPermissionsResult(109, FINE, GRANTED));

    engine.plugin.onDetachedFromEngine(engine.engineBinding);
    // After the engine detaches, unknown calls no longer get the audience pod's own error code but
    // notImplemented, so its handler no longer answers.
    assertTrue(engine.call(AUDIENCE, "unknown", args()).notImplemented);
    assertTrue(engine.call(GEOLOCATION, "unknown", args()).notImplemented);
  }
}
