/*
 * Collects the upload's form fields; each text field becomes one form value, and a null one drops
 * out of the form, as FormParams does for null values.
 */
package com.braririo.lib.microcodingserviceclient.model;

import java.io.File;

/**
 * The form fields of a program upload; iconFile is sent only when the upload asks for it.
 */
public class ItemUpload {
    /**
     * A local image file, separate from the text icon field; FormParams.iconPart turns such a file
     * into the "iconFile" part and gives no part for null.
     */
    private File iconFile;
    private String icon;
    private String userId;
    private String useIn;
    private String editor;
    private String title;
    private String version;
    private String desc;
    private String type;
    private String subjectId;

    public File getIconFile() {
        return iconFile;
    }

    public String getIcon() {
        return icon;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUseIn() {
        return useIn;
    }

    public String getEditor() {
        return editor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
}
