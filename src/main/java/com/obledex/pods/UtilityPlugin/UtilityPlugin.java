/*
 * Lets Dart request a hash key from Utils on a single method channel. Each "getHashKey" call
 * passes the strings "input", "secretKey" and "parameterKey" from the call's argument map to
 * generateHashKey, and the returned value goes straight back as the reply. init must run first,
 * because it is where the channel is created and this object becomes its handler.
 */
package com.obledex.pods.UtilityPlugin;

import android.app.Activity;
import android.content.Context;

import com.obledex.pods.PodPlugin;
import com.obledex.pods.utils.Utils;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Exposes Utils.generateHashKey to Dart on the "com.obledex.pods/utility" channel.
 */
public class UtilityPlugin implements PodPlugin, MethodChannel.MethodCallHandler {

  private Activity activity;
  private Utils utils = new Utils();

  @Override
  public void dispose() {
  }

  @Override
  public void init(BinaryMessenger messenger, Context context) {
    MethodChannel methodChannel = new MethodChannel(messenger, "com.obledex.pods/utility");
    methodChannel.setMethodCallHandler(this);
  }

  @Override
  public void onAttach(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onDestroyed(Activity activity) {
  }

  @Override
  public void onDetach(ActivityPluginBinding binding) {
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // The call's arguments are cast to a map of named values, and the three keys below are read
    // from it.
    final HashMap<String, Object> arguments = call.arguments();
    switch (call.method) {
      case "getHashKey":
        replyHashKey(arguments, result);
    }
  }

  private void replyHashKey(final HashMap<String, Object> arguments,
      MethodChannel.Result result) {
    // Each argument is cast to String. A key that is absent reaches generateHashKey as null.
    result.success(utils.generateHashKey(
        (String) arguments.get("input"),
        (String) arguments.get("secretKey"),
        (String) arguments.get("parameterKey")));
  }

  @Override
  public void onStart(Activity activity) {
    this.activity = activity;
  }
}
