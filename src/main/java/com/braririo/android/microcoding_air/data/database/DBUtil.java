/*
 * Stores and reads programs as one directory per project id under the projects directory, each
 * holding a JSON metadata file and a script file, despite the database-style names.
 * queryAllBlocklyCodeDB reads every metadata file into a JSONArray, and the title-duplicate check,
 * unique-title generation and program list all build on that array. saveProgramMetadata and
 * saveProgramScript write into the same project directory, and delBlocklyCodeDB removes it. The
 * singleton instance serves only getRealmConfigurationBuilder.
 */
package com.braririo.android.microcoding_air.data.database;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.ProgramListRepository;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.android.microcoding_air.utils.ProgramSummary;
import com.braririo.lib.util.Logger;

import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {

    private static final String TAG = "DBUtil";

    public static final int DB_VERSION = 1;

    /**
     * Keys in each metadata JSON object; project_id and title are read by the duplicate check
     * below.
     */
    public static final String COLUMN_NAME_PROJECT_ID = "project_id";
    public static final String COLUMN_NAME_CREATE_DATE = "create_date";
    public static final String COLUMN_NAME_MDY_DATE = "mdy_date";
    public static final String COLUMN_NAME_PROJECT_TYPE = "project_type";
    public static final String COLUMN_NAME_AUTHOR = "author";
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_ICON_ID = "icon_id";
    public static final String COLUMN_NAME_FILE_URI = "file_uri";
    public static final String COLUMN_NAME_FILE_RAW = "file_raw";
    public static final String COLUMN_NAME_FILE_BLOCKLY_TYPE = "blockly_type";
    public static final String COLUMN_NAME_FILE_VERSION = "version";

    private static DBUtil sInstance = null;

    public static DBUtil getInstance(){
        if (sInstance == null)
            sInstance = new DBUtil();
        return sInstance;
    }



    /**
     * Re-reads every metadata file on each call and returns true at the first other project with
     * an identical, case-sensitive title. The entry whose project_id equals projectId is skipped,
     * so a program does not clash with itself. projectId must be non-null, and entries missing
     * either key are logged and ignored.
     */
    public static boolean isProgramTilteDuplicate(Context con, String title, String projectId){
        boolean isDup = false;

        JSONArray array = queryAllBlocklyCodeDB(con);

        for(int i=0;i<array.length();i++){
            try {
                JSONObject object = array.getJSONObject(i);

                String dbProjectId = object.getString(COLUMN_NAME_PROJECT_ID);
                String dbTitle = object.getString(COLUMN_NAME_TITLE);

                //skip myself
                if(projectId.equals(dbProjectId))
                    continue;

                if(title.equals(dbTitle)){
                    isDup = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return isDup;
    }

    /**
     * Appends a growing counter until the check reports no clash: if Robot and Robot1 are taken,
     * the loop tries Robot1 then Robot2 and returns Robot2, while a free title comes back
     * unchanged. Each try rescans every metadata file.
     */
    public static String createTitleNotDuplicate(Context con, String title){
        String basicTitle = title;
        String newTitle = basicTitle;

        int extraIndex = 0;

        while(isProgramTilteDuplicate(con,newTitle,"")){
            extraIndex++;
            newTitle = basicTitle + extraIndex;
        }

        return newTitle;
    }

    /**
     * A new builder is returned on every call, with DB_VERSION as its schema version.
     */
    public RealmConfiguration.Builder getRealmConfigurationBuilder(){
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(DBUtil.DB_VERSION);

        return builder;
    }


    /*================================================================*/
    public static JSONArray queryAllBlocklyCodeDB(Context con) {

        JSONArray array = new JSONArray();

        File root = FileUtils.getProjectsDir(con);
        // A missing projects directory yields an empty array rather than an error.
        if (root.exists()) {
            List<String> projectNames = FileUtils.listProjectNames(con);

            for (String pName : projectNames) {
                File project = new File(root, pName);
                if (project.exists()) {
                    JSONObject jobj = null;
                    try {
                        // A project whose metadata read throws IOException is logged and left out,
                        // as is one where null comes back.
                        jobj = FileUtils.readJsonFile(new File(project, AppConstants.metadataFileName));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if(null != jobj)
                        array.put(jobj);
                }
            }
        }


        return array;
    }


    public static List<MCProgram> queryProgramList(Context con){

        List<MCProgram> programList = new ArrayList<>();

        JSONArray array = queryAllBlocklyCodeDB(con);

        for(int i=0;i<array.length();i++){
            try {
                // getString yields the object's JSON text, which Gson maps onto MCProgram; the id
                // is then copied from the project id, so both identify the same project.
                String json = array.getString(i);
                MCProgram program = new Gson().fromJson(json, MCProgram.class);
                program.setId(program.getProjectId());

                programList.add(program);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return programList;
    }


    /*================================================================*/

    public static boolean delBlocklyCodeDB(Context con, String projectId){
        // succ stays false when either directory is absent; otherwise it takes the delete call's
        // result.
        boolean succ = false;
        Logger.debug("delBlocklyCodeDB: " + projectId);

        File root = FileUtils.getProjectsDir(con);
        if (root.exists()) {
            File targetDir = new File(root, projectId);
            if (targetDir.exists()) {
                succ = FileUtils.deleteDirectoryByPath(targetDir.getAbsolutePath());
            }
        }

        return succ;
    }

    /*================================================================*/
    public static void saveProgramMetadata(Context con, MCProgram program){
        Log.d(TAG, "saveProgramMetadata: " + program);

        File projectDir = FileUtils.getOrCreateProjectDir(con, program.getProjectId());

        // With no file path set, the path defaults to the script file in the project directory,
        // the same file saveProgramScript writes, and the program object itself is updated.
        if (TextUtils.isEmpty(program.getFilePath())) {
            File scriptFile = new File(projectDir, AppConstants.scriptFileName);
            program.setFilePath(scriptFile.getAbsolutePath());
        }

        ProgramSummary programSummary = new ProgramSummary(program);
        // Gson serialises the ProgramSummary built from the program rather than the program
        // itself, and that JSON becomes the metadata file later read back by
        // queryAllBlocklyCodeDB.
        String json = new Gson().toJson(programSummary);
        FileUtils.writeTextFile(json, new File(projectDir, AppConstants.metadataFileName));
        // Runs only after the metadata file is written, so the repository's program list request
        // can pick up this save.
        ProgramListRepository.getInstance(con).getProgramList(true);
    }

    public static File saveProgramScript(Context con, MCProgram program) {
        File projectDir = FileUtils.getOrCreateProjectDir(con, program.getProjectId());
        File scriptFile = new File(projectDir, AppConstants.scriptFileName);
        // Writes the program's raw XML data to the script file and returns that file, whose path
        // matches the default saveProgramMetadata records.
        FileUtils.writeTextFile(program.getXmlRawData(), scriptFile);
        return scriptFile;
    }

}
