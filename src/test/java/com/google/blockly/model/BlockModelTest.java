/*
 * Checks the block model against the app's first JSON block definitions. A program saved by the
 * new-program editor must reopen with the same tree and values, field types defined without a name
 * must be refused, unparsable stored values must leave the default, and condition values must read
 * back as layer titles. setUp loads a fresh BlockFactory that the last two tests use, while the
 * round trip uses the editor's own factory. walk() flattens a chain into the same "id type value"
 * lines that block() records while building, so the two lists compare whole.
 */
package com.google.blockly.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.microcoding.model.ModeInfo;
import com.braririo.android.microcoding_air.microcoding.newprogram.MicroCodingNewProgramActivity;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.google.blockly.utils.BlockDefinitions;
import com.google.blockly.utils.BlockLoadingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockModelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestHost host = new TestHost();
    private BlockFactory factory;

    @Before
    public void setUp() throws Exception {
        factory = new BlockFactory();
        // Only the first path from getJsonPaths is loaded, and try-with-resources closes the asset
        // stream.
        try (InputStream in = app.getAssets().open(BlockDefinitions.getJsonPaths(app.getResources()).get(0))) {
            factory.addJsonDefinitions(in);
        }
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private MicroCodingNewProgramActivity openEditor(String scriptFile) {
        // The project id p1 fixes the directory that the save writes to and the reopen reads from.
        ModeInfo info = new ModeInfo().setTitle("Round trip").setProjectId("p1")
                .setInitWorkspaceFile(scriptFile).setSaveShow(true).setLinkShow(true);
        Intent intent = new Intent(app, MicroCodingNewProgramActivity.class)
                .putExtra("mc_mode_info", info).putExtra("isedit", 16);
        return Robolectric.buildActivity(MicroCodingNewProgramActivity.class, intent).setup().get();
    }

    private static Block obtain(BlockFactory f, String type) throws BlockLoadingException {
        return f.obtainBlockFrom(new BlockTemplate().ofType(type));
    }

    private static Block block(BlockFactory f, List<String> expected, String indent, String type,
            String value) throws BlockLoadingException {
        Block block = obtain(f, type);
        // setFromString must accept the value. The block's generated id is recorded along with it,
        // so the reopened tree is matched id by id.
        assertTrue(type, block.getFieldByName("input1").setFromString(value));
        expected.add(indent + block.getId() + " " + type + " " + value);
        return block;
    }

    private static void walk(Block block, String indent, List<String> out) {
        // Follows next links along a chain and recurses into every connected input two spaces
        // deeper. A block without input1, such as start_start, gives an empty value with a
        // trailing space.
        for (; block != null; block = block.getNextBlock()) {
            Field field = block.getFieldByName("input1");
            out.add(indent + block.getId() + " " + block.getType() + " "
                    + (field == null ? "" : field.getSerializedValue()));
            for (Input input : block.getInputs()) {
                // An input whose connection has no target passes null, and the walk then adds
                // nothing.
                if (input.getConnection() != null) walk(input.getConnection().getTargetBlock(), indent + "  ", out);
            }
        }
    }

    @Test
    public void savedProgramReopensWithEveryFieldValue() throws Exception {
        host.bindService(app);
        MicroCodingNewProgramActivity editor = openEditor(null);
        BlockFactory f = editor.getController().getBlockFactory();
        Block start = editor.getController().getWorkspace().getBlockById("3345678");
        List<String> expected = new ArrayList<>(Arrays.asList("3345678 start_start "));
        Block loop = null;
        // upper is the block the next one attaches to. loop ends as control_repeat_times, the last
        // block, whose input2 takes the nested statements.
        Block upper = start;
        for (String[] tv : new String[][]{{"light_all", "#00ff00"}, {"motion_head_yaw", "-1,2,30,2"},
                {"motion_left_arm", "8,0,45,0"}, {"control_wait_for", "PIRAction,1"},
                {"drive_ward_v1", "35,20,3"}, {"control_repeat_times", "4"}}) {
            Block b = block(f, expected, "", tv[0], tv[1]);
            upper.getNextConnection().connect(b.getPreviousConnection());
            upper = loop = b;
        }
        // The two-space indent matches the depth at which walk reaches the statement's blocks.
        Block speak = block(f, expected, "  ", "sound_speak", "Good morning, friends");
        loop.getInputByName("input2").getConnection().connect(speak.getPreviousConnection());
        Block listen = block(f, expected, "  ", "control_wait_for", "ListenAction,Hi");
        speak.getNextConnection().connect(listen.getPreviousConnection());

        // Saves into p1's project directory under the app's script file name, the same name the
        // reopened editor loads.
        editor.onSaveFile(FileUtils.getProjectDirPath(editor, "p1"), AppConstants.scriptFileName);
        MicroCodingNewProgramActivity reopened = openEditor(AppConstants.scriptFileName);

        List<Block> roots = reopened.getController().getWorkspace().getRootBlocks();
        // Everything hangs off the start block, so exactly one root must come back.
        assertEquals(1, roots.size());
        List<String> loaded = new ArrayList<>();
        walk(roots.get(0), "", loaded);
        assertEquals(expected, loaded);
    }

    @Test
    public void fieldDefinitionWithoutNameIsRefused() throws Exception {
        for (String type : new String[]{"field_input", "field_mc_light", "field_mc_condition",
                "field_mc_drive_move", "field_mc_drive_turn", "field_mc_loop", "field_mc_wait",
                "field_mc_speak", "field_mc_rv_list", "field_mc_dance_editor_project", "field_function"}) {
            // One argument of the given field type with options but no name; obtaining the block
            // must throw BlockLoadingException.
            String json = "[{\"type\":\"t\",\"args0\":[{\"type\":\"" + type + "\",\"options\":[[\"A\",\"a\"]]}]}]";
            BlockFactory f = new BlockFactory();
            f.addJsonDefinitions(new ByteArrayInputStream(json.getBytes("UTF-8")));
            try {
                obtain(f, "t");
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted definition ends the test.
                fail(type + " without a name was accepted");
            } catch (BlockLoadingException expected) {
            }
        }
    }

    @Test
    public void unparsableStoredValueLeavesFieldUnchanged() throws Exception {
        // Each pair is a block type and a value its field should reject, such as letters where
        // numbers go or two parts, "4,0", where four are expected.
        String[][] cases = {{"light_all", "reddish"}, {"motion_right_arm", "4,0"}, {"motion_right_arm", "5,x,30,1"},
                {"drive_ward_v1", "far"}, {"drive_turn_v1", "90,x,1"}, {"control_repeat_times", "many"},
                {"control_wait_seconds", "long"}, {"motion_special_image", "special_fly"},
                {"camera_picture", "picture1.jpg,soon"}, {"dance_project", "dance_9"}};
        StringBuilder xml = new StringBuilder("<xml>");
        for (String[] c : cases) {
            xml.append("<block type=\"").append(c[0]).append("\"><field name=\"input1\">")
                    .append(c[1]).append("</field></block>");
        }
        Workspace workspace = new Workspace(factory);
        // All blocks load in one call, and the roots come back in document order, so root i
        // matches case i.
        workspace.loadWorkspaceContents(new ByteArrayInputStream(xml.append("</xml>").toString().getBytes("UTF-8")));
        for (int i = 0; i < cases.length; i++) {
            // The loaded value must equal a freshly obtained block's default, which shows the bad
            // string changed nothing.
            assertEquals(cases[i][1], obtain(factory, cases[i][0]).getFieldByName("input1").getSerializedValue(),
                    workspace.getRootBlocks().get(i).getFieldByName("input1").getSerializedValue());
        }
    }

    @Test
    public void conditionLayersReadBackAsTheViewShowsThem() throws Exception {
        // Each row holds a stored value, its layer-1 title and its layer-2 title. The text after
        // the first comma stays whole, so "ListenAction,Hi, robot" reads back as "Hi, robot".
        String[][] cases = {{"TouchAction,3", "Touch", "Right hand"},
                {"MCFaceRecognitionAction,Anna", "See face", "Anna"}, {"ListenAction,Hi", "Hear", "Hi"},
                {"ListenAction,Hi, robot", "Hear", "Hi, robot"}, {"WakeUpVoiceAction,0", "Other", "Wake-up word"}, {"PIRAction,1", "Other", "Motion sensor"}};
        for (String[] c : cases) {
            // A fresh block for each case, so no earlier value carries over.
            FieldMCCondition field = (FieldMCCondition) obtain(factory, "control_wait_for").getFieldByName("input1");
            assertTrue(field.setFromString(c[0]));
            assertEquals(Arrays.asList(c), Arrays.asList(field.getSerializedValue(),
                    field.getLayer1DisplayTitle(), field.getLayer2DisplayTitle()));
        }
    }
}
