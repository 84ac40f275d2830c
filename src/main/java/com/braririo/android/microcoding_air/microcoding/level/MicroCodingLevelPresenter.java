/*
 * Loads the tree of levels from a bundled JSON string, merges it with progress saved in
 * SharedPreferences under "level_progress", and answers the view's questions about which levels
 * are open. loadLevels must run before getAllLevels or isLevelUnlocked, because levelAll is null
 * until then. When the bundled version differs from the saved one, the accessible and pass flags
 * are copied by index onto the new tree and the result is saved. If any count of majors or minors
 * differs, progress is reset to the bundled JSON instead. openLevel and refreshLevels both pick a
 * connection with findAvailableConnection and report how the send went through toasts on the view.
 */
package com.braririo.android.microcoding_air.microcoding.level;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.blockly.android.ui.dialogfragment.CommonUtils;
import com.google.blockly.model.LevelAll;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.lib.net.Connection;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.util.Logger;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

public class MicroCodingLevelPresenter extends MicrocodingContracts.LevelView {

    private static final String TAG = MicroCodingLevelPresenter.class.getSimpleName();

    /**
     * The level tree currently shown. It is the bundled tree, a merged tree or the saved tree,
     * depending on what loadLevels found.
     */
    private LevelAll levelAll;
    private SharedPreferences preferences;
    /**
     * The bundled level definitions. They are stored as-is on first run or on a reset, and they
     * are the tree whose version is compared with the saved one.
     */
    private String levelJson;
    private ConnectionManager connectionManager;

    public MicroCodingLevelPresenter(SharedPreferences preferences, String levelJson, ConnectionManager connectionManager) {
        Log.d(TAG, "MicroCodingLevelPresenter connectionManager:" + connectionManager);
        this.preferences = preferences;
        this.levelJson = levelJson;
        this.connectionManager = connectionManager;
    }

    @Override
    public void loadLevels() {

        Log.d(TAG, "initLevelInfo");

        Type type = new TypeToken<LevelAll>() {
        }.getType();

        // The bundled JSON is always parsed first, because it is the result on first run and the
        // base of a merge.
        levelAll = new Gson().fromJson(levelJson, type);

        String levelProgress = preferences.getString("level_progress", null);

        // When nothing is saved yet, the bundled JSON is stored verbatim so that the next start
        // has a version to compare.
        if (levelProgress == null) {
            Log.d(TAG, "initLevelInfo first");
            preferences.edit().putString("level_progress", levelJson).apply();
        } else {
            LevelAll oldLevelAll = new Gson().fromJson(levelProgress, type);

            Log.d(TAG, "mLevelAll.getVersion():" + levelAll.getVersion());
            Log.d(TAG, "oldLevelAll.getVersion():" + oldLevelAll.getVersion());

            // Only a version string that differs triggers the merge. Equal versions keep the saved
            // tree with its progress.
            if (!levelAll.getVersion().equals(oldLevelAll.getVersion())) {
                Log.d(TAG, "initLevelInfo diff version");
                // Carry the saved progress over to the new level definitions; reset if the layout changed
                for (int i = 0; i < oldLevelAll.getLevelMajors().length; i++) {
                    // The count check sits inside the loop, so it runs only when the saved tree
                    // has at least one major. For example, 3 saved majors against 4 new ones
                    // resets progress at i = 0.
                    if (oldLevelAll.getLevelMajors().length != levelAll.getLevelMajors().length) {
                        // resetLevelInfo already calls showLevels, so returning here avoids a
                        // second load.
                        resetLevelInfo();
                        return;
                    }
                    // Flags are copied by position, so major i of the old tree is assumed to be
                    // the same level as major i of the new tree.
                    levelAll.getLevelMajors()[i].setAccessible(oldLevelAll.getLevelMajors()[i].isAccessible());
                    levelAll.getLevelMajors()[i].setPass(oldLevelAll.getLevelMajors()[i].isPass());
                    for (int j = 0; j < oldLevelAll.getLevelMajors()[i].getLevelMinors().length; j++) {
                        // The same rule applies one level down. For example, if saved major 1 has
                        // 5 minors and the new major 1 has 6, progress resets even though the
                        // majors matched.
                        if (oldLevelAll.getLevelMajors()[i].getLevelMinors().length != levelAll.getLevelMajors()[i].getLevelMinors().length) {
                            resetLevelInfo();
                            return;
                        }
                        levelAll.getLevelMajors()[i].getLevelMinors()[j].setAccessible(oldLevelAll.getLevelMajors()[i].getLevelMinors()[j].isAccessible());
                        levelAll.getLevelMajors()[i].getLevelMinors()[j].setPass(oldLevelAll.getLevelMajors()[i].getLevelMinors()[j].isPass());
                    }
                }

                // serializeNulls keeps null fields in the saved JSON, so the stored shape matches
                // the full tree that is parsed back next time.
                String updatedLevelAllString = new GsonBuilder().serializeNulls().create().toJson(levelAll);
                Log.d(TAG, "levelProgress:" + levelProgress);
                Log.d(TAG, "updatedLevelAllString:" + updatedLevelAllString);
                // apply() writes asynchronously. The in-memory levelAll is already the merged
                // tree, so the view does not wait for the write.
                preferences.edit().putString("level_progress", updatedLevelAllString).apply();
            } else {
                Log.d(TAG, "initLevelInfo same version");
                // With equal versions the saved tree replaces the bundled one entirely, including
                // any saved definitions, not just the flags.
                levelAll = oldLevelAll;
            }
        }

        // The view is told only after levelAll holds its final value for this load.
        view.showLevels();
    }

