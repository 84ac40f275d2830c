/*
 * Profile as Gson reads it; gender and birthday stay text in the service's own format, and nothing
 * here checks or parses them.
 */
package com.braririo.lib.microcodingserviceclient.model;

/**
 * A platform user's profile as the service returns it.
 */
public class User {
    private String id;
    private String nickName;
    private String gender;
    private String birthday;

    public String getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }
}
