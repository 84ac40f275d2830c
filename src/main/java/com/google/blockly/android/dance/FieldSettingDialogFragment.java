/*
 * Shows the options of a dance-project field as a list, each marked with the dance that
 * OptionManager has bound to it, if any. The choice is held in selectedOptionValue and is only
 * written to the field in onConfirm. Picking an option with no dance opens the import dialog, or
 * the no-connection dialog when the robot is offline. The edit button opens the edit dialog.
 * Changes reported by OptionManager and by the field's Options observer both lead to updateView,
 * which builds the list on an io thread and submits it on the main thread. setField has to be
 * called before the fragment attaches, because onAttach reads projectField without a null check.
 */
package com.google.blockly.android.dance;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.R;
import com.google.blockly.android.ui.dialogfragment.MCLayoutView;
import com.google.blockly.model.FieldMCDanceEditorProject;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class FieldSettingDialogFragment extends MCLayoutView implements FieldMCDanceEditorProject.OptionsObserver {
    private static final String TAG = FieldSettingDialogFragment.class.getSimpleName();

    private TextView optionName;
    private FieldSettingAdapter adapter;

    private FieldMCDanceEditorProject projectField;
    /**
     * Pending choice, seeded from the field in setField. The field only sees it in onConfirm, so
     * closing the dialog another way leaves the field unchanged.
     */
    private String selectedOptionValue;

    private final FieldSettingAdapter.SelectionListener selectionListener =
            new FieldSettingAdapter.SelectionListener() {
                @Override
                public void onSelected(FieldSettingAdapter.ListItem item) {
                    // The key is stored even when the option has no dance yet, so the option
                    // already shows as selected once an import binds one.
                    selectedOptionValue = item.key;
                    // If no dance is bound to the option, show the import dialog
                    if (item.danceInfo == null) {
                        showImportDialog(item.key);
                    }

                    // Rebuilds the label and the list so that the selected flag moves to the
                    // picked item.
                    updateView();
                }

                @Override
                public void onEditClicked(FieldSettingAdapter.ListItem item) {
                    // The edit dialog receives the Option object found by this key in the field's
                    // options.
                    showEditDialog(item.key);
                }
            };

    /**
     * Registered once for each option key in onAttach and removed in onDetach. It fires when
     * OptionManager changes the dance bound to an option, for example after an import.
     */
    private final OptionManager.OnOptionChangeListener optionChangeListener =
            new OptionManager.OnOptionChangeListener() {
                @Override
                public void onChanged(String optionKey) {
                    Log.d(TAG, "Option change: " + optionKey);
                    updateView();
                }
            };

    private void showImportDialog(String optionKey) {
        // An import needs the robot connection. The child dialogs get this dialog's top and bottom
        // colours so they look the same.
        if (!com.google.blockly.DanceProvider.get().isConnected()) {
            NoConnectionDialogFragment fragment = NoConnectionDialogFragment.getInstance();
            fragment.setTopLayoutColor(mTopLayoutColor);
            fragment.setBottomLayoutColor(mBottomLayoutColor);
            fragment.show(getFragmentManager(), NoConnectionDialogFragment.TAG);
        } else {
            com.google.blockly.android.dance.ImportDanceDialogFragment fragment =
                    com.google.blockly.android.dance.ImportDanceDialogFragment.getInstance();
            fragment.setOptionKey(optionKey);
            fragment.setTopLayoutColor(mTopLayoutColor);
            fragment.setBottomLayoutColor(mBottomLayoutColor);
            fragment.show(getFragmentManager(), com.google.blockly.android.dance.ImportDanceDialogFragment.TAG);
        }
    }

    private void showEditDialog(String optionKey) {
        com.google.blockly.android.dance.EditOptionDialogFragment fragment =
                com.google.blockly.android.dance.EditOptionDialogFragment.getInstance();
        int index = projectField.getOptions().getIndexForValue(optionKey);
        fragment.setOption(projectField.getOptions().get(index));
        fragment.setTopLayoutColor(mTopLayoutColor);
        fragment.setBottomLayoutColor(mBottomLayoutColor);
        fragment.show(getFragmentManager(), com.google.blockly.android.dance.EditOptionDialogFragment.TAG);
    }

    public static FieldSettingDialogFragment getInstance() {
        return new FieldSettingDialogFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "RvListView onCreateView");
        // The title feature is requested here, before the dialog's content view is set. The
        // transparent background lets the inflated layout's own shapes show.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.dialog_fragment_dance_feild_setting, container, false);
        // Back presses and outside touches do not close the dialog, so it can only be left through
        // its buttons.
        setCancelable(false);
        initLayoutView(view);
        // Runs after initLayoutView so that optionName and adapter exist. A call from setField
        // made before this point skips both the label and the list.
        updateView();
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;
        return dialog;
    }

    private void initLayoutView(View view) {
        optionName = view.findViewById(R.id.option_name);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // choose Vertical Layout Manager to display list
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL,
                false));
        // binds Adapter to RecyclerView
        adapter = new FieldSettingAdapter(selectionListener);
        recyclerView.addItemDecoration(new ItemDecoration(view.getResources()));
        recyclerView.setAdapter(adapter);

        mTopLayout = view.findViewById(R.id.layout_top);
        mBottomLayout = view.findViewById(R.id.layout_bottom);
        mBtnConfirm = view.findViewById(R.id.button);

        // Runs the base-class setup once mTopLayout, mBottomLayout and mBtnConfirm have been
        // assigned from this layout.
        initLayoutView(this);
    }

    @Override
    protected void onConfirm() {
        super.onConfirm();
        // Commits the locally held selection. This is null if the field had none and nothing was
        // picked. Another option is a change of the program, as in the other fields' dialogs.
        if (!TextUtils.equals(selectedOptionValue, projectField.getSelectedValue())) {
            ((AbstractBlocklyActivity) getActivity()).getController().getSaveFileCallback().onFileDataChange();
        }
        // Written after the comparison above, because the comparison needs the field's old value.
        projectField.setSelectedValue(selectedOptionValue);
    }

    public void setField(FieldMCDanceEditorProject field) {
        this.projectField = field;
        // Lets onOptionsUpdated refresh the list when the Options change. The observer is removed
        // in onDestroy.
        this.projectField.getOptions().registerObserver(this);
        selectedOptionValue = field.getSelectedValue();

        updateView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Listeners are registered only for the option keys present at attach time.
        for (FieldMCDanceEditorProject.Option option : projectField.getOptions().mOptionList) {
            OptionManager.registerOptionChangeListener(
                    (AbstractBlocklyActivity) getContext(), option.key, optionChangeListener);
        }
    }

    @Override
    public void onDetach() {

        OptionManager.unregisterOptionChangeListener(
                (AbstractBlocklyActivity) getContext(), optionChangeListener);

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Guards against a fragment that was destroyed without a field ever being set.
        if (projectField != null) {
            projectField.getOptions().unregisterObserver(this);
        }
        super.onDestroy();
    }

    private void updateView() {
        if (optionName != null) {
            // The index is -1 when selectedOptionValue is null or not among the options. In that
            // case the label keeps whatever text it had.
            int index = projectField.getOptions().getIndexForValue(selectedOptionValue);
            if (index != -1) {
                optionName.setText(projectField.getOptions().get(index).displayName);
            }
        }
        // setList builds the list on a Schedulers.io() thread. The subscribe call has no error
        // handler.
        Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                setList(projectField.getOptions());
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    private void setList(FieldMCDanceEditorProject.Options options) {
        // Before onCreateView the adapter is null, so calls made earlier build nothing.
        if (adapter != null) {
            final List<FieldSettingAdapter.ListItem> optionList = new ArrayList<FieldSettingAdapter.ListItem>();

            for (FieldMCDanceEditorProject.Option option : options.mOptionList) {
                FieldSettingAdapter.ListItem listItem = new FieldSettingAdapter.ListItem();
                // Selection is read from selectedOptionValue at build time. A null value marks no
                // item as selected.
                listItem.selected = TextUtils.equals(selectedOptionValue, option.key);
                listItem.key = option.key;
                // A null danceInfo means the option has no dance bound. onSelected uses this to
                // decide whether to open the import dialog.
                listItem.danceInfo = OptionManager.getDanceInfo(
                        (AbstractBlocklyActivity) getContext(), option.key);
                optionList.add(listItem);
            }

            // The list is built on the io thread; the adapter takes it on the main thread.
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    adapter.submitList(optionList);
                }
            });
        }
    }

    @Override
    public void onOptionsUpdated(FieldMCDanceEditorProject.Options options) {
        updateView();
    }

    /**
     * Gives list items equal side gaps plus vertical spacing. The import dialog's list uses it
     * too.
     */
    static class ItemDecoration extends RecyclerView.ItemDecoration {
        private final int gap;
        private final int divider;
        private final int topMargin;
        private final int bottomMargin;

        ItemDecoration(Resources resources) {
            // The gap centres each item in the bottom layout's width. For example, a 600 px layout
            // and 500 px items give (600 - 500) / 2 = 50 px on each side.
            this.gap = (resources.getDimensionPixelSize(R.dimen.fragment_layout_bottom_width) -
                    resources.getDimensionPixelSize(R.dimen.dance_select_project_item_width)) / 2;
            this.divider = resources.getDimensionPixelSize(R.dimen.dance_select_project_item_vertical_divider);
            this.topMargin = resources.getDimensionPixelSize(R.dimen.dance_select_project_item_top_margin);
            this.bottomMargin = resources.getDimensionPixelSize(R.dimen.dance_select_project_item_bottom_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State
                state) {
            int position = parent.getChildAdapterPosition(view);
            // skip views that have no adapter position
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            outRect.right = gap;
            outRect.left = gap;

            // The first item gets topMargin, the last gets a divider above it plus bottomMargin,
            // and items in between get only a divider. With a single item, position 0 takes the
            // first branch, so it gets no bottomMargin.
            if (position == 0) {
                outRect.top = topMargin;
            } else if (position == parent.getAdapter().getItemCount() - 1) {
                outRect.top = divider;
                outRect.bottom = bottomMargin;
            } else {
                outRect.top = divider;
            }
        }
    }
}