    /**
     * Discards saved progress: it re-parses the bundled JSON, overwrites the preference with it,
     * and refreshes the view itself.
     */
    private void resetLevelInfo() {

        Type type = new TypeToken<LevelAll>() {
        }.getType();

        levelAll = new Gson().fromJson(levelJson, type);
        preferences.edit().putString("level_progress", levelJson).apply();

        view.showLevels();
    }

    @Override
    public LevelAll getAllLevels() {
        return levelAll;
    }

    @Override
    public boolean isLevelUnlocked(int position) {

        Log.d(TAG, "mLevelAll.getLevelMajors()[" + position + "].isAccessible():" + levelAll.getLevelMajors()[position].isAccessible());

        // position indexes the majors array directly, so an index outside it throws
        // ArrayIndexOutOfBoundsException. Only the major's flag is checked, not its minors.
        return levelAll.getLevelMajors()[position].isAccessible();
    }

    @Override
    public void openLevel(String name) {
        Log.d(TAG, "sendDescriptionLevelCommand");

        // With no connection nothing is read or sent, and the view shows "mc_toast_lost".
        Connection connection = findAvailableConnection();

        if (null != connection) {
            Log.d(TAG, "sendDescriptionLevelCommand connection");

            String assetsPath = view.getResources().getString(R.string.micro_coding_level_all);

            String levelFolderName = "/level_description/";
            // The asset path is the string resource, then "/level_description/", then name, with
            // ".json" added when the file is opened.
            String totalName = assetsPath + levelFolderName + name;

            Log.d(TAG, "sendDescriptionLevelCommand: descriptionName:" + totalName);

            String levelJson = "";
            try {
                // If the asset can't be opened, the stack trace is printed and the empty string is
                // still sent as the content.
                levelJson = CommonUtils.convertInputStreamToString(view.getContext().getAssets().open(totalName + ".json"));
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "sendDescriptionLevelCommand: robotDescription:" + levelJson);

            // The send is asynchronous. The outcome reaches the user only through the toast keys
            // in the callbacks below.
            connectionManager.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "DESCRIPTION_LEVEL")
                    .withParam("content", levelJson)
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                            view.showToast("mc_toast_success");
                        }

                        @Override
                        public void onProgress(double v) throws Exception {

                        }

                        @Override
                        public void onFail(Throwable throwable) throws Exception {
                            view.showToast("mc_toast_fail");
                        }
                    });
        } else {
            view.showToast("mc_toast_lost");
        }
    }

    @Override
    public void refreshLevels() {
        // Despite the method's name, this only sends a STOP action to the same target, and the
        // level data is left untouched.
        Log.d(TAG, "sendStopCommand");

        Connection connection = findAvailableConnection();

        if (null != connection) {
            Log.d(TAG, "sendStopCommand connection");
            connectionManager.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "STOP")
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                            view.showToast("mc_toast_success");
                        }

                        @Override
                        public void onProgress(double v) throws Exception {

                        }

                        @Override
                        public void onFail(Throwable throwable) throws Exception {
                            view.showToast("mc_toast_fail");
                        }
                    });
        } else {
            view.showToast("mc_toast_lost");
        }
    }

    // Prefers a Wi-Fi connection and falls back to an Internet one
    private Connection findAvailableConnection() {
        // The result stays null when both lists are empty, which callers treat as a lost
        // connection. Only the first connection of a type is ever used.
        Connection connection = null;
        List<Connection> wConns = connectionManager.getConnectionsByType(NetworkType.Wifi);
        if (wConns.isEmpty()) {
            Logger.warn("No available connection in wifi");
            List<Connection> iConns = connectionManager.getConnectionsByType(NetworkType.Internet);
            if (iConns.isEmpty()) {
                Logger.warn("No available connection in Internet");
            } else {
                connection = iConns.get(0);
            }
        } else {
            connection = wConns.get(0);
        }
        return connection;
    }

}
