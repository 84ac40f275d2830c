/*
 * An item of ItemList, filled by Gson; every value is read-only and stays null or 0 when the
 * answer leaves it out.
 */
package com.braririo.lib.microcodingserviceclient.model;

/**
 * A program on the platform: name is its package file's name, title the one shown.
 */
public class ServiceTaskInfo {
    private String id;
    private String name;
    private String title;
    private String nickName;
    private String imageUrl;
    /**
     * An int, so an absent count reads as 0, not as missing.
     */
    private int viewCount;
    /**
     * Kept as the service's text; nothing here parses it.
     */
    private String time;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getNickName() {
        return nickName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getViewCount() {
        return viewCount;
    }

    public String getTime() {
        return time;
    }
}
