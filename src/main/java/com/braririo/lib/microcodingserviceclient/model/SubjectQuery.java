/*
 * Has no setters, so every instance asks for the same page and size.
 */
package com.braririo.lib.microcodingserviceclient.model;

/**
 * Query of the topic list: the first page of 20.
 */
public class SubjectQuery {
    private String limit = "20";
    private String page = "1";

    public String getLimit() {
        return limit;
    }

    public String getPage() {
        return page;
    }
}
