/*
 * Stand-in for Blockly for Android's com.google.blockly.android.codegen.CodeGenerationRequest (the
 * library, which runs JavaScript generators, is not served by any registry). Only the callback
 * this project implements, and a generator that turns the blocks into JSON actions directly.
 */
package com.google.blockly.android.codegen;

import com.google.blockly.model.Block;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.Input;
import com.google.blockly.model.Workspace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates the program of a workspace: the code is the workspace XML, the JSON is one action per
 * block below the start block, comma-joined:
 * {@code {"id":..,"type":..,"fields":{name:value,..},"statements":{input:[actions],..}}}
 * ("statements" only for blocks with statement inputs; field values as in the XML).
 */
public class CodeGenerationRequest {
    public static final String START_BLOCK_TYPE = "start_start";

    public interface CodeGeneratorCallback {
        void onFinishCodeGeneration(String generatedCode);

        void onFinishCodeGeneration(String generatedCode, String generatedJson);
    }

    private final Workspace mWorkspace;
    private final CodeGeneratorCallback mCallback;

    public CodeGenerationRequest(Workspace workspace, CodeGeneratorCallback callback) {
        mWorkspace = workspace;
        mCallback = callback;
    }

    public void run() {
        // In the library generation runs JavaScript generators asynchronously and the callback
        // gets the generated code later. Here the callback runs before run() returns, only the
        // two-argument overload is ever called, and its first argument is the workspace XML rather
        // than generated code.
        mCallback.onFinishCodeGeneration(mWorkspace.toXml(), generateJson(mWorkspace));
    }

    /**
     * @return the actions of the chain below the first start block, or "" without one.
     */
    public static String generateJson(Workspace workspace) {
        for (Block root : workspace.getRootBlocks()) {
            if (START_BLOCK_TYPE.equals(root.getType())) {
                JSONArray actions = chainToJson(root.getNextBlock());
                String json = actions.toString();
                return json.substring(1, json.length() - 1);
            }
        }
        return "";
    }

    private static JSONArray chainToJson(Block first) {
        JSONArray actions = new JSONArray();
        try {
            for (Block block = first; block != null; block = block.getNextBlock()) {
                JSONObject action = new JSONObject().put("id", block.getId()).put("type", block.getType());
                JSONObject fields = new JSONObject();
                JSONObject statements = new JSONObject();
                for (Input input : block.getInputs()) {
                    for (Field field : input.getFields()) {
                        if (!(field instanceof FieldLabel) && field.getName() != null) {
                            fields.put(field.getName(), field.getSerializedValue());
                        }
                    }
                    if (input.getConnection() != null) {
                        statements.put(input.getName(), chainToJson(input.getConnection().getTargetBlock()));
                    }
                }
                action.put("fields", fields);
                if (statements.length() > 0) action.put("statements", statements);
                actions.put(action);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return actions;
    }
}
