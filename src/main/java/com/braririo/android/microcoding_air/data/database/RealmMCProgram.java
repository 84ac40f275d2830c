/*
 * Holds one stored program record (id, name, file path, icon index, a long creation time and
 * author name) as a Realm object. Every public getter and setter goes through the matching
 * realmGet$ or realmSet$ accessor instead of the field, and the accessors here simply read or
 * write that field. Routing through the accessors lets a Realm-generated proxy subclass replace
 * them for objects managed by a Realm, so the public methods work on both managed and unmanaged
 * instances.
 */
package com.braririo.android.microcoding_air.data.database;

import io.realm.RealmMCProgramRealmProxyInterface;
import io.realm.RealmObject;

public class RealmMCProgram extends RealmObject implements RealmMCProgramRealmProxyInterface {
    private String id;
    private String name;
    private String filePath;
    private int iconIndex;
    private long createDate;
    private String authorName;

    /**
     * Reads through the accessor rather than the field. Each getter and setter below follows this
     * pattern, so a new field needs the field, an accessor pair and a public pair.
     */
    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getFilePath() {
        return realmGet$filePath();
    }

    public void setFilePath(String filePath) {
        realmSet$filePath(filePath);
    }

    public int getIconIndex() {
        return realmGet$iconIndex();
    }

    public void setIconIndex(int iconIndex) {
        realmSet$iconIndex(iconIndex);
    }

    public long getCreateDate() {
        return realmGet$createDate();
    }

    public void setCreateDate(long createDate) {
        realmSet$createDate(createDate);
    }

    public String getAuthorName() {
        return realmGet$authorName();
    }

    public void setAuthorName(String authorName) {
        realmSet$authorName(authorName);
    }

    /**
     * These bodies touch the fields directly and are what an unmanaged instance uses.
     */
    @Override
    public String realmGet$authorName() {
        return authorName;
    }

    @Override
    public long realmGet$createDate() {
        return createDate;
    }

    @Override
    public String realmGet$filePath() {
        return filePath;
    }

    @Override
    public int realmGet$iconIndex() {
        return iconIndex;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$authorName(String authorName) {
        this.authorName = authorName;
    }

    @Override
    public void realmSet$createDate(long createDate) {
        this.createDate = createDate;
    }

    @Override
    public void realmSet$filePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void realmSet$iconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

}
