/*
 * Callback contract that reports a service task and an integer result code for it.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import com.braririo.lib.microcodingserviceclient.model.ServiceTaskInfo;

public interface UserMoreActionListener {
    void onTaskResult(ServiceTaskInfo info, int result);
}
