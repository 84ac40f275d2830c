/*
 * Stand-in for Blockly for Android's com.google.blockly.android.control.BlocklyController (the
 * library is not served by any registry). Only the members this project calls, plus what the
 * stand-in's editor view needs.
 */
package com.google.blockly.android.control;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.LevelProgressFragment;
import com.google.blockly.android.ui.WorkspaceHelper;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.Workspace;
import com.google.blockly.utils.BlockLoadingException;

import java.io.InputStream;

/**
 * Holds the block factory, the workspace and its view, and tells the activity when the program
 * changed.
 */
public class BlocklyController {

    public interface SaveFileCallback {
        void onFileDataChange();
    }

    private final AbstractBlocklyActivity mActivity;
    private final BlockFactory mBlockFactory = new BlockFactory();
    private final Workspace mWorkspace = new Workspace(mBlockFactory);
    private final WorkspaceHelper mWorkspaceHelper;
    private final SaveFileCallback mSaveFileCallback;
    private final LevelProgressFragment mLevelProgressFragment;

    /**
     * The library makes its controller through BlocklyController.Builder, but this stub takes the
     * activity, workspace view, progress fragment and save callback directly.
     */
    public BlocklyController(AbstractBlocklyActivity activity, ViewGroup workspaceView,
            LevelProgressFragment levelProgressFragment, SaveFileCallback saveFileCallback) {
        mActivity = activity;
        mSaveFileCallback = saveFileCallback;
        mLevelProgressFragment = levelProgressFragment;
        mWorkspaceHelper = new WorkspaceHelper(activity, this, workspaceView);
    }

    public SaveFileCallback getSaveFileCallback() {
        return mSaveFileCallback;
    }

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public BlockFactory getBlockFactory() {
        return mBlockFactory;
    }

    public WorkspaceHelper getWorkspaceHelper() {
        return mWorkspaceHelper;
    }

    public void resetWorkspace() {
        mWorkspace.resetWorkspace();
        mWorkspaceHelper.render();
    }

    public void loadWorkspaceContents(InputStream in) throws BlockLoadingException {
        try {
            mWorkspace.loadWorkspaceContents(in);
        } finally {
            mWorkspaceHelper.render();
        }
    }

    public Fragment getLevelProgressFragment() {
        return mLevelProgressFragment;
    }

    /** Redraws the level progress for the activity's current level. */
    public void updateLevelDashedLine() {
        mLevelProgressFragment.update(mActivity.getLevelMajor(), mActivity.getLevelMinorNow());
    }
}
