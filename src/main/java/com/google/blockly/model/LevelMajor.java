/*
 * One level's data, whose field names are the JSON keys. Only accessible and pass have setters;
 * they are the progress flags that change after loading. It implements Serializable, and so do its
 * LevelMinor elements, which Java serialization of the array requires.
 */
package com.google.blockly.model;

import java.io.Serializable;

/**
 * One level (numbered from 1) with its sub-levels: {@code levelMajor}, {@code name},
 * {@code description}, {@code descriptionRobot}, {@code levelMinors}, {@code accessible},
 * {@code pass}.
 */
public class LevelMajor implements Serializable {
    private int levelMajor;
    private String name;
    private String description;
    private String descriptionRobot;
    private LevelMinor[] levelMinors;
    private boolean accessible;
    private boolean pass;

    public int getLevelMajor() {
        return levelMajor;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionRobot() {
        return descriptionRobot;
    }

    public LevelMinor[] getLevelMinors() {
        return levelMinors;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }
}
