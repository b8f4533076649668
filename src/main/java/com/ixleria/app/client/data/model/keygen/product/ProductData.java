/*
 * Jackson holder for one product. relationships is bound from its key but has no getter, so only
 * id and attributes are reached through accessors.
 */
package com.ixleria.app.client.data.model.keygen.product;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One product resource: id, attributes and the links to its related resources.
 */
public class ProductData {

    @JsonProperty("id")
    private String id;

    @JsonProperty("attributes")
    private ProductAttributes attributes;

    @JsonProperty("relationships")
    private ProductRelationships relationships;

    public String getId() {
        return id;
    }

    public ProductAttributes getAttributes() {
        return attributes;
    }
}
