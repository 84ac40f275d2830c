/*
 * Adds nothing to SingleFileConflictDialogFragment but a listener interface under another name,
 * which the rename screen can implement.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.dialog;

/**
 * Tells the user that a new program name is already taken; the same dialog as the single file
 * conflict, under the rename screen's listener name.
 */
public class EditNameConflictDialogFragment extends SingleFileConflictDialogFragment {

    public interface ConflictListener extends SingleConflictListener {
    }
}
