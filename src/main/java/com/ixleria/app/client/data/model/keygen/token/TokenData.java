/*
 * Jackson holder for one token. id and relationships are bound from their keys without getters, so
 * only attributes is reached through an accessor.
 */
package com.ixleria.app.client.data.model.keygen.token;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One token resource: id, attributes and relationships.
 */
public class TokenData {

    @JsonProperty("id")
    private String id;

    @JsonProperty("attributes")
    private TokenAttributes attributes;

    @JsonProperty("relationships")
    private TokenRelationships relationships;

    public TokenAttributes getAttributes() {
        return attributes;
    }
}
