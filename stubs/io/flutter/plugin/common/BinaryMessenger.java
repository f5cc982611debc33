// Stand-in for the Flutter engine's messenger (no registry serves Flutter's embedding). It keeps
// the handler that each channel sets, and is how the Dart side (the example, the tests) reaches
// them.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
  final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  /** Calls a method as Dart would. A handler's exception becomes the error reply "error". */
  public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
      return;
    }
    try {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    } catch (RuntimeException e) {
      // Flutter's MethodChannel also sends the stack trace as the error details, whereas this stub
      // sends null details.
      result.error("error", e.getMessage(), null);
    }
  }

  /** Starts listening on an event channel as Dart would. */
  public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
    streamHandlers.get(channel).onListen(arguments, sink);
  }
}
