/*
 * Tests ShadowBlocklyActivity through Editor, a subclass that records updateFile calls and lets a
 * test read and reset the save flag. The helpers act on a shown DialogFragment's views by id: they
 * click, touch, type or pick list rows. shown() flattens a view's visible texts and plain
 * background colours into one string, so a block's look can be compared before and after an edit.
 * One test runs a table of field types through tap, choice and confirm. The others import a dance
 * from a registered DanceProvider, and build and export a program through ShadowBlocklyHelper.
 */
package com.google.blockly.android.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braririo.android.microcoding_air.TestHost;
import com.google.blockly.DanceProvider;
import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockFactory;
import com.google.blockly.model.BlockTemplate;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCDanceEditorProject.DanceInfo;
import com.google.blockly.utils.MediaDirs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShadowBlocklyActivityTest {
    public static class Editor extends ShadowBlocklyActivity {
        /**
         * Each updateFile call as "fileName type", in call order; the dance import test compares
         * the whole list.
         */
        final List<String> updated = new ArrayList<>();

        /**
         * Returns the current mIsSave and sets it to the argument, so one call both reads the flag
         * and re-arms it. A false result means something cleared the flag since it was last set.
         */
        boolean saved(boolean set) {
            boolean was = mIsSave;
            mIsSave = set;
            return was;
        }

        @Override
        public void updateFile(String filePath, String fileName, String fileTitle, String type) {
            updated.add(fileName + " " + type);
        }
    }

    /**
     * One dialog action in the first test's table.
     */
    private interface Choice {
        void on(View dialog);
    }

    private final TestHost host = new TestHost();
    private Editor editor;

    @Before
    public void setUp() throws Exception {
        host.bindService(RuntimeEnvironment.getApplication());
        // setup() drives the activity through create, start and resume, so its controller and
        // views exist before any test runs.
        editor = Robolectric.buildActivity(Editor.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms, so posted UI work such as showing a
        // dialog is done before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void click(View dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static void item(View dialog, int listId, int position) {
        // getChildAt counts the rows currently laid out, so position is an index among visible
        // rows. If the row itself has no click listener, its first child is clicked instead.
        View row = ((RecyclerView) dialog.findViewById(listId)).getChildAt(position);
        (row.hasOnClickListeners() ? row : ((ViewGroup) row).getChildAt(0)).performClick();
    }

    private static void touch(View dialog, int id, float x, float y) {
        View v = dialog.findViewById(id);
        // A down followed by an up at one point given as fractions of the view's size: (1, 0.5) is
        // the right edge at mid-height, and (0.5, 1) is the bottom centre.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * v.getWidth(), y * v.getHeight(), 0));
        }
    }

    private static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Depth-first search for the FieldView bound to this exact Field object, compared by identity;
     * returns null if none lies under the view.
     */
    private static View fieldView(View view, Field field) {
        if (view instanceof FieldView && ((FieldView) view).getField() == field) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = fieldView(((ViewGroup) view).getChildAt(i), field);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts and plain colours a view shows. */
    private static String shown(View view) {
        StringBuilder out = new StringBuilder();
        // Only visible TextViews count. Each entry ends with '|', and colours are printed by
        // Integer.toHexString, so 0xFF00FF00 appears as ff00ff00.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view.getBackground() instanceof ColorDrawable) out.append(Integer.toHexString(((ColorDrawable) view.getBackground()).getColor())).append('|');
        // Children follow their parent's own entries in child order, so the string is a pre-order
        // walk.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private DialogFragment shownDialog() {
        // Keeps the last showing DialogFragment in the manager's list as the top one, or null if
        // none is showing.
        DialogFragment top = null;
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing()) top = (DialogFragment) f;
        }
        return top;
    }

    /** Adds a block of this type through the controller and taps its field's view, as made by the view factory. */
    private View tapField(String type) throws Exception {
        // The id is set to the type string, so the workspace helper can find the block's view by
        // type.
        Block block = editor.getController().getBlockFactory().obtainBlockFrom(new BlockTemplate().ofType(type).withId(type));
        editor.getController().getWorkspace().addRootBlock(block, false);
        View view = fieldView(editor.getController().getWorkspaceHelper().getView(type), block.getFieldByName("input1"));
        // The look before the edit is kept in the view's tag and is read back into the result
        // after the edit.
        view.setTag(shown(view));
        // The save flag is raised before the tap, so a cleared flag afterwards can only come from
        // this tap and edit.
        editor.saved(true);
        view.performClick();
        idle();
        return view;
    }

    @Test
    public void tappedFieldOpensItsDialogAndTheChoiceShowsOnTheBlockAndInTheValue() throws Exception {
        // Each row holds a block type, the choice made in its dialog, and the expected look
        // before, dialog class, look after and serialized value. Two rows show limits:
        // control_wait_seconds goes from 1 and stops at 10 after twelve ib_more taps, and
        // control_repeat_times goes from 2 and stops at 1 after two ib_less taps.
        Object[][] cases = {
                {"light_all", (Choice) d -> { item(d, R.id.rv_light, 3); type(d, R.id.et_color_b, "300"); },
                        "|ffff0000| LightView |ff00ffff| #00ffff"},
                {"motion_head_pitch", (Choice) d -> { click(d, R.id.btn_fast); touch(d, R.id.seekCircle, 1f, 0.5f); },
                        "Look forward|0°|Medium| BodyView Look down|20°|Fast| -1,-1,-20,2"},
                {"control_wait_for", (Choice) d -> item(d, R.id.rv_condition_touch, 2),
                        "Touch|:|Head| ConditionView Touch|:|Left hand| TouchAction,2"},
                {"drive_ward_v1", (Choice) d -> { click(d, R.id.btn_backward); ((SeekBar) d.findViewById(R.id.seek_bar)).setProgress(10); },
                        "↑ 20 cm 10 cm/s| DriveMoveView ↓ 50 cm 10 cm/s| 50,10,3"},
                {"drive_turn_v1", (Choice) d -> { click(d, R.id.btn_left); touch(d, R.id.seekCircle, 0.5f, 1f); },
                        "↻ 90°| DriveTurnView ↺ 180°| 180,10,0"},
                {"sound_speak", (Choice) d -> type(d, R.id.et_speak_content, "Hi there"),
                        "Hello| SpeakView Hi there| Hi there"},
                {"control_wait_seconds", (Choice) d -> { for (int i = 0; i < 12; i++) click(d, R.id.ib_more); },
                        "1| LoopView 10| 10"},
                {"control_repeat_times", (Choice) d -> { click(d, R.id.ib_less); click(d, R.id.ib_less); },
                        "2| LoopView 1| 1"},
                {"motion_special_image", (Choice) d -> item(d, R.id.rv_list, 1), "Wave| RvListView Bow| special_bow,3"},
                {"sound_record", (Choice) d -> item(d, R.id.rv_list, 2), "Recording 1| RecordAudioView Recording 3| record3.m4a"},
                {"camera_picture", (Choice) d -> item(d, R.id.rv_list, 1), "Photo 1| RecordAudioView Photo 2| picture2.jpg,3"},
                {"camera_video", (Choice) d -> item(d, R.id.rv_list, 3), "Video 1| RecordAudioView Video 4| video4.mp4"},
                {"dance_project", (Choice) d -> item(d, R.id.recycler_view, 1),
                        "Dance 1| FieldSettingDialogFragment Dance 2| dance_2"},
                {"function_define", (Choice) d -> type(d, R.id.et_function_name, "dance"),
                        "my function| FunctionNameView dance| dance"},
        };
        // Every case is collected and compared in one joined assertion, so a failure shows all
        // mismatching cases at once.
        List<String> expected = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Object[] c : cases) {
            View view = tapField((String) c[0]);
            DialogFragment dialog = shownDialog();
            ((Choice) c[1]).on(dialog.getView());
            idle();
            // R.id.button confirms the dialog once the choice has been applied and the looper has
            // run.
            click(dialog.getView(), R.id.button);
            idle();
            // Every case expects the save flag to have been cleared.
            expected.add(c[0] + " " + c[2] + " edited");
            // saved(true) reads whether the edit cleared the flag and raises it again for the next
            // case.
            seen.add(c[0] + " " + view.getTag() + " " + dialog.getClass().getSimpleName() + " " + shown(view) + " "
                    + ((FieldView) view).getField().getSerializedValue() + (editor.saved(true) ? " unedited" : " edited"));
        }
        assertEquals(String.join("\n", expected), String.join("\n", seen));
    }

    @Test
    public void danceImportedFromTheRobotLandsAsTheOptionsFiles() throws Exception {
        // The test sets these LiveData values itself, which controls the moment the dialog
        // receives the list and the file.
        MutableLiveData<List<DanceInfo>> list = new MutableLiveData<>();
        MutableLiveData<File> zip = new MutableLiveData<>();
        DanceProvider.register(new DanceProvider() {
            public boolean isConnected() { return true; }
            public void requestDanceList() { }
            public LiveData<List<DanceInfo>> getDanceList() { return list; }
            public String getRobotName() { return "Robot1"; }
            // Only id d7 has a file; any other dance gets null.
            public LiveData<File> getDanceFile(DanceInfo info) { return "d7".equals(info.id) ? zip : null; }
        });
        tapField("dance_project");
        // Picks the row at position 1, the slot that the imported files are later named after as
        // dance_2.
        item(shownDialog().getView(), R.id.recycler_view, 1);
        idle();
        DanceInfo info = new DanceInfo();
        info.id = "d7";
        // The list arrives only after the pick, so the dialog has to react to a later LiveData
        // update.
        list.setValue(Arrays.asList(info));
        idle();
        DialogFragment imports = shownDialog();
        // R.id.add starts the import before the zip exists, so the import must wait for
        // getDanceFile's LiveData to emit.
        click(imports.getView(), R.id.add);
        File file = new File(editor.getCacheDir(), "d7.zip");
        // Each entry holds its own name as content, so a copied file can be traced back to its
        // source entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : new String[]{"motion.fst", "motion.xml", "motion.json"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        zip.setValue(file);
        // The import is complete when all three updateFile calls have arrived and the import
        // dialog has been removed.
        assertTrue(TestHost.idleUntil(() -> editor.updated.size() == 3 && !imports.isAdded(), 5000));
        // Each entry is renamed to dance_2 with its original extension and reported with type
        // dance_editor, in zip order.
        assertEquals("[dance_2.fst dance_editor, dance_2.xml dance_editor, dance_2.json dance_editor]", editor.updated.toString());
        // Scanner's first token is the whole content here, so dance_2.json must hold the bytes of
        // the motion.json entry.
        assertEquals("motion.json", new Scanner(new File(MediaDirs.getDanceDir(editor), "dance_2.json")).next());
    }

    @Test
    public void helperBuildsAProgramFromTheTemplatesAndExportsItsScript() throws Exception {
        Resources r = editor.getResources();
        BlockFactory f = editor.getController().getBlockFactory();
        ShadowBlocklyHelper helper = editor.shadowBlocklyHelper;
        for (Block block : new Block[]{
                NuwaBlocklyHelper.createDriveWardBlock(r, f, 30, 10, 2),
                NuwaBlocklyHelper.createDriveTurnBlock(r, f, 90, 20, 1),
                NuwaBlocklyHelper.createLightAllBlock(r, f, 0xFF00FF00),
                NuwaBlocklyHelper.createMotionDefaultBlock(r, f, "sad"),
                NuwaBlocklyHelper.createSoundRecordBlock(r, f, "record2.m4a"),
                NuwaBlocklyHelper.createImageFaceBlock(r, f, "wink"),
                NuwaBlocklyHelper.createControlWaitForBlock(r, f, new NuwaBlocklyHelper.WaitFor("TouchAction", "1")),
                NuwaBlocklyHelper.createControlRepeatTimesBlock(r, f, 3, NuwaBlocklyHelper.createStopBlock(r, f)),
                NuwaBlocklyHelper.createControlParallelBlock(r, f,
                        NuwaBlocklyHelper.createSoundRecordRandomMotionBlock(r, f, "record3.m4a"))}) {
            // appendBlock chains each block after the previous one under start_start, as the
            // nested next elements of the expected script show.
            helper.appendBlock(block);
        }
        // Start plus eight blocks each open a next element, so nine "</next></block>" pairs close
        // the chain, while the last block closes itself. The colour 0xFF00FF00 is expected as
        // #00ff00.
        String expected = "<xml><block type='start_start'><next>"
                + "<block type='drive_ward_v1'><field name='input1'>30,10,2</field><next>"
                + "<block type='drive_turn_v1'><field name='input1'>90,20,1</field><next>"
                + "<block type='light_all'><field name='input1'>#00ff00</field><next>"
                + "<block type='motion_default'><field name='input1'>sad</field><next>"
                + "<block type='sound_record'><field name='input1'>record2.m4a</field><next>"
                + "<block type='image_face'><field name='input1'>wink</field><next>"
                + "<block type='control_wait_for'><field name='input1'>TouchAction,1</field><next>"
                + "<block type='control_repeat_times'><field name='input1'>3</field>"
                + "<statement name='input2'><block type='stop'></block></statement><next>"
                + "<block type='control_parallel'><statement name='do1'><block type='sound_record_random_motion'>"
                + "<field name='input1'>record3.m4a</field></block></statement></block>"
                + String.join("", Collections.nCopies(9, "</next></block>")) + "</xml>";
        // The exported zip must hold exactly one entry, script.xml.
        try (ZipFile zip = new ZipFile(helper.exportProject())) {
            assertEquals(Collections.singletonList("script.xml"),
                    zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream.
            String script = new Scanner(zip.getInputStream(zip.getEntry("script.xml"))).useDelimiter("\\A").next();
            // Block ids are stripped and double quotes turned single, so only structure and field
            // values are compared.
            assertEquals(expected, script.replaceAll(" id=\"[^\"]*\"", "").replace('"', '\''));
        }
    }
}
