/*
 * Stand-in for Blockly for Android's com.google.blockly.model.BlockFactory (the library is not
 * served by any registry). Only the members this project calls, plus what the stand-in's own
 * loading needs.
 */
package com.google.blockly.model;

import android.graphics.Color;

import com.google.blockly.utils.BlockLoadingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds blocks from JSON block definitions ({@code type}, {@code colour},
 * {@code previousStatement}, {@code nextStatement}, {@code args0}: fields and inputs in order) and
 * from workspace XML. Each field is made by the project's own {@code fromJson}.
 */
public class BlockFactory {
    private final Map<String, JSONObject> mDefinitions = new LinkedHashMap<>();

    /**
     * Reads a JSON array of block definitions.
     */
    public void addJsonDefinitions(InputStream in) throws IOException, BlockLoadingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        try {
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject definition = array.getJSONObject(i);
                mDefinitions.put(definition.getString("type"), definition);
            }
        } catch (JSONException e) {
            throw new BlockLoadingException("Bad block definitions.", e);
        }
    }

    public Block obtainBlockFrom(BlockTemplate template) throws BlockLoadingException {
        JSONObject definition = mDefinitions.get(template.mType);
        if (definition == null) {
            throw new BlockLoadingException("Unknown block type: " + template.mType);
        }
        String id = template.mId != null ? template.mId : UUID.randomUUID().toString();
        List<Input> inputs = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        // Only args0 is read; Blockly also lays out message0, turning its text between the %n
        // placeholders into labels, which this stub never does.
        JSONArray args = definition.optJSONArray("args0");
        for (int i = 0; args != null && i < args.length(); i++) {
            JSONObject arg = args.optJSONObject(i);
            String argType = arg == null ? "" : arg.optString("type");
            if (argType.startsWith("input_")) {
                // Only input_statement gets a connection here; Blockly also gives input_value a
                // connection, so a value block has nowhere to plug in with this stub.
                boolean statement = argType.equals("input_statement");
                inputs.add(new Input(arg.optString("name", null), fields,
                        statement ? new Connection(Connection.STATEMENT) : null));
                fields = new ArrayList<>();
            } else {
                fields.add(createField(argType, arg));
            }
        }
        if (!fields.isEmpty() || inputs.isEmpty()) inputs.add(new Input(null, fields, null));
        int color;
        try {
            // Only a colour string is parsed here; Blockly also takes a numeric hue for "colour",
            // which in this stub ends in a BlockLoadingException.
            color = Color.parseColor(definition.optString("colour", "#888888"));
        } catch (IllegalArgumentException e) {
            throw new BlockLoadingException("Bad colour in " + template.mType, e);
        }
        // Only previousStatement and nextStatement give connections; an "output" in the definition
        // is ignored, where Blockly would give the block an output connection.
        return new Block(template.mType, id, color, inputs, definition.has("previousStatement"),
                definition.has("nextStatement"));
    }

    private static Field createField(String type, JSONObject json) throws BlockLoadingException {
        switch (type) {
            case "field_label":
                return FieldLabel.fromJson(json);
            case "field_input":
                return FieldInput.fromJson(json);
            case "field_mc_light":
                return FieldMCLight.fromJson(json);
            case "field_mc_body":
                return FieldMCBody.fromJson(json);
            case "field_mc_condition":
                return FieldMCCondition.fromJson(json);
            case "field_mc_drive_move":
                return FieldMCDriveMove.fromJson(json);
            case "field_mc_drive_turn":
                return FieldMCDriveTurn.fromJson(json);
            case "field_mc_loop":
                return FieldMCLoop.fromJson(json);
            case "field_mc_wait":
                return FieldMCWait.fromJson(json);
            case "field_mc_speak":
                return FieldMCSpeak.fromJson(json);
            case "field_mc_rv_list":
                return FieldMCRvList.fromJson(json);
            case "field_mc_record_audio":
                return FieldMCRecordAudio.fromJson(json);
            case "field_mc_camera_picture":
                return FieldMCCameraPicture.fromJson(json);
            case "field_mc_camera_video":
                return FieldMCCameraVideo.fromJson(json);
            case "field_mc_dance_editor_project":
                return FieldMCDanceEditorProject.fromJson(json);
            case "field_function":
                return FieldFunction.fromJson(json);
            default:
                throw new BlockLoadingException("Unknown field type: " + type);
        }
    }

    /**
     * Reads one {@code <block>} element, with its fields, statements and next blocks. The parser
     * must stand on the block's start tag and is left on its end tag.
     */
    public Block fromXml(XmlPullParser parser) throws BlockLoadingException {
        try {
            Block block = obtainBlockFrom(new BlockTemplate()
                    .ofType(parser.getAttributeValue(null, "type"))
                    .withId(parser.getAttributeValue(null, "id")));
            block.setEditable(!"false".equals(parser.getAttributeValue(null, "editable")));
            int depth = parser.getDepth();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                String name = parser.getAttributeValue(null, "name");
                // Only field, statement and next children are read; Blockly also reads value,
                // shadow and mutation elements, which this stub skips.
                switch (parser.getName()) {
                    case "field":
                        Field field = name == null ? null : block.getFieldByName(name);
                        String value = parser.nextText();
                        if (field != null) field.setFromString(value);
                        break;
                    case "statement":
                    case "next":
                        Connection upper = parser.getName().equals("next")
                                ? block.getNextConnection()
                                : block.getInputByName(name) == null ? null
                                        : block.getInputByName(name).getConnection();
                        Block child = nextChildBlock(parser);
                        if (child != null && upper != null
                                && child.getPreviousConnection() != null) {
                            upper.connect(child.getPreviousConnection());
                        }
                        break;
                    default:
                        break;
                }
            }
            return block;
        } catch (XmlPullParserException | IOException e) {
            throw new BlockLoadingException("Bad block XML.", e);
        }
    }

    /**
     * Reads the block inside a {@code <statement>} or {@code <next>} element and leaves the parser
     * on that element's end tag.
     */
    private Block nextChildBlock(XmlPullParser parser)
            throws XmlPullParserException, IOException, BlockLoadingException {
        Block child = null;
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.START_TAG && child == null
                    && parser.getName().equals("block")) {
                child = fromXml(parser);
            }
        }
        return child;
    }
}
