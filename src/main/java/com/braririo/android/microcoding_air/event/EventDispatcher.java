/*
 * Turns incoming Message2 and FileEvent objects into EventBus events. Each is posted as is, then
 * wrapped in an event type chosen by the class name in its first target and posted again.
 * Unrecognised targets only get a warning, so subscribers to the raw types still receive them. One
 * lazily created instance serves all callers.
 */
package com.braririo.android.microcoding_air.event;

import android.util.Log;

import com.braririo.lib.net.Message2;
import com.braririo.lib.util.Logger;

import org.greenrobot.eventbus.EventBus;

/** use receiver class name to dispatch which data model */
public class EventDispatcher {

    private static final String tag = EventDispatcher.class.getSimpleName();
    private static EventDispatcher instance = null;

    public static EventDispatcher getInstance(){
        if (instance == null)
            instance = new EventDispatcher();

        return instance;
    }

    private EventDispatcher() {

    }

    private Object makeDispatchEvent(Message2 body) {
        // The raw message goes to EventBus before any routing, so it is sent even when no target
        // matches.
        EventBus.getDefault().post(body);
        Log.d(tag,"makeDispatchEvent: " + body);

        Object event = null;
        // Only the first target is used; an empty target list throws IndexOutOfBoundsException,
        // and a null target makes the switch throw NullPointerException.
        String to = body.getTargets().get(0);

        // Matches are exact string comparisons against fully qualified class names; a target equal
        // to the MicroCodingNewProgramPresenter name yields a PresenterEvent.
        switch (to) {
            case "com.braririo.android.kiwigarden.microcoding.MicroCodingActivity": //UI component
                event = new ActivityEvent(body);
                break;
            case "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter": //Presenter
                event = new PresenterEvent(body);
                break;
            case "com.braririo.android.kiwigarden.microcoding.programlist.RemoteProgramManager":
                event = new RemoteProgramEvent(body);
                break;
            default:
                Logger.warn("Cannot find " + to);
                break;
        }

        return event;
    }

    public void dispatch(Message2 body) {
        Object event = makeDispatchEvent(body);
        // Null means no target matched; the raw message was already posted inside
        // makeDispatchEvent.
        if (event == null) {
            Logger.warn("skip dispatch null event");
            return;
        }
        EventBus.getDefault().post(event);
    }

    public void postRefresh() {
        // RefreshEvent carries no data; subscribers react to its type alone.
        EventBus.getDefault().post(new RefreshEvent());
    }

    /*-----file-----*/
    public void dispatchFile(FileEvent message) {
        Object event = makeDispatchFileEvent(message);
        if (event == null) {
            Logger.warn("skip dispatch null event");
            return;
        }
        EventBus.getDefault().post(event);
    }

    private Object makeDispatchFileEvent(FileEvent message) {
        // As in makeDispatchEvent, the FileEvent itself goes to EventBus before routing, whether or
        // not a target matches.
        EventBus.getDefault().post(message);
        Log.d(tag,"makeDispatchFileEvent: " + message);

        Object event = null;
        String to = message.getMessage().getTargets().get(0);

        switch (to) {
            case "com.braririo.android.kiwigarden.microcoding.programlist.RemoteProgramManager":
                // Files route only to RemoteProgramEvent, which copies the status, path and
                // progress of the incoming FileEvent.
                event = new RemoteProgramEvent(message);
                break;
            default:
                Logger.warn("Cannot find " + to);
                break;
        }

        return event;
    }
}
