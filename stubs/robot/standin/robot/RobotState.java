// Stand-in robot (see StandInRobot): what the robot holds, shared with every CommandHandler.
package standin.robot;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class RobotState {
    /** The name the robot answers discovery with. */
    public final String name;
    /** Where received files are kept. */
    public final File dir;
    /** The features reported in mc_info. */
    public final List<String> features = Collections.synchronizedList(new ArrayList<String>());
    /** Files received from the app, by file name, in arrival order. */
    public final Map<String, File> files = Collections.synchronizedMap(new LinkedHashMap<String, File>());
    /** Programs kept on the robot, by id; the program handlers decide their JSON. */
    public final Map<String, JsonObject> programs = Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>());
    private final List<Envelope> messages = new ArrayList<>();
    private final Set<Envelope> taken = Collections.newSetFromMap(new IdentityHashMap<Envelope, Boolean>());

    public RobotState(String name, File dir) {
        this.name = name;
        this.dir = dir;
    }

    synchronized void received(Envelope msg) {
        messages.add(msg);
        notifyAll();
    }

    /** Every message received from the app (a file's message once the file is whole), oldest first. */
    public synchronized List<Envelope> messages() {
        return new ArrayList<>(messages);
    }

    /**
     * The first received message matching test that this method has not returned before, waiting
     * up to timeoutMs for one; null when none came.
     */
    public synchronized Envelope awaitMessage(Predicate<Envelope> test, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Envelope m : messages) {
                if (!taken.contains(m) && test.test(m)) {
                    taken.add(m);
                    return m;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** awaitMessage for a command (content action or task). */
    public Envelope awaitCommand(final String command, long timeoutMs) throws InterruptedException {
        return awaitMessage(m -> command.equals(m.command()), timeoutMs);
    }
}
