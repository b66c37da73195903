/*
 * Encodes a string as single-line Base64 of its UTF-8 bytes, so each non-ASCII character
 * contributes several input bytes.
 */
package app.grapple;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

final class Base64Codec {

  private Base64Codec() {}

  /**
   * The Base64 text of the string's UTF-8 bytes, on one line.
   */
  static String encode(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }
}
