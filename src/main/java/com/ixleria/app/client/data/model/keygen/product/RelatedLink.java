/*
 * Jackson binding for a relationship's "links" object, exposing its "related" URL path through
 * getRelated.
 */
package com.ixleria.app.client.data.model.keygen.product;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Example
 * <p>
 * {
 *   "users": {
 *     "links": {
 *       "related": "/v1/accounts/<account-id>/users"
 *     }
 *   }
 * }
 *
 */
public class RelatedLink {
    @JsonProperty("related")
    private String related;

    public String getRelated() {
        return related;
    }
}
