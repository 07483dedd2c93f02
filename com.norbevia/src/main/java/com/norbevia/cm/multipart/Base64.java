package com.norbevia.cm.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;

/**
 * Base64 encoding (RFC 4648) on top of java.util.Base64, without line breaks. Decoding skips line
 * breaks and other characters outside the alphabet. The boolean variants use the URL and file name
 * safe alphabet ('-' and '_' for '+' and '/'), which keeps encoded IDs usable in paths.
 */
public class Base64 {

  /**
   * Static helpers only; no instances are created.
   */
  private Base64() {
  }

  /**
   * Number of characters the encoding of n bytes takes, padding included; e.g. 3000 bytes give 4000.
   */
  public static int getEncodedLength(int n) {
    return ((n + 2) / 3) * 4;
  }

  public static String encode(byte[] data) {
    return encode(data, 0, data.length, false);
  }

  public static String encode(byte[] data, int off, int len) {
    return encode(data, off, len, false);
  }

  public static String encode(byte[] data, int off, int len, boolean urlSafe) {
    java.util.Base64.Encoder encoder = urlSafe ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
    // off and len must lie within data: copyOfRange throws for a bad off and pads with zero bytes
    // when off + len passes the end.
    return encoder.encodeToString(Arrays.copyOfRange(data, off, off + len));
  }

  /**
   * Writes the encoding; chunks of a multiple of 3 bytes written one after the other form one
   * encoding.
   */
  public static void encode(byte[] data, int off, int len, Writer out) throws IOException {
    // The Writer is not flushed here.
    out.write(encode(data, off, len, false));
  }

  public static byte[] decode(String s) {
    // Malformed input, such as bad padding, throws IllegalArgumentException.
    return java.util.Base64.getMimeDecoder().decode(s);
  }

  public static byte[] decode(byte[] data, int off, int len, boolean urlSafe) {
    if (urlSafe) {
      // The URL decoder skips nothing, so line breaks must not occur in URL safe text.
      return java.util.Base64.getUrlDecoder().decode(Arrays.copyOfRange(data, off, off + len));
    }
    return java.util.Base64.getMimeDecoder().decode(Arrays.copyOfRange(data, off, off + len));
  }

  public static void decode(String s, OutputStream out) throws IOException {
    // The whole string is decoded in memory before any byte is written.
    out.write(decode(s));
  }

  /**
   * Decodes a chunk of encoded text; the chunk must hold whole 4-character groups.
   */
  public static void decode(byte[] data, int off, int len, OutputStream out) throws IOException {
    out.write(decode(data, off, len, false));
  }

  public static void decode(char[] data, int off, int len, OutputStream out) throws IOException {
    decode(new String(data, off, len), out);
  }
}
