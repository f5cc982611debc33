// Stand-in for Google Play services' SettingsApi, done with the platform's LocationManager: GPS
// on answers SUCCESS, GPS off RESOLUTION_REQUIRED, no GPS provider SETTINGS_CHANGE_UNAVAILABLE.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
  /**
   * The request is ignored and only the GPS provider decides the code, whereas Play services
   * judges the settings against the priorities of the requests it holds.
   */
  public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
      LocationSettingsRequest request) {
    LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
    int code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
    if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
      code = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
          ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
    }
    return new PendingResult<>(new LocationSettingsResult(new Status(code)));
  }
}
