// Stand-in robot (see StandInRobot): the way back to the app a message came from.
package standin.robot;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

public final class Reply {
    private final StandInRobot robot;
    private final StandInRobot.Link link;

    Reply(StandInRobot robot, StandInRobot.Link link) {
        this.robot = robot;
        this.link = link;
    }

    public RobotState state() {
        return robot.state();
    }

    /** Sends "[msg]" + {msg_id, targets:[target], content} to the app; returns the msg_id. */
    public int send(String target, JsonObject content) {
        return robot.send(link, target, content);
    }

    /** Sends file to the app in state_data frames, with this envelope as the frames' desc. */
    public void sendFile(File file, String target, JsonObject content) throws IOException {
        robot.sendFile(link, file, target, content);
    }
}
