/*
 * Retrofit client for token exchange. The builder turns the server settings into an ApiConfig with
 * logging off. exchangeToken passes the request to the Retrofit service, and the POST is sent when
 * the returned Observable is subscribed to.
 */
package com.braririo.lib.auth;

import com.braririo.lib.api.ApiClient;
import com.braririo.lib.api.ApiConfig;
import com.braririo.lib.api.Protocol;
import com.braririo.lib.auth.model.AccessTokenResponse;
import com.braririo.lib.auth.model.TokenExchangeRequest;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Exchanges a sign-in provider's id token for the account's access token.
 */
public class TokenClient extends ApiClient<TokenClient.TokenApi> {

    public interface TokenApi {
        @POST("v1/token/exchange")
        Observable<AccessTokenResponse> exchangeToken(@Body TokenExchangeRequest request);
    }

    /**
     * Private, so instances are made only through the Builder.
     */
    private TokenClient(ApiConfig config) {
        super(TokenApi.class, config);
    }

    public Observable<AccessTokenResponse> exchangeToken(TokenExchangeRequest request) {
        return service.exchangeToken(request);
    }

    /**
     * Host and port of the account server; secure asks for HTTPS whatever protocol is set.
     */
    public static class Builder {
        private Protocol protocol = Protocol.HTTPS;
        private String host;
        /**
         * False by default, which keeps the protocol that was set.
         */
        private boolean secure;
        private int port = -1;

        public Builder setProtocol(Protocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setSecure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public TokenClient build() {
            // Debug is always false, so token calls are never logged. A port of -1 leaves the
            // default port of the scheme.
            return new TokenClient(new ApiConfig(secure ? Protocol.HTTPS : protocol, host, port, false));
        }
    }
}
