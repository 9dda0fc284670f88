package com.lantatra.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers.
 */
public class Encrypt {

  /**
   * Returns the SHA-1 of the text's UTF-8 bytes as lowercase hex.
   */
  public static String SHA1(String text) throws NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) {
      // "%02x" keeps each byte's leading zero, so the 20-byte digest always gives 40 hex
      // characters.
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
