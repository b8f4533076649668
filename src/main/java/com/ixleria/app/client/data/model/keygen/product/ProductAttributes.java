/*
 * Read-only Jackson holder; the "name" key fills the field, which stays null when absent.
 */
package com.ixleria.app.client.data.model.keygen.product;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A product's attributes; only the name is read.
 */
public class ProductAttributes {

    @JsonProperty("name")
    private String name;

    public String getName() {
        return name;
    }
}
