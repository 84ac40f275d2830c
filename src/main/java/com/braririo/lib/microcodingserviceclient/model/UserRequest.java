/*
 * Filled through the setters and read back through the getters when the form values are built.
 */
package com.braririo.lib.microcodingserviceclient.model;

import java.io.File;

/**
 * The profile fields sent to create or update the user; a null field is not sent.
 */
public class UserRequest {
    private String id;
    private String nickName;
    private String gender;
    private String birthday;
    /**
     * A file like this becomes the "avatar" part through FormParams.avatarPart, which gives no
     * part for null.
     */
    private File avatar;

    public void setId(String id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public File getAvatar() {
        return avatar;
    }
}
