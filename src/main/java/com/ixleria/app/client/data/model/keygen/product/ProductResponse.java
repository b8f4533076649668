/*
 * Jackson holder for a single-product answer. The "links" key fills a field with no getter, and
 * the setter lets code put a product in by hand.
 */
package com.ixleria.app.client.data.model.keygen.product;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Single-product wrapper; the product sits under the top-level "data" key.
 */
public class ProductResponse {

    @JsonProperty("data")
    private ProductData data;

    @JsonProperty("links")
    private ProductLinks links;

    public ProductData getData() {
        return data;
    }

    public void setData(ProductData data) {
        this.data = data;
    }
}
