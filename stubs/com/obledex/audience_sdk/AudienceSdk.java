// Stand-in for the audience SDK, whose server can't be had here. It keeps the session, reads the
// in-app communications from <baseUrl>/inapp.json (a file: or local http: URL) and sends its
// events as JSON objects on one stream.
package com.obledex.audience_sdk;

import android.app.Application;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudienceSdk {
  private static final PublishSubject<JSONObject> events = PublishSubject.create();
  private static final Set<String> deleted = new HashSet<>();
  private static String baseUrl;
  private static String userId;

  public static void setBaseUrl(String url) {
    baseUrl = url;
  }

  public static void initialize(Application application, String orgId, String userId, String token) {
    AudienceSdk.userId = userId;
    deleted.clear();
  }

  public static Observable<JSONObject> getEventStream() {
    return events;
  }

  public static void requestInAppList() {
    try (InputStream in = new URL(baseUrl + "/inapp.json").openStream()) {
      JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      JSONArray communications = new JSONArray();
      for (int i = 0; i < all.length(); i++) {
        if (!deleted.contains(all.getJSONObject(i).optString("trackingId"))) {
          communications.put(all.get(i));
        }
      }
      emit("type", "inAppList", "userId", userId, "communications", communications);
    } catch (Exception e) {
      emit("type", "error", "message", String.valueOf(e));
    }
  }

  public static void deleteCommunication(String trackingId, boolean notifyServer) {
    deleted.add(trackingId);
    emit("type", "communicationDeleted", "trackingId", trackingId);
  }

  public static void logout() {
    emit("type", "logout", "userId", userId);
    userId = null;
  }

  /** Sends an event made of name and value pairs. */
  private static void emit(Object... pairs) {
    JSONObject event = new JSONObject();
    try {
      for (int i = 0; i < pairs.length; i += 2) {
        event.put((String) pairs[i], pairs[i + 1]);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    events.onNext(event);
  }
}
