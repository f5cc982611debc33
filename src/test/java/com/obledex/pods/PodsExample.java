/*
 * Runs as a JUnit test so that Robolectric supplies Android. It asserts nothing, and its whole
 * output goes to standard out.
 */
package com.obledex.pods;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: plays the Flutter engine and Dart. It attaches PodsPlugin to an activity, listens on
 * both event channels, sends each call of the calls file named by -Dcalls (one a line:
 * "channel method {json arguments}", # for comments) and prints each reply and event.
 */
@RunWith(RobolectricTestRunner.class)
public class PodsExample {
  @Test
  public void run() throws Exception {
    Engine engine = new Engine(Robolectric.buildActivity(Activity.class).setup().get());
    engine.listen(Engine.AUDIENCE_EVENTS);
    engine.listen(Engine.FCM_EVENTS);
    // Without -Dcalls, example/calls.txt is read relative to the working directory.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
      // The line splits into at most three parts, so the JSON may contain spaces. A call line
      // needs at least a channel and a method.
      String[] parts = line.trim().split("\\s+", 3);
      if (parts[0].isEmpty() || parts[0].startsWith("#")) {
        continue;
      }
      HashMap<String, Object> arguments = new HashMap<>();
      // A line without JSON sends an empty map. JSONObject.NULL becomes Java null, so a pod sees a
      // null argument just as Dart would send it.
      JSONObject json = new JSONObject(parts.length > 2 ? parts[2] : "{}");
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        arguments.put(key, json.isNull(key) ? null : json.get(key));
      }
      System.out.println(parts[0] + " " + parts[1] + " -> " + engine.call(parts[0], parts[1], arguments));
      // Events arrive during the call's idle, so each is printed under the call that caused it.
      // Events from the initial listen calls show up under the first call.
      for (String event : engine.events) {
        System.out.println("  event " + event);
      }
      engine.events.clear();
    }
  }
}
