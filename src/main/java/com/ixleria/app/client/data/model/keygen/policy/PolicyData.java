/*
 * Read-only Jackson holder for one policy, whose fields stay null when their keys are absent.
 * getRelationships().getProduct() leads to the relationship that names the owning product.
 */
package com.ixleria.app.client.data.model.keygen.policy;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One policy resource: id, attributes and relationships.
 */
public class PolicyData {

    @JsonProperty("id")
    private String id;

    @JsonProperty("attributes")
    private PolicyAttributes attributes;

    @JsonProperty("relationships")
    private PolicyRelationships relationships;

    public String getId() {
        return id;
    }

    public PolicyAttributes getAttributes() {
        return attributes;
    }

    public PolicyRelationships getRelationships() {
        return relationships;
    }
}
