/*
 * Gson fills both fields by matching JSON field names; either one is null when missing from the
 * entry.
 */
package com.braririo.android.microcoding_air.microcoding.model;

/**
 * One sample program of preload.json: name is the file written to the sample folder (the name shown
 * on the choice screen), path is the asset holding its workspace XML.
 */
public class PreLoadInfo {
    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
