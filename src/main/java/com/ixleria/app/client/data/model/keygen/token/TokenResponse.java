/*
 * Read-only Jackson holder; getData().getAttributes().getToken() is the path to the bearer secret
 * of a created token.
 */
package com.ixleria.app.client.data.model.keygen.token;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Single-token wrapper; the token sits under the top-level "data" key.
 */
public class TokenResponse {

    @JsonProperty("data")
    private TokenData data;

    public TokenData getData() {
        return data;
    }
}
