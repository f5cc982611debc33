/*
 * Drives the plug-in as the engine and Dart would, under Robolectric. Constructing an Engine
 * attaches PodsPlugin first to the engine and then to an activity; call and listen then send
 * channel traffic through the messenger. Replies and events posted to the main looper arrive only
 * once idle runs the looper, so both call and listen idle before they return. Replies are captured
 * in a Reply, and events collect as strings in events until a caller clears them.
 */
package com.obledex.pods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Plays the Flutter engine and the Dart side for the tests and the example. */
public class Engine {
  public static final String UTILITY = "com.obledex.pods/utility";
  public static final String AUDIENCE = "com.obledex.pods/audience/method";
  public static final String AUDIENCE_EVENTS = "com.obledex.pods/audience/event";
  public static final String FCM = "com.obledex.pods/audiencefcm/method";
  public static final String FCM_EVENTS = "com.obledex.pods/audiencefcm/event";
  public static final String GEOLOCATION = "com.obledex.pods/geolocation";

  public final BinaryMessenger messenger = new BinaryMessenger();
  public final PodsPlugin plugin = new PodsPlugin();
  public final FlutterPlugin.FlutterPluginBinding engineBinding;
  public final ActivityPluginBinding binding;
  /**
   * One list is shared by every channel listened on. Only the caller clears it, as PodsExample
   * does after each call.
   */
  public final List<String> events = new ArrayList<>();

  /** Attaches the plug-in to the engine and then to the activity, as the engine does. */
  public Engine(Activity activity) {
    engineBinding = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger);
    plugin.onAttachedToEngine(engineBinding);
    binding = new ActivityPluginBinding(activity);
    plugin.onAttachedToActivity(binding);
  }

  /** Calls a method as Dart does, and idles the main looper so that posted replies arrive. */
  public Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    messenger.invokeMethod(channel, method, arguments, reply);
    // A reply can still be missing after idling when the pod waits on something else, such as a
    // permission dialog or a location update. In that case replied stays false until the test
    // delivers that result and idles again.
    idle();
    return reply;
  }

  /** Listens on an event channel; each event is kept as "channel: event". */
  public void listen(String channel) {
    messenger.listen(channel, null, new EventChannel.EventSink() {
      public void success(Object event) {
        events.add(channel + ": " + event);
      }

      public void error(String code, String message, Object details) {
        events.add(channel + ": error " + code + ": " + message);
      }

      public void endOfStream() {
        events.add(channel + ": end");
      }
    });
    // Idling here delivers any events the pod sends as soon as Dart starts listening, including
    // ones held from before.
    idle();
  }

  /** Arguments as Dart sends them: a map built from name and value pairs. */
  public static HashMap<String, Object> args(Object... pairs) {
    HashMap<String, Object> map = new HashMap<>();
    // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException, a
    // non-String name throws ClassCastException, and a repeated name keeps its last value. args()
    // gives an empty map, not null.
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  public static void idle() {
    // Runs every task queued on the main looper, including the replies posted by ResultWrapper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A reply as Dart sees it. */
  public static class Reply implements MethodChannel.Result {
    /**
     * Separates "no reply yet" from a success whose value is null.
     */
    public boolean replied;
    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    public void success(Object result) {
      replied = true;
      value = result;
    }

    public void error(String errorCode, String errorMessage, Object errorDetails) {
      replied = true;
      code = errorCode;
      message = errorMessage;
    }

    public void notImplemented() {
      replied = true;
      notImplemented = true;
    }

    @Override
    public String toString() {
      // The checks run in order: missing reply, then not implemented, then an error with a code,
      // and otherwise the value. For example, an error with code X and message m prints "error X:
      // m", and success(null) prints "null".
      return !replied ? "no reply" : notImplemented ? "not implemented"
          : code != null ? "error " + code + ": " + message : String.valueOf(value);
    }
  }
}
