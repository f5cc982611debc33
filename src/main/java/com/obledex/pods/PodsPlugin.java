/*
 * Passes Flutter engine and activity lifecycle events on to a fixed set of four pods, always in
 * array order. Attaching to the engine initializes every pod with the messenger and application
 * context, then registers for the application's activity lifecycle callbacks. Detaching from the
 * engine unregisters those callbacks before disposing the pods. The attached activity binding is
 * kept so that detach can hand the same binding back, and so that only the plug-in's own activity
 * causes onStart and onDestroyed.
 */
package com.obledex.pods;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obledex.pods.UtilityPlugin.UtilityPlugin;
import com.obledex.pods.audience.AudiencePlugin;
import com.obledex.pods.audiencefcm.AudienceFCMPlugin;
import com.obledex.pods.geolocation.GeoLocation;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * The plug-in that the Flutter engine creates. It hands the engine, the activity and the
 * activity's start and destruction on to each pod.
 */
public class PodsPlugin implements FlutterPlugin, ActivityAware, Application.ActivityLifecycleCallbacks {
  /**
   * The order of this array is the order in which every hook reaches the pods. The same instances
   * live for the plug-in's whole life.
   */
  private final PodPlugin[] pods = {
      new UtilityPlugin(), new AudiencePlugin(), new AudienceFCMPlugin(), new GeoLocation()};
  private Application application;
  private ActivityPluginBinding activityBinding;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    for (PodPlugin pod : pods) {
      pod.init(binding.getBinaryMessenger(), binding.getApplicationContext());
    }
    // The cast requires the binding's application context to be the Application itself, which is
    // what registerActivityLifecycleCallbacks is called on.
    application = (Application) binding.getApplicationContext();
    application.registerActivityLifecycleCallbacks(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    application.unregisterActivityLifecycleCallbacks(this);
    for (PodPlugin pod : pods) {
      pod.dispose();
    }
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    activityBinding = binding;
    for (PodPlugin pod : pods) {
      pod.onAttach(binding);
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // A reattach after a configuration change is treated as a fresh attach, so pods see onDetach
    // followed by onAttach with the new binding.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    for (PodPlugin pod : pods) {
      pod.onDetach(activityBinding);
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Activities other than the attached one are ignored. Before the first attach the binding is
    // null, and nothing is forwarded.
    if (activityBinding != null && activity == activityBinding.getActivity()) {
      for (PodPlugin pod : pods) {
        pod.onStart(activity);
      }
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (activityBinding != null && activity == activityBinding.getActivity()) {
      for (PodPlugin pod : pods) {
        pod.onDestroyed(activity);
      }
    }
  }

  /**
   * The remaining lifecycle callbacks are required by the interface but are not forwarded to the
   * pods.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }
}
