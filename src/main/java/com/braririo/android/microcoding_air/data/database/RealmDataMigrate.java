/*
 * Realm schema migration that, when upgrading from schema version 0, rewrites the on-disk storage
 * of every saved program. For each RealmMCProgram object it moves the script file from the old
 * shared folder into a per-program project directory and writes a JSON metadata file built from
 * the object's fields. It also moves the program's source files and screenshot there, and
 * afterwards deletes the old shared folders. The Context given to the constructor supplies the
 * files directory that every path is built from. The Realm objects themselves are read but not
 * changed.
 */
package com.braririo.android.microcoding_air.data.database;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.android.microcoding_air.utils.ProgramSummary;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;

import java.io.File;

/**
 * Helper class to handle migrating the realm when the schema changes.
 */
public class RealmDataMigrate implements RealmMigration {
    private String TAG = RealmDataMigrate.class.getSimpleName();
    Context mContext;
    public RealmDataMigrate(Context context) {
        mContext = context;
    }

    @Override
    public int hashCode() {
        // All instances are treated as the same migration.
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        // Any instance of this class equals any other, matching hashCode.
        return o instanceof RealmDataMigrate;
    }

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        Log.d(TAG, "db schemaVersion oldVersion " + oldVersion);
        Log.d(TAG, "db schemaVersion newVersion " + newVersion);
        // From version 0: move each stored program's files into its own project folder
        if (oldVersion == 0) {
            // transform calls apply once for each stored RealmMCProgram object, which reads fields
            // by their version-0 names.
            realm.getSchema().get("RealmMCProgram").transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {

                    Log.d(TAG, obj.toString());
                    String id = obj.get("id");
                    String name = obj.get("name");
                    String filePath = obj.get("filePath");
                    int iconIndex = obj.getInt("iconIndex");
                    long createDate = obj.getLong("createDate");
                    String authorName = obj.get("authorName");

                    //create new project
                    File oldXmlFolder = new File(mContext.getFilesDir(), "mc_file_folder");
                    File oldXmlFile = new File(oldXmlFolder, id);
                    // A program with no script file in the old folder is skipped entirely: no
                    // metadata is written, and its source files and screenshot are not moved.
                    if (!oldXmlFile.exists()) {
                        return;
                    }
                    // All three destinations below share the directory that FileUtils returns for
                    // this id.
                    String newProjectDirName = FileUtils.getProjectDirPath(mContext, id);
                    File newProjectMetaFile = new File(new File(newProjectDirName), AppConstants.metadataFileName);
                    File newProjectXmlfile = new File(new File(newProjectDirName), AppConstants.scriptFileName);
                    //move xml
                    boolean xmlMoveResult = oldXmlFile.renameTo(newProjectXmlfile);
                    if (xmlMoveResult) {
                        Log.d(TAG, "oldXmlFile move successful ");
                        // The empty-folder cleanup below runs only when this delete call returns
                        // true.
                        boolean oldXmlDeleteRes = oldXmlFile.delete();
                        if (oldXmlDeleteRes) {
                            Log.d(TAG, "oldXmlFile delete successful ");
                            if (oldXmlFolder.isDirectory()) {
                                String[] children = oldXmlFolder.list();
                                // A null listing is treated the same as an empty folder.
                                if (children == null || children.length == 0) {
                                    if (oldXmlFolder.delete()) {
                                        Log.d(TAG, "mc_file_folder  delete successful ");

                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "oldXmlFile move fail");

                    }

                    // filePath points at the new script location even when the move above failed,
                    // and projectId reuses the old id.
                    MCProgram mcProject = new MCProgram();
                    mcProject.setId(id);
                    mcProject.setName(name);
                    mcProject.setFilePath(newProjectXmlfile.getAbsolutePath());
                    mcProject.setIconIndex(iconIndex);
                    mcProject.setCreateDate(createDate);
                    mcProject.setAuthorName(authorName);
                    mcProject.setProjectId(id);

                    ProgramSummary summary = new ProgramSummary(mcProject);
                    Gson gson = new Gson();
                    // The summary is serialized with Gson into the metadata file inside the
                    // project directory.
                    FileUtils.writeTextFile(gson.toJson(summary), newProjectMetaFile);

                    File oldSrcFolder = new File(mContext.getFilesDir(), "mc_file_src_folder");
                    File oldsrcFile = new File(oldSrcFolder, id);
                    if (oldsrcFile.exists()) {
                        File[] files = oldsrcFile.listFiles();
                        // Each file keeps its name when it moves into the project directory, and
                        // the result of renameTo is not checked.
                        for (File file : files) {
                            File newFile = new File(newProjectDirName, file.getName());
                            file.renameTo(newFile);
                        }
                    }
                    File oldScreenshotFolder = new File(mContext.getFilesDir(), "mc_screenshot_file_folder");
                    File oldScreenshotFile = new File(oldScreenshotFolder, id);
                    if (oldScreenshotFile.exists()) {
                        // The screenshot gets the fixed name screenshot.jpg in the project
                        // directory.
                        File newScreenshotFile = new File(newProjectDirName, "screenshot.jpg");
                        oldScreenshotFile.renameTo(newScreenshotFile);
                    }
                }
            });
            // These deletes run after every program has been processed. They also remove the old
            // camera, video and audio folders, which the loop never reads, along with anything
            // left in the three folders it moved from.
            FileUtils.deleteDirectory(new File(mContext.getFilesDir(), "mc_camera_picture_folder"));
            FileUtils.deleteDirectory(new File(mContext.getFilesDir(), "mc_camera_video_folder"));
            FileUtils.deleteDirectory(new File(mContext.getFilesDir(), "mc_file_folder"));
            FileUtils.deleteDirectory(new File(mContext.getFilesDir(), "mc_file_src_folder"));
            FileUtils.deleteDirectory(new File(mContext.getFilesDir(), "mc_screenshot_file_folder"));
            FileUtils.deleteDirectory(new File(mContext.getFilesDir(), "mc_record_audio_folder"));
            oldVersion++;
        }
    }
}
