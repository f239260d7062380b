/*
 * Compresses a byte array to gzip format in memory.
 */
package com.lormetix.adn.prefs;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public abstract class GzipUtil {

  public static byte[] gzip(byte[] origin) {
    // Null or empty input is returned unchanged rather than compressed.
    if (origin == null || origin.length == 0) {
      return origin;
    }
    byte[] result;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    GZIPOutputStream gzip = null;
    try {
      gzip = new GZIPOutputStream(bos);
      gzip.write(origin);
      // finish writes the gzip trailer, and without it toByteArray would return an incomplete
      // stream.
      gzip.finish();
      result = bos.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
      // A compression failure returns null.
      result = null;
    } finally {
      try {
        if (gzip != null) {
          gzip.close();
        }
        bos.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return result;
  }
}
