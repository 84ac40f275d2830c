/*
 * Holds the program being edited and the chosen icon index, and carries out the edit screen's
 * requests. The view asks it to build a random name, to check a typed name, which it reports back
 * as empty or as a duplicate flag, and to save. Saving rewrites the project's metadata JSON with
 * the new title and icon index, tells the view it is done, then reloads the program list. Icon
 * taps from the list arrive through onItemAction and replace the icon index.
 */
package com.braririo.android.microcoding_air.microcoding.editprogram;

import android.content.Context;
import android.util.Log;

import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.ProgramListRepository;
import com.braririo.android.microcoding_air.microcoding.myprogram.MyProgramActionListener;
import com.braririo.android.microcoding_air.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroCodingEditProgramPresenter extends MicrocodingContracts.ShareView implements MyProgramActionListener {
    private static final String TAG = MicroCodingEditProgramPresenter.class.getName();

    public MicroCodingEditProgramPresenter(Context context, MCProgram program) {
        Log.d(TAG, "MicroCodingEditProgramPresenter");

        this.context = context;
        this.program = program;
    }

    private Context context;
    private MCProgram program;
    /**
     * Starts at 0 until setShareType or an icon tap sets it; setShareTitle writes it as icon_id.
     */
    private int     iconIndex;


    @Override
    public String buildShareText(String[] title, String[] icon) {
        String shareUrl;
        // Arrays of 3 and 4 names give indexes 0–2 and 0–3; picking 1 and 2 returns title[1]
        // followed directly by icon[2]. An empty array makes nextInt(0) throw
        // IllegalArgumentException.
        int index1 = new Random().nextInt(title.length);
        int index2 = new Random().nextInt(icon.length);
        shareUrl =  title[index1]+ icon[index2];
        return shareUrl;
    }


    public int getIconIndex() {
        return iconIndex;
    }

    @Override
    public void onItemAction(String projectId, int action, int iconId, MCProgram program) {
        // iconId is the tapped adapter position, so the stored index is a position in the icon
        // list.
        iconIndex = iconId;
    }

    @Override
    public void setShareType(int index) {
        iconIndex = index;
    }

    @Override
    public void setShareTitle(String old_titile, String new_title) {
        File projectDir = new File(FileUtils.getProjectsDir(context), getShareProgram().getProjectId());
        File metaFile   = new File(projectDir, AppConstants.metadataFileName);

        try{
            // The metadata file sits in a folder named by the program's project id under the
            // projects directory.
            JSONObject json_object = FileUtils.readJsonFile(metaFile);

            json_object.put("title", new_title);
            json_object.put("icon_id", getIconIndex());

            FileUtils.writeTextFile(json_object.toString(), metaFile );
            // Reached only when both the read and the write succeed; on failure the error is
            // printed and the view stays open.
            view.onShareDone();

        }catch (IOException e){
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs whether or not saving succeeded, and after onShareDone has already been called on
        // success.
        ProgramListRepository.getInstance(context.getApplicationContext()).getProgramList(true);
    }

    @Override
    public void setShareUrl(String urlToShare) {

        // A name made only of whitespace counts as empty.
        if ("".equals(urlToShare.trim())) {
            view.startShare();
        } else {
            // The current program's project id is passed along with the title to the duplicate
            // check.
            boolean duplicate = DBUtil.isProgramTilteDuplicate(context, urlToShare, program.getProjectId());
            view.setShareEnabled(duplicate);
        }
    }

    @Override
    public MCProgram getShareProgram() {
        return program;
    }

    public void setProgram(MCProgram program) {
        this.program = program;
    }
}
