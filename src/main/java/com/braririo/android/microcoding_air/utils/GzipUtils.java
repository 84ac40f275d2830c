/*
 * Decodes a Base64 string and gunzips the bytes back into text. It returns null for null input or
 * when decompression throws an IOException.
 */
package com.braririo.android.microcoding_air.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtils {

  /**
   * Base64 解碼後 gzip 解壓縮
   *
   */
  public static String gunzipFromBase64(String compressed) {
    String result = null;
    if (compressed == null) {
      return result;
    }
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    GZIPInputStream aInputStream = null;
    ByteArrayInputStream ais = null;
    try {
      byte[] decorde = Base64.decode(compressed, Base64.DEFAULT);
      ais = new ByteArrayInputStream(decorde);
      aInputStream = new GZIPInputStream(ais);
      byte[] buffer = new byte[1024];
      int offset = -1;
      while ((offset = aInputStream.read(buffer)) != -1) {
        os.write(buffer, 0, offset);
      }
      // The collected bytes become text using the platform default charset.
      result = os.toString();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Closing happens in finally so the streams are released on success and failure alike;
      // errors from close are ignored.
      if (aInputStream != null) {
        try {
          aInputStream.close();
        } catch (IOException e) {
        }
      }
      if (ais != null) {
        try {
          ais.close();
        } catch (IOException e) {
        }
      }
      try {
        os.close();
      } catch (IOException e) {
      }
    }
    return result;
  }
}
