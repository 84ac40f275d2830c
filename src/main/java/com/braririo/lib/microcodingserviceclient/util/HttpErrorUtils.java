/*
 * Turns any failure of a service call into an HttpError whose code is never null: the service's
 * own code when the body carries one, otherwise the status. Only code is kept, because Error
 * declares no other field for Gson to fill.
 */
package com.braririo.lib.microcodingserviceclient.util;

import com.braririo.lib.util.Logger;
import com.google.gson.Gson;

import retrofit2.HttpException;

/**
 * Reads the service's error body, {@code {"error": {"code": "...", "message": "..."}}}, from a failed
 * call. A failure without such a body gives the HTTP status as the code, or "" when no answer came.
 */
public final class HttpErrorUtils {
    private HttpErrorUtils() {
    }

    public static HttpError parse(Throwable t) {
        HttpError parsed = null;
        // Stays "" for failures that are not HTTP answers, such as an IOException, so those give
        // an empty code.
        String status = "";
        if (t instanceof HttpException) {
            HttpException http = (HttpException) t;
            status = String.valueOf(http.code());
            try {
                // Any failure here, a missing response or body or JSON that Gson cannot read, is
                // caught and leads to the fallback below.
                parsed = new Gson().fromJson(http.response().errorBody().string(), HttpError.class);
            } catch (Exception e) {
                Logger.warn("unreadable error body", e);
            }
        }
        // Also replaces a body that parsed but had no code: {"error": {}} with status 404 gives
        // code "404".
        if (parsed == null || parsed.error == null || parsed.error.code == null) {
            parsed = new HttpError();
            parsed.error = new Error();
            parsed.error.code = status;
        }
        return parsed;
    }

    public static class HttpError {
        private Error error;

        public Error getError() {
            return error;
        }
    }

    public static class Error {
        private String code;

        public String getCode() {
            return code;
        }
    }
}
