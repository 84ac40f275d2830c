/*
 * Wraps one JSON message string, parses it once in the constructor and exposes its id, its target
 * list and the fields of its required content object.
 */
package com.braririo.lib.net;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Message2 {

  private final String rawJson;
  private final JSONObject json;
  protected final JSONObject content;
  private final Gson gson;

  /**
   * Fails with IllegalArgumentException when the text is not JSON or has no content object.
   */
  public Message2(String json) {
    try {
      this.rawJson = json;
      this.json = new JSONObject(json);
      this.content = this.json.getJSONObject("content");
    } catch (JSONException e) {
      throw new IllegalArgumentException("Failed to convert to JSONObject: " + json);
    }
    this.gson = new Gson();
  }

  public int getMsgId() {
    return this.json.optInt("msg_id");
  }

  public List<String> getTargets() {
    // targets holds a JSON array encoded as a string, the form SendHandler writes, and Gson parses
    // that string into the returned list.
    return (List) this.gson.fromJson(this.json.optString("targets"), new TypeToken<List<String>>() {}.getType());
  }

  public String getContentString(String key) {
    return this.content.optString(key);
  }

  public boolean getContentBoolean(String key) {
    return this.content.optBoolean(key);
  }

  public String getContentJson() {
    return this.content.toString();
  }

  public String getRawJson() {
    return this.rawJson;
  }

  public String toString() {
    return this.rawJson;
  }
}
