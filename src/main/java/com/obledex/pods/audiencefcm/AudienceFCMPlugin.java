/*
 * Receives the notification payload that launched the activity and hands it to Dart on request.
 * onAttach reads the launching intent's extras. The payload string is kept only when
 * "AudienceNotiClick" is true and "remoteMessage" is present. "getInitialData" then returns it, or
 * answers with an error if nothing was stored. The event channel's sink is stored in a static
 * field when Dart subscribes. init must run before dispose, which reads the channel fields.
 */
package com.obledex.pods.audiencefcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obledex.pods.PodPlugin;
import com.obledex.pods.utils.ResultWrapper;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class AudienceFCMPlugin extends BroadcastReceiver
    implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler, PodPlugin, PluginRegistry.NewIntentListener {

  @Override
  public void dispose() {
    methodChannel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
  }

  @Override
  public void init(BinaryMessenger messenger, Context context) {
    this.context = context;
    methodChannel = new MethodChannel(messenger, "com.obledex.pods/audiencefcm/method");
    eventChannel = new EventChannel(messenger, "com.obledex.pods/audiencefcm/event");
    methodChannel.setMethodCallHandler(this);
    eventChannel.setStreamHandler(this);
  }

  @Override
  public void onAttach(ActivityPluginBinding binding) {
    activity = binding.getActivity();
    // Registering here gives this object the activity's later intents. onNewIntent returns false,
    // so it never claims them, and they do not change initialMessage.
    binding.addOnNewIntentListener(this);

    Bundle extras = activity.getIntent().getExtras();
    // Both checks must pass. A launch without extras, or with the flag false, leaves
    // initialMessage null.
    if (extras != null && extras.containsKey("AudienceNotiClick")) {
      if (extras.getBoolean("AudienceNotiClick") &&
          extras.containsKey("remoteMessage")) {
        initialMessage = extras.getString("remoteMessage");
        System.out.println("AFCM1" + initialMessage);
      }
    }

  }

  @Override
  public void onCancel(Object arguments) {
  }

  @Override
  public void onDestroyed(Activity activity) {
  }

  @Override
  public void onDetach(ActivityPluginBinding binding) {
    binding.removeOnNewIntentListener(this);
  }

  /**
   * This is static and public, so the sink set by the latest onListen can be reached from outside
   * any instance.
   */
  public static EventChannel.EventSink eventSink = null;

  @Override
  public void onListen(Object arguments, EventChannel.EventSink eventSink) {
    AudienceFCMPlugin.eventSink = eventSink;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result rawResult) {
    ResultWrapper result = new ResultWrapper(rawResult);

    switch (call.method) {
      case "getInitialData":
        // Null means the launching intent carried no notification payload, so the caller gets
        // AUDIENCE_FCM_0001 instead.
        if (initialMessage == null)
          result.error("AUDIENCE_FCM_0001", "Initial Message not found", null);
        else {
          // Reading the payload does not clear it, so later calls return the same string.
          result.success(initialMessage);
          System.out.println("AFCM2" + initialMessage);
        }
        break;
      default:
        // Any other method name gets this error code.
        result.error("AUDIENCE_FCM_0000", "Implementation not found!", null);
    }
  }

  private Context context;
  private String initialMessage;
  private Activity activity;

  private MethodChannel methodChannel;
  EventChannel eventChannel;

  @Override
  public void onReceive(Context context, Intent intent) {

  }

  @Override
  public void onStart(Activity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onNewIntent(Intent intent) {
    return false;
  }
}
