// Stand-in for the robot's program store (the robot is a device, see StandInRobot): answers the
// app's program commands GET_BLOCKLY_LIST, GET_BLOCKLY_BY_UUID, SAVE_BLOCKLY, UPDATE_BLOCKLY,
// DELETE_BLOCKLY and the TRANSFER of a project's resource zip, keeping the programs in
// RobotState.programs (by the robot's _id) and each project's zip in <dir>/programs/<project_id>.zip.
// Register with robot.addHandler(new ProgramStoreHandler()).
package standin.robot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class ProgramStoreHandler implements CommandHandler {
    /** The app class that takes the robot's program replies (EventDispatcher routes on it). */
    public static final String APP_TARGET = "com.braririo.android.kiwigarden.microcoding.programlist.RemoteProgramManager";
    /** The program fields SAVE_BLOCKLY and UPDATE_BLOCKLY carry. */
    private static final String[] FIELDS = {"title", "author", "version", "mdy_date", "icon_id", "xml", "json", "blockly_type"};

    private int nextId = 1;

    @Override
    public boolean handle(Envelope msg, Reply reply) throws Exception {
        String action = msg.getString("action");
        if (action == null) return false;
        RobotState state = reply.state();
        switch (action) {
            case "GET_BLOCKLY_LIST": {
                JsonArray list = new JsonArray();
                synchronized (state.programs) {
                    for (JsonObject p : state.programs.values()) list.add(p);
                }
                JsonObject content = content("GET_BLOCKLY_LIST_RESPONSE", true);
                // cmd_version 2 and later take the list gzipped and in base64
                if (msg.getString("cmd_version") != null && Integer.parseInt(msg.getString("cmd_version")) >= 2) {
                    content.addProperty("json_compressed", gzipBase64(list.toString()));
                } else {
                    content.addProperty("json", list.toString());
                }
                reply.send(APP_TARGET, content);
                return true;
            }
            case "GET_BLOCKLY_BY_UUID": {
                JsonObject program = find(state, msg.getString("project_id"));
                JsonObject content = content("GET_BLOCKLY_BY_TITLE_RESPONSE", program != null);
                if (program == null) {
                    reply.send(APP_TARGET, content);
                    return true;
                }
                content.addProperty("content", program.toString());
                File zip = zipFile(state, program.get("project_id").getAsString());
                if ("true".equals(msg.getString("support_total_zip")) && zip.exists()) {
                    reply.sendFile(zip, APP_TARGET, content);
                } else {
                    reply.send(APP_TARGET, content);
                }
                return true;
            }
            case "SAVE_BLOCKLY": {
                JsonObject program = new JsonObject();
                String projectId = msg.getString("projectId");
                synchronized (this) {
                    program.addProperty("_id", "robot-" + nextId++);
                }
                program.addProperty("project_id", projectId != null ? projectId : program.get("_id").getAsString());
                copyFields(msg, program);
                state.programs.put(program.get("_id").getAsString(), program);
                reply.send(APP_TARGET, content("SAVE_BLOCKLY_RESPONSE", true));
                return true;
            }
            case "UPDATE_BLOCKLY": {
                JsonObject program = find(state, msg.getString("_id"));
                if (program != null) {
                    synchronized (state.programs) {
                        copyFields(msg, program);
                    }
                }
                reply.send(APP_TARGET, content("UPDATE_BLOCKLY_RESPONSE", program != null));
                return true;
            }
            case "DELETE_BLOCKLY": {
                JsonObject program = find(state, msg.getString("_id"));
                if (program == null) program = find(state, msg.getString("project_id"));
                if (program != null) {
                    state.programs.remove(program.get("_id").getAsString());
                    zipFile(state, program.get("project_id").getAsString()).delete();
                }
                reply.send(APP_TARGET, content("DELETE_BLOCKLY_RESPONSE", program != null));
                return true;
            }
            case "TRANSFER": {
                // Only a project's resource zip belongs to the store; other transfers are left to other handlers.
                if (!"resource_zip".equals(msg.getString("type")) || msg.file() == null) return false;
                File zip = zipFile(state, msg.getString("projectId"));
                zip.getParentFile().mkdirs();
                Files.copy(msg.file().toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            }
            default:
                return false;
        }
    }

    /** The stored program whose _id or project_id is id, or null. */
    static JsonObject find(RobotState state, String id) {
        if (id == null) return null;
        synchronized (state.programs) {
            for (JsonObject p : state.programs.values()) {
                if (id.equals(p.get("_id").getAsString()) || id.equals(p.get("project_id").getAsString())) return p;
            }
        }
        return null;
    }

    static File zipFile(RobotState state, String projectId) {
        return new File(new File(state.dir, "programs"), projectId + ".zip");
    }

    private static void copyFields(Envelope msg, JsonObject program) {
        for (String key : FIELDS) {
            String value = msg.getString(key);
            if (value != null) program.addProperty(key, value);
        }
    }

    private static JsonObject content(String action, boolean result) {
        JsonObject content = new JsonObject();
        content.addProperty("action", action);
        content.addProperty("result", result);
        return content;
    }

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
