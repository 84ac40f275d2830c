// Stand-in for the robot's dance content provider (the robot is a device, see StandInRobot): the
// dances the robot holds are the folders <dir>/dances/<id>/ with motion.json (the dance's
// {id,name,cellCount,time}), motion.fst and motion.xml. GET_DANCE_LIST is answered with
// POST_DANCE_LIST {dance_list: the motion.json of each}, GET_DANCE_FILE {dance_id} with the dance's
// files zipped and sent as POST_DANCE_FILE {dance_id}, both to the request's sender.
package standin.robot;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DanceHandler implements CommandHandler {
    @Override
    public boolean handle(Envelope msg, Reply reply) throws Exception {
        String action = msg.getString("action");
        File dances = new File(reply.state().dir, "dances");
        if ("GET_DANCE_LIST".equals(action)) {
            JsonArray list = new JsonArray();
            File[] dirs = dances.listFiles();
            for (int i = 0; dirs != null && i < dirs.length; i++) {
                File info = new File(dirs[i], "motion.json");
                if (info.exists()) list.add(new JsonParser().parse(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8)));
            }
            JsonObject content = PlayHandler.content("POST_DANCE_LIST");
            content.addProperty("dance_list", list.toString());
            reply.send(msg.getString("sender"), content);
            return true;
        }
        if ("GET_DANCE_FILE".equals(action)) {
            File dir = new File(dances, msg.getString("dance_id"));
            File zip = new File(reply.state().dir, msg.getString("dance_id") + ".zip");
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
                for (File f : dir.listFiles()) {
                    out.putNextEntry(new ZipEntry(f.getName()));
                    Files.copy(f.toPath(), (OutputStream) out);
                    out.closeEntry();
                }
            }
            JsonObject content = PlayHandler.content("POST_DANCE_FILE");
            content.addProperty("dance_id", msg.getString("dance_id"));
            reply.sendFile(zip, msg.getString("sender"), content);
            return true;
        }
        return false;
    }
}
