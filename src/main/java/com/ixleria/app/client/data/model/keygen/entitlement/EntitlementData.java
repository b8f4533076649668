/*
 * Read-only Jackson holder with no setters: field annotations fill id and attributes from their
 * keys, and each stays null when its key is absent.
 */
package com.ixleria.app.client.data.model.keygen.entitlement;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entitlement resource: its id and attributes.
 */
public class EntitlementData {

    @JsonProperty("id")
    private String id;

    @JsonProperty("attributes")
    private EntitlementAttributes attributes;

    public String getId() {
        return id;
    }

    public EntitlementAttributes getAttributes() {
        return attributes;
    }
}
