/*
 * Answers location, location-settings and permission calls from Dart on one method channel.
 * Permission calls are passed to a LocationPermissionManager, and the rest are handled here.
 * getLocation stores the caller's reply and races a cached last location against a one-shot
 * high-accuracy update. Whichever arrives first answers, and sendLocation clears the stored reply
 * so the later one is dropped. enableLocationService stores its reply in the same way. It answers
 * from the settings-check callback or, after the system dialog, from onActivityResult. init must
 * run before onAttach, because onAttach gives the activity to the manager that init creates.
 */
package com.obledex.pods.geolocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnSuccessListener;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

import com.obledex.pods.PodPlugin;

/**
 * Handles location, location-settings and permission calls on "com.obledex.pods/geolocation".
 * The result of the settings dialog comes back through onActivityResult.
 */
public class GeoLocation implements
    MethodChannel.MethodCallHandler,
    PodPlugin,
    PluginRegistry.ActivityResultListener {

  /**
   * init creates this, and onAttach registers it for permission results. Both permission method
   * names are routed to it.
   */
  private LocationPermissionManager permissionManager;

  @Override
  public void dispose() {
    // Only the method channel is detached here. The permission listener is removed in onDetach.
    methodChannel.setMethodCallHandler(null);
  }

  public void unregisterPermissionListener(ActivityPluginBinding binding) {
    binding.removeRequestPermissionsResultListener(permissionManager);
  }

  @Override
  public void init(BinaryMessenger messenger, Context context) {
    this.context = context;
    // The manager receives the context now but the activity only in onAttach. Until then it can
    // report status but cannot show a dialog.
    permissionManager = new LocationPermissionManager();
    permissionManager.setContext(context);
    methodChannel = new MethodChannel(messenger, "com.obledex.pods/geolocation");
    methodChannel.setMethodCallHandler(this);
  }

  public void registerPermissionListener(ActivityPluginBinding binding) {
    binding.addRequestPermissionsResultListener(permissionManager);
  }

  @Override
  public void onAttach(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // This registration lets the settings dialog, started with resolutionRequestCode, report its
    // outcome to onActivityResult.
    binding.addActivityResultListener(this);
    permissionManager.setActivity(binding.getActivity());
    registerPermissionListener(binding);
  }

  @Override
  public void onDestroyed(Activity activity) {
  }

  @Override
  public void onDetach(ActivityPluginBinding binding) {
    unregisterPermissionListener(binding);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // None of the handlers below read these arguments, so a call without arguments, which gives
    // null here, works too.
    final HashMap<String, Object> arguments = call.arguments();

    switch (call.method) {
      case "getLocation":
        getLocation(arguments, result);
        break;
      case "checkForLocationPermission":
      // Both names fall through to the manager, which switches on call.method again.
      case "requestPermission":
      permissionManager.handleMethodCall(call, result);
        break;
      case "enableLocationService":
        checkLocationSettings(arguments, result);
        break;
      case "isLocationServiceEnabled":
        isLocationServiceEnabled(arguments, result);
        break;
      case "openAppSettings":
        openAppSettings(arguments, result);
        break;
      default:
        result.notImplemented();
    }
  }

  private void openAppSettings(HashMap<String, Object> arguments, MethodChannel.Result result) {
    try {

      Intent intent = new Intent();
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setData(Uri.parse("package:" + context.getPackageName()));
      // Starting an activity from a non-activity context requires NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and out
      // of recents.
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      context.startActivity(intent);
      // true only means the screen was launched, not that anything was changed there.
      result.success(true);
    } catch (Exception e) {
      // Any failure, such as no activity matching the intent, answers false rather than an error.
      result.success(false);
    }
  }

  @SuppressLint("MissingPermission")
  private void getLocation(HashMap<String, Object> arguments, MethodChannel.Result result) {

    // Stored so that whichever source delivers first, the cached-location listener or the update
    // callback, can answer through sendLocation.
    pendingLocationResult = result;

    // This needs an attached activity. The client is built from it, and the success listener below
    // is scoped to it.
    locationClient = LocationServices.getFusedLocationProviderClient(activity);

    int fineLocationStatus = ContextCompat.checkSelfPermission(activity,
        Manifest.permission.ACCESS_FINE_LOCATION);
    int coarseLocationStatus = ContextCompat.checkSelfPermission(activity,
        Manifest.permission.ACCESS_COARSE_LOCATION);

    // Fine or coarse permission is enough here. requestLocationUpdates checks fine only, so with
    // only coarse granted, just the cached last location can answer, and without it the call gets
    // an error, as it does with neither permission.
    if (fineLocationStatus == PackageManager.PERMISSION_GRANTED ||
        coarseLocationStatus == PackageManager.PERMISSION_GRANTED) {

      // A listener tied to the activity is removed when the activity stops, so it is not called
      // after that.
      locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
          if (location != null) {
            sendLocation(location);
          } else if (fineLocationStatus != PackageManager.PERMISSION_GRANTED) {
            replyLocationError("No cached location, and updates need fine location permission");
          }
        }
      });

      // This runs alongside the cached lookup. When both deliver, the second finds the reply
      // already cleared.
      requestLocationUpdates();
    } else {
      replyLocationError("Location permission is not granted");
    }
  }

  private void isLocationServiceEnabled(HashMap<String, Object> arguments, MethodChannel.Result result) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // This reports the device-wide location switch, not this app's permission.
    result.success(LocationManagerCompat.isLocationEnabled(locationManager));
  }

  /**
   * Used only by requestLocationUpdates: a fix is asked for every 5 s and accepted as often as
   * every 2 s.
   */
  final long fastestIntervalMs = 2000;
  final long intervalMs = 5000;

  private void checkLocationSettings(final HashMap<String, Object> arguments, final MethodChannel.Result result) {
    // Answered either in the callback below, with false when the dialog can't be shown, or later
    // in onActivityResult after the dialog.
    pendingSettingsResult = result;

    // The client is built and connected once and then reused by later calls. If building throws,
    // the message is logged and apiClient stays null.
    if (apiClient == null) {
      try {
        apiClient = new GoogleApiClient.Builder(context)
            .addApi(LocationServices.API)
            .build();
        apiClient.connect();
      } catch (Exception e) {
        Log.e("", e.getMessage());
      }
    }

    // This request only describes what the settings must support, here high accuracy. It is
    // checked and never used to receive locations.
    LocationRequest request = LocationRequest.create()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setInterval(1000 * 30)
        .setFastestInterval(1000 * 5);
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
        .addLocationRequest(request);

    builder.setAlwaysShow(true);

    PendingResult<LocationSettingsResult> settingsResult = LocationServices.SettingsApi
        .checkLocationSettings(apiClient, builder.build());

    settingsResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
      @Override
      public void onResult(LocationSettingsResult settingsResult) {

        final Status status = settingsResult.getStatus();

        // SUCCESS answers true at once, and RESOLUTION_REQUIRED defers the answer to the dialog.
        // SETTINGS_CHANGE_UNAVAILABLE and any other code answer false.
        switch (status.getStatusCode()) {
          case LocationSettingsStatusCodes.SUCCESS:
            replySettingsResult(true);
            break;
          case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

            try {
              // Show the dialog by calling startResolutionForResult(),
              // and check the result in onActivityResult().
              status.startResolutionForResult(
                  activity,
                  resolutionRequestCode);
            } catch (IntentSender.SendIntentException e) {
              // If the dialog cannot be launched, the pending call gets false, so it is answered.
              replySettingsResult(false);
              Log.e("", e.getMessage());
            }
            break;
          case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
          default:
            replySettingsResult(false);
            break;
        }
      }
    });
  }

  /**
   * Answers at most once. Because the field is cleared afterwards, a later callback or dialog
   * result finds null and sends nothing.
   */
  private void replySettingsResult(boolean boolValue) {
    if (pendingSettingsResult != null) {
      pendingSettingsResult.success(boolValue);
    }
    pendingSettingsResult = null;
  }

  private GoogleApiClient apiClient = null;
  /**
   * onActivityResult matches this code to pick out the settings dialog's result from other
   * activity results.
   */
  private final int resolutionRequestCode = 1000;

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning false for other request codes leaves those results to other listeners.
    boolean handled = false;

    if (requestCode == resolutionRequestCode) {
      handled = true;

      // RESULT_OK means the user accepted the change, and the pending call gets true.
      if (resultCode == Activity.RESULT_OK) {
        replySettingsResult(true);
      }

      // RESULT_CANCELED means the dialog was dismissed or declined, and the pending call gets
      // false.
      if (resultCode == Activity.RESULT_CANCELED) {
        replySettingsResult(false);
      }
    }

    return handled;
  }

  private MethodChannel.Result pendingSettingsResult;

  private Context context;
  private Activity activity;

  private MethodChannel methodChannel;
  private MethodChannel.Result pendingLocationResult;

  private void sendLocation(Location location) {
    // A null location or an already-answered call is ignored. This is what makes the race between
    // the two location sources safe.
    if (location != null && pendingLocationResult != null) {
      HashMap<String, Object> map = new HashMap<>();
      map.put("latitude", location.getLatitude());
      map.put("longitude", location.getLongitude());
      // Location reports accuracy as a float in metres. It is widened to double so that all three
      // map values reach Dart as doubles.
      map.put("accuracy", (double) location.getAccuracy());
      pendingLocationResult.success(map);
      pendingLocationResult = null;
    }
  }

  private void replyLocationError(String message) {
    if (pendingLocationResult != null) {
      // Every location failure uses the code PERMISSION_DENIED, and the message tells which case
      // applied.
      pendingLocationResult.error("PERMISSION_DENIED", message, null);
      pendingLocationResult = null;
    }
  }

  private LocationCallback locationCallback;
  private FusedLocationProviderClient locationClient;

  @SuppressLint("MissingPermission")
  protected void requestLocationUpdates() {
    LocationRequest locationRequest = new LocationRequest();
    locationRequest.setInterval(intervalMs);
    locationRequest.setFastestInterval(fastestIntervalMs);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    locationClient = LocationServices.getFusedLocationProviderClient(activity);

    int permissionCheck = ContextCompat.checkSelfPermission(activity, LocationPermissionManager.FINE_LOCATION_PERMISSION);

    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      // The callback removes itself after the first non-null fix, so updates run until one
      // location is delivered. A result without a location leaves them running.
      locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
          Location location = locationResult.getLastLocation();
          if (location != null) {
            sendLocation(location);
            locationClient.removeLocationUpdates(this);
          }
        }
      };
      // Callbacks are delivered on the calling thread's looper. Method-channel calls run on the
      // main thread, which has one.
      locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }
  }

  @Override
  public void onStart(Activity activity) {
    // Replacing the activity here affects later location and settings calls, which use this field.
    this.activity = activity;
  }
}
