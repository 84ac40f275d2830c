/*
 * Wraps a Message2 routed to the micro-coding activity so EventBus subscribers can select it by
 * type.
 */
package com.braririo.android.microcoding_air.event;

import com.braririo.lib.net.Message2;

public class ActivityEvent {
    private Message2 request;

    public Message2 getRequest() {
        return request;
    }

    public ActivityEvent(Message2 request) {
        this.request = request;
    }
}
