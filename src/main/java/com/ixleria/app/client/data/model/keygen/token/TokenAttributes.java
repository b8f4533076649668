/*
 * Read-only Jackson holder that maps only the "token" key; getToken() returns null whenever an
 * answer lacks it.
 */
package com.ixleria.app.client.data.model.keygen.token;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A token's attributes; token is the bearer secret, present only in the answer that creates it.
 */
public class TokenAttributes {

    @JsonProperty("token")
    private String token;

    public String getToken() {
        return token;
    }
}
