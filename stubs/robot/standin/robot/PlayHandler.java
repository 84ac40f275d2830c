// Stand-in for the robot's coding player (the robot is a device, see StandInRobot): runs the
// programs the editor sends with PLAY and PLAY_LEVEL, highlighting each block while it runs it
// (a wait block for its seconds, any other block for STEP_MS), then sends PROGRAM_STOP; a whole
// PLAY_LEVEL run sends IS_PASSED before it, true when the program's actions hold the level answer's
// (what the answer names of each action: type, fields, statements, in order). STOP ends the run
// (PROGRAM_STOP follows). Before a run it asks
// with REQUEST_DEPLOY / REQUEST_RESOURCE for the project files the blocks name that it lacks (by the
// md5s of srcFileInfoListJson), keeps what TRANSFER and UPDATE bring in <dir>/projects/<projectId>
// (deploy.zip is unpacked there), then sends DEPLOY_COMPLETED and runs. START_PLAYING_AUDIO shows
// a project file or a transferred temporary one (PREVIEW_PLAYING, then PREVIEW_STOPPED after
// PREVIEW_MS or STOP_PLAYING_AUDIO). DESCRIPTION_LEVEL is taken (the robot tells the task).
package standin.robot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PlayHandler implements CommandHandler {
    /** The editor's class the player's messages go to (EventDispatcher routes on it). */
    public static final String EDITOR = McInfoHandler.PRESENTER;
    static final long STEP_MS = 300;
    static final long PREVIEW_MS = 500;

    private Thread player;
    private Thread preview;
    private Envelope pending;
    private List<String> missing = new ArrayList<>();

    /** Registers what the editor talks to: this player, the dances and the contacts. */
    public static void addPlayerHandlers(StandInRobot robot) {
        robot.addHandler(new PlayHandler());
        robot.addHandler(new DanceHandler());
        robot.addHandler(new ContactHandler());
    }

    @Override
    public synchronized boolean handle(Envelope msg, Reply reply) throws Exception {
        String action = msg.getString("action");
        if (action == null) return false;
        RobotState state = reply.state();
        switch (action) {
            case "PLAY":
            case "PLAY_LEVEL":
                stop(player);
                pending = msg;
                missing = missingFiles(msg, state);
                if (missing.isEmpty()) {
                    run(reply);
                } else {
                    reply.send(EDITOR, content("REQUEST_DEPLOY"));
                    JsonObject request = content("REQUEST_RESOURCE");
                    request.addProperty("srcList", String.join(",", missing));
                    reply.send(EDITOR, request);
                }
                return true;
            case "STOP":
                pending = null;
                stop(player);
                return true;
            case "DESCRIPTION_LEVEL":
                return true;
            case "TRANSFER":
                if (msg.file() == null || msg.getString("fileName") == null || "resource_zip".equals(msg.getString("type"))) return false;
                File temp = tempFile(state, msg.getString("fileName"));
                temp.getParentFile().mkdirs();
                Files.copy(msg.file().toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if ("deploy.zip".equals(temp.getName())) unzip(temp, projectDir(state, msg.getString("projectId")));
                deployed(reply);
                return true;
            case "UPDATE":
                File from = tempFile(state, msg.getString("tempFileName"));
                if (from.exists()) {
                    File to = new File(projectDir(state, msg.getString("projectId")), msg.getString("originFileName"));
                    to.getParentFile().mkdirs();
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                deployed(reply);
                return true;
            case "START_PLAYING_AUDIO":
                stop(preview);
                File shown = "true".equals(msg.getString("mIsPlayingTempFile"))
                        ? tempFile(state, msg.getString("fileName"))
                        : new File(projectDir(state, msg.getString("projectId")), msg.getString("fileName"));
                preview = preview(reply, shown.exists());
                return true;
            case "STOP_PLAYING_AUDIO":
                stop(preview);
                return true;
            default:
                return false;
        }
    }

    /** Runs the waiting program once every file it asked for is there. */
    private void deployed(Reply reply) {
        if (pending == null || missing.isEmpty()) return;
        missing = missingFiles(pending, reply.state());
        if (missing.isEmpty()) {
            reply.send(EDITOR, content("DEPLOY_COMPLETED"));
            run(reply);
        }
    }

    private void run(final Reply reply) {
        final JsonArray actions = actions(pending.getString("json"));
        final String answer = "PLAY_LEVEL".equals(pending.command()) ? pending.getString("answer") : null;
        pending = null;
        player = new Thread(() -> {
            try {
                String last = null;
                for (JsonObject block : blocks(actions, new ArrayList<JsonObject>())) {
                    if (last != null) tell(reply, highlight(last, false));
                    last = block.get("id").getAsString();
                    tell(reply, highlight(last, true));
                    Thread.sleep(duration(block));
                }
                if (answer != null) {
                    JsonObject passed = content("IS_PASSED");
                    passed.addProperty("isPassed", holds(actions, actions(answer)));
                    tell(reply, passed);
                }
            } catch (InterruptedException stopped) {
            }
            tell(reply, content("PROGRAM_STOP"));
        }, "robot-player");
        player.start();
    }

    private static Thread preview(final Reply reply, final boolean shown) {
        Thread t = new Thread(() -> {
            try {
                if (shown) {
                    tell(reply, content("PREVIEW_PLAYING"));
                    Thread.sleep(PREVIEW_MS);
                }
            } catch (InterruptedException stopped) {
            }
            tell(reply, content("PREVIEW_STOPPED"));
        }, "robot-preview");
        t.start();
        return t;
    }

    /** Sends to the editor; a link the app already closed is let go. */
    private static void tell(Reply reply, JsonObject content) {
        try {
            reply.send(EDITOR, content);
        } catch (RuntimeException appGone) {
        }
    }

    private static void stop(Thread t) throws InterruptedException {
        if (t != null) {
            t.interrupt();
            t.join();
        }
    }

    /** The actions of the {"app":..,"actions":[..]} envelope the editor sends. */
    private static JsonArray actions(String json) {
        return new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("actions");
    }

    /** Every block of the actions, each before the blocks of its statements. */
    private static List<JsonObject> blocks(JsonArray actions, List<JsonObject> out) {
        for (JsonElement e : actions) {
            out.add(e.getAsJsonObject());
            if (e.getAsJsonObject().has("statements")) {
                for (Map.Entry<String, JsonElement> s : e.getAsJsonObject().getAsJsonObject("statements").entrySet()) {
                    blocks(s.getValue().getAsJsonArray(), out);
                }
            }
        }
        return out;
    }

    private static long duration(JsonObject block) {
        if (!"control_wait_seconds".equals(block.get("type").getAsString())) return STEP_MS;
        return Long.parseLong(block.getAsJsonObject("fields").get("input1").getAsString()) * 1000;
    }

    /** Whether got holds all that expected names (objects: each key but id; arrays: same length). */
    static boolean holds(JsonElement got, JsonElement expected) {
        if (got == null) return false;
        if (expected.isJsonObject()) {
            if (!got.isJsonObject()) return false;
            for (Map.Entry<String, JsonElement> e : expected.getAsJsonObject().entrySet()) {
                if (!e.getKey().equals("id") && !holds(got.getAsJsonObject().get(e.getKey()), e.getValue())) return false;
            }
            return true;
        }
        if (expected.isJsonArray()) {
            if (!got.isJsonArray() || got.getAsJsonArray().size() != expected.getAsJsonArray().size()) return false;
            for (int i = 0; i < expected.getAsJsonArray().size(); i++) {
                if (!holds(got.getAsJsonArray().get(i), expected.getAsJsonArray().get(i))) return false;
            }
            return true;
        }
        return expected.equals(got);
    }

    /** The project's files the program's fields name (a value, or its part before a comma, is the file or its stem) whose md5 the robot doesn't hold. */
    private static List<String> missingFiles(Envelope play, RobotState state) {
        List<String> out = new ArrayList<>();
        String list = play.getString("srcFileInfoListJson");
        if (list == null) return out;
        List<String> values = new ArrayList<>();
        for (JsonObject block : blocks(actions(play.getString("json")), new ArrayList<JsonObject>())) {
            for (Map.Entry<String, JsonElement> f : block.getAsJsonObject("fields").entrySet()) {
                values.add(f.getValue().getAsString().split(",")[0]);
            }
        }
        File dir = projectDir(state, play.getString("projectId"));
        for (JsonElement e : new JsonParser().parse(list).getAsJsonArray()) {
            String name = e.getAsJsonObject().get("fileName").getAsString();
            String stem = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            if ((values.contains(name) || values.contains(stem))
                    && !e.getAsJsonObject().get("md5").getAsString().equals(md5(new File(dir, name)))) {
                out.add(name);
            }
        }
        return out;
    }

    private static String md5(File file) {
        if (!file.exists()) return null;
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
        } catch (Exception e) {
            return null;
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(dir, new File(entry.getName()).getName());
                if (!entry.isDirectory()) Files.copy((InputStream) in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static File projectDir(RobotState state, String projectId) {
        return new File(new File(state.dir, "projects"), String.valueOf(projectId));
    }

    private static File tempFile(RobotState state, String name) {
        return new File(new File(state.dir, "temp"), name);
    }

    private static JsonObject highlight(String blockId, boolean on) {
        JsonObject content = content("HIGHLIGHT_BLOCK");
        content.addProperty("blockId", blockId);
        content.addProperty("isHighlight", on);
        content.addProperty("isAnswer", false);
        return content;
    }

    static JsonObject content(String action) {
        JsonObject content = new JsonObject();
        content.addProperty("action", action);
        return content;
    }
}
