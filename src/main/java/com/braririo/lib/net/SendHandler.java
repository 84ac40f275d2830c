/*
 * Builds one outgoing JSON message for a connection and hands it to ConnectionManager. Builder
 * calls collect targets, content fields and an optional file path. send assembles msg_id, targets
 * and content, then picks sendFile or sendMessage. asObservable wraps send so that the result
 * callback drives an Rx stream.
 */
package com.braririo.lib.net;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendHandler implements RequestBuilder {
    private final ConnectionManager sender;
    private final Connection connection;
    /**
     * Kept in call order and may hold duplicates; serialized to a JSON array string at send time.
     */
    private final List<String> targets;
    private final Gson gson;
    /**
     * Fields for the content object. JSONObject.put replaces an earlier value under the same key,
     * so the last withParam for a key wins.
     */
    private final JSONObject content;
    private String appendFilePath;

    public SendHandler(ConnectionManager sender, Connection connection) {
        this.sender = sender;
        this.connection = connection;
        this.targets = new ArrayList();
        this.gson = new Gson();
        this.content = new JSONObject();
    }

    @Override
    public RequestBuilder withTarget(String target) {
        this.targets.add(target);
        return this;
    }

    @Override
    public RequestBuilder withParam(String key, String value) {
        try {
            this.content.put(key, value);
        } catch (JSONException e) {
            // A failed put is only logged and the builder is still returned, so the call chain
            // continues without that field.
            Log.e("SendHandler", "withParam: failed to add (" + key + ", " + value + ")", e);
        }
        return this;
    }

    @Override
    public RequestBuilder withParam(String key, boolean value) {
        try {
            this.content.put(key, value);
        } catch (JSONException e) {
            Log.e("SendHandler", "withParam: failed to add (" + key + ", " + value + ")", e);
        }
        return this;
    }

    @Override
    public RequestBuilder withParam(String key, int value) {
        try {
            this.content.put(key, value);
        } catch (JSONException e) {
            Log.e("SendHandler", "withParam: failed to add (" + key + ", " + value + ")", e);
        }
        return this;
    }

    @Override
    public RequestBuilder withParam(String key, long value) {
        try {
            this.content.put(key, value);
        } catch (JSONException e) {
            Log.e("SendHandler", "withParam: failed to add (" + key + ", " + value + ")", e);
        }
        return this;
    }

    @Override
    public RequestBuilder withAppendFile(String appendFilePath) {
        this.appendFilePath = appendFilePath;
        return this;
    }

    private String buildTargets() {
        if (this.targets.isEmpty()) {
            throw new IllegalArgumentException("No target is specified");
        }
        return this.gson.toJson(this.targets, new TypeToken<List<String>>() {
        }.getType());
    }

    @Override
    public void send(ConnectionManager.SendResultCallback callback) {
        // Called before the try, so the IllegalArgumentException for an empty target list
        // propagates to the caller of send.
        String targets = this.buildTargets();
        try {
            JSONObject msgJson = new JSONObject();
            // The id is the identity hash of a fresh object, not a counter.
            msgJson.put("msg_id", new Object().hashCode());
            // Stored as a string that holds a JSON array, not as a nested array, which is the form
            // Message2.getTargets parses back.
            msgJson.put("targets", targets);
            // With no content nothing is sent and the callback is never called.
            if (this.content.length() == 0) {
                Log.w("SendHandler", "start: no content is intended to be sent, so ignore this start request");
            } else {
                msgJson.put("content", this.content);
                if (this.appendFilePath != null) {
                    msgJson.put("append_file_path", this.appendFilePath);
                    this.sender.sendFile(this.connection, this.appendFilePath, msgJson.toString(), callback);
                } else {
                    this.sender.sendMessage(this.connection, msgJson.toString(), callback);
                }
            }
        } catch (JSONException e) {
            Log.e("SendHandler", "start: unexpected error occurred", e);
        }
    }

    @Override
    public io.reactivex.Observable<Double> asObservable() {
        // Each subscription calls send again and so sends a new message. Progress values become
        // onNext, success completes the stream and failure errors it. An exception thrown by send,
        // such as the empty-target one, reaches the subscriber as onError.
        return io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Double>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Double> emitter) throws Exception {
                ConnectionManager.SendResultCallback callback = new ConnectionManager.SendResultCallback() {
                    @Override
                    public void onSuccess() throws Exception {
                        emitter.onComplete();
                    }

                    @Override
                    public void onProgress(double progress) {
                        emitter.onNext(Double.valueOf(progress));
                    }

                    @Override
                    public void onFail(Throwable throwable) throws Exception {
                        emitter.onError(throwable);
                    }
                };
                SendHandler.this.send(callback);
            }
        });
    }
}
