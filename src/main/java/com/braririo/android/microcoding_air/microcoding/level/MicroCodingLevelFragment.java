/*
 * Level-selection screen. setUpView styles the toolbar and creates one welcome dialog and one
 * entry dialog for each view. onStart attaches click handlers to level buttons 1 to 6 and shows
 * the welcome dialog on the first start of this fragment instance. onResume asks the presenter to
 * load the levels and redraws each of those buttons as locked or unlocked. Tapping a level tells
 * the presenter to open that level's robot description, then shows the shared entry dialog filled
 * with the level's name, hint image and description. Its Go button starts
 * MicroCodingNewProgramActivity in level mode. Dismissing either dialog asks the presenter to
 * refresh the levels.
 */
package com.braririo.android.microcoding_air.microcoding.level;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.blockly.model.LevelMajor;
import com.braririo.android.microcoding_air.ActivityStarter;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.model.ModeInfo;
import com.braririo.android.microcoding_air.microcoding.newprogram.MicroCodingNewProgramActivity;
import com.braririo.android.microcoding_air.tracking.Tracker;

import java.util.HashMap;
import java.util.Map;

public class MicroCodingLevelFragment extends MicrocodingContracts.LevelPresenter {
    private static final String TAG = MicroCodingLevelFragment.class.getSimpleName();
    @BindView(R.id.mc_level_1)
    ImageButton mLevel1;
    @BindView(R.id.mc_level_2)
    ImageButton mLevel2;
    @BindView(R.id.mc_level_3)
    ImageButton mLevel3;
    @BindView(R.id.mc_level_4)
    ImageButton mLevel4;
    @BindView(R.id.mc_level_5)
    ImageButton mLevel5;
    @BindView(R.id.mc_level_6)
    ImageButton mLevel6;
    @BindView(R.id.mc_level_7)
    ImageButton mLevel7;
    @BindView(R.id.mc_level_8)
    ImageButton mLevel8;
    @BindView(R.id.mc_level_9)
    ImageButton mLevel9;
    @BindView(R.id.mc_level_10)
    ImageButton mLevel10;

    /**
     * Kept from the bind in setUpView and released in onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * One instance serves every level: each tap overwrites its name, hint, listeners and
     * description before it is shown.
     */
    private LevelEntryDialogFragment entryDialog;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Only onStart sets this field, and it is not written to saved state, so a newly created
     * fragment instance shows the welcome dialog again.
     */
    private boolean welcomeShown;
    private LevelWelcomeDialogFragment welcomeDialog;


    public static MicroCodingLevelFragment newInstance() {
        Log.d(TAG, "newInstance");
        return new MicroCodingLevelFragment();
    }

