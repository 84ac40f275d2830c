/*
 * Wraps a Message2 routed to the new-program presenter so EventBus subscribers can select it by
 * type.
 */
package com.braririo.android.microcoding_air.event;

import com.braririo.lib.net.Message2;

public class PresenterEvent {
    private Message2 request;

    public PresenterEvent(Message2 request) {
        this.request = request;
    }

    public Message2 getRequest() {
        return request;
    }
}
