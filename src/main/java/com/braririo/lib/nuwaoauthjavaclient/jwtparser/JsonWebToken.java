/*
 * Decodes only the token's payload, once, in the constructor, and keeps its claims as a Gson
 * JsonObject that the getters read. No signature or expiry is checked here; getExpiresAt only
 * reports the claim.
 */
package com.braririo.lib.nuwaoauthjavaclient.jwtparser;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.util.Date;

/**
 * The claims of a JSON Web Token (header.payload.signature, base64url); the signature is the
 * issuer's to check.
 */
public class JsonWebToken {
    private final JsonObject claims;

    public JsonWebToken(String token) {
        // The payload is the part between the first and second dots; a token without a dot throws
        // ArrayIndexOutOfBoundsException, and invalid base64 throws IllegalArgumentException from
        // Base64.decode.
        byte[] payload = Base64.decode(token.split("\\.")[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // getAsJsonObject throws when the payload is JSON but not an object, so a malformed token
        // fails here rather than giving empty claims.
        claims = new JsonParser().parse(new String(payload, Charset.forName("UTF-8"))).getAsJsonObject();
    }

    /** The "exp" claim, or null when the token has none. */
    public Date getExpiresAt() {
        JsonElement exp = claims.get("exp");
        // exp is in seconds and Date takes milliseconds, so an exp of 1000 becomes 1000000L.
        return exp == null ? null : new Date(exp.getAsLong() * 1000L);
    }

    /** The "sub" claim, or null when the token has none. */
    public String getSubject() {
        JsonElement sub = claims.get("sub");
        return sub == null ? null : sub.getAsString();
    }
}
