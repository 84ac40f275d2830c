/*
 * Holds the settings and metadata of one project as a plain bean: title, starting workspace file,
 * project id and type, file path, author, version, two long timestamps, an icon resource id, a
 * LevelMajor and several boolean flags. Every setter returns this, so an instance can be built in
 * one chained expression. The class implements Serializable, so a whole instance can be written
 * with Java serialization.
 */
package com.braririo.android.microcoding_air.microcoding.model;

import com.google.blockly.model.LevelMajor;

import java.io.Serializable;

/**
 * Java serialization writes every non-transient field, so it succeeds only while mLevelMajor is
 * null or of a Serializable class.
 */
public class ModeInfo implements Serializable {
    private String mTitle;
    private String mInitWorkspaceFile;
    private String mProjectId;
    private String mBacklyType;

    /**
     * A new instance reports false from isLevelMode and from the three show getters, but true from
     * isSaveFile, until the matching setters change them.
     */
    private boolean isLevelMode = false;
    private boolean isHintItemShow = false ;//提示按钮
    private boolean isShowLink = false ;//连接按钮
    private boolean isShowSave = false ;//存储按钮
    private boolean isSaveFile = true;//是否存储
    private LevelMajor mLevelMajor;
    /**
     * Without an initializer this starts false, like the flags above.
     */
    private boolean fromSample;
    private int mIconResourceId;

    private String author;
    /**
     * Both timestamps stay 0 until a caller sets them; nothing in this class fills them in.
     */
    private long mMdyDate;
    private long mCreateDate;
    private String mFilePath;
    private String mProjectType;
    private String mVersion;

    public String getAuthor() {
        return author;
    }

    public ModeInfo setAuthor(String author) {
        this.author = author;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public ModeInfo setTitle(String mTitle) {
        this.mTitle = mTitle;
        return this;
    }

    public String getInitWorkspaceFile() {
        return mInitWorkspaceFile;
    }

    public ModeInfo setInitWorkspaceFile(String mInitWorkspaceFile) {
        this.mInitWorkspaceFile = mInitWorkspaceFile;
        return this;
    }

    public boolean isLevelMode() {
        return isLevelMode;
    }

    public ModeInfo setLevelMode(boolean levelMode) {
        isLevelMode = levelMode;
        return this;
    }

    public boolean isHintItemShow() {
        return isHintItemShow;
    }

    public ModeInfo setHintItemShow(boolean hintItemShow) {
        isHintItemShow = hintItemShow;
        return this;
    }

    public boolean isShowLink() {
        return isShowLink;
    }

    /**
     * The setter name differs from its getter: setLinkShow writes the flag that isShowLink reads.
     */
    public ModeInfo setLinkShow(boolean linkShow) {
        isShowLink = linkShow;
        return this;
    }

    public boolean isShowSave() {
        return isShowSave;
    }

    /**
     * As with the link flag, setSaveShow writes the value that isShowSave returns.
     */
    public ModeInfo setSaveShow(boolean saveShow) {
        isShowSave = saveShow;
        return this;
    }

    public boolean isSaveFile() {
        return isSaveFile;
    }

    public ModeInfo setSaveFile(boolean saveFile) {
        isSaveFile = saveFile;
        return this;
    }

    public LevelMajor getLevelMajor() {
        return mLevelMajor;
    }

    public ModeInfo setLevelMajor(LevelMajor levelMajor) {
        mLevelMajor = levelMajor;
        return this;
    }

    public ModeInfo setFromSample(boolean fromSample) {
        this.fromSample = fromSample;
        return this;
    }

    public boolean isFromSample() {
        return fromSample;
    }

    public int getIconResourceId() {
        return mIconResourceId;
    }

    /**
     * Stays 0 when never set, and 0 is never a valid Android resource id.
     */
    public ModeInfo setIconResourceId(int iconResourceId) {
        mIconResourceId = iconResourceId;
        return this;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public ModeInfo setProjectId(String projectId) {
        mProjectId = projectId;
        return this;
    }

    public String getBacklyType() {
        return mBacklyType;
    }

    public ModeInfo setBacklyType(String backlyType) {
        mBacklyType = backlyType;
        return this;
    }

    public long getMdyDate() {
        return mMdyDate;
    }

    public ModeInfo setMdyDate(long mdyDate) {
        mMdyDate = mdyDate;
        return this;
    }

    public long getCreateDate() {
        return mCreateDate;
    }

    public ModeInfo setCreateDate(long createDate) {
        mCreateDate = createDate;
        return this;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public ModeInfo setFilePath(String filePath) {
        mFilePath = filePath;
        return this;
    }

    public String getProjectType() {
        return mProjectType;
    }

    public ModeInfo setProjectType(String projectType) {
        mProjectType = projectType;
        return this;
    }

    public String getVersion() {
        return mVersion;
    }

    public ModeInfo setVersion(String version) {
        mVersion = version;
        return this;
    }
}
