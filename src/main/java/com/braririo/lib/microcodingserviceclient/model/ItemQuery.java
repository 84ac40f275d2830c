/*
 * Holds the list query's parameters; a new query asks for the first page of 20 items until
 * setLimit changes the size. The values are plain text and are passed on unchanged, with no check
 * of their range.
 */
package com.braririo.lib.microcodingserviceclient.model;

/**
 * Query of the program lists. Limit and page are text, as the service passes them on; page counts
 * from 1 and a limit of 0 or less asks for every item.
 */
public class ItemQuery {
    private String type;
    private String subjectId;
    private String sort;
    private String keyword;
    private String offset;
    /**
     * Default page size, kept unless setLimit replaces it.
     */
    private String limit = "20";
    private String page = "1";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getSort() {
        return sort;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getPage() {
        return page;
    }
}
