/*
 * Declares the lifecycle hooks each pod receives. PodsPlugin owns one instance of every pod and
 * drives all of them through these calls.
 */
package com.obledex.pods;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * One pod of the plug-in. PodsPlugin calls init when the engine attaches, onAttach and onDetach
 * with the activity, onStart and onDestroyed as the activity starts and is destroyed, and dispose
 * when the engine detaches.
 */
public interface PodPlugin {
  void init(BinaryMessenger messenger, Context context);

  void onAttach(ActivityPluginBinding binding);

  /**
   * Receives the binding stored at the last attach, so a pod can unregister from the same binding
   * it registered with.
   */
  void onDetach(ActivityPluginBinding binding);

  void onStart(Activity activity);

  void onDestroyed(Activity activity);

  void dispose();
}
