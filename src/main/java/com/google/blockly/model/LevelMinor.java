/*
 * One sub-level's data, whose field names double as JSON keys. description, hint and answer name
 * files rather than holding text. Only the accessible and pass progress flags can be changed after
 * loading.
 */
package com.google.blockly.model;

import java.io.Serializable;

/**
 * One sub-level: {@code description} (the level_description file sent to the robot),
 * {@code hint} (the hint asset shown on the hint button), {@code answer} (the answer file the
 * robot checks against), {@code accessible}, {@code pass}.
 */
public class LevelMinor implements Serializable {
    private String description;
    private String hint;
    private String answer;
    private boolean accessible;
    private boolean pass;

    public String getDescription() {
        return description;
    }

    public String getHint() {
        return hint;
    }

    public String getAnswer() {
        return answer;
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