    @Override
    protected int getLayoutId() {
        Log.d(TAG, "getLayoutResource");
        return R.layout.fragment_micro_coding_level;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateViewInit");
        unbinder = ButterKnife.bind(this, view);
        setTitle(getString(R.string.micro_coding_actionbar_level_topTitle));
        getInsideToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blockly_actionbar_bg));
        getBackButton().setBackgroundResource(R.drawable.btn_action_back);
        getMoreButton().setVisibility(View.GONE);
        getBottomBar().setVisibility(View.GONE);

        // New dialog objects are made every time a view is set up, so the ones from an earlier
        // view are replaced.
        welcomeDialog = new LevelWelcomeDialogFragment();
        entryDialog = new LevelEntryDialogFragment();
        // Must run after entryDialog is created. The dialog's onDismiss calls this listener
        // when one is set.
        setupDismissListener();
        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Listeners are attached again on every start, replacing earlier ones; each handler looks
        // up its LevelMajor at tap time, so it reflects the levels loaded most recently.
        setupLevelClickListeners();
        if (!welcomeShown) {
            welcomeShown = true;
            showLevelWelcome();
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the bound button fields when the view goes away; setUpView binds them again for
        // the next view.
        unbinder.unbind();
        super.onDestroyView();
    }

    private void setupDismissListener() {
        dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "onDismiss");
                // The dialog can be dismissed when the presenter is no longer set, so the refresh
                // is skipped in that case.
                if (presenter != null) {
                    presenter.refreshLevels();
                }
            }
        };
        entryDialog.setOnDismissListener(dismissListener);
    }

    private void setupLevelClickListeners() {
        mLevel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level enum's value is used as an index into the presenter's array of level
                // majors.
                showLevelEntryDialog(presenter.getAllLevels().getLevelMajors()[AppConstants.Levels.Level.LEVEL_1.getValue()], R.drawable.img_mc_level_1);
            }
        });
        mLevel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelEntryDialog(presenter.getAllLevels().getLevelMajors()[AppConstants.Levels.Level.LEVEL_2.getValue()], R.drawable.img_mc_level_2);
            }
        });
        mLevel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelEntryDialog(presenter.getAllLevels().getLevelMajors()[AppConstants.Levels.Level.LEVEL_3.getValue()], R.drawable.img_mc_level_3);
            }
        });
        mLevel4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelEntryDialog(presenter.getAllLevels().getLevelMajors()[AppConstants.Levels.Level.LEVEL_4.getValue()], R.drawable.img_mc_level_4);
            }
        });
        mLevel5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelEntryDialog(presenter.getAllLevels().getLevelMajors()[AppConstants.Levels.Level.LEVEL_5.getValue()], R.drawable.img_mc_level_5);
            }
        });
        mLevel6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelEntryDialog(presenter.getAllLevels().getLevelMajors()[AppConstants.Levels.Level.LEVEL_6.getValue()], R.drawable.img_mc_level_6);
            }
        });
    }

    private void showLevelEntryDialog(LevelMajor levelMajor, int drawableId) {
        // One parameter map, holding the major number, is shared by the "show" event and the "go"
        // event tracked later.
        Map<String, String> params = new HashMap<>();
        params.put("Goto_Major", String.valueOf(levelMajor.getLevelMajor()));
        Tracker.trackWithParams("mc_level_show_entry_dialog", params);
        presenter.openLevel(levelMajor.getDescriptionRobot());

        // show only commits a fragment transaction, which runs later, so the setters below still
        // take effect when onCreateView calls bindDialogData.
        entryDialog.show(getFragmentManager(), "level_entry_dialog");
        entryDialog.setName(levelMajor.getName());
        entryDialog.setHint(ContextCompat.getDrawable(getContext(), drawableId));
        entryDialog.setGoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.trackWithParams("mc_level_entry_dialog_go", params);
                Log.d(TAG, "onClick playBtnEnterLevel");
                blocklyHelper.playBtnEnterLevel();
                // Dismissing fires the dialog's dismiss listener, which asks the presenter to
                // refresh the levels before the level activity starts.
                entryDialog.dismiss();
                startLevelMode(levelMajor);
            }
        });
        entryDialog.setCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.track("mc_level_entry_dialog_close");
                entryDialog.dismiss();
            }
        });
        entryDialog.setDescription(levelMajor.getDescription());
    }

    private void startLevelMode(LevelMajor levelMajor) {
        Map<String, String> params = new HashMap<>();
        params.put("Playing_Major", String.valueOf(levelMajor.getLevelMajor()));
        ModeInfo modeInfo = new ModeInfo();

        // The mode marks this as a level run with the hint item shown and file saving turned off,
        // for the level just chosen.
        modeInfo.setTitle("levelMode")
                .setLevelMajor(levelMajor)
                .setLevelMode(true)
                .setHintItemShow(true)
                .setSaveFile(false);

        ActivityStarter starter = getBaseActivity().prepareActivity(MicroCodingNewProgramActivity.class);
        // The mode info travels to MicroCodingNewProgramActivity under the key "mc_mode_info".
        starter.putExtra("mc_mode_info", modeInfo);
        starter.setAnimated(true).start();
    }

    /**
     * Dialog showing a level's name, hint image and description, with go and close buttons.
     */
    public static class LevelEntryDialogFragment extends DialogFragment {
        /**
         * These view references are filled in onCreateView and are replaced each time the dialog
         * view is built.
         */
        protected View rootView;
        protected RelativeLayout rootLayout;
        protected RelativeLayout topLayout;
        protected TextView nameText;
        protected ImageView hintImage;
        protected TextView descriptionText;
        protected Button goButton;
        protected Button closeButton;

        /**
         * The setters only store these values, and bindDialogData copies them into the views
         * during onCreateView. A change made after the view is built does not show until the view
         * is created again.
         */
        private String name;
        private Drawable hint;
        private String description;
        private DialogInterface.OnDismissListener dismissListener;
        private View.OnClickListener goClickListener;
        private View.OnClickListener closeClickListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d(TAG, "LevelEntryDialogFragment onCreateView");

            // The window is set to have no title, a transparent background and a centered position
            // before the content is inflated.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getDialog().getWindow().setGravity(Gravity.CENTER);

            // The layout is inflated with no parent, so its root's layout parameters are ignored;
            // the window size is set in onResume instead.
            rootView = inflater.inflate(R.layout.dialog_mc_level_descreption, null);
            rootLayout = (RelativeLayout) rootView.findViewById(R.id.layout_mc_level_root);
            topLayout = (RelativeLayout) rootView.findViewById(R.id.layout_mc_level_top);
            nameText = (TextView) rootView.findViewById(R.id.tv_mc_level_name);
            hintImage = (ImageView) rootView.findViewById(R.id.iv_mc_level_hint);
            descriptionText = (TextView) rootView.findViewById(R.id.tv_mc_level_description);
            goButton = (Button) rootView.findViewById(R.id.btn_mc_level_go);
            closeButton = (Button) rootView.findViewById(R.id.btn_mc_level_close);

            bindDialogData();
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The window is sized from two dimension resources on every resume, and only when it
            // exists.
            Resources resources = getResources();
            int width = resources.getDimensionPixelSize(R.dimen.dialog_mc_level_description_layout_top_width);
            int height = resources.getDimensionPixelSize(R.dimen.dialog_mc_level_description_layout_top_height);
            Log.d(TAG, "width:" + width + " height:" + height);
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setLayout(width, height);
                window.setGravity(Gravity.CENTER);
            }
        }

        private void bindDialogData() {
            nameText.setText(name);
            hintImage.setImageDrawable(hint);
            goButton.setOnClickListener(goClickListener);
            closeButton.setOnClickListener(closeClickListener);
            descriptionText.setText(description);
            // The movement method lets a long description scroll inside its TextView.
            descriptionText.setMovementMethod(new ScrollingMovementMethod());
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setHint(Drawable hint) {
            this.hint = hint;
        }

        public void setGoClickListener(View.OnClickListener listener) {
            this.goClickListener = listener;
        }

        public void setCloseClickListener(View.OnClickListener listener) {
            this.closeClickListener = listener;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.d(TAG, "onDismiss");
            // The dialog's own dismiss handling runs first, then the outside listener, if one is
            // set, gets the same dialog.
            super.onDismiss(dialog);
            if (dismissListener != null) {
                dismissListener.onDismiss(dialog);
            }
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            try {
                // The same instance is shown again for every level tap, so it is first removed
                // from the manager to avoid adding it twice; any exception from the remove or the
                // show is printed and swallowed, so a failed show leaves no dialog instead of
                // crashing.
                manager.beginTransaction().remove(this).commit();
                super.show(manager, tag);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void showLevelWelcome() {
        Log.d(TAG, "showLevelWelcome");
        Tracker.track("mc_level_show_welcome_dialog");
        // The welcome dialog opens the presenter with a fixed key instead of a level's robot
        // description.
        presenter.openLevel("microcoding_Level_Welcome");
        welcomeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "onDismiss");
                if (presenter != null) {
                    presenter.refreshLevels();
                }
            }
        });
        welcomeDialog.show(getFragmentManager(), "level_welcom_dialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Loading comes before the lock refresh, so the unlock checks run after the presenter has
        // been asked for fresh levels.
        presenter.loadLevels();
        refreshLevelLocks();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The dialog references are dropped when the fragment is destroyed.
        entryDialog = null;
        welcomeDialog = null;
        Tracker.trackScreen("mc_home_btn_level");
        super.onDestroy();
    }

    private void refreshLevelLocks() {
        // Each of the first six buttons is enabled or disabled and redrawn according to the
        // presenter's unlock state for its level.
        updateLevelButton(getContext(), presenter.isLevelUnlocked(AppConstants.Levels.Level.LEVEL_1.getValue()), mLevel1, R.drawable.img_mc_unlock_level_1, AppConstants.Levels.Level.LEVEL_1.getValue());
        updateLevelButton(getContext(), presenter.isLevelUnlocked(AppConstants.Levels.Level.LEVEL_2.getValue()), mLevel2, R.drawable.img_mc_unlock_level_2, AppConstants.Levels.Level.LEVEL_2.getValue());
        updateLevelButton(getContext(), presenter.isLevelUnlocked(AppConstants.Levels.Level.LEVEL_3.getValue()), mLevel3, R.drawable.img_mc_unlock_level_3, AppConstants.Levels.Level.LEVEL_3.getValue());
        updateLevelButton(getContext(), presenter.isLevelUnlocked(AppConstants.Levels.Level.LEVEL_4.getValue()), mLevel4, R.drawable.img_mc_unlock_level_4, AppConstants.Levels.Level.LEVEL_4.getValue());
        updateLevelButton(getContext(), presenter.isLevelUnlocked(AppConstants.Levels.Level.LEVEL_5.getValue()), mLevel5, R.drawable.img_mc_unlock_level_5, AppConstants.Levels.Level.LEVEL_5.getValue());
        updateLevelButton(getContext(), presenter.isLevelUnlocked(AppConstants.Levels.Level.LEVEL_6.getValue()), mLevel6, R.drawable.img_mc_unlock_level_6, AppConstants.Levels.Level.LEVEL_6.getValue());
    }

    private void updateLevelButton(Context context, boolean isUnlocked, ImageButton button, int rId, int level) {
        // A disabled button does not deliver clicks, so a locked level cannot open its entry
        // dialog.
        button.setEnabled(isUnlocked);
        Drawable drawablePlainEnabled = ContextCompat.getDrawable(context, rId);
        // An unlocked level shows its plain image, while a locked one shows the same image with a
        // lock layer on top.
        Drawable drawable = isUnlocked ? drawablePlainEnabled : applyLockOverlay(context, drawablePlainEnabled, level);
        button.setImageDrawable(drawable);
    }

    private Drawable applyLockOverlay(Context context, Drawable drawablePlainEnabled, int level) {
        // Layers are drawn in array order, so the lock image sits over the level image; a missing
        // level image gives null and the button shows no image.
        return drawablePlainEnabled == null ? null : new LayerDrawable(new Drawable[]{
                drawablePlainEnabled,
                // Add lock overlay icon
                levelLockOverlay(context, level)});
    }

    private Drawable levelLockOverlay(Context context, int level) {
        // Level values 0 to 5 map to lock images 1 to 6, so level 2 gets img_mc_lock_level_3; any
        // other value gives null.
        switch (level) {
            case 0:
                return ContextCompat.getDrawable(context, R.drawable.img_mc_lock_level_1);
            case 1:
                return ContextCompat.getDrawable(context, R.drawable.img_mc_lock_level_2);
            case 2:
                return ContextCompat.getDrawable(context, R.drawable.img_mc_lock_level_3);
            case 3:
                return ContextCompat.getDrawable(context, R.drawable.img_mc_lock_level_4);
            case 4:
                return ContextCompat.getDrawable(context, R.drawable.img_mc_lock_level_5);
            case 5:
                return ContextCompat.getDrawable(context, R.drawable.img_mc_lock_level_6);
        }
        return null;
    }

    @Override
    public void showLevels() {
        // This only stores the overall description in the entry dialog, and a level tap replaces
        // it with that level's own description before the dialog is built.
        entryDialog.setDescription(presenter.getAllLevels().getDescription());
    }
}
