/*
 * Reordering these constants changes the integers Dart receives, where always is 3.
 */
package com.obledex.pods.geolocation;

/**
 * In the order of the Dart side's enum, whose index toValue gives.
 */
public enum LocationPermissionState {
  denied, deniedForever, whileInUse, always;

  public int toValue() {
    return ordinal();
  }
}
