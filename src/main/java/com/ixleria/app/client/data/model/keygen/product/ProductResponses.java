/*
 * Read-only Jackson holder for a list of products; an empty JSON array gives an empty list rather
 * than null.
 */
package com.ixleria.app.client.data.model.keygen.product;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List wrapper; "data" holds an array of products and is null if absent.
 */
public class ProductResponses {

    @JsonProperty("data")
    private List<ProductData> data;

    public List<ProductData> getData() {
        return data;
    }
}
