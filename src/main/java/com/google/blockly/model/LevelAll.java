/*
 * A data holder for all challenge levels, with read-only getters. Its field names are the JSON
 * keys, so renaming a field changes the stored format.
 */
package com.google.blockly.model;

/**
 * All challenge levels, as level_all.json holds them and as the level progress preference keeps
 * them: {@code version}, {@code description}, {@code levelMajors}.
 */
public class LevelAll {
    private String version;
    private String description;
    private LevelMajor[] levelMajors;

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public LevelMajor[] getLevelMajors() {
        return levelMajors;
    }
}
