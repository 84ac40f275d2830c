/*
 * Read-only once Gson fills it from SubjectList; any key the answer lacks stays null.
 */
package com.braririo.lib.microcodingserviceclient.model;

/**
 * A topic (subject) of the platform, under which programs are listed.
 */
public class ServiceProgramInfo {
    private String id;
    private String name;
    private String imageUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
