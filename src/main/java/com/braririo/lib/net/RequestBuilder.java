/*
 * Fluent builder for an outgoing message: each with method adds to the request and returns the
 * builder, and send or asObservable dispatches it.
 */
package com.braririo.lib.net;

public interface RequestBuilder {
  void send(ConnectionManager.SendResultCallback callback);
  io.reactivex.Observable<Double> asObservable();

  RequestBuilder withTarget(String target);
  RequestBuilder withAppendFile(String appendFilePath);

  RequestBuilder withParam(String key, String value);
  RequestBuilder withParam(String key, boolean value);
  RequestBuilder withParam(String key, int value);
  RequestBuilder withParam(String key, long value);
}
