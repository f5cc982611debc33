/*
 * Checks the audience pod's method channel and the JSON events it sends on the audience event
 * channel. Before each test it connects with user u1 and a url naming a temporary folder that
 * holds an inapp.json list of two communications, t1 and t2. The tests expect the in-app list
 * events to reflect that file and later deletions.
 */
package com.obledex.pods.audience;

import static com.obledex.pods.Engine.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.obledex.pods.Engine;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudiencePluginTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final Engine engine = new Engine(Robolectric.buildActivity(Activity.class).setup().get());

  @Before
  public void connect() throws Exception {
    // The file name and the folder-root URI given as url together make up the list the pod
    // reports, as the two entries in the later events show.
    File list = folder.newFile("inapp.json");
    Files.writeString(list.toPath(), "[{\"trackingId\":\"t1\"},{\"trackingId\":\"t2\"}]");
    Engine.Reply reply = engine.call(AUDIENCE, "_initConnection", args("orgId", "org",
        "userId", "u1", "token", "tk", "url", folder.getRoot().toURI().toString()));
    assertTrue(reply.replied);
    // _initConnection replies with a success carrying null.
    assertNull(reply.value);
  }

  private JSONObject event(int index) throws Exception {
    // Events are stored as "channel: json", so skipping the channel name plus the two characters
    // ": " leaves the JSON. The index counts every event stored, from any channel listened to.
    return new JSONObject(engine.events.get(index).substring(AUDIENCE_EVENTS.length() + 2));
  }

  @Test
  public void commandsAreAnswered() {
    assertTrue(engine.call(AUDIENCE, "_requestInAppList", args()).replied);
    assertTrue(engine.call(AUDIENCE, "_deleteCommunication", args("trackingId", "t1")).replied);
    assertTrue(engine.call(AUDIENCE, "_logout", args()).replied);
  }

  @Test
  public void eventsBeforeListeningArriveInOrderOnceDartListens() throws Exception {
    engine.call(AUDIENCE, "_requestInAppList", args());
    engine.call(AUDIENCE, "_deleteCommunication", args("trackingId", "t1"));
    // Nothing is delivered while Dart is not listening, but the events are held rather than
    // dropped.
    assertTrue(engine.events.isEmpty());

    engine.listen(AUDIENCE_EVENTS);
    // Both held events arrive as soon as Dart listens, in the order of the calls that caused them.
    assertEquals(2, engine.events.size());
    assertEquals("inAppList", event(0).getString("type"));
    assertEquals("u1", event(0).getString("userId"));
    assertEquals(2, event(0).getJSONArray("communications").length());
    assertEquals("communicationDeleted", event(1).getString("type"));
  }

  @Test
  public void inAppListLeavesOutDeletedCommunications() throws Exception {
    engine.listen(AUDIENCE_EVENTS);
    engine.call(AUDIENCE, "_deleteCommunication", args("trackingId", "t1"));
    engine.call(AUDIENCE, "_requestInAppList", args());

    // The communicationDeleted event carries the deleted trackingId. The list requested afterwards
    // holds only t2.
    assertEquals("t1", event(0).getString("trackingId"));
    assertEquals("[{\"trackingId\":\"t2\"}]", event(1).getJSONArray("communications").toString());
  }

  @Test
  public void logoutSendsItsEvent() throws Exception {
    engine.listen(AUDIENCE_EVENTS);
    engine.call(AUDIENCE, "_logout", args());

    assertEquals("logout", event(0).getString("type"));
    assertEquals("u1", event(0).getString("userId"));
  }

  @Test
  public void unknownMethodIsAnError() {
    assertEquals("AUDIENCE_0000", engine.call(AUDIENCE, "_unknown", args()).code);
  }
}
