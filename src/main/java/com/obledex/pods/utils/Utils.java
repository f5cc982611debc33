/*
 * Computes a keyed hex digest of input and parameterKey joined end to end. Splitting one string
 * differently between the two gives the same hash.
 */
package com.obledex.pods.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

  /**
   * Lowercase hex HMAC-SHA256 of input + parameterKey, keyed with secretKey. A null argument
   * counts as "". An empty secretKey can't key the HMAC and throws IllegalArgumentException.
   */
  public String generateHashKey(String input, String secretKey, String parameterKey) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(orEmpty(secretKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] hash = mac.doFinal((orEmpty(input) + orEmpty(parameterKey)).getBytes(StandardCharsets.UTF_8));
      // Signum 1 keeps the BigInteger positive, and %064x pads with leading zeros, so the result
      // is always 64 hex characters, even when the digest starts with zero bytes.
      return String.format("%064x", new BigInteger(1, hash));
    } catch (GeneralSecurityException e) {
      // The IllegalArgumentException thrown for an empty key is not a GeneralSecurityException, so
      // it passes through here uncaught.
      throw new IllegalStateException(e);
    }
  }

  private static String orEmpty(String value) {
    return value == null ? "" : value;
  }
}
