/*
 * Computes an MD5 checksum of a file as lowercase hex by streaming it through a DigestInputStream,
 * which feeds every byte read into the digest.
 */
package com.braririo.android.microcoding_air.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class Md5Utils {

  public static String md5OfFile(String filePath) {
    String checksum;
    InputStream is = null;

    try {
      MessageDigest md = MessageDigest.getInstance("MD5");

      is = new FileInputStream(filePath);
      is = new DigestInputStream(is, md);

      byte[] buffer = new byte[10240];
      int read = 0;
      // The bytes read are discarded; the loop only drives the stream until it returns -1.
      while (read != -1) {
        read = is.read(buffer);
      }
      is.close();

      byte[] md5 = md.digest();
      checksum = toHex(md5);

    } catch (Exception e) {
      // Any failure returns a message string in place of a hex digest.
      checksum = "error! " + e.getMessage();
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e) {
      }
    }

    return checksum;
  }

  private static String toHex(byte[] bytes) {
    String result = "";

    for (int i = 0; i < bytes.length; i++) {
      // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so 0x0a
      // becomes "10a" and then "0a".
      result = result + Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
    }

    return result;
  }
}
