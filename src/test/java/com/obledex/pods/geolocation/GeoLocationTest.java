/*
 * Checks the geolocation channel against Robolectric's shadows. These cover granted permissions,
 * the permission dialog answered through the activity binding with request code 109, the location
 * manager's last fix and simulated updates, and settings activities started for a result. Each
 * test gets a new activity and Engine, so the plug-in's state starts over. The shadow location
 * manager lets tests set fixes and see which update listeners are still registered. Replies that
 * wait on a dialog or an update stay unanswered until the test delivers that result and idles the
 * main looper.
 */
package com.obledex.pods.geolocation;

import static com.obledex.pods.Engine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.obledex.pods.Engine;
import com.obledex.pods.PodsPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationTest {
  private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final ShadowActivity shadowActivity = shadowOf(activity);
  private final ShadowLocationManager locationManager =
      shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
  /**
   * Field initializers run in order, so the activity and its shadows exist before the Engine
   * attaches the plug-in.
   */
  private final Engine engine = new Engine(activity);

  private Object call(String method) {
    return engine.call(GEOLOCATION, method, args()).value;
  }

  private void answerPermissionDialog(int grantResult) {
    // Checks that the pod asked with code 109 before answering with that same code.
    assertEquals(109, shadowActivity.getLastRequestedPermission().requestCode);
    // Delivers the dialog result as the system would, and idling then lets the posted reply
    // arrive.
    engine.binding.onRequestPermissionsResult(109, new String[]{FINE}, new int[]{grantResult});
    Engine.idle();
  }

  private static Location fix(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    // An accuracy of 5 comes back as 5.0 in the reply map.
    location.setAccuracy(5);
    return location;
  }

  @Test
  public void checkForLocationPermissionRepliesTheState() {
    // With no permission granted and no denial recorded, the state is denied, which is 0.
    assertEquals(LocationPermissionState.denied.toValue(), call("checkForLocationPermission"));
    shadowOf(activity.getApplication()).grantPermissions(FINE);
    // With fine location granted, the pod replies always (3), not whileInUse.
    assertEquals(LocationPermissionState.always.toValue(), call("checkForLocationPermission"));
  }

  @Test
  public void requestPermissionRepliesAfterTheDialog() {
    Engine.Reply reply = engine.call(GEOLOCATION, "requestPermission", args());
    // The reply waits for the dialog result.
    assertFalse(reply.replied);

    // The permission is granted on the application too, so a later requestPermission finds it
    // granted and replies 3 at once.
    shadowOf(activity.getApplication()).grantPermissions(FINE);
    answerPermissionDialog(PackageManager.PERMISSION_GRANTED);
    assertEquals(3, reply.value);
    assertEquals(3, call("requestPermission"));
  }

  @Test
  public void permissionCallsAreAnsweredWithoutADialog() {
    Engine.Reply interrupted = engine.call(GEOLOCATION, "requestPermission", args());
    // Empty arrays, as an interrupted request delivers, are answered with denied (0).
    engine.binding.onRequestPermissionsResult(109, new String[0], new int[0]);
    Engine.idle();
    assertEquals(0, interrupted.value);

    // A second plug-in attached only to an engine and never to an activity. It still answers
    // checkForLocationPermission, with 0.
    BinaryMessenger messenger = new BinaryMessenger();
    new PodsPlugin().onAttachedToEngine(
        new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger));
    Engine.Reply noActivity = new Engine.Reply();
    messenger.invokeMethod(GEOLOCATION, "checkForLocationPermission", args(), noActivity);
    Engine.idle();
    assertEquals(0, noActivity.value);
  }

  @Test
  public void deniedForeverIsRememberedUntilTheRationaleShowsAgain() {
    Engine.Reply reply = engine.call(GEOLOCATION, "requestPermission", args());
    // A denial with no rationale to show replies deniedForever (1).
    answerPermissionDialog(PackageManager.PERMISSION_DENIED);
    assertEquals(1, reply.value);

    // Once the pod has seen deniedForever, requestPermission answers 1 at once with no dialog left
    // to answer, and checkForLocationPermission agrees.
    assertEquals(1, call("requestPermission"));
    assertEquals(1, call("checkForLocationPermission"));

    // Once the rationale may be shown again, the state falls back to denied (0).
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
    assertEquals(0, call("checkForLocationPermission"));
  }

  @Test
  public void getLocationRepliesTheLastKnownFix() {
    shadowOf(activity.getApplication()).grantPermissions(FINE);
    // The fix is set on the GPS provider, the only one the FusedLocationProviderClient stub reads.
    locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.85, 2.35));

    Map<?, ?> location = (Map<?, ?>) call("getLocation");
    // The reply is a map of doubles keyed by latitude, longitude and accuracy.
    assertEquals(48.85, location.get("latitude"));
    assertEquals(2.35, location.get("longitude"));
    assertEquals(5.0, location.get("accuracy"));
  }

  @Test
  public void getLocationWaitsForTheFirstUpdate() {
    shadowOf(activity.getApplication()).grantPermissions(FINE);
    Engine.Reply reply = engine.call(GEOLOCATION, "getLocation", args());
    // With no last fix, the reply waits for an update.
    assertFalse(reply.replied);

    locationManager.simulateLocation(fix(1, 2));
    Engine.idle();
    assertEquals(1.0, ((Map<?, ?>) reply.value).get("latitude"));
    // After replying, the pod has removed its update listener.
    assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void getLocationTwiceLeavesNoUpdatesRunning() {
    shadowOf(activity.getApplication()).grantPermissions(FINE);
    engine.call(GEOLOCATION, "getLocation", args());
    // The second request comes while the first still waits. A single simulated fix must answer it
    // and leave no update listener registered.
    Engine.Reply reply = engine.call(GEOLOCATION, "getLocation", args());

    locationManager.simulateLocation(fix(1, 2));
    Engine.idle();
    assertTrue(reply.replied);
    assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void getLocationWithoutALocationToGiveIsAnError() {
    // Without fine permission, getLocation fails with PERMISSION_DENIED, and coarse permission
    // alone does not change that.
    assertEquals("PERMISSION_DENIED", engine.call(GEOLOCATION, "getLocation", args()).code);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    assertEquals("PERMISSION_DENIED", engine.call(GEOLOCATION, "getLocation", args()).code);
  }

  @Test
  public void isLocationServiceEnabledFollowsTheSetting() {
    // Location starts out enabled on the shadow location manager.
    assertEquals(true, call("isLocationServiceEnabled"));
    locationManager.setLocationEnabled(false);
    assertEquals(false, call("isLocationServiceEnabled"));
  }

  @Test
  public void enableLocationServiceRepliesTheSettingsDialogOutcome() {
    // While GPS is enabled, true comes back at once, with no settings activity started.
    assertEquals(true, call("enableLocationService"));

    // With the GPS provider off, the pod starts the location settings for a result and waits.
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    Engine.Reply ok = engine.call(GEOLOCATION, "enableLocationService", args());
    ShadowActivity.IntentForResult dialog = shadowActivity.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, dialog.intent.getAction());
    // A result for another request code is not consumed and does not answer the waiting reply.
    assertFalse(engine.binding.onActivityResult(7, Activity.RESULT_OK, null));
    assertTrue(engine.binding.onActivityResult(dialog.requestCode, Activity.RESULT_OK, null));
    assertEquals(true, ok.value);

    // The next dialog reuses the same request code, and RESULT_CANCELED answers false.
    Engine.Reply cancelled = engine.call(GEOLOCATION, "enableLocationService", args());
    engine.binding.onActivityResult(dialog.requestCode, Activity.RESULT_CANCELED, null);
    assertEquals(false, cancelled.value);

    // With no GPS provider at all, false comes back at once.
    locationManager.removeProvider(LocationManager.GPS_PROVIDER);
    assertEquals(false, call("enableLocationService"));
  }

  @Test
  public void openAppSettingsOpensThisAppsDetails() {
    assertEquals(true, call("openAppSettings"));
    Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    // The data URI names this app's package, so the settings open on this app's details.
    assertEquals("package:" + activity.getPackageName(), intent.getDataString());
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    // Unlike the two audience pods, which answer unknown methods with an error code, this pod
    // replies notImplemented.
    assertTrue(engine.call(GEOLOCATION, "unknown", args()).notImplemented);
  }
}
