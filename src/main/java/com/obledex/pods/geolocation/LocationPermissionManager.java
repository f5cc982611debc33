/*
 * Reports and requests fine location permission for the geolocation channel, mapping the system
 * status to a LocationPermissionState value that is sent to Dart. A SharedPreferences flag records
 * when the permission looks denied for good. It is set after each permission dialog, cleared once
 * the system would show the rationale again, and read only while permission is denied. A
 * requestPermission reply waits in pendingResult for onRequestPermissionsResult, unless no dialog
 * is needed, in which case it is answered at once. setContext must come before any check, and
 * setActivity before a dialog can be shown.
 */
package com.obledex.pods.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obledex.pods.utils.ResultWrapper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class LocationPermissionManager implements PluginRegistry.RequestPermissionsResultListener {
  public static String FINE_LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
  /**
   * Only results carrying this code answer the pending call.
   */
  private final int requestCode = 109;

  private Context context;
  private Activity activity;


  // Reply for a pending requestPermission call; answered once the permission dialog returns.
  private ResultWrapper pendingResult;

  private LocationPermissionState currentPermissionState() {
    // This is a default. checkSelfPermission returns either GRANTED or DENIED, and both branches
    // below replace it.
    LocationPermissionState state = LocationPermissionState.whileInUse;

    int status = ContextCompat.checkSelfPermission(context, FINE_LOCATION_PERMISSION);

    if (status == PackageManager.PERMISSION_DENIED) {
      // A denial maps to deniedForever when the stored flag holds, and to denied otherwise. A
      // grant maps to always.
      state = (isPermanentlyDenied()) ? LocationPermissionState.deniedForever : LocationPermissionState.denied;
    } else if (status == PackageManager.PERMISSION_GRANTED) {
      state = LocationPermissionState.always;
    }

    return state;
  }

  private static boolean getDeniedForever(Context context, String permission) {
    // The flag is stored per permission name and reads false when it was never written.
    return context.getSharedPreferences("LOCATION_PERMISSION_DENIED_FOREVER", Context.MODE_PRIVATE)
        .getBoolean(permission, false);
  }

  private void replyWithState(LocationPermissionState state) {
    if (pendingResult != null) {
      pendingResult.success(state.toValue());
    }
    // The reply is cleared even when it was already null, so each stored reply is answered at most
    // once.
    pendingResult = null;
  }


  /**
   * The dialog is shown only for plain denied. For example, deniedForever, a grant or a missing
   * activity all return false, and the caller then replies at once.
   */
  private boolean requestPermissionIfNeeded() {
    if (activity == null) {
      return false;
    }

    LocationPermissionState state = currentPermissionState();

    if (state == LocationPermissionState.denied) {
      ActivityCompat.requestPermissions(activity,
          new String[]{FINE_LOCATION_PERMISSION},
          requestCode);
      // no need to reply with state. result comes in onRequestPermissionsResult method
      return true;
    }

    return false;
  }

  private void updateDeniedForeverFlag() {
    // After a dialog, no rationale means the user chose not to be asked again, or granted the
    // permission. Both store true, but the flag is read only while permission is denied.
    boolean isDeniedForever = !ActivityCompat.shouldShowRequestPermissionRationale(activity, FINE_LOCATION_PERMISSION);
    setDeniedForever(activity, FINE_LOCATION_PERMISSION, isDeniedForever);
  }

  private static void setDeniedForever(Context context, String permission, boolean value) {
    context.getSharedPreferences("LOCATION_PERMISSION_DENIED_FOREVER", Context.MODE_PRIVATE)
        .edit()
        .putBoolean(permission, value)
        .apply();
  }

  public void setContext(Context context) {
    this.context = context;
  }

  /* package */ boolean isPermanentlyDenied() {
    boolean deniedForever = false;

    // Runtime permissions and rationales start at API 23 (M). Below that, or without a context,
    // the result is false.
    if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      deniedForever = refreshDeniedForever();
    }
    return deniedForever;
  }


  /**
   * Returns the stored denied-forever flag, clearing it once the system would show
   * the permission rationale again. Without an activity the stored flag is returned as it is.
   */
  /* package */ boolean refreshDeniedForever() {
    boolean old = getDeniedForever(context, FINE_LOCATION_PERMISSION);
    boolean showRationale = activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, FINE_LOCATION_PERMISSION);
    // For example, a stored true with the rationale now shown gives next false, and the flag is
    // reset. A stored false never changes and is never rewritten.
    boolean next = old && !showRationale;
    if (old != next) {
      setDeniedForever(context, FINE_LOCATION_PERMISSION, false);
    }
    return next;
  }

  public void handleMethodCall(MethodCall call, MethodChannel.Result rawResult) {
    switch (call.method) {
      case "requestPermission":
        // A new request replaces any reply still pending, which is then never answered.
        pendingResult = new ResultWrapper(rawResult);
        if (!requestPermissionIfNeeded()) {
          replyWithState(currentPermissionState());
        }
        break;

      case "checkForLocationPermission":
        // A status check answers at once and leaves any pending request untouched.
        new ResultWrapper(rawResult).success(currentPermissionState().toValue());
        break;
      default:
        rawResult.notImplemented();
    }
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == this.requestCode && permissions.length > 0) {
      // Only the first entry is checked, because the request above asks for this one permission
      // alone.
      if (permissions[0].equals(FINE_LOCATION_PERMISSION)) {
        updateDeniedForeverFlag();
        replyWithState(currentPermissionState());
      }
    } else if (requestCode == this.requestCode) {
      // An interrupted dialog gives empty arrays; the pending call gets the current state.
      replyWithState(currentPermissionState());
    }
    return true;
  }
}
