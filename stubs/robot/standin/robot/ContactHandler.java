// Stand-in for the robot's home service contact query (the robot is a device, see StandInRobot):
// the people the robot knows are the JSON array in <dir>/contacts.json (each {id, nickName, faceId,
// isRecognized, avatarPath, ...}; none when absent). QUERY_CONTACT is answered with
// {contact_list: that array} to the request's sender.
package standin.robot;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContactHandler implements CommandHandler {
    @Override
    public boolean handle(Envelope msg, Reply reply) throws Exception {
        if (!"QUERY_CONTACT".equals(msg.getString("task"))) return false;
        File contacts = new File(reply.state().dir, "contacts.json");
        JsonObject content = new JsonObject();
        content.addProperty("contact_list", contacts.exists() ? new String(Files.readAllBytes(contacts.toPath()), StandardCharsets.UTF_8) : "[]");
        reply.send(msg.getString("sender"), content);
        return true;
    }
}
