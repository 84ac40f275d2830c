/*
 * Gson fills the private field by reflection from the JSON field of the same name; it is null when
 * that field is missing.
 */
package com.braririo.android.microcoding_air.microcoding.model;

import java.util.List;

/**
 * Gson model of the level folder's preload.json: the sample programs copied out for the new-program
 * choice screen.
 */
public class PreLoadAllInfo {
    private List<PreLoadInfo> preLoadInfo;

    public List<PreLoadInfo> getPreLoadInfo() {
        return preLoadInfo;
    }
}
