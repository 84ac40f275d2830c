// Stand-in for the account and sign-in services (part of stubs/cloud). Accounts are made on first
// sign-in, one per provider and login. It issues access tokens as HS256 JSON Web Tokens whose "sub"
// is "x|<userId>" and "exp" is the issue time plus the token lifetime, with opaque refresh tokens
// that are good for one refresh each, and checks the tokens the API calls carry.
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Accounts {
    private final byte[] secret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    /** provider + ":" + login -> user id. */
    private final Map<String, String> userIds = new HashMap<>();
    /** user id -> its identity {provider, login}. */
    private final Map<String, JsonObject> identities = new HashMap<>();
    /** refresh token -> user id. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    private long lifetimeSeconds = 24 * 3600;

    Accounts() {
        random.nextBytes(secret);
    }

    void setTokenLifetime(long seconds) {
        lifetimeSeconds = seconds;
    }

    /** The user id of the account of provider and login, made when it is new. */
    String signIn(String provider, String login) {
        String key = provider + ":" + login;
        String userId = userIds.get(key);
        if (userId == null) {
            userId = String.valueOf(10001 + userIds.size());
            userIds.put(key, userId);
            JsonObject identity = new JsonObject();
            identity.addProperty("provider", provider);
            identity.addProperty("login", login);
            identities.put(userId, identity);
        }
        return userId;
    }

    /** A new token set for userId: access_token, refresh_token, expires_in, token_type, provider tokens. */
    JsonObject issue(String userId) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", "x|" + userId);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + lifetimeSeconds);
        claims.addProperty("jti", randomHex());
        String refresh = randomHex();
        refreshTokens.put(refresh, userId);
        JsonObject tokens = new JsonObject();
        tokens.addProperty("access_token", sign("{\"alg\":\"HS256\",\"typ\":\"JWT\"}", claims.toString()));
        tokens.addProperty("refresh_token", refresh);
        tokens.addProperty("expires_in", lifetimeSeconds);
        tokens.addProperty("token_type", "Bearer");
        tokens.addProperty("provider_access_token", randomHex());
        tokens.addProperty("provider_refresh_token", randomHex());
        return tokens;
    }

    /** A new token set for the account of refreshToken, which is then spent. */
    JsonObject refresh(String refreshToken) {
        String userId = refreshTokens.remove(refreshToken);
        if (userId == null) throw new Http.ApiError(401, "40102", "unknown refresh token");
        return issue(userId);
    }

    /** The user id of the "Bearer <jwt>" authorization value, which must be signed here and unexpired. */
    String check(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(
                mac(parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII), parts[2].getBytes(StandardCharsets.US_ASCII))) {
            throw new Http.ApiError(401, "40100", "invalid token");
        }
        JsonObject claims = claims(token);
        if (claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) {
            throw new Http.ApiError(401, "40101", "token expired");
        }
        String userId = claims.get("sub").getAsString().split("\\|")[1];
        if (!identities.containsKey(userId)) throw new Http.ApiError(401, "40100", "unknown account");
        return userId;
    }

    /** The account API's profile of userId: {"data": {"id", "identities": [...]}}. */
    JsonObject profile(String userId) {
        JsonObject data = new JsonObject();
        data.addProperty("id", userId);
        JsonArray list = new JsonArray();
        list.add(identities.get(userId));
        data.add("identities", list);
        JsonObject profile = new JsonObject();
        profile.add("data", data);
        return profile;
    }

    /** The claims of a JWT, without checking it. */
    static JsonObject claims(String jwt) {
        byte[] payload = Base64.getUrlDecoder().decode(jwt.split("\\.")[1]);
        return new JsonParser().parse(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private String sign(String header, String claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + mac(unsigned);
    }

    private String mac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
