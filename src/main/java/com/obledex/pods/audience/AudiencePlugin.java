/*
 * Bridges an audience SDK to Dart over one method channel, for commands, and one event channel,
 * for SDK events. "_initConnection" sets the base URL, initializes the SDK with the caller's ids
 * and token, and subscribes to the SDK's event stream. Each event is serialized to a JSON string.
 * It is posted to Dart at once if Dart is listening, and queued otherwise. onListen stores the
 * sink, marks the plugin as listening and flushes the queue in arrival order. init must run before
 * dispose, because dispose reads the channel fields that init assigns.
 */
package com.obledex.pods.audience;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obledex.pods.PodPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class AudiencePlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler, PodPlugin {
  @Override
  public void dispose() {
    // This detaches both handlers, so Dart calls and subscriptions arriving after dispose reach no
    // handler.
    methodChannel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
  }

  @Override
  public void init(BinaryMessenger messenger, Context context) {
    this.context = context;
    methodChannel = new MethodChannel(messenger, "com.obledex.pods/audience/method");
    eventChannel = new EventChannel(messenger, "com.obledex.pods/audience/event");
    methodChannel.setMethodCallHandler(this);
    eventChannel.setStreamHandler(this);
  }

  @Override
  public void onAttach(ActivityPluginBinding binding) {
    activity = binding.getActivity();
  }

  @Override
  public void onCancel(Object arguments) {
  }

  @Override
  public void onDestroyed(Activity activity) {
  }

  @Override
  public void onDetach(ActivityPluginBinding binding) {
  }


  /**
   * This is set by onListen and used by postEvent. It stays null until Dart subscribes.
   */
  private EventChannel.EventSink eventSink = null;
  /**
   * This selects whether a new SDK event is posted now or added to pendingMessages.
   */
  private boolean listening = false;
  // Messages received before the Dart side starts listening are queued here.
  private ArrayList<String> pendingMessages = new ArrayList<>();

  @Override
  public void onListen(Object arguments, EventChannel.EventSink eventSink) {
    // The sink is stored before the queued messages are flushed, because postEvent sends through
    // this field.
    this.eventSink = eventSink;
    listening = true;
    for (int i = 0; i < pendingMessages.size(); i++) {
      postEvent(pendingMessages.get(i));
    }
    // Clearing after the loop leaves each queued message posted exactly once.
    pendingMessages.clear();
  }

  private void postEvent(String jsonEvent) {
    // Flutter requires event sinks to be called on the main thread, so every send is posted to the
    // main looper, whatever thread the SDK emits on.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // Empty strings are dropped, so only non-empty JSON text reaches Dart.
        if (!jsonEvent.isEmpty())
          eventSink.success(jsonEvent);
      }
    });
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    Map arguments = call.arguments();
    switch (call.method) {
      case "_initConnection": {
        String orgId = (String) arguments.get("orgId");
        String userId = (String) arguments.get("userId");
        String token = (String) arguments.get("token");
        String baseUrl = (String) arguments.get("url");
        // The base URL is set before initialize, so initialization already uses it.
        com.obledex.audience_sdk.AudienceSdk.setBaseUrl(baseUrl);
        // This needs an attached activity, because the application object is taken from it.
        com.obledex.audience_sdk.AudienceSdk.initialize(activity.getApplication(), orgId, userId, token);
        // Events arriving before Dart subscribes are kept rather than lost. Once listening is
        // true, they go out one by one through postEvent.
        com.obledex.audience_sdk.AudienceSdk.getEventStream().subscribe(new Consumer<JSONObject>() {
          @Override
          public void accept(JSONObject jsonObject) throws Exception {
            String json = jsonObject.toString();
            if (listening) {
              postEvent(json);
            } else {
              pendingMessages.add(json);
            }
          }
        });
        result.success(null);
      }
      break;
      case "_requestInAppList": {
        com.obledex.audience_sdk.AudienceSdk.requestInAppList();
        result.success(null);
      }
      break;
      case "_logout": {
        com.obledex.audience_sdk.AudienceSdk.logout();
        result.success(null);
      }
      break;
      case "_deleteCommunication": {
        String trackingId = (String) arguments.get("trackingId");
        com.obledex.audience_sdk.AudienceSdk.deleteCommunication(trackingId,
            false);
        result.success(null);
      }
      break;
      default:
        // Any other method name gets this error code instead of a result.
        result.error("AUDIENCE_0000", "Implementation not found!", null);
    }

  }

  private Context context;
  private Activity activity;

  MethodChannel methodChannel;
  EventChannel eventChannel;

  @Override
  public void onStart(Activity activity) {
    this.activity = activity;
  }
}
