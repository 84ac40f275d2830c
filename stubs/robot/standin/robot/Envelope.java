// Stand-in robot (see StandInRobot): the message envelope as the robot reads it,
// {"msg_id":int,"targets":"[\"<t>\"]","content":{...}}, plus the file it came with, if any.
package standin.robot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Envelope {
    private final String raw;
    private final JsonObject json;
    private final File file;

    private Envelope(String raw, JsonObject json, File file) {
        this.raw = raw;
        this.json = json;
        this.file = file;
    }

    /** The envelope in raw, or null when raw is not a JSON object with a content object. */
    public static Envelope parse(String raw, File file) {
        try {
            JsonElement e = new JsonParser().parse(raw);
            if (e.isJsonObject() && e.getAsJsonObject().has("content") && e.getAsJsonObject().get("content").isJsonObject()) {
                return new Envelope(raw, e.getAsJsonObject(), file);
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** targets is sent as a string holding a JSON array; a real array is read too. */
    public List<String> targets() {
        JsonElement t = json.get("targets");
        if (t == null || t.isJsonNull()) return new ArrayList<>();
        String[] list = new Gson().fromJson(t.isJsonArray() ? t : new JsonParser().parse(t.getAsString()), String[].class);
        return new ArrayList<>(Arrays.asList(list));
    }

    public String target() {
        List<String> t = targets();
        return t.isEmpty() ? null : t.get(0);
    }

    public JsonObject content() {
        return json.getAsJsonObject("content");
    }

    /** A content value as text (objects and arrays as JSON), or null when absent. */
    public String getString(String key) {
        JsonElement v = content().get(key);
        if (v == null || v.isJsonNull()) return null;
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    /** The command: content "action" (app commands), else "task" (home service requests). */
    public String command() {
        String action = getString("action");
        return action != null ? action : getString("task");
    }

    /** The file received with this message, or null for a plain message. */
    public File file() {
        return file;
    }

    @Override
    public String toString() {
        return raw;
    }
}
