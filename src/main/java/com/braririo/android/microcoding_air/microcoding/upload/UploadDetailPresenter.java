/*
 * Uploads one program from the project folders. showShareDialog picks the upload name, finds the
 * program's script file by name and copies it into the cache directory under that name. It then
 * sends the copy with the title, description, user id and topic. The view is told when the request
 * starts (loadSettings) and when it ends (onSettingsSaved or onSettingsChanged). The cache copy is
 * deleted on both outcomes of the request. itemName, title and description are set by the view
 * before it calls showShareDialog.
 */
package com.braririo.android.microcoding_air.microcoding.upload;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.database.RxDataStore;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.data.settings.AppSettings;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.lib.microcodingserviceclient.ItemUploadResult;
import com.braririo.lib.microcodingserviceclient.MicroCodingService;
import com.braririo.lib.microcodingserviceclient.model.ItemUpload;
import com.braririo.lib.microcodingserviceclient.util.HttpErrorUtils;

import java.io.File;
import java.io.IOException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Second upload step: sends the script of the program named itemName in my programs as the package
 * of a new platform program under topic subjectId, with the title (the program's name when left
 * empty) and description the user gave. The package file is named after the title, which becomes
 * the program's name for whoever downloads it.
 */
public class UploadDetailPresenter extends MicrocodingContracts.ProgramSettingsView {
    public static final String TAG = UploadDetailPresenter.class.getSimpleName();

    private final SettingsManager settings;
    private final MicroCodingService apiClient;
    private final Context context;
    private final String subjectId;
    /**
     * The name the program is searched by. It is not final because setItemName can replace it.
     */
    private String itemName;
    private String title;
    private String description;

    /**
     * Programs are project folders, so the data store is not read here.
     */
    public UploadDetailPresenter(RxDataStore dataStore, SettingsManager settings, MicroCodingService apiClient,
                                 String itemName, String subjectId, Context context) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.itemName = itemName;
        this.subjectId = subjectId;
        this.context = context;
    }

    @Override
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public void setProgramName(String name) {
        title = name;
    }

    @Override
    public void setProgramDescription(String description) {
        this.description = description;
    }

    @Override
    public AppSettings getSettings() {
        return settings;
    }

    /**
     * No picture is uploaded with a program.
     */
    @Override
    public Drawable getThumbnail() {
        return null;
    }

    /**
     * Nothing to delete before an upload.
     */
    @Override
    public void showDeleteDialog() {
    }

    /**
     * Share: uploads the program.
     */
    @Override
    public void showShareDialog() {
        // A null or empty title falls back to the program's name. For example, title "" and
        // itemName "Robot" give the name "Robot" for both the package file and the upload.
        String name = TextUtils.isEmpty(title) ? itemName : title;
        File script = null;
        // Every stored program is compared by exact name. When several match, the last one's
        // script wins.
        for (MCProgram program : DBUtil.queryProgramList(context)) {
            if (program.getName().equals(itemName)) {
                script = new File(FileUtils.getProjectDir(context, program.getProjectId()), AppConstants.scriptFileName);
            }
        }
        // Without the program nothing is copied, and the upload fails on the missing package.
        final File pack = new File(context.getCacheDir(), name);
        try {
            FileUtils.copyFile(script, pack);
        } catch (IOException e) {
            Log.d(TAG, "upload: " + e);
            view.onSettingsChanged();
            return;
        }
        // The user id comes from the stored contact. The same id goes into the item and into the
        // request.
        String userId = settings.get(SettingKeys.CONTACT).getId();
        ItemUpload item = new ItemUpload();
        item.setUserId(userId);
        item.setTitle(name);
        item.setDesc(description);
        item.setSubjectId(subjectId);
        // The view is told before the request is sent, so Upload is disabled for the whole call.
        view.loadSettings();
        // The network call runs on the io scheduler. The results come back on the main thread,
        // because both callbacks touch the view.
        apiClient.createItem(settings.get(SettingKeys.AUTHORIZE).getAccessToken(), userId, item, false, pack)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ItemUploadResult>() {
                    @Override
                    public void accept(ItemUploadResult result) throws Exception {
                        Log.d(TAG, "uploaded: " + result.getId());
                        // The cache copy is deleted on both success and failure, so no package is
                        // left in the cache after the request ends.
                        pack.delete();
                        // The view may have gone away while the request was running, so it is
                        // checked before it is told.
                        if (view != null) {
                            view.onSettingsSaved();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, "upload failed: " + HttpErrorUtils.parse(throwable).getError().getCode());
                        pack.delete();
                        if (view != null) {
                            view.onSettingsChanged();
                        }
                    }
                });
    }
}
