// Stand-in for Google Play services' FusedLocationProviderClient, done with the platform's
// LocationManager and its GPS provider: the last known fix, and updates delivered as
// LocationResults on the given looper until they are removed.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
  /**
   * Static, so a callback registered through one client can be removed through another.
   */
  private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
  private final LocationManager manager;

  FusedLocationProviderClient(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public Task<Location> getLastLocation() {
    // Reads the fix at call time, from the GPS provider only, whereas the fused provider draws on
    // every location source.
    return new Task<>(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
  }

  public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    LocationListener listener = location ->
        callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
    listeners.put(callback, listener);
    // Uses only the interval, as the minimum time between GPS updates with no minimum distance.
    // Priority and the other request settings are ignored, and nothing is returned, whereas Play
    // services returns a Task.
    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, listener, looper);
  }

  public void removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      manager.removeUpdates(listener);
    }
  }
}
