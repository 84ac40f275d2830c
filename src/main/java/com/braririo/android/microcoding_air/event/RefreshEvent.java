package com.braririo.android.microcoding_air.event;

/**
 * Empty marker event posted by {@link EventDispatcher#postRefresh()}.
 */
public class RefreshEvent {
}
