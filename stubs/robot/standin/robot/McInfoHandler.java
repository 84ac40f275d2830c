// Stand-in robot (see StandInRobot): answers the app's get_mc_info request with an mc_info message
// holding the robot's features, {"action":"mc_info","mc_info":"{\"features\":[...]}"}, sent to the
// request's sender.
package standin.robot;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class McInfoHandler implements CommandHandler {
    /** Where the reply goes when the request names no sender. */
    static final String PRESENTER = "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter";

    @Override
    public boolean handle(Envelope msg, Reply reply) {
        if (!"get_mc_info".equals(msg.getString("action"))) return false;
        JsonObject info = new JsonObject();
        synchronized (reply.state().features) {
            info.add("features", new Gson().toJsonTree(new ArrayList<>(reply.state().features)));
        }
        JsonObject content = new JsonObject();
        content.addProperty("action", "mc_info");
        content.addProperty("mc_info", info.toString());
        String sender = msg.getString("sender");
        reply.send(sender != null ? sender : PRESENTER, content);
        return true;
    }
}
