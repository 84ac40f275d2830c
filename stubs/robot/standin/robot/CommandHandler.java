// Stand-in for the robot's own command processing (the robot is a device, see StandInRobot): one
// command or family of commands the app sends to the robot. Register with StandInRobot.addHandler.
package standin.robot;

/**
 * Handles app-to-robot messages. The robot has already acked the message with [msg-ack] when this
 * runs; handlers are asked in the order they were added until one returns true.
 */
public interface CommandHandler {
    /**
     * @param msg   the parsed envelope (its file, if the message came with one)
     * @param reply the channel back to the app that sent it, and the robot's state
     * @return true if this handler took the message
     */
    boolean handle(Envelope msg, Reply reply) throws Exception;
}
