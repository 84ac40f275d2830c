/*
 * Plain program model that Gson maps to and from JSON, with each field bound to the key in its
 * @SerializedName rather than to its field name. It carries the same six basic fields as the
 * stored Realm record, plus raw XML, a JSON action, a version, a block type and three project
 * fields. equals, hashCode and toString all cover the same thirteen fields, so two instances are
 * equal only when every field matches.
 */
package com.braririo.android.microcoding_air.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class MCProgram {

    /**
     * Read from and written to the JSON key "_id". The deprecated id and file path still take part
     * in equals and hashCode.
     */
    @SerializedName(value = "_id")
    @Deprecated
    private String id;

    @SerializedName(value = "title")
    private String name;

    @SerializedName(value = "file_uri")
    @Deprecated
    private String filePath;

    @SerializedName(value = "icon_id")
    private int iconIndex;

    /**
     * The long creation time comes from the key "mdy_date", while the key "create_date" fills the
     * String projectCreateDate below; the two are separate values.
     */
    @SerializedName(value = "mdy_date")
    private long createDate;

    /**
     * Defaults to an empty string, so an instance from either constructor, or from JSON with no
     * "author" key, reports "" rather than null.
     */
    @SerializedName(value = "author")
    private String authorName = "";

    @SerializedName(value = "xml")
    private String xmlRawData;

    @SerializedName(value = "json")
    private String jsonAction;

    @SerializedName(value = "version")
    private String version;

    @SerializedName(value = "blockly_type")
    private String backlyType;

    @SerializedName(value = "project_id")
    private String projectId;

    @SerializedName(value = "create_date")
    private String projectCreateDate;

    @SerializedName(value = "project_type")
    private String projectType;

    /**
     * Gson builds instances through this no-argument constructor, which is why the authorName
     * initializer applies to parsed objects.
     */
    public MCProgram() {

    }

    /**
     * Fills only four fields: createDate stays 0, authorName stays "" and the other strings stay
     * null.
     */
    public MCProgram(String id, String name, String filePath, int iconIndex) {
        this.id = id;
        this.name = name;
        this.filePath = filePath;
        this.iconIndex = iconIndex;
    }

    @Deprecated
    public String getId() {
        return id;
    }

    @Deprecated
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getXmlRawData() {
        return xmlRawData;
    }

    public void setXmlRawData(String xmlRawData) {
        this.xmlRawData = xmlRawData;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBacklyType() {
        return backlyType;
    }

    public void setBacklyType(String backlyType) {
        this.backlyType = backlyType;
    }

    @Override
    public String toString() {
        return "MCProgram{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", filePath='" + filePath + '\'' +
                ", iconIndex=" + iconIndex +
                ", createDate=" + createDate +
                ", authorName='" + authorName + '\'' +
                ", xmlRawData='" + xmlRawData + '\'' +
                ", jsonAction='" + jsonAction + '\'' +
                ", version='" + version + '\'' +
                ", backlyType='" + backlyType + '\'' +
                ", projectId='" + projectId + '\'' +
                ", projectCreateDate='" + projectCreateDate + '\'' +
                ", projectType='" + projectType + '\'' +
                '}';
    }

    public String getJsonAction() {
        return jsonAction;
    }

    public void setJsonAction(String jsonAction) {
        this.jsonAction = jsonAction;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectCreateDate() {
        return projectCreateDate;
    }

    public void setProjectCreateDate(String projectCreateDate) {
        this.projectCreateDate = projectCreateDate;
    }

    public String getProjectType() {
        return projectType;
    }

    public void setProjectType(String projectType) {
        this.projectType = projectType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // plain MCProgram.
        if (o == null || getClass() != o.getClass()) return false;
        MCProgram program = (MCProgram) o;
        // Primitives compare with == and the rest through Objects.equals, which treats two nulls
        // as equal; for example, two objects made with new MCProgram() are equal.
        return iconIndex == program.iconIndex &&
                createDate == program.createDate &&
                Objects.equals(id, program.id) &&
                Objects.equals(name, program.name) &&
                Objects.equals(filePath, program.filePath) &&
                Objects.equals(authorName, program.authorName) &&
                Objects.equals(xmlRawData, program.xmlRawData) &&
                Objects.equals(jsonAction, program.jsonAction) &&
                Objects.equals(version, program.version) &&
                Objects.equals(backlyType, program.backlyType) &&
                Objects.equals(projectId, program.projectId) &&
                Objects.equals(projectCreateDate, program.projectCreateDate) &&
                Objects.equals(projectType, program.projectType);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal objects get equal hashes.
        // Changing any field after the instance goes into a HashSet, or becomes a HashMap key,
        // loses it there.
        return Objects.hash(id, name, filePath, iconIndex, createDate, authorName, xmlRawData,
                jsonAction, version, backlyType, projectId, projectCreateDate, projectType);
    }
}
