/*
 * Turns a downloaded dance archive into option files and tells listeners when those files change.
 * setOption unzips the archive into a cache directory named after the dance id and copies the
 * three motion files into the dance directory, renamed after the option key. Listeners are kept in
 * a static map with one listener per option key. Each watched directory has one shared
 * FileObserver that maps file names to option keys. When a file changes, the observer moves to the
 * main thread and waits briefly so that a burst of file events produces one onChanged call.
 */
package com.google.blockly.android.dance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.FileObserver;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.archiver.zip.core.ZipUtils;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.ui.dialogfragment.CommonUtils;
import com.google.blockly.model.FieldMCDanceEditorProject;
import com.google.blockly.utils.MediaDirs;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class OptionManager {

  private static final String TAG = OptionManager.class.getSimpleName();

  private static final String FILE_MOTION_FST = "motion.fst";
  private static final String FILE_MOTION_XML = "motion.xml";
  private static final String FILE_MOTION_JSON = "motion.json";

  private static final String FILE_EXTENSION_FST = ".fst";
  private static final String FILE_EXTENSION_XML = ".xml";
  private static final String FILE_EXTENSION_JSON = ".json";

  static FieldMCDanceEditorProject.DanceInfo getDanceInfo(
      AbstractBlocklyActivity activity, String danceId) {
    // The JSON file is found through the host's resource lookup under danceId + ".json". If that
    // file does not exist, the method returns null without trying to parse anything.
    File danceJsonFile = activity.getResourceFile(danceId + FILE_EXTENSION_JSON);
    FieldMCDanceEditorProject.DanceInfo danceInfo = null;
    if (danceJsonFile.exists()) {
      try (InputStream is = new FileInputStream(danceJsonFile)) {
        String jsonString = CommonUtils.convertInputStreamToString(is);
        danceInfo = CommonUtils
            .objectFromJsonString(jsonString, FieldMCDanceEditorProject.DanceInfo.class);
      } catch (IOException e) {
        Log.e(TAG, "Could not get dance info: " + danceId);
        // On a read failure the dance id is used as an option key and that option's files are
        // deleted, so the caller gets null and the broken files are gone.
        removeOption(activity, danceId);
      }
    }
    return danceInfo;
  }

  /**
   * Leaves cache/<danceId> as an existing directory with none of the old files in it. A plain file
   * at that path is deleted first so that mkdirs can succeed. Only direct children are deleted,
   * and File.delete does not remove a non-empty subdirectory.
   */
  private static File clearTempDanceDir(Context context, String danceId) {
    File danceTempDir = new File(context.getCacheDir(), danceId);
    if (danceTempDir.isFile()) danceTempDir.delete();
    File[] fileList = danceTempDir.listFiles();
    if (fileList != null) {
      for (File file : fileList) {
        file.delete();
      }
    }
    danceTempDir.mkdirs();
    return danceTempDir;
  }

  private static void copyDanceFile(AbstractBlocklyActivity activity,
      File extractedFile, File destFile) {
    // The extracted source is deleted only after a successful copy. If the copy fails, the failure
    // is logged and the extracted file is kept. The host is told about the destination file either
    // way.
    try {
      FileUtils.copyFile(extractedFile, destFile);
      extractedFile.delete();
    } catch (IOException e) {
      Log.e(TAG, "setOption: copy fst failed.", e);
    }
    activity.updateFile(destFile.getAbsolutePath(), destFile.getName(), destFile.getName(),
        "dance_editor");
  }

  static void setOption(AbstractBlocklyActivity activity, String optionKey,
      File danceZipFile, FieldMCDanceEditorProject.DanceInfo danceInfo) {
    // The temp directory is cleared before unzipping, so files left by an earlier extraction
    // cannot be copied in place of this archive's files.
    File danceTempDir = clearTempDanceDir(activity, danceInfo.id);
    try {
      ZipUtils.unzip(danceZipFile.getAbsolutePath(), danceTempDir.getAbsolutePath());
    } catch (Exception e) {
      // A failed unzip is only logged, and the copy steps below still run against whatever is in
      // the temp directory.
      Log.e(TAG, "extract dance zip failed:" + e);
    }
    File danceDir = MediaDirs.getDanceDir(activity);
    danceDir.mkdirs();
    // Files are renamed after the option key. For example, with optionKey "opt1", motion.fst
    // becomes <danceDir>/opt1.fst, and the .xml and .json files follow the same pattern.
    copyDanceFile(activity, new File(danceTempDir, FILE_MOTION_FST),
        new File(danceDir, optionKey + FILE_EXTENSION_FST));
    copyDanceFile(activity, new File(danceTempDir, FILE_MOTION_XML),
        new File(danceDir, optionKey + FILE_EXTENSION_XML));
    copyDanceFile(activity, new File(danceTempDir, FILE_MOTION_JSON),
        new File(danceDir, optionKey + FILE_EXTENSION_JSON));
    // The archive is deleted even if extraction failed.
    danceZipFile.delete();
    // The directory is emptied a second time so that the delete on the next line, which only works
    // on an empty directory, can remove it.
    clearTempDanceDir(activity, danceInfo.id);
    danceTempDir.delete();
  }

  static void removeOption(AbstractBlocklyActivity activity,
      String optionKey) {
    activity.removeResourceFile(optionKey + FILE_EXTENSION_FST);
    activity.removeResourceFile(optionKey + FILE_EXTENSION_JSON);
  }

  /**
   * Static, so it is shared across all hosts. Registering a second listener for the same key
   * replaces the first.
   */
  private static final Map<String, OnOptionChangeListener> optionChangeListeners = new HashMap<>();

  static void registerOptionChangeListener(AbstractBlocklyActivity activity,
      String optionKey, OnOptionChangeListener changeListener) {
    Log.d(TAG, "registerOptionChangeListener: " + optionKey);
    optionChangeListeners.put(optionKey, changeListener);
    File optionFstFile = activity.getResourceFile(optionKey + FILE_EXTENSION_FST);
    // The watched directory is the folder where this key's resource files live. mkdir creates only
    // the last path level.
    File optionDir = optionFstFile.getParentFile();
    optionDir.mkdir();
    // Both the .fst and .json names map to the same key, so a write to either one notifies the
    // same listener.
    OptionFileObserver obs = OptionFileObserver.obtain(optionDir.getAbsolutePath());
    obs.register(optionKey + FILE_EXTENSION_FST, optionKey);
    obs.register(optionKey + FILE_EXTENSION_JSON, optionKey);
  }

  static void unregisterOptionChangeListener(AbstractBlocklyActivity activity,
      OnOptionChangeListener changeListener) {
    // The loop runs over a copy so entries can be removed without a
    // ConcurrentModificationException. Listeners are compared by identity, and a listener
    // registered under several keys is removed from all of them.
    for (Map.Entry<String, OnOptionChangeListener> entry : new HashMap<>(optionChangeListeners)
        .entrySet()) {
      String optionKey = entry.getKey();
      if (entry.getValue() == changeListener) {
        optionChangeListeners.remove(entry.getKey());
        // If no observer exists for that path, obtain creates one. Its map is empty, so unregister
        // immediately stops it and drops it from the registry.
        OptionFileObserver obs = OptionFileObserver
            .obtain(activity.getResourceFile(optionKey + FILE_EXTENSION_FST).getParentFile()
                .getAbsolutePath());
        obs.unregister(optionKey);
      }
    }
  }

  public interface OnOptionChangeListener {

    void onChanged(String optionKey);

  }

  private static class OptionFileObserver extends FileObserver {

    /**
     * The debounce window. Events for the same key that arrive within this time after the first
     * one do not schedule another call.
     */
    private static final long LAZY_NOTIFY_DELAY_MS = 100;

    private final String path;
    /**
     * Registry of observers keyed by the absolute directory path, shared by all instances.
     */
    private static final Map<String, OptionFileObserver> optionFileObservers = new HashMap<>();
    /**
     * Maps a file name, as reported relative to the watched directory, to its option key.
     */
    private final Map<String, String> fileNameOptionKeyMap = new HashMap<>();
    /**
     * Keys that already have a timer scheduled. This set is read and changed only on the main
     * thread.
     */
    private final Set<String> pendingNotifyOptionKeys = new HashSet<>();

    /**
     * Returns the existing observer for the path, or creates one and stores it. A new observer
     * does not watch anything until register is first called.
     */
    public static OptionFileObserver obtain(String path) {
      OptionFileObserver obs = optionFileObservers.get(path);
      if (obs == null) {
        obs = new OptionFileObserver(path);
        optionFileObservers.put(path, obs);
      }
      return obs;
    }

    /**
     * Should be constructed with obtain.
     */
    private OptionFileObserver(String path) {
      // CLOSE_WRITE | MOVED_TO | DELETE | DELETE_SELF | MOVE_SELF
      super(path, CLOSE_WRITE | MOVED_TO | DELETE | DELETE_SELF | MOVE_SELF);
      this.path = path;
      Log.d(TAG, "OptionFileObserver path: " + path);
    }

    @Override
    public void onEvent(int event, String fileName) {
      //noinspection ConstantConditions
      Log.d(TAG, "onEvent path: " + fileName);
      // Android passes a null name for events on the watched directory itself, such as
      // DELETE_SELF. Names with no mapping are ignored.
      if (fileName != null) {
        String optionKey = fileNameOptionKeyMap.get(fileName);
        if (!TextUtils.isEmpty(optionKey)) {
          //noinspection ConstantConditions
          Log.d(TAG, "onEvent optionKey: " + optionKey);
          notifyOptionChangeListener(optionKey);
        }
      }
    }

    @SuppressLint("CheckResult")
    private void notifyOptionChangeListener(final String optionKey) {
      // FileObserver calls onEvent on a background thread. This step re-runs the method on the
      // main thread so that the pending set is never touched concurrently.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        Completable.fromRunnable(new Runnable() {
          @Override
          public void run() {
            notifyOptionChangeListener(optionKey);
          }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
        return;
      }
      // Debounce: if opt1.fst and opt1.json are both written within 100 ms, only one
      // onChanged("opt1") call results.
      if (pendingNotifyOptionKeys.contains(optionKey)) {
        return;
      }
      pendingNotifyOptionKeys.add(optionKey);
      Completable.timer(LAZY_NOTIFY_DELAY_MS, TimeUnit.MILLISECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action() {
            @Override
            public void run() {
              // The key is cleared before the listener runs, so a change made during the callback
              // schedules a new notice. The listener is looked up only when the timer fires, so
              // one unregistered within the window is not called.
              pendingNotifyOptionKeys.remove(optionKey);
              OnOptionChangeListener changeListener = optionChangeListeners.get(optionKey);
              if (changeListener != null) {
                changeListener.onChanged(optionKey);
              }
            }
          });
    }

    void register(String fileName, String optionKey) {
      // Watching starts only when the first mapping is added. Later registrations just add more
      // names.
      if (fileNameOptionKeyMap.isEmpty()) {
        startWatching();
      }
      fileNameOptionKeyMap.put(fileName, optionKey);
    }

    void unregister(String optionKey) {
      for (Map.Entry<String, String> entry : new HashMap<>(fileNameOptionKeyMap).entrySet()) {
        if (TextUtils.equals(entry.getValue(), optionKey)) {
          fileNameOptionKeyMap.remove(entry.getKey());
        }
      }
      // Once the last mapping is gone, the observer stops watching and leaves the registry, so the
      // next obtain for this path builds a fresh observer.
      if (fileNameOptionKeyMap.isEmpty()) {
        stopWatching();
        optionFileObservers.remove(path);
      }
    }
  }
}
