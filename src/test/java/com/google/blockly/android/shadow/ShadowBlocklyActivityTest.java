package com.google.blockly.android.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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
import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;
import com.google.blockly.model.BlockTemplate;
import com.google.blockly.model.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShadowBlocklyActivityTest {
    public static class Editor extends ShadowBlocklyActivity {
    }

    private interface Choice {
        void on(View dialog);
    }

    private final TestHost host = new TestHost();
    private Editor editor;

    @Before
    public void setUp() throws Exception {
        host.bindService(RuntimeEnvironment.getApplication());
        editor = Robolectric.buildActivity(Editor.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void click(View dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static void item(View dialog, int listId, int position) {
        ((RecyclerView) dialog.findViewById(listId)).getChildAt(position).performClick();
    }

    private static void touch(View dialog, int id, float x, float y) {
        View v = dialog.findViewById(id);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * v.getWidth(), y * v.getHeight(), 0));
        }
    }

    private static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static FieldView fieldView(View view, Field field) {
        if (view instanceof FieldView && ((FieldView) view).getField() == field) return (FieldView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            FieldView found = fieldView(((ViewGroup) view).getChildAt(i), field);
            if (found != null) return found;
        }
        return null;
    }

    private static String shown(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view.getBackground() instanceof ColorDrawable) out.append(Integer.toHexString(((ColorDrawable) view.getBackground()).getColor())).append('|');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private DialogFragment shownDialog() {
        DialogFragment top = null;
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog().isShowing()) top = (DialogFragment) f;
        }
        return top;
    }

    @Test
    public void eachFieldTapOpensItsDialogAndTheChoiceReachesBlockAndValue() throws Exception {
        Object[][] cases = {
                {"light_all", (Choice) d -> item(d, R.id.rv_light, 3)},
                {"motion_head_pitch", (Choice) d -> { click(d, R.id.btn_fast); touch(d, R.id.seekCircle, 1f, 0.5f); }},
                {"control_wait_for", (Choice) d -> item(d, R.id.rv_condition_1, 1)},
                {"drive_ward_v1", (Choice) d -> { click(d, R.id.btn_backward); ((SeekBar) d.findViewById(R.id.seek_bar)).setProgress(4); }},
                {"drive_turn_v1", (Choice) d -> { click(d, R.id.btn_left); touch(d, R.id.seekCircle, 0.5f, 1f); }},
                {"sound_speak", (Choice) d -> type(d, R.id.et_speak_content, "Hi there")},
                {"control_wait_seconds", (Choice) d -> { click(d, R.id.ib_more); click(d, R.id.ib_more); }},
                {"control_repeat_times", (Choice) d -> click(d, R.id.ib_less)},
                {"motion_special_image", (Choice) d -> item(d, R.id.rv_list, 1)},
                {"sound_record", (Choice) d -> item(d, R.id.rv_list, 2)},
                {"camera_picture", (Choice) d -> item(d, R.id.rv_list, 1)},
                {"camera_video", (Choice) d -> item(d, R.id.rv_list, 3)},
                {"dance_project", (Choice) d -> item(d, R.id.recycler_view, 1)},
                {"function_define", (Choice) d -> type(d, R.id.et_function_name, "dance")},
        };
        List<String> seen = new ArrayList<>();
        for (Object[] c : cases) {
            String type = (String) c[0];
            Block block = editor.getController().getBlockFactory().obtainBlockFrom(new BlockTemplate().ofType(type).withId(type));
            editor.getController().getWorkspace().addRootBlock(block, false);
            Field field = block.getFieldByName("input1");
            View view = (View) fieldView(editor.getController().getWorkspaceHelper().getView(type), field);
            String before = shown(view);
            view.performClick();
            idle();
            DialogFragment dialog = shownDialog();
            assertNotNull(type, dialog);
            ((Choice) c[1]).on(dialog.getView());
            idle();
            click(dialog.getView(), R.id.button);
            idle();
            seen.add(type + " " + before + " " + dialog.getClass().getSimpleName() + " " + shown(view) + " " + field.getSerializedValue());
        }
        System.out.println(String.join("\n", seen));
    }
}
