/*
 * Builds a program for sharing from a title. A non-empty title passed to setShareUrl is run
 * through DBUtil.createTitleNotDuplicate. The result becomes an MCProgram with a random id, a
 * script path, the stored icon index and project type "1", which goes to the view's
 * showShareProgram. An empty title asks the view to loadShareData instead. The icon index comes
 * from setShareType or onItemAction, and buildShareText joins one random prefix to one random
 * suffix.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.content.Context;
import android.util.Log;

import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.database.RxDataStore;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.myprogram.MyProgramActionListener;
import com.braririo.android.microcoding_air.utils.FileUtils;

import java.io.File;
import java.util.Random;
import java.util.UUID;

public class RandomNewProgramPresenter extends MicrocodingContracts.ShareView2 implements MyProgramActionListener {

    private static final String TAG = RandomNewProgramPresenter.class.getName();

    /**
     * Icon index set by setShareType or onItemAction and copied into each program built here; 0
     * until either is called.
     */
    private int iconIndex;
    private Context context;
    private RxDataStore dataStore;
    private SettingsManager settings;

    public RandomNewProgramPresenter(Context context, RxDataStore dataStore, SettingsManager settings) {
        Log.d(TAG, "MicroCodingNewProgramPresenter");
        this.context = context;
        this.dataStore = dataStore;
        this.settings = settings;
    }

    @Override
    public void setShareUrl(String url){
        Log.d(TAG, "title:"+url);
        // The argument is used as a program name rather than fetched; a null value throws
        // NullPointerException at isEmpty.
        if(url.isEmpty()) {
            view.loadShareData();
        }else
            createProgram(url);
    }

    @Override
    public void setShareType(int type){
        this.iconIndex = type;
    }

    @Override
    public int getShareType(){
        return iconIndex;
    }

    @Override
    public void onItemAction(String projectName, int id, int iconIndex, MCProgram mcp){
        this.iconIndex = iconIndex;
    }

    private void createProgram(String projectName) {
        String title = DBUtil.createTitleNotDuplicate(context, projectName);
        addProgram(title);
    }

    /**
     * Public hook called with the final title before the program is built; it does nothing here.
     */
    public void onProgramAdded(String title) {
        // do nothing
    }

    private void addProgram(String title) {
        Log.d(TAG, "addMCProgram: ");

        onProgramAdded(title);

        MCProgram mcProgram = new MCProgram();

        boolean isLogin = settings.get(SettingKeys.LOGGED_IN);
        if (isLogin) {
            Contact currentUser = settings.get(SettingKeys.CONTACT);
            if (currentUser != null) {
                mcProgram.setAuthorName(currentUser.getNickName());
            }
        }

        mcProgram.setId(UUID.randomUUID().toString());
        mcProgram.setProjectId(mcProgram.getId());
        mcProgram.setName(title);

        String projectDirPath = FileUtils.getProjectDirPath(context, mcProgram.getId());
        File xmlFile = new File(new File(projectDirPath), AppConstants.scriptFileName);
        mcProgram.setFilePath(xmlFile.getAbsolutePath());
        mcProgram.setIconIndex(iconIndex);
        mcProgram.setCreateDate(System.currentTimeMillis());
        // Only this path sets project type "1"; NewProgramPresenter in the same package leaves it
        // unset.
        mcProgram.setProjectType("1");

        Log.d(TAG, "addMCProgram mcProgram.getName():" + mcProgram.getName()
                + " mcProgram.getFilePath():" + mcProgram.getFilePath()
                + " mcProgram.getIconIndex():" + mcProgram.getIconIndex() + " , id : " + mcProgram.getId());

        // The program is only handed to the view, not stored; with no view attached it is dropped.
        if(view!=null){
            view.showShareProgram(mcProgram);
        }
    }

    @Override
    public String buildShareText(String[] prefixs, String[] suffixs){
        // Each index is uniform over its array, e.g. prefixes {"Hi ", "Hey "} and suffixes
        // {"there"} give "Hi there" or "Hey there"; an empty array makes nextInt throw
        // IllegalArgumentException.
        int prefixIndex = new Random().nextInt(prefixs.length);
        int suffixIndex = new Random().nextInt(suffixs.length);
        return prefixs[prefixIndex]+suffixs[suffixIndex];
    }
}
