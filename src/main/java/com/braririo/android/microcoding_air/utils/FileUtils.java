/*
 * File helpers for an app-private project store kept in the "projects" folder of the files
 * directory, plus copying, recursive deletion, UTF-8 text writing and JSON reading. Every project
 * path is built through getProjectsDir. getProjectDir only composes a path, while
 * getOrCreateProjectDir and getProjectDirPath also create the folders. Deletion reports through
 * boolean results and writeTextFile only logs, while copyFile and readJsonFile let IOException
 * escape.
 */
package com.braririo.android.microcoding_air.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileUtils {

  private static String TAG = FileUtils.class.getSimpleName();

  private FileUtils() {
    // hide the default constructor
  }

  /**
   * Does nothing when src is null or missing; otherwise dst is created or overwritten.
   */
  public static void copyFile(File src, File dst) throws IOException {
    if (src != null && src.exists()) {
      try (InputStream in = new FileInputStream(src)) {
        try (OutputStream out = new FileOutputStream(dst)) {
          // Transfer bytes from in to out
          byte[] buf = new byte[10240];
          int len;
          // Copies in 10240-byte chunks until read signals end of stream.
          while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
          }
        }
      }
    }
  }

  public static boolean deleteDirectoryByPath(String path) {
    if (!path.endsWith(File.separator)) {
      path = path + File.separator;
    }

    File dirFile = new File(path);
    // Missing paths and plain files give false, so only existing directories reach the recursive
    // delete.
    if (!dirFile.exists() || !dirFile.isDirectory()) {
      return false;
    }

    return deleteDirectory(dirFile);
  }

  /**
   * Depth-first delete: children are removed first and the loop stops at the first failure. The
   * directory itself goes last, because a non-empty directory cannot be deleted.
   */
  public static boolean deleteDirectory(File dir) {
    boolean flag = true;
    // listFiles returns null on an I/O error or for a non-directory; then only dir.delete() is
    // attempted.
    File[] listFiles = dir.listFiles();
    if (listFiles != null) {
      for (int i = 0; i < listFiles.length; i++) {
        if (listFiles[i].isFile()) {
          // 删除单个文件
          flag = deleteFile(listFiles[i]);
          if (!flag) {
            break;
          }
        } else {
          // 删除子目录
          flag = deleteDirectory(listFiles[i]);
          if (!flag) {
            break;
          }
        }
      }
      if (!flag) {
        return false;
      }
    }
    return dir.delete();
  }

  public static boolean deleteFile(File file) {
    // Directories and missing paths give false instead of being deleted.
    if (file.isFile() && file.exists()) {
      return file.delete();
    }
    return false;
  }

  public static File getProjectsDir(Context context) {
    return new File(context.getFilesDir(), "projects");
  }

  /**
   * An IOException is logged and swallowed, so the caller gets no result telling whether the write
   * happened.
   */
  public static void writeTextFile(String content, File targetFile) {
    try (FileOutputStream fos = new FileOutputStream(targetFile);
        OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
      writer.write(content);
    } catch (IOException e) {
      Log.e(TAG, "Could not write file: " + targetFile);
    }
  }

  public static File getProjectDir(Context context, String name) {
    File projectsRoot = getProjectsDir(context);
    return new File(projectsRoot, name);
  }

  public static File getOrCreateProjectDir(Context context, String name) {
    File projectsRoot = getProjectsDir(context);
    // The root is created before the named folder inside it; each step is skipped when the folder
    // already exists.
    if (!projectsRoot.exists()) {
      projectsRoot.mkdirs();
    }

    File projectRoot = new File(projectsRoot, name);
    if (!projectRoot.exists()) {
      projectRoot.mkdirs();
    }

    return projectRoot;
  }

  public static String getProjectDirPath(Context context, String name) {
    return getOrCreateProjectDir(context, name).getAbsolutePath();
  }

  public static List<String> listProjectNames(Context context) {
    List<String> names = new ArrayList<>();
    File filesDir = getProjectsDir(context);
    // A missing projects folder makes listFiles return null, giving an empty list; plain files
    // inside are skipped.
    File[] files = filesDir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isDirectory()) {
          names.add(file.getName());
        }
      }
    }

    return names;
  }

  public static JSONObject readJsonFile(File file) throws IOException {
    if (file.exists()) {
      StringBuilder fileText = new StringBuilder();
      try (FileInputStream inputStream = new FileInputStream(file.getAbsoluteFile());
          BufferedReader reader = new BufferedReader(
              new InputStreamReader(inputStream))) {
        String line = reader.readLine();
        while (line != null) {
          // Lines are rejoined with \n, so \r\n endings become \n, which JSON parsing ignores.
          fileText.append(line).append("\n");
          line = reader.readLine();
        }
      }

      String content = fileText.toString();

      // Malformed JSON is printed and falls through to the same null result as a missing file.
      try {
        return new JSONObject(content);
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }

    return null;
  }
}
