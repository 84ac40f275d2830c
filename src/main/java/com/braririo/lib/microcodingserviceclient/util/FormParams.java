/*
 * Turns plain values into the OkHttp bodies and parts of a multipart call; each helper maps null
 * to null so that an unset value simply drops out of the form. File parts carry the file's own
 * name as their file name.
 */
package com.braririo.lib.microcodingserviceclient.util;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Multipart form values; a null value gives null, which Retrofit leaves out of the form.
 */
public final class FormParams {
    /**
     * Plain text as UTF-8 for the text fields; the next type is a generic binary one used for
     * every file, whatever its real format.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType OCTETS = MediaType.parse("application/octet-stream");

    private FormParams() {
    }

    public static RequestBody textBody(String value) {
        return value == null ? null : RequestBody.create(TEXT, value);
    }

    public static MultipartBody.Part avatarPart(File file) {
        return filePart("avatar", file);
    }

    public static MultipartBody.Part iconPart(File file) {
        return filePart("iconFile", file);
    }

    /**
     * OkHttp reads the file when the request is written, not here, so the file must still exist
     * until the call sends.
     */
    public static MultipartBody.Part filePart(String name, File file) {
        return file == null ? null : MultipartBody.Part.createFormData(name, file.getName(), RequestBody.create(OCTETS, file));
    }
}
