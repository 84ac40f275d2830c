/*
 * Filled by Gson; subjects is null rather than empty when the answer lacks the key.
 */
package com.braririo.lib.microcodingserviceclient.model;

import java.util.List;

/**
 * The answer to the topic list: {@code {"subjects": [...]}}.
 */
public class SubjectList {
    private List<ServiceProgramInfo> subjects;

    public List<ServiceProgramInfo> getSubjects() {
        return subjects;
    }
}
