/*
 * Read-only Jackson holder that maps only the "product" relationship, typed as Relationship from
 * the product package.
 */
package com.ixleria.app.client.data.model.keygen.policy;

import com.ixleria.app.client.data.model.keygen.product.Relationship;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A policy's relationships; product names the product the policy belongs to.
 */
public class PolicyRelationships {

    @JsonProperty("product")
    private Relationship product;

    public Relationship getProduct() {
        return product;
    }
}
