// Stand-in for Flutter's ActivityPluginBinding: holds the activity and the added listeners, and
// hands activity results, permission results and new intents on to them as the Flutter activity
// does. Each on... method answers whether a listener took the event.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ActivityPluginBinding {
  private final Activity activity;
  /**
   * These lists keep duplicates and order, so a listener added twice hears each event twice,
   * whereas the Flutter embedding keeps its listeners in sets.
   */
  private final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();
  private final List<PluginRegistry.RequestPermissionsResultListener> permissionsResultListeners = new ArrayList<>();
  private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    activityResultListeners.add(listener);
  }

  public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    permissionsResultListeners.add(listener);
  }

  public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
    permissionsResultListeners.remove(listener);
  }

  public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    newIntentListeners.add(listener);
  }

  public void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
    newIntentListeners.remove(listener);
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    return handOn(activityResultListeners, listener -> listener.onActivityResult(requestCode, resultCode, data));
  }

  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    return handOn(permissionsResultListeners,
        listener -> listener.onRequestPermissionsResult(requestCode, permissions, grantResults));
  }

  public boolean onNewIntent(Intent intent) {
    return handOn(newIntentListeners, listener -> listener.onNewIntent(intent));
  }

  /** Hands an event to every listener; true when one of them took it. */
  private static <T> boolean handOn(List<T> listeners, Predicate<T> listener) {
    boolean handled = false;
    for (T each : new ArrayList<>(listeners)) {
      handled = listener.test(each) || handled;
    }
    return handled;
  }
}
