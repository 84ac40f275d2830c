/*
 * Exposes a Message2 request field that no member of this class assigns.
 */
package com.braririo.android.microcoding_air.event;

import com.braririo.lib.net.Message2;

public class RequestWrapper {
    private Message2 request;

    public Message2 getRequest() {
        return request;
    }
}
