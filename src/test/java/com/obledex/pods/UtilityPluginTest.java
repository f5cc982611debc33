/*
 * Checks the utility channel's getHashKey reply against a fixed HMAC value, including how missing
 * arguments are treated.
 */
package com.obledex.pods;

import static com.obledex.pods.Engine.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityPluginTest {
  // HMAC-SHA256 of "The quick brown fox jumps over the lazy dog" keyed with "key".
  private static final String HASH = "f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8";
  private final Engine engine = new Engine(Robolectric.buildActivity(Activity.class).setup().get());

  @Test
  public void getHashKeyRepliesTheHmacOfInputAndParameterKey() {
    // input and parameterKey are joined before hashing, so splitting the sentence between them
    // must give the same hash as passing it whole.
    assertEquals(HASH, engine.call(UTILITY, "getHashKey", args("input", "The quick brown fox ",
        "secretKey", "key", "parameterKey", "jumps over the lazy dog")).value);
  }

  @Test
  public void missingArgumentsCountAsEmpty() {
    // A missing parameterKey counts as empty, so the whole sentence in input gives the same hash.
    assertEquals(HASH, engine.call(UTILITY, "getHashKey",
        args("input", "The quick brown fox jumps over the lazy dog", "secretKey", "key")).value);
    // Without secretKey the HMAC key is empty and cannot be used, and the pod replies with the
    // error code "error".
    assertEquals("error", engine.call(UTILITY, "getHashKey", args("input", "a")).code);
  }
}
