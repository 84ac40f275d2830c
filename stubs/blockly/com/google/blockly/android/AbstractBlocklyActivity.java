/*
 * Stand-in for Blockly for Android's com.google.blockly.android.AbstractBlocklyActivity, as this
 * project extends it (the library is not served by any registry): the editor screen with the
 * hooks and members the project's subclasses, fields and dialogs use.
 */
package com.google.blockly.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockTemplate;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.LevelMajor;
import com.google.blockly.model.LevelMinor;
import com.google.blockly.utils.BlockLoadingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The block editor: a bar (icon, title, hint, link, save, play and stop), the level progress
 * strip, a toolbox of the block types toolbox.xml lists, and the workspace. Play generates the
 * program and hands it to the subclass's code generation callback.
 */
public abstract class AbstractBlocklyActivity extends AppCompatActivity {
    private static final String TAG = "AbstractBlocklyActivity";

    public interface DataListener {
        void onChange(List<String> list);
    }

    public interface TransferCallback {
        void onSuccess() throws Exception;

        void onProgress(double percent) throws Exception;

        void onFail(Throwable throwable) throws Exception;
    }

    protected BlocklyActivityHelper mBlockly;
    /** False once the program changed after it was loaded or saved. */
    protected boolean mIsSave = true;

    private boolean mPlaying;
    private boolean mSaveFile = true;
    private LevelMajor mLevelMajor;
    private int mLevelMinorNow;
    private int mLoadedLevelMinor = -1;
    private String mLevelHintFile;
    private ImageView mIcon;
    private TextView mTitle;
    private View mHintButton;
    private View mLinkButton;
    private View mSaveButton;
    private View mPlayButton;
    private View mStopButton;
    private ViewGroup mToolbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blockly_editor);
        mIcon = (ImageView) findViewById(R.id.blockly_icon);
        mTitle = (TextView) findViewById(R.id.blockly_title);
        mHintButton = findViewById(R.id.blockly_hint);
        mLinkButton = findViewById(R.id.blockly_link);
        mSaveButton = findViewById(R.id.blockly_save);
        mPlayButton = findViewById(R.id.blockly_play);
        mStopButton = findViewById(R.id.blockly_stop);
        mToolbox = (ViewGroup) findViewById(R.id.blockly_toolbox);
        LevelProgressFragment levelFragment = (LevelProgressFragment) getSupportFragmentManager()
                .findFragmentById(R.id.blockly_level_progress);
        BlocklyController controller = new BlocklyController(this,
                (ViewGroup) findViewById(R.id.blockly_workspace), levelFragment,
                new BlocklyController.SaveFileCallback() {
                    @Override
                    public void onFileDataChange() {
                        if (mSaveFile) mIsSave = false;
                    }
                });
        mBlockly = new BlocklyActivityHelper(controller);

        List<String> definitionPaths = getBlockDefinitionsJsonPaths();
        for (int i = 0; i < definitionPaths.size(); i++) {
            try (InputStream in = getAssets().open(definitionPaths.get(i))) {
                controller.getBlockFactory().addJsonDefinitions(in);
            } catch (IOException | BlockLoadingException e) {
                throw new IllegalStateException("Could not load " + definitionPaths.get(i), e);
            }
        }
        reloadToolbox();

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRunCode();
            }
        });
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCode();
            }
        });
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savebtndo();
            }
        });
        mLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkbtndo();
            }
        });
        mHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHint();
            }
        });
        IntentFilter leave = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        leave.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mLeaveReceiver, leave);
    }

    /**
     * The user leaves the app from the editor (home key, recent apps, screen off): the robot's
     * coding player is told to quit, as the app's other screens do. Closing the editor back into
     * the app does not.
     */
    private final BroadcastReceiver mLeaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) || "homekey".equals(reason)
                    || "recentapps".equals(reason)) {
                sendQuitCommand();
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(mLeaveReceiver);
        super.onDestroy();
    }

    public BlocklyController getController() {
        return mBlockly.getController();
    }

    /**
     * Play: without a robot asks to connect; otherwise generates the program and hands the
     * workspace XML and the JSON actions to the code generation callback.
     */
    protected void onRunCode() {
        if (!checkConnect()) {
            showConnectionDialog(true);
            return;
        }
        CodeGenerationRequest.CodeGeneratorCallback callback = getCodeGenerationCallback();
        if (callback != null) {
            mPlaying = true;
            mPlayButton.setVisibility(View.GONE);
            // In the library a code generation request is queued to a background generator service
            // that runs the JavaScript generators and calls back later. Here run() calls back
            // before it returns, so the callback already sees mPlaying true and the play button
            // hidden.
            new CodeGenerationRequest(getController().getWorkspace(), callback).run();
        }
    }

    public boolean GetIsPlaying() {
        return mPlaying;
    }

    /**
     * Shows the play button again. The stop button stays shown throughout: the editor calls this
     * for each block the robot reports running, while the program still runs.
     */
    public void setStopStatus() {
        mPlaying = false;
        mPlayButton.setVisibility(View.VISIBLE);
    }

    public void stopCode() {
        setStopStatus();
        onStopCode();
    }

    /**
     * The stand-in has no navigation menu.
     *
     * @return false: back was not used up.
     */
    public boolean onBackToCloseNavMenu() {
        return false;
    }

    public void setHintItemShow(boolean show) {
        mHintButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setLinkShow(boolean show) {
        mLinkButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setSaveShow(boolean show) {
        mSaveButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Whether changes mark the program as unsaved. */
    public void setSaveFile(boolean saveFile) {
        mSaveFile = saveFile;
    }

    public void setActionBarTitle(String title) {
        mTitle.setText(title);
    }

    public View getIcon() {
        return mIcon;
    }

    public void setActionBarIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    public LevelMajor getLevelMajor() {
        return mLevelMajor;
    }

    public void setLevelMajor(LevelMajor levelMajor) {
        mLevelMajor = levelMajor;
    }

    public int getLevelMinorNow() {
        return mLevelMinorNow;
    }

    public void setLevelMinorNow(int levelMinorNow) {
        mLevelMinorNow = levelMinorNow;
    }

    public void setLevelHintFile(String hintFile) {
        mLevelHintFile = hintFile;
    }

    /**
     * Shows the current sub-level: its hint, progress and a fresh workspace (only when the
     * sub-level changed), and sends its description to the robot.
     */
    public void updateInfo() {
        LevelMinor minor = mLevelMajor.getLevelMinors()[mLevelMinorNow];
        setLevelHintFile(minor.getHint());
        getController().updateLevelDashedLine();
        if (mLoadedLevelMinor != mLevelMinorNow) {
            mLoadedLevelMinor = mLevelMinorNow;
            reloadToolbox();
            onLoadInitialWorkspace();
            mIsSave = true;
        }
        sendDescriptionLevelCommand(minor.getDescription());
    }

    public void showPassedDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.blockly_level_passed)
                .setCancelable(false)
                .setPositiveButton(R.string.blockly_level_next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateLevelAll();
                        gotoNextLevel();
                    }
                })
                .show();
    }

    /** Shows the hint file of the level assets: as a picture when it is one, else as text. */
    private void showHint() {
        if (mLevelHintFile == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String path = getString(R.string.micro_coding_level_all) + "/" + mLevelHintFile;
        try (InputStream in = getAssets().open(path)) {
            byte[] data = new byte[in.available()];
            int length = in.read(data);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, Math.max(length, 0));
            if (bitmap != null) {
                ImageView image = new ImageView(this);
                image.setImageBitmap(bitmap);
                builder.setView(image);
            } else {
                builder.setMessage(new String(data, 0, Math.max(length, 0), "UTF-8"));
            }
        } catch (IOException e) {
            builder.setMessage(mLevelHintFile);
        }
        builder.setPositiveButton(android.R.string.ok, null).show();
    }

    /** Fills the toolbox with the block types the toolbox XML lists. */
    public void reloadToolbox() {
        mToolbox.removeAllViews();
        String path = getToolboxContentsXmlPath();
        if (path == null) return;
        try (InputStream in = getAssets().open(path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                // Every block tag becomes one flat button, at any depth and whatever category
                // encloses it. The library shows categories as tabs that open a flyout.
                if (event == XmlPullParser.START_TAG && parser.getName().equals("block")) {
                    addToolboxEntry(parser.getAttributeValue(null, "type"));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Log.e(TAG, "Could not load toolbox " + path, e);
        }
    }

    private void addToolboxEntry(final String type) {
        Block sample;
        try {
            sample = getController().getBlockFactory().obtainBlockFrom(new BlockTemplate().ofType(type));
        } catch (BlockLoadingException e) {
            Log.e(TAG, "Toolbox names an unknown block: " + type);
            return;
        }
        String text = type;
        for (Field field : sample.getFieldLabels()) {
            if (field instanceof FieldLabel) {
                text = ((FieldLabel) field).getText();
                break;
            }
        }
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xFFFFFFFF);
        button.setBackgroundColor(sample.getColor());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap adds the block through the workspace helper, whereas in the library blocks
                // are dragged out of the toolbox flyout.
                getController().getWorkspaceHelper().addBlock(type);
            }
        });
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) (4 * getResources().getDisplayMetrics().density);
        mToolbox.addView(button, params);
    }

    /** Loads the workspace XML in {@code dir/fileName}. */
    public void onLoadWorkspace(String dir, String fileName) {
        try (InputStream in = new FileInputStream(new File(dir, fileName))) {
            getController().getWorkspace().resetWorkspace();
            getController().loadWorkspaceContents(in);
            mIsSave = true;
        } catch (IOException | BlockLoadingException e) {
            Log.e(TAG, "Could not load " + fileName, e);
        }
    }

    /** Writes the workspace XML to {@code dir/fileName}. */
    public void onSaveFile(String dir, String fileName) {
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            getController().getWorkspace().serializeToXml(out);
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + fileName, e);
        }
    }

    protected void onLoadInitialWorkspace() {
        getController().resetWorkspace();
    }

    protected abstract void ShowCheckSaveDialog();

    protected abstract void ShowCheckPlayAndSaveDialog();

    protected abstract void ShowCheckPlayDialog();

    protected abstract void onStopCode();

    protected abstract String getToolboxContentsXmlPath();

    protected abstract List<String> getBlockDefinitionsJsonPaths();

    /** Not read: the stand-in generates the actions in Java. */
    protected abstract List<String> getGeneratorsJsPaths();

    protected abstract CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback();

    protected abstract void linkbtndo();

    protected abstract void savebtndo();

    protected abstract void updateLevelAll();

    protected abstract void sendDescriptionLevelCommand(String levelName);

    protected abstract void sendStopCommand();

    protected abstract void highlightAllBlock(boolean highlight);

    protected abstract void gotoNextLevel();

    protected abstract void startCodingPlayer();

    protected abstract void sendQuitCommand();

    public abstract boolean checkConnect();

    public abstract void showConnectionDialog(boolean fromPlay);

    public abstract void reloadFaceList(DataListener listener);

    public abstract void removeDataListener();

    public abstract List<String> getFaceList();

    public abstract void transferFile(String filePath, String fileName, String type,
            TransferCallback callback);

    public abstract void updateFile(String eventFilePath, String srcFilePath, String blockFileName,
            String type);

    public abstract void sendStopPlayingAudioCommand(String eventFilePath, String blockFileName,
            String type);

    public abstract void sendStartPlayingAudioCommand(String eventFilePath, String blockFileName,
            String type, boolean isPlayingTempFile);

    public abstract File getResourceFile(String fileName);

    public abstract void removeResourceFile(String fileName);
}
