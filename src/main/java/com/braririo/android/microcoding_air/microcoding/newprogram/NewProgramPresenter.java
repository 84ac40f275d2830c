/*
 * Copies preloaded programs and builds new ones. On construction it reads a preload list from app
 * data, copying it out of the assets when the file is absent. It then writes each listed asset
 * into the sample directory. Name suggestions and lengths come from string and int array
 * resources. An item action that names a program other than the "new program" entry stores the
 * chosen icon index and builds a fresh MCProgram with a random id, a script path under its project
 * directory and the current time. That program goes to the view's saveName, and the busy flag
 * drops repeat actions meanwhile.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.blockly.android.ui.dialogfragment.CommonUtils;
import com.google.blockly.android.ui.dialogfragment.Contact;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.database.RxDataStore;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.model.PreLoadAllInfo;
import com.braririo.android.microcoding_air.microcoding.model.PreLoadInfo;
import com.braririo.android.microcoding_air.microcoding.myprogram.MyProgramActionListener;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.android.microcoding_air.utils.ResourceArrayCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class NewProgramPresenter extends MicrocodingContracts.ProgramNameView implements MyProgramActionListener {

    private static final String TAG = NewProgramPresenter.class.getSimpleName();

    /**
     * Icon index from the last accepted item action, 0 until then; it is copied into each built
     * program and is also what getNameMaxLength returns.
     */
    private int iconIndex;
    private Context context;
    private RxDataStore dataStore;
    private SettingsManager settings;

    /**
     * Program built by the last createProgram; each call replaces it with a new object rather than
     * editing the old one.
     */
    MCProgram mcProgram;

    /**
     * Set on entry to onItemAction; only the "new program" branch resets it here, so after a
     * program is created further actions are ignored until other code clears this public field.
     */
    public boolean busy = false;

    public NewProgramPresenter(Context context, RxDataStore dataStore, SettingsManager settings) {
        Log.d(TAG, "MicroCodingNewProgramPresenter");
        this.context = context;
        this.dataStore = dataStore;
        this.settings = settings;
        // Runs on every construction, so the preloaded files are written again each time a
        // presenter is made.
        preloadData();
    }

    private void preloadData(){
        Type type = new TypeToken<PreLoadAllInfo>() {}.getType();
        Log.d(TAG, "preLoadData: "+context.getResources().getString(R.string.micro_coding_level_all));

        PreLoadAllInfo preLoadAllInfo = null;
        try {
            Gson gson = new Gson();
            // The leading slash gives a data path like <data dir>//preload.json, which the file
            // system reads as one separator. If readFile returns null, Gson returns null and the
            // method stops below.
            preLoadAllInfo = gson.fromJson( readFile("/preload.json"), type);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (preLoadAllInfo == null) {
            return;
        }


        File projectDir = com.google.blockly.utils.MediaDirs.getSampleDir(context);

        // Write every preloaded program from the assets into the project directory
        for(PreLoadInfo info :  preLoadAllInfo.getPreLoadInfo()){
            // The target file takes its name from the entry's name, while the content comes from
            // the asset at the entry's path.
            File file = new File(projectDir, info.getName());

            Log.d(TAG, "file.toString()):"+file.toString());

            // Each entry has its own try, so a missing asset is logged and the loop goes on with
            // the next entry; an existing file is overwritten.
            try {
                writeFile(file.toString(), CommonUtils.convertInputStreamToString(context.getAssets().open(info.getPath())));
            }catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Copies the asset at the level string resource plus path to <app data dir>/path in 1 KB
     * chunks. Any failure is only logged, so the caller can still find no file afterwards.
     */
    private void copyAssetToData(String path){

        AssetManager am = context.getAssets();
        String assetFile = path;
        try {
            // The asset name is the level string resource with path appended as is, e.g.
            // <level>/preload.json for "/preload.json", while the copy lands at <data
            // dir>//preload.json.
            InputStream is = am.open(context.getResources().getString(R.string.micro_coding_level_all) + assetFile);
            String filePath = context.getApplicationInfo().dataDir + "/" + assetFile;
            OutputStream os = new FileOutputStream(filePath);
            byte[] bufferCopy = new byte[1024];
            int blen;
            // read returns how many bytes it filled, so writing only blen bytes keeps stale buffer
            // bytes out of the last, partial chunk.
            while((blen = is.read(bufferCopy))!=-1) {
                os.write(bufferCopy, 0, blen);
            }
            is.close();
            os.flush();
            os.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the file's lines joined with the line breaks dropped. If the file cannot be opened
     * even after the asset copy, the result is null. A failure partway through returns what was
     * read so far.
     */
    public String readFile(String path) {
        String result = null;
        File file = new File(context.getApplicationInfo().dataDir + "/"+path);
        // Copy the file out of the assets when it is not in the app data yet
        if (!file.exists()) {
            Log.e(TAG, "File exist : " + file);
            copyAssetToData(path);
        }
        FileInputStream inputStream;
        BufferedReader bf;
        StringBuffer buffer = null;
        try {
            inputStream = new FileInputStream(file);
            bf = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            buffer = new StringBuffer();
            while ((line = bf.readLine()) != null) {
                buffer.append(line);
            }
            inputStream.close();
            bf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer != null ? buffer.toString() : result;
    }

    /**
     * Creates or truncates the file and writes the text in the platform default charset; an
     * IOException from open or write goes to the caller.
     */
    private void writeFile(String filename, String content)
            throws IOException {
        FileOutputStream fout = new FileOutputStream(filename);
        fout.write(content.getBytes());
        fout.close();
    }

    @Override
    public Collection<? extends String> getNameSuggestions() {
        // The array is copied into a new list, so callers may change the result without touching
        // the resource.
        String[] strings = context.getResources().getStringArray(R.array.img_mc_program_choice_name);
        List<String> stringList = new ArrayList<>();
        stringList.addAll(Arrays.asList(strings));
        return stringList;
    }

    @Override
    public int[] getNameLengths() {
        return ResourceArrayCache.getResourceIntArray(context.getResources(), R.array.img_mc_program_choice);
    }

    @Override
    public int getNameMaxLength() {
        // Returns the stored icon index, not a length derived from the name resources.
        return iconIndex;
    }

    @Override
    public void onItemAction(String projectName, int id, int iconIndex, MCProgram mcp) {

        if (busy) return;
        busy = true;
        // Picking the "new program" entry only asks the view to validate the name and releases the
        // guard; any other name becomes a new program at once.
        if (projectName.equals(context.getString(R.string.micro_coding_my_program_new))) {
            view.validateName();
            busy = false;
        } else {
            this.iconIndex = iconIndex;
            createProgram(projectName);
        }
    }

    private void createProgram(String projectName) {
        // The title is projectName passed through DBUtil.createTitleNotDuplicate; the view
        // receives both the title and the name as chosen.
        String title = DBUtil.createTitleNotDuplicate(context, projectName);
        // Must run before saveName, because it replaces the mcProgram that saveName is given.
        fillProgramInfo(title);
        view.saveName(title, projectName, this.mcProgram);
    }

    private void fillProgramInfo(String title) {
        this.mcProgram = new MCProgram();

        // The author name is set only when logged in and a contact is stored; otherwise it stays
        // unset on the new program.
        boolean isLogin = settings.get(SettingKeys.LOGGED_IN);
        if (isLogin) {
            Contact currentUser = settings.get(SettingKeys.CONTACT);
            if (currentUser != null) {
                mcProgram.setAuthorName(currentUser.getNickName());
            }
        }

        // One random UUID serves as both id and project id, so each call yields a distinct
        // program.
        mcProgram.setId(UUID.randomUUID().toString());
        mcProgram.setProjectId(mcProgram.getId());
        mcProgram.setName(title);

        // The path is the script file inside the project directory named by the id; only the path
        // is recorded, and nothing is created on disk here.
        String projectDirPath = FileUtils.getProjectDirPath(context, this.mcProgram.getId());
        File xmlFile = new File(new File(projectDirPath), AppConstants.scriptFileName);
        mcProgram.setFilePath(xmlFile.getAbsolutePath());
        mcProgram.setIconIndex(iconIndex);
        mcProgram.setCreateDate(System.currentTimeMillis());

        Log.d(TAG, "addMCProgram mcProgram.getName():" + mcProgram.getName()
                + " mcProgram.getFilePath():" + mcProgram.getFilePath()
                + " mcProgram.getIconIndex():" + mcProgram.getIconIndex() + " , id : " + mcProgram.getId());
    }
}
