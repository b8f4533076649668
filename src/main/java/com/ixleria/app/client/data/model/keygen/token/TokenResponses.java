/*
 * Jackson holder with neither getter nor setter; data is bound and written only through its
 * annotation.
 */
package com.ixleria.app.client.data.model.keygen.token;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List wrapper; "data" holds an array of tokens and is null if absent.
 */
public class TokenResponses {

    @JsonProperty("data")
    private List<TokenData> data;
}
