/*
 * Gson fills the nested Data; data is null when the answer lacks it, so check getData() before
 * reading getUrl().
 */
package com.braririo.lib.microcodingserviceclient.model;

/**
 * The answer to a program's detail: {@code {"data": {"url": ...}}}, url being where its package
 * file is downloaded.
 */
public class ItemDetail {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
